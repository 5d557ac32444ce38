/*
 * Serializable description of a bill that takes credit limit. It holds the bill's id, entity name
 * and bill number, a pre-occupy flag, the creation time, and a further id and entity name under
 * preId and preEntityName, with accessors only.
 */
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 单据占用授信额度的信息
 */
public class CreditLimitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityName;
    private String billno;
    /**
     * A primitive boolean, so it defaults to false and can't be null, unlike the boxed Long ids.
     */
    private boolean preOccupy;
    private Date createtime;
    /**
     * preId and preEntityName are set separately; nothing here keeps them consistent with each
     * other or with preOccupy.
     */
    private Long preId;
    private String preEntityName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getPreId() {
        return preId;
    }

    public void setPreId(Long preId) {
        this.preId = preId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }
}
