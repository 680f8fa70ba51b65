/*
 * Starts an engineering change estimate run for a calculation scheme. start takes a mutex on the
 * scheme id, obtains a new runtime log id from the msplan IMRPCalcRuntimeService, fills and saves
 * that mrp_caculate_log record, then asks the same service to begin the calculation and returns
 * the log number. The mutex is released here only when one of these steps throws; on success it
 * stays held after start returns.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EstimateStartBusiness {
	
	private static final String PLANGRAMENTITY = "pdm_planprogram_eco";
	
	private static final String CACULATE_LOG = "mrp_caculate_log";
	
	public String start(Long planOrgId, Long schedulingSchemeId, String paramA, String paramB) {
		// 1、增加运算方案互斥
		if(!addDataMutex(schedulingSchemeId)){
			// When the mutex is already held, the scheme is loaded only to put its number in the
			// error message, and no log is created.
			DynamicObject program = BusinessDataServiceHelper.loadSingleFromCache(schedulingSchemeId, "pdm_planprogram_eco", "number");
            throw new KDBizException(new ErrorCode("start", String.format(ResManager.loadKDString("工程变更评估运算方案“%1$s”存在正在运行的计划，请等待或终止运算后再计算。","EstimateStartBusiness_01","mmc-pdm-business"),program.getString("number"))));
		}
		// The steps run in this order because writeLog loads the record created by initRuntime and
		// startCalc needs the same log id.
		try {
			// 2、初始化运算日志ID
			Long logid = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", 
					"IMRPCalcRuntimeService", "initRuntime", new Object[]{CACULATE_LOG});
			// 3、写运算日志信息
			DynamicObject log = writeLog(logid, planOrgId, schedulingSchemeId);
			// 4、发起运算方案
			execSchedulingScheme(logid, planOrgId);
			// 5、返回运算日志单据编码
			return log.getString("number");
		}
		catch(Exception exception) {
			// 异常，释放互斥
			release(schedulingSchemeId);
			// The exception is rethrown after the release so the caller still sees the failure.
			throw exception;
		}
	}
	
	/**
	 * The log id is passed as the runtime context id, followed by a null argument, the
	 * organization id and name, the operation key, the title and the log entity name.
	 */
	private void execSchedulingScheme(long ctxId, Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org");
		String title = ResManager.loadKDString("工程变更评估","EstimateStartBusiness_02","mmc-pdm-business");
		DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService",
				"startCalc", new Object[] { ctxId, null, org.getLong("id"), org.getString("name"), 
						"pdm_ecoestimate_exec", title, "mrp_caculate_log"});
	}

	private boolean addDataMutex(Long schedulingSchemeId) {
		StringBuilder errMsg = new StringBuilder();
		// release uses the same entity, scheme id and operation key, so it frees this lock.
		if (!MutexHelper.require(PLANGRAMENTITY, String.valueOf(schedulingSchemeId), "releasemutex",true,errMsg)) {
			return false;
		}
		return true;
	}
	
	private DynamicObject writeLog(Long ctxId, Long orgId, Long programId) {
		String title = ResManager.loadKDString("工程变更评估","EstimateStartBusiness_02","mmc-pdm-business");
		DynamicObject schedulingScheme = BusinessDataServiceHelper.loadSingleFromCache(programId, PLANGRAMENTITY);
		DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org");
		// Estimate type B marks an impact-scope calculation: it changes the title written to
		// plantype and operatmode, and below it sets runtype to ER instead of ECO.
		if("B".equals(schedulingScheme.getString("estimatetype"))) {
			title = ResManager.loadKDString("工程变更影响范围计算。","EstimateStartBusiness_03","mmc-pdm-business");
		}
		caculateLog.set("createorg", org);
		caculateLog.set("useorg", org);
		caculateLog.set("status", "C");
		caculateLog.set("enable", "1");
		caculateLog.set("plantype", title);
		caculateLog.set("plangram", schedulingScheme.getLong("id"));
		caculateLog.set("programname", schedulingScheme.getString("name"));
		caculateLog.set("programnumber", schedulingScheme.getString("number"));
		caculateLog.set("plangramentity", PLANGRAMENTITY);
		caculateLog.set("plandate", new Date());
		caculateLog.set("creator", RequestContext.get().getCurrUserId());
		caculateLog.set("startdate", new Date());
		caculateLog.set("operatmode", title);
		caculateLog.set("operatmodekey", "pdm_ecoestimate_exec");
		// 运算类型：工程变更评估
		caculateLog.set("runtype", "ECO");
		//如果是影响范围计算，则运算类型为ER
		if("B".equals(schedulingScheme.getString("estimatetype"))) {
		    caculateLog.set("runtype", "ER");
		}
		// update saves the fields onto the existing record created by initRuntime, and the
		// returned object supplies the number that start returns.
		SaveServiceHelper.update(caculateLog);
		return caculateLog;
	}
	
	private void release(Long schedulingSchemeId) {
		MutexHelper.release(PLANGRAMENTITY, "releasemutex", String.valueOf(schedulingSchemeId));
	}

}
