/*
 * Seeds the engineering-change match-dimension records for six fixed entity numbers. For each
 * number it runs one script, stamps that row's modifier and modify time, and then runs a second
 * large-text script per number. checkIsExistsData tests whether any of those numbers is already
 * present in the pdm_ecorequirefilter entity. execSqlData wraps updateModelSqlData in a new
 * transaction, rolls it back when a message comes back or an exception escapes, and clears the
 * cache only on success. A script counter is passed from one execSqlFieldData call to the next, so
 * a failure message can name the file and position reached.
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

/**
 * 匹配维度初始化
 */
public class MatchFilterlInitImpl extends AbstractInitBaseImpl {


    private static final Log log = LogFactory.getLog(MatchFilterlInitImpl.class);

    /**
     * 获取实例
     * @param org 生产组织
     * @return 实例
     */
    public static MatchFilterlInitImpl getInstance(Long org){
        return new MatchFilterlInitImpl(org);
    }


    /**
     * 检查基础数据
     * @return 检查信息
     */
    @Override
    public String checkData() {
        return "";
    }

    /**
     * 获取需要初始化的实体匹配维度标识
     */
    public static Set<String> getMatchFilterNumberSet(){

        // The set is rebuilt on every call. Being a HashSet, it iterates in an unspecified order,
        // so the scripts below run in hash order rather than in the order listed here.
        Set<String> numberSet  = new HashSet<>(64);
        numberSet.add("om_mftstock");
        numberSet.add("om_mftstock_r");
        numberSet.add("pom_mftstock");
        numberSet.add("pom_mftstock_r");
        numberSet.add("sfc_manftech");
        numberSet.add("sfc_manftech_s");

        return numberSet;

    }

    /**
     * 检查是否已有数据
     * @return 有返回true，否则返回false
     */
    @Override
    public boolean checkIsExistsData(){
        // A single match among the six numbers is enough to return true; the result is false only
        // when none of them exists.
        QFilter qfilter = new QFilter("number", QCP.in, getMatchFilterNumberSet());
        return QueryServiceHelper.exists(getEntityNumber(), new QFilter[]{qfilter});
    }

    public MatchFilterlInitImpl(Long orgId) {
        this.setOrgId(orgId);
        // This entity number is the one checkIsExistsData queries through getEntityNumber.
        this.setEntityNumber("pdm_ecorequirefilter");
    }

    @SuppressWarnings("try")
    @Override
    public String execSqlData(){
        String errorMsg = "";
        // Each call opens its own transaction, so a rollback here undoes every script run by
        // updateModelSqlData without touching any caller's transaction.
        try (TXHandle required = TX.requiresNew("MatchFilterlInitBusiness-execSqlData")) {
            try {

                errorMsg = this.updateModelSqlData();
                // A non-empty message means a script step failed and was caught inside
                // updateModelSqlData, so the exception never reaches the catch below; rollback has
                // to be marked explicitly.
                if (!StringUtils.isEmpty(errorMsg)) {
                    required.markRollback();
                }

            } catch (Exception e) {
                log.error(e);
                errorMsg = "error:" + e.getMessage();
                required.markRollback();
            }
        }

        // The cache is cleared only on the success path, so a rolled-back run leaves cached data
        // as it was.
        if(StringUtils.isEmpty(errorMsg)) {
            this.clearCache();
        }

        return errorMsg;
    }

    /**
     * 执行匹配维度标识初始化脚本
     * @return 错误信息
     */
    private String updateModelSqlData() {

        String errorMsg = "";
        // 记录执行脚本的位置
        int sqlLoop = 0;
        // fileName always holds the last file attempted, so the catch blocks can report exactly
        // which script failed.
        String fileName = "";

        DBRoute dbRoute = this.getScmDBRoute();

        Date currentTime = new Date();
        Long currentUserId = RequestContext.get().getCurrUserId();

        try {
            Set<String> numberSet = this.getMatchFilterNumberSet();
            for (String number : numberSet) {

                fileName = "matchfilter_" + number;
                // The returned counter is fed into the next call, so after a failure the message
                // shows how far execution got across all files, not within one file.
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, true);

                DB.execute(dbRoute, "update t_pdm_ecorequirefillter set "
                                + "FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? "
                        , new Object[]{currentUserId, currentTime, number});
            }
        } catch (Exception e) {
            log.error(e);

            errorMsg = String.format(ResManager.loadKDString("执行工程变更匹配维度脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "MatchFilterlInitImpl_01", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
            return errorMsg;
        }

        // This second phase is reached only when every first-phase script succeeded, because the
        // first catch returns early.
        try {

            Set<String> numberSet = this.getMatchFilterNumberSet();
            for (String number : numberSet) {

                fileName = "matchfilter_" + number + "_updatelargetext";
                // The counter keeps running from the first phase; for example, if phase one ended
                // at 30, the count here continues from 30.
                sqlLoop = this.execSqlFieldData(dbRoute, fileName, sqlLoop, false);
            }
        } catch (Exception e) {
            log.error(e);

            errorMsg = String.format(ResManager.loadKDString("执行工程变更匹配维度脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
                    "MatchFilterlInitImpl_01", "mmc-pdm-business"),
                fileName, sqlLoop, e.getMessage());
        }

        return errorMsg;
    }

}
