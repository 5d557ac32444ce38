package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rows handed in through the platform stand-in for the guarantee, credit, surety and cost-share tests. */
final class DebtData {

    private DebtData() {
    }

    /** A new unsaved object with the given name/value pairs. */
    static DynamicObject bill(String entity, Object... nameValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    static DynamicObject save(String entity, Object... nameValues) {
        return save(bill(entity, nameValues));
    }

    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Adds a row to the entry of the owner and returns the owner. */
    static DynamicObject row(DynamicObject owner, String entry, Object... nameValues) {
        set(owner.getDynamicObjectCollection(entry).addNew(), nameValues);
        return owner;
    }

    private static DynamicObject set(DynamicObject o, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            o.set((String) nameValues[i], v instanceof Double || v instanceof Integer ? new BigDecimal(v.toString()) : v);
        }
        return o;
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    static Date d(String isoDate) {
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static void eq(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))));
    }
}
