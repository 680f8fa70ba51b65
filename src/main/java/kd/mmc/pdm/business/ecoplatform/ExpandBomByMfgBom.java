/*
 * Expands a manufacturing BOM through the pdm "BOMSearchService" all-level forward search and
 * converts the JSON array it produces into BomBaseData. The search call returns only a status
 * string. The rows themselves are read from the "mmc-fmm-bomsearch" distributed cache under the
 * same key string this class builds from BOM id, quantity, time, type and route. They are then
 * removed from that cache and kept in the caller's map for reuse.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class ExpandBomByMfgBom {

	private final static Log logger = LogFactory.getLog(ExpandBomByMfgBom.class);

	public List<BomBaseData> expandBom(Long bomId, BigDecimal qty, Date expendbomtime, String type,
			Long routeId, Map<String, String> bomResultCacheMap) {
		String result = getExpandBomResult(bomId, qty, expendbomtime, type, routeId,
				bomResultCacheMap);
		return convetToObject(result);
	}

	private String getExpandBomResult(Long bomId, BigDecimal qty, Date expendbomtime, String type,
			Long routeId, Map<String, String> bomResultCacheMap) {
		if (bomResultCacheMap == null) {
			bomResultCacheMap = new HashMap<>(16);
		}
		String resStr = getFilterParamKeyString(bomId, qty, expendbomtime, type, routeId);
		// containsKey is used, so even an empty stored result counts as a hit and skips the
		// service call.
		if (bomResultCacheMap.containsKey(resStr)) {
			String result = bomResultCacheMap.get(resStr);
			logger.info("getbomresultfrommap：" + result);
			return result;
		}

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");
		String res = "";
		JSONObject paramJson = getBomFilterJson(bomId, qty, expendbomtime, type, routeId);
		Long startdate = System.currentTimeMillis();

		JSONArray filterArray = new JSONArray(16);
		filterArray.add(paramJson);
		String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"allLevelForwardSearch", new Object[] { filterArray.toString() });
		Long enddate = System.currentTimeMillis() - startdate;
		// The rows are fetched only when the returned text contains "true". Otherwise an empty
		// string is returned and nothing is cached. The distributed entry is removed after
		// reading, so only the local map keeps it.
		if (bomResult.indexOf("true") >= 0) {
			res = (String) cache.get(resStr);
			bomResultCacheMap.put(resStr, res);
			cache.remove(resStr);
		}
		logger.info(String.format(
				"ExpandBomByMfgBom.getExpandBomResult params:%s,cost:%s,result:%s,getbomresultfrombomexpand:%s",
				paramJson.toString(), enddate, bomResult, res));

		return res;
	}

	/**
	 * Empty text yields an empty list. Otherwise each array element becomes one BomBaseData in
	 * array order.
	 */
	private List<BomBaseData> convetToObject(String res) {
		if (StringUtils.isEmpty(res)) {
			return new ArrayList<>(16);
		}
		JSONArray resArray = JSONArray.parseArray(res);
		List<BomBaseData> bbdList = new ArrayList<>(resArray.size());
		if (!resArray.isEmpty()) {
			for (int i = 0; i < resArray.size(); ++i) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				bbdList.add(CreateStockByBomUtils.getBomBaseData(resJson));
			}
		}
		return bbdList;
	}

	private String getFilterParamKeyString(Long bomId, BigDecimal qty, Date expandtime, String type,
			Long routeId) {
		// With the expand-time switch off, the time is cut to the day, so same-day requests share
		// a key, for example "100-5-2024-01-01-A-0". With it on, milliseconds are used.
		boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
		if (!isBomExpandTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return new StringBuilder().append(bomId).append("-").append(qty).append("-")
					.append(sdf.format(expandtime)).append("-").append(type).append("-")
					.append(routeId).toString();
		} else {
			return new StringBuilder().append(bomId).append("-").append(qty).append("-")
					.append(expandtime.getTime()).append("-").append(type).append("-")
					.append(routeId).toString();

		}
	}

	/**
	 * The search parameters are wrapped by the caller in a one-element JSON array before the
	 * service call.
	 */
	private JSONObject getBomFilterJson(Long bomId, BigDecimal qty, Date expendbomtime, String type,
			Long routeId) {
		JSONObject filterJson = new JSONObject();
		filterJson.put("id", bomId);
		filterJson.put("num", qty);
		filterJson.put("time", expendbomtime);
		filterJson.put("type", type);
		filterJson.put("routeId", routeId);
		return filterJson;
	}
}
