/*
 * Initialises the shared resource-model configuration: bill field transfers, resource registers,
 * data sources and algorithm registers. Each group is filled by running one script per fixed
 * number. checkData allows this only for the root organisation, and checkIsExistsData reports
 * whether any of the four groups already holds one of those numbers. execSqlData runs
 * updateModelSqlData in a new transaction, rolls it back on any error message or exception, and
 * clears the four entity caches only after success. updateModelSqlData processes the groups in the
 * order transfer, register, data source, algorithm. It stops at the first failing group, and for
 * three groups it moves script rows from the default root organisation to the actual one.
 */
package kd.mmc.pdm.business.init.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.init.InitDataUtils;
import kd.mmc.pdm.common.bom.init.InitConsts;

/**
 * 产品结构 资源注册模型初始化
 */
public class ResourceModelInitImpl extends AbstractInitBaseImpl {

    private static final Log log = LogFactory.getLog(ResourceModelInitImpl.class);

    /**
     * 获取实例
     * @param org 生产组织
     * @return 实例
     */
    public static ResourceModelInitImpl getInstance(Long org){
        return new ResourceModelInitImpl(org);
    }

    /**
     * 检查当前组织是否为根组织
     * @return msg
     */
    @Override
    public String checkData() {
        // The parent's message is kept when the organisation is the root, so any check done there
        // still reaches the caller.
        String msg = super.checkData();

        //只有根组织才能执行此功能，否则提示
        if (!InitDataUtils.isRootOrg(getOrgId())) {
            // The message names the real root organisation, so the user knows which organisation
            // must run the initialisation.
            msg = String.format(ResManager.loadKDString("当前生产组织不是根组织[%1$s]，不允许进行全局共享类数据的初始化设置。",
                    "ResourceModelInitImpl_01", "mmc-pdm-business"),
                    getOrgName(InitDataUtils.getRootOrg()));
            return msg;
        }
        return msg;
    }

    /**
     * 业务单据字段转换节点标识数组
     */
    public static Set<String> getBillFieldTransferNumberSet(){

        // Each number here, prefixed with billfieldtransfer_, gives the script file name used in
        // step 1 of updateModelSqlData.
        Set<String> numberSet  = new HashSet<>(64);

        numberSet.add("er_cop_pdm_eco_S");
        numberSet.add("er_c_pdm_eco_S");
        numberSet.add("er_inv_realbala_S");
        numberSet.add("er_mrp_planorder_cp_S");
        numberSet.add("er_mrp_planorder_S");
        numberSet.add("er_om_mftorder_S");
        numberSet.add("er_om_purorder_S");
        numberSet.add("er_pm_purapply_S");
        numberSet.add("er_pm_purorder_S");
        numberSet.add("er_pom_mftorder_S");
        numberSet.add("er_p_pdm_eco_S");
        numberSet.add("er_s_r_S");

        numberSet.add("estimate_om_stock_S");
        numberSet.add("estimate_pdm_eco_S");
        numberSet.add("estimate_pom_stock_S");
        numberSet.add("estimate_s_r_S");

        return numberSet;

    }

    /**
     * 资源注册数组
     */
    public static Set<String> getResourceRegisterNumberSet(){

        Set<String> numberSet  = new HashSet<>(64);

        numberSet.add("eco_effectrange_demand_S");
        numberSet.add("eco_effectrange_supply_S");

        numberSet.add("eco_estimate_require_S");
        numberSet.add("eco_estimate_sypply_S");

        return numberSet;

    }

    /**
     * 数据源数组
     */
    public static Set<String> getDataSourceNumberSet(){

        Set<String> numberSet  = new HashSet<>(64);

        // These names are not simply the transfer numbers with a DS_ prefix; for example, the
        // estimate entries read mftstock where the transfer set reads stock, so the two sets must
        // be edited independently.
        numberSet.add("DS_er_cop_pdm_eco_S");
        numberSet.add("DS_er_c_pdm_eco_S");
        numberSet.add("DS_er_p_pdm_eco_S");
        numberSet.add("DS_er_inv_realbala_S");
        numberSet.add("DS_er_mrp_planorder_cp_S");
        numberSet.add("DS_er_mrp_planorder_S");
        numberSet.add("DS_er_om_mftorder_S");
        numberSet.add("DS_er_om_purorder_S");
        numberSet.add("DS_er_pm_purapply_S");
        numberSet.add("DS_er_pm_purorder_S");
        numberSet.add("DS_er_pom_mftorder_S");

        numberSet.add("DS_estimate_om_mftstock_S");
        numberSet.add("DS_estimate_pom_mftstock_S");
        numberSet.add("DS_estimate_pdm_eco_S");

        return numberSet;

    }


    /**
     * 算法注册数组
     */
    public static Set<String> getAlgoRegisterNumberSet(){

        Set<String> numberSet  = new HashSet<>(64);

        numberSet.add("ecoeffectrange_getrequire_S");
        numberSet.add("ecoeffectrange_getsupply_S");
        numberSet.add("ecoeffectrange_srmatch_S");

        numberSet.add("ecoestimate_effectorder_S");
        numberSet.add("ecoestimate_getrequire_S");
        numberSet.add("ecoestimate_getsupply_S");
        numberSet.add("ecoestimate_srbalance_S");
        numberSet.add("ecoestimate_writedata_S");

        numberSet.add("ecoestimate_clearhisdata_S");

        return numberSet;

    }

    /**
     * 检查是否已有数据
     * @return 有返回true，否则返回false
     */
    @Override
    public boolean checkIsExistsData(){
        //业务单据字段转换节点
        QFilter qfilter = new QFilter("number", QCP.in, getBillFieldTransferNumberSet());
        // Restricting by createorg means only rows owned by the current organisation count as
        // existing data.
        qfilter.and(new QFilter("createorg", QCP.equals, getOrgId()));
        boolean exists = QueryServiceHelper.exists("mrp_billfieldtransfer", new QFilter[]{qfilter});

        if(!exists){
            //资源注册模型
            qfilter  = new QFilter("number", QCP.in, getResourceRegisterNumberSet());
            qfilter.and(new QFilter("createorg", QCP.equals, getOrgId()));
            // The groups are checked one by one, and a later query runs only while nothing has
            // been found yet.
            exists = QueryServiceHelper.exists("mrp_resourceregister_cf", new QFilter[]{qfilter});
        }

        if(!exists){
            //数据源
            qfilter = new QFilter("number", QCP.in, getDataSourceNumberSet());
            // Unlike the other three groups, data sources are matched by number alone with no
            // organisation filter, so any organisation's copy counts.
            exists = QueryServiceHelper.exists("mrp_resource_dataconfig", new QFilter[]{qfilter});
        }

        if(!exists){
            //算法注册配置
            qfilter = new QFilter("number", QCP.in, getAlgoRegisterNumberSet());
            qfilter.and(new QFilter("createorg", QCP.equals, getOrgId()));
            exists = QueryServiceHelper.exists("mrp_algoregister", new QFilter[]{qfilter});
        }

        return exists;
    }

    /**
     * No entity number is set here; the entities handled by this class are named explicitly in the
     * queries and cache clears.
     */
    public ResourceModelInitImpl(Long orgId) {
        this.setOrgId(orgId);
    }

    /**
     * 执行
     * @return 报错信息
     */
    @SuppressWarnings("try")
    @Override
    public String execSqlData(){
        String errorMsg = "";
        // The new transaction covers all four groups, so a failure in any group also rolls back
        // the groups that succeeded before it.
        try (TXHandle required = TX.requiresNew("ResourceModelInitBusiness-execSqlData")) {
            try {

                errorMsg = this.updateModelSqlData();
                if (!StringUtils.isEmpty(errorMsg)) {
                    required.markRollback();
                }

            } catch (Exception e) {
                log.error(e);
                errorMsg = "error:" + e.getMessage();
                required.markRollback();
            }
        }

        // All four entity caches are cleared together, because every group may have been written
        // in the same committed transaction.
        if(StringUtils.isEmpty(errorMsg)) {
            this.clearCache("mrp_algoregister");
            this.clearCache("mrp_billfieldtransfer");
            this.clearCache("mrp_resourceregister_cf");
            this.clearCache("mrp_resource_dataconfig");
        }

        return errorMsg;
    }

    /**
     * 执行
     * @return 错误信息
     */
    private String updateModelSqlData() {

        String errorMsg = "";
        //记录执行脚本的位置
        int sqlLoop = 0;
        // fileName and sqlLoop are shared by all four steps, so each error message reports the
        // last file attempted and the cumulative script position.
        String fileName = "";

        DBRoute dbRoute = this.getScmDBRoute();

        Date currentTime = new Date();
        Long currentUserId = RequestContext.get().getCurrUserId();

        //当前根组织
        Long orgId = InitDataUtils.getRootOrg();

        //默认根组织
        Long defOrgId = InitConsts.DEFROOTORGID;
        // When the live root matches the default, script rows already carry the correct
        // organisation and only the audit fields need updating.
        boolean isSameRootOrg = orgId.equals(defOrgId);

        //1.业务单据字段转换节点
        try {
            Set<String> numberSet = this.getBillFieldTransferNumberSet();
            for (String number : numberSet) {

                fileName = "billfieldtransfer_" + number;
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);

                //判断根组织是否为默认根组织
                if(!isSameRootOrg){
                    String selectSql = "select fid from t_mrp_bftransfer " +
                            " where fnumber = ? And FCREATEORGID = ? ";
                    // The script is assumed to have written the row under the default root
                    // organisation, so it is looked up there by number to find its primary key.
                    long defBizId = getDataTablePkId(dbRoute, selectSql, number, defOrgId);

                    // The row found under the default organisation is re-owned by the live root
                    // organisation and stamped with the current user and time.
                    DB.execute(dbRoute, "update t_mrp_bftransfer set "
                                    + "FORGID = ?,FCREATEORGID = ?,FMODIFIERID = ?,FMODIFYTIME = ? where fid = ?  "
                            , new Object[]{orgId, orgId, currentUserId, currentTime, defBizId});
                }else{
                    // Here the live root equals the default, so filtering on defOrgId matches the
                    // orgId filter used in the other steps.
                    DB.execute(dbRoute, "update t_mrp_bftransfer set "
                                    + "FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? "
                            , new Object[]{currentUserId, currentTime, number, defOrgId});
                }
            }

            //执行大文本字段的更新脚本
            String pomLargeUpdateFieldNumber = "billfieldtransfer_estimate_pom_stock_S_updatelargetext";
            String omLargeUpdateFieldNumber = "billfieldtransfer_estimate_om_stock_S_updatelargetext";
            // The large-text scripts run only after every transfer row has been created, and they
            // continue the same counter.
            sqlLoop = this.execSqlFieldData(dbRoute, pomLargeUpdateFieldNumber, sqlLoop, false);
            sqlLoop = this.execSqlFieldData(dbRoute, omLargeUpdateFieldNumber, sqlLoop, false);

        } catch (Exception e) {
            log.error(e);

            errorMsg = String.format(ResManager.loadKDString("执行实体字段映射脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "ResourceModelInitImpl_02", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
            // Returning early skips steps 2 to 4, and execSqlData then rolls back step 1 as well.
            return errorMsg;
        }

        //2、资源注册模型
        try {
            Set<String> numberSet = this.getResourceRegisterNumberSet();
            for (String number : numberSet) {

                fileName = "resourceregister_" + number;
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);

                //判断根组织是否为默认根组织
                if(!isSameRootOrg){
                    String selectSql = "select fid from t_mrp_rsregister" +
                            " where fnumber = ? And FCREATEORGID = ? ";
                    // Same re-ownership as step 1: the key is read under the default organisation,
                    // then the row is moved to the live root.
                    long defBizId = getDataTablePkId(dbRoute, selectSql, number, defOrgId);

                    DB.execute(dbRoute, "update t_mrp_rsregister set "
                                    + "FORGID = ?,FCREATEORGID = ? ,FMODIFIERID = ?,FMODIFYTIME = ? where fid = ? "
                            , new Object[]{orgId, orgId, currentUserId, currentTime, defBizId});
                }else{
                    DB.execute(dbRoute, "update t_mrp_rsregister set "
                                    + "FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? "
                            , new Object[]{currentUserId, currentTime, number, orgId});
                }

            }
        } catch (Exception e) {
            log.error(e);
            errorMsg = String.format(ResManager.loadKDString("执行资源注册模型脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "ResourceModelInitImpl_03", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
            return errorMsg;
        }

        //3、数据源
        try {
            Set<String> numberSet = this.getDataSourceNumberSet();
            for (String number : numberSet) {

                fileName = "datasource_" + number;
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);

                // Data sources get only the audit fields, matched by number, with no organisation
                // reassignment, which mirrors the unfiltered existence check.
                DB.execute(dbRoute, "update t_mrp_rsdataconfig set "
                                + "FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? "
                        , new Object[]{currentUserId, currentTime, number});
            }
        } catch (Exception e) {
            log.error(e);
            errorMsg = String.format(ResManager.loadKDString("执行数据源脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "ResourceModelInitImpl_04", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
            return errorMsg;
        }

        //4、算法注册配置
        try {
            Set<String> numberSet = this.getAlgoRegisterNumberSet();
            for (String number : numberSet) {

                fileName = "algoregister_" + number;
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);

                //判断根组织是否为默认根组织
                if(!isSameRootOrg){
                    String selectSql = "select fid from t_mrp_algoregister " +
                            " where fnumber = ? And FCREATEORGID = ? ";
                    // Same lookup as steps 1 and 2; this step also skips the organisation change
                    // when the live root is already the default.
                    long defBizId = getDataTablePkId(dbRoute, selectSql, number, defOrgId);

                    DB.execute(dbRoute, "update t_mrp_algoregister set "
                                    + "FORGID = ?,FCREATEORGID = ? ,FMODIFIERID = ?,FMODIFYTIME = ?  where fid = ?  "
                            , new Object[]{orgId, orgId, currentUserId, currentTime, defBizId});
                }else{
                    DB.execute(dbRoute, "update t_mrp_algoregister set "
                                    + "FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? "
                            , new Object[]{currentUserId, currentTime, number, orgId});
                }
            }
        } catch (Exception e) {
            log.error(e);

            errorMsg = String.format(ResManager.loadKDString("执行算法注册配置脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "ResourceModelInitImpl_05", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
        }

        // Empty only when all four steps completed; otherwise it holds the step-4 failure message,
        // since earlier failures have already returned.
        return errorMsg;
    }

}
