// Stand-in for the platform's kd.bos.mvc.bill.BillView: a plain bill page over a BillModel that keeps what it was asked to show for the host to read.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView implements IBillView {

    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private FormShowParameter formShowParameter;
    private final BillModel model;
    private final Map<String, FieldEdit> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();

    /** Opens a page on the given bill (a new one when its id is 0) and registers it with the session. */
    public BillView(DynamicObject dataEntity) {
        model = new BillModel(dataEntity);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(dataEntity.getDataEntityType().getName());
        Object pk = dataEntity.getPkValue();
        boolean isNew = pk == null || Long.valueOf(0L).equals(pk);
        parameter.setPkId(isNew ? null : pk);
        parameter.setStatus(isNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter = parameter;
        SessionManager.getCurrent().put(this);
    }

    /** Opens a page on a new bill of the entity. */
    public static BillView create(String entityNumber) {
        return new BillView(BusinessDataServiceHelper.newDynamicObject(entityNumber));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** What the page was opened with: a BillShowParameter on the bill unless the host sets another (e.g. a ListShowParameter). */
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /** The control of a field of the bill or its entries (BasedataEdit, ComboEdit or FieldEdit), null for an unknown key. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        FieldEdit control = controls.get(key);
        if (control == null) {
            IDataEntityProperty property = model.getProperty(key);
            if (property == null) {
                return null;
            }
            if (property instanceof BasedataProp) {
                control = new BasedataEdit(this, ((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof ComboProp) {
                control = new ComboEdit();
            } else {
                control = new FieldEdit();
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type != IPageCache.class) {
            return null;
        }
        return (T) new IPageCache() {
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public String get(String key) {
                return pageCache.get(key);
            }

            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Forms this page was asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    /** Field tips in the order shown; a tip with success = true hides the field's tip. */
    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /** The visibility last set for the key, null if never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The enabled state last set for the key, null if never set. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }
}
