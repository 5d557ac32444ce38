/*
 * Builds the financing-cost view as Algo data sets. Loan bills, plus lease contracts when a lease
 * filter is given, are read and enriched with the creditor's internal organisation, bank category
 * and extended expiry date, then joined to their interest rows. getAllViewData drives this flow.
 * The currency set and rows it collects while reading loans are passed into getLeaseCostDataSet,
 * so lease currencies also reach the optional rate conversion. handleIntCalc and dealQueryDate cut
 * each interest row into one row per overlapping query period with a day weight, from which
 * average balance and interest are derived; splitBankcateData can afterwards spread bank-loan rows
 * over syndicate banks, and the three filter builders produce the QFilters these queries take.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.input.CollectionInput;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinanceCostCommonHelper {
	/**
	 * Loan-bill columns. financetype is 2 for entrust or ec, 1 for bond, 0 for loan or sl whose
	 * creditor type is bank, and 3 otherwise. expiredate prefers renewalexpiredate, and the raw
	 * value is kept as srcexpiredate.
	 */
	public static final String SELECT_FIELDS = "case when loantype = 'entrust' or loantype = 'ec' then 2 when loantype = 'bond' then 1 when ( loantype = 'loan' or loantype = 'sl' ) "
			+ "and creditortype = 'bank' then 0 else 3 end as financetype,org.id as orgid,org.id as company,org.name companyname,currency.id as currency,currency.number as currencynumber,currency.name as currencyname,finproduct.name as finproductname,"
			+ "finproduct.id as finproductid,textcreditor,isnofixedterm,region,loantype,interesttype,drawamount,startintdate,endinstdate,drawtype,cleardate,interestsettledplan.intereststpd as intereststpd,case when "
			+ "renewalexpiredate is null then expiredate else renewalexpiredate end as expiredate,expiredate as srcexpiredate,billno,contractno,loancontractbill.number  contractbillno,creditortype,creditor,id";
	

	/**
	 * Lease-contract columns renamed to the loan names, with financetype fixed at 3 and loantype
	 * 'lease'. Null or constant columns such as inttype, partnerorgid and lrenewalexpiredate let
	 * lease rows later be selected into the loan row layout. Each rent-plan entry gives one row.
	 */
	public static final String SELECT_FIELDS_LEASE = "3 as financetype,org.id as orgid,org.id as company,org.name companyname,currency.id as currency,currency.number as currencynumber,currency.name as currencyname,finproduct.name as finproductname,"
			+ "finproduct.id as finproductid,textcreditor,isnofixedterm,region,'lease' as loantype,interesttype,amount as drawamount,startdate as startintdate,null as endinstdate,'' as drawtype,null as cleardate,interestsettledplan.intereststpd as intereststpd,"
			+ "enddate as expiredate,enddate as srcexpiredate,billno,contractno,billno as contractbillno,creditortype,creditor,id,null as inttype,null as partnerorgid,null as lrenewalexpiredate,"
			+ "entry_rentplan.paydate as paydate,entry_rentplan.startrevdate as interestbegindate,entry_rentplan.endrevdate as interestenddate,entry_rentplan.principal as interestprinciple,0.0 as interestrate,entry_rentplan.intamt as intamt";	

	/**
	 * Names of the columns dealQueryDate appends after the input columns; their order must match
	 * INT_DATA_TYPES and the order of the append calls there.
	 */
	private static final String[] INT_FIELD_NAMES = new String[] { "principle", "intrate",
			"begindate", "enddate", "daynum", "dayweight", "datetype", "term", "residueterm",
			"inststartdate", "instenddate", "customtype" };

	/**
	 * Common names both interest sources are aliased to, so the two joined results and the lease
	 * rows union on the same columns.
	 */
	private static final String[] INT_JOIN_FIELDS = new String[] { "interestbegindate",
			"interestenddate", "interestprinciple", "interestrate" };
	private static final DataType[] INT_DATA_TYPES = new DataType[] { DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.DateType, DataType.DateType, DataType.IntegerType,
			DataType.BigDecimalType, DataType.IntegerType, DataType.StringType,
			DataType.StringType, DataType.DateType, DataType.DateType, DataType.StringType };


	/**
	 * Takes the output of getAllViewData, which must already carry principle, avgbalance,
	 * interest, srcdrawamount and bankcate. It keeps only financetype 0 rows and left-joins the
	 * syndicate entries, so a loan with several banks becomes one row per bank. Amounts are scaled
	 * by that bank's share over the unconverted draw amount; e.g. srcdrawamount 1000, share 400
	 * and principle 800 give 320. Rows with no syndicate entry keep their amounts, bank category
	 * and creditor text.
	 */
	public static DataSet splitBankcateData(QFilter filter, DataSet result){
		// 处理悉数贷款金融机构银行大类的数据
		result = result.filter("financetype = 0");
		// Queried with the caller's filter on cfm_loanbill, so its ids refer to the same bills as
		// result.
		DataSet slLoanDataSet = querySlDataSet(filter);
		String[] fieldNames = result.getRowMeta().getFieldNames();
		result = result.leftJoin(slLoanDataSet).on("id", "id")
				.select(fieldNames,new String[]{"ebankcate","ebankcatename","edrawamount","ebankname"})
				.finish();
		result = result.updateFields(new String[] { "principle", "avgbalance", "interest", "drawamount", "bankcate","bankcatename","textcreditor" },
				new String[] {"case when edrawamount is null then principle else principle * (edrawamount / srcdrawamount) end",
						"case when edrawamount is null then avgbalance else avgbalance * (edrawamount / srcdrawamount) end",
						"case when edrawamount is null then interest else interest * (edrawamount / srcdrawamount) end",
						"case when edrawamount is null then drawamount else drawamount * (edrawamount / srcdrawamount) end",
						"case when edrawamount is null then bankcate else ebankcate end",
						"case when edrawamount is null then bankcatename else ebankcatename end",
						"case when edrawamount is null then textcreditor else ebankname end"});
		return result;
	}

	// 查询悉数贷款银团信息
	private static DataSet querySlDataSet(QFilter filter){
		// One row per syndicate entry: bank category id and name, the entry's share amount and the
		// bank name.
		String selectField =
				"id,drawamount,banksyndicate_entry.e_bank.bank_cate.id as ebankcate,banksyndicate_entry.e_bank.bank_cate.name as ebankcatename," +
						"banksyndicate_entry.e_shareamount as edrawamount,banksyndicate_entry.e_bank.name as ebankname";

		return getFinanceCostDataSet("FinanceCostDataHelper.querySlDataSet",filter,selectField);
	}
	public static DataSet getAllViewData(FinCostRequest request) {

		// 首先根据组织范围和时间查询出贷款单的融资成本视图最小字段
		QFilter filter = request.getFilter();
		// inttype is added as a constant so the map below can overwrite it in place without
		// changing the row layout.
		DataSet financeCostDataSet = getFinanceCostDataSet(request.getAlgoKey(), filter, SELECT_FIELDS)
				.addField("0", "inttype");

		RowMeta rowMeta = financeCostDataSet.getRowMeta();
		// 按结清情况计算利息来源类型inttype：0 取利息单，1 取付息计划
		financeCostDataSet = financeCostDataSet.map(
				new MapFunction() {

					@Override
					public RowMeta getResultRowMeta() {
						return rowMeta;
					}

					@Override
					public Object[] map(Row row) {
						Object[] data = RowUtil.toArray(row);
						String drawType = row.getString("drawtype");
						Date endinstDate = row.getDate("endinstdate");
						Date clearDate = row.getDate("cleardate");
						int inttypeIndex  = rowMeta.getFieldIndex("inttype", false);
						// Interest comes from audited interest bills (0) only when the loan is
						// cleared and cleardate is no later than DateUtils.getNextDay(endinstdate,
						// 1). A closeout draw type with no clear date still falls to the repayment
						// plan (1), because the date test needs a clear date.
						boolean clearFlag = "closeout".equals(drawType) || clearDate != null;
						boolean dateEquals = clearDate != null && endinstDate != null
								&& clearDate.compareTo(DateUtils.getNextDay(endinstDate, 1)) <= 0;
						if (clearFlag && dateEquals) {
							data[inttypeIndex] = 0;
						} else {
							data[inttypeIndex] = 1;
						}
						return data;
					}
				});
		Set<Long> loanBillIds = new HashSet<>(16);
		Set<Long> intType0Ids = new HashSet<>(16);
		Set<Long> intType1Ids = new HashSet<>(16);
		Set<Long> bankCreditorIds = new HashSet<>(16);
		Set<Long> companyCreditorIds = new HashSet<>(16);
		Set<Long> currencys = new HashSet<>(16);
		List<Object[]> currencyRow = new ArrayList<>(10);
		// The filters "true","true" give two copies of the same rows: copy[1] is consumed by the
		// loop below to collect ids, and copy[0] continues through the joins.
		DataSet[] copy = financeCostDataSet.splitByFilter(new String[] { "true", "true" }, false);
		financeCostDataSet = copy[0];
		// Collects bill ids by interest source and creditor ids by creditor type. Each distinct
		// currency is added once, both to the set and as a one-column row for createCurrencyDs.
		for (Row row : copy[1]) {
			Long loanBillid = row.getLong("id");
			loanBillIds.add(loanBillid);
			Long currency = row.getLong("currency");
			if (currencys.add(currency)) {
				currencyRow.add(new Object[] { currency });
			}
			if (0 == row.getInteger("inttype")) {
				intType0Ids.add(loanBillid);
			} else {
				intType1Ids.add(loanBillid);
			}
			// Bank and financial-institution creditors are looked up in bd_finorginfo and custom
			// creditors in bd_bizpartner; other creditor types get no lookup here.
			if (CreditorTypeEnum.BANK.getValue().equals(row.getString("creditortype"))
					|| CreditorTypeEnum.FINORG.getValue().equals(row.getString("creditortype"))) {
				bankCreditorIds.add(row.getLong("creditor"));
			}
			if (CreditorTypeEnum.CUSTOM.getValue().equals(row.getString("creditortype"))) {
				companyCreditorIds.add(row.getLong("creditor"));
			}
		}
		QFilter qFilter = new QFilter("id", "in", bankCreditorIds);
		// 关联金融机构获取银行大类，及其内部组织
		String select = "id,org.id as finorgid,bank_cate.id as bankcate,bank_cate.name as bankcatename";

		DataSet finOrgInfos = QueryServiceHelper.queryDataSet("financecostdatahelper.getfinorginfo", "bd_finorginfo",
				select, qFilter.toArray(), null);
		// 关联往来单位获取内部组织
		QFilter companyCreditorFilter = new QFilter("id", "in", companyCreditorIds);
		DataSet partnerUnits = QueryServiceHelper.queryDataSet("financecostdatahelper.getpartner", "bd_bizpartner",
				"id,internal_company.id as partnerorgid", companyCreditorFilter.toArray(), null);
		// 关联金融机构和往来单位获取内部组织
		String[] fieldNames = financeCostDataSet.getRowMeta().getFieldNames();
		financeCostDataSet = financeCostDataSet.leftJoin(finOrgInfos).on("creditor", "id")
				.select(fieldNames, new String[] { "finorgid", "bankcate", "bankcatename" }).finish();

		fieldNames = financeCostDataSet.getRowMeta().getFieldNames();
		financeCostDataSet = financeCostDataSet.leftJoin(partnerUnits).on("creditor", "id")
				.select(fieldNames, new String[] { "partnerorgid" }).finish();
		// Internal organisation of the creditor: the financial institution's org first, then the
		// creditor itself for innerunit, then the business partner's internal company, else 0.
		financeCostDataSet = financeCostDataSet.addField(
				"case when finorgid is not null then finorgid when creditortype = 'innerunit' then creditor when partnerorgid is not null then partnerorgid else 0 end",
				"creditorinnerorg");
		// 关联贷款单对应的展期单，把有展期单的贷款单的表头到期日更新为最长的那一笔
		QFilter extendBillFilter = new QFilter("loanbilllist.drawbillid", "in", loanBillIds);
		extendBillFilter.and("bizdate", "<=", request.getQueryDate());
		DataSet extendBillSet = QueryServiceHelper.queryDataSet("financecostdatahelper.getextendBill",
				"cfm_contractextendbill",
				"contractbillno,loanbilllist.drawbillid as loanbillid,loanbilllist.lrenewalexpiredate as lrenewalexpiredate",
				extendBillFilter.toArray(), null);
		extendBillSet = extendBillSet.select("loanbillid,lrenewalexpiredate").groupBy(new String[] { "loanbillid" })
				.max("lrenewalexpiredate").finish();
		fieldNames = financeCostDataSet.getRowMeta().getFieldNames();
		financeCostDataSet = financeCostDataSet.leftJoin(extendBillSet).on("id", "loanbillid")
				.select(fieldNames, new String[] { "lrenewalexpiredate" }).finish()
				.updateField("expiredate",
						"case when lrenewalexpiredate is null then expiredate else lrenewalexpiredate end");
		// 查询利息单
		QFilter intType0Filter = new QFilter("sourcebillid", "in", intType0Ids);
		intType0Filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		String intInfoSelect = "sourcebillid as loanbillid,entrys.inststartdate interestbegindate,entrys.instenddate interestenddate,entrys.instprincipalamt interestprinciple,entrys.rate interestrate";
		DataSet loanInt0 = QueryServiceHelper.queryDataSet("FinanceCostDataHelper.getIntBillInfo0",
				"cfm_interestbill", intInfoSelect, intType0Filter.toArray(), null);
		QFilter intType1Filter = new QFilter("loanbillid", "in", intType1Ids);
		intInfoSelect = "loanbillid,intstartdate as interestbegindate,intenddate as interestenddate,intprinciple as interestprinciple,intrate as interestrate";
		DataSet loanInt1 = QueryServiceHelper.queryDataSet("FinanceCostDataHelper.getIntBillInfo2",
				"tda_loanbillintinfo", intInfoSelect, intType1Filter.toArray(), null);
		fieldNames = financeCostDataSet.getRowMeta().getFieldNames();
		// Rows are routed by inttype so each half joins only its own interest source.
		DataSet[] splitDataSet = financeCostDataSet.splitByFilter(new String[] { "inttype = 0", "inttype = 1" }, false);
		// The null check drops loans with no matching interest rows, so they leave the view. A
		// loan with several interest entries yields several rows.
		DataSet joinIntResult0 = splitDataSet[0].leftJoin(loanInt0).on("id", "loanbillid")
				.select(fieldNames, INT_JOIN_FIELDS).finish().filter("interestprinciple is not null");
		DataSet joinIntResult1 = splitDataSet[1].leftJoin(loanInt1).on("id", "loanbillid")
				.select(fieldNames, INT_JOIN_FIELDS).finish().filter("interestprinciple is not null");
		// 将利息单以及自有的付息计划整合到一起
		DataSet unionDataSet = joinIntResult0.union(joinIntResult1);
		// This must run before createCurrencyDs, because getLeaseCostDataSet adds lease currencies
		// to currencys and currencyRow. Selecting by unionDataSet's field names puts lease columns
		// into the loan order and drops lease-only columns such as intamt.
		if (request.getLeaseFilter() != null) {
			DataSet leaseCostDataSet = getLeaseCostDataSet(request, currencys, currencyRow);
			unionDataSet = unionDataSet.union(leaseCostDataSet.select(unionDataSet.getRowMeta().getFieldNames()));
		}// 融资租赁的租金按照支付日期进行倒挤得到本金
		// 这里保存原先的本金和账面金额，在币种统一之后用来求筛选范围内的日均余额
		unionDataSet = unionDataSet.addFields(new String[] { "drawamount", "interestprinciple" },
				new String[] { "srcdrawamount", "srcprinciple" });
		// Conversion runs only when an org view id is given. drawamount and interestprinciple are
		// converted from each row's currency to the base currency at the query date, while
		// srcdrawamount and srcprinciple keep the original amounts.
		if (EmptyUtil.isNoEmpty(request.getOrgViewId())) {
			// 如果传了组织视图需要拼装币种数据
			DataSet currencyDs = createCurrencyDs(currencyRow);
			// 拼装组织本位币、参数月份，转换汇率
			unionDataSet = AmountTransHelper.tranDataSetRate(unionDataSet, currencyDs, request.getOrgViewId(),
					request.getBaseCurrency(), "currency", Arrays.asList("drawamount", "interestprinciple").stream().collect(Collectors.toSet()),
					request.getQueryDate());
		}
		// 计算每一笔不同时间区间的贷款/利息单的日均余额
		financeCostDataSet = handleIntCalc(unionDataSet, request.getDateList(), request.getQueryDate());
		// 计算日均余额和当期利息
		financeCostDataSet = financeCostDataSet.addFields(
				new String[] { "principle * dayweight", "principle * dayweight * intrate / 100" },
				new String[] { "avgbalance", "interest" });
		// avgbalance weights principle by the share of the query period covered, and interest
		// applies intrate as a percent; e.g. principle 1000, dayweight 0.5 and intrate 4 give
		// avgbalance 500 and interest 20.
		return financeCostDataSet;
	}

	/**
	 * Wraps the collected currency ids into a one-column Long data set for AmountTransHelper.
	 */
	private static DataSet createCurrencyDs(List<Object[]> currencyRow) {
		RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[] { "currency" },
				new DataType[] { DataType.LongType });
		CollectionInput inputs = new CollectionInput(rowMeta, currencyRow);
		return Algo.create("financecostcommonhelper.new").createDataSet(new Input[] { inputs });

	}

	/**
	 * The output layout is the input columns followed by INT_FIELD_NAMES. Rows missing any of the
	 * four interest columns are skipped, and each remaining row yields one output row per
	 * overlapping query period, possibly none.
	 */
	public static DataSet handleIntCalc(DataSet unionDataSet, List<Object[]> dateList, Date queryDate) {
		DataType[] dataTypes = unionDataSet.getRowMeta().getDataTypes();
		String[] fieldNames = unionDataSet.getRowMeta().getFieldNames();

		String[] newFieldNames = new String[fieldNames.length + INT_FIELD_NAMES.length];
		DataType[] newDataTypes = new DataType[dataTypes.length + INT_DATA_TYPES.length];
		System.arraycopy(fieldNames, 0, newFieldNames, 0, fieldNames.length);
		System.arraycopy(INT_FIELD_NAMES, 0, newFieldNames, fieldNames.length, INT_FIELD_NAMES.length);
		System.arraycopy(dataTypes, 0, newDataTypes, 0, dataTypes.length);
		System.arraycopy(INT_DATA_TYPES, 0, newDataTypes, dataTypes.length, INT_DATA_TYPES.length);

		RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
		DataSetBuilder builder = Algo.create("FinanceCostDataHelper.handleIntCalc").createDataSetBuilder(builderMeta);

		for (Row row : unionDataSet) {
			if (EmptyUtil.isAnyoneEmpty(row.getDate("interestbegindate"), row.getDate("interestenddate"),
					row.getBigDecimal("interestprinciple"), row.getBigDecimal("interestrate"))) {
				continue;
			}
			dealQueryDate(dateList, fieldNames, builder, row, queryDate);
		}
		return builder.build();
	}

	/**
	 * Each dateList entry is an array of [begin, end, customtype]. For each period overlapping the
	 * interest range, the range is clipped to the period; daynum is the clipped day count and
	 * dayweight is that count over the period's, to 10 places HALF_UP. For example, 15 of 30 days
	 * gives 0.5000000000. Values are appended in INT_FIELD_NAMES order.
	 */
	public static void dealQueryDate(List<Object[]> dateList, String[] fieldNames, DataSetBuilder builder, Row row,
			Date queryDate) {
		for (int i = 0; i < dateList.size(); i++) {
			Date beginDate = row.getDate("interestbegindate");
			Date endDate = row.getDate("interestenddate");
			Date queryBeginDate = (Date) dateList.get(i)[0];
			Date queryEndDate = (Date) dateList.get(i)[1];
			// Overlap test, ends inclusive: the interest range begins no later than the period end
			// and ends no earlier than the period start.
			if (beginDate.compareTo(queryEndDate) <= 0 && endDate.compareTo(queryBeginDate) >= 0) {
				List<Object> appendRow = new ArrayList<>(fieldNames.length + INT_FIELD_NAMES.length);
				Date lastBeginDate = beginDate.compareTo(queryBeginDate) >= 0 ? beginDate : queryBeginDate;
				Date lastEndDate = endDate.compareTo(queryEndDate) <= 0 ? endDate : queryEndDate;
				int realDays = DateUtils.getDiffDays(lastBeginDate, lastEndDate);
				int queryDays = DateUtils.getDiffDays(queryBeginDate, queryEndDate);
				// Copies input columns by position, so fieldNames must follow the row's own field
				// order.
				for (int j = 0; j < fieldNames.length; j++) {
					appendRow.add(row.get(j));
				}
				appendRow.add(row.get("interestprinciple"));
				appendRow.add(row.get("interestrate"));
				appendRow.add(lastBeginDate);
				appendRow.add(lastEndDate);
				appendRow.add(realDays);
				appendRow.add(new BigDecimal(realDays).divide(new BigDecimal(queryDays), 10, RoundingMode.HALF_UP));
				// datetype is the period index for the first six periods and the index plus 12
				// afterwards; e.g. index 5 stays 5, while index 6 becomes 18.
				appendRow.add(i < 6 ? i : i + 12);
				// term runs from startintdate to expiredate and residueterm from the query date to
				// expiredate, both as strings from getDiff_ymd.
				appendRow.add(DateUtils.getDiff_ymd(row.getDate("startintdate"), row.getDate("expiredate")));
				appendRow.add(DateUtils.getDiff_ymd(queryDate, row.getDate("expiredate")));
				appendRow.add(beginDate);
				appendRow.add(endDate);
				appendRow.add(dateList.get(i)[2]);
				builder.append(appendRow.toArray());
			}
		}
	}

	/**
	 * The algo key is suffixed, so one caller prefix can label different queries against
	 * cfm_loanbill.
	 */
	public static DataSet getFinanceCostDataSet(String algoKey, QFilter filter, String selectField) {
		return QueryServiceHelper.queryDataSet(algoKey + "getFinanceDataSet", "cfm_loanbill", selectField,
				new QFilter[] { filter }, null);
	}

	/**
	 * Reads lease rent-plan rows and adds the creditor's bank category and internal org. It turns
	 * each row's principal into an outstanding balance and derives an annual rate from the row's
	 * interest amount. It also mutates the caller's currencys and currencyRow by adding lease
	 * currencies.
	 */
	public static DataSet getLeaseCostDataSet(FinCostRequest request, Set<Long> currencys, List<Object[]> currencyRow) {
		QFilter leaseFilter = request.getLeaseFilter();
		DataSet leaseDataSet = QueryServiceHelper.queryDataSet(request.getAlgoKey() + "getLeaseCostDataSet",
				"fl_leasecontractbill", SELECT_FIELDS_LEASE, leaseFilter.toArray(), null);
		
		DataSet[] copy = leaseDataSet.splitByFilter(new String[] { "true", "true" }, false);
		leaseDataSet = copy[0];
		Set<Long> creditorIds = new HashSet<>(16);
		for (Row row : copy[1]) {
			Long currency = row.getLong("currency");
			if (currencys.add(currency)) {
				currencyRow.add(new Object[] { currency });
			}
			// Every lease creditor is looked up as a financial institution, whereas for loans the
			// creditor type picks the table.
			creditorIds.add(row.getLong("creditor"));
		}
		QFilter qFilter = new QFilter("id", "in", creditorIds);
		// 关联金融机构获取银行大类，及其内部组织
		String select = "id,org.id as finorgid,bank_cate.id as bankcate,bank_cate.name as bankcatename";
		DataSet finOrgInfos = QueryServiceHelper.queryDataSet("getLeaseCostDataSet.getfinorginfo", "bd_finorginfo",
				select, qFilter.toArray(), null);
		// 关联金融机构获取内部组织
		String[] fieldNames = leaseDataSet.getRowMeta().getFieldNames();
		leaseDataSet = leaseDataSet.leftJoin(finOrgInfos).on("creditor", "id")
				.select(fieldNames, new String[] { "finorgid", "bankcate", "bankcatename" }).finish();
		leaseDataSet = leaseDataSet.addField(
				"case when finorgid is not null then finorgid  else 0 end",
				"creditorinnerorg");

		RowMeta rowMeta = leaseDataSet.getRowMeta();
		// 按支付日期排序，用合同金额减去之前各期本金得到每期的剩余本金
		int interestprincipleIndex = rowMeta.getFieldIndex("interestprinciple");
		// Each contract is handled on its own, with its rent-plan rows taken in ascending pay
		// date.
		DataSet[] splitGroupDataSet = leaseDataSet.splitByGroup(new String[] { "id" });
		DataSetBuilder builder = Algo.create("FinanceCostDataHelper.getLeaseCostDataSet").createDataSetBuilder(rowMeta);
		for (DataSet groupDataSet : splitGroupDataSet) {
			BigDecimal oneTotal = new BigDecimal(0);
			groupDataSet = groupDataSet.orderBy(new String[] { "paydate asc" });
			for (Row row : groupDataSet) {
				BigDecimal interestPrinciple = row.getBigDecimal("interestprinciple");
				Object[] data = RowUtil.toArray(row);
				
				// interestprinciple becomes the contract amount less the principal of earlier
				// rows; e.g. an amount of 1000 with principals 300, 300 and 400 gives 1000, 700
				// and 400. A null principal adds nothing to the running total.
				data[interestprincipleIndex] = row.getBigDecimal("drawamount").subtract(oneTotal);
				builder.append(data);
				if (interestPrinciple != null) {
					oneTotal = oneTotal.add(interestPrinciple);
				}
			}
		}
		leaseDataSet = builder.build();
		leaseDataSet = leaseDataSet.map(
				new MapFunction() {

					@Override
					public RowMeta getResultRowMeta() {
						return rowMeta;
					}

					@Override
					public Object[] map(Row row) {
						Object[] data = RowUtil.toArray(row);
						Date interestBeginDate = row.getDate("interestbegindate");
						Date interestEnddate = row.getDate("interestenddate");
						BigDecimal interestPrinciple = row.getBigDecimal("interestprinciple");
						BigDecimal intAmt = row.getBigDecimal("intamt");
						if (!EmptyUtil.isAnyoneEmpty(interestBeginDate, interestEnddate, interestPrinciple, intAmt)) {
							int interestrateIndex = rowMeta.getFieldIndex("interestrate", false);
							int daynum = DateUtils.getDiffDays(interestBeginDate, interestEnddate);
							// The rate uses a 360-day year: intamt times 360, divided by principal
							// times days to 4 places, then multiplied by Constants.ONE_HUNDRED.
							// For example, intamt 10, principal 1000 and 90 days give 0.0400
							// before that last step. Rows missing any input keep the 0.0 from the
							// select.
							BigDecimal interestRate = intAmt.multiply(new BigDecimal(360)).divide(interestPrinciple.multiply((new BigDecimal(daynum))), 4,BigDecimal.ROUND_HALF_UP).multiply(Constants.ONE_HUNDRED) ;
							data[interestrateIndex] = interestRate;
						}
						return data;
					}
				});
		// paydate served only the ordering above.
		return leaseDataSet.removeFields(new String[] { "paydate" });
	}

	/**
	 * Loan-bill filter: audited bills of the given orgs with non-equity products, interest
	 * starting by endDate, and cleardate after beginDate or null. Loan and sl types are always
	 * included, minus settlement-centre creditors unless containSettle is true. Bond is always
	 * included, and entrust and ec only when containCompany is true.
	 */
	public static QFilter getQFilter(List<Long> allorgids, Date beginDate, Date endDate, boolean containCompany,
			boolean containSettle) {
		// 增加组织范围、单据状态、非权益工具、融资期间等条件
		QFilter qFilter = new QFilter("org", "in", allorgids);
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("finproduct.equitytool", "=", Boolean.FALSE);
		qFilter.and("startintdate", "<=", DateUtils.getDataFormat(endDate, false));
		qFilter.and(new QFilter("cleardate", ">", DateUtils.getDataFormat(beginDate, true))
				.or(new QFilter("cleardate", "is null", null)));
		QFilter bankFilter = new QFilter("loantype", "in", Arrays.asList("loan", "sl"));
		// 是否包含内部往来 1 非结算中心不受影响 2 结算中心如果不包含内部往来则剔除结算中心融资方式为借款单据
		if (!containSettle){
			bankFilter.and("creditortype","!=","settlecenter");
		}
		QFilter companyFilter = new QFilter("loantype", "in", Arrays.asList("entrust", "ec"));
 		QFilter bondFilter = new QFilter("loantype", "=", "bond");
		QFilter loanTypeFilter = bankFilter.or(bondFilter);
		if (containCompany) {
			loanTypeFilter = loanTypeFilter.or(companyFilter);
		}
		return qFilter.and(loanTypeFilter);
	}
	/**
	 * Lease-contract filter: audited finlease contracts of the given orgs whose contractstatus is
	 * neither A nor B and whose start and end dates overlap the range.
	 */
	public static QFilter getLeaseQFilter(List<Long> allorgids, Date beginDate, Date endDate) {

		QFilter qFilter = new QFilter("org", "in", allorgids);
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("contractstatus", "not in", Arrays.asList("A", "B"));
		qFilter.and("loantype", "=", "finlease");
		qFilter.and("startdate", "<=", DateUtils.getDataFormat(endDate, false));
		qFilter.and("enddate", ">=", DateUtils.getDataFormat(beginDate, true));

		return qFilter;
	}

	/**
	 * Uses the same org, status and period conditions as getQFilter but without the equity-tool
	 * check, and keeps only sl bills whose creditor is not a settlement centre.
	 */
	public static QFilter getSlQFilter(List<Long> allorgids, Date beginDate, Date endDate){

		QFilter qFilter = new QFilter("org", "in", allorgids);
		qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		qFilter.and("startintdate", "<=", DateUtils.getDataFormat(endDate, false));
		qFilter.and(new QFilter("cleardate", ">", DateUtils.getDataFormat(beginDate, true))
				.or(new QFilter("cleardate", "is null", null)));
		QFilter slFilter = new QFilter("loantype", "=", "sl");
		// 筛掉结算中心提供融资方式为悉数贷款的数据
		slFilter.and("creditortype","!=","settlecenter");

		return qFilter.and(slFilter);
	}
}
