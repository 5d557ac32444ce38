/*
 * Checks VisibleVirtualAcctHelper filters by running each one as a query over rows saved in the
 * test and comparing the ids found. It also checks the quoted list of virtual bank names and the
 * category check. The singleton-list expectations assume each test starts with no rows of these
 * entities, since every row saved in the test is visible to the query.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** BASE14: virtual accounts (isvirtual) and virtual banks (bank category BC-9999) kept out of or into queries. */
public class BaseVirtualAcctTest {

    /**
     * Queries only the id field under the filter and turns the rows into an id list through
     * objectsToIdList.
     */
    private static List<Long> ids(String entity, QFilter filter) {
        return TmcBusinessBaseHelper.objectsToIdList(QueryServiceHelper.query(entity, "id", filter.toArray()).toArray(new DynamicObject[0]));
    }

    @Test
    public void virtualOrOtherAccounts() {
        long virtual = save("bd_accountbanks", "isvirtual", true);
        long plain = save("bd_accountbanks", "isvirtual", false);
        // A null argument selects accounts that are not virtual, and true selects the virtual
        // ones.
        assertEquals(Collections.singletonList(plain), ids("bd_accountbanks", VisibleVirtualAcctHelper.virtualOrNotAcctQf(null)));
        assertEquals(Collections.singletonList(virtual), ids("bd_accountbanks", VisibleVirtualAcctHelper.virtualOrNotAcctQf(true)));
    }

    @Test
    public void billsAndJournalsOfVirtualAccountsDropOut() {
        long plain = save("bd_accountbanks", "isvirtual", false);
        long plainRow = save("bei_bankbalance", "accountbank", plain);
        // The first call runs while only the plain row exists; after a balance row on a virtual
        // account is added, the bill and bank-journal filters still return only the plain row.
        assertEquals(Collections.singletonList(plainRow), ids("bei_bankbalance", VisibleVirtualAcctHelper.notVirtualAcctIdQf()));
        save("bei_bankbalance", "accountbank", save("bd_accountbanks", "isvirtual", true));
        assertEquals(Collections.singletonList(plainRow), ids("bei_bankbalance", VisibleVirtualAcctHelper.notVirtualAcctToBillQf()));
        assertEquals(Collections.singletonList(plainRow), ids("bei_bankbalance", VisibleVirtualAcctHelper.notVirtualAcctQfTOBankJournal()));
        // The settlement filter is checked only as its string form.
        assertEquals("settlementtype != 14", VisibleVirtualAcctHelper.notVirtualSettleQf().toString());
    }

    @Test
    public void virtualBanksByTheirCategory() {
        // Before any category exists the result is null, not an empty string.
        assertNull(VisibleVirtualAcctHelper.getVirtualBank());
        long virtualCate = save("bd_bankcgsetting", "number", "BC-9999");
        long otherCate = save("bd_bankcgsetting", "number", "BC-0001");
        save("bd_finorginfo", "name", "虚拟一", "bank_cate", virtualCate);
        long bank = save("bd_finorginfo", "name", "工商银行", "bank_cate", otherCate);
        save("bd_finorginfo", "name", "虚拟二", "bank_cate", virtualCate);

        assertEquals(Collections.singletonList(bank), ids("bd_finorginfo", VisibleVirtualAcctHelper.notVirtualBankQf()));
        // Each virtual bank's name is quoted and followed by the same name with 小计 added, all
        // joined by commas in save order; checkVirtualAcct takes a category id, and 0 gives false.
        assertEquals("'虚拟一','虚拟一小计','虚拟二','虚拟二小计'", VisibleVirtualAcctHelper.getVirtualBank());
        assertTrue(VisibleVirtualAcctHelper.checkVirtualAcct(virtualCate));
        assertFalse(VisibleVirtualAcctHelper.checkVirtualAcct(otherCate));
        assertFalse(VisibleVirtualAcctHelper.checkVirtualAcct(0L));
    }
}
