// Stand-in for the platform's kd.bos.form.FieldTip: a tip shown beside a field (success = hide it).
package kd.bos.form;

public class FieldTip {

    public enum FieldTipsLevel {
        Info, Error
    }

    public enum FieldTipsTypes {
        others, email
    }

    private String fieldKey;
    private FieldTipsLevel level;
    private FieldTipsTypes tipsType = FieldTipsTypes.others;
    private String tip;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public void setTipsType(FieldTipsTypes tipsType) {
        this.tipsType = tipsType;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
