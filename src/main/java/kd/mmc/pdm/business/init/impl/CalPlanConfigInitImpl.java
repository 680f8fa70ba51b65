/*
 * Creates, for one organization, a calculation-plan configuration record in mrp_calplanconfig that
 * points to a business plan with a run type. checkData rejects the setup unless the entity's
 * default control strategy is private. execInitData then derives the number and name, resolves and
 * validates the business plan, writes a single entry row, saves and clears the cache. The init
 * base number picks the estimate or effect-range variant, and the root organization gets "_S"
 * numbers and root names in place of the init ones.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * <p>
 * 初始化计算方案配置数据
 * 实现 {@link AbstractInitBaseImpl}
 */
public class CalPlanConfigInitImpl extends AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(CalPlanConfigInitImpl.class);

    public static CalPlanConfigInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
        return new CalPlanConfigInitImpl(org, initBaseNumber, initBaseName);
    }

    public CalPlanConfigInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
        init(orgId, initBaseNumber, initBaseName, "mrp_calplanconfig");
    }

    @Override
    public String checkData() {
        // The base message is returned unchanged when the strategy is private; a non-private
        // strategy overrides it with the rejection text, discarding whatever the base check
        // reported.
        String msg = super.checkData();
        String entityNumber = this.getEntityNumber();
        String defCtrl = this.getDefaultCt(entityNumber, String.valueOf(this.getOrgId()));
        if (!this.isPrivateCtrl(defCtrl)) {
            msg = ResManager.loadKDString("计算方案配置的默认管控策略不是[私有]，不允许进行初始化设置。", "CalPlanConfigInitImpl_01", "mmc-pdm-business", new Object[0]);
            // 返回空表示校验通过; 非空表示校验未通过
            return msg;
        }

        return msg;
    }

    @Override
    public String execInitData() {
        // Every failure in the block, including the KDBizException thrown for a missing or
        // non-enabled business plan, is logged and returned as "error:" plus its message; a normal
        // run returns an empty string.
        try {
            //单据编码
            String newnumber = getNumberByOrg(this.getInitBaseNumber());
            // The org-adjusted number is used both to fetch the record and as its number field,
            // matching what checkIsExistsData queries.
            DynamicObject newObject = getDynamicObject(newnumber);
            newObject = buildDefault(getEntityNumber(), newObject);

            newObject.set("createorg", getOrgId());
            newObject.set("org", getOrgId());
            newObject.set("number", newnumber);
            newObject.set("name", getNameByOrg(this.getInitBaseNumber()));
            newObject.set("fieldtype", "pdm");
            // The business plan is looked up by number under the current organization; for example
            // an ecoestimate_init run in a non-root organization searches
            // "eco_eatimate_bizset_init", while the root organization searches
            // "eco_eatimate_bizset_S".
            Long bizplanId = getDynamicObjectId("mrp_businessplan", getOrgId(), getBizPlanInitBaseNumber());
            // Both null and 0 count as not found, and either stops the run with a message naming
            // the organization and the number searched.
            if (bizplanId == null || bizplanId.equals(0L)) {
                throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的业务方案配置数据。", "CalPlanConfigInitImpl_02", "mmc-pdm-business", new Object[0]), this.getOrgName(getOrgId()), this.getBizPlanInitBaseNumber())), new Object[0]);
            }
            if (!checkIsEnable("mrp_businessplan", bizplanId)) {
                throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下编码为[%2$s]的业务方案不是审核可用状态。", "CalPlanConfigInitImpl_03", "mmc-pdm-business", new Object[0]), this.getOrgName(getOrgId()), this.getBizPlanInitBaseNumber())), new Object[0]);
            }
            
            DynamicObjectCollection coll = newObject.getDynamicObjectCollection("entryentity");
            // Clearing first means the saved record carries exactly one entry row, whatever rows
            // buildDefault or the fetched record already held.
            coll.clear();
            DynamicObject entry = coll.addNew();
            entry.set("bizplan", bizplanId);
            entry.set("runtype",this.getRunType());
            entry.set("seq",Integer.valueOf(1));

            saveData(newObject);
            clearCache();
        } catch (Exception e) {
            log.error(e);
            return "error:" + e.getMessage();
        }

        return "";
    }

    /**
     * 获取初始化数据对应的业务方案初始化数据编码
     *
     * @return
     */
    public String getBizPlanInitBaseNumber() {
        String calPlanConfigInitBaseNumber = this.getInitBaseNumber();
        boolean isRootOrg = InitDataUtils.isRootOrg(this.getOrgId());
        // Matching ignores case; the root organization gets the "_S" plan, other organizations the
        // "_init" plan of the same variant.
        if ("ecoestimate_init".equalsIgnoreCase(calPlanConfigInitBaseNumber)) {
            return isRootOrg ? "eco_eatimate_bizset_S" : "eco_eatimate_bizset_init";
        } else if ("ecoeffectrange_init".equalsIgnoreCase(calPlanConfigInitBaseNumber)) {
            return isRootOrg ? "eco_effectrange_bizset_S" : "eco_effectrange_bizset_init";
        }
        // Any other init number yields the text "null", which execInitData then searches for as a
        // business plan number.
        return "null";
    }

    /**
     * 获取初始化数据对应的方案对应的运行类型
     *
     * @return
     */
    public String getRunType() {
        String calPlanConfigInitBaseNumber = this.getInitBaseNumber();
        if ("ecoestimate_init".equalsIgnoreCase(calPlanConfigInitBaseNumber)) {
            return "pdm_ecoestimate_exec";
        } else if ("ecoeffectrange_init".equalsIgnoreCase(calPlanConfigInitBaseNumber)) {
            return "pdm_ecoeffectrange_exec";
        }
        return "null";
    }

    /**
     * 判断是否已存在初始数据
     * @return
     */
    @Override
    public boolean checkIsExistsData() {
        // Both variants go through getNumberByOrg, so in the root organization the "_S" numbers
        // are searched; the second query runs only if the first finds nothing.
        QFilter qfilter = new QFilter("number", "=", getNumberByOrg("ecoestimate_init"));
        qfilter.and(new QFilter("createorg", "=", getOrgId()));
        boolean exists = QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[]{qfilter});

        if (!exists) {
            qfilter = new QFilter("number", "=", getNumberByOrg("ecoeffectrange_init"));
            qfilter.and(new QFilter("createorg", "=", getOrgId()));
            exists = QueryServiceHelper.exists("mrp_calplanconfig", new QFilter[]{qfilter});
        }
        return exists;
    }

    /**
     * 组织是根组织时编码特殊处理
     * @param initNumber
     * @return
     */
    public String getNumberByOrg(String initNumber) {
        Long orgId = getOrgId();
        // Only the exact, case-sensitive "ecoestimate_init" maps to "ecoestimate_S"; any other
        // input maps to "ecoeffectrange_S" in the root organization, while other organizations
        // keep the input as given.
        if (InitDataUtils.isRootOrg(orgId)) {
            return "ecoestimate_init".equals(initNumber)
                    ? "ecoestimate_S"
                    : "ecoeffectrange_S";
        } else {
            return initNumber;
        }
    }

    /**
     * 组织是根组织时名称特殊处理
     * @param initNumber
     * @return
     */
    public String getNameByOrg(String initNumber) {
        Long orgId = getOrgId();
        // In the root organization the name comes from InitDataUtils by the same case-sensitive
        // test as getNumberByOrg; elsewhere the configured init base name is used unchanged.
        if (InitDataUtils.isRootOrg(orgId)) {
            if ("ecoestimate_init".equals(initNumber)) {
                return InitDataUtils.getYsCalPlanConfigEstimateName();
            } else {
                return InitDataUtils.getYsCalPlanConfigEffectRangeName();
            }
        }
        return this.getInitBaseName();
    }
}
