/*
 * Defines the match cardinalities one-to-one, one-to-many and many-to-one, each with a localized
 * label and a hyphenated code. getByValue resolves a stored code to a constant and falls back to
 * one-to-one when the code is empty.
 */
package kd.tmc.fbp.common.enums;

import kd.tmc.fbp.common.util.EmptyUtil;

public enum MatchRelEnum{
    ONE_TO_ONE(new MultiLangEnumBridge("一对一","MatchRelEnum_1","tmc-fbp-common"),"one-one"),
    ONE_TO_MANY(new MultiLangEnumBridge("一对多","MatchRelEnum_2","tmc-fbp-common"),"one-many"),
    MANY_TO_ONE(new MultiLangEnumBridge("多对一","MatchRelEnum_3","tmc-fbp-common"),"many-one");

    private MultiLangEnumBridge name;
    private String value;

    MatchRelEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;

    }

    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Empty input, as judged by EmptyUtil.isEmpty, yields ONE_TO_ONE, but a non-empty code that
     * matches nothing, such as "one_one", yields null.
     */
    public static MatchRelEnum getByValue(String value){
        if(EmptyUtil.isEmpty(value)){
            return ONE_TO_ONE;
        }
        MatchRelEnum result = null;
        for(MatchRelEnum relEnum:MatchRelEnum.values()){
            if(relEnum.getValue().equals(value)){
                result = relEnum;
            }
        }
        return result;
    }
}
