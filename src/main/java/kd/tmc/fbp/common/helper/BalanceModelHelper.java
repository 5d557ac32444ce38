/*
 * Works out account balances for balance models. A base balance comes either from the bank journal
 * through CasBusinessHelper or from the latest bank balance record for an account and currency.
 * Each model entry then adds or subtracts an amount drawn from a configured bill, a linked ledger
 * or a configured microservice. The lookup methods also fill the passed BalanceModelBean with the
 * detail entity, detail ids, display name and last update time. getBalaceModelBeanList turns one
 * model into display rows, with the first row holding the total, and getAmountBatch runs many
 * base-balance lookups on a shared thread pool.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.bean.ModelRequestBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.CalFormulaEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class BalanceModelHelper {
	private static final Log logger = LogFactory.getLog(BalanceModelHelper.class);
	/**
	 * Static pool shared by every getAmountBatch call for the life of the class; tasks submitted
	 * from concurrent calls run on the same pool.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("fcs.batchQueryAmount", 5, 10);

	/**
	 * 查询间联台账
	 */
	public static BigDecimal getBankJournalBalance(BalanceModelBean bean, long bankacctId, long currencyId) {
		// The display fields are set before the account lookup, so they stay on the bean even when
		// the method returns null for an unknown account.
		bean.setDetailEntity("cas_bankjournalformrpt");
		bean.setCalBillName(BalanceTypeEnum.BOOK.getName());
		bean.setLastTimeStr(ResManager.loadKDString("最后更新时间：%s", "BalanceModelHelper_2", "tmc-fbp-common", DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss")));
		// The last update time is the moment of the query, not a stored modify time, because the
		// journal balance is computed on request.
		bean.setLastTime(DateUtils.getCurrentTime());
		// 查询间联台账账面余额
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,acctstatus", new QFilter("id", "=", bankacctId).toArray());
		if (EmptyUtil.isEmpty(account)) {
			logger.info("账号不存在返回null,账号ID：" + bankacctId);
			return null;
		}
		long orgId = account.getLong("company");
		bean.setAccountId(bankacctId);
		bean.setCompanyId(orgId);
		// Account and company ids are recorded on the bean only once the account exists.
		return CasBusinessHelper.getBalance(orgId, bankacctId, currencyId);
	}

	/**
	 * 查询余额表数据
	 */
	public static BigDecimal getBalanceTable(BalanceModelBean bean, long bankacctId, long currencyId) {
		bean.setCalBillName(BalanceTypeEnum.BALANCE.getName());
		bean.setDetailEntity("bei_bankbalance");
		// 查询余额表
		QFilter qFilter = new QFilter("accountbank", "=", bankacctId);
		qFilter.and("currency", "=", currencyId);
		// Records where both valibalance and amount are null are excluded, so a record with no
		// usable figure never wins the ordering below.
		QFilter amountFilter = new QFilter("valibalance", "is not null", null);
		amountFilter.or("amount", "is not null", null);
		// 同账号、同币别按日期倒排序取最新
		DynamicObjectCollection query = QueryServiceHelper.query("bei_bankbalance", "id,modifytime,valibalance,amount", qFilter.and(amountFilter).toArray(), "bizdate desc", 1);
		if (query.size() > 0) {
			// The detail id set holds at most one id because of the limit above.
			bean.setDetailIds(query.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
			// 查询最后更新时间
			Date modifyTime = query.get(0).getDate("modifytime");
			if (EmptyUtil.isNoEmpty(modifyTime)) {
				bean.setLastTimeStr(ResManager.loadKDString("最后更新时间：%s", "BalanceModelHelper_2", "tmc-fbp-common", DateUtils.formatString(modifyTime, "yyyy-MM-dd HH:mm:ss")));
				bean.setLastTime(modifyTime);
			}
			BigDecimal valiBalance = query.get(0).getBigDecimal("valibalance");
			// valibalance is preferred unless it is null or numerically zero. compareTo treats
			// 0.00 as zero, so valibalance 0.00 with amount 500 returns 500. The fallback amount
			// can itself be null.
			if (valiBalance != null && BigDecimal.ZERO.compareTo(valiBalance) != 0) {
				return valiBalance;
			}
			return query.get(0).getBigDecimal("amount");
		}
		// With no record the bean keeps its earlier detail ids and last time; only the name and
		// entity were changed.
		return null;
	}

	/**
	 * 间联账户或清算户查询余额表，其他账户查询台账。
	 */
	public static BigDecimal getBalanceTableOrBankJournalBalance(BalanceModelBean bean, long bankacctId, long currencyId) {
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "company,issetbankinterface,finorgtype",
				new QFilter("id", "=", bankacctId).toArray());
		if (EmptyUtil.isEmpty(account)) {
			logger.info("账号不存在返回null,账号ID：" + bankacctId);
			return null;
		}
		// 间联户、清算户查询余额表，否则查询台账
		if (account.getBoolean("issetbankinterface") || FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(account.getString("finorgtype"))) {
			return getBalanceTable(bean, bankacctId, currencyId);
		}
		return getBankJournalBalance(bean, bankacctId, currencyId);
	}

	public static BigDecimal getAmount(BalanceModelBean bean, String balanceType, long bankacctId, long currencyId) {
		// 根据账户设置，取账面余额数据 or 取余额表数据
		BigDecimal returnAmount;
		// Any balanceType other than the three known values falls through to the last branch.
		if (BalanceTypeEnum.BOOK.getValue().equals(balanceType)) {
			returnAmount = getBankJournalBalance(bean, bankacctId, currencyId);
		} else if (BalanceTypeEnum.BALANCE.getValue().equals(balanceType)) {
			returnAmount = getBalanceTable(bean, bankacctId, currencyId);
		} else if (BalanceTypeEnum.IS_BALANCE_BOOK.getValue().equals(balanceType)) {
			returnAmount = getBalanceTableOrBankJournalBalance(bean, bankacctId, currencyId);
		} else {
			// 优先取余额表，不存在再取账面
			returnAmount = getBalanceTable(bean, bankacctId, currencyId);
			if (returnAmount == null) {
				// When this fallback runs, the journal lookup overwrites the detail entity, name
				// and last time that getBalanceTable wrote, so the bean describes the source
				// actually used.
				returnAmount = getBankJournalBalance(bean, bankacctId, currencyId);
			}
		}
		return returnAmount;
	}

	/**
	 * 仅仅只提供金额、最后刷新时间
	 */
	public static BizBalanceModelBean genResponseBean(String balanceType, long accountId, long currencyId) {
		BizBalanceModelBean returnBean = new BizBalanceModelBean();
		// A fresh bean per call keeps the side effects of getAmount local to this response; only
		// the amount, which may be null, and the last time are copied out.
		BalanceModelBean balanceModelBean = new BalanceModelBean();
		BigDecimal amount = getAmount(balanceModelBean, balanceType, accountId, currencyId);
		returnBean.setAmount(amount);
		returnBean.setLastTime(balanceModelBean.getLastTime());
		return returnBean;
	}

	public static BigDecimal getCalAmount(BalanceModelBean bean, String modelName, DynamicObject entry, long bankacctId, long currencyId, Long billId) {
		return getCalIdsAndAmount(bean, modelName, entry, bankacctId, currencyId, billId).getRight();
	}

	/**
	 * Exactly one source is used per entry: a linked ledger when linkapp is set, otherwise the
	 * configured bill when custom is false, otherwise the microservice. The returned ids are
	 * whatever the chosen path left on the bean.
	 */
	public static Pair<Set<Long>, BigDecimal> getCalIdsAndAmount(BalanceModelBean bean, String modelName, DynamicObject entry, long bankacctId, long currencyId, Long billId) {
		BigDecimal returnAmount = BigDecimal.ZERO;

		DynamicObject linkApp = entry.getDynamicObject("linkapp");
		boolean custom = entry.getBoolean("custom");
		// 关联台账
		if (EmptyUtil.isNoEmpty(linkApp)) {
			returnAmount = genLinkAmount(bean, modelName, entry, bankacctId, currencyId);
		} else if (!custom) {
			returnAmount = genBizAmount(bean, modelName, entry, bankacctId, currencyId, billId);
		} else { // 取服务中的值
			Object serviceAmt = genMicroService(modelName, entry);
			if (EmptyUtil.isNoEmpty(serviceAmt)) {
				// The service result is converted through its string form, so a non-numeric result
				// throws NumberFormatException; an empty result leaves the amount at zero.
				returnAmount = new BigDecimal(String.valueOf(serviceAmt));
			}
		}
		return Pair.of(bean.getDetailIds(), returnAmount);
	}

	/**
	 * 查询关联台账 -- 计算金额
	 */
	private static BigDecimal genLinkAmount(BalanceModelBean bean, String modelName, DynamicObject entry, long bankacctId, long currencyId) {
		BigDecimal returnAmount = BigDecimal.ZERO;
		String linkEntity = entry.getDynamicObject("linkapp").getString("number");
		String linkAccountProp = entry.getString("linkaccountprop");
		// Link rows are matched only on the account; the currency filter is applied later inside
		// queryCommonAmount.
		QFilter linkFilter = new QFilter(linkAccountProp, "=", bankacctId);
		String selectField = entry.getString("linkappprop");
		DynamicObjectCollection queryLink = QueryServiceHelper.query(linkEntity, selectField, linkFilter.toArray());
		if (EmptyUtil.isNoEmpty(queryLink)) {
			// Values equal to "0" are skipped, and the set removes duplicates, so each referenced
			// calbill id is queried once.
			Set<Object> collectIds = queryLink.stream().filter(s -> !"0".equals(s.getString(selectField))).map(s -> s.get(selectField)).collect(Collectors.toSet());
			if (collectIds.size() > 0) {
				String queryEntity = entry.getDynamicObject("calbill").getString("number");
				QFilter qFilter = getApplyConditionFilter(entry, queryEntity);
				qFilter.and("id", "in", collectIds);
				// billId is passed as null, so linked records are never excluded by bill id.
				returnAmount = queryCommonAmount(bean, modelName, entry, qFilter, currencyId, null);
			}
		}
		return returnAmount;
	}

	/**
	 * 查询参与计算单据数据 -- 计算金额
	 */
	private static BigDecimal genBizAmount(BalanceModelBean bean, String modelName, DynamicObject entry, long bankacctId, long currencyId, Long billId) {
		String queryEntity = entry.getDynamicObject("calbill").getString("number");
		QFilter qFilter = getApplyConditionFilter(entry, queryEntity);
		String accountProp = entry.getString("accountprop");
		// Without an account property the filter is not restricted by account, and every record
		// matching the apply condition is summed.
		if (EmptyUtil.isNoEmpty(accountProp)) {
			qFilter.and(accountProp, "=", bankacctId);
		}
		return queryCommonAmount(bean, modelName, entry, qFilter, currencyId, billId);
	}

	/**
	 * 获取账户计数的个数
	 */
	public static int getCountModelNum(DynamicObject entry, String modelName, long accountId, long currencyId, Long billId) {
		int returnCount = 0;
		boolean custom = entry.getBoolean("custom");
		if (!custom) {
			String queryEntity = entry.getDynamicObject("calbill").getString("number");
			// For am_strategy the count is read from the account's strategy record through the
			// configured countprop field instead of counting rows.
			if ("am_strategy".equals(queryEntity)) {
				String countProp = entry.getString("countprop");
				QFilter filter = new QFilter("id", "=", accountId);
				String selField = "strategy." + countProp;
				DynamicObject accountBanks = QueryServiceHelper.queryOne("bd_accountbanks", selField, filter.toArray());
				if (EmptyUtil.isNoEmpty(accountBanks)) {
					returnCount = accountBanks.getInt(selField);
				}
			} else {
				QFilter qFilter = getApplyConditionFilter(entry, queryEntity);
				String accountProp = entry.getString("accountprop");
				if (EmptyUtil.isNoEmpty(accountProp)) {
					qFilter.and(accountProp, "=", accountId);
				}
				String currencyProp = entry.getString("currencyprop");
				if (EmptyUtil.isNoEmpty(currencyProp)) {
					qFilter.and(currencyProp, "=", currencyId);
				}
				if (billId != null) {
					// Excluding billId keeps the record being edited out of its own count.
					qFilter.and("id", "!=", billId);
				}
				DynamicObjectCollection query = QueryServiceHelper.query(queryEntity, "id", qFilter.toArray());
				if (EmptyUtil.isNoEmpty(query)) {
					// The count is the number of rows returned, so an entity whose query yields
					// several rows per record counts it more than once.
					returnCount = query.size();
				}
			}
		} else { // 调用服务，返回个数
			Object serviceCount = genMicroService(modelName, entry);
			if (EmptyUtil.isNoEmpty(serviceCount)) {
				returnCount = Integer.parseInt(String.valueOf(serviceCount));
			}
		}
		return returnCount;
	}

	/**
	 * 查询 计算即账单据 or 关联台账 的具体方法，统一查询方法
	 */
	private static BigDecimal queryCommonAmount(BalanceModelBean bean, String modelName, DynamicObject entry, QFilter qFilter,
			long currencyId, Long billId) {
		BigDecimal returnAmount = BigDecimal.ZERO;
		String queryEntity = entry.getDynamicObject("calbill").getString("number");
		String queryName = entry.getDynamicObject("calbill").getString("name");
		String currencyProp = entry.getString("currencyprop");
		// These conditions are added to the caller's QFilter in place, so the same filter object
		// should not be reused for another query.
		if (EmptyUtil.isNoEmpty(currencyProp)) {
			qFilter.and(currencyProp, "=", currencyId);
		}
		if (billId != null) {
			qFilter.and("id", "!=", billId);
		}

		String amountProp = entry.getString("amountprop");
		List<String> selectField = new ArrayList<>(10);
		selectField.add("id");
		selectField.add(amountProp);
		DynamicObjectCollection query = QueryServiceHelper.query(queryEntity, String.join(",", selectField), qFilter.toArray());
		if (EmptyUtil.isNoEmpty(query)) {
			bean.setDetailEntity(queryEntity);
			// Detail ids are recorded before summing, so they are set even if the sum below fails.
			bean.setDetailIds(query.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
			// 金额合计
			try {
				// When the amount property has no dot, rows sharing an id are counted once. For
				// example, two rows for id 7 each carrying 100 add 100, not 200. A dotted property
				// sums every returned row.
				if (!amountProp.contains(".")) {
					Set<Long> seenIds = new HashSet<>(16);
					List<DynamicObject> distinctList = query.stream().filter(o -> seenIds.add(o.getLong("id"))).collect(Collectors.toList());

					// A null amount value or a non-numeric one throws inside the stream, and the
					// catch below turns it into a configuration error naming the model and the
					// bill.
					returnAmount = distinctList.stream().map(s -> new BigDecimal(s.get(amountProp).toString())).reduce(BigDecimal.ZERO, BigDecimal::add);
				} else {
					returnAmount = query.stream().map(s -> new BigDecimal(s.get(amountProp).toString())).reduce(BigDecimal.ZERO, BigDecimal::add);
				}
			} catch (Exception e) {
				logger.error("genBizAmount发生错误：" + e.getMessage());
				throw new KDBizException(String.format(ResManager.loadKDString("余额模型【%1$s】,参与计算单据（或基础资料）【%2$s】,金额字段配置有误，请检查配置。",
						"BalanceModelHelper_1", "tmc-fbp-common"), modelName, queryName));
			}
		}
		return returnAmount;
	}

	/**
	 * 调用微服务
	 */
	private static Object genMicroService(String modelName, DynamicObject entry) {
		String mserviceConfig = entry.getString("mserviceconfig_tag");
		// The config is a JSON map with cloud, appid, servicename, methodname and a params list.
		// Parse or cast errors here occur outside the try and are not converted into the message
		// below.
		Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(mserviceConfig, Map.class);
		String cloudId = ((String) cfg.get("cloud")).toLowerCase();   // 云ID
		String appId = (String) cfg.get("appid");
		String serviceName = (String) cfg.get("servicename");
		String methodName = (String) cfg.get("methodname");
		List<Map<String, Object>> params = (ArrayList<Map<String, Object>>) cfg.get("params");
		// Each param contributes its val entry, in list order, as one positional argument to the
		// service method.
		Object[] vals = params.stream().map(s -> s.get("val")).toArray();
		try {
			return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, vals);
		} catch (Exception e) {
			logger.error("执行服务发生错误：" + e.getMessage());
			throw new KDBizException(String.format(ResManager.loadKDString("模型【%1$s】,微服务【%2$s】,调用异常，请检查微服务配置。",
					"BalanceModelHelper_0", "tmc-fbp-common"), modelName, serviceName));
		}
	}

	/**
	 * 获取应用条件
	 */
	private static QFilter getApplyConditionFilter(DynamicObject entry, String queryEntity) {
		String applyCondition = entry.getString("applycondition_tag");
		if (EmptyUtil.isNoEmpty(applyCondition)) {
			CRCondition filter = SerializationUtils.fromJsonString(applyCondition, CRCondition.class);
			FilterCondition filterCondition = filter.getFilterCondition();
			MainEntityType dataType = EntityMetadataCache.getDataEntityType(queryEntity);
			FilterBuilder fb = new FilterBuilder(dataType, filterCondition);
			fb.buildFilter();
			return fb.getQFilter();
		}
		// With no apply condition, a match-all filter is returned so that callers can always
		// append further conditions with and.
		return QFilter.of("1 = 1");
	}

	/**
	 * 绘制公式
	 */
	public static void drawModelFormula(IFormView view, long billid, long accountId, long currencyId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fcs_dynamic_showmodel");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The ids are passed to the modal form as strings through its custom parameters.
		showParameter.setCustomParam("balanceModelId", String.valueOf(billid));
		showParameter.setCustomParam("accountId", String.valueOf(accountId));
		showParameter.setCustomParam("currencyId", String.valueOf(currencyId));
		// 弹出公式图
		view.showForm(showParameter);
	}

	public static List<BalanceModelBean> getBalaceModelBeanList(long billid, long accountId, long currencyId) {
		List<BalanceModelBean> beanLists = new ArrayList<>(10);
		// 读取余额模型
		DynamicObject balanceModel = TmcDataServiceHelper.loadSingle(billid, "fcs_balancemodel");
		String modelName = balanceModel.getString("name");
		DynamicObjectCollection entrys = balanceModel.getDynamicObjectCollection("entry");
		BigDecimal totalAmount = BigDecimal.ZERO;
		// When the model has no entries the returned list is empty, with no header row and no
		// current balance row.
		if (EmptyUtil.isNoEmpty(entrys)) {
			QFilter qFilter = new QFilter("id", "=", accountId);
			DynamicObject queryAccount = QueryServiceHelper.queryOne("bd_accountbanks", "bankaccountnumber,bank.name as bank," +
					"bank.bank_cate.name as banktype,bank.logo as banklogo", qFilter.toArray());

			// This first row is the header carrying account details; its amount is filled with the
			// running total once every entry has been processed.
			BalanceModelBean bankBean = new BalanceModelBean();
			bankBean.setCalCard(false);
			DynamicObject modelType = balanceModel.getDynamicObject("modeltype");
			if (EmptyUtil.isNoEmpty(modelType)) {
				bankBean.setBalanceType(modelType.getString("name"));
			}
			bankBean.setCurrency(currencyId);
			if (EmptyUtil.isNoEmpty(queryAccount)) {
				bankBean.setAccount(queryAccount.getString("bankaccountnumber"));
				bankBean.setBank(queryAccount.getString("bank"));
				bankBean.setBankType(queryAccount.getString("banktype"));
				bankBean.setBankLogo(queryAccount.getString("banklogo"));
			}
			beanLists.add(bankBean);

			boolean partCal = balanceModel.getBoolean("partcal");
			// Models flagged partcal add a current balance row that always counts positively; a
			// null balance adds nothing to the total and leaves the row amount unset.
			if (partCal) {
				BalanceModelBean bean = new BalanceModelBean();
				bean.setCalFormula(CalFormulaEnum.ADD.getValue());
				bean.setExplain(ResManager.loadKDString("当前余额", "BalanceModelHelper_3", "tmc-fbp-common"));

				String balanceType = balanceModel.getString("balancetype");
				BigDecimal amount = getAmount(bean, balanceType, accountId, currencyId);
				if (amount != null) {
					bean.setAmount(amount);
					bean.setCurrency(currencyId);
					totalAmount = totalAmount.add(amount);
				}
				setShowDetailInfo(bean, amount);
				beanLists.add(bean);
			}

			// 计算即账单据
			for (DynamicObject entry : entrys) {
				BalanceModelBean bean = new BalanceModelBean();
				String calFormula = entry.getString("calformula");
				bean.setCalFormula(calFormula);
				DynamicObject calBill = entry.getDynamicObject("calbill");
				if (EmptyUtil.isNoEmpty(calBill)) {
					bean.setCalBillName(calBill.getString("name"));
				}
				bean.setExplain(entry.getString("explain"));

				Pair<Set<Long>, BigDecimal> pair = getCalIdsAndAmount(bean, modelName, entry, accountId, currencyId, null);
				BigDecimal amount = pair.getRight();
				bean.setAmount(amount);
				bean.setCurrency(currencyId);
				// Custom entries never allow drill-down, because their amount comes from a service
				// and has no detail records.
				boolean custom = entry.getBoolean("custom");
				if (custom) {
					bean.setShowDetail(false);
				} else {
					setShowDetailInfo(bean, amount);
				}
				beanLists.add(bean);

				// Any formula other than ADD subtracts. For example, a current balance of 1000, an
				// ADD entry of 200 and one other entry of 300 give a total of 900.
				if (CalFormulaEnum.ADD.getValue().equals(calFormula)) {
					totalAmount = totalAmount.add(amount);
				} else {
					totalAmount = totalAmount.subtract(amount);
				}
			}
			bankBean.setAmount(totalAmount);
		}
		return beanLists;
	}

	// 给Bean设值，是否可穿透标志 -- 余额为0的情况下，无须穿透
	private static void setShowDetailInfo(BalanceModelBean bean, BigDecimal amount) {
		// Only ever switches drill-down off; for non-zero amounts the bean keeps its existing
		// showDetail value.
		if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
			bean.setShowDetail(false);
		}
	}
	
	/**
	 * 批量获取余额
	 */
	public static ModelRequestBean getAmountBatch(ModelRequestBean requestBean) throws Exception {
		try {
			List<BizBalanceModelBean> bizBeans = requestBean.getBizBeans();
			ModelRequestBean returnBean = new ModelRequestBean();
			List<BizBalanceModelBean> bizReturnList = new ArrayList<>(10);

			List<Future<BizBalanceModelBean>> futureList = new ArrayList<>(10);
			for (BizBalanceModelBean bean : bizBeans) {
				// Each task writes its result into the request bean itself and returns that bean,
				// so the response list holds the same objects that the caller passed in.
				Future<BizBalanceModelBean> future = EXECUTOR_SERVICE.submit(() -> {
					BizBalanceModelBean bizBean = genResponseBean(bean.getBalanceType(), bean.getAccountId(), bean.getCurrencyId());
					bean.setAmount(bizBean.getAmount());
					bean.setLastTime(bizBean.getLastTime());
					return bean;
				});
				futureList.add(future);
			}
			for (Future<BizBalanceModelBean> future : futureList) {
				// get blocks until each task finishes, so results come back in submission order.
				// If the input list is empty, bizBeans is never set on the response.
				BizBalanceModelBean bean = future.get();
				bizReturnList.add(bean);
				returnBean.setBizBeans(bizReturnList);
			}
			return returnBean;
		} catch (Throwable e) {
			logger.error(e);
			// A task failure arrives wrapped in an ExecutionException, so the cause's message is
			// preferred. Tasks submitted earlier are not cancelled when one of them fails.
			throw new KDBizException(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
		}
	}

	/**
	 * 通过业务单据标识和账户属性，获取起用的余额模型
	 */
	public static DynamicObject queryBalanceModel(String modelType, String bizBill, String accountBankProp, String balanceType) {
		QFilter qFilter = new QFilter("enable", "=", true);
		qFilter.and("modeltype.number", "=", modelType);
		qFilter.and("bizbillset.bizbill.number", "=", bizBill);
		qFilter.and("bizbillset.accountbankprop", "=", accountBankProp);
		// A non-empty balanceType selects only partcal models that have that balance type; an
		// empty one selects only models without partcal.
		if (EmptyUtil.isNoEmpty(balanceType)) {
			qFilter.and("partcal", "=", true);
			qFilter.and("balancetype", "=", balanceType);
		} else {
			qFilter.and("partcal", "=", false);
		}
		DynamicObject balanceModel = TmcDataServiceHelper.loadSingleFromCache("fcs_balancemodel", qFilter.toArray());
		// A missing model is reported as a business error rather than being returned as null.
		if (EmptyUtil.isEmpty(balanceModel)) {
			throw new KDBizException(ResManager.loadKDString("未查找到对应的余额模型，请检查余额模型配置。", "BalanceModelHelper_4", "tmc-fbp-common"));
		}
		return balanceModel;
	}
}
