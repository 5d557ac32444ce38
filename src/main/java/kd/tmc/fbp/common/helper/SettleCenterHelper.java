/*
 * Finds settlement centers and works out which of them, and which organizations, the current user
 * may use. Most lookups start from getSettleCenterBank, which reads the started
 * ifm_settcentersetting rows from cache and returns each row's settlecenter object. The public
 * methods then filter these centers by organization IDs from permission lookups or by
 * per-organization permission checks. They return center IDs, center objects or organization
 * objects.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.UseStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @describe 结算中心帮助类
 */
public class SettleCenterHelper {
    /**
     * @describe 判断结算中心
     * @param orgId 组织ID
     * @return 是否是结算中心
     */
    public static boolean isSettleCenter(Long orgId) {
    	// An organization counts as a settlement center when it has a bd_finorginfo row of the
    	// clearinghouse financial-organization type.
    	QFilter[] filters = new QFilter[] { new QFilter("org", QFilter.equals, orgId),
    			new QFilter("finorgtype.type", QFilter.equals, FinOrgTypeEnum.CLEARINGHOUSE.getValue()) };
    	DynamicObject[] settleCenter = TmcDataServiceHelper.load("bd_finorginfo", "id", filters);
		// No matching row means the organization is not a settlement center.
		if (EmptyUtil.isEmpty(settleCenter)) {
			return false;
		}
        return true;
    }

    /**
     * @describe 获取授权的银行中心
     * @param appId 权限APPID
     * @param entityID 权限实体ID
     * @param permissionItem 权限项
     * @return 授权的银行中心
     */
    public static Set<Long> getAuthorizedBankCenter(String appId, String entityID, String permissionItem) {
        Long userID = Long.valueOf(RequestContext.get().getUserId());
        // The organization IDs the user may use for this permission item are mapped to the IDs of
        // the settlement centers whose organization is among them.
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(userID, appId, entityID, permissionItem);
        return getAuthorizedSettleCenterIds(permOrgList);
    }

    /**
     * @describe 获取授权的结算账户组织
     * @param appId 权限APPID
     * @param entityID 权限实体ID
     * @param permissionItem 权限项
     * @param entityName 实体标识
     * @return 授权的结算账户组织
     */
    public static Set<DynamicObject> getAuthorizedSubAcctOrg(String appId, String entityID, String permissionItem, String entityName) {
        Long userID = Long.valueOf(RequestContext.get().getUserId());
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(userID, appId, entityID, permissionItem);
        Set<Long> bankIds = getAuthorizedSettleCenterIds(permOrgList);
        // The result starts with the companies that own inner accounts under the authorized
        // centers, and then adds the centers' own organizations.
        Set<DynamicObject> subOrgs = getAllInnerAcctSubOrgs(bankIds, entityName);
        Set<DynamicObject> bankOrgs = getAuthorizedSettleCenterOrgs(permOrgList);
        // Duplicates are detected by comparing IDs, so an organization that is both an account
        // owner and a center appears once.
        List<Long> orgIdList = TmcBusinessBaseHelper.objectsToIdList(subOrgs.toArray(new DynamicObject[subOrgs.size()]));
        for (DynamicObject org : bankOrgs) {
        	// For example, if company 100 owns an account and is also center organization 100, it
        	// is not added a second time; center organization 200 is added.
        	if (!orgIdList.contains(org.getLong("id"))) {
        		subOrgs.add(org);
        	}
        }
        return subOrgs;
    }

    /**
     * @describe 获取结算中心下结算账户的所属组织
     * @param bankIds 结算中心ID
     * @param entityName 实体标识
     * @return 结算账户的所属组织
     */
    private static Set<DynamicObject> getAllInnerAcctSubOrgs(Set<Long> bankIds, String entityName) {
        Set<DynamicObject> orgs = new HashSet<>();
        // An empty center set skips the query and returns an empty set.
        if (bankIds.size() > 0) {
            QFilter[] filters = new QFilter[] { new QFilter("finorg.id", QFilter.in, bankIds) };
            DynamicObject[] innerAccts = TmcDataServiceHelper.load(entityName, "id, company",  filters);
            if (!EmptyUtil.isEmpty(innerAccts)) {
                for (DynamicObject innerAcct : innerAccts) {
                    // Accounts without an owning company are skipped.
                    if (EmptyUtil.isNoEmpty(innerAcct) && EmptyUtil.isNoEmpty(innerAcct.getDynamicObject("company"))) {
                        orgs.add(innerAcct.getDynamicObject("company"));
                    }
                }
            }
        }
        return orgs;
    }

    /**
     * @describe 获取授权的结算组织
     * @param allOrgs 所有的组织ID
     * @return 授权的结算组织
     */
    private static Set<DynamicObject> getAuthorizedSettleCenterOrgs(List<Long> allOrgs) {
        Set<DynamicObject> orgs = new HashSet<>();
        DynamicObjectCollection settleOrgs = getSettleCenterOrgs();
        for (DynamicObject org : settleOrgs) {
            // Keeps a settlement-center organization only when its ID is in the permitted list.
            if (allOrgs.contains(org.getLong("id"))) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /**
     * @describe 获取结算中心组织
     * @return 结算中心组织
     */
    private static DynamicObjectCollection getSettleCenterOrgs() {
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        List<DynamicObject> settleCenters = getSettleCenterBank();
        if (!EmptyUtil.isEmpty(settleCenters)) {
        	for (DynamicObject settleCenter : settleCenters) {
        		// Centers without an organization contribute nothing.
        		if (EmptyUtil.isNoEmpty(settleCenter.getDynamicObject("org"))) {
        			orgs.add(settleCenter.getDynamicObject("org"));
        		}
        	}
        }
        return orgs;
    }

    /**
     * @describe 获取授权的结算中心
     * @param appId 权限APPID
     * @param entityID 权限实体ID
     * @param permissionItem 权限项
     * @return 授权的结算中心
     */
    public static Set<DynamicObject> getAuthorizedSettleCenters(String appId, String entityID, String permissionItem) {
    	Set<DynamicObject> bankList = new HashSet<>();
    	long userID = RequestContext.get().getCurrUserId();
    	// A null permission list is treated as no restriction, so every center that has an
    	// organization is returned.
    	List<Long> orgIds = TmcOrgDataHelper.getCacheUserPermission(userID, appId, entityID, permissionItem);
		for (DynamicObject bank : getSettleCenterBank()) {
    		if (EmptyUtil.isEmpty(bank.getDynamicObject("org"))) {
    			continue;
    		}
            if (orgIds != null && !orgIds.contains(bank.getDynamicObject("org").getLong("id"))) {
    			continue;
    		}
            bankList.add(bank);
    	}
    	return bankList;
    }

    /**
     * @describe 获取授权的结算中心ID
     * @param orgs 已授权的组织ID
     * @return 授权的结算中心ID
     */
    public static Set<Long> getAuthorizedSettleCenterIds(List<Long> orgs) {
    	Set<Long> bankIds = new HashSet<>();
    	for (DynamicObject bank : getSettleCenterBank()) {
    		DynamicObject org = bank.getDynamicObject("org");
    		if(EmptyUtil.isNoEmpty(org)){
    			// The list of permitted organization IDs must not be null. A center qualifies when
    			// its organization's ID is in that list, and the center's own ID is collected.
    			if (orgs.contains(org.getLong("id"))) {
    				bankIds.add(bank.getLong("id"));
    			}
    		}
    	}
    	return bankIds;
    }
    /**
     * @describe 获取结算中心银行
     * @return 结算中心信息
     */
    private static List<DynamicObject> getSettleCenterBank() {
    	QFilter[] filters = new QFilter[] { new QFilter("usestatus", QFilter.equals, UseStatusEnum.STARTED.getValue()) };
    	// Only the values of the cached map are used, that is, the loaded setting rows; only
    	// settings with the started use status are included.
    	Map<Object, DynamicObject> settings = TmcDataServiceHelper.loadFromCache("ifm_settcentersetting", "id,settlecenter.id,settlecenter.org", filters);
        return settings.values().stream().map(set -> set.getDynamicObject("settlecenter")).collect(Collectors.toList());
    }

    /**
     * @describe 获取当前组织对应的结算中心
     * @return 当前结算中心
     */
    public static DynamicObject getCurrentSettleCenterBank() {
        Long orgId = RequestContext.get().getOrgId();
        QFilter[] filters = new QFilter[] {
                new QFilter("org.id", QFilter.equals, orgId),
                new QFilter("finorgtype.type", QFilter.equals, FinOrgTypeEnum.CLEARINGHOUSE.getValue()),
                new QFilter("is_leaf", QFilter.equals, 1)
        };
        // Returns the leaf clearinghouse financial organization of the request's current
        // organization, read through the cache.
        return TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo", "id,number,name,org", filters);

    }

    /**
     * @describe 已授权结算中心
     * @param appId 权限APPID
     * @param entityId 权限实体ID
     * @param permissionItem 权限项
     * @return 已授权结算中心
     */
    public static Set<Long> hasPermissionSettleCenter(String appId, String entityId, String permissionItem) {
    	Set<Long> permSet = new HashSet<>();
    	for (DynamicObject settleCenter : getSettleCenterBank()) {
    		Long userId = Long.valueOf(RequestContext.get().getUserId());
    		if (settleCenter != null && EmptyUtil.isNoEmpty(settleCenter.getDynamicObject("org"))) {
         		Long orgId = settleCenter.getDynamicObject("org").getLong("id");
         		// The permission check returns 1 when the user has the permission on that center's
         		// organization; any other value leaves the center out.
         		int hasPerm = PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, permissionItem);
         		if (1 == hasPerm) {
         			permSet.add(settleCenter.getLong("id"));
         		}
    		}
    	}
    	return permSet;
    }
}
