/*
 * Resolves organizations for the current request or a given user: the current org, fund orgs (flag
 * "fisbankroll") the user may use under a function permission, superior and subordinate orgs in
 * org views, related accounting orgs, and the org views a user is authorized for.
 * Permission-scoped lookups start in getCacheUserPermission, whose null result means the user
 * holds every org; getAuthorizedBankOrgFilter turns that result into a QFilter, and the load and
 * query variants run it. The step-by-step lookups climb the hierarchy through getSuperiorOrgs,
 * test hasPermission at each level, and end in a fallback that returns the first authorized fund
 * org or throws TmcBizException. Subordinate-org lists can be kept in a distributed or app cache,
 * and each key used is registered with OrgCacheManager.
 */
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.CompanySysAuthScopeEnum;
import kd.tmc.fbp.common.enums.CompanySysAuthTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

/* 
 * 
 * 组织数据工具类
 * 
 */
public class TmcOrgDataHelper {

    /**
     * Used only by getCacheUserPermission, to log the app id and how many permitted orgs were
     * found.
     */
    private static final Log logger = LogFactory.getLog(TmcOrgDataHelper.class);
    private static final String entityID_bos_org = "bos_org";
    private static final String entityID_org_pattern = "bos_org_pattern"; //组织的形态实体
    /**
     * Pattern type value compared against orgpattern.patterntype: getAuthorizedAccountLegalOrgId
     * excludes orgs with it, and getAccountOrgByFundsOrg treats any other type as a legal person.
     */
    private static final int NO_LEGAL_PERSON = 3;
    
    /**
     * 获取当前组织ID
     *
     * @return
     */
    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /**
     * 获取当前用户组织
     *
     * @return
     */
    public static DynamicObject getCurrentOrg() {
        // Loads the full bos_org record for the request's org through the cache helper; the entity
        // type comes from metadata, so every bos_org field is available on the result.
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);
        return TmcDataServiceHelper.loadSingleFromCache(orgId, orgType);
    }

    /**
     * 获取当前用户相对组织是银行组织
     *
     * @return
     */
    public static DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);

        DynamicObject currentOrg = TmcDataServiceHelper.loadSingleFromCache(orgId, orgType);
        // The org is returned only when its fisbankroll flag is set; for any other current org the
        // method returns null, so callers must handle that case.
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }
        return null;
    }

    /**
     * Prefers the request's own org when the user holds the permission there and it is a fund org.
     * Otherwise it takes the first entry of getAuthorizedBankOrg, whose order is the iteration
     * order of the map loaded from cache. With no authorized fund org at all it throws
     * TmcBizException with NOT_PERMORG.
     */
    public static DynamicObject getCurrentPermOrg(String appId,String permissionEntity, String permissionItem)
                                                                                            throws KDBizException {
        Long userPK = Long.valueOf(RequestContext.get().getUserId());
        Long orgId = RequestContext.get().getOrgId();

        // The permission check runs before the fisbankroll test, so a fund org the user lacks
        // permission on is never returned here.
        if (hasPermission(appId,userPK, orgId, permissionEntity, permissionItem)) {
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);
            DynamicObject currentOrg = TmcDataServiceHelper.loadSingleFromCache(orgId, orgType);
            if (currentOrg.getBoolean("fisbankroll")) {
                return currentOrg;
            }
        }

        DynamicObjectCollection orgList = getAuthorizedBankOrg(userPK, appId,permissionEntity, permissionItem, true);
        if (orgList.size() > 0) {
            return orgList.get(0);
        }
        throw new TmcBizException(new TmcErrorCode().NOT_PERMORG());
    }

    /**
     * With permitted orgs [100, 200] the filter becomes fisbankroll=1 AND enable=1 AND id in (100,
     * 200). A null permission list means every org is allowed, so only the fund and enable
     * conditions remain.
     */
    public static QFilter getAuthorizedBankOrgFilter(Long userID,String appId,String entityID, String permissionItem) {
        List<Long> orgIdList = getCacheUserPermission(userID, appId, entityID, permissionItem);

        QFilter filter = new QFilter("fisbankroll", "=", "1").and("enable", "=", "1");
        if (orgIdList != null) {
           // 非全部组织权限时，仅保留有权限的组织
           filter = filter.and("id", "in", orgIdList);
       }
       return filter;
    }
    
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID,String appId,String entityID, String permissionItem,
                                                                                 boolean isBankRollFilter) {
        QFilter filter = getAuthorizedBankOrgFilter(userID, appId, entityID, permissionItem);

        // Full bos_org objects are loaded from cache and copied into a collection typed as
        // bos_org, so callers can read any org field from the result.
        Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache(entityID_bos_org, filter.toArray());
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            orgColl.add(entry.getValue());
        }
        return orgColl;
    }

    public static DynamicObjectCollection getAuthorizedBankOrgFromCache(Long userID,String appId,String entityID, String permissionItem) {
        QFilter filter = getAuthorizedBankOrgFilter(userID, appId, entityID, permissionItem);

        // Unlike the overload above, only the id field is loaded and the collection is untyped;
        // getAuthorizedAndSubordinateOrgByView reads nothing but id from it.
        Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache(entityID_bos_org, "id", filter.toArray());
        DynamicObjectCollection orgColl = new DynamicObjectCollection();
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            orgColl.add(entry.getValue());
        }
        return orgColl;
    }

    
    
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID,String appId,String entityID, String permissionItem) {
        QFilter filter = getAuthorizedBankOrgFilter(userID, appId, entityID, permissionItem); 
        
       // Same permission filter, but queried directly rather than through the cache helper, and
       // each row carries only the id column.
       return QueryServiceHelper.query(entityID_bos_org, "id", filter.toArray());

    }
    

     /**
    * 
    * @param appId
    * @param entityID
    * @param permissionItem
    * @param orgId
    * @return
    */
   public static DynamicObject  getCurrentAuthPermOrg(String appId,String entityID, String permissionItem,long orgId){
       // The administrative chain is tried only when the org passes checkOrgFunction with "01". If
       // that finds nothing, the walk over view "15" is used, which ends in its own fallback, so
       // this method either returns an org or throws TmcBizException.
       DynamicObject currentAuthPermOrg = null;
       //当前组织是否为行政组织
       if(OrgUnitServiceHelper.checkOrgFunction(orgId,"01")){		
       
           //沿行政组织链条逐级查询关联的、有权限的资金组织
           currentAuthPermOrg = getCurrentPermAdminOrgGradually(appId,entityID, permissionItem, orgId);
       }
       
       //行政组织按层级关系没有资金组织的话，则按视图逐级查询
       if(EmptyUtil.isEmpty(currentAuthPermOrg)){
           currentAuthPermOrg = getCurrentPermOrgGradually(appId,entityID, permissionItem, orgId, "15");
       }
       return currentAuthPermOrg;
   }

   /** 逐级查询行政组织、并判断是否有关联的资金组织
    * @param appId
    * @param entityID
    * @param permissionItem
    * @param orgId
    * @return
    */
   public static DynamicObject  getCurrentPermAdminOrgGradually(String appId,String entityID, String permissionItem,long orgId){

       // The user is taken from getCurrUserId, and that id is used for every permission check
       // along the chain.
       long currUserId = RequestContext.get().getCurrUserId();
       DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);
       long levelOrgId = orgId;
           // Each pass tests the orgs related to the current admin org, then moves up one admin
           // level. For example, if org 5 has no qualifying relation and its superior is 3, and
           // org 3 relates to org 7 that the user is permitted on and that passes function "08",
           // org 7 is returned.
           while (true) {
           
               //查询与当前行政组织关联的组织
               List<Long> relationOrgIds = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(levelOrgId), false);
               if(EmptyUtil.isNoEmpty(relationOrgIds)){
                   // Related orgs are tested in the order the service returns them; the first one
                   // that passes both checks wins.
                   for(Long relationOrgId : relationOrgIds){

                       //检查用户对关联组织是否有权限
                           boolean hasPerm = hasPermission(appId,currUserId, relationOrgId, entityID, permissionItem);
                           // Both conditions must hold: a permitted relation without function
                           // "08", or an "08" org without permission, is skipped.
                           if (hasPerm && OrgUnitServiceHelper.checkOrgFunction(relationOrgId,"08")){
                               return TmcDataServiceHelper.loadSingleFromCache(relationOrgId, orgType);
                           }
                   }
               }
               
   
               // 找行政组织的上一级
               DynamicObject superiorOrg = getSuperiorOrgs(levelOrgId,"01");
               
               //不存在上级组织或上级组织是它本身时，返回null
               if(superiorOrg == null || superiorOrg.getLong("id") ==levelOrgId){
                   // The loop stops at the top of the chain, meaning no superior or a superior
                   // that is the org itself, and null is returned so the caller can fall back.
                   break ;
               } 
               levelOrgId = superiorOrg.getLong("id");
            }
       return null;
   }

   /** 逐级查询上级组织、检查该组织是否为有权限的资金组织
    * @param appId
    * @param entityID
    * @param permissionItem
    * @param orgId
    * @param viewType
    * @return
    */
   public static DynamicObject  getCurrentPermOrgGradually(String appId,String entityID, String permissionItem,long orgId,String viewType){

        // The starting org is checked first, using a full cache load. Superiors come from
        // getSuperiorOrgs, which loads only id, orgpattern and fisbankroll, so a match is reloaded
        // in full from cache before it is returned.
        long userPK = RequestContext.get().getCurrUserId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(entityID_bos_org);

        if (hasPermission(appId,userPK, orgId, entityID, permissionItem)) {
           DynamicObject currentOrg = TmcDataServiceHelper.loadSingleFromCache(orgId, orgType);
           if (currentOrg.getBoolean("fisbankroll")) {
               return currentOrg;
           }
        }
        long levelOrgId = orgId;
        // The walk ends when getSuperiorOrgs finds no parent, or when the parent is the org
        // itself.
        while (true) {
        // 找上一级
            DynamicObject superiorOrg = getSuperiorOrgs(levelOrgId,viewType);

            if(null != superiorOrg){
                            if(hasPermission(appId,userPK, superiorOrg.getLong("id"), entityID, permissionItem)) {
                                if (superiorOrg.getBoolean("fisbankroll")) {
                                    return TmcDataServiceHelper.loadSingleFromCache(superiorOrg.getLong("id"), orgType);
                                }
                            }
            }else{
                break ;
            }
               if(superiorOrg.getLong("id") ==levelOrgId){
                   break ;
               } 
               levelOrgId = superiorOrg.getLong("id");
            }

        // Fallback when no level matched: the first authorized fund org, or else NOT_PERMORG.
        DynamicObjectCollection orgList = getAuthorizedBankOrg(Long.valueOf(userPK), appId,entityID, permissionItem, true);
        if (orgList.size() > 0) {
            return orgList.get(0);
        }
        throw new TmcBizException(new TmcErrorCode().NOT_PERMORG());
   }

    /**
     * Runs the same permission filter straight against the database. Ids are added as the DataSet
     * returns them, without conversion to Long.
     */
    public static List getAuthorizedBankOrgId(Long userID, String appId,String entityID, String permissionItem){

        QFilter filter = getAuthorizedBankOrgFilter(userID, appId, entityID, permissionItem);

        List idList = new ArrayList(10);
        // The first argument is the algo key used to name the query, not an entity.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(entityID_bos_org, entityID_bos_org, "id", filter.toArray(), null);
        orgDataSet.forEach(d -> idList.add(d.get("id")));
        orgDataSet.close();
        return idList;
    }

    public static List<Long> getAuthorizedBankOrgIdList(Long userID, String appId,String entityID, String permissionItem){

        List<Long> orgIdList = getCacheUserPermission(userID, appId, entityID, permissionItem);

        // Both null (all orgs permitted) and an empty list are returned unchanged, so callers must
        // read null as unrestricted rather than as no access.
        if (orgIdList == null || orgIdList.isEmpty()) {
            return orgIdList;
        }

        // Narrows the permitted ids to enabled fund orgs. Ids that are permitted but are not fund
        // orgs drop out.
        QFilter filter = new QFilter("fisbankroll", "=", "1").and("enable", "=", "1").and("id", "in", orgIdList);
        List<Long> orgIds = new ArrayList<>(orgIdList.size());
        DataSet orgDataSet = null;
        // The try/finally closes the DataSet even if iteration throws.
        try {
            orgDataSet = QueryServiceHelper.queryDataSet(entityID_bos_org, entityID_bos_org, "id", filter.toArray(), null);
            orgDataSet.forEach(d -> orgIds.add(d.getLong("id")));
        } finally {
            IOUtils.closeQuietly(orgDataSet);
        }

        return orgIds;
    }

    /**
     * 获取权限范围内，组织形态不为非法人的组织
     * @param userID
     * @param appId
     * @param entityID
     * @param permissionItem
     * @return
     */
    public static List<Long> getAuthorizedAccountLegalOrgId(Long userID, String appId,String entityID, String permissionItem) {
        // 获取用户权限组织
        List<Long> orgIdList = getCacheUserPermission(userID, appId, entityID, permissionItem);

        // 过滤非法人组织
        QFilter filter = new QFilter("orgpattern.patterntype", "!=", String.valueOf(NO_LEGAL_PERSON))
                .and(new QFilter("enable","=","1"));
        // A null permission list means all orgs, so the result is then every enabled org whose
        // pattern type differs from NO_LEGAL_PERSON.
        if (orgIdList != null) {
            filter = filter.and(new QFilter("id","in",orgIdList));
        }

        List idList = new ArrayList(10);
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(entityID_bos_org, entityID_bos_org, "id", filter.toArray(), null);
        orgDataSet.forEach(d -> idList.add(d.getLong("id")));
        orgDataSet.close();
        return idList;
    }


    
    /**
     * 判断当前使用人是否有权限
     *
     * @param entityId
     * @param userId
     * @param orgId
     * @param permissionItemId
     * @return
     */
    public static boolean hasPermission(String appId, long userId, long orgId, String entityId, String permissionItemId) {
        
        //appId为空时，从实体元数据获取
        if(EmptyUtil.isEmpty(appId) && EmptyUtil.isNoEmpty(entityId)){
            // A blank appId is filled from the entity's metadata, but only when an entity id is
            // given.
            appId =  EntityMetadataCache.getDataEntityType(entityId).getAppId();
        }
        // The app id is replaced by the id reported in AppMetadataCache's app info before it
        // reaches the permission service.
        appId = AppMetadataCache.getAppInfo(appId).getId(); 
        
        int res = PermissionServiceHelper.checkFunctionPermission(appId, userId, orgId, entityId, permissionItemId);
        // Only a result of 1 counts as permitted; any other code gives false.
        return (res == 1);
    }
    
    /**检查当前用户是否有权限, 存在无权限错误提示*/
    public static void checkFunctionPermission(String appId, long userId, long orgId, String entityId,
            String permissionItemId) {
        
        // The entity type is resolved up front because its display name goes into the error
        // message.
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
        if(EmptyUtil.isEmpty(appId)){
            appId =  EntityMetadataCache.getDataEntityType(entityId).getAppId();
        }
        appId = AppMetadataCache.getAppInfo(appId).getId(); 
        
        int res = PermissionServiceHelper.checkFunctionPermission(appId, userId, orgId, entityId, permissionItemId);
        // Only a result of 0 throws; any other code returns normally.
        if (res == 0) {
            // The permission item and the org are loaded only on failure, to supply the message
            // arguments: org name, entity display name and permission item name.
            DynamicObject perm = TmcDataServiceHelper.loadSingleFromCache(permissionItemId, "perm_permitem");
            DynamicObject org = TmcDataServiceHelper.loadSingleFromCache(orgId, entityID_bos_org);
            throw new TmcBizException(new TmcErrorCode().HASNOPERM(), org.getString("name"), entity.getDisplayName(), perm.getString("name"));
        }
    }
    
    /**
     * 从集合中获取组织ID集合
     * @param orgList
     * @return
     */
    public static List<Long> getIdList(DynamicObjectCollection orgList) {
        // Keeps the collection's order, and keeps duplicates.
        List<Long> idList = new ArrayList<>();
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }
    
    /**
     * 获取组织信息
     * @param id
     * @return
     */
    public static DynamicObject getOrgById(long id) {
        Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache(new Object[] {id}, entityID_bos_org);
        // Returns null when the loaded map has no entry for the id.
        return orgMap.get(id);
    }

    /**
     * 通过资金组织，获取核算组织
     * @param fundsOrg
     * @return
     */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        // There are two paths. An accounting org (fisaccounting) climbs view "08" to the first
        // legal-person org. Any other org is resolved through its org relation to an accounting
        // org.
        if (EmptyUtil.isEmpty(fundsOrg)) {
            return null;
        }

        DynamicObject accountOrg = null;
        DynamicObject superOrg;
        boolean isLegalPerson = false;
        boolean isAccount = fundsOrg.getBoolean("fisaccounting");
        if (isAccount) {
            //逐级向上查询到第一个法人
            superOrg = fundsOrg;
            do {

                // The pattern type is read from bos_org_pattern, and any type other than
                // NO_LEGAL_PERSON counts as a legal person. For example, a funds org of type 3
                // whose parent has type 1 yields that parent.
                if (!EmptyUtil.isEmpty(superOrg.getDynamicObject("orgpattern"))) {
                    Long id = superOrg.getLong("orgpattern.id");
                    DynamicObject orgpattern = TmcDataServiceHelper.loadSingle(id, entityID_org_pattern, "id, patterntype");
                    isLegalPerson = orgpattern.getInt("patterntype") != NO_LEGAL_PERSON;
                }

                if (isLegalPerson) {
                    accountOrg = superOrg;
                    break;
                }
                // getSuperiorOrgs loads orgpattern on the parent, which is all the next pass
                // needs. The loop ends when there is no parent, or when the parent is the org
                // itself.
                DynamicObject tempSuperOrg = getSuperiorOrgs(fundsOrg.getLong("id"));
                if (tempSuperOrg != null && tempSuperOrg.getLong("id") == fundsOrg.getLong("id")) {
                    break;
                }
                fundsOrg = tempSuperOrg;
                superOrg = tempSuperOrg;

            } while (superOrg != null);
            return accountOrg;
        } else {
            // 获取关联核算组织
            Long orgid = OrgServiceHelper.getToOrg("08", "10", fundsOrg.getLong("id"), 0);
            // 存在则返回关联的法人，不存在则返回空
            if (TmcDataServiceHelper.exists(orgid, entityID_bos_org)) {
                accountOrg = TmcDataServiceHelper.loadSingle(orgid, entityID_bos_org);
            }
        }
        return accountOrg;
    }


    /**
     * 按视图类型08获取上级组织
     * @param orgId 组织ID
     * @return 组织
     */
    public static DynamicObject getSuperiorOrgs(long orgId) {
        // Convenience overload that fixes the view type to "08".
        return getSuperiorOrgs(orgId, "08");
    }

    /**
     * 获取上级组织
     * @param orgId 组织ID
     * @param orgViewType 组织视图类型
     * @return org 上级组织
     */
    public static DynamicObject getSuperiorOrgs(long orgId, String orgViewType) {
        // Only the first superior the service returns is used, and only id, orgpattern and
        // fisbankroll are loaded, so callers needing other fields must reload. Returns null when
        // there is no superior.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, orgId);
        DynamicObject org = null;
        if (EmptyUtil.isNoEmpty(superiorOrgs) && superiorOrgs.size() > 0) {
            QFilter filter = new QFilter("id", "in", superiorOrgs.get(0));
            org = TmcDataServiceHelper.loadSingle(entityID_bos_org, "id, orgpattern, fisbankroll", new QFilter[]{ filter });
        }
        return org;
    }

    public static List<Long> getAllSuperiorOrgs(String orgViewNumber, Long orgid) {
        Map<Long, List<Long>> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewNumber,Collections.singletonList(orgid));
        // Returns null if the service map has no entry for orgid.
        return superiorOrgs.get(orgid);
    }

    public static List<Long> getCacheUserPermission(Long userId, String appId, String entityId,String permItem) {
        
        // Queries the permission service on every call, using the OrgViewTypeEnum.IS_BANKROLL view
        // type.
        logger.info("查询组织权限appId="+appId);
        // A blank appId is passed to the permission service unchanged; any other value is replaced
        // by its app-info id.
        if(EmptyUtil.isNoEmpty(appId)){
          appId = AppMetadataCache.getAppInfo(appId).getId(); 
        }
        
        HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(userId, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, entityId, permItem);
        // A null return is the signal every caller tests for "all orgs permitted".
        if (result.hasAllOrgPerm()) {
            logger.info("全功能用户,拥有所有组织权限, userId={},appId={},entityId={},permItem={}", userId, appId, entityId, permItem);
            return null;
        }
        List<Long> orgIds = result.getHasPermOrgs();
        logger.info("userId={},appId={},entityId={},permItem={}, 有权限组织记录数: {}", userId, appId, entityId, permItem, orgIds.size());

        return orgIds;
    }

    /**
     * 获取组织关联的核算组织
     * @param orgId
     * @return
     */
    public static List<DynamicObject> getAccountOrg(Long orgId) {
      // An empty orgId gives null, while an org with no relations gives an empty list, so callers
      // must handle both.
      if (EmptyUtil.isEmpty(orgId)) {
        return null;
      }
      // Selects relation records whose target org is orgId, with from-type "10" and to-type "08";
      // the from-org of each one is returned.
      QFilter qfilter = new QFilter("typerelation.totype", "=", "08"); // 关联的组织目标类型
      qfilter.and(new QFilter("typerelation.fromtype", "=", "10")); // 组织关联的核算组织
      qfilter.and(new QFilter("toorg", "=", orgId)); // 组织关联的资金组织
      Map<Object, DynamicObject> relateAcctOrgMap = TmcDataServiceHelper.loadFromCache("bos_org_orgrelation", qfilter.toArray());
      if (EmptyUtil.isEmpty(relateAcctOrgMap)) {
        return new ArrayList<>();
      }
      // Null relation values are dropped before fromorg is read; the list follows the map's
      // iteration order.
      return relateAcctOrgMap.entrySet().stream().map(v -> v.getValue())
          .filter(EmptyUtil::isNoEmpty).map(v -> v.getDynamicObject("fromorg"))
          .collect(Collectors.toList());
    }

    /** 根据组织视图获取组织树层级关系数据
     * @param orgViewId
     * @return
     */
    public static DataSet getOrgDateSet(Long orgViewId){

        // One row per org node in the view. isgroupnode is the inverse of isleaf, and mixorgname
        // uses the short name when it is non-blank, otherwise the full name.
        String selectFields = "org orgid," +        //组织
                "org,"+                             //bos_org基础资料id,组织ID
                "org.name orgname,"+                //组织
                "org.number orgnumber,"+            //组织编码
                "org.simplename simplename," +      //组织的简称
                "parent pid,"+                      //父节点id
                "parent.number pnumber,"+           //父节点number
                "( case when isleaf='1' then '0' else '1' end ) isgroupnode,"+  //是否目录节点（isgroupnode） isleaf->leaf
                "longnumber,"+
                "level,"+
                "sortcode,"+
                "case when org.simplename IS NULL OR TRIM(org.simplename) = '' then org.name else org.simplename end as mixorgname"; //优先显示组织简称的组织名

        // Restricted to the given view with tree type "08", and sorted by sortcode.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields,
                new QFilter[]{new QFilter("view.treetype","=","08"),
                                   new QFilter("view","=",orgViewId)}, "sortcode");
        // Copies orgid into rowid and orgname into fullorgname; getOrgIds reads rowid.
        orgDataSet = orgDataSet.addFields(new String[]{"orgid", "orgname"}, new String[]{"rowid", "fullorgname"});
        return orgDataSet;
    }

    public static List<Long> getOrgIds(Long orgviewId){
        DataSet orgDs = getOrgDateSet(orgviewId);
        List<Long> orgIds = new ArrayList<>();
        // Ids are collected in sortcode order, as the DataSet returns them.
        Iterator<Row> it = orgDs.iterator();
        while (it.hasNext()) {
            orgIds.add(it.next().getLong("rowid"));
        }
        orgDs.close();
        return orgIds;
    }

    /**
     *
     * @param orgViewId 组织视图ID
     * @return RootId
     */
    public static  String getOrgRootId(Long orgViewId){

        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        //获取组织树的根节点
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // The root id is returned as a String; null when the view has no root node.
        return rootNode != null ? rootNode.getId() : null;
    }

    /**
     *   用户最大组织权限ID
     * @param   userId 当前登录人
     * @param   appId 当前应用ID
     * @param   entityId 实体编码
     * @param   permissionItem 权限项
     * @param   orgViewId 组织视图
     * @return  user has perm highest org id
     */

    public static Long getPermRootOrgId(Long userId, String appId, String entityId, String permissionItem, Long orgViewId) {

        // appId is passed to the permission service as given; it is not normalized through
        // AppMetadataCache here.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, entityId, permissionItem);

        if(result.hasAllOrgPerm()){
            //拥有全部组织权限时，返回视图根节点的组织ID
            return Long.valueOf(getOrgRootId(orgViewId));

        }else{
            List<Long> orgIdList = result.getHasPermOrgs();
            DataSet orgDateSet = getOrgDateSet(orgViewId);

            //获取用户对应的组织层级位置最高级的组织ID
            DataSet defaultOrg = orgDateSet.filter("orgid in orgIdList", Collections.singletonMap("orgIdList", orgIdList))
                    .orderBy(new String[]{"level"}).top(1);

            try {
                if(defaultOrg.hasNext()){
                    return defaultOrg.next().getLong("orgid");
                }else{
                    return null;
                }
            } finally {
                defaultOrg.close();
                orgDateSet.close();
            }
        }
    }

    /**
     * 根据组织视图id全部组织ID
     * @param orgViewId 组织视图Id
     * @return List<Long>
     *
     */
    public static List<Long> getAllOrgIdsByViewId(Long orgViewId){
        //根据组织视图查询下级，获取根ID
        String orgRootId = getOrgRootId(orgViewId);
        // A view without a root yields the immutable empty list.
        if(orgRootId == null){
            return Collections.EMPTY_LIST;
        }
        Long rootId = Long.valueOf(orgRootId);
        // Expands from the root, including the root itself, using the cache and including disabled
        // orgs by default.
        return getAllSubordinateOrgs(orgViewId, Collections.singletonList(rootId), true,true);
    }


    /**
     *
     * @param orgViewId  组织视图
     * @param orgIdList  组织ID
     * @param isInCludeCurOrg 是否包含当前组织
     * @param isIncludeDisble 是否包含禁用状态
     * @return List<Long>
     * 获取指定组织的所有下级组织，默认是从缓存取数据
     */
    public static List<Long> getAllSubordinateOrgsForCache(Long orgViewId, List orgIdList, boolean isInCludeCurOrg,boolean isIncludeDisble){

        // Fixes useCache to true and passes the disabled-org flag through.
        return getAllSubordinateOrgs(orgViewId,orgIdList,isInCludeCurOrg,true,isIncludeDisble);
    }

    public static List<Long> getAllSubordinateOrgsForCache(Long orgViewId, List orgIdList, boolean isInCludeCurOrg){

        // Fixes useCache to true; disabled orgs are included by the delegate's default.
        return getAllSubordinateOrgs(orgViewId,orgIdList,isInCludeCurOrg,true);
    }

    /**
     * 获取指定组织视图的所有下属组织
     * @param orgViewId  组织视图
     * @param orgIdList 父组织id集合
     * @param isIncludeSelf 是否包括自身
     * @param useCache  是否使用缓存
     * @return
     */
    public static List<Long> getAllSubordinateOrgs(Long orgViewId, List orgIdList, boolean isIncludeSelf, boolean useCache){

        // Disabled orgs are included by default.
        return getAllSubordinateOrgs(orgViewId,orgIdList,isIncludeSelf,useCache,true);
    }

    /**
     *
     * @param orgViewId
     * @param orgIdList  组织ID集合
     * @param isIncludeSelf  // 是否包含自身
     * @param useCache   //是否使用缓存
     * @param isIncludeDisble   //是否包含禁用组织
     * @return List<Long> 符合条件的下级orgId
     */
    public static List<Long> getAllSubordinateOrgs(Long orgViewId, List orgIdList, boolean isIncludeSelf, boolean useCache,boolean isIncludeDisble){
        List<Long> orgIds;
        if(useCache){
            // The key joins view id, the JSON of the id list and both flags. For example, view 10,
            // ids [1,2], true, false gives "10[1,2]truefalse"; the id order matters, so [2,1] is a
            // different key.
            String key = orgViewId+ JSON.toJSONString(orgIdList) + isIncludeSelf + isIncludeDisble;
            DistributeSessionlessCache cache = TmcCacheHelper.getSessionlessCacheInstance();

            String orgString = (String) cache.get(key);
            // A missing or empty cached string is a miss. The fetched ids are stored as JSON with
            // timeout argument 3000, and the key is registered with OrgCacheManager on both hit
            // and miss.
            if(EmptyUtil.isEmpty(orgString)){
                orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId,orgIdList, isIncludeSelf, isIncludeDisble);
                cache.put(key,SerializationUtils.toJsonString(orgIds),3000);
                OrgCacheManager.putCacheOrgKey(key);//添加当前key到key记录缓存中
            }else{
                orgIds = SerializationUtils.fromJsonStringToList(orgString, Long.class);
                OrgCacheManager.putCacheOrgKey(key);
            }
        }else{
            orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId,orgIdList, isIncludeSelf, isIncludeDisble);
        }
        return orgIds;
    }

    public static List<Long> getSecondOrgIdsForCache(Long orgViewId, Long rootId, boolean isIncludeDisble){

        return getSecondOrgIds(orgViewId,rootId,isIncludeDisble,true);
    }

    /**
     *  获取直接下级子组织
     * @param orgViewId    组织视图ID
     * @param rootId       父组织ID
     * @param isIncludeDisble 是否包含禁用组织
     * @param useCache      是否使用缓存
     * @return List<Long>
     */
    public static List<Long> getSecondOrgIds(Long orgViewId, Long rootId, boolean isIncludeDisble,boolean useCache){
        List<Long> orgIds;
        if(useCache){
            // The key has the form view-root-flag, for example "10-1-true". Ids are cached as
            // strings and converted back on a hit. An empty cached list counts as a miss, so empty
            // results are fetched again each time. The key is registered only on a miss.
            String key = orgViewId + "-" + rootId + "-" + isIncludeDisble;
            List<String> cacheOrgIds = AppCache.get(TmcAppEnum.TMC.getValue()).get(key,List.class);

            if(EmptyUtil.isEmpty(cacheOrgIds)){
                orgIds = getSecondOrgIds(orgViewId,rootId,isIncludeDisble);
                cacheOrgIds = orgIds.stream().map(String::valueOf).collect(Collectors.toList());
                AppCache.get(TmcAppEnum.TMC.getValue()).put(key, cacheOrgIds, 3000);
                OrgCacheManager.putCacheOrgKey(key);
            }else{
                orgIds = cacheOrgIds.stream().map(Long::valueOf).collect(Collectors.toList());
            }
        }else{
            orgIds = getSecondOrgIds(orgViewId,rootId,isIncludeDisble);
        }
        return orgIds;
    }


    /** 从数据库获取直接下级子组织
     * @param orgViewId    组织视图ID
     * @param rootId       父组织ID
     * @param isIncludeDisble 是否包含禁用组织
     * @return List<Long>
     */
    public static List<Long> getSecondOrgIds(Long orgViewId, Long rootId, boolean isIncludeDisble){

        List<Long> orgIds = new ArrayList<>();

        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewId);
        param.setId(rootId);
        param.setIncludeDisable(isIncludeDisble);
        // Ids come from each child map's "id" entry; the raw List cast means their runtime type is
        // whatever the service puts there.
        List<Map<String, Object>> subOrgMap = OrgUnitServiceHelper.getTreeChildrenMap(param);

        if(subOrgMap != null && subOrgMap.size() >0){
            orgIds = (List) subOrgMap.stream().map(o -> o.get("id")).collect(Collectors.toList());
        }
        return orgIds;
    }


    /**
     * 获取当前用户有权限的组织视图方案
     * @param userId 用户ID
     * @return
     */
    public static DataSet getAuthorizedBankOrgViewDataSet(Long userId) {
        // Takes enabled views with the public scope and ORs in the SELF-scope views the user
        // created.
        QFilter viewFilter = new QFilter("enable", "=", "1");
        // 公共组织视图
        viewFilter.and("scope", "=", CompanySysAuthScopeEnum.ALL.getValue());
        // 本人单据，仅限于创建人范围内的
        viewFilter.or(new QFilter("scope", "=", CompanySysAuthScopeEnum.SELF.getValue()).and("creator", "=", userId));

        // 组织权限定义的组织视图权限
        DataSet sysViewSch = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelperfbd_companysysviewsch",
                "fbd_companysysviewsch", "id", viewFilter.toArray(), null);

        // 获取用户角色
        Set<String> roles = PermissionServiceHelper.getRolesByUser(userId);
        // 定义组织视图权限范围的权限
        QFilter authFilter = new QFilter("authtype", "=", CompanySysAuthTypeEnum.USER.getValue());
        // Also includes authorization records granted to the user directly, or to any of the
        // user's roles.
        authFilter.and("authuser", "=", userId);
        authFilter.or(new QFilter("authtype", "=", CompanySysAuthTypeEnum.ROLE.getValue()).and("authrole", "in", roles));

        // 获取用户权限范围内的组织视图
        DataSet dsauth = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelperfbd_companysysauth",
                "fbd_companysysauth", "companysysview.id as id", authFilter.toArray(), null);

        // 取集合的并集
        DataSet queryViewSch = null;
        // Both queries yield a single id column, so they can be unioned, with distinct removing
        // overlap. When both are empty, the result is null.
        if (!sysViewSch.isEmpty() && !dsauth.isEmpty()) {
            queryViewSch = sysViewSch.union(dsauth).distinct();
        } else if (!sysViewSch.isEmpty()) {
            queryViewSch = sysViewSch;
            dsauth.close();
        } else if (!dsauth.isEmpty()) {
            queryViewSch = dsauth;
            sysViewSch.close();
        } else {
            sysViewSch.close();
            dsauth.close();
        }
        return queryViewSch;
    }

    /**
     * 获取当前用户有权限的组织视图id
     * @param userId 用户id
     * @param appId 功能所属的应用
     * @param entityID  功能字段
     * @param permissionItem  功能权限
     * @return
     */
    public static List<Long> getAuthorizedBankOrgViewIds(Long userId, String appId,String entityID, String permissionItem) {
        DataSet ds = getAuthorizedBankOrgViewDataSet(userId);
        List viewIdList = new ArrayList(10);
        // A null DataSet from the lookup gives an empty list.
        if (ds != null) {
            for (Row row : ds) {
                viewIdList.add(row.getLong("id"));
            }
            ds.close();
        }
        return viewIdList;
    }

    /**
     * 获取当前用户有权限的组织视图id过滤条件
     * @param userId 用户id
     * @param appId 功能所属的应用
     * @param entityID  功能字段
     * @param permissionItem  功能权限
     * @return
     */
    public static QFilter getBankOrgViewQFilter(Long userId, String appId,String entityID, String permissionItem) {
        // Matches ids against the views returned by getAuthorizedBankOrgViewIds.
        return new QFilter("id", "in", getAuthorizedBankOrgViewIds(userId,appId, entityID , permissionItem));
    }

    /**
     * 获取指定组织视图下有权限的组织及其下属组织ID集合
     * @param orgViewId 组织视图ID
     * @param userId 用户id
     * @param appId 功能所属的应用
     * @param entityID  功能字段
     * @param permissionItem  功能权限
     * @param isInCludeCurOrg 是否包含当前组织
     * @param useCache 是否使用缓存
     * @return
     */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long orgViewId, Long userId, String appId, String entityID,
                                                    String permissionItem, boolean isInCludeCurOrg,boolean useCache) {

        // Takes every org in the view, keeps those among the user's permitted fund orgs, then
        // expands them to their subordinates. For example, view orgs [1,2,3] and permitted [2,3,9]
        // leave [2,3], whose subordinates are returned.
        List<Long> orgIds = getAllOrgIdsByViewId(orgViewId);
        List<Long> permittedOrgIds = getAuthorizedBankOrgFromCache(userId, appId, entityID, permissionItem)
                    .stream().map(s ->  s.getLong("id")).collect(Collectors.toList());
        // retainAll changes the list returned by getAllOrgIdsByViewId in place.
        orgIds.retainAll(permittedOrgIds);
        // The subordinate lookup here uses the default that includes disabled orgs.
        return getAllSubordinateOrgs(orgViewId, orgIds, isInCludeCurOrg, useCache);
    }

}
