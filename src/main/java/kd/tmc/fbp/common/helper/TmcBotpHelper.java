/*
 * Wraps the bill-conversion (push and draw) services and the bill-tracker tables. It finds
 * upstream and downstream bills linked to a given bill, opens them or tracking views in the UI,
 * runs push and draw conversions, and writes or deletes link rows directly with SQL. Lookups go
 * through BFTrackerServiceHelper maps keyed by entity key and then load or query bills by the ids
 * found. Bulk variants walk link-down or link-up node trees and invert them into per-bill maps of
 * linked bill numbers and messages. Conversions choose a rule, call ConvertServiceHelper, and then
 * show, push, return or report the result. Relation writes resolve table ids from metadata and
 * delete then re-insert rows in the target entity's tracker and link tables, and in
 * T_BOTP_BillTracker in a separate transaction.
 */
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertReport;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.BFRow;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * botp转单辅助类
 */
public class TmcBotpHelper {

	/**
	 * Shared by every method; used only for info-level logging of tracker maps and the draw
	 * filter.
	 */
	private static Log logger = LogFactory.getLog(TmcBotpHelper.class);

	/**
	 * 单据追踪获取目标单,无过滤字段
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param targetEntity
	 *            目标单据实体 Key
	 * @return 目标单据
	 */
	public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity) {
		// A null property list makes getBillFromBotpMap load the whole bill instead of selected
		// fields.
		return getTargetBill(currEntity, currEntityId, targetEntity, null);
	}

	/**
	 * 单据追踪获取目标单
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param targetEntity
	 *            目标单据实体 Key
	 * @param targetProps
	 *            目标单据加载属性
	 * @return 目标单据
	 */
	public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity,
			String targetProps) {
		// The tracker returns a map from linked entity key to the linked bill ids. currEntityId
		// must be a Long at runtime, because the cast throws ClassCastException for an Integer or
		// String id.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
				new Long[] { (Long) currEntityId });
		// Only one bill is returned even when several bills of targetEntity are linked. It is null
		// when none are linked.
		return getBillFromBotpMap(targetEntity, targetProps, botpMap);
	}

	/**
	 * 单据追踪获取目标单主键id,无过滤字段
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param targetEntity
	 *            目标单据实体 Key
	 * @return 目标单据id
	 */
	public static Long[] getTargetBillIds(String currEntity, Object currEntityId, String targetEntity) {
		// Same tracker lookup as getTargetBill, but the ids are returned without loading any bill.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
				new Long[] { (Long) currEntityId });
		// A missing key means no bill of that entity is linked downstream.
		Set<Long> destIds = botpMap.get(targetEntity);
		// Returns null rather than an empty array when nothing is linked, so callers must
		// null-check. isExistsBotp does this through EmptyUtil.
		return destIds != null ? destIds.toArray(new Long[] {}) : null;
	}

	/**
	 * 单据追踪获取来源单主键id,无过滤字段
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param sourceEntity
	 *            来源单据实体 Key
	 * @return 来源单据id
	 */
	public static Long[] getSourceBillIds(String currEntity, Object currEntityId, String sourceEntity) {
		// Upstream counterpart of getTargetBillIds: the map is keyed by the entity keys of the
		// source bills.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(currEntity,
				new Long[] { (Long) currEntityId });
		Set<Long> sourceIds = botpMap.get(sourceEntity);
		// Null, not an empty array, when no source bill of sourceEntity exists.
		return sourceIds == null ? null : sourceIds.toArray(new Long[] {});
	}

	/**
	 * 单据追踪获取来源单,无过滤字段
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param sourceEntity
	 *            来源单据实体 Key
	 * @return 来源单据
	 */
	public static DynamicObject getSourceBill(String currEntity, Object currEntityId, String sourceEntity) {
		// Delegates with null properties, so the full source bill is loaded.
		return getSourceBill(currEntity, currEntityId, sourceEntity, null);
	}

	/**
	 * 单据追踪获取来源单
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param sourceEntity
	 *            来源单据实体 Key
	 * @param sourceProps
	 *            来源单据加载属性
	 * @return 来源单据
	 */
	public static DynamicObject getSourceBill(String currEntity, Object currEntityId, String sourceEntity, String sourceProps) {
		// The Long cast applies here too, so non-Long ids fail before the tracker is queried.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(currEntity,
				new Long[] { (Long) currEntityId });
		// Shares the single-bill selection rule of getTargetBill: the first id yielded by the set.
		return getBillFromBotpMap(sourceEntity, sourceProps, botpMap);
	}
	
	/** 
	 * 根据账单追踪关系 botpMap获取单据
	 */
	private static DynamicObject getBillFromBotpMap(String entityName, String selectProps, Map<String, HashSet<Long>> map) {
		// Stays null when the map has no ids for entityName, and that null is returned as is.
		DynamicObject bill = null;
		HashSet<Long> billIds = map.get(entityName);
		if(EmptyUtil.isNoEmpty(billIds)) {
			// The ids come from a HashSet, so when several bills are linked, the one chosen is
			// whichever the iterator yields first. HashSet iteration has no defined order.
			Long id = billIds.iterator().next();
			// A non-empty property list loads only those fields; otherwise the full bill is
			// loaded.
			if(EmptyUtil.isNoEmpty(selectProps)) {
				bill = TmcDataServiceHelper.loadSingle(id, entityName, selectProps);
			} else {
				bill = TmcDataServiceHelper.loadSingle(id, entityName);
			}
		}		
		return bill;
	}

	/**
	 * Two-argument form that always loads the full bill.
	 */
	private static DynamicObject getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map) {
		return getBillFromBotpMap(entityName, null, map);
	}

	/**
	 * 追踪链关联打开
	 * 
	 * @param entitynumber
	 * @param primaryKeyValue
	 * @param opeat
	 * @param iFormView
	 */
	@SuppressWarnings("unchecked")
	public static void showParamter(String entitynumber, Long primaryKeyValue, String opeat, IFormView iFormView) {
		// Builds the platform tracking form (botp_lookuptracker), opened in a new main tab, that
		// draws the link graph from serialized nodes.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_lookuptracker");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// A one-element set, used only to build the Long[] the tracker API expects.
		HashSet<Long> subEntryIds = new HashSet<>();
		subEntryIds.add(primaryKeyValue);
		String linkNodesJson = null;
		List<?> nodes = null;
		// Only the exact string "lookdown" loads downstream nodes; any other value loads upstream
		// nodes. A null opeat throws NullPointerException here.
		if (opeat.equals("lookdown")) {
			nodes = BFTrackerServiceHelper.loadLinkDownNodes(entitynumber, "",
					subEntryIds.toArray(new Long[subEntryIds.size()]));
		} else {
			nodes = BFTrackerServiceHelper.loadLinkUpNodes(entitynumber, "",
					subEntryIds.toArray(new Long[subEntryIds.size()]));
		}
		// With no linked nodes, the user gets a tip and no form opens.
		if (nodes.isEmpty()) {
			iFormView.showTipNotification(
					ResManager.loadKDString("没有关联数据。", "TmcBotpHelper_0", "tmc-fbp-common", new Object[0]));
			return;
		}
		// The node list is serialized to Base64 so it fits in the form's custom parameters under
		// "linknodes".
		linkNodesJson = SerializationUtils.serializeToBase64(nodes);
		// The tracking form reads both "linknodes" and "lookuptype", so the direction string is
		// passed through unchanged.
		showParameter.getCustomParams().put("linknodes", linkNodesJson);
		showParameter.getCustomParams().put("lookuptype", opeat);
		iFormView.showForm(showParameter);
	}

	/**
	 * 追踪关联列表打开
	 *
	 * @param billTuple
	 * @param iFormView
	 */
	public static void showTrackParameter(List<Tuple<String, List<Long>>> billTuple, IFormView iFormView) {
		// Null or empty input shows the same "no related data" tip as showParamter and opens
		// nothing.
		if (CollectionUtils.isEmpty(billTuple)) {
			iFormView.showTipNotification(
					ResManager.loadKDString("没有关联数据。", "TmcBotpHelper_0", "tmc-fbp-common", new Object[0]));
			return;
		}

		for (Tuple<String, List<Long>> tuple : billTuple) {
			String entityNumber = tuple.item1;
			List<Long> billIds = tuple.item2;
			// A group with exactly one id opens that bill directly. Any other count opens a
			// filtered list of that entity, so each tuple opens one tab.
			if (billIds.size() == 1) {
				BillShowParameter showParameter = createBillShowParameter(entityNumber, billIds.get(0));
				if (showParameter != null) {
					iFormView.showForm(showParameter);
				}
			} else {
				// The ids are copied into a HashSet, so duplicate ids in the tuple collapse before
				// the filter is built.
				ListShowParameter showParameter = createShowParameter(entityNumber, new HashSet<>(billIds));
				if (showParameter != null) {
					iFormView.showForm(showParameter);
				}
			}
		}
	}

	/**
	 * 创建弹窗参数
	 *
	 * @param entityNumber
	 * @param billId
	 * @return
	 */
	private static BillShowParameter createBillShowParameter(String entityNumber, Long billId) {
		// Builds a view-only bill form in the "tabbills" tab target, with rights and license
		// checks bypassed through setHasRight and the isIgnoreLicense flag.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entityNumber);
		showParameter.setPkId(billId);
		// isIgnoreLicense is stored as a Boolean, while isFromTrack is stored as the string
		// "true". Readers of these params must expect those exact types.
		showParameter.getCustomParams().put("isIgnoreLicense", true);
		showParameter.getCustomParams().put("isFromTrack", "true");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("tabbills");
		showParameter.setShowTitle(false);
		// The entity metadata supplies the tab caption, so an unknown entity number fails here
		// before any form opens.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		showParameter.setCaption(mainType.getDisplayName().toString());
		// Opened in VIEW status, so the linked bill cannot be edited from this tab.
		showParameter.setStatusValue(OperationStatus.VIEW.getValue());
		showParameter.setHasRight(true);
		return showParameter;
	}

	@SuppressWarnings("unchecked")
	private static ListShowParameter createShowParameter(String entityNumber, HashSet<Long> billIds) {
		// For one id the filter is id = value; for several it is id IN (...). For example, {5}
		// gives id = 5 and {5,7} gives id IN (5,7).
		QFilter qFilter = null;
		if (billIds.size() == 1) {
			qFilter = new QFilter("id", QCP.equals, billIds.iterator().next());
		} else {
			qFilter = new QFilter("id", QCP.in, billIds.toArray(new Long[billIds.size()]));
		}
		ListShowParameter showParameter = new ListShowParameter();
		// The list form is the platform tracker list, with the real entity set as billFormId, so
		// the list shows that entity's rows.
		showParameter.setFormId("botp_trackerlist");
		showParameter.setBillFormId(entityNumber);
		showParameter.setIsolationOrg(false);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("tabbills");
		showParameter.setShowTitle(false);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		showParameter.setCaption(mainType.getDisplayName().toString());
		showParameter.getCustomParams().put("isFromTrack", "true");
		showParameter.getListFilterParameter().setFilter(qFilter);
		// Attaches the platform tracker-list plugin to the list form.
		showParameter.addCustPlugin("kd.bos.form.plugin.botp.LookUpTrackerList");
		showParameter.setHasRight(true);
		return showParameter;
	}

	/**
	 * 关联单据查询打开
	 * 
	 * @param entitynumber
	 * @param primaryKeyValue
	 * @param iFormView
	 */
	@SuppressWarnings("unchecked")
	public static void showBillParamter(String entitynumber, Long primaryKeyValue, IFormView iFormView,
			String targetBill) {
		// Looks only at downstream links of the one given bill.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(entitynumber,
				new Long[] { primaryKeyValue });
		Long targetBillId = 0L;
		// The labeled block lets the match inside the entry loop leave both the loop and the null
		// checks in a single break.
		out: {
			if (botpMap != null && !CollectionUtils.isEmpty(botpMap)) {
				for (Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
					if(StringUtils.equals(entry.getKey(), targetBill)) {
						// Takes the first id of the matching entity's set; with several linked
						// bills, which one is unspecified.
						targetBillId = entry.getValue().iterator().next();
						break out;
					}
				}
			}
		}
		// 0 is the "not found" sentinel, so a real bill id of 0 would also be treated as no link.
		if (targetBillId == 0) {
			iFormView.showTipNotification(
					ResManager.loadKDString("没有关联数据", "CfmBotpHelper_0", "tmc-cfm-common", new Object[0]));
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(targetBill);
		showParameter.setPkId(targetBillId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Unlike the track views, this opens the target bill in EDIT status.
		showParameter.setStatus(OperationStatus.EDIT);
		iFormView.showForm(showParameter);
	}

	/**
	 * 转换校验
	 * 
	 * @param view
	 * @param soureEntity
	 * @param targetEntity
	 * @param isMultiSelect
	 *            是否可多选
	 * @param filter
	 *            下推弹出框的过滤条件
	 * @param closeCallBack
	 *            关闭回调
	 */
	@SuppressWarnings("unchecked")
	public static void doBeforeDraw(IFormView view, String soureEntity, String targetEntity, Boolean isMultiSelect,
			QFilter filter, CloseCallBack closeCallBack) {
		// Uses the source entity number as its own list layout and, through the seven-argument
		// overload, enables the main-org permission filter.
		doBeforeDraw(view, soureEntity, soureEntity, targetEntity, isMultiSelect, filter, closeCallBack);
	}

	/**
	 * Checks the conversion rules and the platform's pre-draw checks, then opens a list of audited
	 * source bills. The user picks from this list, and the close callback receives the selection.
	 */
	@SuppressWarnings("unchecked")
	public static void doBeforeDraw(IFormView view, String soureEntity, String srcLayoutFormId, String targetEntity,
			Boolean isMultiSelect, QFilter filter, CloseCallBack closeCallBack, boolean isMainOrgPermFilter) {
		// 是否存在转换规则
		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(soureEntity, targetEntity);
		// Stops with a tip when no rule links the two entities. getRule needs at least one rule,
		// so this check must come first.
		if (EmptyUtil.isEmpty(rules)) {
			view.showTipNotification(ResManager.loadKDString("没有有效的转换规则,请联系管理员配置。", "TmcBotpHelper_1",
					"tmc-fbp-common", new Object[0]));
			return;
		}
		// 默认转换规则
		String ruleId = getRule(soureEntity, targetEntity);
		// 策略校验
		BeforeDrawArgs args = new BeforeDrawArgs();
		// The target page id tells the conversion service which open target form the draw belongs
		// to.
		args.setSourceEntityNumber(soureEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setTargetPageId(view.getPageId());
		args.setRuleId(ruleId);
		// beforeDraw returns a draw filter, the entries to select and the source main org. These
		// drive the list built below.
		BeforeDrawOpResult result = (BeforeDrawOpResult) ConvertServiceHelper.beforeDraw(args);
		if (!result.isSuccess()) {
			StringBuilder sBuilder = new StringBuilder();
			// With no reports, the service's single message is shown. Otherwise each report is
			// appended with a "; " separator, for example "r1; r2; ".
			if (result.getReports().size() == 0) {
				sBuilder.append(result.getMessage());
			} else {
				for (ConvertReport report : result.getReports()) {
					sBuilder.append(report).append("; ");
				}
			}
			view.showErrorNotification(sBuilder.toString());
		} else {
			String drawFilter = result.getDrawFilter();
			// The list is built on srcLayoutFormId, which may differ from the source entity number
			// when a layout variant is used.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(srcLayoutFormId, isMultiSelect);
			// The base filter admits only bills whose billstatus equals the audited value. Every
			// other condition below is ANDed onto it.
			QFilter qFilter = new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue());
			// Restricts the list to orgs the current user may use. The org field defaults to "org"
			// unless the source entity's metadata names a main-org field.
			if(isMainOrgPermFilter) {
				String mianOrgFieldName = "org";
				MainEntityType soureEntityType = MetadataServiceHelper.getDataEntityType(soureEntity);
				String mainOrg = soureEntityType.getMainOrg();

				if (!EmptyUtil.isEmpty(mainOrg)) {
					mianOrgFieldName = mainOrg;
				}
	            // The user id from the request context and the app id of the calling form select
	            // the authorized org list.
	            Long userPK = Long.valueOf(RequestContext.get().getUserId());
	            String appId = view.getFormShowParameter().getAppId();
	            List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK,appId,soureEntity,"47150e89000000ac");
	            // The authorized org ids become an IN condition on the main-org field.
	            qFilter.and(new QFilter(mianOrgFieldName,QCP.in,orgIdSet));
                
            }
			// The draw filter arrives as a serialized string and is ANDed only when it parses to a
			// non-null filter.
			if (EmptyUtil.isNoEmpty(drawFilter)) {
				QFilter fi = QFilter.fromSerializedString(drawFilter);
				if (fi != null)
					qFilter.and(fi);
			}
			// The caller's own filter is ANDed last, so it can only narrow the list further.
			if (filter != null) {
				qFilter.and(filter);
			}
			// The combined filter is set once, after every condition has been ANDed.
			showParameter.getListFilterParameter().setFilter(qFilter);
			logger.info("选单的过滤条件:" + qFilter.toString());
			// 选中分录设置
			if (result.getDrawSelectedEntity().size() > 0) {
				// When the service names several entries, the last one becomes the list's
				// selection entity, and row merging is turned off.
				String selectEntity = result.getDrawSelectedEntity().get(result.getDrawSelectedEntity().size() - 1);
				showParameter.getListFilterParameter().setSelectEntity(selectEntity);
				showParameter.getCustomParams().put("ismergerows", false);
			}
			// The list is org-isolated only when the conversion reports a source main org.
			// Otherwise isolation is switched off.
			if (result.getSrcMainOrgId() != null) {
				showParameter.setIsolationOrg(true);
				showParameter.setUseOrgId(result.getSrcMainOrgId());
			} else {
				showParameter.setIsolationOrg(false);
			}
			// The callback is attached just before showing, so the caller gets the list's result
			// when it closes.
			showParameter.setCloseCallBack(closeCallBack);
			view.showForm(showParameter);
		}
	}

	/**
	 * Defaults isMainOrgPermFilter to true, so callers of this overload always get the org
	 * permission condition.
	 */
	@SuppressWarnings("unchecked")
	public static void doBeforeDraw(IFormView view, String soureEntity, String srcLayoutFormId, String targetEntity,
			Boolean isMultiSelect, QFilter filter, CloseCallBack closeCallBack) {
		doBeforeDraw(view, soureEntity, srcLayoutFormId, targetEntity, isMultiSelect, filter, closeCallBack, true);
	}

	/**
	 * 执行转换
	 * 
	 * @param view
	 * @param soureEntity
	 * @param targetEntity
	 * @param rows
	 */
	public static void doDraw(IFormView view, String soureEntity, String targetEntity, ListSelectedRowCollection rows) {
		// The main-org field of the target entity defaults to "org" and is replaced by the
		// metadata's main-org name when one is declared. It is used below to number the new bill.
		String mianOrgFieldName = "org";
		MainEntityType tagEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
		String mainOrg = tagEntityType.getMainOrg();

		if (!EmptyUtil.isEmpty(mainOrg)) {
			mianOrgFieldName = mainOrg;
		}
		// Uses the same rule selection as doBeforeDraw, so draw and pre-draw agree on the rule.
		String ruleId = getRule(soureEntity, targetEntity);
		DrawArgs args = new DrawArgs();
		args.setSourceEntityNumber(soureEntity);
		args.setTargetEntityNumber(targetEntity);
		// The selected list rows are copied into the draw arguments as they are.
		args.getSelectedRows().addAll(rows);
		args.setTargetPageId(view.getPageId());
		args.setRuleId(ruleId);
		args.setBuildConvReport(true);
		ConvertOperationResult result = ConvertServiceHelper.draw(args);
		// Success also requires at least one cached target page. Any other outcome falls through
		// to the conversion report.
		if (result.isSuccess() && result.getCachePageIds().size() != 0) {
			// 转换成功
			IBillView billView = ((IBillView) view.getView(view.getPageId()));
			// Reference data for the target objects is loaded through
			// BusinessDataReader.loadRefence.
			IRefrencedataProvider refProvider = BusinessDataReader::loadRefence;
			// Target objects are built with the current bill model's entity type, so the target
			// entity must match the open form's model.
			List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
					billView.getModel().getDataEntityType());
			// Only the first target object is used; further targets produced by the draw are
			// ignored.
			DynamicObject dataEntity = dataEntitys.get(0);
			// 获取单据编号
			String tagBillno = dataEntity.getString("billno");
			// A bill number is generated only when billno is blank and the main org is set. The
			// org's primary key is passed to the code rule.
			if (EmptyUtil.isEmpty(tagBillno) && EmptyUtil.isNoEmpty(dataEntity.getDynamicObject(mianOrgFieldName))) {
				String codeNumber = CodeRuleHelper.generateNumber(dataEntity.getDataEntityType().getName(), dataEntity,
						dataEntity.getDynamicObject(mianOrgFieldName).getPkValue().toString(), "");
				dataEntity.set("billno", codeNumber);
			}
			((IBillModel)billView.getModel()).push(dataEntity);
			// The model has already received the drawn data, so the view is refreshed and the
			// action sent to the client in that order.
			billView.updateView();
			view.sendFormAction(billView);
			// The conversion result is released after the data has been pushed into the model.
			result.release(refProvider,
					billView.getModel().getDataEntityType());
		} else {
			// A failed draw, or one with no cached pages, shows the platform conversion report.
			Push.showReport(view, args, result);
		}
	}

	/**
	 * Picks the rule flagged as default, or else the first loaded rule. It relies on at least one
	 * rule existing, since rules.get(0) throws on an empty list.
	 */
	private static String getRule(String soureEntity, String targetEntity) {
		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(soureEntity, targetEntity);
		String ruleId = "";
		// The loop stops at the first default rule, so if several are flagged, list order decides.
		for (ConvertRuleElement rule : rules) {
			if (rule.isDefRule()) {
				ruleId = rule.getId();
				break;
			}
		}
		// No default rule found means the empty-string id is replaced by the first rule's id.
		if (EmptyUtil.isEmpty(ruleId)) {
			ruleId = rules.get(0).getId();
		}
		return ruleId;
	}

	/**
	 * 追单
	 * 
	 * @param view
	 * @param srcBillId
	 * @param srcEntityNumber
	 * @param targetEntityNumber
	 * @param srcLayoutFormId
	 * @param targetLayoutFormId
	 */
	public static void doPush(IFormView view, Long srcBillId, String srcEntityNumber, String targetEntityNumber,
			String srcLayoutFormId, String targetLayoutFormId) {
		// Wraps the single id in an immutable singleton list and delegates to the list overload.
		TmcBotpHelper.doPush(view, Collections.singletonList(srcBillId), srcEntityNumber, targetEntityNumber,
				srcLayoutFormId, targetLayoutFormId);
	}

	/**
	 * 追单
	 * 
	 * @param view
	 * @param srcBillIds
	 * @param srcEntityNumber
	 * @param targetEntityNumber
	 * @param srcLayoutFormId
	 * @param targetLayoutFormId
	 */
	@SuppressWarnings("unchecked")
	public static void doPush(IFormView view, List<Long> srcBillIds, String srcEntityNumber, String targetEntityNumber,
			String srcLayoutFormId, String targetLayoutFormId) {
		// Each source id becomes a list row with only its primary key set, so the push converts
		// whole bills.
		List<ListSelectedRow> selectedRows = new ArrayList<>(srcBillIds.size());
		for (Long id : srcBillIds) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(id);
			selectedRows.add(row);
		}
		PushArgs pushArgs = new PushArgs();
		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(srcEntityNumber, targetEntityNumber);
		// Shows a tip and returns before any push when no rule exists between the two entities.
		if (EmptyUtil.isEmpty(rules)) {
			view.showTipNotification(ResManager.loadKDString("没有有效的转换规则,请联系管理员配置。", "TmcBotpHelper_1",
					"tmc-fbp-common", new Object[0]));
			return;
		}
		// There is no break, so when several rules match the source layout, the last one wins.
		// When none match, no rule id is set on the push arguments. A null srcLayoutFormId throws
		// here.
		for (ConvertRuleElement rule : rules) {
			String sourceLayout = rule.getLinkEntityPolicy().getSourceLayout();
			if (srcLayoutFormId.equals(sourceLayout))
				pushArgs.setRuleId(rule.getId());
		}
		pushArgs.setSourceEntityNumber(srcEntityNumber);
		pushArgs.setTargetEntityNumber(targetEntityNumber);
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);
		// Success needs at least one cached page id; otherwise the failure report is shown.
		if (convertResult.isSuccess() && convertResult.getCachePageIds().size() != 0) {
			// Only a push yielding exactly one target page is opened. More pages produce a tip and
			// nothing opens.
			if (convertResult.getCachePageIds().size() == 1) {
				convertResult.setTargetBillFormId(targetLayoutFormId);
				showTargetBill(view, pushArgs, convertResult, false);
			} else {
				view.showTipNotification(ResManager.loadKDString("不支持一次下推生成多张目标单。", "TmcBotpHelper_2",
						"tmc-fbp-common", new Object[0]));
			}
		} else {
			// Uses this class's showReport, not Push.showReport as doDraw does.
			showReport(view, pushArgs, convertResult);
		}
	}

	/**
	 * 显示目标单据
	 * 
	 * @param view
	 * @param pushArgs
	 * @param convertResult
	 * @param showReport
	 */
	@SuppressWarnings("unchecked")
	public static void showTargetBill(IFormView view, PushArgs pushArgs, ConvertOperationResult convertResult,
			boolean showReport) {
		// Opens the pushed target bill in a new main tab. The target entity's metadata decides
		// between a base-data form and a bill form.
		BillShowParameter showParameter = null;
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
		boolean isBasedata = mainType instanceof BasedataEntityType;
		// BaseShowParameter is used for base-data targets, so the declared BillShowParameter type
		// holds either subclass.
		showParameter = isBasedata ? new BaseShowParameter() : new BillShowParameter();
		showParameter.setFormId(convertResult.loadTargetLayoutFormId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// With no saved target ids, the form opens in ADDNEW status from the first cached page.
		// Otherwise the first saved target id opens in EDIT status.
		if (convertResult.getTargetBillIds().isEmpty()) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setCachePageId(convertResult.getCachePageIds().get(0));
		} else {
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setPkId(convertResult.getTargetBillIds().iterator().next());
		}
		// Rights and license checks are bypassed for the opened target, and the platform
		// convert-tracker plugin is attached.
		showParameter.setHasRight(true);
		showParameter.getCustomParams().put("isIgnoreLicense", true);
		showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
		showParameter.getCustomParams().put("showreport", String.valueOf(showReport));
		showParameter.getCustomParams().put("botptag_of_datasource", "true");
		if (StringUtils.isNotBlank(pushArgs.getAppId())) {
			showParameter.getCustomParams().put("checkRightAppId", pushArgs.getAppId());
		}
		// The whole conversion result is serialized to JSON and stored in this view's page cache
		// under "ConvertOperationResult" before the form is shown.
		String resultJson = SerializationUtils.toJsonString(convertResult);
		IPageCache pageCache = view.getService(IPageCache.class);
		pageCache.put("ConvertOperationResult", resultJson);
		view.showForm(showParameter);
	}

	/**
	 * Shows a conversion failure. When there are no per-bill reports, only the result's message
	 * appears as an error; otherwise a modal report form opens.
	 */
	public static void showReport(IFormView view, AbstractConvertServiceArgs convertArgs,
			ConvertOperationResult convertResult) {
		// An empty bill-report list means there is nothing to tabulate, so the message alone is
		// shown.
		if (convertResult.getBillReports().isEmpty()) {
			view.showErrorNotification(convertResult.getMessage());
		} else {
			// 显示转换报告
			String resultJson = SerializationUtils.toJsonString(convertResult);
			IPageCache pageCache = view.getService(IPageCache.class);
			pageCache.put("ConvertOperationResult", resultJson);
			// The report form is a modal 850 by 410, titled, and reads the cached result through
			// the page id passed below.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("botp_convertreport");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getOpenStyle().setInlineStyleCss(new StyleCss());
			showParameter.getOpenStyle().getInlineStyleCss().setHeight("410");
			showParameter.getOpenStyle().getInlineStyleCss().setWidth("850");
			showParameter.setShowTitle(true);
			// convertresultpageid points the report form at this view's page cache, where the
			// result was just stored, and releaseresult is passed as "true".
			showParameter.getCustomParams().put("convertresultpageid", view.getPageId());
			showParameter.getCustomParams().put("targetentitynumber", convertArgs.getTargetEntityNumber());
			showParameter.getCustomParams().put("releaseresult", String.valueOf(true));
			view.showForm(showParameter);
		}
	}

	/**
	 * 单据下推
	 * 
	 * @param info
	 * @param TargetEntity
	 * @return
	 */
	public static DynamicObject[] push(DynamicObject info, String TargetEntity) {
		// Pushes one bill with the platform's rule choice and returns the target objects without
		// opening any form.
		String sourceEntity = info.getDataEntityType().getName();
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(info.getPkValue());
		selectedRows.add(row);
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(TargetEntity);
		args.setSelectedRows(selectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		// Anonymous provider that fills reference data through
		// BusinessDataServiceHelper.loadRefence. The other overloads use a method reference for
		// the same call.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		// On success, the targets are typed by the target entity's metadata. They are returned
		// unsaved as loaded from the result.
		if (result.isSuccess()) {
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(TargetEntity);
			List<DynamicObject> dataResults = result.loadTargetDataObjects(refDataProvider, mainType);
			return dataResults.toArray(new DynamicObject[dataResults.size()]);
		} else {
			// Any failure is raised as a TmcBizException carrying the conversion message, so
			// callers must handle the exception rather than a null.
			throw new TmcBizException(TmcErrorCode.COMMON, result.getMessage());
		}
	}

	/**
	 * 下推转换
	 * 
	 * @param info
	 * @param TargetEntity
	 * @param srcLayoutFormId
	 * @return
	 */
	public static DynamicObject[] push(DynamicObject info, String TargetEntity, String srcLayoutFormId) {
		// Same as the two-argument push, but it chooses the rule whose source layout equals
		// srcLayoutFormId.
		String sourceEntity = info.getDataEntityType().getName();
		List<ListSelectedRow> selectedRows = new ArrayList<>();
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(info.getPkValue());
		selectedRows.add(row);
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(TargetEntity);
		List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceEntity, TargetEntity);
		// Unlike doPush, this loop breaks, so the first matching rule is used. With no match, the
		// rule id stays unset.
		for (ConvertRuleElement rule : rules) {
			String sourceLayout = rule.getLinkEntityPolicy().getSourceLayout();
			if (srcLayoutFormId.equals(sourceLayout)) {
				args.setRuleId(rule.getId());
				break;
			}
		}
		args.setSelectedRows(selectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		if (result.isSuccess()) {
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(TargetEntity);
			List<DynamicObject> dataResults = result.loadTargetDataObjects(refDataProvider, mainType);
			return dataResults.toArray(new DynamicObject[dataResults.size()]);
		} else {
			throw new TmcBizException(TmcErrorCode.COMMON, result.getMessage());
		}
	}

	/**
	 * 批量下推
	 * 
	 * @param srcPkIds
	 * @param sourceEntity
	 * @param targetEntity
	 * @return
	 */
	public static DynamicObject[] batchPush(Object[] srcPkIds, String sourceEntity, String targetEntity) {
		// Pushes every given primary key in one call with the platform's rule choice. The result
		// may hold several target objects.
		List<ListSelectedRow> selectedRows = new ArrayList<>(srcPkIds.length);
		for (Object info : srcPkIds) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(info);
			selectedRows.add(row);
		}
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setSelectedRows(selectedRows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
		if (result.isSuccess()) {
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
			List<DynamicObject> dataResults = result.loadTargetDataObjects(refDataProvider, mainType);
			return dataResults.toArray(new DynamicObject[dataResults.size()]);
		} else {
			throw new TmcBizException(TmcErrorCode.COMMON, result.getMessage());
		}
	}

	/**
	 * 保存关联关系
	 * 
	 * @param sourceBill
	 * @param targetBill
	 */
	public static void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
		// Reads the entity keys and primary keys from the two bills. Both primary keys must be
		// Long values for the casts to succeed.
		String sourceKey = sourceBill.getDataEntityType().getName();
		Long sourcePk = (Long) sourceBill.getPkValue();
		String targetKey = targetBill.getDataEntityType().getName();
		Long targetPk = (Long) targetBill.getPkValue();
		saveRelation(sourceKey, sourcePk, targetKey, targetPk);
	}

	/**
	 * 保存关联关系
	 * 
	 * @param sourceEntityKey
	 *            源对象Key
	 * @param sourcePk
	 *            源单主键
	 * @param targetEntityKey
	 *            目标对象Key
	 * @param targetPk
	 *            目标单主键
	 */
	public static void saveRelation(String sourceEntityKey, Long sourcePk, String targetEntityKey, Long targetPk) {
		// Table ids come from T_META_EntityInfo. An unknown entity key fails in
		// getTableIdByEntityKey before anything is written.
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>();
		// Each relation row gets a new global id, and the row is written through the shared
		// private saveRelation.
		long pk = DBServiceHelper.genGlobalLongId();
		BFRow row = new BFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
		rows.add(row);
		saveRelation(rows, targetEntityKey);
	}

	/**
	 * 批量新增关联关系
	 * 
	 * @param sourceEntityKey
	 *            源单据标识
	 * @param targetEntityKey
	 *            目标单据标识
	 * @param srcTarIds
	 *            源单及目标单主键id
	 */
	public static void batchSaveRelation(String sourceEntityKey, String targetEntityKey,
			List<Pair<Long, Long>> srcTarIds) {
		// Resolves both table ids once, then builds one row per source/target pair that is not
		// already linked.
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(srcTarIds.size());
		for (Pair<Long, Long> srcTarId : srcTarIds) {
			// Each pair costs one tracker query through isExistsBotp. For example, with pairs
			// (1,10) and (1,11) where 1 to 10 exists, only (1,11) is written.
			if (isExistsBotp(sourceEntityKey, srcTarId.getLeft(), targetEntityKey, srcTarId.getRight())) {
				continue;
			}
			long pk = DBServiceHelper.genGlobalLongId();
			// getKey and getValue return the same elements as getLeft and getRight used in the
			// check above.
			BFRow row = new BFRow(pk, srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
			rows.add(row);
		}
		if (EmptyUtil.isNoEmpty(rows)) {
			saveRelation(rows, targetEntityKey);
		}
	}

	/**
	 * 批量新增关联关系
	 * 
	 * @param sourceEntityKey
	 *            源单据标识
	 * @param targetEntityKey
	 *            目标单据标识
	 * @param srcTarIds
	 *            源单及目标单主键id
	 * @param relateType
	 *            源单与目标单关联类型 up，down
	 */
	public static void batchSaveRelation(String sourceEntityKey, String targetEntityKey,
			List<Pair<Long, Long>> srcTarIds, String relateType) {
		// Same as the three-argument form, except that existing links are skipped only when
		// relateType is "down".
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(srcTarIds.size());
		for (Pair<Long, Long> srcTarId : srcTarIds) {
			if (isExistsBotp(sourceEntityKey, srcTarId.getLeft(), targetEntityKey, srcTarId.getRight())) {
				// For any other relateType, including null, an existing pair is written again.
				// saveBizRelation and saveSysRelation delete matching rows before inserting, so
				// the pair is replaced rather than duplicated.
				if ("down".equals(relateType)) {
					continue;
				}
			}
			long pk = DBServiceHelper.genGlobalLongId();
			BFRow row = new BFRow(pk, srcTarId.getKey(), sourceTableId, targetTableId, srcTarId.getValue());
			rows.add(row);
		}
		if (EmptyUtil.isNoEmpty(rows)) {
			saveRelation(rows, targetEntityKey);
		}
	}

	/**
	 * 新增关联关系
	 * 
	 * @param sourceEntityKey
	 *            源单据标识
	 * @param sourcePks
	 *            源单主键id
	 * @param targetEntityKey
	 *            目标单据标识
	 * @param targetPk
	 *            目标单主键id
	 */
	public static void saveRelation(String sourceEntityKey, Collection<Long> sourcePks, String targetEntityKey,
			Long targetPk) {
		// Links several source bills to one target bill, one row per source id. Existing links are
		// not checked first; the delete-before-insert in the writers keeps each pair single.
		Long sourceTableId = getTableIdByEntityKey(sourceEntityKey);
		Long targetTableId = getTableIdByEntityKey(targetEntityKey);
		List<BFRow> rows = new ArrayList<>(sourcePks.size());
		for (Long sourcePk : sourcePks) {
			long pk = DBServiceHelper.genGlobalLongId();
			BFRow row = new BFRow(pk, sourcePk, sourceTableId, targetTableId, targetPk);
			rows.add(row);
		}
		saveRelation(rows, targetEntityKey);
	}

	/**
	 * 保存关联关系
	 * 
	 * @param rows
	 * @param targetEntityKey
	 */
	private static void saveRelation(List<BFRow> rows, String targetEntityKey) {
		// Writes the rows into the target entity's link set: its tracker table and the table of
		// its first link item. When the link set has no items, nothing is written at all.
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(targetEntityKey);
		String tc = linkSet.getTrackerTable();
		String lk = null;
		List<LinkSetItemElement> items = linkSet.getItems();
		// Both the business tables and T_BOTP_BillTracker are written only inside this branch.
		if (items != null && items.size() > 0) {
			lk = items.get(0).getTableName();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntityKey);
			// The business tables default to the TMC route unless the target entity declares its
			// own DB route key.
			DBRoute dbRoute = DBRouteConst.TMC;
            if(EmptyUtil.isNoEmpty(entityType.getDBRouteKey())) {
            	dbRoute = DBRoute.of(entityType.getDBRouteKey());
            }
			// Business rows are written in whatever transaction the caller holds.
			saveBizRelation(rows, tc, lk, dbRoute);
			// The system tracker rows are written inside a TX.requiresNew handle, in a transaction
			// of their own apart from the caller's. The handle is closed by try-with-resources.
			try (TXHandle h = TX.requiresNew()) {
				saveSysRelation(rows);
			}
		}

	}
	
	/**
	 * 删除单据关联关系
	 * @param destEntityKey 目标单据标识
	 * @param FSBillId  源单主键
	 * @param FTBILLIDs 目标单主键id
	 */
	public static void deleteRation(String destEntityKey, Long FSBillId,Long [] FTBILLIDs) {
		// Deletes each target id in turn. Every iteration repeats the table-id lookup and opens
		// its own new transaction for the system tracker delete.
		for (Long FTBILLID : FTBILLIDs) {
			deleteRation(destEntityKey, FSBillId, FTBILLID);
		}
	}
	
	/**
	 * 删除单据关联关系
	 * @param destEntityKey 目标单据标识
	 * @param FSBillId  源单主键
	 * @param FTBILLID 目标单主键id
	 */
	public static  void deleteRation(String destEntityKey,Long FSBillId, Long FTBILLID) {
		
		// 查找目标单TableID
		String sSQL = "select ftableid from t_meta_entityinfo where fentitykey = ?";
		// Stays 0 when the entity key has no metadata row, and the deletes below then filter on
		// table id 0.
		Long FTTableId = 0L;
		// Reads the target's table id from the metadata route with an algo data set, which
		// try-with-resources closes.
		try (DataSet ds = DB.queryDataSet("loanEntity", DBRoute.meta, sSQL, new Object[]{destEntityKey})) {
			if(ds.hasNext()) {
				Row row = ds.next();
				FTTableId = row.getLong("ftableid");
			}
		}
		
		// 删除数据
		deleteLkRation(destEntityKey,FTTableId,FSBillId,FTBILLID);
		// The business link rows are deleted first in the caller's transaction. T_BOTP_BillTracker
		// is then cleared in a new transaction.
		try (TXHandle tx = TX.requiresNew()) {
			
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("delete from T_BOTP_BillTracker");
			sBuilder.append(" where FSBillId= ? and FTBillId= ? and FTTableId = ?");
			
			// The system tracker lives on the basedata route and is matched by source bill, target
			// bill and target table.
			DB.execute(DBRoute.basedata, sBuilder.toString(),
					new Object[]{FSBillId,FTBILLID,FTTableId});
		}
		
	}
	
	/**
	 * 删除关联关系
	 * @param dEntityKey 目标单据实体标识
	 * @param FTTableId  目标单TableId
	 * @param FSBillId 源单主键
	 * @param FTBILLID 目标单主键id
	 */
	private static void deleteLkRation(String dEntityKey, Long FTTableId, Long FSBillId, Long FTBILLID) {
		// Chooses the same route as saveRelation: TMC unless the entity declares a DB route key.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(dEntityKey);
		DBRoute dbRoute = DBRouteConst.TMC;
        if(EmptyUtil.isNoEmpty(entityType.getDBRouteKey())) {
        	dbRoute = new DBRoute(entityType.getDBRouteKey());
        }
        // The link set supplies the tracker table name and the first link item's table name, as in
        // saveRelation.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(dEntityKey);
        String tc = linkSet.getTrackerTable();
        String lk = null;
        List<LinkSetItemElement> items = linkSet.getItems();
        if (items != null && items.size() > 0) {
        	lk = items.get(0).getTableName();
        }
        // The parameters carry names, but the SQL uses positional markers, so the list order must
        // match the order of the ? placeholders.
        List<SqlParameter> params_tc = new ArrayList<>();
        StringBuilder sBuilder_tc = new StringBuilder();
		sBuilder_tc.append("delete from ").append(tc);
		sBuilder_tc.append(" where FSBillId= ? and FTId= ? and FTTableId =?");
		// Binds FSBillId, FTId and FTTableId in that order, matching the three markers of the
		// tracker delete.
		params_tc.add(new SqlParameter(":FSBillId",  Types.BIGINT, FSBillId));
		params_tc.add(new SqlParameter(":FTId",  Types.BIGINT, FTBILLID));
		params_tc.add(new SqlParameter(":FTTableId",  Types.BIGINT, FTTableId));
		
		DB.execute(dbRoute, sBuilder_tc.toString(), params_tc.toArray(new SqlParameter[params_tc.size()]));
		
		
		// The link-table delete keys on the source bill and the target bill id stored in FId.
		List<SqlParameter> params_lk = new ArrayList<>();
		StringBuilder sBuilder_lk = new StringBuilder();
		sBuilder_lk.append("delete from ").append(lk);
		sBuilder_lk.append(" where FSBillId= ? and FId= ?");
		params_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
		params_lk.add(new SqlParameter(":FId", Types.BIGINT, FTBILLID));	
		
		DB.execute(dbRoute, sBuilder_lk.toString(), params_lk.toArray(new SqlParameter[params_lk.size()]));
	}

	/**
	 * Rewrites T_BOTP_BillTracker for the given rows: it deletes any row with the same four keys,
	 * then batch-inserts the new rows. Saving an existing pair therefore replaces it instead of
	 * duplicating it.
	 */
	private static void saveSysRelation(List<BFRow> rows) {
		List<Object[]> batchParameters = new ArrayList<>(rows.size());
		List<Object[]> batchDelParams = new ArrayList<>(rows.size());
		// One list is reused and cleared for every row's delete parameters. Each row keeps its own
		// values because toArray copies them into a new array.
		List<SqlParameter> delParams = new ArrayList<>(4);
		// Insert parameters are built in the column order FID, FSTABLEID, FSBILLID, FTTABLEID,
		// FTBILLID, FCREATETIME, matching the insert statement.
		for (BFRow row : rows) {
			List<SqlParameter> params = new ArrayList<>();
			params.add(new SqlParameter(":FID", Types.BIGINT, row.getId()));
			params.add(new SqlParameter(":FSTABLEID", Types.BIGINT, row.getsTableId()));
			params.add(new SqlParameter(":FSBILLID", Types.BIGINT, row.getsBillid()));
			params.add(new SqlParameter(":FTTABLEID", Types.BIGINT, row.gettTableId()));
			params.add(new SqlParameter(":FTBILLID", Types.BIGINT, row.getTbillId()));
			params.add(new SqlParameter(":FCREATETIME", Types.DATE, new Date()));
			batchParameters.add(params.toArray(new SqlParameter[params.size()]));
			//delete sql
			delParams.clear();
			// Delete parameters follow the where clause order: target bill, target table, source
			// bill, source table.
			delParams.add(new SqlParameter(":FTBILLID", Types.BIGINT, row.getTbillId()));
			delParams.add(new SqlParameter(":FTTABLEID", Types.BIGINT, row.gettTableId()));
			delParams.add(new SqlParameter(":FSBILLID", Types.BIGINT, row.getsBillid()));
			delParams.add(new SqlParameter(":FSTABLEID", Types.BIGINT, row.getsTableId()));
			batchDelParams.add(delParams.toArray(new SqlParameter[delParams.size()]));
		}
		// The delete matches exactly the four key columns, so links between other bill pairs stay
		// untouched.
		String deleteSql = "DELETE FROM T_BOTP_BillTracker "
				+" WHERE  "
				+" FTBILLID=? and FTTABLEID= ? and FSBillId= ? and FSTableId= ?";
		// The delete batch runs before the insert batch; reversing them would remove the rows just
		// inserted.
		DB.executeBatch(DBRoute.basedata, deleteSql,batchDelParams);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("INSERT INTO T_BOTP_BillTracker");
		sBuilder.append(" (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME)");
		sBuilder.append(" VALUES (?, ?, ?, ?, ?, ?)");
		// FCREATETIME is bound as a DATE from the current time.
		DB.executeBatch(DBRoute.basedata, sBuilder.toString(), batchParameters);
	}

	/**
	 * Writes header-level links for each row into the entity's tracker table and its first link
	 * table. For each table it deletes matching rows and then inserts new ones, all on the given
	 * route.
	 */
	private static void saveBizRelation(List<BFRow> rows, String tc, String lk, DBRoute dbRoute) {
		List<Object[]> tcBatchParameters = new ArrayList<>(1024);
		List<Object[]> lkBatchParameters = new ArrayList<>(1024);
		
		List<Object[]> deleteBatchParameters = new ArrayList<>(1024);
		
		List<SqlParameter> delParams_lk = new ArrayList<>(10);
		List<Object[]> tcDeleteBatchParam = new ArrayList<>(1024);
		List<SqlParameter> delParams_tc = new ArrayList<>(10);
		// Each row produces one tracker insert, one tracker delete, one link insert and one link
		// delete parameter set.
		for (BFRow row : rows) {
			//删与这个单据相关的联关系
			delParams_lk.clear();
			delParams_tc.clear();
			// Each row gets its own global ids, one for the tracker row here and one for the link
			// row below.
			Long id_tc =  DBServiceHelper.genGlobalLongId();
			// Target bill id fills both FTBillId and FTId, and source bill id fills both FSBillId
			// and FSId. This ties whole bills together with no entry-level ids.
			Long FTBillId = row.getTbillId();
			Long FTTableId = row.gettTableId();
			Long FTId = row.getTbillId();
			Long FSBillId = row.getsBillid();
			Long FSTableId = row.getsTableId();
			Long FSId = row.getsBillid();
			List<SqlParameter> params_tc = new ArrayList<>();
			params_tc.add(new SqlParameter(":FID", Types.BIGINT, id_tc));
			params_tc.add(new SqlParameter(":FTBillId", Types.BIGINT, FTBillId));
			params_tc.add(new SqlParameter(":FTTableId", Types.BIGINT, FTTableId));
			params_tc.add(new SqlParameter(":FTId", Types.BIGINT, FTId));
			params_tc.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
			params_tc.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
			params_tc.add(new SqlParameter(":FSId", Types.BIGINT, FSId));
			
			tcBatchParameters.add(params_tc.toArray(new SqlParameter[params_tc.size()]));
			//delete sql
			delParams_tc.add(new SqlParameter(":FTBillId", Types.BIGINT, FTBillId));
			delParams_tc.add(new SqlParameter(":FTTableId", Types.BIGINT, FTTableId));
			delParams_tc.add(new SqlParameter(":FTId", Types.BIGINT, FTId));
			delParams_tc.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
			delParams_tc.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
			delParams_tc.add(new SqlParameter(":FSId", Types.BIGINT, FSId));
			tcDeleteBatchParam.add(delParams_tc.toArray(new SqlParameter[delParams_tc.size()]));
			
			Long id_lk = DBServiceHelper.genGlobalLongId();
			List<SqlParameter> params_lk = new ArrayList<>();
			// The link row is keyed by the target bill id in FId, with the new id as its own
			// FPKId.
			params_lk.add(new SqlParameter(":FId", Types.BIGINT, FTId));
			params_lk.add(new SqlParameter(":FPKId", Types.BIGINT, id_lk));
			// FSeq is always 1, and FSId repeats the source bill id.
			params_lk.add(new SqlParameter(":FSeq", Types.INTEGER, 1));
			params_lk.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
			params_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
			params_lk.add(new SqlParameter(":FSId", Types.BIGINT, FSBillId));
			lkBatchParameters.add(params_lk.toArray(new SqlParameter[params_lk.size()]));
			
			//delete sql
			delParams_lk.add(new SqlParameter(":FId", Types.BIGINT, FTId));
			delParams_lk.add(new SqlParameter(":FSTableId", Types.BIGINT, FSTableId));
			delParams_lk.add(new SqlParameter(":FSBillId", Types.BIGINT, FSBillId));
			delParams_lk.add(new SqlParameter(":FSId", Types.BIGINT, FSBillId));
			
			deleteBatchParameters.add(delParams_lk.toArray(new SqlParameter[0]));
		}
		
		// The table name is concatenated into the SQL, and the values bind to the six markers in
		// the order the delete lists were filled.
		String delete_tc = "delete from  "+tc+ " where  FTBillId= ? and FTTableId= ? and FTId=? and FSBillId= ? and FSTableId=? and FSId= ?";
		DB.executeBatch(dbRoute, delete_tc, tcDeleteBatchParam);
		
		StringBuilder sBuilder_tc = new StringBuilder();
		sBuilder_tc.append("INSERT INTO ").append(tc);
		sBuilder_tc.append(" (FID, FTBillId, FTTableId,FTId,FSBillId,FSTableId,FSId) VALUES (?, ?,?,?, ?,?,?)");
		DB.executeBatch(dbRoute, sBuilder_tc.toString(), tcBatchParameters);
		//删目标单lk关联关系
		String delete_lk = "delete from  "+lk + " where  FId= ? and FSTableId= ? and FSBillId= ? and FSId= ?";
		// The link table is cleared for the same target and source before the new link rows are
		// inserted.
		DB.executeBatch(dbRoute, delete_lk, deleteBatchParameters);
		// 更新目标单lk关联关系
		StringBuilder sBuilder_lk = new StringBuilder();
		sBuilder_lk.append("INSERT INTO ").append(lk);
		sBuilder_lk.append(" (FId, FPKId, FSeq,FSTableId,FSBillId,FSId) VALUES (?, ?,?,?, ?,?)");
		DB.executeBatch(dbRoute, sBuilder_lk.toString(), lkBatchParameters);
	}

	/**
	 * 根据实体标识获取表id
	 * 
	 * @param entityName
	 *            实体标识
	 * @return 表id
	 */
	public static Long getTableIdByEntityKey(String entityName) {
		// Looks up the physical table id of an entity key in T_META_EntityInfo on the META route.
		SqlParameter[] parameters = new SqlParameter[1];
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId, FEntityKey, FTableId ");
		sBuilder.append("FROM T_META_EntityInfo ");
		sBuilder.append("WHERE FEntityKey = ? ");
		parameters[0] = new SqlParameter(":FEntityKey", java.sql.Types.VARCHAR, entityName);
		// Reads only the first matching row. When none exists, the handler returns null.
		ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
			@Override
			public TableDefine handle(ResultSet rs) throws Exception {
				TableDefine tableDefine = null;
				if (rs.next()) {
					tableDefine = new TableDefine();
					// Only the table id is used by callers. The entity number field is filled from
					// the FId column and the key from the argument.
					tableDefine.setEntityNumber(rs.getString("FId"));
					tableDefine.setEntityKey(entityName);
					tableDefine.setTableId(rs.getLong("FTableId"));
				}
				return tableDefine;
			}
		};
		TableDefine tableDefine = DB.query(DBRouteConst.META, sBuilder.toString(), parameters, action);
		// With no metadata row, tableDefine is null and this dereference throws
		// NullPointerException.
		return tableDefine.getTableId();
	}

	/**
	 * 追踪关联脏数据单据查询打开
	 * 
	 * @param entitynumber
	 * @param primaryKeyValue
	 * @param iFormView
	 */
	public static void showDirtBillParamter(String entitynumber, Long primaryKeyValue, IFormView iFormView,
			String targetBill) {
		// Resolves the target table id first so that tracker rows can be matched by table rather
		// than by entity key.
		Long targetTableId = getTableIdByEntityKey(targetBill);
		// Unlike findTargetBills, this call returns platform BFRow lists keyed by source bill id.
		Map<Long, List<kd.bos.entity.botp.runtime.BFRow>> botpMap = BFTrackerServiceHelper.findDirtTargetBills(entitynumber,
				new Long[] { primaryKeyValue });
		Long targetBillId = 0L;
		out: {
			if (botpMap != null && !CollectionUtils.isEmpty(botpMap)) {
				// Only the rows recorded for the given bill are scanned.
				List<kd.bos.entity.botp.runtime.BFRow> bfRows = botpMap.get(primaryKeyValue);
				for (kd.bos.entity.botp.runtime.BFRow bfRow : bfRows) {
					BFRowId tRow = bfRow.getId();
					// Long.equals compares values, so ids above the small-integer cache still
					// match correctly.
					if(tRow.getMainTableId().equals(targetTableId)) {
						targetBillId = tRow.getBillId();
						break out;
					}
				}
			}
		}
		// 0 again means no link was found, and the same tip as showBillParamter is shown.
		if (targetBillId == 0) {
			iFormView.showTipNotification(
					ResManager.loadKDString("没有关联数据", "CfmBotpHelper_0", "tmc-cfm-common", new Object[0]));
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(targetBill);
		showParameter.setPkId(targetBillId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		iFormView.showForm(showParameter);
	}
	/**
	 * 获取下游单据
	 * 
	 * @param entityName
	 * @param srcId
	 * @return
	 */
	public static Set<String> getTargetBillEntityType(String entityName, Long srcId) {
		// Collects the entity keys of every downstream bill of one source bill; the ids themselves
		// are dropped.
		Set<String> entitys = new HashSet<>(512);
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(entityName, new Long[] { srcId });
		logger.info(JSON.toJSONString(botpMap));
		// Copies every key of the tracker map, so an entity appears once however many bills of it
		// are linked.
		for (Iterator<String> it = botpMap.keySet().iterator(); it.hasNext();) {
			entitys.add(it.next());
		}
		return entitys;
	}

	/**
	 * 是否存在下游单据
	 * 
	 * @param currEntity
	 *            当前单据实体 Key
	 * @param currEntityId
	 *            当前单据id
	 * @param targetEntities
	 *            目标单据实体 Key
	 * @return 是否存在
	 */
	public static boolean isExistTargetBills(String currEntity, Long currEntityId, String[] targetEntities) {
		// Answers whether any of the listed entities has at least one downstream bill.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
				new Long[] { currEntityId });
		// Returns true at the first entity with a non-empty id set. An empty targetEntities array
		// gives false.
		for (String targetEntity : targetEntities) {
			if(EmptyUtil.isNoEmpty(botpMap.get(targetEntity))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据目标实例查询系统追踪
	 * 
	 * @param currEntity
	 * @param currEntityId
	 * @param targetEntity
	 * @param properties
	 * @return
	 */
	public static DynamicObjectCollection queryTargetBills(String currEntity, Object currEntityId, String targetEntity,
			String properties) {
		// Unlike getTargetBill, this returns plain query rows for every linked bill of the entity.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
				new Long[] { (Long) currEntityId });
		logger.info(JSON.toJSONString(botpMap));
		Set<Long> targetIds = botpMap.get(targetEntity);
		// Null, not an empty collection, when the target entity has no links.
		if (targetIds == null) {
			return null;
		}
		// Reads only the requested properties of the linked bills through an id IN filter.
		return QueryServiceHelper.query(targetEntity, properties, new QFilter("id", QCP.in, targetIds).toArray());
	}

	/**
	 * Loads every linked target bill, optionally narrowed by filter. Null means none are linked.
	 */
	public static DynamicObject[] getTargetBills(String currEntity, Object currEntityId, String targetEntity,
			QFilter filter) {
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity,
				new Long[] { (Long) currEntityId });
		logger.info(JSON.toJSONString(botpMap));
		return getBillFromBotpMap(targetEntity, botpMap, filter);
	}

	/**
	 * Upstream counterpart of getTargetBills, with the same null and filter rules.
	 */
	public static DynamicObject[] getSourceBills(String currEntity, Object currEntityId, String sourceEntity,
			QFilter filter) {
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(currEntity,
				new Long[] { (Long) currEntityId });
		logger.info(JSON.toJSONString(botpMap));
		return getBillFromBotpMap(sourceEntity, botpMap, filter);
	}

	/** 
	 * 根据账单追踪关系botpMap获取单据
	 * @param filter
	 */
	private static DynamicObject[] getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map, QFilter filter) {
		// Loads all linked bills of entityName instead of one, as the overloads above do.
		Set<Long> billIds = map.get(entityName);
		// The metadata type is resolved before the null check, so an unknown entity fails even
		// when no ids are linked.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		if(billIds == null) {
			return null;
		}
		// With a filter, both it and the id IN condition apply, and the array follows the
		// iteration order of the returned map.
		if(filter != null) {
			Map<Object, DynamicObject> bills = TmcDataServiceHelper.loadFromCache(type, new QFilter[] { filter, new QFilter("id", QCP.in, billIds) });
			DynamicObject[] valueArray = new DynamicObject[bills.size()];
			return bills.values().toArray(valueArray);
		}
		// Without a filter, every linked id is loaded by type.
		return TmcDataServiceHelper.load(billIds.toArray(), type);
	}

	/**
	 * 根据目标实例查询系统追踪
	 * 
	 * @param entityName
	 * @param destId
	 * @return
	 */
	public static String getSourceBillEntityType(String entityName, Long destId) {
		// Returns the entity key of one upstream bill, or null when there is none.
		Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills(entityName, new Long[] { destId });
		logger.info(JSON.toJSONString(botpMap));
		// The loop returns on its first pass, so only the first key of the tracker map is used.
		// With several source entities, which one comes first depends on the map.
		for (Iterator<String> it = botpMap.keySet().iterator(); it.hasNext();) {
			return it.next();
		}
		return null;
	}
	
	/**
	 * 判断单据之间是否存在下推关联关系
	 * 
	 * @param sourceEntityKey
	 *            源单据标识
	 * @param sourceBillId
	 *            源单id
	 * @param targetEntityKey
	 *            目标单据标识
	 * @param targetBillId
	 *            目标单id
	 * @return
	 */
	public static boolean isExistsBotp(String sourceEntityKey, Long sourceBillId, String targetEntityKey,
			Long targetBillId) {
		// True only when the tracker lists targetBillId among the source bill's targets of that
		// entity. A null id array counts as no link.
		Long[] targetBillIds = getTargetBillIds(sourceEntityKey, sourceBillId, targetEntityKey);
		if (EmptyUtil.isNoEmpty(targetBillIds) && Arrays.asList(targetBillIds).contains(targetBillId)) {
			return true;
		}
		return false;
	}

	
	/**查询系统追踪脏数据目标单据，排除部分单据类型
	 * 
	 * @param sourceEntity
	 * @param billIds
	 * @param excludeTargetEntitys
	 * @param includeTargetEntitys
	 * @return 源单id、目标单类型、单据id
	 */
	public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys,Set<String> includeTargetEntitys) {
		// Same as getTargetBillIdMap, but restricted to dirty tracker links through the
		// onlyDirtTarget flag.
		return getTargetBillIdMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys, Boolean.TRUE);
	}
	
	/**查询系统追踪目标单据，排除部分单据类型
	 * 
	 * @param sourceEntity
	 * @param billIds
	 * @param excludeTargetEntitys
	 * @param includeTargetEntitys
	 * @return 源单id、目标单类型、单据id
	 */
	public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys,Set<String> includeTargetEntitys) {
		// Considers all tracker links, not only dirty ones.
		return getTargetBillIdMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys, Boolean.FALSE);
	}
	/**
	 * Builds, for each source id, a map from target entity number to linked target ids. The whole
	 * link-down tree is walked, so indirect descendants count too.
	 */
	private static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys,Set<String> includeTargetEntitys, boolean onlyDirtTarget) {
		Map<Long, Map<String, Set<Long>>> map = new HashMap<>(billIds.size());
		// One tracker call loads a link-down node tree for every source id.
		Map<Long, BFRowLinkDownNode> targetBillMap = BFTrackerServiceHelper.loadBillLinkDownNodes(sourceEntity, billIds.toArray(new Long[]{}), onlyDirtTarget);
		for (Entry<Long, BFRowLinkDownNode> entry : targetBillMap.entrySet()) {
			Long billId = entry.getKey();
			Map<String, Set<Long>> targetIdMap = new HashMap<>(10);
			BFRowLinkDownNode linkDownNode = entry.getValue();
			List<BFRowLinkDownNode> childNodes = linkDownNode.findAllChildNodes();
			for (BFRowLinkDownNode childNode : childNodes) {
				BFRowId rowId = childNode.getRowId();
				// Each node's main table id is turned into an entity number through the
				// table-define cache.
				String entityNumber = EntityMetadataCache.loadTableDefine(rowId.getMainTableId()).getEntityNumber();
				// A node is skipped when its entity is in a non-empty exclude set, or when a
				// non-empty include set lacks it. For example, exclude {A} with include {A,B}
				// keeps only B. Null or empty sets restrict nothing.
				if ((EmptyUtil.isNoEmpty(excludeTargetEntitys) && excludeTargetEntitys.contains(entityNumber)) || (EmptyUtil.isNoEmpty(includeTargetEntitys) && !includeTargetEntitys.contains(entityNumber))) {
					continue;
				}
				// Ids are grouped per entity in a set, so the same bill reached through several
				// paths appears once.
				Set<Long> idSet = targetIdMap.computeIfAbsent(entityNumber, o -> new HashSet<>(2));
				idSet.add(rowId.getBillId());
			}
			map.put(billId, targetIdMap);
		}
		// Every requested id gets an entry, even without links. The Collections.emptyMap
		// placeholder is immutable, so callers must not add to it.
		billIds.forEach((d) -> {
			map.putIfAbsent(d, Collections.emptyMap());
		});
		return map;
	}
	
	/**
	 * 查询系统追踪目标单据单号，排除部分单据类型
	 * 
	 * @param sourceEntity
	 * @param billIds
	 * @param excludeTargetEntitys
	 * @return 源单id、目标类型、单据单号
	 */
	public static Map<Long, Map<String, List<String>>> getTargetBillNoMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
		// Resolves the target ids first and then reads their bill numbers, applying any per-entity
		// filter from filterMap.
		Map<Long, Map<String, Set<Long>>> targetBillIdMap = getTargetBillIdMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys);
		return getBillNoMap(targetBillIdMap, filterMap);
	}
	/**
	 * Chains the bill-number lookup into localized "downstream bills exist" messages keyed by
	 * source id.
	 */
	public static Map<Long, String> getTargetBillMsgMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
		return getTargetBillMsgMap(getTargetBillNoMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys, filterMap));
	}
	/**
	 * Same message chain, but built from dirty tracker links only.
	 */
	public static Map<Long, String> getDirtTargetBillMsgMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
		return getTargetBillMsgMap(getDirtTargetBillNoMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys, filterMap));
	}
	/**
	 * Turns per-bill number maps into one message per bill. A null or empty input gives an
	 * immutable empty map.
	 */
	public static Map<Long, String> getTargetBillMsgMap(Map<Long, Map<String, List<String>>> targetBillNoMap) {
		if (targetBillNoMap == null || targetBillNoMap.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, String> targetBillMsgMap = new HashMap<>(10);
		// Each value is already formatted as "Name[no1,no2]; Other[no3]".
		Map<Long, String> linkBillNos = getLinkEntityBillNos(targetBillNoMap);
		for (Entry<Long, String> entry : linkBillNos.entrySet()) {
			// The localized pattern wraps that text. Bills with no surviving numbers are absent
			// from the result.
			String msg = String.format(ResManager.loadKDString("存在下游单据：%s。","TmcBotpHelper_3","tmc-fbp-common"), entry.getValue());
			targetBillMsgMap.put(entry.getKey(), msg);
		}
		return targetBillMsgMap;
	}
	/**查询系统追踪脏数据目标单据单号，排除部分单据类型
	 * 
	 * @param sourceEntity
	 * @param billIds
	 * @param excludeTargetEntitys
	 * @return
	 */
	public static Map<Long, Map<String, List<String>>> getDirtTargetBillNoMap(String sourceEntity, List<Long> billIds, Set<String> excludeTargetEntitys, Set<String> includeTargetEntitys, Map<String, QFilter> filterMap) {
		// Dirty-link counterpart of getTargetBillNoMap, with the same filter handling.
		Map<Long, Map<String, Set<Long>>> targetBillIdMap = getDirtTargetBillIdMap(sourceEntity, billIds, excludeTargetEntitys, includeTargetEntitys);
		return getBillNoMap(targetBillIdMap, filterMap);
	}
	
	/**
	 * Inverts origin id to entity to linked ids into one query per entity, then maps the bill
	 * numbers back to each origin. For example, origins 1 and 2 both linked to bill 10 (number
	 * T10) of entity X give {1:{X:[T10]}, 2:{X:[T10]}}.
	 */
	private static Map<Long, Map<String, List<String>>> getBillNoMap(Map<Long, Map<String, Set<Long>>> targetBillIdMap, Map<String, QFilter> filterMap){
		Map<Long, Map<String, List<String>>> result = new HashMap<>();
		//按单据类型汇总：目标单id -> 源单id集合
		Map<String,Map<Long,Set<Long>>> targetEntityIdMap = new HashMap<>();
		// Builds, per entity, a map from linked bill id back to every origin id that reaches it.
		for (Entry<Long,Map<String,Set<Long>>> targetEntry : targetBillIdMap.entrySet()) {
			Long billId = targetEntry.getKey();
			for (Entry<String,Set<Long>> targetIdEntry : targetEntry.getValue().entrySet()) {
				String entityNumber = targetIdEntry.getKey();
                Map<Long, Set<Long>> setMap = targetEntityIdMap.computeIfAbsent(entityNumber, d -> new HashMap<>(10));
                for (Long id : targetIdEntry.getValue()) {
                    Set<Long> billIdSet = setMap.computeIfAbsent(id, d -> new HashSet<>(10));
                    billIdSet.add(billId);
                }
			}
		}
		//查询下游单据
		Map<String, Set<Long>> targetEntityMap = new HashMap<>(10);
		// Unions the linked ids per entity so each entity is queried only once.
		for (Map<String,Set<Long>>map : targetBillIdMap.values()) {
			for (Entry<String,Set<Long>> entry : map.entrySet()) {
				Set<Long> idSets = targetEntityMap.computeIfAbsent(entry.getKey(), d -> new HashSet<>(10));
				idSets.addAll(entry.getValue());
			}
		}
		for (Entry<String, Set<Long>> targetEntry : targetEntityMap.entrySet()) {
			String entityNumber = targetEntry.getKey();
			Set<Long> targetBillIdSet = targetEntry.getValue();
			// Only entities that have an entry in filterMap get an extra filter, which is ANDed
			// with the id IN condition.
			QFilter filter = null == filterMap ? null : filterMap.get(entityNumber);
			QFilter qFilters = new QFilter("id",QCP.in,targetBillIdSet);
			if (EmptyUtil.isNoEmpty(filter)) {
				qFilters.and(filter);
			}
			// Reads only id and billno. Bills removed by the filter never reach the result.
			DynamicObjectCollection targetBills = QueryServiceHelper.query(entityNumber, "id,billno", qFilters.toArray());
			if (targetBills.isEmpty()) {
				continue;
			}
			// Skips entities that have no reverse map.
			Map<Long, Set<Long>> sourceBillIdMap = targetEntityIdMap.get(entityNumber);
			if (EmptyUtil.isEmpty(sourceBillIdMap)) {
				continue;
			}
			// Each bill number is appended to the list of every origin that links to it, without
			// deduplication.
			for (DynamicObject targetBill : targetBills) {
				//一对多，才可能一个源单，对应多个单号相同的下游，所以这里直接添加不去重
				long targetBillId = targetBill.getLong("id");
				// billno is taken as stored and may be empty.
				String billno = targetBill.getString("billno");
				// The long id autoboxes to Long, so it matches the keys of the reverse map built
				// above.
				Set<Long> sourceBillIdSet = sourceBillIdMap.get(targetBillId);
				for (Long sourceBillId : sourceBillIdSet) {
					Map<String, List<String>> listMap = result.computeIfAbsent(sourceBillId, d -> new HashMap<>(10));
					List<String> billNos = listMap.computeIfAbsent(entityNumber, d -> new ArrayList<>(4));
					billNos.add(billno);
				}
			}
		}
		return result;
	}
	
	/**查询单据关联追踪
	 * 
	 * @param targetEntity
	 * @param billIds
	 * @param excludeSourceEntitys
	 * @param includeSourceEntitys
	 * @param onlyDirtSource
	 * @return 目标单id、源单类型、单据id
	 */
	public static Map<Long, Map<String, Set<Long>>> getSourceBillIdMap(String targetEntity, List<Long> billIds, Set<String> excludeSourceEntitys, Set<String> includeSourceEntitys, boolean onlyDirtSource) {
		// Mirrors getTargetBillIdMap upstream: each target id maps to source entity numbers and
		// their linked source ids.
		Map<Long, Map<String, Set<Long>>> map = new HashMap<>(billIds.size());
		// onlyDirtSource limits the tree to dirty links when true.
		Map<Long, BFRowLinkUpNode> sourceBillMap = BFTrackerServiceHelper.loadBillLinkUpNodes(targetEntity, billIds.toArray(new Long[]{}), onlyDirtSource);
		for (Entry<Long, BFRowLinkUpNode> entry : sourceBillMap.entrySet()) {
			Long billId = entry.getKey();
			Map<String, Set<Long>> sourceIdMap = new HashMap<>(10);
			BFRowLinkUpNode linkUpNode = entry.getValue();
			// All source nodes in the link-up tree are collected, so indirect ancestors are
			// included.
			List<BFRowLinkUpNode> sourceNodes = linkUpNode.findAllSourceNodes();
			for (BFRowLinkUpNode sourceNode : sourceNodes) {
				BFRowId rowId = sourceNode.getRowId();
				String entityNumber = EntityMetadataCache.loadTableDefine(rowId.getMainTableId()).getEntityNumber();
				if ((EmptyUtil.isNoEmpty(excludeSourceEntitys) && excludeSourceEntitys.contains(entityNumber)) || (EmptyUtil.isNoEmpty(includeSourceEntitys) && !includeSourceEntitys.contains(entityNumber))) {
					continue;
				}
				Set<Long> idSet = sourceIdMap.computeIfAbsent(entityNumber, o -> new HashSet<>(2));
				idSet.add(rowId.getBillId());
			}
			map.put(billId, sourceIdMap);
		}
		// Ids without links get an immutable empty map, as in the downstream version.
		billIds.forEach((d) -> {
			map.putIfAbsent(d, Collections.emptyMap());
		});
		return map;
	}
	
	/**查询系统追踪脏数据来源单据id
	 * 
	 * @param targetEntity
	 * @param billIds
	 * @param excludeSourceEntitys
	 * @param includeSourceEntitys
	 * @return 目标单id、源单类型、单据id
	 */
	public static Map<Long, Map<String, Set<Long>>> getDirtSourceBillIdMap(String targetEntity, List<Long> billIds, Set<String> excludeSourceEntitys, Set<String> includeSourceEntitys) {
		// Dirty-link entry point, passing true for onlyDirtSource.
		return getSourceBillIdMap(targetEntity, billIds, excludeSourceEntitys, includeSourceEntitys, Boolean.TRUE);
	}
	
	/**查询单据系统追踪
	 * 
	 * @param targetEntity
	 * @param billIds
	 * @param excludeSourceEntitys
	 * @param includeSourceEntitys
	 * @return 目标单id、源单类型、单据id
	 */
	public static Map<Long, Map<String, Set<Long>>> getSourceBillIdMap(String targetEntity, List<Long> billIds, Set<String> excludeSourceEntitys,Set<String> includeSourceEntitys) {
		// Uses all tracker links, passing false for onlyDirtSource.
		return getSourceBillIdMap(targetEntity, billIds, excludeSourceEntitys, includeSourceEntitys, Boolean.FALSE);
	}
	
	/**查询单据关联追踪单号 
	 * 
	 * @param targetEntity
	 * @param billIds
	 * @param excludeSourceEntitys
	 * @return 目标单id、源单类型、单据单号
	 */
	public static Map<Long, Map<String, List<String>>> getSourceBillNoMap(String targetEntity, List<Long> billIds, Set<String> excludeSourceEntitys, Set<String> includeSourceEntitys, Map<String, QFilter> filterMap) {
		// The result is keyed by target id. getBillNoMap works unchanged here because it only
		// inverts whatever map it receives.
		Map<Long, Map<String, Set<Long>>> sourceBillIdMap = getSourceBillIdMap(targetEntity, billIds, excludeSourceEntitys, includeSourceEntitys);
		return getBillNoMap(sourceBillIdMap, filterMap);
	}
	
	/**从追踪单据编号Map中，获取目标单据信息
	 * @param billNoMap 目标单据编号Map
	 * @return 单据id、关联单据描述，例：单据名称[单号1,单号2]; 单据名称[单号3]
	 */
	public static Map<Long, String> getLinkEntityBillNos(Map<Long, Map<String, List<String>>> billNoMap) {
		// A null or empty input returns an immutable empty map.
		if (billNoMap == null || billNoMap.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, String> msgMap = new HashMap<>(billNoMap.size());
		for (Entry<Long, Map<String, List<String>>> entry : billNoMap.entrySet()) {
			StringJoiner msgBuilder = new StringJoiner("; ");
			for (Entry<String, List<String>> entityEntry : entry.getValue().entrySet()) {
				// Entity keys become locale display names, so an unknown key fails while its
				// message is being built.
				String entityName = EntityMetadataCache.getDataEntityType(entityEntry.getKey()).getDisplayName().getLocaleValue();
				// Formats "Name[no1,no2]" per entity and joins entities with "; ". For example, X
				// with [A1,A2] and Y with [B1] gives "X[A1,A2]; Y[B1]".
				msgBuilder.add(String.format("%1$s[%2$s]", entityName, String.join(",", entityEntry.getValue())));
			}
			msgMap.put(entry.getKey(), msgBuilder.toString());
		}
		return msgMap;
	}

	/**
	 * 添加联查关联关系
	 * @param targetBillObj 要生成关联关系的目标单
	 * @param targetEntryKey 目标单分录标识
	 * @param srcBillTypeFld 来源单类型字段
	 * @param sourceBillObj 关联的上游单据
	 * @param srcEntryIdFld 上游单据主键id属性
	 */
	public static void addLinkEntity(DynamicObject targetBillObj, String targetEntryKey, String srcBillTypeFld, DynamicObject sourceBillObj, String srcEntryIdFld) {
		// The target table define is resolved for the given entry of the target bill's entity.
		TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetBillObj.getDataEntityType().getName(), targetEntryKey);
		// The source entity key is read from a field on the target bill, not from sourceBillObj's
		// own type.
		String srcBillType = targetBillObj.getString(srcBillTypeFld);
		// The source entity's main table supplies the source table id written into each link row.
		TableDefine srcTableDefine = EntityMetadataCache.loadMainTableDefine(srcBillType);
		createLinkEntity(targetTableDefine, targetBillObj, srcTableDefine, sourceBillObj, srcEntryIdFld);
	}
	
	/**
	 * Adds an in-memory link row to each target entry whose source field equals the source bill's
	 * id. Nothing is written to the database here.
	 */
	private static void createLinkEntity(TableDefine targetTableDefine, DynamicObject targetBillObj, TableDefine srcTableDefine, DynamicObject sourceBillObj, String srcEntryIdFld) {
		Set<String> srcRowIds = new HashSet<>();
		// Holds only the source bill id as a string, so entries pointing at other source ids are
		// left unlinked.
		srcRowIds.add(sourceBillObj.getString("id"));
		Long srcTableId = srcTableDefine.getTableId();
		Long srcId = sourceBillObj.getLong("id");
		// The link collection of each entry row is named after the entry key with "_lk" appended.
		String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
		DynamicObjectCollection targetRows = targetBillObj.getDynamicObjectCollection(targetTableDefine.getEntityKey());
		for (DynamicObject targetRow : targetRows) {
			//只为空的分录添加关联关系
			DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
			// Rows that already have links, or whose link collection has no type, are skipped, so
			// existing links are never replaced.
			if (!linkRows.isEmpty() || EmptyUtil.isEmpty(linkRows.getDynamicObjectType())) {
				continue;
			}
			String srcRowId = targetRow.getString(srcEntryIdFld);
			// The comparison is string-based: the entry field's string form must equal the source
			// id's string form.
			if (srcRowIds.contains(srcRowId)) {
				DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
				linkRows.add(linkRow);
				// Link fields are named from the link key with the suffixes _stableid, _sbillid
				// and _sid. They receive the source table id, the source bill id and the matched
				// row id.
				linkRow.set(lkEntryKey + "_stableid", srcTableId);
				linkRow.set(lkEntryKey + "_sbillid", srcId);
				linkRow.set(lkEntryKey + "_sid", srcRowId);
			}
		}
	}

}
