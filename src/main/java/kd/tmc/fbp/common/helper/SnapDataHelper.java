/*
 * Stores report datasets as gzip-compressed, Base64-serialized rows and field metadata in
 * fcs_datasnap records, and rebuilds them as Algo cached datasets. The cache key is the form id,
 * an optional org id and the snap item, shared by createCacheDataSet and getHint. Report query
 * parameters come from the serialized copy on the fcs_snapschedule record, with a filter scheme's
 * custom values laid over them. saveQueryParam can create that schedule, or fill in its missing
 * fields, on a background thread. Further helpers pivot datasets, look up decision-analysis
 * versions and page views, and build TdaLog/SnapLog entries, publishing TdaLogs to a message
 * queue.
 */
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.log.bean.SnapLog;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class SnapDataHelper {
    private static final Log logger = LogFactory.getLog(SnapDataHelper.class);
    // 未配置参数cachetime(分钟)时使用的默认快照缓存时间
    private static int cacheTime = 10;
    /**
     * Timestamp pattern used in generated snapshot numbers and decision-analysis version numbers.
     */
    public static final String FORMAT_YMDHMS = "yyyyMMddHHmmss";

    /**
     * Reads the dispatch parameter cachetime in minutes and falls back to cacheTime when it is
     * absent or not positive. The result is in milliseconds for CacheHint.setTimeout, e.g. unset
     * gives 10 * 60 * 1000 = 600000.
     */
    public static int getSnapCacheTime() {
        Integer cachetime = DispatchGetParamHelper.getParamValue("cachetime", Integer.class);
        if (EmptyUtil.isEmpty(cachetime) || cachetime <= 0) {
            cachetime = cacheTime;
        }
        return cachetime * 60 * 1000;
    }

    /**
     * The left value of the pair tags the source: "cached" when the Algo cache still holds the
     * key, "snapdata" when rebuilt from the newest stored snapshot; in that second case the
     * dataset is null if no snapshot matched. The key is formid+snapItem, or formid+orgId+snapItem
     * when an org is given, e.g. "rpt", 100, "default" gives "rpt100default".
     */
    public static Pair<String, CachedDataSet> createCacheDataSet(String formid, Long orgId, String snapItem, Date queryDate) {
        String cacheKey = formid + snapItem;
        if (EmptyUtil.isNoEmpty(orgId)) {
            cacheKey = formid + orgId + snapItem;
        }
        CachedDataSet ds = null;
        try {
            ds = queryFromCache(cacheKey);
            return Pair.of("cached", ds);
        } catch (AlgoException e) {
            CacheHint hint = new CacheHint();
            // The rebuilt dataset is registered under the same key and timeout, so later calls
            // within the timeout take the "cached" branch.
            hint.setTimeout(getSnapCacheTime());
            hint.setCacheId(cacheKey);
            try {
                DynamicObject dataSnap = getDataSnap(formid, orgId, snapItem, queryDate);
                if (dataSnap != null) {
                    // Both tags were written by saveDataSet and createOrGetDynamicObject as
                    // gzip-compressed Base64 serializations, so they are decompressed and then
                    // deserialized. The fields come first because the RowMeta is needed before any
                    // row can be appended.
                    String snapTag = GzipUtils.uncompress(dataSnap.getString("snap_tag"), "UTF-8");
                    String fieldsTag = GzipUtils.uncompress(dataSnap.getString("fields_tag"), "UTF-8");
                    Field[] fields = (Field[]) SerializationUtils.deSerializeFromBase64(fieldsTag);
                    CachedDataSet.Builder cacheDataSetBuilder = Algo.create(cacheKey).createCachedDataSetBuilder(new RowMeta(fields), hint);
                    List<Row> rows = (List<Row>) SerializationUtils.deSerializeFromBase64(snapTag);
                    for (Row row : rows) {
                        // Empty entries in the stored row list are skipped rather than appended.
                        if (EmptyUtil.isNoEmpty(row)) {
                            cacheDataSetBuilder.append(row);
                        }
                    }
                    ds = cacheDataSetBuilder.build();
                }
            } catch (Exception ex) {
                // Any decode, deserialize or build failure is rethrown as a KDBizException
                // carrying the original message.
                throw new KDBizException(ex.getMessage());
            }
            return Pair.of("snapdata", ds);
        }
    }

    /**
     * Kept as a separate protected method; createCacheDataSet treats an AlgoException from here as
     * a cache miss.
     */
    protected static CachedDataSet queryFromCache(String cacheKey) {
        return Algo.getCacheDataSet(cacheKey);
    }

    /**
     * Builds the same cache key and timeout as createCacheDataSet, so a dataset cached with this
     * hint is found by that method's cache lookup.
     */
    public static CacheHint getHint(String formid, Long orgId, String snapItem) {
        String cacheKey = formid + snapItem;
        if (EmptyUtil.isNoEmpty(orgId)) {
            cacheKey = formid + orgId + snapItem;
        }
        CacheHint hint = new CacheHint();
        hint.setTimeout(getSnapCacheTime());
        hint.setCacheId(cacheKey);
        return hint;
    }

    /**
     * Serializes every row of dataSet into the snapshot record and saves it. Iterating consumes
     * the dataset, and the finally block closes it even when saving fails.
     */
    public static void saveDataSet(String formid, Long orgId, String batchno, DataSet dataSet, List<AbstractReportColumn> columns) throws IOException, NoSuchAlgorithmException {
        try {
            DynamicObject dataSnap = createOrGetDynamicObject(formid, orgId, batchno, dataSet);
            List rows = new ArrayList<>(0);
            for (Row row : dataSet) {
                // persist() turns each row into a standalone copy that can be serialized after the
                // dataset is closed.
                rows.add(((AbstractRow) row).persist());
            }
            dataSnap.set("snap_tag", GzipUtils.compress(SerializationUtils.serializeToBase64(rows), "UTF-8"));
            // columns_tag is written only when columns are supplied, so a reused record keeps its
            // earlier column layout otherwise.
            if (null != columns) {
                String columnStr = SerializationUtils.serializeToBase64(columns);
                dataSnap.set("columns_tag", GzipUtils.compress(columnStr, "UTF-8"));
            }
            SaveServiceHelper.save(new DynamicObject[]{dataSnap});
        } finally {
            dataSet.close();
        }
    }

    /**
     * With a batch number this always creates a new record numbered by that batch. Without one it
     * reuses the form's snapshot dated today, or creates one numbered "Snap-" + yyyyMMddHHmmss +
     * "-" + a random 0..999. Both paths then get the same name, form, org, date, creator and field
     * metadata. It throws NoSuchAlgorithmException if SHA1PRNG is unavailable.
     */
    private static DynamicObject createOrGetDynamicObject(String formid, Long orgId, String batchno, DataSet dataSet) throws IOException, NoSuchAlgorithmException {
        DynamicObject dataSnap;
        if (EmptyUtil.isNoEmpty(batchno)) {
            dataSnap = TmcDataServiceHelper.newDynamicObject("fcs_datasnap");
            if (EmptyUtil.isNoEmpty(batchno)) {
                dataSnap.set("number", batchno);
            }
        } else {
            dataSnap = getUpdateDataSnap(formid);
            if (EmptyUtil.isEmpty(dataSnap)) {
                dataSnap = TmcDataServiceHelper.newDynamicObject("fcs_datasnap");
                String datetime = DateUtils.formatString(DateUtils.getCurrentDate(), FORMAT_YMDHMS);
                dataSnap.set("number", "Snap-" + datetime + "-" + SecureRandom.getInstance("SHA1PRNG").nextInt(1000));
            }
        }
        QFilter filter = new QFilter("number", "=", formid);
        // formid must name an existing form metadata record, because its name is read from the
        // result with no null check.
        DynamicObject reportForm = TmcDataServiceHelper.loadSingleFromCache("bos_formmeta", "id, number, name", filter.toArray());
        //批次号对应决策分析版本编号
        DynamicObject version = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion", "querydate", new QFilter("number", "=", batchno).toArray());
        String date = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyyMMdd");
        dataSnap.set("name", "snap-" + reportForm.get("name") + "-" + date);
        dataSnap.set("formid", reportForm);
        dataSnap.set("org", orgId);
        dataSnap.set("snapdate", EmptyUtil.isEmpty(version) ? DateUtils.getCurrentDate() : version.getDate("querydate"));
        dataSnap.set("creator", RequestContext.get().getCurrUserId());
        dataSnap.set("createtime", DateUtils.getCurrentTime());
        dataSnap.set("enable", 1);
        // The field metadata is stored beside the rows so createCacheDataSet can rebuild the
        // RowMeta without the original dataset.
        Field[] fields = dataSet.getRowMeta().getFields();
        dataSnap.set("fields_tag", GzipUtils.compress(SerializationUtils.serializeToBase64(fields), "UTF-8"));
        return dataSnap;
    }

    /**
     * 获取查询参数
     *
     * @param formid
     * @param schemeid
     * @param batchno
     * @return
     * @throws IOException
     */
    public static ReportQueryParam getReportQueryParam(String formid, String schemeid, String batchno) throws IOException {
        // Starts from the query parameters serialized on the report's schedule, so a schedule must
        // exist for formid. Scheme values are then laid over them when schemeid resolves. A
        // missing scheme is an error only when there is no batch number. A KDBizException is
        // rethrown; any other failure is only logged and the stored parameters are returned
        // unchanged, since the filter is replaced only at the end of setSchemeFilterToParam.
        DynamicObject snapSchedule = getSnapSchedule(formid);
        String param_tag = snapSchedule.getString("queryparam_tag");
        ReportQueryParam param = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(param_tag, "UTF-8"));
        try {
            FilterScheme filterScheme = FilterSchemeHelper.getSchemeById(schemeid);
            if (filterScheme != null) {
                Map<String, Object> filtersMap = getSchemeFilters(filterScheme);
                setSchemeFilterToParam(param, filtersMap);
            } else if (EmptyUtil.isEmpty(batchno)) {
                throw new KDBizException(ResManager
                    .loadKDString("没有可用的查询方案", "SnapDataHelper_0", "tmc-fbp-common", new Object[0]));
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return param;
    }

    /**
     * 设置方案过滤条件
     * @param param
     * @param filtersMap
     */
    public static void setSchemeFilterToParam(ReportQueryParam param, Map<String, Object> filtersMap) {
        // Rebuilds the filter from the existing items in their order. A non-null scheme value
        // replaces the stored value, and scheme keys with no matching item are ignored. The new
        // FilterInfo replaces the old one only after every item has converted.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        FilterInfo filterInfo = new FilterInfo();
        for (FilterItemInfo filterItem : filterItems) {
            filterInfo.addFilterItem(filterItem.getPropName(), filtersMap.get(filterItem.getPropName()) == null
                    ? filterItem.getValue() : transferFilterValue(filtersMap, filterItem.getPropName()));
        }
        param.setFilter(filterInfo);
    }

    /**
     * 获取自定义条件集合
     *
     * @param filterScheme 筛选方案
     * @return
     */
    public static Map<String, Object> getSchemeFilters(FilterScheme filterScheme) {
        // The scheme JSON holds custfilters as nested JSON; reading it as a string and parsing it
        // again yields a map keyed by property name.
        JSONObject jsonObj = JSON.parseObject(filterScheme.getScheme());
        String custfilters = jsonObj.getString("custfilters");
        return JSONObject.parseObject(custfilters);
    }

    /**
     * 不同类型过滤条件值类型转换
     * @param filtersMap
     * @param propName
     * @return
     */
    public static Object transferFilterValue(Map<String, Object> filtersMap, String propName) {
        // Converts scheme JSON values into report filter values. A string in "yyyy-MM-dd HH:mm:ss"
        // form becomes a Date. An array of entries carrying fbasedataid {id, _Type_} becomes a
        // collection of loaded objects. A single object with both _Type_ and id becomes the loaded
        // object, e.g. {"_Type_":"bos_org","id":100} loads bos_org 100, and an empty string when
        // either is missing. Anything else is returned as is.
        Object filterValue = filtersMap.get(propName);
        if (filterValue instanceof String && DateUtils.isValidDate((String) filterValue, "yyyy-MM-dd HH:mm:ss")) {
            return DateUtils.stringToDate((String) filterValue, "yyyy-MM-dd HH:mm:ss");
        } else if (filterValue instanceof JSONArray) {
            JSONArray filterArray = (JSONArray) filterValue;
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (int i = 0; i < filterArray.size(); i++) {
                // Each array element must be a JSONObject with an fbasedataid object, or the cast
                // and lookups fail.
                JSONObject obj = (JSONObject) filterArray.get(i);
                JSONObject baseData = obj.getJSONObject("fbasedataid");
                Long id = baseData.getLong("id");
                String entityName = baseData.getString("_Type_");
                DynamicObject value = BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
                coll.add(value);
            }
            return coll;
        } else if (filterValue instanceof JSONObject){
            JSONObject obj = (JSONObject) filterValue;
            String entityName = obj.getString("_Type_");
            Long id = obj.getLong("id");
            if (EmptyUtil.isNoEmpty(entityName) && EmptyUtil.isNoEmpty(id)) {
                return BusinessDataServiceHelper.loadSingleFromCache(id, entityName);
            } else {
                return "";
            }
        } else {
            return filterValue;
        }
    }

    /**
     * 转换查询参数为普通map
     *
     * @param param
     * @return
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        // Flattens the filter items into a map of property name to value; when a property name
        // repeats, the later item's value wins.
        List<FilterItemInfo> filterItems = param.getFilter().getFilterItems();
        Map<String, Object> paramMap = new HashMap<>(filterItems.size());
        for (FilterItemInfo filterItem : filterItems) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * Looks for the newest enabled snapshot of the form, optionally narrowed by org, snapshot date
     * and snapshot number, and returns null when none matches.
     */
    public static DynamicObject getDataSnap(String number, Long orgId, String snapItem, Date queryDate) {
        QFilter filter = new QFilter("formid.number", "=", number);
        filter = filter.and(new QFilter("enable", "=", true));
        if (EmptyUtil.isNoEmpty(orgId)) {
            filter = filter.and(new QFilter("org.id", "=", orgId));
        }
        if (EmptyUtil.isNoEmpty(queryDate)) {
            filter = filter.and(new QFilter("snapdate", "=", queryDate));
        }
        // An empty snapItem or "default" adds no condition on the snapshot number.
        if (EmptyUtil.isNoEmpty(snapItem) && !"default".equals(snapItem)) {
            filter.and(new QFilter("number", "=", snapItem));
        }
        // Sorting by createtime descending with a limit of 1 picks the latest snapshot.
        DynamicObject[] snaps = BusinessDataServiceHelper.load("fcs_datasnap", "id, number, snap, snap_tag, fields_tag, columns_tag, createtime",
                filter.toArray(), "createtime desc", 1);
        return (snaps.length == 0) ? null : snaps[0];
    }

    /**
     * Loads the form's snapshot dated today; createOrGetDynamicObject uses it to overwrite that
     * record instead of adding another on the same day.
     */
    public static DynamicObject getUpdateDataSnap(String number) {
        QFilter filter = new QFilter("formid.number", "=", number);
        filter.and(new QFilter("snapdate", "=", DateUtils.getCurrentDate()));
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_datasnap",
            "id, number, snap, formid, org, snapdate, snap_tag, fields_tag,"
                + "columns_tag,creator,createtime,enable", filter.toArray());
    }

    /**
     * queryparam_tag on the schedule holds a gzip-compressed, Base64-serialized ReportQueryParam,
     * as written by addReportSchedule and addOrUpdateSchedule.
     */
    public static DynamicObject getSnapSchedule(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_snapschedule",
            "id, number, name, queryparam, queryparam_tag", new QFilter[]{new QFilter("reportform.number", "=", number)});
    }

    /**
     * DataSet行转列 groupFieldName多个分组字段逗号分开
     *
     * @param ds
     * @param changeField     需要转列的字段
     * @param groupFieldName  分组字段，多个字段用逗号分开
     * @param beginChangeField 新生成字段的前缀，避免跟原字段相同
     * @return
     */
    public static DataSet ChangeRowToColDataSet(DataSet ds, String changeField, String groupFieldName,
                                                String beginChangeField) {
        // Pivots changeField into columns. For each distinct value v it builds a dataset of the
        // group fields plus an expression aliased beginChangeField+v, then left-joins each onto
        // the distinct group-key combinations. Copies are taken because reading a DataSet consumes
        // it. Columns come from a HashSet, so their order between pivot values is not fixed.
        DataSet tempDs = ds.copy();
        Set<DataSet> dsSet = new HashSet<>(10);
        Map<String, String> dsFieldName = new HashMap<>(10);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            // String fields are compared as quoted text, e.g. type = 'A'; other types are compared
            // unquoted, e.g. type = 5.
            DataType fieldType = tempDs.getRowMeta().getField(changeField).getDataType();
            String fieldValue = row.getString(changeField);
            String fieldName = beginChangeField + fieldValue;
            String filter = changeField + " = '" + fieldValue + "'";
            if (!fieldType.equals(DataType.StringType)) {
                filter = changeField + " = " + fieldValue;
            }
            // The map acts as a seen-set, so each distinct value builds only one dataset even when
            // it appears in many rows.
            if (dsFieldName.get(fieldValue) == null) {
                DataSet countDs = ds.copy().filter(filter)
                    .select(groupFieldName + ", count as " + fieldName);
                dsSet.add(countDs);
                dsFieldName.put(fieldValue, "");
            }
        }
        // The base holds one row per group-key combination; the left joins keep groups that have
        // no rows for a given pivot value.
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(","))
            .finish();
        for (DataSet countDs : dsSet) {
            if (result == null) {
                result = countDs;
                continue;
            }
            // Output columns are the pivot dataset's fields followed by the accumulated result
            // fields not already listed, so the shared group fields appear once.
            List<String> fieldNameList = new ArrayList<>();
            Collections.addAll(fieldNameList, countDs.getRowMeta().getFieldNames());
            for (String fieldName : result.getRowMeta().getFieldNames()) {
                if (!fieldNameList.contains(fieldName)) {
                    fieldNameList.add(fieldName);
                }
            }
            JoinDataSet joinDs = result.join(countDs, JoinType.LEFT);
            // The join matches on every group field; names are trimmed because the group list may
            // contain spaces after commas.
            for (String groupField : groupFieldName.split(",")) {
                joinDs = joinDs.on(groupField.trim(), groupField.trim());
            }
            result = joinDs.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
        }
        return result;
    }

    /**
     * Builds "DecAnls-" + org view number + "-" + yyyyMMddHHmmss + "-" + a random 0..9999. If
     * SHA1PRNG is unavailable the failure is only logged and the number ends with the trailing
     * dash.
     */
    public static String createDecisAnlsVersion(DynamicObject orgview) {
        String time = DateUtils
            .formatString(DateUtils.getCurrentTime(), SnapDataHelper.FORMAT_YMDHMS);
        String version = "DecAnls-" + orgview.getString("number") + "-" + time + "-";
        try {
            version += SecureRandom.getInstance("SHA1PRNG").nextInt(10_000);
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to generate decision analysis version number.");
        }
        return version;
    }

    /**
     * Resolves the main page id through getMainPageId, then fetches that view without plugins;
     * returns null when no page id is known.
     */
    public static IFormView getParantView(IPageCache pageCache) {
        String pageid = getMainPageId(pageCache);
        if (EmptyUtil.isEmpty(pageid)) {
            return null;
        }
        return SessionManager.getCurrent().getViewNoPlugin(pageid);
    }

    public static DynamicObject getSnapVersion(IFormView parentView, boolean onlyCurOrgSnap) {
        if (EmptyUtil.isEmpty(parentView)) {
            return null;
        }
        // Reads orgview and querydate from the parent view's model; the date is truncated before
        // matching so the version query compares whole days.
        DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
        Date queryDate = DateUtils.truncateDate((Date) parentView.getModel().getValue("querydate"));
        if (EmptyUtil.isNoEmpty(orgView)) {
            return getSnapVersion(orgView.getLong("id"), queryDate);
        }
        return null;
    }

    /**
     * Matches one version for the org view and date that is enabled, active and not marked
     * isupdate, loading the fields listed by getFilterSetSelector.
     */
    public static DynamicObject getSnapVersion(long orgViewId, Date queryDate) {
        QFilter filter = new QFilter("orgview.id", "=", orgViewId);
        filter.and("querydate", "=", queryDate);
        filter.and("enable", "=", true);
        filter.and("versionstate", "=", "active");
        filter.and("isupdate", "=", false);
        return TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion", getFilterSetSelector(), filter.toArray());
    }

    /**
     * Collects orgId and, unless onlyCurOrgSnap is set, all its superior orgs in the org view.
     * Returns the org of the snapshot-setting record found for any of them, or null.
     */
    private static DynamicObject getSnapSetOrg(DynamicObject orgView, Long orgId, boolean onlyCurOrgSnap) {
        List<Long> orgIdList = new ArrayList<>();
        orgIdList.add(orgId);
        if (!onlyCurOrgSnap) {
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView.getString("number"),
                orgId);
            orgIdList.addAll(superOrgIds);
        }

        QFilter filter = new QFilter("orgview.id", "=", orgView.getPkValue());
        filter = filter.and(new QFilter("org.id", "in", orgIdList));
        DynamicObject snapSet = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlssnapset", "org", filter.toArray());
        if (EmptyUtil.isNoEmpty(snapSet)) {
            return snapSet.getDynamicObject("org");
        }
        return null;
    }

    /**
     * Values of orgview and org filters must be DynamicObjects; either id stays 0 when its filter
     * is absent. ThreadCache is rewritten each iteration, ending with the found org view id or 0.
     * The pair is (org id, org view id), which is the order createScheduleLog reads.
     */
    public static Pair<Long, Long> getOrgAndOrgViewId(QFilter[] filters) {
        Long orgViewId = 0L;
        Long orgId = 0L;
        for (QFilter filter : filters) {
            if (filter.getProperty().equals("orgview")) {
                orgViewId = ((DynamicObject) filter.getValue()).getLong("id");
            }
            if (filter.getProperty().equals("org")) {
                orgId = ((DynamicObject) filter.getValue()).getLong("id");
            }
            ThreadCache.put("orgViewId", orgViewId);
        }
        return Pair.of(orgId, orgViewId);
    }

    public static String getMainPageId(IPageCache pageCache) {
        if (pageCache == null) {
            return null;
        }
        // On first use the per-user value from the tda app cache, keyed by user id + "mainpageid",
        // is copied into the page cache, so later calls skip the app cache; the copied value may
        // be null.
        if (!pageCache.getAll().containsKey("mainpageid")) {
            String pageid = AppCache.get("tda").get(RequestContext.get().getCurrUserId() + "mainpageid", String.class);
            pageCache.put("mainpageid", pageid);
        }

        return pageCache.get("mainpageid");
    }

    public static TdaLog createScheduleLog(String report, DynamicObject schedule, String snapitem, Pair<Long, Long> orgAndOrgView) {
        TdaLog log = new TdaLog();
        // The right of the pair is loaded as an org view and the left as an org, matching the
        // order produced by getOrgAndOrgViewId.
        log.setOrgView(TmcDataServiceHelper.loadSingleFromCache(orgAndOrgView.getRight(), "fbd_companysysviewsch"));
        log.setOrg(TmcDataServiceHelper.loadSingleFromCache(orgAndOrgView.getLeft(), "bos_org"));
        log.setType("snapschedule");
        log.setSchedule(schedule);
        return createLog(log, report, snapitem);
    }

    public static SnapLog createSnapLog(DynamicObject snapScheme, DynamicObject report) {
        SnapLog snapLog = new SnapLog();
        snapLog.setSnapScheme(snapScheme);
        snapLog.setReport(report);
        snapLog.setTraceid(RequestContext.get().getTraceId());
        return snapLog;
    }

    /**
     * A query-run log has no schedule, org or snap item; only the report and trace id are filled.
     */
    public static TdaLog createRunLog(String report) {
        TdaLog log = new TdaLog();
        log.setType("querydata");
        return createLog(log, report, null);
    }

    private static DynamicObject getReport(String report) {
        QFilter filter = new QFilter("number", "=", report);
        return TmcDataServiceHelper.loadSingleFromCache("bos_formmeta", filter.toArray());
    }

    /**
     * Shared by both TdaLog kinds: the report is looked up by form number, and the current trace
     * id ties the log to the request.
     */
    public static TdaLog createLog(TdaLog log, String report, String snapitem) {
        log.setReport(getReport(report));
        log.setSnapitem(snapitem);
        log.setTraceid(RequestContext.get().getTraceId());
        return log;
    }

    /**
     * Sends the log as a map of type "tdalog" with a one-element data list to the tmc region's
     * "fcs.log" queue. Publish errors are logged, not thrown, and the publisher is closed in every
     * case.
     */
    public static void saveLog(TdaLog log) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.log");
        try {
            Map<String, Object> msgParamMap = new HashMap<>();
            msgParamMap.put("type", "tdalog");
            msgParamMap.put("data", Collections.singletonList(log));
            pub.publish(msgParamMap);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            pub.close();
        }
    }

    public static String getCheckChangeProperty() {
        return "orgview,querydate";
    }

    /**
     * Field list used when loading decision-analysis versions in getSnapVersion.
     */
    public static String getFilterSetSelector() {
        return "number,currency,querydate,orgview,amountunit,versionstate";
    }

    /**
     * 新增或更新调度计划定义
     *
     * @param formId 报表id
     *
     */
    public static void saveQueryParam(String formId, ReportQueryParam queryParam,
                                      String pluginClass, boolean isForceAdd) {
        // Does nothing unless the JVM system property isAutoAddOrUpdateSchedule equals "true",
        // ignoring case. Otherwise the schedule work is handed to ThreadPools together with the
        // current request context.
        boolean isAutoAddOrUpdateSchedule = false;
        if (System.getProperties().containsKey("isAutoAddOrUpdateSchedule")) {
            isAutoAddOrUpdateSchedule = "true".equalsIgnoreCase
                (System.getProperty("isAutoAddOrUpdateSchedule"));
        }
        if (!isAutoAddOrUpdateSchedule) {
            return;
        }
        ThreadPools.executeOnceIncludeRequestContext("saveQueryParam",
            () -> addOrUpdateSchedule(formId, queryParam, pluginClass, isForceAdd));
    }

    /**
     * 强制新增且不存在调度计划定义时新增并持久化
     * <p>
     * 否则把已有调度计划定义中缺失的查询参数和查询插件补全
     *
     * @param formId 报表id
     * @param queryParam 查询参数
     * @param pluginClass 查询插件
     * @param isForceAdd 不存在调度计划定义时是否新增
     */
    private static synchronized void addOrUpdateSchedule(String formId,
                                                         ReportQueryParam queryParam,
                                                         String pluginClass, boolean isForceAdd) {
        // Synchronized on the class, so concurrent background runs cannot both find no schedule
        // and each create one for the same report. A new schedule is created only when isForceAdd
        // is set and none exists. Otherwise only an empty queryparam_tag or queryplugin is filled,
        // and existing values are never overwritten.
        QFilter filter = new QFilter("reportform.number", "=", formId);
        DynamicObject snapSchedule = BusinessDataServiceHelper.loadSingle("fcs_snapschedule",
            "id,queryplugin,queryparam_tag", filter.toArray());
        try {
            if (isForceAdd && EmptyUtil.isEmpty(snapSchedule)) {
                addReportSchedule(formId, queryParam, pluginClass);
            } else {
                if (EmptyUtil.isNoEmpty(queryParam) && EmptyUtil.isNoEmpty(snapSchedule)
                    && EmptyUtil.isEmpty(snapSchedule.getString("queryparam_tag"))) {
                    // Reloads a record holding only the fields about to change before setting and
                    // saving the value.
                    snapSchedule = TmcDataServiceHelper.loadSingle("fcs_snapschedule",
                        "queryparam_tag,queryplugin", filter.toArray());
                    snapSchedule.set("queryparam_tag",
                        GzipUtils.compress(SerializationUtils.serializeToBase64(queryParam),
                            "UTF-8"));
                    SaveServiceHelper.save(new DynamicObject[]{snapSchedule});
                }
                if (EmptyUtil.isNoEmpty(pluginClass) && EmptyUtil.isNoEmpty(snapSchedule)
                    && EmptyUtil.isEmpty(snapSchedule.getString("queryplugin"))) {
                    snapSchedule = TmcDataServiceHelper.loadSingle("fcs_snapschedule",
                        "queryplugin", filter.toArray());
                    snapSchedule.set("queryplugin", pluginClass);
                    SaveServiceHelper.save(new DynamicObject[]{snapSchedule});
                }
            }
        } catch (IOException ignore) {
        }
    }

    private static void addReportSchedule(String formId, ReportQueryParam queryParam,
                                          String pluginClass)
        throws IOException {
        // The schedule number equals the report form number, and its name and reportform come from
        // the form metadata, which must exist.
        DynamicObject snapSchedule = TmcDataServiceHelper.newDynamicObject("fcs_snapschedule");
        snapSchedule.set("number", formId);
        QFilter filter = new QFilter("number", "=", formId);
        DynamicObject reportForm = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
            filter.toArray());
        snapSchedule.set("name", reportForm.getString("name"));
        snapSchedule.set("reportform", reportForm);
        // The report type is "qing" when the form's inheritance path contains that fixed id
        // string, and "common" otherwise.
        if (reportForm.getString("inheritpath").indexOf("a4312e19000000ac") >= 0) {
            snapSchedule.set("reporttype", "qing");
        } else {
            snapSchedule.set("reporttype", "common");
        }
        if (EmptyUtil.isNoEmpty(queryParam)) {
            snapSchedule.set("queryparam_tag",
                GzipUtils.compress(SerializationUtils.serializeToBase64(queryParam), "UTF-8"));
        }
        if (EmptyUtil.isNoEmpty(pluginClass)) {
            snapSchedule.set("queryplugin", pluginClass);
        }
        // The new schedule is created enabled and audited, and is stored through the "save"
        // operation of fcs_snapschedule.
        snapSchedule.set("enable", BaseEnableEnum.ENABLE.getValue());
        snapSchedule.set("status", BillStatusEnum.AUDIT.getValue());
        TmcOperateServiceHelper.execOperate("save", "fcs_snapschedule",
            new DynamicObject[]{snapSchedule},
            OperateOption.create());
    }

}
