/*
 * Checks two helpers. DispatchGetParamHelper reads system parameters set through
 * TadSysParamService, as the requested type. SerialNumberHelper.getSerialNum builds numbers from a
 * prefix and a counter zero-padded to the given width, continuing from a saved maximum. Per the
 * assertions, the PB and RB counters run separately even though they share an entity and field. A
 * number that would exceed the width fails without keeping anything, and while a DLock named after
 * the entity and field is held, the call fails.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.service.tda.TadSysParamService;
import kd.bos.servicehelper.DispatchServiceHelper;

/** BASE17: system parameters of the tda service; BASE18: serial numbers counted in fbd_maxserialnum under a lock. */
public class BaseParamSerialTest {

    @Test
    public void systemParameterThroughTheTdaService() {
        TadSysParamService.setSysParamValue("cachemaxdatasize", 5000);
        TadSysParamService.setSysParamValue("cachetime", 30);
        // Setting cachetime a second time replaces 30, so 45 is read back.
        TadSysParamService.setSysParamValue("cachetime", 45);

        Integer maxSize = DispatchGetParamHelper.getParamValue("cachemaxdatasize", Integer.class);
        assertEquals(Integer.valueOf(5000), maxSize);
        assertEquals(Integer.valueOf(45), DispatchGetParamHelper.getParamValue("cachetime", Integer.class));
        // An unknown parameter gives null.
        assertNull(DispatchGetParamHelper.getParamValue("nosuchparam", Integer.class));

        // a failing service is logged and answers null
        DispatchServiceHelper.register("tda", "tadSysParamService", new Object());
        assertNull(DispatchGetParamHelper.getParamValue("cachetime", Integer.class));
    }

    @Test
    public void serialNumbersContinueFromTheSavedMaximum() {
        // Worked run: prefix PB, width 4, count 3 gives PB0001 to PB0003; the next call continues
        // from 3 and gives PB0004 and PB0005, then PB0006. RB with width 2 starts at RB01, and
        // List equality compares elements, so a LinkedList matches.
        assertEquals(Arrays.asList("PB0001", "PB0002", "PB0003"), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "PB", 4, 3));
        assertEquals(Arrays.asList("PB0004", "PB0005"), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "PB", 4, 2));
        assertEquals(Arrays.asList("PB0006"), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "PB", 4, 1));
        assertEquals(new LinkedList<>(Arrays.asList("RB01")), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "RB", 2, 1));

        // more digits than allowed: nothing is kept, the next run starts again from the saved maximum
        try {
            SerialNumberHelper.getSerialNum("cas_paybill", "billno", "RB", 2, 99);
            fail();
        } catch (KDBizException e) {
            assertEquals("流水号超过最大限度:99。", e.getMessage());
        }
        // RB02 follows RB01, so the failed request for 99 numbers saved nothing.
        assertEquals(Arrays.asList("RB02"), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "RB", 2, 1));

        // The lock name is built from the entity and field; holding it with tryLock(0) makes the
        // helper throw rather than wait, and unlocking in finally lets the last call succeed.
        DLock held = DLock.create("__FBD_SERIALNUM_DLOCK_cas_paybill_billno");
        held.tryLock(0);
        try {
            SerialNumberHelper.getSerialNum("cas_paybill", "billno", "PB", 4, 1);
            fail();
        } catch (KDBizException e) {
            assertEquals("生成流水号失败:当前字段正在生成流水号。", e.getMessage());
        } finally {
            held.unlock();
        }
        // PB0007 follows PB0006, so the call rejected by the lock used up no number.
        assertEquals(Arrays.asList("PB0007"), SerialNumberHelper.getSerialNum("cas_paybill", "billno", "PB", 4, 1));
    }
}
