/*
 * Caches Algo DataSets in the distributed sessionless cache. All rows are collected into a list,
 * which is Java-serialized and stored under the tda.snap. prefix plus the key. The serialized
 * field metadata is stored under the same name with Fields appended. putDataSetToCache writes both
 * entries, and getDataSetFromCache reads the metadata first and rebuilds a DataSet with a
 * DataSetBuilder. When the row count reaches the cachemaxdatasize parameter (200000 if unset),
 * nothing is cached and batch number plus key goes into a static set that isNoCache reads.
 */
package kd.tmc.fbp.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DataSetCacheManagerHelper {

    /**
     * One cache instance shared by all callers of this helper.
     */
    private static final DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();
    private static final Log logger = LogFactory.getLog(DataSetCacheManagerHelper.class);

    /** 数据量过大而未放入缓存的key集合（批次号+key） */
    private static Set<String> nocacheKeySet = new ConcurrentHashSet<>();

    /**
     * Prepended to every key this helper writes, reads or removes.
     */
    public static final String TDASNAPKEYPREFIX = "tda.snap.";

    /**
     * 获取数据集字节流
     */
    public static byte[] tranDataSetToByte(String key, DataSet dataSet) throws IOException {
        Long beginTime  = System.currentTimeMillis();
        logger.info("开始调用DataSet缓存: key = " + key);
        // The whole DataSet is read into memory before the size check, so an oversized set is
        // still iterated once in full.
        List<Row> tranList =new ArrayList<>(10);
        for (Row row : dataSet) {
            tranList.add(row);
        }
        int cacheMaxDataSize = getCacheMaxDataSize();
        // With the default limit, exactly 200000 rows is already too many. The log divides by
        // 10000 to print the limit in units of ten thousand, so 200000 prints as 20.
        if(tranList.size()>=cacheMaxDataSize){//过大的不放缓存
            // The marker joins the thread's batch number with the key, so isNoCache finds it only
            // on a thread carrying the same batch number.
            String bathno = (String)ThreadCache.get("bathno");
            nocacheKeySet.add(bathno+key);
            logger.info("缓存DataSet数据量为：" + tranList.size() + "; 大于"+(cacheMaxDataSize/10000)+"万数据不缓存， key = " + key);
            // Both exits close the DataSet, so the caller cannot iterate it again after caching.
            dataSet.close();
            // Null tells putDataSetToCache to write nothing.
            return null;
        }
        logger.info("缓存DataSet数据量为：" + tranList.size() + "; key = " + key);
        // Standard Java serialization, so every Row must be Serializable or this throws.
        byte[] result = toByte(tranList);
        Long endTime  = System.currentTimeMillis();
        logger.info("缓存DataSet数据量为：" + tranList.size() + "; 耗时：" + (endTime - beginTime) + "; key = " + key);
        dataSet.close();
        return result;
    }

    public static byte[] toByte(Object o) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        try {
            os.writeObject(o);
            return out.toByteArray();
        }
        finally {
            os.close();
            out.close();
        }
    }

    public static Object fromByte(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        try {
            return ois.readObject();
        }
        catch (Exception e) {
            // Any read failure, including an unknown class, is rethrown as IOException with the
            // cause kept.
            throw new IOException("Serialize.fromByte err", e);
        }
        finally {
            ois.close();
            bais.close();
        }
    }

    /**
     * 将字节流还原为数据集
     */
    public static DataSet tranByteToDataSet(String algoKey, Field[] fields, byte[] tranByte) throws IOException {
        Long beginTime  = System.currentTimeMillis();
        logger.info("开始调用从缓存取DataSet,key = " + algoKey);
        List<Row> tranList = (List<Row>) fromByte(tranByte);
        // 使用DataSetBuilder构建DataSet
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Row row : tranList) {
            dataSetBuilder.append(row);
        }
        logger.info("从缓存获取到的DataSet数据量为：" + tranList.size() + "; key = " + algoKey);
        DataSet ds = dataSetBuilder.build();
        Long endTime  = System.currentTimeMillis();
        logger.info("从缓存获取到的DataSet数据量为：" + tranList.size() + "; 耗时：" + (endTime - beginTime) + "; key = " + algoKey);
        return ds;
    }

    /**
     * 将DataSet放入分布式缓存---保存key需自行保存
     * @param key     --- cache key
     * @param dataSet --- dataSet
     * @param timeout --过期时间
     */
    public static void putDataSetToCache(String key, DataSet dataSet, int timeout) throws IOException {
        // The fields are captured before tranDataSetToByte consumes and closes the DataSet.
        Field[] fields = dataSet.getRowMeta().getFields();
        String fieldString = SerializationUtils.serializeToBase64(fields);

        byte[] tranBytes = tranDataSetToByte(key, dataSet);
        // Oversized sets leave both entries unwritten, so a later getDataSetFromCache returns
        // null.
        if(tranBytes == null){
            return;
        }
        cache.put(TDASNAPKEYPREFIX + key + "Fields", fieldString, timeout);
        cache.put(TDASNAPKEYPREFIX + key, tranBytes, timeout);
    }

    /**
     * 从分布式缓存把dataSet读取出来
     * @param algoKey --- dataSet 的AlgoKey
     * @param key     --- cache key
     */
    public static DataSet getDataSetFromCache(String algoKey, String key) throws IOException {
        String fieldString = (String) cache.get(TDASNAPKEYPREFIX + key + "Fields");

        // Missing metadata is treated as not cached, and null is returned.
        if(EmptyUtil.isEmpty(fieldString)){
            return null;
        }

        Field[] fields = (Field[]) SerializationUtils.deSerializeFromBase64(fieldString);
        byte[] tranBytes = cache.getByteValue(TDASNAPKEYPREFIX + key);
        return tranByteToDataSet(algoKey, fields, tranBytes);
    }

    public static void remove(String[] key){
        // Removes both the data entry and the Fields entry for each key.
        cache.remove(Arrays.stream(key).map(k -> TDASNAPKEYPREFIX + k).toArray(String[]::new));
        cache.remove(Arrays.stream(key).map(k -> TDASNAPKEYPREFIX + k + "Fields").toArray(String[]::new));
    }

    /**
     * 判断是否未缓存
     */
    public static boolean isNoCache(String key){
        String bathno = (String)ThreadCache.get("bathno");
        return nocacheKeySet.contains(bathno+key);
    }

    /**
     * 获取缓存超最大数据不放缓存
     */
    private static int getCacheMaxDataSize(){
        Integer cacheMaxDataSize = DispatchGetParamHelper.getParamValue("cachemaxdatasize", Integer.class);
        // Falls back to 200000 when the lookup returns null, which includes a failed remote call.
        cacheMaxDataSize = EmptyUtil.isEmpty(cacheMaxDataSize) ? 200000: cacheMaxDataSize;
        logger.info("缓存最大数据量大小："+cacheMaxDataSize);
        return cacheMaxDataSize;
    }
}
