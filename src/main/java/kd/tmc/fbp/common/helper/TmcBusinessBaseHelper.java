/*
 * Business helpers for treasury bills: they find an organization's base or standard currency and
 * exchange rates, sum the amounts tied up on a bank account, convert ids, decimals and Base64, and
 * map form ids to module codes, product type ids and query filters. To resolve rates,
 * getExChangeDataSet collects exchange table ids with getExchageTableId while climbing the
 * superior organization chain, then hands them to getExchageRateBatchByTable, which runs
 * queryExrateTree once per table. getAcctPayingAmt adds four occupation totals, two of them from
 * getSchePayingAmt and getTransPayingAmt. getTradeTypeFilter builds its id list through
 * getProductTypeId. Every method is static and no state is shared between calls.
 */
package kd.tmc.fbp.common.helper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ExchangeRateMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 *   此类为业务含义的公共方法类, 禁用或配置以外信息, 禁止在此类打印异常, 必须抛出异常, 由业务方进行异常解析.
 *   若非业务含义的公共方法类, 禁止将其引入此类.
 * </p>
 */
public class TmcBusinessBaseHelper {

  
  
  /**
   * 获取公司的本位币.
   * @param orgId 公司id
   * @return 本位币
   */
  public static DynamicObject getBaseCurrency(long orgId) {
    // The accounting-book info comes back as a map; a null or empty map means the organization has
    // no book, so there is no base currency to return.
    Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
    if (null == map || map.size() == 0) {
      return null;
    }
    Long baseCurrencyId = map.get("baseCurrencyID");
    if (null == baseCurrencyId) {
      //账簿未指定本位币
  	return null;
    }
    // Only the currency id is stored in the book info, so the currency object is loaded from cache
    // by that id.
    return TmcDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
  }

  /**
   * Wraps getStandardCurrency and turns its "cash initialization missing" exception into null, so
   * callers can test for null instead of catching KDBizException.
   */
  public static DynamicObject getCasBaseCurrency(long orgId) {
    //未进行出纳初始化设置时返回null
      try {
          return TmcBusinessBaseHelper.getStandardCurrency(orgId);
      } catch(KDBizException e) {
          return null;
      }
  }

  /**
   * Reads the standardcurrency reference from the organization's cash management initialization
   * record; if the record or the field is missing, a KDBizException is thrown rather than null
   * returned.
   */
  public static DynamicObject getStandardCurrency(long orgId) {
  	DynamicObject cashInit = getSystemStatusCtrol(orgId);
  	if(cashInit != null && cashInit.getDynamicObject("standardcurrency") != null){
  		return cashInit.getDynamicObject("standardcurrency");
  	}else{
		throw new KDBizException(ResManager.loadKDString("未进行出纳初始化设置。", "TmcBusinessBaseHelper_0", "tmc-fbp-common", new Object[0]));
  	}
  }

  /**
   * @标题: 获取系统控制信息
   * @功能描述: 获取当前组织的化现金管理初始化的信息
   * @param orgId
   * @return: kd.bos.dataentity.entity.DynamicObject
   */
  public static DynamicObject getSystemStatusCtrol(long orgId) {
    // Exactly one condition, the organization id; loadSingleFromCache gives null when no
    // initialization record matches.
    QFilter[] filters = { new QFilter("org", "=", orgId) };
    return BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", filters);
  }

  /**
   * @标题: 获取币别汇率数据集
   * @功能描述: 根据币别id和目标币别id，得到所有币别对应的汇率
   * 1、如果币别id和目标币别id相等，汇率为1
   * 2、汇率沿上级组织树依次取各组织的汇率表查询
   * 3、参数为阶梯及随机取值时，剩余币别再从其他启用的汇率表中查询
   * 4、仍有币别取不到汇率时抛出异常
   * @param currencyIdList
   * @param tarCurrencyId
   * @param orgId
   * @param bizDate
   * @param orgQueryWay
   * @return: kd.bos.algo.DataSet
   */
  public static DataSet getExChangeDataSet(List<Long> currencyIdList, Long tarCurrencyId, long orgId, Date bizDate,
      boolean orgQueryWay) {
    //是否阶梯取值
    String exchangeRateMethod = TmcParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),
        RequestContext.get().getOrgId(), "exchangeratemethod");
    // Starts at the given organization and is moved up one superior per loop pass.
    long levelOrgId = orgId;
    // The result set has two columns; each row carries a source currency id from rateMap and its
    // rate to tarCurrencyId, so the tarcurrency column holds the source side.
    List<Field> fields = new ArrayList<>(10);
    fields.add(new Field("tarcurrency", DataType.LongType));
    fields.add(new Field("rate", DataType.BigDecimalType));
    RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
    Algo algo = Algo.create("tmc_getExChangeDataSet");
    DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
    //去重
    currencyIdList = currencyIdList.stream().distinct().collect(Collectors.toList());
    Map<Long, BigDecimal> rateMap = new HashMap<>(currencyIdList.size());
    List<Long> exChangeTableIds = new ArrayList<>(10);
    // Collects table ids from the organization up to the top, nearest first. Example: org A has
    // table 10, its parent B has none, root C has table 30, giving [10, 30]; table 10 is queried
    // first, so A's rate wins for a pair found in both.
    while (true) {
      Long exchageTableId = getExchageTableId(levelOrgId);
      if (EmptyUtil.isNoEmpty(exchageTableId)) {
        exChangeTableIds.add(exchageTableId);
      }
      //上级组织
      DynamicObject superiorOrg = TmcOrgDataHelper.getSuperiorOrgs(levelOrgId, "01");
      // Stops when there is no superior or the superior is the organization itself, which keeps
      // the climb from looping forever at the top.
      if (superiorOrg == null || superiorOrg.getLong("id") == levelOrgId) {
        //没有上级或已到顶级时结束循环
        break;
      }
      levelOrgId = superiorOrg.getLong("id");
    }
    // When no organization on the chain has a table, the batch lookup is skipped and rateMap stays
    // empty here.
    if (EmptyUtil.isNoEmpty(exChangeTableIds)) {
      rateMap.putAll(getExchageRateBatchByTable(exChangeTableIds, currencyIdList, tarCurrencyId, bizDate));
    }
    // The fallback to other tables runs only when the parameter equals stepupandrandom and at
    // least one currency still lacks a rate.
    boolean isNeedRandom = exchangeRateMethod != null
        && exchangeRateMethod.equals(ExchangeRateMethodEnum.stepupandrandom.getValue())
        && rateMap.size() < currencyIdList.size();
    //按组织未取到汇率的币别，从其他启用的汇率表中取值
    if (isNeedRandom) {
      // Copy of the requested currencies minus those already resolved.
      List<Long> missingCurrencyList = new ArrayList<>(currencyIdList);
      missingCurrencyList.removeAll(rateMap.keySet());
      //已经按公司查询过，跳过!
      List<Long> exchageTables = TmcBusinessBaseHelper.getExchageTableIdWithoutOrg();
      // Tables already queried along the organization chain are dropped so they are not searched
      // again.
      exchageTables.removeAll(exChangeTableIds);
      rateMap.putAll(getExchageRateBatchByTable(exchageTables, missingCurrencyList, tarCurrencyId, bizDate));
    }
    // What remains has no rate from any table. A currency equal to tarCurrencyId gets rate one
    // only inside getExchageRateBatchByTable, so it too stays here if that method was never
    // called.
    currencyIdList.removeAll(rateMap.keySet());
    if (currencyIdList.size() > 0) {
      DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(tarCurrencyId,
          "bd_currency", "name");
      // The error message names only the first currency still without a rate.
      DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyIdList.get(0),
          "bd_currency");
      DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
      String msg = String.format(TmcBizResource.getReportExChangeRate(),
          EmptyUtil.isNoEmpty(org) ? org.getString("name") : null,
          EmptyUtil.isNoEmpty(currency) ? currency.getString("name") : null,
          EmptyUtil.isNoEmpty(targetCurrency) ? targetCurrency.getString("name") : null);
      throw new KDBizException(msg);
    }
    // Rows are appended in HashMap iteration order, not in the order of currencyIdList.
    for (Map.Entry<Long, BigDecimal> entry : rateMap.entrySet()) {
      dsBuilder.append(new Object[] { entry.getKey(), entry.getValue() });
    }
    return dsBuilder.build();
  }

  /**
   * 批量汇率
   * @param exchangeTableIDs
   * @param sourceCurrencyIDs
   * @param targetCurrencyID
   * @param date
   * @return
   */
  public static Map<Long, BigDecimal> getExchageRateBatchByTable(List<Long> exchangeTableIDs,
      List<Long> sourceCurrencyIDs, Long targetCurrencyID, Date date) {
    // Keyed by source currency id; the value is the rate that turns the source currency into
    // targetCurrencyID.
    Map<Long, BigDecimal> rateMap = new HashMap<>(sourceCurrencyIDs.size());
    //币对规则
    List<Pair<String, String>> currencyGroups = new ArrayList<>(sourceCurrencyIDs.size());
    // A source equal to the target gets rate one at once and is never looked up. Each other source
    // becomes a pair of keys. Example: source 5 and target 1 give left "5_1" for a direct row and
    // right "1_5" for a reversed row.
    for (Long sourceCurrencyID : sourceCurrencyIDs) {
      if (sourceCurrencyID.equals(targetCurrencyID)) {
        rateMap.put(sourceCurrencyID, BigDecimal.ONE);
        continue;
      }
      currencyGroups.add(Pair.of(sourceCurrencyID + "_" + targetCurrencyID, targetCurrencyID + "_" + sourceCurrencyID));
    }
    // The filter lists hold every source id plus the target, so rows in either direction between a
    // source and the target can match.
    List<Long> currencyIDs = new ArrayList<>(sourceCurrencyIDs.size() + 1);
    currencyIDs.addAll(sourceCurrencyIDs);
    if (!currencyIDs.contains(targetCurrencyID)) {
      currencyIDs.add(targetCurrencyID);
    }
    // Only enabled rows are fetched, and when date is given only rows already effective on that
    // date; a null date drops both date bounds.
    QFilter filter = new QFilter("orgcur", "in", currencyIDs);
    filter.and("cur", "in", currencyIDs);
    filter.and("enable", "=", "1");
    if (date != null) {
      filter.and("effectdate", "<=", date);
    }
    // Tables are tried in list order; a pair found in one table is removed at the end of that
    // pass, so later tables cannot overwrite its rate.
    for (Long exchangeTableID : exchangeTableIDs) {
      QFilter qFilterTable = new QFilter("exctable", "=", exchangeTableID);
      // The expiry bound is added only for tables that have expiry dates switched on.
      if (date != null && ExchangeRateService.isEnableExchangeRateExpiryDate(exchangeTableID)) {
        qFilterTable.and("expirydate", ">=", date);
      }
      // Rows come sorted by effectdate descending, so the first row in each group below is the
      // latest effective rate.
      List<DynamicObject> list = queryExrateTree(new QFilter[] { filter, qFilterTable });
      //币别顺序分组
      LinkedHashMap<String, ArrayList<DynamicObject>> ratesByPair = list.stream()
          .collect(Collectors.groupingBy(e -> e.get("orgcur") + "_" + e.get("cur"), LinkedHashMap::new,
              Collectors.toCollection(ArrayList::new)));
      List<Pair<String, String>> foundCurrencyGroups = new ArrayList<>(10);
      for (Pair<String, String> currencyGroup : currencyGroups) {
        // A direct row (source to target) gives excval, stored under its orgcur, which is the
        // source currency.
        if (ratesByPair.containsKey(currencyGroup.getLeft())) {
          //源币别 -->目标币别
          ArrayList<DynamicObject> rates = ratesByPair.get(currencyGroup.getLeft());
          DynamicObject rate = rates.get(0);
          rateMap.put(rate.getLong("orgcur"), rate.getBigDecimal("excval"));
          foundCurrencyGroups.add(currencyGroup);
        } else if (ratesByPair.containsKey(currencyGroup.getRight())) {
          //目标币别 -->源币别
          ArrayList<DynamicObject> rates = ratesByPair.get(currencyGroup.getRight());
          DynamicObject rate = rates.get(0);
          rateMap.put(rate.getLong("cur"), rate.getBigDecimal("indirectexrate"));
          foundCurrencyGroups.add(currencyGroup);
        }
      }
      // Resolved pairs leave the work list before the next table is queried.
      currencyGroups.removeAll(foundCurrencyGroups);
    }
    return rateMap;
  }

  private static List<DynamicObject> queryExrateTree(QFilter[] qFilters) {
    ORM orm = ORM.create();
    // The descending effectdate order is what lets getExchageRateBatchByTable take the first row
    // of each group as the current rate.
    return orm.query("bd_exrate_tree", "id,orgcur,cur,excval,indirectexrate,effectdate", qFilters, "effectdate desc");
  }

  public static List<Long> getExchageTableIdWithoutOrg() {
    // All enabled exchange tables from cache, whatever organization they belong to.
    Map<Object, DynamicObject> exRateTable = TmcDataServiceHelper.loadFromCache("bd_exratetable",
        "id,enable,expirydate", new QFilter[] { new QFilter("enable", "=", "1") });
    // Map keys are turned into table ids through their string form.
    return exRateTable.keySet().stream().map(t -> Long.parseLong(t.toString())).collect(Collectors.toList());
  }

  /**
   * 获取两个货币之间的汇率
   * @param sourceCurrencyID 原币id
   * @param targetCurrencyID 目标货币id
   * @param orgId 公司id
   * @param bizDate 业务日期
   * @return 汇率
   */
  public static BigDecimal getExchangeRate(long sourceCurrencyID, long targetCurrencyID, long orgId, Date bizDate) {
    // Returns null when the organization has neither a book table nor a standard table in cash
    // initialization; otherwise the rate comes from that single table.
    Long exchangeTableID = getExchageTableId(orgId);
    if (null == exchangeTableID) {
      return null;
    }
    return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, bizDate);
  }

  /**
   * 对象集合转ID集合
   * @param infos
   * @return
   */
  public static List<Long> objectsToIdList(DynamicObject[] infos) {
    // Ids keep the array order; an empty array gives an empty list.
    List<Long> idList = new ArrayList<>(infos.length);
    for (DynamicObject info : infos) {
      idList.add(info.getLong("id"));
    }
    return idList;
  }

  /**
   * id集合转逗号分隔的字符串
   * @param idList
   * @return
   */
  public static String idListToString(List<Long> idList) {
    // Ids keep their list order, for example [3, 7] becomes "3,7".
    List<String> list = new ArrayList<>(idList.size());
    for (Long id : idList) {
      list.add(String.valueOf(id));
    }
    return listToString(list);
  }

  /**
   * 集合转逗号分隔的字符串
   * @param idList
   * @return
   */
  public static String listToString(List<String> idList) {
    // An empty list gives an empty string; null elements would appear as the text null.
    return String.join(",", idList);
  }

  /**
   * 将BigDecimal转换为指定位数的字符.
   * @param val
   * @param scale
   * @return
   */
  public static String formatDecimal(BigDecimal val, int scale) {
    // DecimalFormat uses HALF_EVEN rounding by default. Example: 1234567.125 with scale 2 formats
    // as "1,234,567.12".
    DecimalFormat decimalFormat = new DecimalFormat();
    decimalFormat.applyPattern(toPattern(scale));
    return decimalFormat.format(val);
  }

  /**
   * Builds a grouping pattern with at least one integer digit and exactly scale fraction zeros;
   * scale 2 gives "###,###,###,###,##0.00", and a scale of zero or less adds no zeros.
   */
  public static String toPattern(int scale) {
    StringBuilder s = new StringBuilder(25);
    s.append("###,###,###,###,##0.");
    for (int i = 0; i < scale; i++)
      s.append('0');
    return s.toString();
  }

  /**
   * @标题: 将字节数组转换为base64字符串
   * @功能描述: 将字节数组转换为base64字符串
   * @param bytes
   * @return: java.lang.String
   */
  public static String toBase64String(byte[] bytes) {
    String result = null;
    try {
      // The single-argument encodeBase64 does not split output into lines; its output is ASCII, so
      // decoding it as UTF-8 keeps the characters as they are.
      result = new String(Base64.encodeBase64(bytes), "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }
    return result;
  }

  /**
   * @标题: 将base64字符串转换为byte字符串
   * @功能描述: 将base64字符串转换为byte字符串
   * @param base64String
   * @return: byte[]
   */
  public static byte[] decodeBase64(String base64String) {
    return Base64.decodeBase64(base64String);
  }

  /**
   * 统计上划单与下划单对账户的占款金额：
   * 单据状态为支付中或暂存（非支付时还包括提交、审核），明细行状态为正常，
   * 支付状态为init、beiproc、payproc、noconfirm之一.
   */
  public static BigDecimal getTransPayingAmt(Long bankAcctId, Long currencyId, boolean isPay) {
    // Stays zero when no matching transfer-up entry exists.
    BigDecimal upAmount = Constants.ZERO;
    // With isPay true only paying and saved bills count; otherwise submitted and audited bills are
    // added to the same status condition.
    QFilter status = new QFilter("billstatus", "=", BillStatusEnum.PAYING.getValue())
        .or(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
    if(!isPay){
      status.or(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
      status.or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    }
    List<QFilter> filters = new ArrayList<>();
    filters.add(status);
    // Transfer-up bills are matched on the entry-level subacct field, while transfer-down bills
    // below use the header field accountbank.
    filters.add(new QFilter("entrys.subacct", "=", bankAcctId));
    filters.add(new QFilter("entrys.state", "=", "normal"));
    filters.add(new QFilter("entrys.paystatus", "in",
        new String[] {"init", "beiproc", "payproc", "noconfirm" }));
    filters.add(new QFilter("currency", "=", currencyId));
    
    // Reads only the entry amount column for bills that pass every condition.
    DataSet payBillSet = QueryServiceHelper.queryDataSet("paymentbill", "fca_transupbill", "entrys.transamt",
        filters.toArray(new QFilter[filters.size()]), null);
    // Grouping by no fields collapses all rows into one total row; with no matching rows there is
    // no row, and the zero default stays.
    DataSet ds = payBillSet.groupBy(new String[0]).sum("entrys.transamt").finish();
    if (ds.hasNext()) {
      upAmount = ds.next().getBigDecimal("entrys.transamt");
    }
    // The aggregated data set is closed before the second query starts.
    ds.close();
    
    //下单金额统计
    BigDecimal downAmount = Constants.ZERO;
    // A fresh condition list for the transfer-down bills, reusing the same status condition.
    filters = new ArrayList<>();
    filters.add(status);
    filters.add(new QFilter("accountbank", "=", bankAcctId));
    filters.add(new QFilter("entrys.state", "=", "normal"));
    filters.add(new QFilter("entrys.paystatus", "in",
        new String[] {"init", "beiproc", "payproc", "noconfirm" }));
    filters.add(new QFilter("currency", "=", currencyId));
    payBillSet = QueryServiceHelper.queryDataSet("paymentbill", "fca_transdownbill", "entrys.transamt",
        filters.toArray(new QFilter[filters.size()]), null);
    ds = payBillSet.groupBy(new String[0]).sum("entrys.transamt").finish();
    if (ds.hasNext()) {
      downAmount = ds.next().getBigDecimal("entrys.transamt");
    }
    ds.close();
    // Sum of the up and down totals, each zero when no rows matched.
    return upAmount.add(downAmount);
  }

  /**
   * @标题: 获取付款排程占款金额
   * @功能描述: 获取付款排程占款金额
   * @param bankAcctId
   * @param currencyId
   * @return: java.math.BigDecimal
   */
  public static BigDecimal getSchePayingAmt(Long bankAcctId, Long currencyId) {
    //付款排程占款
    DynamicObject[] scheBills = TmcDataServiceHelper.load("psd_schedulebill", "id,amount",
        new QFilter[] { new QFilter("acctbank", "=", bankAcctId),
            new QFilter("paycurrency", "=", currencyId),
            new QFilter("schedulstatus", "=", "yetschedule") });
    // Adds up the amount of every scheduled bill for this account and currency whose schedule
    // status is yetschedule; no match gives zero.
    BigDecimal schePayingAmt = BigDecimal.ZERO;
    for (DynamicObject scheBill : scheBills) {
      schePayingAmt = schePayingAmt.add(scheBill.getBigDecimal("amount"));
    }
    return schePayingAmt;
  }

  /**
   * @标题: 获取账户上的在途金额
   * @功能描述: 获取账户上的在途金额
   * @param bankAcctId
   * @param currencyId
   * @return: java.math.BigDecimal
   */
  public static BigDecimal getAcctPayingAmt(Long bankAcctId, Long currencyId) {
    //线上指令占款金额
    BigDecimal agentPayBillOnWayAmt = CasBusinessHelper.getAgentPayBillOnWayAmt(bankAcctId, currencyId, false);
    //付款单占款金额
    BigDecimal payBillOnWayAmt = CasBusinessHelper.getPayBillOnWayAmt(bankAcctId, currencyId);

    // 付款排程占款
    BigDecimal schePayingAmt = TmcBusinessBaseHelper.getSchePayingAmt(bankAcctId, currencyId);
    //上划单、下划单占款
    BigDecimal transPayingAmt = TmcBusinessBaseHelper.getTransPayingAmt(bankAcctId, currencyId, false);
    // Total occupied amount of online instructions, payment bills, schedule bills and transfer
    // bills; the transfer part is asked for with isPay false, so submitted and audited transfer
    // bills count too.
    return agentPayBillOnWayAmt.add(payBillOnWayAmt).add(schePayingAmt).add(transPayingAmt);
  }
  /**
   * @标题: 获取最小保留金额
   * @功能描述: 获取最小保留金额
   * @param bankAcct
   * @param stratg
   * @return: java.math.BigDecimal
   **/
  public static BigDecimal getD_MinRemainedAmt(DynamicObject bankAcct,DynamicObject stratg) {
    // With no strategy the minimum retained amount is zero; otherwise it is the strategy's
    // miniacctlimit.
    if (stratg == null) {
      return new BigDecimal(0);
    } else {
      // 最小保留金额
      return stratg.getBigDecimal("miniacctlimit");
    }
  }

  /**
   * @标题: 获取账户下的管控策略
   * @功能描述: 获取账户下的管控策略
   * @return: kd.bos.dataentity.entity.DynamicObject
   */
  public static DynamicObject getAcctStratg(Long bankAcctId, Long currencyId) {
    // Loads the bank account to read its strategy reference.
    DynamicObject bankAcct = TmcDataServiceHelper.loadSingle(bankAcctId, "bd_accountbanks");
    DynamicObject stratg = bankAcct.getDynamicObject("strategy");
    if (stratg == null) {
      return null;
    } else {
      // The referenced strategy is reloaded as a full record so that its currency can be read.
      stratg = TmcDataServiceHelper.loadSingle(stratg.getPkValue(), "am_strategy");
    }
    if (stratg.get("currency") == null) {
      return null;
    } else {
      Long curCurrencyId = (Long) stratg.getDynamicObject("currency").getPkValue();
      if (curCurrencyId == null) {
        return null;
      }
      // The strategy is returned only when its currency equals the requested one; any other
      // currency gives null.
      if (currencyId.longValue() == curCurrencyId.longValue()) {
        return stratg;
      }
    }
    return null;
  }

  /**
   * @标题: 获取参考余额
   * @param acctBankId
   * @param currencyId
   * @功能描述: 获取银行账户最新的网银余额
   * @return: java.math.BigDecimal
   */
  public static BigDecimal getLastestBeBalance(Long acctBankId, Long currencyId) {

    // Balances are matched on both account and currency.
    QFilter[] filters = { new QFilter("accountbank", "=", acctBankId), new QFilter("currency", "=", currencyId) };

    // Only the single most recently modified balance row is fetched.
    DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire",
        "bei_bankbalance", "amount,bizdate,modifytime", filters, "modifytime desc", 1);

    // No balance row yields zero rather than null.
    return balanceInquires.isEmpty() ? BigDecimal.ZERO : balanceInquires.get(0).getBigDecimal("amount");
  }

  /**
   * @标题: 获取内部单位
   * @功能描述: 获取内部单位
   * @param basedata
   * @return: kd.bos.dataentity.entity.DynamicObject
   */
  public static DynamicObject getInternalOrg(DynamicObject basedata) {
    if (basedata == null) {
      return null;
    }
    // The object is reloaded through its own entity type, so this works for any base data that has
    // an internal_company field.
    String entity = basedata.getDataEntityType().getName();
    basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity,
        "internal_company");
    // Null when the reload finds nothing or the field is empty.
    return basedata == null ? null : basedata.getDynamicObject("internal_company");
  }

  /**
   * @标题: 获取交易类型的过滤条件
   * @功能描述: 获取交易类型的过滤条件
   * @param view
   * @return: kd.bos.orm.query.QFilter
   */
  public static QFilter getTradeTypeFilter(IFormView view) {
    // Filters on the id field by default.
    return getTradeTypeFilter(view, "id");
  }

  /**
   * @标题: 获取交易类型的过滤条件
   * @功能描述: 获取交易类型的过滤条件
   * @param view
   * @return: kd.bos.orm.query.QFilter
   */
  public static QFilter getTradeTypeFilter(IFormView view, String filterField) {
    List<Long> productTypeIds = new ArrayList<>(0);
    String appId = view.getFormShowParameter().getAppId();
    String billFormId = view.getFormShowParameter().getFormId();
    // In a list view the form id names the list, so the bill form id it shows is used instead.
    if (view.getFormShowParameter() instanceof ListShowParameter) {
      billFormId = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
    }
    // 信用证费用方案
    if ("fbd_feescheme_lc".equals(billFormId)) {
      productTypeIds.addAll(getProductTypeId("lc", billFormId));
    } else {
      productTypeIds.addAll(getProductTypeId(appId, billFormId));
    }
    // An unknown module gives an empty id list, so the in condition matches nothing.
    return new QFilter(filterField, "in", productTypeIds);
  }
  
  /**
   * 获取单据对应模块标识（来源模块标志）
   */
  public static String getAppSource(String formId) {
      // These exact form ids are checked before the prefix rules, so they map to bdim or creditm
      // whatever their prefix.
      if (Arrays.asList(ProductTypeEnum.LOANCONTRACT_BO.getFormId(), ProductTypeEnum.LOANBILL_BOND.getFormId()).contains(formId)){
          return "bdim";
      }
      //授信额度框架协议
      if (ProductTypeEnum.CFM_CREDITLIMIT.getFormId().equals(formId)){
          return "creditm";
      }
      //信用证
      if (formId.startsWith("lc_")) {
          return "lc";
      }
      if (formId.startsWith("cdm_")) {
          return "cdm";
      }
  
      //外汇交易
      if (formId.startsWith("tm_")) {
          return "tm";
      }
  
      //债务融资
      if (formId.startsWith("cfm_")) {
          return "cfm";
      }
      //担保
      if (formId.startsWith("gm_")) {
          return "gm";
      }
  
      //银行账户管理
      if (formId.startsWith("am_")) {
          return "am";
      }
  
      //供应链融资
      if (formId.startsWith("scf_")) {
          return "scf";
      }
  
      //租赁
      if (formId.startsWith("fl_")) {
          return "fl";
      }
      //其他单据与模块无关
      return " ";
  }
  
  /**
   * <p>获取对应银行机构的过滤条件.<br>
   * 
   * 注意：单据状态字段不一致.
   * 1.授信额度框架合约、银行授信额度使用status，其他单据使用billstatus.<br>
   * </p>
   * @param productTypeNum 对应单据的标识符.
   * @return 返回对应的过滤条件.
   * @see ProductTypeEnum
   */
  public static QFilter getOrgFilter(String productTypeNum){
      // The product type code picks the entity whose filter is built.
      String entity = ProductTypeEnum.getEnumByValue(productTypeNum).getEntity();
      // The credit-limit entities keep their audit state in status; every other entity uses
      // billstatus.
      QFilter tQFilter = new QFilter((Arrays.asList("cfm_creditlimit","creditm_limit_framework").contains(entity) ? "status" : "billstatus"), "=",
              BillStatusEnum.AUDIT.getValue());
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
      //用于过滤权限的id
      List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), dataEntityType.getAppId(),entity,"47150e89000000ac");

      // Picks which organization field must lie in the allowed ids: company for cdm entities and
      // the three account bills, org or a second field for the two gm bills, and org for
      // everything else.
      if (entity != null) {
          if (entity.startsWith("cdm")) {
              tQFilter.and("company", "in", authorizedBankOrgId);
          }else if (entity.equals("am_acctclosebill") || entity.equals("am_accopenbill") || entity.equals("am_changeapply")){
              tQFilter.and("company", "in", authorizedBankOrgId);
          } else if (entity.equals("gm_letterofguarantee")) {
              //保函 受益人取组织,申请人取银行机构.
              tQFilter.and(new QFilter("org", "in", authorizedBankOrgId).or("applyorg", "in",
                      authorizedBankOrgId));
          }  else if (entity.equals("gm_pledgebill")) {
              tQFilter.and(new QFilter("org", "in", authorizedBankOrgId).or("realrightpersonid", "in",
                      authorizedBankOrgId));
          } else{
              tQFilter.and("org", "in", authorizedBankOrgId);
          }
      }
      return tQFilter;
  }
  
  
  /**
   * Maps a fee bill form id to its module code. Example: "gm_pledgefeebill" does not end with
   * "_feebill", so it reaches the pledge rule and becomes "gm"; null or unmatched ids give "cfm".
   */
  public static String getDefaultBizType(String billFormId) {
    if("lc_feebill".equals(billFormId)){
      return "lc";
    }
    
    if("bdim_feebill".equals(billFormId)){
      return "bdim";
    }
    
    if(billFormId != null && billFormId.endsWith("_feebill")){
      // replaceAll removes every occurrence of the suffix text, not only the trailing one.
      return billFormId.replaceAll("_feebill", "");
    }
    if(billFormId != null && billFormId.endsWith("_pledgefeebill")){
      return billFormId.replaceAll("_pledgefeebill", "");
    }
    if(billFormId != null && billFormId.endsWith("_contractfeebill")){
      return billFormId.replaceAll("_contractfeebill", "");
    }
    return "cfm";
  }

  /**
   * No form id is passed, so gm returns all three of its product types.
   */
  public static List<Long> getProductTypeId(String bizType) {
    return getProductTypeId(bizType, null);
  }

  /**
   * 根据业务模块获取对应产品类型Id
   * @param bizType 业务模块标识
   * @param billFormId 费用单据标识，需要特定过滤
   */
  public static List<Long> getProductTypeId(String bizType, String billFormId) {
    // An unknown module yields an empty list.
    List<Long> productTypeIds = new ArrayList<>(10);
    if ("cfm".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANCONTRACT_BL_L.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANCONTRACT_IC_L.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANBILL_B_L.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANBILL_E_L.getId()));
    } else if ("bdim".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANCONTRACT_BO.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LOANBILL_BOND.getId()));
    } else if ("lc".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LC_LETTER.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LC_ARRIVAL.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LC_PRESENT.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LC_FORFAIT.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.LC_RECEIPT.getId()));
    } else if ("cdm".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.CDM_PAYABLEBILL_APPLY.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.CDM_PAYABLEBILL.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.CDM_RECEIVABLEBILL.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.CDM_DRAFTTRADEBILL.getId()));
    } else if ("am".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_BUSINESS_APPLY.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_HOLD_GOODS_INFO.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_ACCOUNTBANK.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_ACCOPENBILL.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_ACCTCLOSEBILL.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.AM_CHANGEAPPLY.getId()));
    } else if ("tm".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FOREXSPOT.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FOREXFORWARD.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FOREXSWAPS.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FOREXOPTION.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.BONDFIX.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.BONDFLOAT.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.BONDOPTION.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FORWRATEAGREE.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.SWAP.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.RATEBOUND.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.STRUCTDEPOSIT.getId()));
      // DEPOSIT and LOAN are added only when their ids are set, so a blank id cannot reach
      // Long.valueOf.
      if(EmptyUtil.isNoEmpty(ProductTypeEnum.DEPOSIT.getId())){
        productTypeIds.add(Long.valueOf(ProductTypeEnum.DEPOSIT.getId()));
      }
      if (EmptyUtil.isNoEmpty(ProductTypeEnum.LOAN.getId())) {
        productTypeIds.add(Long.valueOf(ProductTypeEnum.LOAN.getId()));
      }
    } else if ("gm".equals(bizType)) {
      // Fee bill suffixes pick a single gm product type, matching the suffixes handled in
      // getDefaultBizType; any other or null form id takes all three.
      if(billFormId != null && billFormId.endsWith("_feebill")){
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_LETTEROFGUARANTEE.getId()));
      }else if(billFormId != null && billFormId.endsWith("_pledgefeebill")){
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_PLEDGEBILL.getId()));
      }else if(billFormId != null && billFormId.endsWith("_contractfeebill")){
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_GUARANTEECONTRACT.getId()));
      }else{
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_LETTEROFGUARANTEE.getId()));// 保函
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_PLEDGEBILL.getId()));// 质押
        productTypeIds.add(Long.valueOf(ProductTypeEnum.GM_GUARANTEECONTRACT.getId()));// 担保合同
      }
    } else if ("scf".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.SCF_FIN_DEBTS.getId()));
      productTypeIds.add(Long.valueOf(ProductTypeEnum.SCF_FIN_CREDIT.getId()));
    } else if ("creditm".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.CFM_CREDITLIMIT.getId()));
    } else if ("fl".equals(bizType)) {
      productTypeIds.add(Long.valueOf(ProductTypeEnum.FL_LEASE_CONTRACT_BILL.getId()));
    }
    return productTypeIds;
  }

  /**
   * 获取组织的汇率表id，账簿未设置时取出纳初始化中的标准汇率表
   */
  public static Long getExchageTableId(Long orgId) {
  	// The book's exchange table is preferred, then the standard table from cash initialization;
  	// null when neither exists.
  	Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
  	Long exchangeTableId = null;
  	if(EmptyUtil.isNoEmpty(map)) {
  		exchangeTableId = map.get("exchangeRateTableID");
  	}
    if (EmptyUtil.isEmpty(exchangeTableId)) {
      DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
      if (EmptyUtil.isNoEmpty(standardExRateTable)) {
        exchangeTableId = standardExRateTable.getLong("id");
      }
    }
    return exchangeTableId;
  }

  /**
   * 考虑了套汇处理
   * 汇率6位小数处理
   * 两个货币之间的汇率,套汇也适用
   * @param: sourceCurrencyID 原币id
   * @param: targetCurrencyID 目标货币id
   * @param: orgId 公司id
   * @param: bizDate 业务日期
   * @return: java.math.BigDecimal 汇率
   */
  public static BigDecimal getExchangeRateNew(long sourceCurrencyID, long targetCurrencyID, long orgId, Date bizDate) {
    // Null when the organization has no exchange table.
    Long exchangeTableID = getExchageTableId(orgId);
    if (null == exchangeTableID) {
      return null;
    }
    //该方法考虑了套汇，汇率表能查的为基础，查不到考虑查间接表
    Map<String, Object> exchangeRateMap =
            BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyID, targetCurrencyID, exchangeTableID, bizDate);
    // Null also when the lookup gives no rate.
    if (EmptyUtil.isEmpty(exchangeRateMap)|| EmptyUtil.isEmpty(exchangeRateMap.get("exchangeRate"))) {
      return null;
    }
    //默认引用类型
    boolean quoteType = false;
    //引用类型 true间接 false直接
    if (exchangeRateMap.get("quoteType") != null) {
      // quoteType true means the stored rate is indirect and must be inverted.
      quoteType = (Boolean) exchangeRateMap.get("quoteType");
    }
    //获取汇率(BigDecimal)
    BigDecimal exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
    if (quoteType) {
      // An indirect rate is inverted to 10 places and then cut to 6, both rounding up. Example: 7
      // gives 0.1428571429, then 0.142858.
      exchangeRate = BigDecimal.ONE.divide(exchangeRate, 10, BigDecimal.ROUND_UP).setScale(6, BigDecimal.ROUND_UP);
    } else {
      // A direct rate is only rounded up to 6 places, for example 6.1234561 becomes 6.123457.
      exchangeRate = exchangeRate.setScale(6, BigDecimal.ROUND_UP);
    }
    return exchangeRate;
  }

  public static boolean checkFormISV(String formId){
    // Reads the ISV of the form design whose number equals formId, leaving out rows with type '2';
    // only the first row is read.
    String thisISV = DB.query(DBRoute.meta,"select fisv from t_meta_formdesign where fnumber = ? and ftype != '2'", new Object[]{formId}, rs -> {
      String isv = null;
      if (rs.next()) {
        isv = rs.getString("fisv");
      }
      return isv;
    });
    // True only when that ISV equals the fixed literal; no matching form gives null and so false.
    return "kingdee".equals(thisISV);
  }

  /**
   * Maps the credit-limit framework and lease initialization forms to the bill forms they stand
   * on; any other id, null included, comes back unchanged.
   */
  public static String getBillFormId(String billFormId){
    // 授信额度框架合约,与对应单据标识不同
    if ("creditm_limit_framework".equals(billFormId)) {
      return "cfm_creditlimit";
    }
    if ("fl_leasecontractbill_init".equals(billFormId)) {
      return "fl_leasecontractbill";
    }
    return billFormId;
  }
}
