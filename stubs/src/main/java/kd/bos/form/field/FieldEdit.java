// Stand-in for the platform's kd.bos.form.field.FieldEdit: the control of one field on a page.
package kd.bos.form.field;

public class FieldEdit {

    private final String key;
    private boolean mustInput;

    public FieldEdit(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
