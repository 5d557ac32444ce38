// Stand-in for the platform's kd.bos.bill.BillShowParameter: a bill page opened on one bill or on a cached new one.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private String cachePageId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setStatusValue(int statusValue) {
        this.status = OperationStatus.forValue(statusValue);
    }

    public String getCachePageId() {
        return cachePageId;
    }

    public void setCachePageId(String cachePageId) {
        this.cachePageId = cachePageId;
    }
}
