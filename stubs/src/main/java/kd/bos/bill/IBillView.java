// Stand-in for the platform's kd.bos.bill.IBillView: a bill page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void updateView();
}
