/*
 * Writes the estimate results of one run back to the ECN BOM entry table and to linked BOM data,
 * in batches that must succeed or fail together. doWork queries the run's results whose exception
 * type is A or B. initSameBatchData groups them by reference number or group number, and
 * updateEcoBill writes each batch in its own transaction using batch SQL, change logs and a
 * linked-data refresh. A failed batch is rolled back and its error is stamped on every one of its
 * result rows. Entry IDs from successful batches whose change type auto-updates orders are cached
 * for later steps, and a summary string is returned.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/* 
*  工程变更评估运算步骤：反写评估结果到工程变更单和BOM数据
*/
public class EcoEstimateWriteData extends EcoEstimateBaseStep{
	private static final Log log = LogFactory.getLog(EcoEstimateWriteData.class);
	/**
	 * The three ECN BOM entry updates differ only in which date columns they set. The parameter
	 * arrays built in updateEcoBill must follow each statement's placeholder order, with the entry
	 * id always last.
	 */
	private static final String updateSql1 = " update t_fmm_ecobomentry set facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
	private static final String updateSql2 = " update t_fmm_ecobomentry set fusedqty = ? ,festimatestatus = ? where fentryid  = ? ";
	private static final String updateSql3 = " update t_fmm_ecobomentry set fvaliddate = ?,facttime = ?,fusedqty = ?,festimatestatus = ? where fentryid  = ? ";
	/**
	 * The first placeholder takes the short message and the second takes the detailed text, which
	 * is the order updateErrorInfo builds its parameters in.
	 */
	private static final String updateSql4 = " update T_PDM_ESTIMATERESULT set fupdateecoresultmsg = ?,FUPDATEECORESULT = ? where fid  = ? ";
	
	//评估结果查询字段
	private String getResultSelectPropertirs() {
		// Every property read later from a result row comes from this list, for example
		// ecobomentryid, entrymode, afteracttime, entrygroupno and supplyentryid, because the
		// query returns only the named fields.
		StringBuilder sb = new StringBuilder();
		sb.append("org");
		sb.append(",").append("id");
		sb.append(",").append("billno");
		sb.append(",").append("planprogram");
		sb.append(",").append("material");
		sb.append(",").append("featuretype");
		sb.append(",").append("supplyorg");
		sb.append(",").append("supplybilltype");
		sb.append(",").append("supplyqty");
		sb.append(",").append("supplydate");
		sb.append(",").append("supplybillid");
		sb.append(",").append("supplybillno");
		sb.append(",").append("supplyentryid");
		sb.append(",").append("supplyseq");
		sb.append(",").append("ecobomentryid");
		sb.append(",").append("ecobomid");
		sb.append(",").append("ecotype");
		sb.append(",").append("bomid");
		sb.append(",").append("entrymode");
		sb.append(",").append("groupkeynumbers");
		sb.append(",").append("refkeynumbers");
		sb.append(",").append("entrygroupno");
		sb.append(",").append("entryrefno");
		sb.append(",").append("oldestimatestatus");
		sb.append(",").append("estimatestatus");
		sb.append(",").append("useqty");
		sb.append(",").append("groupuseqty");
		sb.append(",").append("refuseqty");
		sb.append(",").append("exceptiontype");
		sb.append(",").append("exceptioninfo");
		sb.append(",").append("ecocallog");
		sb.append(",").append("entryvaliddate");
		sb.append(",").append("entryinvaliddate");
		sb.append(",").append("initacttime");
		sb.append(",").append("oldacttime");
		sb.append(",").append("groupacttime");
		sb.append(",").append("refacttime");
		sb.append(",").append("afteracttime");
		sb.append(",").append("afteruseqty");
		return sb.toString();
	}
	
	/*
	 * 反写工程变更结果和BOM数据
	 */
	@Override
	public String doWork(ExecutionEnv env,int stepIdx) {
		super.doWork(env, stepIdx);
		
    	//查询评估结果
		QFilter qfilter = new QFilter("ecocallog.id","=",env.getCtxId());
		// Only results with exception type A or B are written back; every other result is left out
		// of this whole step.
		qfilter.and(new QFilter("exceptiontype","in",Arrays.asList("A","B")));
		DynamicObjectCollection resultColl = QueryServiceHelper.query("pdm_ecoestimate_result", getResultSelectPropertirs(), new QFilter[] {qfilter});
		if(resultColl ==null || resultColl.isEmpty())
			return ResManager.loadKDString("未找到评估结果数据。", "EcoEstimateWriteData_0",
					 "mmc-pdm-business");
		
		int dataAmount = resultColl.size();
		// Shared across all batches, so isUpdateOrder loads each change type at most once per run.
		Map<Long,DynamicObject> ecoTypeMap = new HashMap<>(16);//工程变更类型，key=id
		long execTimeLong1 = 0;
		long startTime1 = 0;
		

		//初始化基础数据，同批次的评估结果数据
		Map<String,List<DynamicObject>> sameBatchMap = initSameBatchData(resultColl);
		
		//做统一更新，同批次数据应当保持一致性
		Date currentDate = new Date();
		
		startTime1 = System.currentTimeMillis();
		Set<Long> ecoBomEntryIdSet = new HashSet<>(64);
		//同批次下，只要有一个批次出现异常，则此同批次下的所有数据都不更新BOM
		int errorcount = 0;
		// Each batch commits or rolls back on its own, so a failed batch does not stop the later
		// ones. errorcount counts result rows rather than batches: a failed batch of 3 rows adds
		// 3.
		for(Map.Entry<String,List<DynamicObject>> entrys : sameBatchMap.entrySet()) {
			List<DynamicObject> sameBatchResultList = entrys.getValue();
			Map<String,Object> retMap = updateEcoBill(sameBatchResultList,ecoTypeMap,currentDate);
			boolean isSuccess = (Boolean)retMap.get("success");
			if(!isSuccess) {
				errorcount += sameBatchResultList.size();
				continue;
			}
			// Failed batches return a cleared set, so only successful batches add entry IDs here.
			Set<Long> succEntryIdSet = (HashSet<Long>)retMap.get("ecoBomEntryIdSet");
			if(!PlatformUtils.isNullSet(succEntryIdSet)){//需联动更新的工程变更分录ID
				ecoBomEntryIdSet.addAll(succEntryIdSet);
			}
		}
		execTimeLong1 = System.currentTimeMillis() - startTime1;
		updateLogCount(stepIdx,dataAmount);
		String resultStr = String.format(ResManager.loadKDString("评估结果共“%1$s”条，反写ECN单据发生错误“%2$s”条，更新工程变更单及BOM数据耗时“%3$s”ms。",
				"EcoEstimateWriteData_1", "mmc-pdm-business"),
				dataAmount,errorcount,execTimeLong1);
		if(!ecoBomEntryIdSet.isEmpty()) {//redis中缓存生效工程变更的分录id
			// The IDs are stored as the set's string form, such as [101, 102], under the
			// effect-order cache key. The lifetime comes from getRedisTimeLong.
			setCacheValue(env,getEffectOrderIdCacheString(),ecoBomEntryIdSet.toString(),getRedisTimeLong());
			log.info("-----------EcoEstimateWriteData----effectOrderEcoBomEntryIds---------ecoBomEntryIdSet.size:"+ecoBomEntryIdSet.size());
		}
		return resultStr;
	}
	
	//更新工程变更单
	private Map<String,Object> updateEcoBill(List<DynamicObject> resultList,Map<Long,DynamicObject> ecoTypeMap,Date runLogDate){
		// Rows are split across three parameter lists according to which date columns change, and
		// the lists are batch-updated. Change logs are then saved and linked ECN data refreshed,
		// all inside one transaction handle. Every batch built by initSameBatchData holds at least
		// one row, so get(0) below is defined.
		int size = resultList.size();
		List<Object[]> factTimeParams = new ArrayList<>(size);
		List<Object[]> noFactTimeParams = new ArrayList<>(size);
		List<Object[]> validDateParams = new ArrayList<>(size);
		Set<Long> ecoBomEntryIdSet = new HashSet<>(size);
		String errorDetialString = "";
		String errorSimpleString = "";
		
		//初始化写入日志
		DynamicObject firstResult= resultList.get(0);
		String logremark = String.format(ResManager.loadKDString("工程变更评估运算：%1$s。",
										"EcoEstimateWriteData_2", "mmc-pdm-business"),
										firstResult.getString("billno"));
		// All writes below share this handle. markRollback in either catch undoes them together,
		// and the finally block always closes the handle.
		TXHandle required = TX.required("EcoEstimateWriteData-updateEcoBill");
		try {
			Set<Long> updateOthersEntryIdSet = new HashSet<>(size);
			List<DynamicObject> ecoRecordLogList = new ArrayList<>(size);//工程变更日志表
			Map<String,DynamicObject> ecoRecordLogMap = new HashMap<>(size);//工程变更日志验证重复map
			for(int i=0;i < size ;i++) {
				DynamicObject result = resultList.get(i);
				// Rows that isExceptionError flags get no update, no log, and are not passed to
				// the linked refresh.
				if(isExceptionError(result))
					continue;
				Long entryId = result.getLong("ecobomentryid");
				Date actTime = getActTime(result);
				String estimateStatus = result.getString("estimatestatus");
				String oldEstimateStatus = result.getString("oldestimatestatus");
				// Status precedence works like this: take the new status, else the old one, else
				// A; then an old C always stays C, and an old B overrides a new A. For example,
				// old B with new empty gives B, old B with new A gives B, and old A with new B
				// gives B.
				if(StringUtils.isEmpty(estimateStatus))
					estimateStatus = oldEstimateStatus;
				if(StringUtils.isEmpty(estimateStatus))//评估结果为空设置为A
					estimateStatus = "A";
				//写回评估状态和实际生效时间
				Long ecoTypeId = getEcoTypeId(result);
				//原状态为C时保持C
				if("C".equals(oldEstimateStatus))
					estimateStatus = "C";
				else if("B".equals(oldEstimateStatus)
						&&"A".equals(estimateStatus))//部分生效优先级大于生效
					estimateStatus = "B";
				// The used quantity always comes from afteruseqty, whichever of the three
				// statements the row lands in.
				BigDecimal useQty = getUseQty(result);
				// A row with no actual time goes to updateSql2. Entry mode A goes to updateSql3,
				// which writes the same time into both the valid date and the actual time. Any
				// other mode goes to updateSql1.
				if(actTime == null){//未生效数据，使用数量 更新 不带生效日期和实际生效时间
					Object param[] = {useQty,estimateStatus,entryId};
					noFactTimeParams.add(param);
				}else if("A".equals(result.getString("entrymode"))) {//生效日期
					//如果是生效日期，则通用的实际生效时间就是生效日期
					//生效日期、实际生效时间、使用数量、评估状态 更新
					Object param[] = {actTime,actTime,useQty,estimateStatus,entryId};
					validDateParams.add(param);
				}else{
					Object param[] = {actTime,useQty,estimateStatus,entryId};
					factTimeParams.add(param);
				}
				//日志中需要，都放到updateRefDataActtime中使用
				updateOthersEntryIdSet.add(entryId);
				// An entry is cached for linked updating only when it has an actual time, a change
				// type id that passes isNullLong, and a type whose autoupdateorder flag is set.
				if(actTime != null && !PlatformUtils.isNullLong(ecoTypeId)//有生效日期或者实际生效时间
						&&isUpdateOrder(ecoTypeId,ecoTypeMap)) {//设置了生效后自动联动工程变更单
					ecoBomEntryIdSet.add(entryId);
				}
				//添加工程变更日志
				addEcoLog(result,ecoRecordLogMap,ecoRecordLogList,logremark,actTime,estimateStatus);
			}
			// These updates run before the log save and the linked refresh, inside the same
			// transaction, so a failure in any of them rolls back the whole batch.
			if(!factTimeParams.isEmpty())//更新实际生效时间和使用数量，不带生效日期
				DB.executeBatch(scmDBRoute, updateSql1,factTimeParams);
			if(!noFactTimeParams.isEmpty())//更新使用数量，不带生效日期和实际生效时间
				DB.executeBatch(scmDBRoute, updateSql2,noFactTimeParams);
			if(!validDateParams.isEmpty())//更新生效日期和实际生效时间和使用数量
				DB.executeBatch(scmDBRoute, updateSql3,validDateParams);
			if(!ecoRecordLogList.isEmpty()){//反写日志放到批量更新的后面
				SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),OperateOption.create());
			}
	    	if(!updateOthersEntryIdSet.isEmpty()) {//保存工程变更日志后再执行
	    		//找到包含生效时间的关联ECN单的数据，包含了还没有生成成品BOM的数据
	    		List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateOthersEntryIdSet,"estimatecompute",logremark);
	    		//设置和原BOM相同的历次运算相关字段
	    		EcoUtils.updateMftBomData(othersEcoBomEntryList,"estimatecompute");
	    	}
		} catch (KDException e) {
			// Both catch branches do the same thing. The detail string set here is what later
			// marks the batch as failed.
			log.error(e);
			errorDetialString = getExceptionString(e);
			errorSimpleString = getExceptionSampleString(e);
			required.markRollback();
		}
		catch (Exception e) {
			log.error(e);
			errorDetialString = getExceptionString(e);
			errorSimpleString = getExceptionSampleString(e);
			required.markRollback();
		}
		finally{
			required.close();
		}
		
		Map<String,Object> retMap = new HashMap<>(16);
		// Failure is judged by a non-empty detail string. The error stamping then runs after the
		// batch transaction handle has been closed.
		if(!StringUtils.isEmpty(errorDetialString)){
			updateErrorInfo(resultList,errorDetialString,errorSimpleString);
			ecoBomEntryIdSet.clear();//单个事务回滚，则该批次的所有单子的分录都不生效
			retMap.put("success", false);
		}else{
			retMap.put("success", true);
		}
		retMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		return retMap;
	}
	
	private boolean isUpdateOrder(Long ecoId,Map<Long,DynamicObject> dyMap) {
		// A null map is replaced by a throwaway one, so nothing is cached across calls in that
		// case.
		if(dyMap ==null)
			dyMap = new HashMap<>(16);
		DynamicObject dy = dyMap.get(ecoId);
		if(dy == null) {
			// On a cache miss the change type is loaded from pdm_ecotype and kept, so later rows
			// with the same type skip the load.
			dy = BusinessDataServiceHelper.loadSingleFromCache(ecoId,"pdm_ecotype");
			dyMap.put(ecoId, dy);
		}
		return dy.getBoolean("autoupdateorder");
	}

	private Date getActTime(DynamicObject result) {
		// The time after the estimate is preferred and the initial actual time is the fallback.
		// The result is null only when both are null, which routes the row to the update without
		// dates.
		return result.getDate("afteracttime")==null?result.getDate("initacttime"):result.getDate("afteracttime");
	}
	
	private BigDecimal getUseQty(DynamicObject result) {
		return result.getBigDecimal("afteruseqty");
	}
	
	private Long getEcoTypeId(DynamicObject result) {
		// The change type may arrive as a loaded object or as a raw id. A missing type yields 0.
		Object ecoType = result.get("ecotype");
		if(ecoType == null)
			return 0L;
		if(ecoType instanceof DynamicObject)
			return ((DynamicObject) ecoType).getLong("id");
		else
			return (Long)ecoType;
	}
	
	private int getEstimatestatusday(Long ecoId,Map<Long,DynamicObject> dyMap) {
		if(dyMap ==null)
			dyMap = new HashMap<>(16);
		// Uses the same per-run change type cache as isUpdateOrder, but reads the
		// estimatestatusday setting instead.
		DynamicObject dy = dyMap.get(ecoId);
		if(dy == null) {
			dy = BusinessDataServiceHelper.loadSingleFromCache(ecoId,"pdm_ecotype");
			dyMap.put(ecoId, dy);
		}
		return dy.getInt("estimatestatusday");
	}

	private Map<String,List<DynamicObject>> initSameBatchData(DynamicObjectCollection resultColl){
		//返回值根据mapKey分批次统一操作
		Map<String,List<DynamicObject>> sameBatchMap = new HashMap<>(resultColl.size());
		//保存所有的组别信息，key=组别key，value=组别下的运算参照
		Map<String,Set<String>> groupNoMap = new HashMap<>(16);
		//保存所有已分批的评估结果ID,避免重复分批
		Set<Long> execEndIdSet = new HashSet<>(resultColl.size());
		log.info("------EcoEstimateWriteData.initSameBatchData begin,resultColl.size ="+resultColl.size());
		// First pass: rows without a group number are batched at once, under refno_<ref> or, with
		// no ref, self_<id>. Grouped rows only record their reference number under a groupno_ key
		// built from supplyentryid and the group number.
		for(DynamicObject result : resultColl) {
			Long resultId = result.getLong("id");
			// A null reference number is treated as empty.
			String refno = result.get("entryrefno")==null?"":result.getString("entryrefno");
			String groupNo = result.getString("entrygroupno");
			String pentryId = result.getString("supplyentryid");
			//执行的唯一标识key，
			String keyString = "";
			if(StringUtils.isEmpty(groupNo)){
				if(!StringUtils.isEmpty(refno)){
					keyString = "refno_"+refno;
				}else{
					keyString = "self_"+resultId;
				}
				List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
				if(sameBatchDynamicObjectList == null) {
					sameBatchDynamicObjectList = new ArrayList<>(16);
				}
				// Marks ungrouped rows as batched so the second pass skips them.
				execEndIdSet.add(resultId);
				sameBatchDynamicObjectList.add(result);
				sameBatchMap.put(keyString, sameBatchDynamicObjectList);
			}else {
				String groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId,groupNo);
				Set<String> refNoSet = groupNoMap.get(groupKeyString);
				if(refNoSet == null) {
					refNoSet = new HashSet<>(16);
				}
				if(!StringUtils.isEmpty(refno))
					refNoSet.add(refno);
				groupNoMap.put(groupKeyString, refNoSet);
			}
		}
		
		// Second pass: batches the grouped rows, using the reference numbers gathered in the first
		// pass.
		if(groupNoMap!=null && !groupNoMap.isEmpty()){
			log.info("------EcoEstimateWriteData.initSameBatchData exec groupno,groupNoMap.size ="+groupNoMap.size());
			for(DynamicObject result : resultColl) {
				Long resultId = result.getLong("id");
				//集合Set的add方法对于新增了操作元素，则返回true，如果没有新增，则返回false
				if(!execEndIdSet.add(resultId))
					continue;
				
				String refno = result.get("entryrefno")==null?"":result.getString("entryrefno");
				String groupNo = result.getString("entrygroupno");
				String pentryId = result.getString("supplyentryid");
				String groupKeyString = "groupno_"+PlatformUtils.getUnionString(pentryId,groupNo);
				Set<String> refNoSet = groupNoMap.get(groupKeyString);
				
				// The self_<id> key is kept only when no group information was recorded for this
				// row.
				String keyString = "self_"+resultId;
				if(refNoSet != null) {
					//如果保存组别的运算参照为空，说明这个组别下没有统一的ref关联，使用组别的key
					if(refNoSet.isEmpty()) {
						keyString = groupKeyString;
					}
					else {//如果refNoSet不为空，当前的运算参照为空，取同groupno的ref作为key值
						if(StringUtils.isEmpty(refno))
							refno = refNoSet.iterator().next();
						keyString = "refno_"+refno;
					}
				}
				List<DynamicObject> sameBatchDynamicObjectList = sameBatchMap.get(keyString);
				if(sameBatchDynamicObjectList == null) {
					sameBatchDynamicObjectList = new ArrayList<>(16);
				}
				sameBatchDynamicObjectList.add(result);
				sameBatchMap.put(keyString, sameBatchDynamicObjectList);
			}
		}
		log.info("------EcoEstimateWriteData.initSameBatchData end,sameBatchMap.size ="+sameBatchMap.size());
		return sameBatchMap;
	}
	
	/*
	 * 针对一批数据的异常，统一更新到每条数据
	 */
	public void updateErrorInfo(List<DynamicObject> resultList,String detialErrorString,String simpleErrorString) {
		// Builds one parameter array per result row, so every row in the batch carries the same
		// error text.
		List<Object[]> paramList = new ArrayList<>(resultList.size());
		for(DynamicObject dy : resultList) {
			Long resultId = dy.getLong("id");
			paramList.add(new Object[]{simpleErrorString,detialErrorString,resultId});
		}
		DB.executeBatch(scmDBRoute, updateSql4,paramList);
	}
	
	public String getExceptionSampleString(Exception ex) {
		// Messages longer than 240 characters are cut to the first 240. A null message is
		// formatted as the text null.
		String msg = ex.getMessage();
		if(msg!=null && msg.length()>240) {
			msg = msg.substring(0,240);
		}
		return String.format(ResManager.loadKDString("失败:%1$s。",
				"EcoEstimateWriteData_3", "mmc-pdm-business"),msg);
	}
	
	public String getExceptionString(Exception ex) {
		String sOut = PlatformUtils.getExceptionString(ex);
		// Text longer than 1999 characters is cut to its first 1998.
		if(sOut.length()>1999) {
			sOut = sOut.substring(0,1998);
		}
		return sOut;
	}
	
	//添加工程变更日志
	private void addEcoLog(DynamicObject result,
			Map<String,DynamicObject> ecoRecordLogMap,//最终变更日志验证重复map
			List<DynamicObject> ecoRecordLogList//最终变更日志更新
			,String logremark//日志说明
			,Date newActTime//变更后实际生效时间
			,String newEstimatestatus//变更后评估状态
			) {
		// A log entry is added only when the actual time or the status differs from the initial
		// values. The map is passed through to AddEcoLogUtils as its duplicate check.
		Date oldActTime = result.getDate("initacttime");
		String oldEstimateStatus = result.getString("oldestimatestatus");
		if(PlatformUtils.isDiffDate(oldActTime,newActTime) 
				|| PlatformUtils.isDiffString(oldEstimateStatus,newEstimatestatus)) {
			AddEcoLogUtils.addEcoLogByEstimate(result,ecoRecordLogMap,ecoRecordLogList,logremark,
					oldActTime,oldEstimateStatus
					,newActTime,newEstimatestatus);
		}
	}
}
