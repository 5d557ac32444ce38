/*
 * Records what changed in a bill or base-data object by comparing the edited instance with the
 * copy stored in the database, and saves a new target bill whose entryentity rows describe each
 * changed field. doChange drives the flow: readPropValue flattens the stored copy and then the
 * edited copy into two maps keyed by field path, and compareAndCreateEntry matches the keys and
 * calls insertRow for each added, removed or differing value. setDefault then fills the header,
 * including a compressed snapshot of the stored copy, and persistentAnex passes attachment URLs
 * containing configKey to the file service. Each map value is a ten-slot list: property name,
 * display value, label, base-data id, entry name, row number, info type, attachment URLs,
 * attachment collection and entry row id, and the later steps read these slots by index.
 */
package kd.tmc.fbp.common.handle;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.CollectionProperty;
import kd.bos.dataentity.metadata.clr.ComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.BooleanEnum;
import kd.tmc.fbp.common.enums.ChangeInfoTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Holds one source/target pair; the fields set in the constructor are read by every later step,
 * and setDefault reads afterBill and beforeBill again after the comparison.
 */
public class TmcBillChgHandle {
	
	private static final Log logger = LogFactory.getLog(TmcBillChgHandle.class);
	
	/**
	 * Skipped at every level, including inside entry rows, so ids, audit fields and row numbers
	 * never become change rows; seq is left out because readPropValue rewrites it and puts it into
	 * the key instead.
	 */
	protected List<String> exceptFields = Arrays.asList("seq","id","masterid","createtime","modifytime","billstatus",
			"auditdate","historyentry","datacurrency","dataunit","datatime");
	
	// 变更单据分录标识
	private static final String CHANGE_ENTRY = "entryentity";
	
	// 变更后单据
	protected DynamicObject afterBill;

	// 目标实体ID
	protected String tgtEntityName;

	// 源实体ID
	protected String srcEntityName;
	
	// 变更前单据
	protected DynamicObject beforeBill;
	
	// 源单据是否是基础资料
	protected boolean isBaseData;

	/**
	 * The stored version is loaded by the edited object's primary key, which must be a Long, and
	 * doChange reads both versions with afterBill's entity type.
	 */
	public TmcBillChgHandle(DynamicObject obj, String tgtEntityName, String srcEntityName, boolean isBaseData) {
		this.afterBill = obj;
		this.tgtEntityName = tgtEntityName;
		this.srcEntityName = srcEntityName;
		this.isBaseData = isBaseData;
		this.beforeBill = TmcDataServiceHelper.loadSingle((Long) afterBill.getPkValue(), srcEntityName);
	}
	
	/**
	 * Call order matters: the old map must be complete before the new one is read, because the new
	 * read takes its row numbers from the old keys.
	 */
	public void doChange(){
		logger.info("开始进行变更...");
		//变更后的数据内容
		Map<String, List<Object>> newValueMap = new LinkedHashMap<>(16);
		//变更前的数据内容
		Map<String, List<Object>> oldValueMap = new LinkedHashMap<>(16);

		//准备对比出变更后的内容
		MainEntityType mainEntityType = (MainEntityType) afterBill.getDataEntityType();
		// 读取变更前基础单据属性值
		readPropValue(beforeBill, null, null, mainEntityType, 0, true, newValueMap, oldValueMap, null, null);
		// 存储变更前单据分录行号
		Map<String,String> oldEntryIdSeqMap = new HashMap<>(16);
		// Only entry-row keys have four dot parts, entry.field.seqN.entryIdM, so this maps each
		// old row id to its old row number; for example rows.amount.seq2.entryId901 gives "901" →
		// "2", while top-level keys have one part and are skipped.
		for (Map.Entry<String, List<Object>> oldEntry : oldValueMap.entrySet()){
			String key = oldEntry.getKey();
			String[] splitStrArr = key.split("\\.");
			if (splitStrArr.length == 4){
				oldEntryIdSeqMap.put(splitStrArr[3].substring("entryId".length()), splitStrArr[2].substring("seq".length()));
			}
		}
		// 读取变更后基础单据属性值
		readPropValue(afterBill, null, null, mainEntityType, 0, false, newValueMap, oldValueMap, null, oldEntryIdSeqMap);
		// 新建变更单
		DynamicObject tgtDataEntity = TmcDataServiceHelper.newDynamicObject(tgtEntityName);
		logger.info("开始差异比较，并新增分录");
		// Rows are added to the target's entryentity before setDefault, so the collection handed
		// to persistentAnex below already holds them.
		compareAndCreateEntry(newValueMap, oldValueMap, tgtDataEntity);
		//给变更命令单的基本字段赋值
		setDefault(tgtDataEntity);
		DynamicObjectCollection tgtDataEntry = tgtDataEntity.getDynamicObjectCollection(CHANGE_ENTRY);
		// The task is handed to a named thread pool rather than run inline, and it reads the same
		// entry collection that is saved on the next line.
		ThreadPools.executeOnce("Http-request-pool-TmcBillChgHelper-persistentAnex", () -> persistentAnex(tgtDataEntry));
		//保存变更内容
		SaveServiceHelper.save(new DynamicObject[] {tgtDataEntity});
	}

	/**
	 * 读取基础单据属性值
	 * @param dataEntity 单据
	 * @param entryName 分录名称
	 * @param entryId 分录ID
	 * @param mainEntityType 主实体类型
	 * @param baseDataId 基础资料主键
	 * @param isOldChangeEntry 是否是变更前分录
	 * @param newValueMap 变更后值
	 * @param oldValueMap 变更前值
	 * @param seq 分录行号
	 * @param oldEntryIdSeqMap 变更前分录行号
	 */
	public void readPropValue(DynamicObject dataEntity, String entryName, Object entryId, MainEntityType mainEntityType,
							  Object baseDataId, boolean isOldChangeEntry, Map<String, List<Object>> newValueMap,
							  Map<String, List<Object>> oldValueMap,String seq,
							  Map<String,String> oldEntryIdSeqMap) {
		//获得主属性
		IDataEntityType dType = dataEntity.getDataEntityType();
		// Each property is handled in one of two ways: scalar properties are turned into one
		// recorded list, and entry collections are walked row by row by calling this method again
		// with the row as dataEntity.
		Iterator dTypeIte = dType.getProperties().iterator();
		DynamicObjectCollection attachmentCollection = null;
		String key = null;
		Object propValue = null;
		String propDisplayName = null;
		String propName = null;
		String infoType=null;
		// Only attachment fields append to this; it is replaced with a new builder after each
		// property so URLs never leak into the next field's record.
		StringBuilder attachmentUrl = new StringBuilder();
		//遍历基础单据体属性
		while (dTypeIte.hasNext()) {
			IDataEntityProperty property = (IDataEntityProperty) dTypeIte.next();
			propName = property.getName();
			if (exceptFields.contains(propName)) {
				continue;
			}
			//若是分录属性则循环嵌套，不再赋值
			if (!(property instanceof CollectionProperty) && !(property instanceof EntryProp)) {
				// 获取基础单据值
				try {
					//累加节点路径
					if (entryName != null) {
						// Keys are built from the entry name and property name so the same field
						// name in different entries stays distinct.
						key = entryName + "." +property.getName();
					} else {
						key =  property.getName();
					}
					// A field on row 2 with id 901 in an entry named rows gets the key
					// rows.amount.seq2.entryId901; top-level fields keep the bare property name.
					if (seq != null) {
						key += ".seq" + seq;
					}
					if (entryId != null) {
						key += ".entryId" + entryId;
					}
					//数据详情加载
					DynamicObject dyn ;
					// The displayed value is the referenced object's name and the id is kept
					// separately; when no object is referenced propValue stays null and the field
					// is not recorded.
					if (property instanceof ComplexProperty || property instanceof BasedataProp) {
						//属性是复杂类型 或则基础类型
						dyn= dataEntity.getDynamicObject(property);
						if (null != dyn) {
							propValue = dyn.getString("name");
							baseDataId = dyn.get("id");
							infoType = ChangeInfoTypeEnum.BASEDATA.getValue();
						}
					} else if (property instanceof MulBasedataProp) {
						// Names and primary keys are joined with commas in row order; with no rows
						// both stay the empty string, which is still recorded as a value.
						dataEntity.get(property);
						DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property);
						propValue = "";
						baseDataId = "";
						for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
							DynamicObject row = iterator.next();
							DynamicObject basedata = (DynamicObject) row.get(1);
							// While propValue is still empty the first link row sets it, and every
							// later row appends ",name" and ",pk", so two items give values like
							// A,B and 11,12.
							if (!(propValue.toString().length() >= 1)) {
								propValue = basedata.getLocaleString("name");
								baseDataId = basedata.getPkValue();
							} else {
								propValue += "," + basedata.getString("name");
								baseDataId += "," + basedata.getPkValue();
							}
						}
						infoType=ChangeInfoTypeEnum.MULBASEDATA.getValue();
					}else if (property instanceof MulComboProp) {//多选框
						// The stored value is treated as a comma-wrapped list: ",1,3," matches
						// items 1 and 3, and their names are appended each with a trailing comma,
						// giving "A,C,"; the raw string is kept as the id.
						baseDataId = dataEntity.get(property);
						propValue = "";
						String selectedValues = (String) baseDataId;
						MulComboProp comb = (MulComboProp) property;
						for (Iterator<ValueMapItem> iterator = comb.getComboItems().iterator(); iterator.hasNext();) {
							ValueMapItem item = iterator.next();
							if (selectedValues.contains("," + item.getValue() + ",")) {
								propValue = String.valueOf(propValue) + item.getName() + ",";
							}
						}
						infoType=ChangeInfoTypeEnum.BASEDATA.getValue();
					} else if (property instanceof ComboProp) {//下拉框
						// The label of the first item whose value equals the stored value is
						// shown; if none matches, propValue stays null and the field is skipped.
						baseDataId = dataEntity.get(property);
						ComboProp comb = (ComboProp) property;
						for (Iterator<ValueMapItem> iterator = comb.getComboItems().iterator(); iterator.hasNext();) {
							ValueMapItem item = iterator.next();
							if (item.getValue().equals(baseDataId)) {
								propValue = item.getName();
								break;
							}
						}
						infoType=ChangeInfoTypeEnum.BASEDATA.getValue();
					} else if (property instanceof DateTimeProp) {//日期框
						// Only the day is compared, so time-of-day changes on a date field produce
						// no change row.
						Object obj = dataEntity.get(property);
						if (null != obj) {
							propValue = DateUtils.formatString(dataEntity.getDate(property), "yyyy-MM-dd");
						}
						infoType=ChangeInfoTypeEnum.DATE.getValue();
					} else if(property instanceof BooleanProp){
						Boolean b =(Boolean)dataEntity.get(property);
						propValue =b?BooleanEnum.TRUE.getName():BooleanEnum.FALSE.getName();
						infoType=ChangeInfoTypeEnum.BOOLEAN.getValue();
					}else {
						//其它不是特殊类型则直接取值
						propValue = dataEntity.get(property);
						if(property instanceof DecimalProp){
							// Trailing zeros are removed so a scale change alone is not reported:
							// "12.500" becomes "12.5" and "100.00" becomes "100".
							propValue = (new BigDecimal(String.valueOf(propValue))).stripTrailingZeros().toPlainString();
						}
						// 若是多语言字段且无值，则赋值为空
						if (propValue instanceof OrmLocaleValue && ((OrmLocaleValue) propValue).size() == 0){
							propValue = null;
						}
						infoType=ChangeInfoTypeEnum.STRING.getValue();
					}
					//处理附件
					if (property instanceof AttachmentProp) {
						DynamicObjectCollection orginAttachments = (DynamicObjectCollection) dataEntity.get(property);
						StringBuilder propBuilder = new StringBuilder();
						int size = orginAttachments.size();
						int length = 0;
						if(size>1){
							for (Iterator<DynamicObject> iterator = orginAttachments.iterator(); iterator.hasNext();) {
								DynamicObject attachment = iterator.next();
								DynamicObject content = (DynamicObject) attachment.get(1);
								if (length < size -1) {
									propBuilder.append(content.getString("name")).append(';');
								}else{
									propBuilder.append(content.getString("name"));
								}
								// URLs are concatenated with no separator, and the attachment
								// collection itself is kept in slot 8 for insertRow.
								attachmentUrl.append(content.getString("url"));
								length++;
							}
						}else{
							for (Iterator<DynamicObject> iterator = orginAttachments.iterator(); iterator.hasNext();) {
								DynamicObject attachment = iterator.next();
								DynamicObject content = (DynamicObject) attachment.get(1);
								propBuilder.append(content.getString("name"));
								attachmentUrl.append(content.getString("url"));
							}
						}
						propValue = propBuilder.toString();
						attachmentCollection = orginAttachments;
						infoType=ChangeInfoTypeEnum.ATTACHMENT.getValue();
					}
					DynamicProperty fieldProperty;
					LocaleString entryDisplayName;
					LocaleString fieldDisplayName;
					DynamicProperty entryProperty;
					// 分录字段显示名称带上分录名、行号及关键字段值
					if (entryName != null) {
						entryProperty = mainEntityType.getProperty(entryName);
						entryDisplayName = entryProperty.getDisplayName();
						fieldProperty = mainEntityType.getAllEntities().get(entryName).getProperty(propName);
						fieldDisplayName = fieldProperty == null ? null : fieldProperty.getDisplayName();
						Object keyValue = null;
						if (entryProperty instanceof EntryProp) {
							EntryProp entryPro = (EntryProp) entryProperty;
							String keyFieldId = entryPro.getKeyFieldId();
							DynamicProperty keyFieldIdprop = mainEntityType.getAllEntities().get(entryName).getProperty(keyFieldId);
							// When the entry's key field is a text field its value is added to the
							// label, cut to its first 10 characters plus "..." when longer.
							if (keyFieldIdprop instanceof TextProp) {
								keyValue = dataEntity.get(keyFieldId);
								if (keyValue instanceof String) {
									if (((String) keyValue).length() > 10) {
										keyValue = ((String) keyValue).substring(0, 10) + "...";
									}
								}
							}
						}
						// When keyValue is present the second format below overwrites this one.
						if (entryDisplayName != null && fieldDisplayName != null) {
							propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-第{1}行-{2}", "TmcBillChgHelper_0", "tmc-fbp-common", new Object[0]), entryDisplayName, seq, fieldDisplayName);
						}
						if (Objects.nonNull(keyValue) && entryDisplayName != null && fieldDisplayName != null) {
							propDisplayName = MessageFormat.format(ResManager.loadKDString("{0}-第{1}行 {2}-{3}", "TmcBillChgHelper_1", "tmc-fbp-common", new Object[0]), entryDisplayName, seq, keyValue, fieldDisplayName);
						}
					} else {
						// A blank label falls back to the property name; a null label leaves
						// propDisplayName null, so the field is skipped.
						if(Objects.nonNull(mainEntityType.getProperty(propName))){
							Object proname = mainEntityType.getProperty(propName).getDisplayName();
							propDisplayName = proname == null ? null :("".equals(proname.toString())? propName : proname.toString());
						}
					}
				} catch (Exception e) {
					// The values gathered before the failure are still recorded when the key,
					// name, value and label are all set; the same list is then written again below
					// under the same key.
					logger.error("获取单据属性值失败,", e);
					if (key != null && propName != null && propValue != null && propDisplayName != null) {
						List<Object> valueList = new ArrayList<>(10);
						valueList.add(propName);
						valueList.add(propValue);
						valueList.add(propDisplayName);
						valueList.add(baseDataId);
						valueList.add(entryName);
						valueList.add(seq);
						valueList.add(infoType);
						valueList.add(attachmentUrl.toString());
						valueList.add(attachmentCollection);
						valueList.add(entryId);
						if (isOldChangeEntry) {
							oldValueMap.put(key, valueList);
						} else {
							newValueMap.put(key, valueList);
						}
					}
				}
				// A field is recorded only when it has a key, name, value and label, so a null
				// value appears in neither map and a value going from null to set shows only in
				// the new map.
				if (key != null && propName != null && propValue != null && propDisplayName != null) {
					List<Object> valueList = new ArrayList<>();
					valueList.add(propName);
					valueList.add(propValue);
					valueList.add(propDisplayName);
					valueList.add(baseDataId);
					valueList.add(entryName);
					valueList.add(seq);
					valueList.add(infoType);
					valueList.add(attachmentUrl.toString());
					valueList.add(attachmentCollection);
					valueList.add(entryId);
					if (isOldChangeEntry) {
						oldValueMap.put(key, valueList);
					} else {
						newValueMap.put(key, valueList);
					}
				}
				// 当前属性处理完毕，重置取值
				attachmentCollection = null;
				key = null;
				propValue = null;
				baseDataId = null;
				propDisplayName = null;
				infoType = null;
				attachmentUrl = new StringBuilder();
			} else {
				//属性为分录，then:循环遍历分录
				//获取分录对应值
				DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property);
				// 计算分录行号并设置
				rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
				int i = 1;
				for(Iterator iter = rows.iterator(); iter.hasNext(); ) {
					DynamicObject row = (DynamicObject) iter.next();
					// 设置1开始的递增行号
					row.set("seq", i++);
				}
				if (rows.size() > 0) {
					//分录循环(分录行)
					for(Iterator iter = rows.iterator(); iter.hasNext();) {
						DynamicObject row = (DynamicObject) iter.next();
						String newSeq = row.getString("seq");
						// 是否设置分录行号
						if (!isOldChangeEntry && null!=oldEntryIdSeqMap) {
							newSeq = oldEntryIdSeqMap.get(String.valueOf(row.getPkValue()));
							// 未找到时取当前行号
							if (newSeq == null){
								newSeq = row.getString("seq");
							}
						}
						//分录行遍历属性
						readPropValue(row, property.toString(), row.getPkValue(),
								mainEntityType, baseDataId,
								isOldChangeEntry, newValueMap,
								oldValueMap, newSeq, oldEntryIdSeqMap);
					}
				}
			}
		}
	}
	
	/**
	 * 源单据的变更内容与目标单对应
	 * 
	 * @param newValueMap
	 * @param oldValueMap
	 * @param tgtDataEntity
	 */
	public void compareAndCreateEntry(Map<String, List<Object>> newValueMap, Map<String, List<Object>> oldValueMap, DynamicObject tgtDataEntity) {
		// Change rows are created from the item type of the target's entryentity, so the target
		// entity must define that entry.
		EntryProp entryProp = (EntryProp) tgtDataEntity.getDataEntityType().getProperties().get(CHANGE_ENTRY);
		EntryType entryType = (EntryType) entryProp.getItemType();
		DynamicObjectCollection tgtChangeEntry = tgtDataEntity.getDynamicObjectCollection(CHANGE_ENTRY);
		Iterator<Map.Entry<String, List<Object>>> oldValueIter = oldValueMap.entrySet().iterator();
		// First pass over the old map: fields present before and after are compared, and fields
		// present only before are recorded with no new value.
		while (oldValueIter.hasNext()) {
			// 更改前后均存在,看是否变更
			Map.Entry<String, List<Object>> entryMap = oldValueIter.next();
			List oldList = entryMap.getValue();
			List newList = newValueMap.get(entryMap.getKey());
			if (oldList != null && newList != null) {
				// 更改前后均存在,看是否变更
				if (oldList.size() < 2 || newList.size() < 2
						|| Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString())
						|| Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
					// 排除非真实字段遍历
					newValueMap.remove(entryMap.getKey());
					continue;
				}
				// For info type "Z" only the ids in slot 3 are compared, so a renamed reference
				// with the same id counts as unchanged.
				Object infoType = oldList.get(6);
				if (infoType != null && infoType.toString().equals("Z")) {
					String oldBaseDataId = oldList.get(3).toString();
					String newBaseDataId = newList.get(3).toString();
					if (oldBaseDataId.equals(newBaseDataId)) {
						newValueMap.remove(entryMap.getKey());
						continue;
					}
				} else {
					// Otherwise value plus property name is compared as text, e.g. "100amount"
					// against "120amount" differs and gives a row.
					if (oldList.get(1).toString().concat(oldList.get(0).toString())
							.equals(newList.get(1).toString().concat(newList.get(0).toString()))) {
						// 有更改才需要追加到变更记录
						newValueMap.remove(entryMap.getKey());
						continue;
					}
				}
			}
			// Reached when the values differ or the field is missing from the new map, in which
			// case newList is null.
			insertRow(entryMap.getKey(), oldList, newList,entryType,entryProp,tgtChangeEntry);
			// Each old key is removed from newValueMap on every path through this loop, which
			// leaves only the added fields for the second pass.
			newValueMap.remove(entryMap.getKey());
		}
		// Keys left here exist only in the edited copy, so each becomes a row with no old value.
		oldValueIter = newValueMap.entrySet().iterator();
		while (oldValueIter.hasNext()) {
			Map.Entry<String, List<Object>> entryMap = oldValueIter.next();
			List oldList = oldValueMap.get(entryMap.getKey());
			List newList = entryMap.getValue();
			if (oldList != null && newList != null) {
				// 更改前后均存在,看是否变更
				// 排除非真实字段遍历
				if (oldList.size() < 2 || newList.size() < 2
						|| Objects.isNull(oldList.get(1).toString()) || Objects.isNull(oldList.get(2).toString())
						|| Objects.isNull(newList.get(1).toString()) || Objects.isNull(newList.get(2).toString())) {
					continue;
				}

				// 更改前后均存在且都有值,看是否变更
				if (oldList.get(1).toString().concat(oldList.get(0).toString())
						.equals(newList.get(1).toString().concat(newList.get(0).toString()))) {
					// 有更改才需要追加到变更记录
					continue;
				}
			}
			insertRow(entryMap.getKey(), oldList, newList,entryType,entryProp,tgtChangeEntry);
		}
	}
	
	public void insertRow(String key, List<Object> oldList, List<Object> newList,EntryType entryType,EntryProp entryProp,DynamicObjectCollection tgtChangeEntry){
		logger.info("新增分录开始" + key);
		// Values are trimmed before the emptiness test, so a field going from "  " to "" creates
		// no row, while "" to "x" does.
		String v1 = (oldList ==  null) ?  null : oldList.get(1).toString().trim();
		String v2 = (newList ==  null) ?  null : newList.get(1).toString().trim();
		logger.info("新增分录开始V1:"+v1 +" ,"+"v2:"+v2);
		if (((v1!=null)&&!v1.equals(""))||((v2!=null)&&!v2.equals(""))) {
			DynamicObject changeRow = new DynamicObject(entryType);
			// Label, property name, entry name, row number, row id and info type come from
			// whichever list exists, preferring the old label and the new list for the rest.
			changeRow.set("chgfield",(oldList ==  null) ? newList.get(2) : oldList.get(2)); //字段
			changeRow.set("oldvalue", (oldList ==  null) ? null : oldList.get(1).toString());  //旧值
			changeRow.set("newvalue", (newList ==  null) ? null : newList.get(1).toString()); //新值
			changeRow.set("fieldname",(newList ==  null) ? oldList.get(0) : newList.get(0)); //字段属性名
			changeRow.set("entryname",(newList ==  null) ? oldList.get(4) : newList.get(4)); //字段分录
			changeRow.set("entryfieldname",key);
			// The base-data id is taken only from the new list, so a removed field has none.
			changeRow.set("srcbillid",(newList ==  null) ? null : newList.get(3)); //基础资料id
			changeRow.set("srcentryid",(newList ==  null) ? oldList.get(5) : newList.get(5)); //原来分录行号
			changeRow.set("srcbillentryid",(newList ==  null) ?  oldList.get(9): newList.get(9)); //原来分录id
			changeRow.set("infotype",(newList ==  null) ? oldList.get(6) : newList.get(6)); //特殊类型

			// For info type "A" the collection in slot 8, which readPropValue fills only for
			// attachment fields, is copied item by item into the row's attachment fields.
			if (changeRow.get("infotype")!=null && changeRow.get("infotype").equals("A")){
				if(newList !=  null ){
					// New attachments go to changeattachment, which persistentAnex later reads.
					DynamicObjectCollection  attachment =(DynamicObjectCollection)  changeRow.get("changeattachment");
					DynamicObjectCollection srcAttachments = (DynamicObjectCollection) newList.get(8);
					int length = srcAttachments.size();
					for(int i=0;i<length;i++){
						DynamicObject  dynamicObject=srcAttachments.get(i);
						DynamicObject obj = attachment.addNew();
						obj.set("fbasedataid",dynamicObject.get(1));
					}
				}
				if(oldList !=  null ){
					// Old attachments go to the separate attachment collection.
					DynamicObjectCollection  attachment =(DynamicObjectCollection)  changeRow.get("attachment");
					DynamicObjectCollection srcAttachments = (DynamicObjectCollection) oldList.get(8);
					int length = srcAttachments.size();
					for(int i=0;i<length;i++){
						DynamicObject  dynamicObject=srcAttachments.get(i);
						DynamicObject obj = attachment.addNew();
						obj.set("fbasedataid",dynamicObject.get(1));
					}
				}
			}
			tgtChangeEntry.add(changeRow);
			logger.info("新增分录完成");
		}
	}
	
	/**
	 * 对变更命令单设置默认值
	 * 
	 * @param tgtDataEntity
	 */
	public void setDefault(DynamicObject tgtDataEntity) {
		// One timestamp is used for both the change date and the create time so they always match.
		Date currDate = TimeServiceHelper.now();
		// billno
		String billno = CodeRuleServiceHelper.getNumber(tgtEntityName, tgtDataEntity,
				String.valueOf(RequestContext.get().getOrgId()));
		// The bill number comes from the target entity's code rule for the current organisation
		// and is set before the other header fields.
		tgtDataEntity.set("billno", billno);
		// 源单据变更编号
		tgtDataEntity.set("srcbillno", this.afterBill.getString(this.isBaseData ? "number" : "billno"));
		// 源单据名称
		tgtDataEntity.set("srcbilltype", this.srcEntityName);
		// 源单据PK
		tgtDataEntity.set("srcbillpk", this.afterBill.getLong("id"));
		// 变更日期
		tgtDataEntity.set("chgdate", currDate);
		// 单据状态
		tgtDataEntity.set("billstatus", BillStatusEnum.SAVE.getValue());
		// 变更人
		tgtDataEntity.set("creator", RequestContext.get().getCurrUserId());
		// 变更时间
		tgtDataEntity.set("createtime", currDate);
		//变更前数据
		String serialize = SerializationUtils.serializeToBase64(beforeBill);
		// The stored copy is serialized to Base64 and gzip-compressed into beforechginfo_tag; a
		// compression error stops the change with a KDBizException.
		try {
			tgtDataEntity.set("beforechginfo_tag", GzipUtils.compress(serialize, "UTF-8"));
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	public void persistentAnex(DynamicObjectCollection attachmentCollection){
		// Only change rows that carry new attachments are used; when there are none the method
		// returns without loading anything.
		List<DynamicObject> changeAttachment = attachmentCollection.stream()
				.filter(x->!CollectionUtils.isEmpty(x.getDynamicObjectCollection("changeattachment")))
				.collect(Collectors.toList());
		if(CollectionUtils.isEmpty(changeAttachment)){
			logger.info("persistentAnex changeattachments is empty");
			return;
		}
		// Primary keys of the referenced attachment records are gathered from every such row.
		List<Object> attachmentBasedataPkids = new ArrayList<>(changeAttachment.size());
		for (DynamicObject dynamicObject : changeAttachment) {
			DynamicObjectCollection changeAttachs = dynamicObject.getDynamicObjectCollection("changeattachment");
			for (DynamicObject changeAttach : changeAttachs) {
				DynamicObject fbasedata = changeAttach.getDynamicObject("fbasedataid");
				attachmentBasedataPkids.add(fbasedata.getPkValue());
			}
		}
		if(CollectionUtils.isEmpty(attachmentBasedataPkids)){
			logger.info("persistentAnex attachmentBasedataPkids is empty");
			return;
		}
		String selectFields = "id,name,tempfile,url,pageid,size";
		// Only attachment records that match these ids and have tempfile 0 and status B are
		// loaded, so other ids are not touched.
		QFilter[] filters = new QFilter[] { new QFilter("tempfile", "=", "0"),
				new QFilter("id", "in", attachmentBasedataPkids), new QFilter("status", "=", "B")};
		DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, filters);
		for (DynamicObject dynamicObject : att) {
			String tempUrl = dynamicObject.getString("url");
			String name = dynamicObject.getString("name");
			Object attPk = dynamicObject.getPkValue();
			// Records whose URL contains configKey are handed to saveTempToFileService, and the
			// returned path replaces the URL while tempfile becomes 1 and pageid is cleared.
			if(tempUrl.contains("configKey")){
				String path = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, attPk,name);
				dynamicObject.set("url", path);
				dynamicObject.set("tempfile", 1);
				dynamicObject.set("pageid","");
			}
		}
		// Every loaded record is saved again, including those whose URL was left unchanged.
		SaveServiceHelper.save(att);
	}
	
}
