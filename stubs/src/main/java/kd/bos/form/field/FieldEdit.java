// Stand-in for the platform's kd.bos.form.field.FieldEdit: the control of one field on a page.
package kd.bos.form.field;

public class FieldEdit {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
