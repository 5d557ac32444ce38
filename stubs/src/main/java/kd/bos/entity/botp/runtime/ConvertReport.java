// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertReport: why a conversion, or one source bill of it, failed.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;

public class ConvertReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object billId;
    private final String message;

    public ConvertReport(Object billId, String message) {
        this.billId = billId;
        this.message = message;
    }

    /** The source bill concerned, null for the whole conversion. */
    public Object getBillId() {
        return billId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return billId == null ? message : billId + ": " + message;
    }
}
