/*
 * Initializes business plan records of entity mrp_businessplan for one organization from a
 * template number and name. checkData refuses when the entity's default control strategy for the
 * org is not private, and checkIsExistsData looks for either of two plan numbers under that org.
 * execInitData loads or creates the plan and saves it, then writes XML and display-name resources
 * into its table row by id and clears the cache. For the root organization, template numbers map
 * to fixed '_S' numbers and names come from InitDataUtils; other orgs keep the template's own
 * number and name.
 */
package kd.mmc.pdm.business.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * 业务方案初始化工具类
 */
public class BizPlanInitImpl extends AbstractInitBaseImpl {
    private final static Log log = LogFactory.getLog(BizPlanInitImpl.class);

    public static BizPlanInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
        return new BizPlanInitImpl(org, initBaseNumber, initBaseName);
    }

    public BizPlanInitImpl(Long orgId,String initBaseNumber,String initBaseName){
        // The entity is fixed to mrp_businessplan; only the org and template vary.
        init(orgId, initBaseNumber, initBaseName, "mrp_businessplan");
    }

    //检查组织的默认管控策略
    @Override
    public String checkData() {
        String msg = super.checkData();
        String entityNumber = getEntityNumber();
        String defCtrl = getDefaultCt(entityNumber,String.valueOf(this.getOrgId()));
        // Only '7' from getDefaultCt passes; any other value, including the '5' fallback, returns
        // the refusal message.
        if(!isPrivateCtrl(defCtrl)){
            msg = ResManager.loadKDString("业务方案配置的默认管控策略不是[私有]，不允许进行初始化设置。", "BizPlanInitImpl_01", "mmc-pdm-business");
            return msg;
        }
        return msg;
    }
    @Override
    public String execInitData() {
        try {
            String number = getInitBaseNumber();
            String newnumber = getNumberByOrg(number);
            // An existing plan with this number under the org is reused and updated; otherwise
            // buildDefault creates one, so rerunning with the same number updates that record
            // instead of creating another.
            DynamicObject newObject = getDynamicObject(newnumber);
            newObject = buildDefault(getEntityNumber(), newObject);
            newObject.set("createorg", getOrgId());
            newObject.set("org", getOrgId());
            newObject.set("number", newnumber);
            newObject.set("name", getNameByOrg(number));
            newObject.set("fieldtype","pdm");
            // The save comes first so the row exists for the SQL update below, which fills the two
            // text columns outside the entity save.
            saveData(newObject);

            //处理xml字段
            Long id = newObject.getLong("id");
            // The template number, not the mapped one, names the resources: in en_US the XML is
            // '<number>_en.xml', otherwise '<number>.xml', and the display-name text is
            // '<number>_displayname' with no extension.
            String xml_Tag = getXmlString(isEn_US()?enName(number):number);
            String cellsdata_Tag = getTxtString(number+"_displayname");
            String updateSql = "update t_mrp_businessplan set fxml_tag = ?, fcellsdata_tag  = ? where fid = ?";
            DB.execute(this.getDBRoute(),updateSql ,new Object[] { xml_Tag, cellsdata_Tag, id });
            clearCache();
        } catch (Exception e) {
            log.error(e);
            // Failures are returned as 'error:' plus the message instead of being thrown; an empty
            // string means success.
            return "error:" + e.getMessage();
        }
        return "";
    }
    @Override
    public boolean checkIsExistsData() {
        // Both plan numbers are checked after root-org mapping, and finding either one counts as
        // existing data.
        QFilter qfilter = new QFilter("number", "=", getNumberByOrg("eco_eatimate_bizset_init"));
        qfilter.and(new QFilter("createorg", "=", getOrgId()));
        boolean exists = QueryServiceHelper.exists("mrp_businessplan", new QFilter[] { qfilter });
        if(!exists){
            qfilter = new QFilter("number", "=", getNumberByOrg("eco_effectrange_bizset_init"));
            qfilter.and(new QFilter("createorg", "=", getOrgId()));
            exists = QueryServiceHelper.exists("mrp_businessplan", new QFilter[] { qfilter });
        }
        //返回是否存在数据
        return exists;
    }

    public String getNumberByOrg(String initNumber){
        Long orgId = this.getOrgId();
        if (InitDataUtils.isRootOrg(orgId)) {
            // Example: at the root org 'eco_eatimate_bizset_init' maps to 'eco_eatimate_bizset_S',
            // and any other number maps to 'eco_effectrange_bizset_S'.
            return "eco_eatimate_bizset_init".equals(initNumber) ? "eco_eatimate_bizset_S" : "eco_effectrange_bizset_S";
        } else {
            return initNumber;
        }
    }
    public String getNameByOrg(String initNumber){
        Long orgId = this.getOrgId();
        // At the root org, the estimate number gets the estimate name, and any other number gets
        // the effect-range name.
        if (InitDataUtils.isRootOrg(orgId)) {
            if ("eco_eatimate_bizset_init".equals(initNumber)) {
                return InitDataUtils.getYsBizPlanEstimateName();
            } else {
                return InitDataUtils.getYsBizPlanEffectRangeName();
            }
        } else {
            return getInitBaseName();
        }
    }
}
