package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** BASE4: ids of objects, joined lists, decimals by scale, base64. */
public class BaseConvertTest {

    @Test
    public void idsDecimalsAndBase64() {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        a.set("id", 11L);
        b.set("id", 12L);
        assertEquals(Arrays.asList(11L, 12L), TmcBusinessBaseHelper.objectsToIdList(new DynamicObject[]{a, b}));
        assertEquals("11,12", TmcBusinessBaseHelper.idListToString(Arrays.asList(11L, 12L)));
        assertEquals("1,234,567.50", TmcBusinessBaseHelper.formatDecimal(new BigDecimal("1234567.5"), 2));
        String text = TmcBusinessBaseHelper.toBase64String("资金".getBytes(StandardCharsets.UTF_8));
        assertEquals("6LWE6YeR", text);
        assertArrayEquals("资金".getBytes(StandardCharsets.UTF_8), TmcBusinessBaseHelper.decodeBase64(text));
    }

    @Test
    public void patternHasOneZeroPerDecimalAndRoundsHalfEven() {
        assertEquals("###,###,###,###,##0.0000", TmcBusinessBaseHelper.toPattern(4));
        assertEquals("-0.0010", TmcBusinessBaseHelper.formatDecimal(new BigDecimal("-0.00095"), 4));
        assertEquals("2.4", TmcBusinessBaseHelper.formatDecimal(new BigDecimal("2.45"), 1));
    }
}
