// Stand-in for the platform's kd.bos.form.ShowType: where a form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
