/*
 * Lists the counterparty types, each pairing a localized label with a string key such as
 * "bd_supplier" or "bos_org". The keys do not match the constant names, so lookups must use the
 * key. getNameByType turns a stored key into its label.
 */
package kd.tmc.fbp.common.enums;

public enum OppUnitTypeEnum {

    FINORGINFO(new MultiLangEnumBridge("合作金融机构","OppUnitTypeEnum_0","tmc-fbp-common"), "bd_finorginfo"), 
    SUPPLIER(new MultiLangEnumBridge("供应商","OppUnitTypeEnum_1","tmc-fbp-common"),"bd_supplier"), 
    CUSTOMER(new MultiLangEnumBridge("客户","OppUnitTypeEnum_2","tmc-fbp-common"), "bd_customer"), 
    BOSORG(new MultiLangEnumBridge("内部单位","OppUnitTypeEnum_3","tmc-fbp-common"), "bos_org"), 
    OTHER(new MultiLangEnumBridge("其他","OppUnitTypeEnum_4","tmc-fbp-common"), "fbd_other"),
    BOSUSER(new MultiLangEnumBridge("职员","OppUnitTypeEnum_5","tmc-fbp-common"), "bos_user"),
    BDBIZPARTNER(new MultiLangEnumBridge("客商","OppUnitTypeEnum_6","tmc-fbp-common"), "bd_bizpartner");
    private MultiLangEnumBridge name;
    private String value;

    OppUnitTypeEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the label as soon as a key matches, e.g. "bd_customer" gives the customer label;
     * returns null for an unknown or null key.
     */
    public static String getNameByType(String value) {
        for (OppUnitTypeEnum type : OppUnitTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                return type.getName();
            }
        }
        return null;
    }

}
