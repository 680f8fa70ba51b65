/*
 * Gathers supply rows for the effect-range estimate and caches them grouped by supply-demand key.
 * The plan program supplies the date window, supply organisations and key fields. For each model
 * id it fetches rows for the given materials through DataSourceFetchDataUtil and keeps those with
 * nonzero quantity whose key is in supAndReqKeySet. It tags each kept row with its data-source ids
 * and appends it to a JSON array for that key. After all models, each non-empty array is written
 * to the cache, and the kept-row count is returned and, with isCache, added to a shared counter.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 
 *
 *
 * 计算影响范围供应数据
 * 
 */
public class EffectRangeGetSupplyDataImpl extends EcoEstimateBaseStep {

	private static final Log log = LogFactory.getLog(EffectRangeGetSupplyDataImpl.class);

	private static EffectRangeGetSupplyDataImpl impl = null;

	/**
	 * Lazily creates one shared instance on the first call.
	 */
	public static EffectRangeGetSupplyDataImpl getInstance() {
		if (impl == null) {
			impl = new EffectRangeGetSupplyDataImpl();
		}
		return impl;
	}
	
	/**
	 * 执行计算供应数据
	 * 
	 * @param env             执行环境
	 * @param planProgram     拆分方案
	 * @param runLog          执行日志信息
	 * @param envCacheMap     缓存信息
	 * @param supAndReqKeySet 供需关键数据
	 * @param materialIdSet   物料ID 
	 * @param modelIds        供应实体ID集合
	 * @param isCache         是否加入缓存
	 * @return int 供应数据集合数量
	 */
	public int exec(ExecutionEnv env, DynamicObject planProgram, DynamicObject runLog,
			Map<String, String> envCacheMap, Set<String> supAndReqKeySet, Set<Long> materialIdSet,
			List<Long> modelIds,boolean isCache) {

		// With an environment, its parameters replace the envCacheMap argument, so cache writes go
		// to the environment's map; otherwise init(runLog) runs and the caller's map is used.
		if (env != null) {
			// 任务队列
			init(env);
			envCacheMap = env.getParams();
		} else {
			// BOS设置定时任务
			init(runLog);
		}

		// 规划展望期
		int planOutLookDay = getPlanOutLook(planProgram);
		//供应延期时间
		int supplyDelayPeriod = this.getSupplyDelayPeriod(planProgram);
		
		// 供应组织
		Set<Long> supplyOrgs = this.getSupplyOrgs(planProgram);
		
		
		Date currentDate = new Date();
		// Window example: planOutLookDay 30 and supplyDelayPeriod 5 give fromDate five days before
		// now and toDate thirty days after.
		Date toDate = PlatformUtils.addDay(currentDate, planOutLookDay); //最晚日期
		Date fromDate = PlatformUtils.addDay(currentDate, 0 - supplyDelayPeriod); //最早日期

		// getDate receives true for the lower bound and false for the upper; the pair is used only
		// for the bill-date filter below.
		Date toMinDate = this.getDate(fromDate, true);
		Date toMaxDate = this.getDate(toDate, false);

		
		// 供应记录数量
		int dataAmount = 0;

		
		// These field names decide how getRowKeyString builds each row's key, which must match the
		// keys in supAndReqKeySet for any row to be kept.
		String[] keyFieldNames = this.getSupplyCacheRedisKeyField(planProgram);
		
		int redisTimeLong = this.getRedisTimeLong();


		// supObject collects rows from every model, so rows from two models with equal keys end up
		// in one array.
		JSONObject supObject = new JSONObject();

		// 根据供应数据源配置ID，查找数据集，此处为实体入口标识
		Map<Long, String> srcEntityNameMap = this.getSrcEntityName(modelIds);
		
		// 根据供应数据源配置ID，查找时间字段标识
		Map<Long, String> srcDateFieldMap = this.getSupplyDateSrcFieldMap(modelIds);
		
		
		
		// 根据供应数据源配置ID，查找组织字段标识
		Map<Long, String> srcOrgFieldMap = this.getOrgSrcFieldMap(modelIds);


		//供应产生的单据
		DynamicObjectCollection collection = planProgram.getDynamicObjectCollection("scentryentity");
		// rsTypeMap maps each resource-register id to the toString of its data-source id set, such
		// as "[7, 9]". Registers with no data-source rows get no entry.
		Map<Long,String> rsTypeMap=new HashMap<Long,String>(16);
		for (DynamicObject entry : collection) {
			
			Long rsId=entry.getLong("resourceregisters.id");
			
			DynamicObjectCollection dsColl = entry.getDynamicObjectCollection("entryppdemandds");
			if (PlatformUtils.isNullCollection(dsColl)) {
				continue;
			}
	
			Set<Long> srcDsIdSet= new HashSet<Long>(16) ;
			for (DynamicObject mulData : dsColl) {
				srcDsIdSet.add(mulData.getLong("fbasedataid_id"));
			}
			
			rsTypeMap.put(rsId, srcDsIdSet.toString());

		}

		
		for (Long modelId : modelIds) {

			String srcEntityName = srcEntityNameMap.get(modelId);
			DataSet dsItem = null;
			QFilter filter = null;
			
			//组织
			String orgFieldNumber =  srcOrgFieldMap.get(modelId);
			// A model with no organisation field is skipped before any query, so it contributes no
			// rows.
			if(StringUtils.isEmpty(orgFieldNumber)) {
				log.info("------------EffectRangeGetSupplyDataImpl------dsItem is null -------modelId=" + modelId + ",orgFieldNumber is null ,continue "  );
				continue;
			}
			QFilter orgQFilter= new QFilter(orgFieldNumber,"in",supplyOrgs);

			//过期
			if (!("1".equals(planProgram.getString("scoutofdate")))) {
				
				//时间字段
				String srcBillDate = srcDateFieldMap.get(modelId);
				
				// The bill-date window applies only when scoutofdate is not "1" and the model has
				// a date field; otherwise rows are filtered by organisation alone.
				if(!(StringUtils.isEmpty((srcBillDate)))) {
					
					filter= new QFilter(srcBillDate,">=",toMinDate);
					
					filter.and(new QFilter(srcBillDate,"<=",toMaxDate));
					
					dsItem =  DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, filter.and(orgQFilter));
				
				}else {
					
					dsItem =  DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, orgQFilter);
				}


			} else {
				
				dsItem =  DataSourceFetchDataUtil.getDataSetByModel(modelId, materialIdSet, orgQFilter);
				

			}
			
			
			// A null data set is logged with its filters and skipped.
			if (dsItem == null) {
				
				log.info("------------EffectRangeGetSupplyDataImpl------dsItem is null -------modelId=" + modelId + ",srcEntityName=" + srcEntityName + ",materialIdSet=" + materialIdSet.toString() );				
				if(filter!=null) {
					log.info("------------EffectRangeGetSupplyDataImpl------dsItem is null -------filter=" + filter);
				}
				log.info("------------EffectRangeGetSupplyDataImpl------dsItem is null -------orgQFilter=" + orgQFilter);
				continue;
			}
			
			
			//对单据体增加行号和序号
		    dsItem=this.formatEntryEntity(dsItem);
			
			
			RowMeta rowMeta = dsItem.getRowMeta();
			
			String[] fieldNames = rowMeta.getFieldNames();
			
			// srcDsIds is null when modelId has no entry in rsTypeMap, and that null is then
			// stored in every row of this model.
			String srcDsIds = rsTypeMap.get(modelId);
			


			while(dsItem.hasNext()) {
				
				Row row=dsItem.next();
				
				// Rows with zero quantity are dropped before any key is built; compareTo treats 0
				// and 0.00 alike.
				BigDecimal supQty=row.getBigDecimal("qty");
				
				//如果供应数量等于0 
				if(supQty.compareTo(BigDecimal.ZERO)==0) {
					continue;
				}
				
				String cacheKeyString= this.getRowKeyString(row, keyFieldNames,null);
				
				
				// Rows whose key is not in supAndReqKeySet are dropped, so only keys the caller
				// passed are cached.
				if(!(supAndReqKeySet.contains(cacheKeyString))) {
					continue;
				}
				
				JSONObject dataObject= new JSONObject();
				
                // Every column of the formatted data set is copied, including those added by
                // formatEntryEntity.
                for (int keySize = 0; keySize < fieldNames.length; keySize++) {
                	
                    String fieldName=fieldNames[keySize];
                    
                    Object value=row.get(fieldName);
                    
                    dataObject.put(fieldName, value);
                }
				
				dataObject.put("srcdatasourceids", srcDsIds);
				
				JSONArray list= supObject.getJSONArray(cacheKeyString);
				
				if(list==null) {
					list= new JSONArray();
				}
				
				list.add(dataObject);
				
				supObject.put(cacheKeyString, list);
				
				// dataAmount counts only rows that passed both the quantity check and the key
				// check.
				dataAmount++;
			}

			// Each data set is closed once it has been fully read.
			dsItem.close();

		}
		
		// Keys with no kept rows are skipped, so any earlier cache value for them is left as it
		// was.
		for(String cacheKeyString:supAndReqKeySet) {
			
			JSONArray list = supObject.getJSONArray(cacheKeyString);
			
			//没有符合条件了，不需要保存缓存
			if(list==null || list.isEmpty()) {
				continue;
			}
			
			// Each key's whole array is stored as one JSON string under its supply cache key,
			// using redisTimeLong.
			this.setCacheValue(envCacheMap, this.getSupplyCacheString(cacheKeyString), list.toJSONString(), redisTimeLong);
		}

		if(isCache) {
			//需求行
			String requireDataAmountCacheStr=this.getRequireDataAmountCacheString();
			// The count goes to the require-data-amount key through getAndSetAddCacheValueLock; it
			// is returned whether or not isCache is set.
			this.getAndSetAddCacheValueLock(envCacheMap, requireDataAmountCacheStr, dataAmount, redisTimeLong);
		}
		
		return dataAmount;
	}
	
	


}
