/*
 * Expands a configured BOM through the pdm "proConfigListQueryService" and converts the returned
 * tree rows into BomBaseData. Service results are cached as JSON text in a caller-supplied map,
 * keyed by config codes, quantity, expand time, material and org. expandBom then returns either
 * every non-root row or only the subtree below a given parent material. Missing manufacturing-info
 * ids are batch-loaded once before conversion.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class ExpandBomByConfigBom {

	private final static Log logger = LogFactory.getLog(ExpandBomByConfigBom.class);

	/**
	 * Row order in "treeentryentity" matters. A root row (pid 0) must come before its children for
	 * the all-or-subtree decision to apply. Parents must come before children for pidSet to
	 * collect descendants.
	 */
	public List<BomBaseData> expandBom(JSONObject configCodeJs, Long materialMasterId, Date searchTime, BigDecimal qty,
			Map<String, String> bomResultCacheMap, Long pMaterialMasterId, Long productOrgId, boolean includeParent) {
		JSONObject bomResult = getExpandBomResult(configCodeJs, materialMasterId, searchTime, qty, bomResultCacheMap,
				productOrgId);
		logger.info("bomResult=" + bomResult.toJSONString());
		JSONArray resArray = bomResult.getJSONArray("treeentryentity");
		List<BomBaseData> bbdList = new ArrayList<>(10);
		if (resArray != null) {
			boolean isAll = true;
			Set<Long> pidSet = new HashSet<>(16);
			BigDecimal parentQty = BigDecimal.ONE;
			Long parentId = 0L;
			int dataSize = resArray.size();
			Set<Long> materialMasterIdSet = new HashSet<>(16);
			// The first pass gathers the parent materials of non-root rows that carry no
			// manufacturing-info id, so they can be fetched in one query instead of per row.
			for (int i = 0; i < dataSize; i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				if (resJson.getLong("pid").equals(0L)) {
					continue;
				}
				Long mftId = 0l;
				if (resJson.get("pmaterialmftifoid") != null) {
					mftId = Long.parseLong(resJson.get("pmaterialmftifoid").toString());
				}
				if (mftId == null || mftId.equals(0L)) {
					materialMasterIdSet.add(Long.parseLong(resJson.get("pmaterial").toString()));
				}
			}
			Map<Object, DynamicObject> mftCacheMap = new HashMap<>(16);
			if (!materialMasterIdSet.isEmpty()) {
				mftCacheMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialMasterIdSet, productOrgId);
			}
			for (int i = 0; i < dataSize; i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				// A root whose entry material differs from the requested parent material switches
				// to subtree mode. With no parent material given, every non-root row is returned
				// as is.
				if (resJson.getLong("pid").equals(0L)) {
					boolean isNullPM = PlatformUtils.isNullLong(pMaterialMasterId);
					if (!isNullPM && !pMaterialMasterId.equals(resJson.get("entrymaterial_id"))) {
						isAll = false;
					}

				} else {
					if (!isAll) {
						Long pmftid = (Long) resJson.get("pmaterial");
						Long id = (Long) resJson.get("id");
						Long pid = (Long) resJson.get("pid");
						// In subtree mode, a row for the requested parent material sets the
						// divisor from its nonzero entryqty and fixes parentId to the first such
						// row. That row is kept only when includeParent is true.
						if (pMaterialMasterId.equals(resJson.get("entrymaterial_id"))) {
							if (resJson.get("entryqty") != null) {
								BigDecimal entryqty = new BigDecimal(resJson.get("entryqty").toString());
								if (entryqty.compareTo(BigDecimal.ZERO) != 0) {
									parentQty = entryqty;
								}
							}
							if (parentId.equals(0L)) {
								parentId = id;
							}
							if (includeParent) {
								addBbd(bbdList, resJson, productOrgId, mftCacheMap, parentQty);
							}
						}
						// A row whose pid is the anchor or any already collected descendant is
						// kept, and its id is added so its own children follow.
						if (parentId.equals(pid) || pidSet.contains(pid)) {
							pidSet.add(id);
							addBbd(bbdList, resJson, productOrgId, mftCacheMap, parentQty);
						}

					} else {
						BomBaseData bbd = ConfigBomToStockUtils.getBomBaseData(resJson, productOrgId);
						bbd.setPMaterial(ConfigBomToStockUtils.getMaterialMftId(resJson, productOrgId, mftCacheMap));
						bbdList.add(bbd);
					}
				}
			}
		}

		return bbdList;
	}

	/**
	 * Converts one row and scales its quantity numerator per unit of the parent. For example, a
	 * parent entryqty of 4 turns a child numerator of 8 into 2. A divisor of 1 skips the division.
	 */
	private void addBbd(List<BomBaseData> bbdList, JSONObject resJson, Long productOrgId,
			Map<Object, DynamicObject> mftCacheMap, BigDecimal parentQty) {
		BomBaseData bbd = ConfigBomToStockUtils.getBomBaseData(resJson, productOrgId);
		bbd.setPMaterial(ConfigBomToStockUtils.getMaterialMftId(resJson, productOrgId, mftCacheMap));
		if (parentQty.compareTo(BigDecimal.ONE) != 0) {
			BigDecimal bbdfz = (BigDecimal) bbd.getQtynumerator();
			bbd.setQtynumerator(MMCUtils.divide(bbdfz, parentQty));
		}
		bbdList.add(bbd);
	}

	private JSONObject getExpandBomResult(JSONObject configRoteJs, Long materialMasterId, Date searchTime,
			BigDecimal qty, Map<String, String> bomResultCacheMap, Long org) {
		long startdate = System.currentTimeMillis();
		String resStr = getFilterParamKeyString(configRoteJs, searchTime, qty, materialMasterId, org);
		// Without a caller map, a fresh local map is used, so the result is not reused on later
		// calls.
		if (bomResultCacheMap == null) {
			bomResultCacheMap = new HashMap<>(16);
		}
		String cacheValue = bomResultCacheMap.get(resStr);
		if (!StringUtils.isEmpty(cacheValue)) {
			Long enddate = System.currentTimeMillis() - startdate;
			logger.info("pdm-getExpandBomResult.....cost:" + enddate + "ms,from bomResultCacheMap");

			return JSONObject.parseObject(cacheValue);
		} else {
			JSONObject paramObject = ExpandBomByConfigBom.this.getBomFilterJson(configRoteJs, searchTime, qty,
					materialMasterId, org);
			// The service gets the parameter JSON as a string. A non-"success" status aborts with
			// a KDBizException carrying the service message.
			JSONObject returnJsonObject = (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
					"proConfigListQueryService", "getConfigBomForWorkOrder", new Object[] { paramObject.toString() });
			String status = returnJsonObject.getString("status");
			if (!"success".equalsIgnoreCase(status)) {
				String errorInfo = returnJsonObject.getString("msg");
				logger.info(
						"-------------getExpandBomResult error:" + errorInfo + ",paramObject=" + paramObject.toString());
				throw new KDBizException(new ErrorCode("configbomexpanderror", errorInfo), new Object[0]);
			}
			Long enddate = System.currentTimeMillis() - startdate;
			logger.info("pdm-getExpandConfigBom.....cost:" + enddate + "ms,from mservice");
			Set<String> configIdsTmp = configRoteJs.keySet();
			// The per-config result is read under the first key of the config JSON, so only one
			// config code entry is expected to matter.
			JSONObject data = returnJsonObject.getJSONObject("data").getJSONObject(configIdsTmp.iterator().next());
			if ("failed".equalsIgnoreCase(data.getString("status"))) {
				String errorInfo = data.getString("msg");
				// A failed entry may carry its text in "msg" or, when that is empty, in
				// "errorMsg".
				if (errorInfo == null || "".equals(errorInfo)) {
					errorInfo = data.getString("errorMsg");
				}
				logger.info(String.format(
						"-------------getExpandBomResult errorInfo:%s,configCodeId:%s,stackTrace:%s",
						errorInfo, configRoteJs, data.getString("StackTrace")));
				throw new KDBizException(new ErrorCode("configbomexpanderror", errorInfo), new Object[0]);
			}
			// Only successful results are cached, so a failure is retried on the next call with
			// the same key.
			bomResultCacheMap.put(resStr, data.toJSONString());
			return data;
		}
	}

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

	/**
	 * When the BOM expand-time switch is off, the time is reduced to its day, so all calls on the
	 * same date share a cache entry. Otherwise the exact milliseconds are part of the key. Example
	 * key: "{config}-5-2024-01-01-100-200".
	 */
	private String getFilterParamKeyString(JSONObject configRoteJs, Date searchTime, BigDecimal qty,
			Long materialMasterId, Long org) {
		boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
		if (!isBomExpandTime) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return new StringBuilder(configRoteJs.toJSONString()).append("-").append(qty).append("-")
					.append(sdf.format(searchTime)).append("-").append(materialMasterId).append("-").append(org)
					.toString();
		} else {
			return new StringBuilder(configRoteJs.toJSONString()).append("-").append(qty).append("-")
					.append(searchTime.getTime()).append("-").append(materialMasterId).append("-").append(org)
					.toString();
		}

	}

	/**
	 * Fixed options ask for the pom model with no process route, no purchase expansion and no
	 * explicit BOM version.
	 */
	private JSONObject getBomFilterJson(JSONObject configRoteJs, Date searchTime, BigDecimal qty, Long materialMasterId,
			Long orgId) {
		JSONObject paramObject = new JSONObject();

		paramObject.put("searchTime", searchTime);
		paramObject.put("configCodeList", configRoteJs);
		paramObject.put("model", "model_pom");
		paramObject.put("num", qty);
		paramObject.put("isNeedProRoute", Boolean.valueOf(false));
		paramObject.put("matId", materialMasterId);
		paramObject.put("bomVer", null);
		paramObject.put("purchaseExpand", Boolean.valueOf(false));
		paramObject.put("org", orgId);
		return paramObject;
	}
}
