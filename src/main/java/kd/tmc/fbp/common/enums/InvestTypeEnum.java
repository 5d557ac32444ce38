/*
 * Defines the investment product types, each pairing a localized label (a MultiLangEnumBridge)
 * with a string code identical to the constant's own name. The static helpers all take that raw
 * code string: getName and getEnumByValue turn it back into a label or a constant. isFixed,
 * isNotice and isStructure classify a code, and isFixed gets its set of codes from getFixedGroup.
 */
package kd.tmc.fbp.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * 投资品种
 *
 */
public enum InvestTypeEnum {
    finance(new MultiLangEnumBridge("理财产品", "InvestTypeEnum_0", "tmc-fbp-common"), "finance"),
    fixed(new MultiLangEnumBridge("定期存款", "InvestTypeEnum_1", "tmc-fbp-common"), "fixed"),
    notice(new MultiLangEnumBridge("通知存款", "InvestTypeEnum_2", "tmc-fbp-common"), "notice"),
    surety(new MultiLangEnumBridge("保证金", "InvestTypeEnum_3", "tmc-fbp-common"), "surety"),
    structure(new MultiLangEnumBridge("结构性存款", "InvestTypeEnum_4", "tmc-fbp-common"), "structure"),
    huge(new MultiLangEnumBridge("大额存单", "InvestTypeEnum_5", "tmc-fbp-common"), "huge");

    private MultiLangEnumBridge name;
    private String value;

    InvestTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Scans every constant without breaking, so a later match would overwrite an earlier one; the
     * codes are distinct, so at most one matches. Returns null for an unknown code, and for null,
     * since equals(null) is false.
     */
    public static String getName(String value) {
        String name = null;
        for (InvestTypeEnum type : InvestTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
            }
        }
        return name;
    }

    /**
     * Stops at the first constant whose code equals the argument; returns null when nothing
     * matches or the argument is null.
     */
    public static InvestTypeEnum getEnumByValue(String value) {
        InvestTypeEnum investType = null;
        for (InvestTypeEnum type : InvestTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                investType = type;
                break;
            }
        }
        return investType;
    }
    
    /**
     * 是否为定期这一组
     * @param investType 投资品种
     * @return 属于定期组：true  否则：false
     */
    public static boolean isFixed(String investType) {
    	// The fixed group is fixed, structure and huge, so "huge" gives true while "notice" and
    	// "finance" give false.
    	List<String> fixedList = Arrays.asList(getFixedGroup());
        return fixedList.contains(investType);
    }
    
    public static boolean isNotice(String investType){
    	return InvestTypeEnum.notice.getValue().equals(investType);
    }
    
    /**
     * Builds a new array on every call, so a caller that changes its copy does not change what
     * isFixed sees.
     */
    public static String[] getFixedGroup() {
    	
        return new String[] { InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue() };
    }
    
    public static boolean isStructure(String investType) {
    	return InvestTypeEnum.structure.getValue().equals(investType);
    }
}
