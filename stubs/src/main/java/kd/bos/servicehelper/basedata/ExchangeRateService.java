// Stand-in for the platform's kd.bos.servicehelper.basedata.ExchangeRateService: the table's expiry-date switch from bd_exratetable.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchangeRateService {

    public static boolean isEnableExchangeRateExpiryDate(Long exRateTableId) {
        DynamicObject table = QueryServiceHelper.queryOne("bd_exratetable", "expirydate",
                new QFilter[]{new QFilter("id", "=", exRateTableId)});
        return table != null && table.getBoolean("expirydate");
    }
}
