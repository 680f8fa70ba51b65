/*
 * Creates, for one organization, an engineering-change assessment plan in pdm_planprogram_eco
 * whose assessment type ("A" estimate or "B" effect range) follows the init base number.
 * execInitData sets fixed defaults and refuses a second enabled, audited type-B plan for the
 * organization. It then attaches the demand, supply and matching-dimension models owned by the
 * root organization and builds the entry tables from the demand and supply models' enabled
 * data-source configurations. checkData first requires the entity's default control strategy to be
 * private, and checkIsExistsData reports whether either fixed init number already exists under the
 * organization.
 */
package kd.mmc.pdm.business.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * <p>
 * 初始化工程变更评估方案数据
 * 实现 {@link AbstractInitBaseImpl}
 */
public class EcoProgramPlanInitImpl extends AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(EcoProgramPlanInitImpl.class);

    public static EcoProgramPlanInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
        return new EcoProgramPlanInitImpl(org, initBaseNumber, initBaseName);
    }

    public EcoProgramPlanInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
        init(orgId, initBaseNumber, initBaseName, "pdm_planprogram_eco");
    }

    @Override
    public String checkData() {
        // The base result passes through when the strategy is private; a non-private strategy
        // replaces it with the rejection text.
        String msg = super.checkData();
        String entityNumber = this.getEntityNumber();
        String defCtrl = this.getDefaultCt(entityNumber, String.valueOf(this.getOrgId()));
        if (!this.isPrivateCtrl(defCtrl)) {
            msg = ResManager.loadKDString("工程变更评估方案的默认管控策略不是[私有]，不允许进行初始化设置。", "EcoProgramPlanInitImpl_01", "mmc-pdm-business", new Object[0]);
            return msg;
        }
        return msg;
    }

    @Override
    public String execInitData() {

        // Any exception, including the KDBizException from the type-B check or from a missing
        // root-organization model, is logged and returned as "error:" plus its message; success
        // returns an empty string.
        try {
            //单据编码
            DynamicObject newObject = getDynamicObject(this.getInitBaseNumber());
            newObject = buildDefault(getEntityNumber(), newObject);
            newObject.set("createorg", getOrg());
            // org is copied from the value just stored in createorg, so both fields hold the same
            // organization.
            newObject.set("org", newObject.get("createorg"));
            // Number and name are taken as configured, with no root-organization variant, which is
            // what checkIsExistsData relies on when it queries the two fixed numbers.
            newObject.set("number", this.getInitBaseNumber());
            newObject.set("name", getInitBaseName());

            
            newObject.set("planoutlook", Integer.valueOf(999));
            newObject.set("enable", "1");
            newObject.set("status", "A");
            newObject.set("type", "A");
            newObject.set("isestimatestatus", Boolean.valueOf(true));
            // estimatetype must be set before isEstimate below, which reads it back from this
            // record; e.g. effectrange_programplan_init gives "B", so isEstimate is false.
            newObject.set("estimatetype", getEstimateType());
            //影响范围类型时，校验该组织是否存在审核可用的匹配维度为影响范围的评估方案
            if ("B".equals(getEstimateType())
                    && this.checkIsExistsDataByB(getOrgId(),newObject.getLong("id"))) {
                // The record's own id is excluded, so only another enabled, audited type-B plan
                // for the organization blocks the run.
                throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("组织[%1$s]已经存在审核可用的匹配维度为影响范围的评估方案。", "EcoProgramPlanInitImpl_05", "mmc-pdm-business", new Object[0]), this.getOrgName(getOrgId()))), new Object[0]);
            }
            boolean isEstimate = isEstimate(newObject);
            newObject.set("estimatestatusday",Integer.valueOf(0));
            newObject.set("shiftingtype", "A");
            newObject.set("isrefeco", Boolean.valueOf(true));
            newObject.set("refpktype", "A");
            newObject.set("grouppktype", "A");
            newObject.set("suppqtyexceptiontype", "A");
            newObject.set("adjusteffectset", "A");
            newObject.set("allowleadtime", Integer.valueOf(0));
            newObject.set("earlytoler", Integer.valueOf(0));
            newObject.set("allowdelaytime", Integer.valueOf(0));
            newObject.set("delaytoler", Integer.valueOf(0));
            newObject.set("considerbatchstr", Boolean.valueOf(false));
            newObject.set("safestockeffectset", "C");
            newObject.set("appmode", "A");
            newObject.set("computemode", "A");
            newObject.set("outofdate", "1");
            newObject.set("day", Integer.valueOf(0));
            newObject.set("scoutofdate", "1");
            newObject.set("scday", Integer.valueOf(0));

            //需求资源注册表
            newObject.set("demandmodel", getDemandmodel(isEstimate));
            //供应资源注册表
            newObject.set("supplymodel", getSupplymodel(isEstimate));
            //实体字段映射（匹配维度）
            newObject.set("relativetransfer", getRelativetransfer(isEstimate));
            //需求组织
            DynamicObjectCollection orgentryentityColl = newObject.getDynamicObjectCollection("orgentryentity");
            // Clearing leaves exactly one demand-organization row, holding the current
            // organization.
            orgentryentityColl.clear();
            DynamicObject orgentryentity = orgentryentityColl.addNew();
            orgentryentity.set("seq", Integer.valueOf(1));
            orgentryentity.set("entrydemandorg", getOrgId());

            //变更对象后台写固定
            DynamicObjectCollection rearentryentityColl = newObject.getDynamicObjectCollection("rearentryentity");
            // Both detail tables are emptied before the loops so their rows come only from the
            // current model configurations, not from whatever the record held.
            rearentryentityColl.clear();
            DynamicObjectCollection entryentityColl = newObject.getDynamicObjectCollection("entryentity");
            entryentityColl.clear();

            //需求来源单据 查询需求模型的数据源配置
            Object demandmodelPk = newObject.getDynamicObject("demandmodel").getPkValue();

            // No extra filter is passed, so all enabled configurations of the demand model are
            // used; with none, the demand table stays empty.
            DynamicObjectCollection resDataConfigs = getResourceDataConfig(demandmodelPk, null);
            DynamicObject dataSource;
            DynamicObject entryentity;
            for (int i = 0; i < resDataConfigs.size(); i++) {
                dataSource = resDataConfigs.get(i);
                entryentity = entryentityColl.addNew();//需求模型
                entryentity.set("seq", Integer.valueOf(i + 1));
                entryentity.set("entryismrpoperat", Boolean.valueOf(true));
                entryentity.set("resourceregister", dataSource.get("id"));//注册模型
                entryentity.set("entrydemandsrc", dataSource.get("srcbill"));//需求来源单据
                // Type "B" appears only for effect-range plans on the configuration numbered
                // DS_er_p_pdm_eco_S; every other row gets "A".
                entryentity.set("entrydemandtype", getEntryDemandType(isEstimate, dataSource));//需求类型

                //变更对象 后续的跟着需求来源单据走
                DynamicObject rearentryentity = rearentryentityColl.addNew();
                // seq is the table size after addNew, so rear rows number continuously across both
                // loops: three demand sources and two supply sources give 1 to 5, while
                // scentryentity restarts at 1.
                rearentryentity.set("seq", Integer.valueOf(rearentryentityColl.size()));
                rearentryentity.set("entryentitytype", dataSource.get("srcbill"));
                rearentryentity.set("adjuststrategy", "B");
                rearentryentity.set("resulttype", "0,1,2");
            }

            //供应资源注册表
            DynamicObjectCollection scentryentityColl = newObject.getDynamicObjectCollection("scentryentity");
            scentryentityColl.clear();
            //供应来源单据 查询供应模型的数据源配置
            Object scentrypk = newObject.getDynamicObject("supplymodel").getPkValue();
            // The supply model's configurations replace the demand list in the same variable,
            // since the demand rows are already written.
            resDataConfigs = getResourceDataConfig(scentrypk, null);

            DynamicObject scentryentity;
            for (int i = 0; i < resDataConfigs.size(); i++) {
                dataSource = resDataConfigs.get(i);
                scentryentity = scentryentityColl.addNew();//供应模型
                scentryentity.set("seq", Integer.valueOf(i + 1));
                scentryentity.set("entryisscmrpoperat", Boolean.valueOf(true));
                scentryentity.set("resourceregisters", dataSource.get("id"));
                scentryentity.set("entrysupplyres", dataSource.get("srcbill"));
                scentryentity.set("supplypriority", Integer.valueOf(0));
                scentryentity.set("entryppdemandds", null);

                //变更对象 后续的跟着供应来源单据走
                DynamicObject rearentryentity = rearentryentityColl.addNew();
                rearentryentity.set("seq", Integer.valueOf(rearentryentityColl.size()));
                rearentryentity.set("entryentitytype", dataSource.get("srcbill"));
                rearentryentity.set("adjuststrategy", "B");
                rearentryentity.set("resulttype", "0,1,2");
            }
            //保存
            saveDataByOperator(newObject, true);
            // The cache is cleared only after saveDataByOperator returns without an exception.
            clearCache();
        } catch (Exception e) {
            log.error(e);
            return "error:" + e.getMessage();
        }

        return "";
    }

    /**
     * 判断评估类型
     *
     * @param newObject
     * @return
     */
    public boolean isEstimate(DynamicObject newObject) {
        // The result depends on estimatetype already being set on the record; a missing or other
        // value counts as not estimate.
        return "A".equals(newObject.getString("estimatetype"));
    }

    /**
     * 需求类型：影响范围类型下数据源为DS_er_p_pdm_eco_S时为B，其余为A
     *
     * @param isEstimate
     * @param dataSource
     * @return
     */
    public String getEntryDemandType(boolean isEstimate, DynamicObject dataSource) {
        // Case is ignored when matching the configuration number, and an estimate plan always gets
        // "A".
        if (!isEstimate && "DS_er_p_pdm_eco_S".equalsIgnoreCase(dataSource.getString("number"))) {
            return "B";
        }
        return "A";
    }

    /**
     * 获取资源注册模型的数据源配置
     *
     * @param resRegistId
     * @param qFilter
     * @return
     */
    private DynamicObjectCollection getResourceDataConfig(Object resRegistId, QFilter qFilter) {
        // The model's primary key is matched against cgnumber and only enabled configurations
        // ("1") are returned, each with id, number and its field transfer's srcbill exposed under
        // the alias srcbill that the entry loops read.
        QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        String selectProPerty = "id" + "," +
                "billfieldtransfer.srcbill" + " " + "srcbill" + "," +
                "number";
        // An optional extra filter is appended to the two fixed ones; both callers here pass null.
        QFilter[] qFilters = qFilter == null ? new QFilter[]{qFilterId, qFilterEnable}
                : new QFilter[]{qFilterId, qFilterEnable, qFilter};

        return QueryServiceHelper.query("mrp_resource_dataconfig", selectProPerty, qFilters);
    }

    /**
     * 获取评估方案中评估类型
     *
     * @return
     */
    public String getEstimateType() {
        String initBaseNumber = this.getInitBaseNumber();
        // Unknown init numbers fall back to "A", so only effectrange_programplan_init (any case)
        // yields an effect-range plan.
        if ("estimate_programplan_init".equalsIgnoreCase(initBaseNumber)) {
            return "A";
        } else if ("effectrange_programplan_init".equalsIgnoreCase(initBaseNumber)) {
            return "B";
        }
        return "A";
    }


    /**
     * 默认需求资源注册模型
     *
     * @param isEstimate
     * @return
     */
    public DynamicObject getDemandmodel(boolean isEstimate) {
        // Models are always taken from the root organization, whichever organization is being
        // initialized, and the error names the root organization.
        long rootOrgId = InitDataUtils.getRootOrg();

        String resourceModelNumber = isEstimate
                ? "eco_estimate_require_S"
                : "eco_effectrange_demand_S";
        QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
        qfilter.and(new QFilter("createorg", "=", rootOrgId));

        DynamicObject demandModel = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf", new QFilter[]{qfilter});
        // A missing model aborts execInitData through its catch block, which returns the not-found
        // message.
        if (demandModel == null) {
            throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的资源注册模型（需求）。", "EcoProgramPlanInitImpl_02", "mmc-pdm-business", new Object[0]), this.getOrgName(rootOrgId), resourceModelNumber)), new Object[0]);
        }
        return demandModel;
    }

    /**
     * 默认供应资源注册模型
     *
     * @param isEstimate
     * @return
     */
    public DynamicObject getSupplymodel(boolean isEstimate) {
        long rootOrgId = InitDataUtils.getRootOrg();

        String resourceModelNumber = isEstimate
                ? "eco_estimate_sypply_S"
                : "eco_effectrange_supply_S";
        QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
        qfilter.and(new QFilter("createorg", "=", rootOrgId));

        DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf", new QFilter[]{qfilter});

        if (supplyModel == null) {
            throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的资源注册模型（供应）。", "EcoProgramPlanInitImpl_03", "mmc-pdm-business", new Object[0]), this.getOrgName(rootOrgId), resourceModelNumber)), new Object[0]);
        }
        return supplyModel;
    }

    /**
     * 默认实体字段映射（匹配维度）
     *
     * @param isEstimate
     * @return
     */
    public DynamicObject getRelativetransfer(boolean isEstimate) {
        long rootOrgId = InitDataUtils.getRootOrg();

        // Estimate plans use estimate_s_r_S and effect-range plans er_s_r_S, loaded with only id,
        // number and name.
        String resourceModelNumber = isEstimate
                ? "estimate_s_r_S"
                : "er_s_r_S";
        String selectProperties = "id,number,name";

        QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
        qfilter.and(new QFilter("createorg", "=", rootOrgId));

        DynamicObject relativeTransfer = BusinessDataServiceHelper.loadSingle("mrp_billfieldtransfer", selectProperties,new QFilter[]{qfilter});

        if (relativeTransfer == null) {
            throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的实体字段映射（匹配维度）。", "EcoProgramPlanInitImpl_04", "mmc-pdm-business", new Object[0]), this.getOrgName(rootOrgId), resourceModelNumber)), new Object[0]);
        }

        return relativeTransfer;
    }

    @Override
    public boolean checkIsExistsData() {
        // The two fixed init numbers are checked without any root-organization variant; the second
        // query runs only if the first finds nothing.
        QFilter qfilter = new QFilter("number", "=", "estimate_programplan_init");
        qfilter.and(new QFilter("createorg", "=", getOrgId()));
        boolean exists = QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
        if (!exists) {
            qfilter = new QFilter("number", "=", "effectrange_programplan_init");
            qfilter.and(new QFilter("createorg", "=", getOrgId()));
            exists = QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
        }
        return exists;
    }

    /**
     * 影响范围类型：校验该组织是否存在审核可用的匹配维度为影响范围的评估方案。
     * @param orgId
     * @param id
     * @return
     */
    public boolean checkIsExistsDataByB(Long orgId, Long id) {

        // Matches plans that are enabled ("1"), in status "C", of type "B" and listing the current
        // organization as a demand organization, excluding the given id.
        QFilter qfilter = new QFilter("enable", "=", "1");
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("estimatetype", "=", "B"));
        qfilter.and(new QFilter("orgentryentity.entrydemandorg", "=", getOrgId()));
        qfilter.and(new QFilter("id", "<>", id));

        return QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
    }

}
