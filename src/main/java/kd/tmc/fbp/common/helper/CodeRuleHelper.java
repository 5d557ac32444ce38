package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则
 */
public class CodeRuleHelper {

    /**
     * 按实体与组织匹配的编码规则生成单据编号
     * @param entityNumber 实体编码
     * @param dataEntity   单据数据
     * @param orgId        组织id
     * @param ruleId       编码规则id，空串表示按实体与组织匹配
     * @return 单据编号
     */
    public static String generateNumber(String entityNumber, DynamicObject dataEntity, String orgId, String ruleId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
    }
}
