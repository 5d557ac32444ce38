/*
 * Helpers for form plugins that drive field state and values on an IFormView and its IDataModel.
 * The required, visible and enabled flags come from a status field through isStatusMatch and are
 * pushed to the controls. checkMustInput reports empty fields either as field tips or as one
 * combined notification. The setter helpers either wrap model writes in beginInit/endInit and then
 * call updateView, or restore the data-changed flag afterwards, so values change without change
 * events or without marking the form modified. The entry helpers create entry rows in one batch
 * through a TableValueSetter, and addF7Filter attaches a builder that supplies the F7 list filter
 * each time the list opens.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 交互辅助类
 */
public class TmcViewInputHelper {

    /**
     * 设置单据F7列表控件过滤
     *
     * @param view
     * @param prop
     * @param builder
     */
    public static void addF7Filter(IFormView view, String prop, F7FilterBuilder builder) {
        BasedataEdit f7 = view.getControl(prop);
        // The builder runs inside the listener, so the filter is rebuilt from the form's state at
        // each F7 open, not once when it is registered.
        f7.addBeforeF7SelectListener(e -> {
            ListShowParameter sp = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = builder.build(e);
            // The built filter is handed to setFilter, which replaces the filter on the list
            // parameter.
            sp.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 批量字段注册是否必填，与值填写状态无关，只需根据单据状态来控制是否必填
     *
     * @param view
     * @param model
     * @param propNameArr
     * @param billStatusName
     * @param statusArr
     */
    public static void registerMustInput(IFormView view, IDataModel model, String[] propNameArr, String billStatusName, String... statusArr) {
        for (String propName : propNameArr) {
            registerMustInput(view, model, propName, billStatusName, statusArr);
        }
    }

    /**
     * 字段注册是否必填，与值填写状态无关，只需根据单据状态来控制是否必填
     *
     * @param view
     * @param model
     * @param propName
     * @param billStatusName
     * @param statusArr      能触发必填动作的状态值，比如：registerMustInput(view,model,"prop1","billstatus","C","D")
     */
    public static void registerMustInput(IFormView view, IDataModel model, String propName, String billStatusName, String... statusArr) {
        FieldEdit fieldEdit = view.getControl(propName);
        // With no statusArr values the field is never required. Otherwise it is required only
        // while the status field equals one of the given values, and it becomes optional again
        // when the status moves away.
        boolean statusMatch = isStatusMatch(model, billStatusName, statusArr);
        // The flag is written whether it is true or false, so calling this again after a status
        // change resets the requirement.
        fieldEdit.setMustInput(statusMatch);
    }

    /**
     * 批量字段注册为必填
     *
     * @param view
     * @param propNameArr
     */
    public static void registerMustInput(IFormView view, String[] propNameArr) {
        registerMustInput(view, true, propNameArr);
    }

    /**
     * view.getControl must return a FieldEdit for every name. A control of another type fails the
     * cast.
     */
    public static void registerMustInput(IFormView view, boolean isMustInput, String... propNameArr) {
        for (String propName : propNameArr) {
            FieldEdit fieldEdit = view.getControl(propName);
            fieldEdit.setMustInput(isMustInput);
        }
    }

    /**
     * 注册是否显示，根据单据状态来控制是否显示
     *
     * @param view
     * @param model
     * @param propNameArr
     * @param billStatusName
     * @param statusArr
     */
    public static void registerShowingStatus(IFormView view, IDataModel model, String[] propNameArr, String billStatusName, String... statusArr) {
        for (String propName : propNameArr) {
            registerShowingStatus(view, model, propName, billStatusName, statusArr);
        }
    }

    /**
     * 注册是否显示，根据单据状态来控制是否显示
     *
     * @param view
     * @param model
     * @param propName
     * @param billStatusName
     * @param statusArr      能触发显示的状态值，比如：registerShowingStatus(view,model,"prop1","billstatus","C","D")
     */
    public static void registerShowingStatus(IFormView view, IDataModel model, String propName, String billStatusName, String... statusArr) {
        // The field is shown only while the status matches, and it is hidden otherwise, including
        // when statusArr is empty.
        boolean statusMatch = isStatusMatch(model, billStatusName, statusArr);
        view.setVisible(statusMatch, propName);
    }

    /**
     * 校验字段是否填写
     *
     * @param view
     * @param model
     * @param isShowTip
     * @param props
     * @return false：必录校验未通过；true：必录校验通过
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isShowTip, String... props) {
        // isChecked turns false on the first empty field and stays false. The loop goes on, so
        // every empty field is still reported.
        boolean isChecked = true;
        StringBuilder error = new StringBuilder();
        for (String prop : props) {
            if (!isShowTip) {
                // Without field tips, the display names of empty fields are collected into one
                // comma-separated string, shown once after the loop. For example, with props a, b
                // and c where b and c are empty, the message is built from "B, C".
                if (EmptyUtil.isEmpty(model.getValue(prop))) {
                    LocaleString field = model.getProperty(prop).getDisplayName();
                    if (EmptyUtil.isNoEmpty(error.toString())) {
                        error.append(", ").append(field);
                    } else {
                        error.append(field);
                    }

                    if (isChecked) {
                        isChecked = false;
                    }
                }
            } else {
                // With field tips, each prop goes to the single-field overload, which shows a
                // field tip on every empty field.
                if (!checkMustInput(view, model, isShowTip, prop) && isChecked) {
                    isChecked = false;
                }
            }
        }

        // The combined notification is shown only in message mode, and only when at least one
        // field was empty.
        if (!isShowTip && EmptyUtil.isNoEmpty(error.toString())) {
            view.showTipNotification(String.format(new TmcErrorCode().VALUE_CANNOT_NULL_NEW().getMessage(), error.toString()));
        }
        return isChecked;
    }

    /**
     * 校验字段是否填写
     *
     * @param view
     * @param model
     * @param isShowTip false：通过消息提示；true：通过字段提示
     * @param prop
     * @return false：必录校验未通过；true：必录校验通过
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isShowTip, String prop) {
        // Emptiness is judged by EmptyUtil on the model value. A filled field returns true and
        // shows nothing.
        boolean result = true;
        if (EmptyUtil.isEmpty(model.getValue(prop))) {
            if (isShowTip) {
                showErrTip(view, prop, new TmcErrorCode().VALUE_CANNOT_NULL().getMessage());
            } else {
                // The message is the VALUE_CANNOT_NULL_NEW template, formatted with the property's
                // display name.
                LocaleString field = model.getProperty(prop).getDisplayName();

                view.showTipNotification(String.format(new TmcErrorCode().VALUE_CANNOT_NULL_NEW().getMessage(), field));
            }
            result = false;
        }
        return result;
    }

    /**
     * 显示错误提示
     *
     * @param view
     * @param field
     * @param message
     */
    public static void showErrTip(IFormView view, String field, String message) {
        FieldTip tip = new FieldTip();
        tip.setFieldKey(field);
        // The Error level marks the tip as a validation error on that one field key.
        tip.setLevel(FieldTip.FieldTipsLevel.Error);
        tip.setTip(message);
        view.showFieldTip(tip);
    }

    /**
     * 显示变更提示
     *
     * @param view
     * @param field
     * @param message
     */
    public static void showModifyTip(IFormView view, String field, String message) {
        FieldTip tip = new FieldTip();
        tip.setFieldKey(field);
        // Info level, the email tip type and success false together mark this as a change notice
        // rather than an error.
        tip.setLevel(FieldTip.FieldTipsLevel.Info);
        tip.setTipsType(FieldTip.FieldTipsTypes.email);
        tip.setTip(message);
        tip.setSuccess(false);
        view.showFieldTip(tip);
    }

    /**
     * 隐藏错误提示
     *
     * @param view
     * @param field
     */
    public static void hideErrTip(IFormView view, String field) {
        FieldTip tip = new FieldTip();
        tip.setFieldKey(field);
        // The tip carries only the field key and success true, with no message. The helper sends
        // it to take down a tip on that field.
        tip.setSuccess(true);
        view.showFieldTip(tip);
    }


    /**
     * 批量注册--显示字段
     *
     * @param view
     * @param propNameArr
     */
    public static void registerShowingStatus(IFormView view, String[] propNameArr) {
        for (String propName : propNameArr) {
            // Every listed field is made visible, without any status check.
            view.setVisible(Boolean.TRUE, propName);
        }
    }

    public static void registerVisibleStatus(IFormView view, String[] propNameArr, boolean visibleFlag) {
        for (String propName : propNameArr) {
            view.setVisible(visibleFlag, propName);
        }
    }

    /**
     * 批量注册--根据条件字段禁用
     *
     * @param view
     * @param model
     * @param propNameArr
     * @param billStatusName
     * @param statusArr
     */
    public static void registerDisableStatus(IFormView view, IDataModel model, String[] propNameArr, String billStatusName, String... statusArr) {
        for (String propName : propNameArr) {
            registerDisableStatus(view, model, propName, billStatusName, statusArr);
        }
    }

    /**
     * 单个注册--根据条件字段禁用
     *
     * @param view
     * @param model
     * @param propName
     * @param billStatusName
     * @param statusArr
     */
    public static void registerDisableStatus(IFormView view, IDataModel model, String propName, String billStatusName, String... statusArr) {
        boolean statusMatch = isStatusMatch(model, billStatusName, statusArr);
        // The flag is inverted, so a matching status disables the field and any other status
        // enables it.
        view.setEnable(!statusMatch, propName);
    }

    public static void registerDisableStatus(IFormView view, String[] propNameArr) {
        for (String propName : propNameArr) {
            // Every listed field is disabled, without any status check.
            view.setEnable(Boolean.FALSE, propName);
        }
    }

    /**
     * The interface has a single abstract method, so callers can pass a lambda to addF7Filter.
     */
    public interface F7FilterBuilder {

        /**
         * 构建动态过滤条件
         *
         * @param event
         */
        QFilter build(BeforeF7SelectEvent event);

    }

    /**
     * 填充entity
     *
     * @param entryName
     * @param model
     * @param dataMap
     * @param isDeleteEntry
     */
    public static void batchFillEntity(String entryName, AbstractFormDataModel model, List<Map<String, Object>> dataMap, boolean isDeleteEntry) {
        // When isDeleteEntry is false, the new rows are appended after the existing entry rows.
        if (isDeleteEntry) {
            model.deleteEntryData(entryName);
        }
        fillEntity(entryName, model, dataMap);
    }

    /**
     * 填充entity
     *
     * @param entryName
     * @param model
     * @param dataMap
     */
    public static void batchFillEntity(String entryName, AbstractFormDataModel model, List<Map<String, Object>> dataMap) {
        // This overload always clears the entry first. An empty or null dataMap therefore leaves
        // the entry with no rows.
        model.deleteEntryData(entryName);
        fillEntity(entryName, model, dataMap);
    }

    private static void fillEntity(String entryName, AbstractFormDataModel model, List<Map<String, Object>> dataMap) {
        // A null or empty list creates no rows and leaves the model untouched.
        if (null != dataMap && dataMap.size() > 0) {
            TableValueSetter vs = new TableValueSetter();
            for (Map<String, Object> map : dataMap) {
                map.forEach((key, value) -> {
                    // A DynamicObject value is replaced by its primary key, so the setter receives
                    // ids for basedata fields.
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    vs.addField(key, new Object[]{value});
                });
            }
            // All rows are created in one batch call after every map has been added to the setter.
            model.batchCreateNewEntryRow(entryName, vs);
        }
    }

    /**
     * 清空值设置，不进行属性变更事件触发
     *
     * @param model            模型
     * @param propNames        属性名称列表
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... propNames) {
        for (String propName : propNames) {
            // Fields whose value is already null are skipped, so they get no model write and no
            // view refresh.
            if (model.getValue(propName) != null) {
                setValWithoutPropChgEvt(view, model, propName, null);
            }
        }
    }

    /**
     * 清空值设置，不进行属性变更事件触发
     *
     * @param model            模型
     * @param propNames        分录属性名称列表
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, int rowIndex, String... propNames) {
        for (String propName : propNames) {
            if (model.getValue(propName, rowIndex) != null) {
                // Each field is cleared in its own init block on the given entry row.
                setValWithoutPropChgEvt(view, model, propName, null, rowIndex);
            }
        }
    }

    /**
     * 值设置，不进行属性变更事件触发
     *
     * @param model       模型
     * @param propName    属性名称
     * @param value       属性值
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String propName, Object value) {
        // The single value is wrapped in a one-entry map and goes through the map overload.
        setValWithoutPropChgEvt(view, model, new ParamMap().put(propName, value).getParams());
    }

    /**
     * 值设置，不进行属性变更事件触发
     *
     * @param model       模型
     * @param propName    分录属性名
     * @param value       值
     * @param rowIndex    行索引
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String propName, Object value, int rowIndex) {
        // Writes made between beginInit and endInit do not fire property-change events.
        model.beginInit();
        model.setValue(propName, value, rowIndex);
        model.endInit();

        // updateView is called after endInit so the control for that row shows the value that was
        // written silently.
        view.updateView(propName, rowIndex);
    }

    /**
     * 值设置，不进行属性变更事件触发
     *
     * @param model            模型
     * @param propName         属性名
     * @param value            值
     * @param rowIndex         行索引
     * @param parentRowIndex   父行索引
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String propName, Object value, int rowIndex, int parentRowIndex) {
        model.beginInit();
        model.setValue(propName, value, rowIndex, parentRowIndex);
        model.endInit();

        // The refresh passes only rowIndex. parentRowIndex is used only for the write.
        view.updateView(propName, rowIndex);
    }

    /**
     * 批量设置值，不进行属性变更事件触发
     *
     * @param model       模型
     * @param valueMap    属性值集合
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> valueMap) {
        // All values are written inside a single init block. Then each key is refreshed in the
        // view, once the whole map has been applied.
        model.beginInit();
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
        model.endInit();

        for (String prop : valueMap.keySet()) {
            view.updateView(prop);
        }
    }

    /**
     * 设置单个属性值，数据修改不变更
     *
     * @param model       模型
     * @param propName    属性名
     * @param value       值
     */
    public static void setValWithoutDataChanged(IDataModel model, String propName, Object value) {
        setValWithoutDataChanged(model, new ParamMap().put(propName, value).getParams());
    }

    /**
     * 设置单个属性值，数据修改不变更
     *
     * @param model      模型
     * @param propName   分录属性名
     * @param value      值
     * @param i          行索引
     */
    public static void setValWithoutDataChanged(IDataModel model, String propName, Object value, int i) {
        // The data-changed flag is read before the write. If the form was clean, the flag is reset
        // to false afterwards, and if it was already dirty, it stays dirty. For example, a clean
        // form edited here still reports no change.
        boolean isChanged = model.getDataChanged();
        model.setValue(propName, value, i);
        if (!isChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * 设置多个属性值，数据修改不变更
     *
     * @param model       模型
     * @param valueMap    属性值集合
     */
    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> valueMap) {
        // The same rule as the row overload applies across all values in the map, with one flag
        // check before the writes and one reset after them.
        boolean isChanged = model.getDataChanged();
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
        if (!isChanged) {
            model.setDataChanged(false);
        }
    }

    /**
     * 值的状态是否匹配，与值本身无关
     *
     * @param model
     * @param billStatusName
     * @param statusArr
     * @return
     */
    public static boolean isStatusMatch(IDataModel model, String billStatusName, String... statusArr) {
        Object currStatus = model.getValue(billStatusName);
        // Matching uses equals on the raw model value. A "C" value matches statusArr {"C","D"},
        // while a null value or a value of another type matches nothing.
        return Arrays.asList(statusArr).contains(currStatus);
    }

    /**
     * 重设枚举项值
     *
     * @param comboItemValues
     * @param propName
     * @param view
     */
    public static void resetComboItems(List<String> comboItemValues, String propName, IFormView view) {
        DataEntityPropertyCollection properties = view.getModel().getDataEntity().getDynamicObjectType().getProperties();
        // The property is looked up by name on the form's data entity type. If no property has
        // that name, the method returns without touching the control.
        Optional<IDataEntityProperty> optional = properties.stream().filter(v -> v.getName().equals(propName)).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        // The property must be a ComboProp, or the cast throws ClassCastException.
        ComboProp comboProp = (ComboProp) optional.get();
        List<ValueMapItem> valueMapItems = comboProp.getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(8);
        // Items keep the order declared on the property, not the order of comboItemValues, and
        // values not declared on the property are dropped. For example, declared A, B, C with
        // values [C, A] gives A, C.
        for (ValueMapItem valueMapItem : valueMapItems) {
            String value = valueMapItem.getValue();
            if (comboItemValues.contains(value)) {
                comboItems.add(new ComboItem(valueMapItem.getName(), value));
            }
        }
        ComboEdit comboEdit = view.getControl(propName);
        // The control then offers only these items.
        comboEdit.setComboItems(comboItems);
    }


    /**
     * 批量填充实体属性值，不触发填充字段的change事件
     *
     * @param model         实体模型
     * @param view          界面
     * @param entrysName    分录名称
     * @param dataMap       数据映射
     * @param clearOldData  true:清除原分录数据；false:在原基础上追加
     */
    public static void batchFillWithoutPropChg(IDataModel model, IFormView view, String entrysName, List<Map<String, Object>> dataMap, boolean clearOldData) {
        // Deleting and filling happen inside one init block, so neither the row removal nor the
        // new values fire change events.
        model.beginInit();
        if (clearOldData) {
            model.deleteEntryData(entrysName);
        }

        // 填充数据
        if (null != dataMap && dataMap.size() > 0) {
            // Unlike fillEntity, DynamicObject values are passed as they are, without conversion
            // to primary keys. The model must be an AbstractFormDataModel for the batch row
            // creation, or the cast throws.
            TableValueSetter vs = new TableValueSetter();
            for (Map<String, Object> map : dataMap) {
                map.forEach((key, value) -> vs.addField(key, new Object[]{value}));
            }
            ((AbstractFormDataModel) model).batchCreateNewEntryRow(entrysName, vs);
        }

        // 更新实体数据
        model.endInit();
        // After endInit, the whole entry is refreshed in the view, so the client shows the rows
        // that were changed silently.
        view.updateView(entrysName);
    }
}
