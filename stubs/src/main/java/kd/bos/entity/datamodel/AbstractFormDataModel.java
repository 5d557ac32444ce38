// Stand-in for the platform's kd.bos.entity.datamodel.AbstractFormDataModel: values of a bill and its entries read and set by field name.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public abstract class AbstractFormDataModel implements IDataModel {

    protected DynamicObject dataEntity;
    private boolean initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        List<String> path = findPath(dataEntity.getDynamicObjectType(), name);
        return path == null ? null : typeOf(path).getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, 0);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject row = row(pathOf(name), rowIndex, 0);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, 0, 0);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, 0);
    }

    /**
     * This stub only stores the value and sets the changed flag. The platform's data model also
     * raises a property-changed event to form plugins on setValue, and this stub raises none, so
     * code that relies on those events will see none here.
     */
    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        List<String> path = pathOf(name);
        DynamicObject row = row(path, rowIndex, parentRowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException(name + " row " + rowIndex);
        }
        setRowValue(row, typeOf(path).getProperty(name), value);
        markChanged();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = row(pathOf(entryKey), 0, 0);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        markChanged();
    }

    /** Appends one entry row per value of the setter's columns; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = valueSetter.getCount();
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            if (row.containsProperty("seq")) {
                row.set("seq", rows.size());
            }
            for (Map.Entry<String, List<Object>> column : valueSetter.getColumns().entrySet()) {
                if (i < column.getValue().size()) {
                    setRowValue(row, row.getDynamicObjectType().getProperty(column.getKey()), column.getValue().get(i));
                }
            }
            indexes[i] = rows.size() - 1;
        }
        markChanged();
        return indexes;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private void markChanged() {
        if (!initializing) {
            dataChanged = true;
        }
    }

    /** A reference takes an object or a bare id; a multi-reference takes ids, objects or rows (Object[] or Collection). */
    private static void setRowValue(DynamicObject row, DynamicProperty property, Object value) {
        if (!(property instanceof MulBasedataProp)) {
            row.set(property.getName(), value);
            return;
        }
        DynamicObjectCollection refs = row.getDynamicObjectCollection(property.getName());
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        List<Object> refValues = new ArrayList<>();
        if (items != null) {
            for (Object item : items) {
                boolean isRow = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid");
                refValues.add(isRow ? ((DynamicObject) item).get("fbasedataid") : item);
            }
        }
        refs.clear();
        for (Object refValue : refValues) {
            refs.addNew().set("fbasedataid", refValue);
        }
    }

    private List<String> pathOf(String name) {
        List<String> path = findPath(dataEntity.getDynamicObjectType(), name);
        if (path == null) {
            throw new IllegalArgumentException("No field " + name + " in " + dataEntity.getDataEntityType().getName());
        }
        return path;
    }

    /** The entries leading from the bill down to the entity holding the field; empty for a header field. */
    private static List<String> findPath(DynamicObjectType type, String name) {
        if (type.getProperty(name) != null) {
            return new ArrayList<>();
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<String> path = findPath(((EntryProp) p).getItemType(), name);
                if (path != null) {
                    path.add(0, p.getName());
                    return path;
                }
            }
        }
        return null;
    }

    private DynamicObjectType typeOf(List<String> path) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        for (String entry : path) {
            type = type.getProperty(entry).getItemType();
        }
        return type;
    }

    private DynamicObject row(List<String> path, int rowIndex, int parentRowIndex) {
        DynamicObject row = dataEntity;
        for (int i = 0; i < path.size() && row != null; i++) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(path.get(i));
            int index = i == path.size() - 1 ? rowIndex : i == path.size() - 2 ? parentRowIndex : 0;
            row = index < rows.size() ? rows.get(index) : null;
        }
        return row;
    }
}
