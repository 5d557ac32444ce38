/*
 * Row of five Long values, set once in the constructor and read through getters; it has no
 * setters.
 */
package kd.tmc.fbp.common.model;

/**
 * 单据关联关系的一行：源单与目标单的表 id 与单据 id
 */
public class BFRow {

    private Long id;
    private Long sBillId;
    private Long sTableId;
    private Long tTableId;
    private Long tBillId;

    /**
     * id is passed as a primitive long, so it is never null, while the four ids after it may be
     * null.
     */
    public BFRow(long id, Long sBillId, Long sTableId, Long tTableId, Long tBillId) {
        this.id = id;
        this.sBillId = sBillId;
        this.sTableId = sTableId;
        this.tTableId = tTableId;
        this.tBillId = tBillId;
    }

    public Long getId() {
        return id;
    }

    public Long getsBillid() {
        return sBillId;
    }

    public Long getsTableId() {
        return sTableId;
    }

    public Long gettTableId() {
        return tTableId;
    }

    public Long getTbillId() {
        return tBillId;
    }
}
