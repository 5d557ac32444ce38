// Stand-in for the platform's kd.bos.form.field.BasedataEdit: a reference field whose list (F7) the host opens with click().
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final IFormView view;
    private final String refEntity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(IFormView view, String refEntity) {
        this.view = view;
        this.refEntity = refEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opens the list of the referenced entity on the view, after the listeners have set it up. */
    public ListShowParameter click() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity, false);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(event);
        }
        view.showForm(parameter);
        return parameter;
    }
}
