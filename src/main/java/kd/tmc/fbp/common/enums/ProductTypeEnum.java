/*
 * Catalogues 41 product types. Each ties a localized label to a numeric id string from 1001 to
 * 1041, a form id, and the entity that stores its data. Lookups go by form id through
 * getEnumByValue, which is a linear scan over values(). Several form ids map to one shared entity,
 * so the entity alone cannot identify a product type, while the id and the form id are each unique
 * across constants.
 */
package kd.tmc.fbp.common.enums;

/**
 * 产品类型：产品类型 id、单据标识（即编码）与所用实体
 */
public enum ProductTypeEnum {
    /**
     * The loan contracts 1001 and 1002 and the bond issue contract 1005 all store into
     * cfm_loancontractbill; only their form ids and ids tell them apart.
     */
    LOANCONTRACT_BL_L(new MultiLangEnumBridge("银行借款合同", "ProductTypeEnum_0", "tmc-fbp-common"), "1001", "cfm_loancontract_bl_l", "cfm_loancontractbill"),
    LOANCONTRACT_IC_L(new MultiLangEnumBridge("企业借款合同", "ProductTypeEnum_1", "tmc-fbp-common"), "1002", "cfm_loancontract_ic_l", "cfm_loancontractbill"),
    /**
     * Bank and enterprise drawdowns (1003, 1004) and the bond issue bill (1006) likewise share the
     * cfm_loanbill entity.
     */
    LOANBILL_B_L(new MultiLangEnumBridge("银行提款", "ProductTypeEnum_2", "tmc-fbp-common"), "1003", "cfm_loanbill_b_l", "cfm_loanbill"),
    LOANBILL_E_L(new MultiLangEnumBridge("企业提款", "ProductTypeEnum_3", "tmc-fbp-common"), "1004", "cfm_loanbill_e_l", "cfm_loanbill"),
    LOANCONTRACT_BO(new MultiLangEnumBridge("债券发行合同", "ProductTypeEnum_4", "tmc-fbp-common"), "1005", "cfm_loancontract_bo", "cfm_loancontractbill"),
    LOANBILL_BOND(new MultiLangEnumBridge("债券发行", "ProductTypeEnum_5", "tmc-fbp-common"), "1006", "cfm_loanbill_bond", "cfm_loanbill"),
    /**
     * From this constant on, the form id and the entity are the same string, except for the three
     * bonds at 1026 to 1028.
     */
    LC_LETTER(new MultiLangEnumBridge("开证", "ProductTypeEnum_6", "tmc-fbp-common"), "1007", "lc_lettercredit", "lc_lettercredit"),
    LC_ARRIVAL(new MultiLangEnumBridge("到单", "ProductTypeEnum_7", "tmc-fbp-common"), "1008", "lc_arrival", "lc_arrival"),
    LC_PRESENT(new MultiLangEnumBridge("交单", "ProductTypeEnum_8", "tmc-fbp-common"), "1009", "lc_present", "lc_present"),
    LC_FORFAIT(new MultiLangEnumBridge("福费廷", "ProductTypeEnum_9", "tmc-fbp-common"), "1010", "lc_forfaiting", "lc_forfaiting"),
    LC_RECEIPT(new MultiLangEnumBridge("收证", "ProductTypeEnum_10", "tmc-fbp-common"), "1011", "lc_receipt", "lc_receipt"),
    CDM_PAYABLEBILL_APPLY(new MultiLangEnumBridge("应付票据申请", "ProductTypeEnum_11", "tmc-fbp-common"), "1012", "cdm_payablebillapply", "cdm_payablebillapply"),
    CDM_PAYABLEBILL(new MultiLangEnumBridge("应付票据", "ProductTypeEnum_12", "tmc-fbp-common"), "1013", "cdm_payablebill", "cdm_payablebill"),
    CDM_RECEIVABLEBILL(new MultiLangEnumBridge("应收票据", "ProductTypeEnum_13", "tmc-fbp-common"), "1014", "cdm_receivablebill", "cdm_receivablebill"),
    CDM_DRAFTTRADEBILL(new MultiLangEnumBridge("票据交易", "ProductTypeEnum_14", "tmc-fbp-common"), "1015", "cdm_drafttradebill", "cdm_drafttradebill"),
    AM_BUSINESS_APPLY(new MultiLangEnumBridge("业务申请", "ProductTypeEnum_15", "tmc-fbp-common"), "1016", "am_bizapply", "am_bizapply"),
    AM_HOLD_GOODS_INFO(new MultiLangEnumBridge("持有物品", "ProductTypeEnum_16", "tmc-fbp-common"), "1017", "am_holdgoodsinfo", "am_holdgoodsinfo"),
    AM_ACCOUNTBANK(new MultiLangEnumBridge("银行账户", "ProductTypeEnum_17", "tmc-fbp-common"), "1018", "am_accountbank", "am_accountbank"),
    AM_ACCOPENBILL(new MultiLangEnumBridge("开户申请", "ProductTypeEnum_18", "tmc-fbp-common"), "1019", "am_accopenbill", "am_accopenbill"),
    AM_ACCTCLOSEBILL(new MultiLangEnumBridge("销户申请", "ProductTypeEnum_19", "tmc-fbp-common"), "1020", "am_acctclosebill", "am_acctclosebill"),
    AM_CHANGEAPPLY(new MultiLangEnumBridge("变更申请", "ProductTypeEnum_20", "tmc-fbp-common"), "1021", "am_changeapply", "am_changeapply"),
    FOREXSPOT(new MultiLangEnumBridge("外汇即期", "ProductTypeEnum_21", "tmc-fbp-common"), "1022", "tm_forex", "tm_forex"),
    FOREXFORWARD(new MultiLangEnumBridge("外汇远期", "ProductTypeEnum_22", "tmc-fbp-common"), "1023", "tm_forex_forward", "tm_forex_forward"),
    FOREXSWAPS(new MultiLangEnumBridge("外汇掉期", "ProductTypeEnum_23", "tmc-fbp-common"), "1024", "tm_forex_swaps", "tm_forex_swaps"),
    FOREXOPTION(new MultiLangEnumBridge("外汇期权", "ProductTypeEnum_24", "tmc-fbp-common"), "1025", "tm_forex_options", "tm_forex_options"),
    /**
     * Fixed, floating and option-embedded bonds share tm_bondinvestment as their entity, so code
     * that branches on product type has to read the form id or the id, not the entity.
     */
    BONDFIX(new MultiLangEnumBridge("固定利率债券", "ProductTypeEnum_25", "tmc-fbp-common"), "1026", "tm_bondfix", "tm_bondinvestment"),
    BONDFLOAT(new MultiLangEnumBridge("浮动利率债券", "ProductTypeEnum_26", "tmc-fbp-common"), "1027", "tm_bondfloat", "tm_bondinvestment"),
    BONDOPTION(new MultiLangEnumBridge("含权债券", "ProductTypeEnum_27", "tmc-fbp-common"), "1028", "tm_bondoption", "tm_bondinvestment"),
    FORWRATEAGREE(new MultiLangEnumBridge("远期利率协议", "ProductTypeEnum_28", "tmc-fbp-common"), "1029", "tm_forwrateagree", "tm_forwrateagree"),
    SWAP(new MultiLangEnumBridge("利率互换", "ProductTypeEnum_29", "tmc-fbp-common"), "1030", "tm_rateswap", "tm_rateswap"),
    RATEBOUND(new MultiLangEnumBridge("利率上下限", "ProductTypeEnum_30", "tmc-fbp-common"), "1031", "tm_ratebound", "tm_ratebound"),
    STRUCTDEPOSIT(new MultiLangEnumBridge("结构性存款", "ProductTypeEnum_31", "tmc-fbp-common"), "1032", "tm_structdeposit", "tm_structdeposit"),
    DEPOSIT(new MultiLangEnumBridge("存款", "ProductTypeEnum_32", "tmc-fbp-common"), "1033", "tm_deposit", "tm_deposit"),
    LOAN(new MultiLangEnumBridge("贷款", "ProductTypeEnum_33", "tmc-fbp-common"), "1034", "tm_loan", "tm_loan"),
    GM_LETTEROFGUARANTEE(new MultiLangEnumBridge("保函", "ProductTypeEnum_34", "tmc-fbp-common"), "1035", "gm_letterofguarantee", "gm_letterofguarantee"),
    GM_PLEDGEBILL(new MultiLangEnumBridge("质押", "ProductTypeEnum_35", "tmc-fbp-common"), "1036", "gm_pledgebill", "gm_pledgebill"),
    GM_GUARANTEECONTRACT(new MultiLangEnumBridge("担保合同", "ProductTypeEnum_36", "tmc-fbp-common"), "1037", "gm_guaranteecontract", "gm_guaranteecontract"),
    SCF_FIN_DEBTS(new MultiLangEnumBridge("融资债权", "ProductTypeEnum_37", "tmc-fbp-common"), "1038", "scf_findebts", "scf_findebts"),
    SCF_FIN_CREDIT(new MultiLangEnumBridge("融资授信", "ProductTypeEnum_38", "tmc-fbp-common"), "1039", "scf_fincredit", "scf_fincredit"),
    CFM_CREDITLIMIT(new MultiLangEnumBridge("授信额度", "ProductTypeEnum_39", "tmc-fbp-common"), "1040", "cfm_creditlimit", "cfm_creditlimit"),
    FL_LEASE_CONTRACT_BILL(new MultiLangEnumBridge("租赁合同", "ProductTypeEnum_40", "tmc-fbp-common"), "1041", "fl_leasecontractbill", "fl_leasecontractbill");

    /**
     * Source of the label; getName resolves it on every call rather than caching the text.
     */
    private MultiLangEnumBridge name;
    /**
     * Numeric id kept as a String, so comparisons on it are textual; the four-digit values from
     * 1001 to 1041 order the same either way.
     */
    private String id;
    /**
     * The key that getEnumByValue matches, unique across all 41 constants.
     */
    private String formId;
    /**
     * Entity that holds the data; not unique, since the loan contracts, the drawdowns and the
     * bonds each share one.
     */
    private String entity;

    ProductTypeEnum(MultiLangEnumBridge name, String id, String formId, String entity) {
        this.name = name;
        this.id = id;
        this.formId = formId;
        this.entity = entity;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /** 产品类型 id（数字） */
    public String getId() {
        return this.id;
    }

    public String getFormId() {
        return this.formId;
    }

    public String getEntity() {
        return this.entity;
    }

    /** 按单据标识取枚举，未知时返回 null */
    public static ProductTypeEnum getEnumByValue(String value) {
        // Compares each constant's form id with value using equals, case-sensitively, and returns
        // the first match in declaration order. A null or unknown value yields null, and so does
        // an entity name that is not also a form id, such as cfm_loanbill, so callers must check
        // the result. Example: lc_arrival returns LC_ARRIVAL and cfm_loancontract_bo returns
        // LOANCONTRACT_BO.
        for (ProductTypeEnum e : ProductTypeEnum.values()) {
            if (e.getFormId().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
