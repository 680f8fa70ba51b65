/*
 * Purges old effect-estimate results when the retention setting ECNLogSaveDays is below 99999. It
 * deletes pdm_ecoestimate_result rows of the current plan program created on or before the cutoff
 * date, together with the mrp_caculate_log rows they reference, and records the count against the
 * step. The step cache is cleared in every case, and the message built by deleteResultData is
 * returned.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public class EcoEstimateClearData extends EcoEstimateBaseStep{

	private static final Log log = LogFactory.getLog(EcoEstimateClearData.class);

	/**
	 * 清除数据
	 * @param env
	 * @param stepIdx
	 * @return
	 */
	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		StringBuilder msg = new StringBuilder();

		super.doWork(env, stepIdx);

		int dataAmount = 0;

		//ECNLogSaveDays：ECN日志保存天数。
		int logSaveDay =PdmParamSetHelper.getIntParamValue("ECNLogSaveDays");//ECN日志保存天数。
		if(logSaveDay<99999)//不小于99999时不处理，全部保留历史日志。
		{
			DynamicObject planProgram = getPlanProgram();
			Date currentDate = new Date();
			//最大清除范围的日期，即，不晚于这个时间的全部清除
			Date delToDate = PlatformUtils.addDay(currentDate, 0-logSaveDay);

			dataAmount += deleteResultData(env, delToDate, planProgram, msg);
			updateLogCount(stepIdx, dataAmount);
		}

		// Runs whether or not anything was deleted.
		clearCacheValue(env);
		return msg.toString();
	}

	/**
	 * 删除指定日期之前的运算结果及其运算日志
	 * @param delToDate
	 */

	public int deleteResultData(ExecutionEnv env, Date delToDate, DynamicObject planProgram, StringBuilder sb){
		//直接迭代结果集
		String selectProperties="id,ecocallog";
		// Sets drop duplicate ids, since several results can point at the same calc log.
		Set<Long> delResultIdSet = new HashSet<Long>(16);
		Set<Long> delRunLogIdSet = new HashSet<Long>(16);//关联的运算日志
		// Results are limited to the plan program's creating organization, the cutoff date and the
		// plan program itself.
		QFilter filter= new QFilter("org","=", planProgram.getDynamicObject("createorg").getPkValue());
		filter.and(new QFilter("createtime", "<=", delToDate));
		filter.and(new QFilter("planprogram","=", planProgram.getPkValue()));

		// The DataSet is closed by try-with-resources once the ids are collected, before any
		// delete runs.
		try(DataSet ds = QueryServiceHelper.queryDataSet(EcoEstimateClearData.class.getName()+"_deleteResultData", "pdm_ecoestimate_result", selectProperties, new QFilter[]{filter}, "");) {
			while(ds.hasNext()){
				Row arow = ds.next();
				delResultIdSet.add(arow.getLong("id"));
				delRunLogIdSet.add(arow.getLong("ecocallog"));
			}
		}

		String resultStr = "";
		if(!delResultIdSet.isEmpty()){
			// Results are deleted before their logs. A message is set only when the operation
			// returns a non-null msg, so without one nothing is added for that table.
			Map<String, Object> returnMap = executeOperation(delResultIdSet,"delete", "pdm_ecoestimate_result");
			String errorMsg = "";
			if(returnMap!=null && returnMap.get("msg")!=null){
				errorMsg = returnMap.get("msg").toString();
				if( !PlatformUtils.isNullString(errorMsg)){
					log.info(errorMsg);
					//提示消息，影响范围+工程变更：运算结果表发生异常-%1$s
					resultStr = String.format(ResManager.loadKDString("删除运算结果表发生异常：%1$s。", "EcoEstimateClearData_0", "mmc-pdm-business", new Object[0]), errorMsg);
				}
				else{
					//提示消息，影响范围+工程变更：共%1$s条运算结果表
					resultStr = String.format(ResManager.loadKDString("已删除%1$s条运算结果表数据。", "EcoEstimateClearData_1", "mmc-pdm-business", new Object[0]), delResultIdSet.size());
				}
			}
		}

		if(!delRunLogIdSet.isEmpty()){
			Map<String, Object> returnMap = executeOperation(delRunLogIdSet,"delete", "mrp_caculate_log");
			String errorMsg = "";
			if(returnMap!=null && returnMap.get("msg")!=null){
				errorMsg = returnMap.get("msg").toString();
				if( !PlatformUtils.isNullString(errorMsg)){
					log.info(errorMsg);
					//提示消息，影响范围+工程变更：运算日志表发生异常-%1$s
					resultStr += String.format(ResManager.loadKDString("删除运算日志表发生异常，%1$s。", "EcoEstimateClearData_2", "mmc-pdm-business", new Object[0]), errorMsg);
				}
				else{
					//提示消息，影响范围+工程变更：共%1$s条运算日志表
					resultStr +=String.format(ResManager.loadKDString("已删除%1$s条运算日志表数据。", "EcoEstimateClearData_3", "mmc-pdm-business", new Object[0]), delRunLogIdSet.size());
				}
			}
		}
		sb.append(resultStr);
		// The count is the number of ids sent for deletion in both tables, whether or not either
		// delete reported an error.
		return delResultIdSet.size() + delRunLogIdSet.size();
	}



}
