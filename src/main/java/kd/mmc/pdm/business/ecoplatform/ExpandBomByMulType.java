/*
 * Expands a BOM through the remote BOMSearchService multi-type expansion and turns the returned
 * rows into BomBaseData, memoising results in a caller-supplied string map. expandBom calls
 * getExpandBomResult, which resolves the transaction type's expansion config id (cached in the
 * same map), builds a request and derives a cache key from it, so a map hit skips the remote call.
 * On a miss the service is invoked and a failure becomes a KDBizException. Otherwise the payload
 * is read from a shared distributed cache under the same key, copied into the map and removed from
 * the shared cache. expandBom then keeps either every row or only the subtree under a given child
 * material.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class ExpandBomByMulType {

	private static final Log logger = LogFactory.getLog(ExpandBomByMulType.class);
	
	/**
	 * Precondition: childMaterialMasterId must be non-null, since equals is called on it. When it
	 * equals productMaterialMasterId every row is returned; otherwise only descendants of that
	 * child are returned, with their numerators rescaled by the child's own ratio.
	 */
	public List<BomBaseData> expandBom(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, 
			Long routeId, Long productMaterialMasterId, Long configeCodeId, Long transactionType, 
			Long childMaterialMasterId, Map<String,String> bomResultCacheMap) {

		String result = getExpandBomResult(bomId, orgId, qty, expendbomtime, type, routeId,
				productMaterialMasterId, configeCodeId, transactionType, bomResultCacheMap);
		if(StringUtils.isEmpty(result)) {
			return new ArrayList<>(16);
		}
		JSONArray resArray = JSONArray.parseArray(result);
		List<BomBaseData> bbdList = new ArrayList<>(16);
		boolean isTopQuery = childMaterialMasterId.equals(productMaterialMasterId);
		BigDecimal parentFz = BigDecimal.ONE;
		BigDecimal parentFm = BigDecimal.ONE;
		Set<Long> pidSet = new HashSet<>(64);
		if (resArray != null) {
			for (int i = 0; i < resArray.size(); i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				BomBaseData bbd = CreateStockByBomUtils.getBomBaseData(resJson);
				if(!isTopQuery) {
					Long childMaterialId = resJson.getLong("entrymaterialId");
					Long parentMaterialId = resJson.getLong("materialId");
					// A row whose child material is the requested one records that row's numerator
					// and denominator as the rescaling ratio and seeds pidSet; a later matching
					// row overwrites the ratio.
					if(childMaterialMasterId.equals(childMaterialId)) {
						parentFz = (BigDecimal) bbd.getQtynumerator();
						parentFm = (BigDecimal) bbd.getQtydenominator();
						pidSet.add(childMaterialId);
					}
					// Rows are kept only when their parent is already in pidSet, so the subtree is
					// collected only if parent rows come before their children in the returned
					// order. Adding the kept row's child lets its own children match in turn,
					// while the requested row itself is kept only if its parent was already
					// collected.
					if(pidSet.contains(parentMaterialId)) {
						pidSet.add(childMaterialId);
						BigDecimal bbdfz = (BigDecimal) bbd.getQtynumerator();
						// The row numerator is passed with the recorded denominator and numerator
						// to MMCUtils.multiplyAndDivide; the denominator of the row is left
						// unchanged.
						bbd.setQtynumerator(MMCUtils.multiplyAndDivide(bbdfz, parentFm, parentFz));
						bbdList.add(bbd);
					}
				}
				else {
					bbdList.add(bbd);
				}
			}
		}
		return bbdList;
	}
	
	/**
	 * The id is cached as a string under a key prefixed with the method name, so each transaction
	 * type is read once per map; a missing bomexpandconfig yields 0, which is cached as well.
	 */
	private Long getBomExpandConfigId(Long transactionTypeId, Map<String,String> bomResultCacheMap) {
		String cachekeyString = "getBomExpandConfigId_" + transactionTypeId;
		String cacheValue = bomResultCacheMap.get(cachekeyString);
		if(StringUtils.isEmpty(cacheValue)) {
			DynamicObject trans = TransactionTypeQueryHelper.getDataCacheByID(transactionTypeId);
			DynamicObject bomexpandconfig = trans.getDynamicObject("bomexpandconfig");
			Long configId = bomexpandconfig == null ? 0L : bomexpandconfig.getLong("id");
			cacheValue = String.valueOf(configId);
			bomResultCacheMap.put(cachekeyString, cacheValue);
			return configId;
		}
		return Long.parseLong(cacheValue);
	}

	
	private String getExpandBomResult(Long bomId, Long orgId, BigDecimal qty, Date expendbomtime, String type, 
			Long routeId, Long materialMasterId, Long configeCodeId, Long transactionType, Map<String,String> bomResultCacheMap) {

		// With a null map a local one is used, so nothing is cached across calls in that case.
		if(bomResultCacheMap == null) {
			bomResultCacheMap = new HashMap<>(16);
		}
		Long bomExpandConfigId = getBomExpandConfigId(transactionType, bomResultCacheMap); 
		// 1、组装请求参
		JSONObject paramObject = new JSONObject(16);
		paramObject.put("bomId", bomId);
		paramObject.put("materialid", materialMasterId);
		paramObject.put("searchDate", expendbomtime);
		paramObject.put("configcode", configeCodeId);
		paramObject.put("expandConfig", bomExpandConfigId);
		paramObject.put("org", orgId);
		paramObject.put("num", qty);
		paramObject.put("showtype", type);
		paramObject.put("purexpand", false);
		paramObject.put("model", "model_pom");

		// The key serves both the local map and the distributed cache entry that the service
		// fills.
		String resStr = getFilterParamKeyString(paramObject);
		// A hit returns the stored string even when it is empty or null.
		if (bomResultCacheMap.containsKey(resStr)) {
			String result = bomResultCacheMap.get(resStr);
			logger.info("getbomresultfrommap："+result);
			return result;
		}
		else {
			Long startdate = System.currentTimeMillis();
			JSONArray filterArray = new JSONArray(16);
			filterArray.add(paramObject);
			// 2、调用bomExpand服务
			String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
					"bomExpandForMulType", new Object[] { filterArray.toString() });
			Long enddate = System.currentTimeMillis()-startdate;
			logger.info(String.format("ExpandBomByMulType.getExpandBomResult params:%s,cost:%s,result:%s",paramObject.toString(),enddate,bomResult));

			// The service answers with a JSON array whose first element carries the success flag
			// and messages; only a success value equal to false, ignoring case, is treated as
			// failure.
			JSONArray result = JSON.parseArray(bomResult);
			JSONObject data = (JSONObject) result.get(0);
			if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("false", data.getString("success"))) {
				String errorInfo = data.getString("msg");
				// msg为空时取errorMsg
				if (errorInfo == null || "".equals(errorInfo)) {
					errorInfo = data.getString("errorMsg");
				}
				// 2.1、父物料BOM展开失败
				throw new KDBizException(new ErrorCode("multypeBomexpanderror", errorInfo));
			}
			String res = "";
			// The check looks for true anywhere in the response text; when it is absent the result
			// is an empty string that is not stored, so the next identical call invokes the
			// service again.
			if(result.toString().indexOf("true")>=0) {
				DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
				res = (String)cache.get(resStr);
				logger.info("getmulbomresultfrombomexpand："+res);
				bomResultCacheMap.put(resStr, res);
				// The shared entry is removed right after reading, so later lookups with this key
				// depend on the local map.
				cache.remove(resStr);
			}
			return res;
		}
	}

	private String getFilterParamKeyString(JSONObject jsonParams) {
		return CreateStockByBomUtils.getMulBomFilterStr(jsonParams);
	}
	
}
