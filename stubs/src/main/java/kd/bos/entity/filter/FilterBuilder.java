// Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: turns condition rows on an entity into a QFilter.
package kd.bos.entity.filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Rows are joined in order by their logic, AND binding tighter than OR; no rows give "1 = 1". */
    public void buildFilter() {
        QFilter rows = null;
        boolean hasOr = false;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), value(row));
            if (rows == null) {
                rows = rowFilter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                hasOr = true;
                rows.or(rowFilter);
            } else {
                rows.and(rowFilter);
            }
        }
        // a filter with OR is nested, so that conditions the caller adds with and() apply to all of it
        qFilter = rows == null || hasOr ? QFilter.of("1 = 1") : rows;
        if (rows != null && hasOr) {
            qFilter.and(rows);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private Object value(SimpleFilterRow row) {
        Object value = row.getValue();
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        DynamicProperty property = entityType.getProperty(row.getFieldName());
        if (property instanceof DateTimeProp && value instanceof String) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return value;
    }
}
