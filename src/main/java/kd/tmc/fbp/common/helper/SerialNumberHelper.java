/*
 * Hands out batches of zero-padded serial numbers for an entity, field and prefix, and keeps the
 * last number used in a fbd_maxserialnum row. A distributed lock around the read, increment and
 * save keeps concurrent callers on the same entity and field from getting the same numbers. The
 * caller receives the numbers in increasing order in a queue.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedList;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 序列号产生器
 */
public class SerialNumberHelper {
	private static Log logger = LogFactory.getLog(SerialNumberHelper.class);
	/**
	 * 流水号锁前缀
	 */
	private static final String LOCK_PREFIX = "__FBD_SERIALNUM_DLOCK_";
	private static final String FBD_ENTRY_MAXSERIALNUM = "fbd_maxserialnum";
	private SerialNumberHelper(){

	}
	/**获取流水号容器: 
	 * @param entityType
	 * 	实体编码
	 * @param propType
	 * 	字段编码或其它编码
	 * @param prefix
	 * 	流水号前缀
	 * @param len
	 * 	流水号位数
	 * @param cnt
	 * 	流水号数量
	 * @return 流水号容器
	 */
	public static Queue<String> getSerialNum(String entityType, String propType, String prefix, int len, int cnt){
		// The lock key covers entity and field but not the prefix, so different prefixes of one
		// field also wait on each other.
		String key = LOCK_PREFIX + entityType + "_" + propType;
        DLock dl = DLock.create(key);
        // Waits at most three seconds for the lock, then fails with a business exception instead
        // of blocking.
        boolean locked = dl.tryLock(3 * 1000L);
        if(!locked) {
            throw new KDBizException(ResManager.loadKDString("生成流水号失败:当前字段正在生成流水号。", "SerialNumberHelper_0", "tmc-fbp-common", new Object[0]));
        }
        try{
			logger.info(ResManager.loadKDString(String.format("FBP 流水号生成器获得DLock锁:%s", key), "SerialNumberHelper_1", "tmc-fbp-common", new Object[0]));

			QFilter entityTypeFilter = new QFilter("entityname", QFilter.equals, entityType);
			QFilter propTypeFilter = new QFilter("propkey", QFilter.equals, propType);
			QFilter prefixFilter = new QFilter("prefix", QFilter.equals, prefix);

			DynamicObject maxNumBill = BusinessDataServiceHelper.loadSingle(FBD_ENTRY_MAXSERIALNUM, "maxserialnum",
					new QFilter[] { entityTypeFilter, propTypeFilter, prefixFilter });
			// The first request for an entity, field and prefix creates a new counter row, which
			// the save at the end persists.
			if(maxNumBill == null){
				maxNumBill = new DynamicObject(EntityMetadataCache.getDataEntityType(FBD_ENTRY_MAXSERIALNUM));
				maxNumBill.set("entityname", entityType);
				maxNumBill.set("propkey", propType);
				maxNumBill.set("prefix", prefix);
			}
			Long curMaxNum = maxNumBill.getLong("maxserialnum");
			Queue<String> serialNumList = new LinkedList<String>();
			// Example: prefix "A", length 4, stored maximum 7 and count 2 give "A0008" and
			// "A0009", and 9 is saved as the new maximum. A count of zero returns an empty queue
			// but still saves the row.
			for(int i=0;i<cnt;i++){
				String numStr = (++curMaxNum) + "";
				// With length 3 the number 1000 throws, reporting 999 as the limit. The save comes
				// after the loop, so a failed batch stores no new maximum.
				if(len<numStr.length()){
					throw new KDBizException(ResManager.loadKDString("流水号超过最大限度:%s。", "SerialNumberHelper_2", "tmc-fbp-common", new Object[]{Long.parseLong(numStr) - 1}));
				}

				StringBuilder serialNumSb = new StringBuilder("");
				for (int j = 0; j < len - numStr.length(); j++) {
					serialNumSb.append("0");
				}
				String number = String.format("%s%s%s",prefix, serialNumSb, numStr);
				serialNumList.add(number);

			}
			maxNumBill.set("maxserialnum", curMaxNum);
			SaveServiceHelper.save(new DynamicObject[] { maxNumBill });
			return serialNumList;

		}finally{
			// Runs on both success and failure, so the lock is always released once it has been
			// acquired.
			logger.info("FBD 流水号生成器释放 DLock 锁: " + key);
            dl.unlock();
		}
	}



}
