// Stand-in for the platform's kd.bos.form.operate.botp.Push: the push operation's report of a failed conversion.
package kd.bos.form.operate.botp;

import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class Push {

    /** An error notification when no single bill failed, else the conversion report form with the failed bills. */
    public static void showReport(IFormView view, AbstractConvertServiceArgs args, ConvertOperationResult result) {
        if (result.getBillReports().isEmpty()) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_convertreport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("targetentitynumber", args.getTargetEntityNumber());
        parameter.getCustomParams().put("billreports", result.getBillReports());
        view.showForm(parameter);
    }
}
