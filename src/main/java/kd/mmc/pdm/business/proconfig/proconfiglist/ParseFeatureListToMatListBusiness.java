/*
 * Expands a super BOM into one flat BOM tree for a single configuration-list row, and returns it
 * as a DataSet sorted by longnumber. parase filters the top-level BOM rows by WBS, replacement
 * number, purpose type, version and replacement group. It then builds a synthetic root row and
 * prepares the first level. expandChildBom recurses level by level, and each level is appended to
 * one shared DataSetBuilder. Entries are selected or adjusted by characteristic-rule formulas
 * evaluated against the chosen feature values. Feature-type entries are replaced by materials from
 * matching configuration schemes. featureMatSet and featureUnitSet are cleared at the start of
 * each parase and can be read through the getters afterwards.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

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
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMExpandConfigBusiness;
import kd.mmc.pdm.business.mftbom.bomsearch.BOMVersionFilterBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

import org.apache.log4j.Logger;

public class ParseFeatureListToMatListBusiness {
	private static Logger logger = Logger.getLogger(ParseFeatureListToMatListBusiness.class);
	private String model;
	
	/**
	 * Effective date. Rows whose entry validity window excludes it are dropped. When it is null,
	 * setFirstLevel and filterChildBom skip the date check entirely.
	 */
	private java.util.Date dateTime = new java.util.Date();
	/**
	 * Production quantity. It becomes parentqty for first-level rows and is written literally into
	 * the entryqty expression of getPropertiesWithQuerySuperBom.
	 */
	private BigDecimal num;
	private long workCenterId;// 工作组id
	private Set<Long> workCenterSet;// 班组id集合
	private Map<Long, Set<Long>> workStationMap;// 班组和工位的映射map
	private boolean isNeedProRoute;// 是否需要生产工艺路线
	/**
	 * Database route used by the raw SQL in getBomRuleEntry.
	 */
	private static final DBRoute scmDBRoute = new DBRoute("scm");
	/**
	 * Works with levelCount to limit depth in expandChildBom. When false, rows at depth levelCount
	 * or deeper are not expanded. When true, past that depth only rows whose entryisjumplevel is
	 * "false" are held back.
	 */
	private boolean jumplevelExpand = true;
	private int levelCount = 30;
	/**
	 * Filled by featureTypeToMaterial with each material it substitutes for a feature-type entry.
	 * setMatAttrMap reads it after expansion.
	 */
	public Set<Long> featureMatSet = new HashSet<Long>(128);// 特征类型子类物料
	public Set<Long> featureUnitSet = new HashSet<Long>(128);// 特征类型存在单位
	/**
	 * Maps "createorg-masterid" keys to materialattr. It stays unset until setMatAttrMap runs with
	 * a non-empty featureMatSet.
	 */
	public Map<String, String> matAttrMap;

	/**
	 * Leaves workCenterSet and workStationMap null. Those are read only in the model_pom branch,
	 * through splitWorkStation.
	 */
	public ParseFeatureListToMatListBusiness(String model, java.util.Date dateTime, BigDecimal num, long workCenterId,
			boolean isNeedProRoute) {
		super();
		this.model = model;
		this.dateTime = dateTime;
		this.num = num;
		this.workCenterId = workCenterId;
		this.isNeedProRoute = isNeedProRoute;
		levelCount = 30;
	}

	/**
	 * Same as the first constructor, but the caller chooses jump-level behaviour and the depth
	 * limit.
	 */
	public ParseFeatureListToMatListBusiness(String model, java.util.Date dateTime, BigDecimal num, long workCenterId,
			boolean isNeedProRoute, boolean jumplevelexpand, int levelcount) {
		super();
		this.model = model;
		this.dateTime = dateTime;
		this.num = num;
		this.workCenterId = workCenterId;
		this.isNeedProRoute = isNeedProRoute;
		jumplevelExpand = jumplevelexpand;
		levelCount = levelcount;

	}

	/**
	 * Sets up model_pom work-station splitting. workCenterId stays 0 and isNeedProRoute stays
	 * false, so no process routes are looked up.
	 */
	public ParseFeatureListToMatListBusiness(String model, java.util.Date dateTime, BigDecimal num,
			Set<Long> workCenterSet, Map<Long, Set<Long>> workStationMap) {
		super();
		this.model = model;
		this.dateTime = dateTime;
		this.num = num;
		this.workCenterSet = workCenterSet;
		this.workStationMap = workStationMap;
		levelCount = 30;
	}

	/**
	 * 根据配置清单和特征值展开超级BOM，返回按longnumber排序的BOM树数据（根节点、一层及下层子项）
	 * 
	 * @param proConfigListObj           配置清单行
	 * @param superBomSet                超级BOM数据
	 * @param newFeatureDefAndValueColls 特征定义和特征定义对应的值
	 * @param newfeatureDefs             特征定义表数据
	 * @return
	 * @throws Exception
	 */
	public DataSet parase(Row proConfigListObj, DataSet superBomSet,
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls, // 特征定义id和特征定义对应的值
			List<Map<String, Object>> newfeatureDefs, // 特征定义表数据
			OperateOption operateOption, // 操作选项
			boolean purchaseExpand, // 是否展开委外
			Map<String, TreeMap<Integer, Object>> bomExpandMap, // BOM展开配置数据
			String searchOrgId, long replaceNo, // 物料替代组
			long wbsId, // WBS
			long bomVerId // BOM版本
	) throws Exception {
		// Cleared on every call, so the getters only report materials and units found in this
		// expansion.
		featureMatSet.clear();
		featureUnitSet.clear();
		// 特征定义和特征值转换成特征编码与特征值列表的映射
		Map<String, List<Object>> varValues = ormDefNumAndFeeatureVal(newfeatureDefs, newFeatureDefAndValueColls);
		// Adds the work-station and longmaterialids columns up front. The builder's rowMeta then
		// matches the child rows, which get the same extra fields in expandChildBom.
		superBomSet = superBomSet.addNullField(
				new String[] { "workcenter", "workstation", "workentryqty", "longmaterialids" });
		Algo algo = Algo.create(this.getClass().getName());
		RowMeta rowMeta = superBomSet.getRowMeta();
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		// Stays -1 when no organization id is given. The value then goes into the base-data filter
		// and the route queries.
		long prodorgid = -1;
		if (searchOrgId != null && !"".equals(searchOrgId)) {
			prodorgid = Long.parseLong(searchOrgId);
		}
		Object configObj=proConfigListObj.get("masterconfigcode");
		// masterconfigcode may arrive as a Long or as another type parsed from its string form.
		// Null becomes 0, which means no configuration code.
		long headConfigcode=configObj==null?0L:(configObj instanceof Long?(Long) configObj:Long.parseLong(configObj.toString()));
		List<Map<String, Object>> superBomList = MMCUtils.parseNonSyncronizedToList(superBomSet);
		Long pmaterial = 0L;
		if (!superBomList.isEmpty()) {
			// The parent material is taken from the first super BOM row and drives the purpose
			// lookup and the auxiliary BOM query.
			pmaterial = (Long) superBomList.get(0).get("pmaterial");
		}
		boolean isFilterByWbs = false;
		boolean isFilterByReplace = false;
		// 根据wbs进行过滤（一级优先）
		if (wbsId != 0) {
			superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(superBomList, bomExpandMap, wbsId, "");
			isFilterByWbs = true;
		}
		if (replaceNo != 0) {
			superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(superBomList, bomExpandMap,
					replaceNo, "");
			isFilterByReplace = true;
		}
		// 根据用途类型进行过滤（一级优先）
		String purpose = this.getPurposeByMaterial(pmaterial);
		superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(superBomList, bomExpandMap, purpose, "");
		if (!isFilterByWbs) {// 根据wbs进行过滤（一级优先）
			// Reached only when wbsId is 0, so the WBS filter runs with 0 here.
			superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(superBomList, bomExpandMap, wbsId, "");
		}
		// 版本一级优先过滤
		java.util.Date searchDate = dateTime;
		String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		// 计划方案配置最新版本且指定版本为空，需要找最新的版本
		if ("B".equals(verConfig) && bomVerId == 0L) {
			long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(superBomList, searchDate, "");
			if (verId != 0 && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {// 版本生效日期后版本是无效的
				verId = -1;
			}
			superBomList = BOMVersionFilterBusiness.versionFilter(superBomList, verId, searchDate, "");
		} else {// 手工指定版本优先
			if (bomVerId != 0 && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, "")) {// 版本生效日期后版本是无效的
				bomVerId = -1;
			}
			superBomList = BOMVersionFilterBusiness.versionFilter(superBomList, bomVerId, searchDate, "");
		}
		// 物料替代组一级优先
		if (!isFilterByReplace) {
			superBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(superBomList, bomExpandMap,
					replaceNo, "");
		}
		// 替代组过滤
		superBomList = BOMExpandConfigBusiness.replaceGroupFilter(superBomList, searchDate, "");

		// This id is the root row's id and the pid of every first-level row.
		long firstLevelId = ORM.create().genLongId("pdm_mftbom");
		DataSet firstDataSet = createrRootNode(superBomList, firstLevelId, rowMeta, headConfigcode, prodorgid);// 一层根节点的BOM头
		// 设置新的一层superBomList
		superBomList = setFirstLevel(superBomList, firstLevelId, newFeatureDefAndValueColls, newfeatureDefs, varValues,
				0, prodorgid);
		// Rebuilt with the widened rowMeta, so it can be unioned with the root and child datasets.
		DataSet newSuperBom = MMCUtils.parseToDataSet(getClass(), superBomList, rowMeta);// 一层
		DataSet auxBom = null;
		// Child levels and the top-level auxiliary BOM are expanded only when an expand
		// configuration is given. Without one, the builder stays empty and the result holds just
		// the root and the first level.
		if (bomExpandMap != null) {
			// 获取辅助品BOM
			Set<Long> pMatSet = new HashSet<Long>(1);
			pMatSet.add(pmaterial);
			auxBom = getAuxBom(pMatSet, bomExpandMap, headConfigcode);
			// 子BOM查询的公共过滤条件：状态、启用、组织
			QFilter sonMaterialStatus = new QFilter("status", "=", "C");
			QFilter sonMaterialEnable = new QFilter("enable", "=", "1");
			QFilter sonMaterialOrg = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", prodorgid);
			QFilter[] filters = { sonMaterialStatus, sonMaterialEnable, sonMaterialOrg };
			// A copy is passed because expandChildBom consumes the dataset it receives.
			// newSuperBom must stay readable for the final union.
			builder = expandChildBom(newSuperBom.copy(), builder, // 一层
					newfeatureDefs, newFeatureDefAndValueColls, varValues, "1", bomExpandMap, purchaseExpand, filters,
					prodorgid, headConfigcode, replaceNo, wbsId);
		}
		// Runs after expansion, because featureTypeToMaterial fills featureMatSet during both the
		// first level and the child levels.
		setMatAttrMap();// 获取特征类型子类物料属性
		DataSet childDataSet = builder.build();
		// 处理辅助品BOM
		if (null != auxBom && auxBom.hasNext()) {
			Set<Map<String, Object>> auxBomTmpSet = MMCUtils.parseToSet(auxBom);
			// Auxiliary rows hang under the root, and their sequence numbers continue after the
			// first-level row count. Example: with 3 first-level rows, two auxiliary rows get
			// entryseq "1.4" and "1.5".
			List<Map<String, Object>> auxBomList = setAuxBom(auxBomTmpSet, superBomList.size(), num,
					String.valueOf(firstLevelId), "1");
			auxBom = MMCUtils.parseToDataSet(getClass(), auxBomList, auxBom.getRowMeta());
			newSuperBom = newSuperBom.union(auxBom);
		}

		DataSet retDataSet = null;
		// firstDataSet is null when no super BOM row survived filtering, so there is no root to
		// prepend.
		if (null == firstDataSet) {
			// The sort is by string. A child's longnumber extends its parent's, so each child
			// sorts after its parent.
			retDataSet = newSuperBom.union(childDataSet).orderBy(new String[] { "longnumber asc" });
		} else {
			retDataSet =
					firstDataSet.union(newSuperBom).union(childDataSet).orderBy(new String[] { "longnumber asc" });
		}
		return retDataSet;
	}

	/**
	 * @description 设置物料属性
	 */
	private void setMatAttrMap() {
		// With nothing collected, the method returns early and matAttrMap is left unchanged.
		if (featureMatSet.isEmpty()) {
			return;
		}
		matAttrMap = new HashMap<String, String>(128);
		QFilter matFilter = new QFilter("masterid", "in", featureMatSet);
		String fields = "id,createorg,masterid,materialattr";
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialmftinfo", fields,
				new QFilter[] { matFilter }, null);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long masterid = row.getLong("masterid");
			long createorg = row.getLong("createorg");
			String materialAttr = row.getString("materialattr");
			// The key joins organization and master id with a dash, for example org 100 and master
			// 200 give "100-200".
			String keySet = createorg + "-" + masterid;
			matAttrMap.put(keySet, materialAttr);
		}
		dataSet.close();
	}

	/**
	 * 功能描述: 获取特征类型子类物料属性
	 */
	public Map<String, String> getMatAttrMap() {
		// Created lazily, so callers get an empty map rather than null when setMatAttrMap never
		// filled it.
		if (matAttrMap == null) {
			matAttrMap = new HashMap<String, String>(128);
		}
		return matAttrMap;
	}

	/**
	 * 获取特征类型子类物料
	 *
	 * @return
	 */
	public Set<Long> getFeatureTypeMaterial() {
		// Recreates the set only when it has been set to null. Otherwise it returns the live set
		// that parase fills.
		if (featureMatSet == null) {
			featureMatSet = new HashSet<Long>(128);
		}
		return featureMatSet;
	}

	public Set<Long> getFeatureTypeUnit() {
		if (featureUnitSet == null) {
			featureUnitSet = new HashSet<Long>(128);
		}
		return featureUnitSet;
	}

	/**
	 * Builds a single root row from the first BOM row. It sets seq and entryseq to 1, uses the
	 * parent material, sets quantity 0, numerator and denominator to 1, configproperties to '2',
	 * pid to 0 and id to firstLevelId. Every other column is left null.
	 */
	private DataSet createrRootNode(List<Map<String, Object>> superBomList, long firstLevelId, RowMeta rowMeta,
			long headConfigcode, long proOrgId) {
		if (superBomList.isEmpty()) {
			return null;
		}
		Map<String, Object> firstBomHead = superBomList.get(0);
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		String[] fieldNames = rowMeta.getFieldNames();
		Object[] objArray = new Object[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			String fieldName = fieldNames[i];
			switch (fieldName) {
				case "seq": {
					objArray[i] = 1;
					break;
				}
				case "entryseq": {
					objArray[i] = 1;
					break;
				}
				case "entrymaterial_id": {
					objArray[i] = firstBomHead.get("pmaterial");
					break;
				}
				case "entrymaterial": {
					objArray[i] = firstBomHead.get("pmaterialmftinfo");
					break;
				}
				case "entryscraprate": {
					objArray[i] = 0;
					break;
				}
				case "entryfixscrap": {
					objArray[i] = 0;
					break;
				}
				case "entryqty": {
					objArray[i] = 0;
					break;
				}
				case "entryqtydenominator": {
					objArray[i] = 1;
					break;
				}
				case "entryqtynumerator": {
					objArray[i] = 1;
					break;
				}
				case "configproperties": {
					objArray[i] = '2';
					break;
				}
				case "entryauxproperty": {
					objArray[i] = 0L;
					break;
				}
				case "pid": {
					objArray[i] = 0L;
					break;
				}
				case "id": {
					objArray[i] = firstLevelId;
					break;
				}
			}
		}
		builder.append(objArray);
		List<Map<String, Object>> rootList = MMCUtils.parseToList(builder.build());
		// proVerMap is empty here, so the root's routeId comes only from the pdm_route lookup.
		if (isNeedProRoute) {
			Map<String, Map<String, Object>> proVerMap = new HashMap<String, Map<String, Object>>(1);
			Map<String, Map<String, Object>> routeMap =
					getRouteDataFromRoute(rootList, proOrgId, proVerMap, headConfigcode);
			rootList = routeIdSet(rootList, proVerMap, routeMap, headConfigcode, proOrgId);
		}
		return MMCUtils.parseToDataSet(getClass(), rootList, rowMeta);
	}

	/**
	 * Prepares first-level rows. Each row is kept only if it is date-valid and its selection
	 * formulas pass. It is then tagged with root pid, a new id, a "1."-prefixed sequence and
	 * operation-formula field values. Feature-type rows are expanded into materials, and routes
	 * and work-station splits are applied when configured.
	 */
	private List<Map<String, Object>> setFirstLevel(List<Map<String, Object>> superBomList, long pid,
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls, // 特征定义id和特征定义对应的值
			List<Map<String, Object>> newfeatureDefs, Map<String, List<Object>> varValues, // 特征定义表数据和匹配值
			long headConfigcode, long proOrgId) {
		if (superBomList == null || superBomList.isEmpty()) {
			return superBomList;
		}
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(superBomList.size());
		// Rules are loaded once for all entries. The steps are: rule entries, then entry to rule
		// ids, then rule records, then formulas split by type. Type "2" decides selection and type
		// "3" assigns fields.
		Set<Long> bomIdSet = this.getBomIds(superBomList);
		List<Map<String, Object>> bomRuleEntryList = this.getBomRuleEntry(bomIdSet);// 选择的物料特征值
		Map<Long, Set<Long>> enrtyMap = this.getEntryRuleIds(bomRuleEntryList);
		List<Map<String, Object>> bomRuleList = this.getRuleList(bomRuleEntryList);
		Map<Long, Set<String>> checkRuleMap = this.getEntryformula(enrtyMap, bomRuleList, "2");
		Map<Long, Set<String>> oprRuleMap = this.getEntryformula(enrtyMap, bomRuleList, "3");
		ORM orm = ORM.create();
		// One id is pre-allocated per input row and taken by index i. Ids for skipped rows simply
		// go unused.
		long[] pks = orm.genLongIds("pdm_mftbom", superBomList.size());
		for (int i = 0; i < superBomList.size(); i++) {
			final Map<String, Object> map = superBomList.get(i);
			final java.util.Date entryinvaliddate = (java.util.Date) map.get("entryinvaliddate");
			final java.util.Date entryvaliddate = (java.util.Date) map.get("entryvaliddate");
			if (this.dateTime != null && (dateTime.before(entryvaliddate) || dateTime.after(entryinvaliddate))) {
				// 不在生效范围内直接跳过
				continue;
			}
			String id = String.valueOf(pks[i]);
			Object entryObj = map.get("entryid");
			// entryid may be a Long or a value parsed from its string form.
			long entryId = entryObj instanceof Long ? (Long) entryObj : Long.parseLong(entryObj.toString());
			final boolean isSelected = isEntryChecked(checkRuleMap, entryId, varValues);
			if (!isSelected) {
				continue;
			}
			map.put("pid", pid);
			map.put("id", id);
			// Example: entry seq 3 becomes "1.3". countOccurrences later reads that as depth 1.
			map.put("entryseq", "1" + "." + map.get("entryseq"));// BOM父entryseq默认给1

			// Set before setFieldVal, which reads parentqty to recompute entryqty.
			map.put("parentqty", num);
			map.put("longmaterialids", WorkStationSplitBusiness.genLongMaterialIds(null, map));
			JSONObject opFieldObj = getFormulaVal(oprRuleMap, entryId, varValues);
			boolean isSetVal = setFieldVal(map, opFieldObj);
			// False means an operation formula set the numerator to zero or less, so the row is
			// dropped.
			if (isSetVal == false) {
				continue;
			}
			Object entryTypeObj = map.get("entrytype");
			// A null entry type counts as "A" (material). "B" marks a feature type, which is
			// replaced by zero or more material rows.
			String entryType = entryTypeObj == null ? "A" : entryTypeObj.toString();
			if ("B".equals(entryType)) {
				List<Map<String, Object>> featureBomList =
						featureTypeToMaterial(map, newFeatureDefAndValueColls, newfeatureDefs, null);
				retList.addAll(featureBomList);
			} else {
				retList.add(map);
			}
		}

		// Routes are looked up by the head configuration code only at this level. Lower levels use
		// 0.
		if (isNeedProRoute) {
			// 获取工艺路线
			Map<String, Map<String, Object>> proVerMap = this.getRouteDataFromProVer(retList, proOrgId,
					headConfigcode);
			Map<String, Map<String, Object>> routeMap =
					this.getRouteDataFromRoute(retList, proOrgId, proVerMap, headConfigcode);
			retList = routeIdSet(retList, proVerMap, routeMap, headConfigcode, proOrgId);
		}
		// In model_pom the rows are split across work stations using the sets given to the third
		// constructor.
		if ("model_pom".equals(model)) {
			retList = WorkStationSplitBusiness.splitWorkStation(retList, workCenterSet, workStationMap, num, num);
		}
		return retList;
	}

	/**
	 * Applies an operation formula's feature-number to value results onto the row's fields, then
	 * recomputes entryqty. It returns true without changes when there is no formula result.
	 */
	private boolean setFieldVal(Map<String, Object> map, JSONObject opFieldObj) {
		if (opFieldObj == null || opFieldObj.isEmpty()) {
			return true;
		}
		// Read before any field is overwritten. It must be a BigDecimal, which setFirstLevel and
		// filterChildBom both ensure.
		BigDecimal parentqty = (BigDecimal) map.get("parentqty");
		Set<Map.Entry<String, Object>> entrySet = opFieldObj.entrySet();
		Set<String> fetureNumSet = new HashSet<String>(opFieldObj.size());
		for (Map.Entry<String, Object> entry : entrySet) {
			String featureNum = entry.getKey();
			fetureNumSet.add(featureNum);
		}
		// Feature numbers are translated to target field names through pdm_featuredefinition.
		QFilter filter = new QFilter("number", "in", fetureNumSet);
		DataSet datatSet =
				QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_featuredefinition", "number,fieldname",
						new QFilter[] { filter }, null);
		try {
		while (datatSet.hasNext()) {
			Row row = datatSet.next();
			String featureNum = row.getString("number");
			String fieldname = row.getString("fieldname");
			Object val = opFieldObj.get(featureNum);
			if (val == null || "".equals(val)) {
				continue;
			}
			// Only the first element of an array result is used. An empty array leaves the field
			// unchanged.
			if (val instanceof JSONArray) {
				JSONArray array = (JSONArray) val;
				if (array.size() <= 0) {
					continue;
				}
				val = array.get(0);
			}
			// 用量分子不大于0，此物料需要剔除
			if ("entryqtynumerator".equals(fieldname)) {
				BigDecimal entryqtynumerator = new BigDecimal(val.toString());
				if (BigDecimal.ZERO.compareTo(entryqtynumerator) >= 0) {
					return false;
				}
			}
			// Only fields already present in the row are overwritten. Unknown field names are
			// ignored.
			if (map.containsKey(fieldname)) {
				map.put(fieldname, val);
			}
		}
		} finally {
			datatSet.close();
		}
		// entryqty is computed with MMCUtils.multiplyAndDivide from parentqty, numerator and
		// denominator. For quantity type "B" it is the numerator divided by the denominator alone,
		// independent of the parent quantity.
		BigDecimal entryqtynumerator = new BigDecimal(map.get("entryqtynumerator").toString());
		BigDecimal entryqtydenominator = new BigDecimal(map.get("entryqtydenominator").toString());
		BigDecimal entryQty = MMCUtils.multiplyAndDivide(parentqty, entryqtynumerator, entryqtydenominator);
		String childqtytype = String.valueOf(map.get("entryqtytype"));
		if ("B".equals(childqtytype)) {
			entryQty = MMCUtils.divide(entryqtynumerator, entryqtydenominator);
		}
		map.put("entryqty", entryQty);
		return true;
	}

	/**
	 * Collects the BOM header ids (superbomid) whose rule entries must be loaded. superbomid may
	 * be a Long or parsed from text.
	 */
	private Set<Long> getBomIds(List<Map<String, Object>> superBomList) {
		Set<Long> bomIdSet = new HashSet<Long>(64);
		if (superBomList == null || superBomList.isEmpty()) {
			return bomIdSet;
		}
		for (int i = 0; i < superBomList.size(); i++) {
			Map<String, Object> map = superBomList.get(i);
			Object rawValue = map.get("superbomid");
			long supeBomId = rawValue instanceof Long ? (Long) rawValue : Long.parseLong(rawValue.toString());
			bomIdSet.add(supeBomId);
		}
		return bomIdSet;
	}

	/**
	 * Queries auxiliary BOMs of the configured type for the given materials. They must match the
	 * head configuration code, be audited ("C") and enabled, and have entries valid at dateTime.
	 * Results are ordered by entry seq.
	 */
	private DataSet getAuxBom(Set<Long> pMatSet, Map<String, TreeMap<Integer, Object>> bomExpandMap,
			long headConfigcode) {
		if (pMatSet == null || pMatSet.isEmpty()) {
			return null;
		}
		TreeMap<Integer, Object> auxMap = bomExpandMap.get("auxbomtype");
		if (auxMap == null) {
			return null;
		}

		// The auxiliary BOM type is taken from index 1 of the "auxbomtype" expand entry. A missing
		// value becomes 0.
		long auxBomType = (auxMap.get(1) == null) ? 0L : Long.parseLong(auxMap.get(1).toString());
		QFilter matFilter = new QFilter("materialid", "in", pMatSet);
		QFilter typeFilter = new QFilter("type", "=", auxBomType);
		QFilter effect = new QFilter("entry.entryvaliddate", "<=", this.dateTime);
		QFilter invalid = new QFilter("entry.entryinvaliddate", ">=", this.dateTime);
		QFilter configCodeFilter = new QFilter("configuredcode", "=", headConfigcode);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		QFilter[] filterArray = new QFilter[] { matFilter, typeFilter, configCodeFilter, status, enable, effect,
				invalid };
		DataSet auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
				getPropertiesWithQuerySuperBom(num), filterArray, "entry.seq");
		// 未匹配到配置编码对应的辅助品时，取配置编码为空的辅助品
		if (auxBomDataSet.copy().isEmpty() && headConfigcode!=0) {
			configCodeFilter = new QFilter("configuredcode", "=", 0L);
			filterArray = new QFilter[] { matFilter, typeFilter, configCodeFilter, status, enable, effect, invalid };	
			auxBomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom",
					getPropertiesWithQuerySuperBom(num), filterArray, "entry.seq");
		}
		// Adds the same extra columns as the super BOM so the auxiliary rows can be unioned with
		// it in parase.
		auxBomDataSet = auxBomDataSet.addNullField(new String[] { "workcenter", "workstation", "workentryqty", "longmaterialids" });
		return auxBomDataSet;
	}

	/**
	 * 
	 * @param proConfigPlanId 配置方案id
	 * @return 配置方案对应的BOM展开配置
	 */
	private DataSet getBomExpandConifg(long proConfigPlanId) {
		// Returns at most one row with the four BOM type ids of an audited, enabled configuration
		// scheme. It returns null for id 0.
		if (proConfigPlanId == 0) {
			return null;
		}
		QFilter expandIdFilter = new QFilter("id", "=", proConfigPlanId);
		QFilter status = new QFilter("status", "=", "C");
		QFilter enable = new QFilter("enable", "=", "1");
		String fields = "bomexpandconfig.id id,"
				+ "bomexpandconfig.superbomtype superbomtype,"
				+ "bomexpandconfig.probomtype probomtype,"
				+ "bomexpandconfig.orderbomtype orderbomtype,"
				+ "bomexpandconfig.auxbomtype auxbomtype";
		DataSet bomExpand = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme", fields,
				new QFilter[] { expandIdFilter, status, enable }, "id", 1);
		return bomExpand;
	}

	/**
	 * 说明：获取bomexpandconifg不同类型的值
	 * @param bomExpandConfigSet
	 * @return
	 */
	private Map<String, Long> getBomType(DataSet bomExpandConfigSet) {
		Map<String, Long> retMap = new HashMap<String, Long>(10);
		// Reads a copy so the caller's dataset is not consumed. If several rows exist, the last
		// row's values win.
		try (DataSet expandDataSet = bomExpandConfigSet.copy();) {
			while (expandDataSet.hasNext()) {
				Row bomExpandConfig = expandDataSet.next();
				long superbomtype = bomExpandConfig.getLong("superbomtype");
				long probomtype = bomExpandConfig.getLong("probomtype");
				long orderbomtype = bomExpandConfig.getLong("orderbomtype");
				long auxBomType = bomExpandConfig.getLong("auxbomtype");
				retMap.put("superbomtype", superbomtype);
				retMap.put("probomtype", probomtype);
				retMap.put("orderbomtype", orderbomtype);
				retMap.put("auxbomtype", auxBomType);
			}
		} catch (Exception e) {
			logger.error(e.toString());
			throw e;
		}
		return retMap;
	}

	/**
	 * Reads BOM rows in the shape of getPropertiesWithQuerySuperBom, sorted by entryseq.
	 */
	public DataSet searchData(QFilter[] filters) {
		return QueryServiceHelper
				.queryDataSet(this.getClass().getName(), "pdm_mftbom", getPropertiesWithQuerySuperBom(num), filters,
						null)
				.orderBy(new String[] { "entryseq" });
	}

	/**
	 * Expands one level below parentBom and recurses. A first pass over a copy picks the child
	 * materials to expand, and all their BOMs are queried at once. A second pass over parentBom
	 * filters children for each parent row. Selection and operation formulas are evaluated, and
	 * feature types become materials. Each surviving row is appended to the shared builder, and
	 * the new level becomes the next parentBom. Recursion stops when no material qualifies, no BOM
	 * is found or no row survives.
	 */
	private DataSetBuilder expandChildBom(DataSet parentBom, DataSetBuilder builder,
			List<Map<String, Object>> newfeatureDefs, // 特征定义表数据
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls, // 特征定义id和特征定义对应的值
			Map<String, List<Object>> varValues, // 特征定义表数据和匹配值
			String bomIdStr, Map<String, TreeMap<Integer, Object>> bomExpandMap, boolean purchaseExpand,
			QFilter[] commomFilter, // 查询子BOM的公共过滤条件；状态、启用、组织
			long proOrgId, // 生产组织
			long headConfigcode, // BOM主表配置编码
			long replaceNo, long wbsId) {

		List<Map<String, Object>> retChildBomList = new ArrayList<Map<String, Object>>(100);
		RowMeta rowMeta = parentBom.getRowMeta();
		DataSet pBomEntrySet = parentBom.copy();
		Set<Long> entryMatIdSet = new HashSet<Long>(128);
		Set<Long> bomVersionIds = new HashSet<Long>(64);
		try {
			// 找出所有子项物料
			while (pBomEntrySet.hasNext()) {
				Row row = pBomEntrySet.next();
				String isAuxBom = row.getString("isauxbom");
				// Auxiliary rows are never expanded further.
				if ("1".equals(isAuxBom)) {
					continue;
				}

				// isRepeatBom throws KDBizException when this entry id already appears earlier in
				// the row's longnumber path.
				if (isRepeatBom(row)) {// 判断是否死循环
					break;
				}
				String entryseq = row.getString("entryseq");
				// Depth is the number of dots in entryseq, for example "1.3.2" gives 2.
				int level = this.countOccurrences(entryseq, ".");
				if (level >= levelCount && !jumplevelExpand) {
					continue;
				}
				long entrymaterialid = row.getLong("entrymaterial_id");
				String entryMaterialAttar = row.getString("entrymaterialattr");
				String entryisjumplevel = row.getString("entryisjumplevel");
				// Rows with no material are skipped. Rows whose material attribute is "10040" are
				// skipped too, unless purchaseExpand is set.
				if (entrymaterialid == 0 || (!purchaseExpand && "10040".equals(entryMaterialAttar))) {
					continue;
				}
				// In model_pom or model_mrp, and past levelCount when jumplevelExpand is on, rows
				// whose entryisjumplevel is "false" are not expanded.
				if (("model_pom".equals(model) || "model_mrp".equals(model)
						|| (jumplevelExpand && level >= levelCount)) && "false".equals(entryisjumplevel)) {
					continue;
				}
				entryMatIdSet.add(entrymaterialid);
				// Explicit entry versions are gathered so the enabled-version check covers them as
				// well as the child BOM header versions.
				Long entryVserion = row.getLong("entryversion");
				if (entryVserion != null && !entryVserion.equals(0L)) {
					bomVersionIds.add(entryVserion);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString());
			throw e;
		} finally {
			pBomEntrySet.close();
		}
		if (entryMatIdSet.isEmpty()) {
			return builder;
		}

		List<Map<String, Object>> retChildList = new ArrayList<Map<String, Object>>(100);
		QFilter sonMaterialId = new QFilter("materialid", "in", entryMatIdSet);
		// The common status, enable and organization filters are combined with the child material
		// restriction.
		QFilter[] filters = ArrayUtils.add(commomFilter, sonMaterialId);
		DataSet childDataSet = searchData(filters);
		// Auxiliary BOMs for all child materials are fetched once and matched to each child in
		// filterMatAuxBom.
		DataSet entryAuxBom = getAuxBom(entryMatIdSet, bomExpandMap, headConfigcode);
		List<Map<String, Object>> childAuxBomList = MMCUtils.parseNonSyncronizedToList(entryAuxBom);
		Set<Long> childBomIdSet = new HashSet<Long>(64);
		try {
			childDataSet = childDataSet.addNullField(
					new String[] { "workcenter", "workstation", "workentryqty", "longmaterialids" });
			List<Map<String, Object>> childBomList = MMCUtils.parseNonSyncronizedToList(childDataSet);
			if (childBomList.isEmpty()) {
				return builder;
			}
			// Groups the child BOMs by material and auxiliary property. It also adds their header
			// versions to bomVersionIds and their header ids to childBomIdSet.
			Map<String, List<Map<String, Object>>> childDataMap = buildMap(childBomList, bomVersionIds, childBomIdSet);
			Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds, dateTime);
			// This second pass reads parentBom itself, not the copy consumed above.
			while (parentBom.hasNext()) {
				Row row = parentBom.next();
				long entrymaterialId = row.getLong("entrymaterial_id");
				long entryauxproperty = row.getLong("entryauxproperty");
				// Example key: material 1001 with auxiliary property 0 gives "1001_0", matching
				// buildMap's keys.
				String keyString = buildKeyString(entrymaterialId, entryauxproperty);
				List<Map<String, Object>> newChildList = childDataMap.get(keyString);
				if (newChildList == null) {
					newChildList = new ArrayList<Map<String, Object>>(16);
				}
				List<Map<String, Object>> retList =
						filterChildBom(row, newChildList, bomExpandMap, childAuxBomList, replaceNo, wbsId,
								enableVersionIds);
				retChildList.addAll(retList);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			childDataSet.close();
		}
		// Rules are loaded for the child BOM headers found at this level only.
		List<Map<String, Object>> bomRuleEntryList = this.getBomRuleEntry(childBomIdSet);// 选择的物料特征值
		Map<Long, Set<Long>> enrtyMap = this.getEntryRuleIds(bomRuleEntryList);
		List<Map<String, Object>> bomRuleList = this.getRuleList(bomRuleEntryList);
		Map<Long, Set<String>> entryRuleMap = this.getEntryformula(enrtyMap, bomRuleList, "2");
		Map<Long, Set<String>> oprRuleMap = this.getEntryformula(enrtyMap, bomRuleList, "3");
		for (int i = 0; i < retChildList.size(); i++) {
			final Map<String, Object> superBomEntry = retChildList.get(i);
			Object rawValue = superBomEntry.get("entryid");
			long entryid = rawValue instanceof Long ? (Long) rawValue : Long.parseLong(rawValue.toString());
			String entryType = String.valueOf(superBomEntry.get("entrytype"));
			// 父级的LongMaterialIds
			String parentLongMaterialIds = superBomEntry.get("longmaterialids").toString();
			final boolean isSelected = isEntryChecked(entryRuleMap, entryid, varValues);
			if (!isSelected) {
				continue;
			}
			JSONObject opFieldObj = getFormulaVal(oprRuleMap, entryid, varValues);
			boolean isSetVal = setFieldVal(superBomEntry, opFieldObj);
			if (isSetVal == false) {
				continue;
			}

			if ("B".equals(entryType)) {
				List<Map<String, Object>> newSuperBomEntry =
						featureTypeToMaterial(superBomEntry, newFeatureDefAndValueColls, newfeatureDefs,
								parentLongMaterialIds);
				retChildBomList.addAll(newSuperBomEntry);
			} else {
				retChildBomList.add(superBomEntry);
			}
		}
		if (isNeedProRoute) {
			// Configuration code 0 is used below the first level, so routes here ignore the head
			// configuration code.
			Map<String, Map<String, Object>> proVerMap = this.getRouteDataFromProVer(retChildBomList, proOrgId, 0L);
			Map<String, Map<String, Object>> routeMap =
					this.getRouteDataFromRoute(retChildBomList, proOrgId, proVerMap, 0L);
			retChildBomList = this.routeIdSet(retChildBomList, proVerMap, routeMap, 0L, proOrgId);
		}
		if ("model_pom".equals(model)) {
			retChildBomList = WorkStationSplitBusiness.splitWorkStation(retChildBomList, workCenterSet, workStationMap,
					num, num);
		}
		if ((retChildBomList != null) && (!retChildBomList.isEmpty())) {
			// unionDataChild appends each row to the shared builder. It also returns a separate
			// builder holding only this level, which becomes the parent set of the recursive call.
			DataSetBuilder curbuilder = unionDataChild(retChildBomList, rowMeta, builder);
			// 下层子BOM分录
			DataSet childBomSet = curbuilder.build();
			// Recursion depth equals BOM depth. childBomSet is closed once the lower levels have
			// been appended.
			try {
				builder = this.expandChildBom(childBomSet, builder, newfeatureDefs, newFeatureDefAndValueColls,
						varValues, bomIdStr, bomExpandMap, purchaseExpand, commomFilter, proOrgId, headConfigcode,
						replaceNo, wbsId);
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw e;
			} finally {
				childBomSet.close();
			}
			return builder;

		}
		return builder;
	}

	/**
	 * 从生产版本获取工艺路线
	 * 
	 * @param childMapList
	 * @return
	 */
	public Map<String, Map<String, Object>> getRouteDataFromProVer(List<Map<String, Object>> childMapList, // 子项分录数据
			long prodOrg, // 生产组织
			Long headConfigcode) {
		// Builds, per material manufacturing info and organization, the process route of the most
		// recently audited production version.
		Map<String, Map<String, Object>> retProVerMap = new HashMap<String, Map<String, Object>>();
		if (childMapList == null || childMapList.isEmpty()) {
			return retProVerMap;
		}
		QFilter orgFilter = new QFilter("createorg", "=", prodOrg);
		Set<Long> matIds = new HashSet<Long>(childMapList.size());
		for (int i = 0; i < childMapList.size(); i++) {
			Map<String, Object> childMap = childMapList.get(i);
			Object entryMatInfoObj = childMap.get("entrymaterial");
			// A missing entrymaterial becomes 0 and is still added to the filter set.
			long matId = entryMatInfoObj == null ? 0 : (entryMatInfoObj instanceof Long
					? (Long) entryMatInfoObj
					: Long.parseLong(entryMatInfoObj.toString()));
			matIds.add(matId);
		}
		QFilter matFilter = new QFilter("material", "in", matIds);
		QFilter statusFilter = new QFilter("status", "in", "C");
		QFilter enableFilter = new QFilter("enable", "in", "1");
		String fields = "id,material,createorg,processroute,audittime";
		try (DataSet proVerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_manuversion", fields,
				new QFilter[] { orgFilter, matFilter, statusFilter, enableFilter }, "");) {
			while (proVerSet.hasNext()) {
				Row row = proVerSet.next();
				long matId = row.getLong("material");
				long createOrgId = row.getLong("createorg");
				long routeId = row.getLong("processroute");
				final Date auditTime = row.getDate("audittime");
				// The key concatenates the ids with no separator, for example material 12 and org
				// 3 give "123".
				String dataKey = matId + "" + createOrgId;
				Map<String, Object> routeIdMap = retProVerMap.get(dataKey);
				// 取最新的版本
				if (routeIdMap == null) {
					routeIdMap = new HashMap<String, Object>();
					routeIdMap.put("routeId", routeId);
					routeIdMap.put("auditTime", auditTime);
				} else {
					final Date existDate = (Date) routeIdMap.get("auditTime");
					// A later audit time replaces the stored route. If the stored time is null,
					// the first route is kept.
					if (existDate != null && auditTime.after(existDate)) {
						routeIdMap.put("routeId", routeId);
						routeIdMap.put("auditTime", auditTime);
					}
				}
				retProVerMap.put(dataKey, routeIdMap);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
		return retProVerMap;
	}

	/**
	 * 从工艺路线获取工艺路线
	 * 
	 * @param childMapList
	 * @return
	 */
	public Map<String, Map<String, Object>> getRouteDataFromRoute(List<Map<String, Object>> childMapList, // 子项分录数据
			long prodOrg, // 生产组织
			Map<String, Map<String, Object>> proVerMap, Long configCode) {
		// Builds the latest-audited pdm_route id, keyed by material, organization and
		// configuration code concatenated.
		Map<String, Map<String, Object>> retRouteMap = new HashMap<String, Map<String, Object>>(10);
		if (childMapList == null || childMapList.isEmpty()) {
			return retRouteMap;
		}
		QFilter orgFilter = new QFilter("createorg", "=", prodOrg);
		Set<Long> matIds = new HashSet<Long>(100);
		for (int i = 0; i < childMapList.size(); i++) {
			Map<String, Object> childMap = childMapList.get(i);
			Object entryMatInfoObj = childMap.get("entrymaterial_id");
			long matId = entryMatInfoObj == null ? 0 : (entryMatInfoObj instanceof Long
					? (Long) entryMatInfoObj
					: Long.parseLong(entryMatInfoObj.toString()));
			Object entryMatMftInfoObj = childMap.get("entrymaterial");
			long matMftId = entryMatMftInfoObj == null ? 0 : (entryMatMftInfoObj instanceof Long
					? (Long) entryMatMftInfoObj
					: Long.parseLong(entryMatMftInfoObj.toString()));
			String matInfoDataKey = matMftId + "" + prodOrg + configCode;
			// A material is queried when proVerMap is null or has no entry under the key matMftId
			// + prodOrg + configCode.
			if(proVerMap == null||proVerMap.get(matInfoDataKey) == null) {
				matIds.add(matId);
			}
		}
		QFilter matFilter = new QFilter("material", "in", matIds);
		QFilter statusFilter = new QFilter("status", "in", "C");
		QFilter enableFilter = new QFilter("enable", "in", "1");
		DataSet routeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_route",
				"id,material,createorg,configcode,audittime",
				new QFilter[] { orgFilter, matFilter, statusFilter, enableFilter }, "");
		try {
			while (routeSet.hasNext()) {
				Row row = routeSet.next();
				long matId = row.getLong("material");
				long createOrgId = row.getLong("createorg");
				long configcodeId = row.getLong("configcode");
				long routeId = row.getLong("id");
				final Date auditTime = row.getDate("audittime");
				// Example: material 5, org 7, config code 9 gives key "579". Routes with config
				// code 0 end in "0".
				String dataKey = matId + "" + createOrgId + configcodeId;
				Map<String, Object> routeIdMap = retRouteMap.get(dataKey);
				// 取最新的版本
				if (routeIdMap == null) {
					routeIdMap = new HashMap<String, Object>();
					routeIdMap.put("routeId", routeId);
					routeIdMap.put("auditTime", auditTime);
				}
				final Date existDate = (Date) routeIdMap.get("auditTime");
				if (auditTime.after(existDate)) {
					routeIdMap.put("routeId", routeId);
					routeIdMap.put("auditTime", auditTime);
				}
				retRouteMap.put(dataKey, routeIdMap);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		} finally {
			routeSet.close();
		}
		return retRouteMap;
	}

	/**
	 * Assigns each row a routeId. The production-version route, keyed by manufacturing info and
	 * org, is tried first, then the pdm_route map keyed by material, org and configuration code.
	 * The value is written as a string, "0" when nothing is found.
	 */
	public List<Map<String, Object>> routeIdSet(List<Map<String, Object>> childMapList, // 子项分录数据
			Map<String, Map<String, Object>> proVerMap, Map<String, Map<String, Object>> routeMap, // 物料对应工艺路线的key：value
			Long configCode, long prodOrg) {
		if (childMapList == null || childMapList.isEmpty()) {
			return childMapList;
		}
		List<Map<String, Object>> retMapList = new ArrayList<Map<String, Object>>(childMapList.size());
		for (int i = 0; i < childMapList.size(); i++) {
			Map<String, Object> childObjMap = childMapList.get(i);
			// 生产版本工艺路线优先
			Object matInfoObj = childObjMap.get("entrymaterial");
			Object matObj = childObjMap.get("entrymaterial_id");
			String matId = matObj == null ? "" : matObj.toString();
			String matInfoId = matInfoObj == null ? "" : matInfoObj.toString();
			String matDataKey = matId + "" + prodOrg + configCode;
			String matInfoDataKey = matInfoId + "" + prodOrg;
			Map<String, Object> verMap = proVerMap.get(matInfoDataKey);
			long routeId = 0;
			if (verMap == null) {
				verMap = routeMap.get(matDataKey);
			}
			if (verMap != null) {
				Object routeObj = verMap.get("routeId");
				routeId = routeObj == null ? 0
						: (routeObj instanceof Long ? (Long) routeObj : Long.parseLong(routeObj.toString()));
			}
			// 按配置编码获取不到时取配置编码为0的工艺路线
			if (routeId == 0 && configCode != 0) {
				matDataKey = matId + "" + prodOrg + "0";
				matInfoDataKey = matInfoId + "" + prodOrg;
				verMap = proVerMap.get(matInfoDataKey);
				if (verMap == null) {
					verMap = routeMap.get(matDataKey);
				}
				if (verMap != null) {
					Object routeObj = verMap.get("routeId");
					routeId = routeObj == null ? 0
							: (routeObj instanceof Long ? (Long) routeObj : Long.parseLong(routeObj.toString()));
				}
			}
			childObjMap.put("routeId", String.valueOf(routeId));
			retMapList.add(childObjMap);
		}
		return retMapList;
	}

	/**
	 * Copies each map into an array in rowMeta field order, with absent keys becoming null. Each
	 * row is appended to both the shared builder and a fresh builder for this batch.
	 */
	public DataSetBuilder unionDataChild(List<Map<String, Object>> childList, RowMeta rowMeta,
			DataSetBuilder builder) {
		// 组装DataSet
		Algo algo = Algo.create(this.getClass().getName());
		DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);

		if (!childList.isEmpty()) {
			String[] names = rowMeta.getFieldNames();
			for (int i = 0; i < childList.size(); i++) {
				Map<String, Object> map = childList.get(i);
				// Sized by names.length, so every row has the width of the row meta.
				Object[] objArray = new Object[names.length];
				for (int k = 0; k < names.length; k++) {
					String fiedName = names[k];
					Object value = map.get(fiedName);
					objArray[k] = value;
				}
				builder.append(objArray);
				curbuilder.append(objArray);
			}
		}
		return curbuilder;
	}

	/**
	 * 筛选下层物料
	 * 
	 * @param row
	 * @param childBomList
	 * @param bomExpandMap
	 * @param childAuxBomList
	 * @return
	 */
	public List<Map<String, Object>> filterChildBom(Row row, // 父层BOM
			List<Map<String, Object>> childBomList, // 子BOM用量信息
			Map<String, TreeMap<Integer, Object>> bomExpandMap, // BOM展开配置数据
			List<Map<String, Object>> childAuxBomList, // 辅助品BOM
			long replaceNo, // 替代组
			long wbsId, Set<Long> enableVersionIds) { // WBS
		// Picks, for one parent row, the child BOM rows of its material, auxiliary property and
		// priority BOM type. It computes each row's tree id, sequence, quantity and paths, then
		// applies WBS, version, replacement-number and replacement-group filters. Matching
		// auxiliary items are appended at the end.
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>();
		if (row == null || childBomList == null || childBomList.isEmpty()) {
			return retList;
		}
		long entryMatId = row.getLong("entrymaterial_id");
		long entryversion = row.getLong("entryversion"); // 物料版本
		long entryAuxp = row.getLong("entryauxproperty");
		String configproperties = row.getString("configproperties");
		String id = row.getString("id"); // 树节点的层级id
		BigDecimal entryqty = row.getBigDecimal("entryqty"); // 父层用量
		String entrySeq = row.getString("entryseq"); // 父分录顺序号
		String longnumber = row.getString("longnumber");
		String longMaterialIds = row.getString("longmaterialids"); // 父级的LongMaterialIds
		String entryqtytype = row.getString("entryqtytype");
		String childPurpose = "B";
		// configproperties "1" or empty means purpose "A". Anything else, null included, means
		// "B". This purpose steers the priority BOM type choice.
		if ("1".equals(configproperties) || "".equals(configproperties)) {
			childPurpose = "A";
		}
		boolean isFilterByWbs = false;
		boolean isFilterByReplace = false;
		if (wbsId != 0) {
			childBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(childBomList, bomExpandMap, wbsId, "");
			isFilterByWbs = true;
		}
		if (replaceNo != 0) {
			childBomList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(childBomList, bomExpandMap,
					replaceNo, "");
			isFilterByReplace = true;
		}
		// Only child rows of this single chosen BOM type are kept in the loop below.
		long entryBomTypeId = BOMExpandConfigBusiness.getPriorityBomType(childBomList, entryMatId, entryAuxp, 0L,
				bomExpandMap, childPurpose, "");
		String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(bomExpandMap);
		java.util.Date searchDate = dateTime;
		Set<Map<String, Object>> retAuxBomList = new HashSet<Map<String, Object>>(64);
		int auxSeq = 0;
		int size = childBomList.size();
		ORM orm = ORM.create();
		// One id per candidate row, taken by index i, so rejected rows leave their ids unused.
		long[] pks = orm.genLongIds("pdm_mftbom", size);
		Set<Long> bomVserionIdSet = new HashSet<Long>(size);
		for (int i = 0; i < size; i++) {
			final Map<String, Object> childBomMap = childBomList.get(i);
			final java.util.Date entryinvaliddate = (java.util.Date) childBomMap.get("entryinvaliddate");
			final java.util.Date entryvaliddate = (java.util.Date) childBomMap.get("entryvaliddate");
			if (this.dateTime != null && (dateTime.before(entryvaliddate) || dateTime.after(entryinvaliddate))) {
				// 不在生效范围内直接跳过
				continue;
			}
			long childMatId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pmaterial"));// 子项物料id
			long childVerId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pversion")); // 子项物料版本
			long childAuxp = BOMExpandConfigBusiness.getLongValue(childBomMap.get("pauxproperty"));// 子项物料辅助属性
			long childTypeId = BOMExpandConfigBusiness.getLongValue(childBomMap.get("type"));// 子项物料用途
			String childqtytype = String.valueOf(childBomMap.get("entryqtytype"));
			BigDecimal childqtydenominator = (BigDecimal) childBomMap.get("entryqtydenominator");// 用量单位基数 （分母）
			BigDecimal childqtynumerator = (BigDecimal) childBomMap.get("entryqtynumerator");// 基本数量（分子
			String childSeq = String.valueOf(childBomMap.get("entryseq"));
			String entryStrId = String.valueOf(childBomMap.get("entryStrId"));
			boolean isOne = childqtydenominator.compareTo(BigDecimal.ONE) == 0;
			// The real quantity is derived from the parent quantity, numerator and denominator
			// through MMCUtils.multiplyAndDivide.
			BigDecimal childQty = MMCUtils.multiplyAndDivide(entryqty, childqtynumerator, childqtydenominator);// 子项的真实用量
			String entryQtyStr = childQty.toPlainString();
			int pointIndex = entryQtyStr.indexOf(".");
			// A decimal point beyond index 13 means more than 13 integer digits, which raises
			// KDBizException naming the BOM number. Example: "12345678901234.5" has its point at
			// index 14.
			if (pointIndex > 13) {
				String number = (String) childBomMap.get("number");
				throw new KDBizException(String.format(ResManager.loadKDString("BOM在“%s”处，数值大于“9999999999999”，请修改",
						"ParseFeatureListToMatListBusiness_1", "mmc-fmm-formplugin", new Object[0]), number));
			}
			// For quantity type "B", the quantity ignores the parent and is numerator over
			// denominator.
			if ("B".equals(childqtytype)) {// 标准BOM
				childQty = MMCUtils.divide(childqtynumerator, childqtydenominator);
			}
			// Example: parent "1.3" and child seq "2" give "1.3.2".
			childSeq = entrySeq + "." + childSeq;

			// A child BOM must belong to the parent's material, auxiliary property and chosen BOM
			// type.
			if (entryMatId == childMatId && entryAuxp == childAuxp && entryBomTypeId == childTypeId) {
				String seq = String.valueOf(childBomMap.get("entryseq"));
				// auxSeq tracks the highest child seq, so auxiliary items are numbered after the
				// real children. The seq must be an integer string.
				int tmpAuxSeq = Integer.parseInt(seq);
				if (auxSeq < tmpAuxSeq) {
					auxSeq = tmpAuxSeq;
				}
				// The row is copied because the same grouped row may serve several parent rows
				// with the same material.
				Map<String, Object> copyChildBomMap = MMCUtils.mapCopy(childBomMap);
				String treeNodeId = String.valueOf(pks[i]);
				copyChildBomMap.put("pid", id);
				copyChildBomMap.put("id", treeNodeId);
				copyChildBomMap.put("entryqty", childQty);
				copyChildBomMap.put("entryseq", childSeq);
				// entryStrId is "-" plus the entry id, so for example "101" plus "-205" gives path
				// "101-205".
				copyChildBomMap.put("longnumber", longnumber + entryStrId);
				copyChildBomMap.put("parentqty", entryqty);// 父级用量
				copyChildBomMap.put("parentfxd", entryqtytype);// 父级取值方式
				Long entryMaterialId = PlatformUtils.getLongValue(copyChildBomMap, "entrymaterial_id");
				if (PlatformUtils.isNullLong(entryMaterialId)) {
					copyChildBomMap.put("longmaterialids", longMaterialIds);
				} else {
					// Material paths are joined with "%", for example "10%20" plus material 30
					// gives "10%20%30".
					String currentLongMaterialIds = longMaterialIds + "%" + entryMaterialId;
					copyChildBomMap.put("longmaterialids", currentLongMaterialIds);
				}
				List<Map<String, Object>> auxBomList = filterMatAuxBom(childAuxBomList, childMatId, longnumber);
				retAuxBomList.addAll(auxBomList);
				retList.add(copyChildBomMap);
				bomVserionIdSet.add(childVerId);
			}
		}
		if (!isFilterByWbs) {
			retList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retList, bomExpandMap, wbsId, "");
		}
		// Under version config "B", the latest version among the candidates is chosen. Otherwise
		// the parent's entryversion is used. If the chosen version is non-zero and not enabled at
		// dateTime, every candidate is dropped.
		long verId = entryversion;
		if ("B".equals(verConfig)) {
			verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retList, searchDate, "", enableVersionIds);
			if (verId != 0 && !enableVersionIds.contains(verId)) {// 版本生效日期后版本是无效的
				retList.clear();
			}
			int bomVserionIdSize = bomVserionIdSet.size();
			// versionFilter runs only when the candidates carry several versions or a single
			// version different from the target.
			if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))) {// 多个版本或唯一版本与目标版本不同时过滤
				retList = BOMVersionFilterBusiness.versionFilter(retList, verId, searchDate, "");
			}
		} else {
			if (verId != 0 && !enableVersionIds.contains(verId)) {// 版本生效日期后版本是无效的
				retList.clear();
			}
			int bomVserionIdSize = bomVserionIdSet.size();
			if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !bomVserionIdSet.contains(verId))) {// 多个版本或唯一版本与目标版本不同时过滤
				retList = BOMVersionFilterBusiness.versionFilter(retList, verId, searchDate, "");
			}
		}
		// 物料替代组过滤
		if (!isFilterByReplace) {
			retList = BOMExpandConfigBusiness.replaceNoFilter(retList, bomExpandMap, replaceNo);
		}
		retList = BOMExpandConfigBusiness.replaceGroupFilter(retList, searchDate, "");
		// The auxiliary items sit in a HashSet, so identical copies collapse. They are numbered
		// after auxSeq under this parent.
		List<Map<String, Object>> auxBomList = setAuxBom(retAuxBomList, auxSeq, // 添加辅助品
				entryqty, id, entrySeq);
		retList.addAll(auxBomList);
		return retList;
	}

	/**
	 * Finishes auxiliary rows in place. Each gets a tree id, a sequence continuing after index, a
	 * quantity and the parent id. It is marked isauxbom "1" so expandChildBom does not expand it.
	 * Numbers follow the set's iteration order.
	 */
	private List<Map<String, Object>> setAuxBom(Set<Map<String, Object>> retAuxBomList, // 辅助品BOM
			int index, // 子项原始序号
			BigDecimal pEntryQty, // 父层用量
			String pId, // 父id层级id
			String pSeq // 父seq序号
	) {
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(retAuxBomList.size());
		if (retAuxBomList.isEmpty()) {
			return retList;
		}
		int i = 0;
		ORM orm = ORM.create();
		long[] pks = orm.genLongIds("pdm_mftbom", retAuxBomList.size());
		for (Map<String, Object> auxBomMap : retAuxBomList) {
			String treeNodeId = String.valueOf(pks[i]);
			BigDecimal childqtydenominator = (BigDecimal) auxBomMap.get("entryqtydenominator");// 用量单位基数
																								// （分母）
			BigDecimal childqtynumerator = (BigDecimal) auxBomMap.get("entryqtynumerator");// 基本数量（分子
			String childqtytype = String.valueOf(auxBomMap.get("entryqtytype"));
			BigDecimal childQty = MMCUtils.multiplyAndDivide(pEntryQty, childqtynumerator, childqtydenominator);// 子项的真实用量
			if ("B".equals(childqtytype)) {// 标准BOM
				childQty = MMCUtils.divide(childqtynumerator, childqtydenominator);
			}
			// Example: pSeq "1.2" and index 3 give "1.2.4", then "1.2.5".
			String auxSeq = pSeq + "." + (index + (i + 1));
			auxBomMap.put("entryseq", auxSeq);
			auxBomMap.put("entryqty", childQty);
			auxBomMap.put("parentqty", pEntryQty);// 父级用量
			auxBomMap.put("pid", pId);// 父id层级id
			auxBomMap.put("id", treeNodeId);
			auxBomMap.put("isauxbom", "1");
			auxBomMap.put("longmaterialids", "");// 辅助品不存在对应关系

			retList.add(auxBomMap);
			i++;
		}
		return retList;
	}

	/**
	 * 筛选物料的辅助品BOM
	 * 
	 * @param childAuxBomList
	 * @param childProMatId
	 * @param longnumber
	 * @return
	 */
	private List<Map<String, Object>> filterMatAuxBom(List<Map<String, Object>> childAuxBomList, long childProMatId,
			String longnumber) {
		// Copies the auxiliary rows whose BOM material equals the child material. Each copy's
		// longnumber is prefixed with the parent row's longnumber.
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(64);
		if ((childAuxBomList != null) && (!childAuxBomList.isEmpty())) {
			for (int i = 0; i < childAuxBomList.size(); i++) {
				Map<String, Object> childAuxBomMap = childAuxBomList.get(i);
				Object rawValue = childAuxBomMap.get("pmaterial");
				long childAuxBomMatId = rawValue instanceof Long ? (Long) rawValue : Long.parseLong(rawValue.toString());
				if (childProMatId == childAuxBomMatId) {
					Map<String, Object> copyChildBomMap = MMCUtils.mapCopy(childAuxBomMap);
					String entryStrId = String.valueOf(childAuxBomMap.get("entryStrId"));
					copyChildBomMap.put("longnumber", longnumber + entryStrId);
					retList.add(copyChildBomMap);
				}
			}
		}
		return retList;
	}

	/**
	 * 计算是否选中，无校验公式时默认选中
	 * 
	 * @param entryRuleMap
	 * @param entryid
	 * @param varValues
	 * @return
	 */
	private boolean isEntryChecked(Map<Long, Set<String>> entryRuleMap, long entryid,
			Map<String, List<Object>> varValues) {
		// An entry with no selection formula is selected. With formulas, only a Boolean true
		// result from the type "2" run selects it, and null or any other result rejects it.
		boolean isSelected = false;
		if ((entryRuleMap == null || entryRuleMap.isEmpty())) {
			isSelected = true;
		} else {
			Set<String> entryFormula = entryRuleMap.get(entryid);
			if ((entryFormula == null || entryFormula.isEmpty())) {
				isSelected = true;
			} else {
				Object runFormulaRet =
						PDMFormulaRunBusiness.getInstance().runFormula("2", entryFormula, varValues);
				if (runFormulaRet instanceof Boolean && (Boolean) runFormulaRet) {
					isSelected = true;
				} else {
					isSelected = false;
				}
			}
		}
		return isSelected;
	}

	/**
	 * 计算分录运算公式的取值
	 * 
	 * @param entryRuleMap
	 * @param entryId
	 * @param varValues
	 */
	private JSONObject getFormulaVal(Map<Long, Set<String>> entryRuleMap, long entryId,
			Map<String, List<Object>> varValues) {
		// Returns null when the entry has no type "3" formula. Otherwise the formula result is
		// cast to a JSONObject that setFieldVal reads as feature number to value.
		if ((entryRuleMap == null || entryRuleMap.isEmpty())) {
			return null;
		}
		Set<String> entryFormula = entryRuleMap.get(entryId);
		if (entryFormula == null || entryFormula.isEmpty()) {
			return null;
		}
		JSONObject retObj =
				(JSONObject) PDMFormulaRunBusiness.getInstance().runFormula("3", entryFormula, varValues);
		return retObj;
	}

	/**
	 * Raw SQL joins BOM entries to their characteristic-rule entries for the given BOM headers.
	 * The consumers read the columns under the upper-case keys "ENTRYID" and "CHARARULENO".
	 */
	private List<Map<String, Object>> getBomRuleEntry(Set<Long> bomIdSet) {
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" B.FEntryId entryid ");
		sb.append(",C.fchararuleid chararuleno ");
		sb.append(" from t_pdm_mftbomentry B ");
		sb.append(" inner join t_pdm_superbomchrulentry C ON C.FEntryId=B.FEntryId ");
		sb.append(" where  ");
		sb.appendIn(" B.fid", bomIdSet.toArray());
		DataSet entryDataSet = DB.queryDataSet(ParseFeatureListToMatListBusiness.class.getName(), scmDBRoute, sb);
		return MMCUtils.parseToList(entryDataSet);
	}

	/**
	 * Loads id, type and formula for each distinct non-zero rule id referenced by the rule
	 * entries.
	 */
	private List<Map<String, Object>> getRuleList(List<Map<String, Object>> ruleEntryList) {
		List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(128);
		Set<Long> ruleIdSet = new HashSet<Long>(64);

		if (ruleEntryList == null || ruleEntryList.isEmpty()) {
			return retList;
		}
		for (int i = 0; i < ruleEntryList.size(); i++) {
			Map<String, Object> ruleMap = ruleEntryList.get(i);
			Object ruleObj = ruleMap.get("CHARARULENO");
			long ruleId = ruleObj == null ? 0
					: (ruleObj instanceof Long ? (Long) ruleObj : Long.parseLong(ruleObj.toString()));
			if (ruleId == 0) {
				continue;
			}
			ruleIdSet.add(ruleId);
		}
		if (ruleIdSet.isEmpty()) {
			return retList;
		}
		QFilter filter = new QFilter("id", "in", ruleIdSet);
		DataSet ruleDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_chararule",
				"id,type,formula", new QFilter[] { filter }, null);
		return MMCUtils.parseToList(ruleDataSet);
	}

	/**
	 * Builds entry id to rule ids. Rule id 0 is skipped, and a null entry id becomes 0.
	 */
	private Map<Long, Set<Long>> getEntryRuleIds(List<Map<String, Object>> ruleEntryList) {
		Map<Long, Set<Long>> enrtyMap = new HashMap<Long, Set<Long>>(64);
		if (ruleEntryList == null || ruleEntryList.isEmpty()) {
			return enrtyMap;
		}
		for (int i = 0; i < ruleEntryList.size(); i++) {
			Map<String, Object> ruleMap = ruleEntryList.get(i);
			Object entryObj = ruleMap.get("ENTRYID");
			Object ruleObj = ruleMap.get("CHARARULENO");
			long ruleId = ruleObj == null ? 0
					: (ruleObj instanceof Long ? (Long) ruleObj : Long.parseLong(ruleObj.toString()));
			long entryId = entryObj == null ? 0
					: (entryObj instanceof Long ? (Long) entryObj : Long.parseLong(entryObj.toString()));
			if (ruleId == 0) {
				continue;
			}
			Set<Long> ruleSet = enrtyMap.get(entryId);
			if ((ruleSet == null)) {
				ruleSet = new HashSet<Long>(64);
			}
			ruleSet.add(ruleId);
			enrtyMap.put(entryId, ruleSet);
		}
		return enrtyMap;
	}

	/**
	 * For each rule of the requested type, adds its formula text to every entry that references
	 * it. Rules with an empty or different type are skipped. Example: type "2" rule 7 with formula
	 * F, used by entries 11 and 12, puts F in both entries' sets.
	 */
	private Map<Long, Set<String>> getEntryformula(Map<Long, Set<Long>> enrtyMap, List<Map<String, Object>> ruleList,
			String formulaType) {
		Map<Long, Set<String>> entryRuleMap = new HashMap<Long, Set<String>>(100);
		Set<Map.Entry<Long, Set<Long>>> entrySet = enrtyMap.entrySet();

		for (int i = 0; i < ruleList.size(); i++) {
			Map<String, Object> ruleData = ruleList.get(i);
			Object ruleIdObj = ruleData.get("id");
			Object formulaObj = ruleData.get("formula");
			Object typeObj = ruleData.get("type");
			long ruleId = ruleIdObj == null ? 0
					: (ruleIdObj instanceof Long ? (Long) ruleIdObj : Long.parseLong(ruleIdObj.toString()));
			String formula = formulaObj == null ? "" : formulaObj.toString();
			String type = typeObj == null ? "" : typeObj.toString();
			if ((type != null && !"".equals(type)) && !type.equals(formulaType)) {
				continue;
			}
			if (formulaType == null || type == null || "".equals(formulaType) || "".equals(type)) {
				continue;
			}
			for (Map.Entry<Long, Set<Long>> mapEntry : entrySet) {
				long entryId = mapEntry.getKey();
				Set<Long> ruleSet = mapEntry.getValue();
				if (!ruleSet.contains(ruleId)) {
					continue;
				}
				Set<String> formulaSet = entryRuleMap.get(entryId);
				if ((formulaSet == null)) {
					formulaSet = new HashSet<String>(64);
				}
				formulaSet.add(formula);
				entryRuleMap.put(entryId, formulaSet);
			}
		}
		return entryRuleMap;
	}

	private boolean isRepeatBom(Row row) {
		boolean retFlag = false;
		long entryId = row.getLong("entryid");
		String longnumber = row.getString("longnumber");
		String lastEntryId = String.valueOf(entryId);
		// A loop is assumed when the entry id text first occurs before its last occurrence in
		// longnumber.
		int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
		if ((longnumber.indexOf(lastEntryId) < lastEntryIndex)) {
			QFilter filter = new QFilter("id", "=", row.getLong("pmaterial"));
			try (DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet(
					"BomFowordSearchReportTreePlugin", "bd_material", "id,number",
					new QFilter[] { filter }, null);) {
				// The material number is looked up only for the error message. With no material
				// row found, the method returns false.
				if (materialMtfDataSet.hasNext()) {
					final Row tmpRow = materialMtfDataSet.next();
					String number = tmpRow.getString("number");
					throw new KDBizException(String.format(ResManager.loadKDString("BOM在“%s”处出现死循环。",
							"ParseFeatureListToMatListBusiness_0", "mmc-fmm-formplugin", new Object[0]), number));
				}
			} catch (Exception e) {
				logger.error(e.toString());
				throw e;
			}
		}
		return retFlag;
	}

	/**
	 * The outer map keys are ignored. The feature number comes from "featuredefnum", or
	 * "featureNum" when that is absent, with a missing number becoming "". Every entry value is
	 * stored as a string, and duplicates are kept.
	 */
	private Map<String, List<Object>> ormDefNumAndFeeatureVal(List<Map<String, Object>> newfeatureDefs,
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls) {
		Map<String, List<Object>> varValues = new HashMap<String, List<Object>>(4);
		if (newFeatureDefAndValueColls == null) {
			return varValues;
		}
		Set<Map.Entry<String, List<Map<String, Object>>>> defAndValueSet =
				newFeatureDefAndValueColls.entrySet();
		for (Map.Entry<String, List<Map<String, Object>>> defAndValue : defAndValueSet) {
			List<Map<String, Object>> valList = defAndValue.getValue();
			if (valList == null || valList.isEmpty()) {
				continue;
			}
			for (int i = 0; i < valList.size(); i++) {
				Map<String, Object> valEntry = valList.get(i);
				Object featureDefNumObj = valEntry.get("featuredefnum");
				if (featureDefNumObj == null) {
					featureDefNumObj = valEntry.get("featureNum");
				}
				String featureDefNum = featureDefNumObj == null ? "" : featureDefNumObj.toString();
				Object featureValObj = valEntry.get("entryvalue");
				String value = featureValObj == null ? "" : featureValObj.toString();
				List<Object> retList = varValues.get(featureDefNum);
				if (retList == null) {
					retList = new ArrayList<Object>();
				}
				retList.add(String.valueOf(value));
				varValues.put(featureDefNum, retList);
			}
		}
		return varValues;
	}

	/**
	 * 将特征类型分录转换为物料分录：<br>
	 * 1.按分录的特征类型查询已审核启用的配置方案<br>
	 * 2.配置方案的特征值全部包含在已选特征值中时，取该方案的物料生成新的分录<br>
	 *
	 * @param superBomEntry              特征类型分录
	 * @param newFeatureDefAndValueColls 特征定义和特征定义对应的值
	 * @param newfeatureDefs             特征定义表数据
	 * @param parentLongMaterialIds      父级的LongMaterialIds
	 * @return
	 */
	public List<Map<String, Object>> featureTypeToMaterial(Map<String, Object> superBomEntry,
			Map<String, List<Map<String, Object>>> newFeatureDefAndValueColls, List<Map<String, Object>> newfeatureDefs,
			String parentLongMaterialIds) {
		// Turns a feature-type entry into one material row per matching configuration scheme. A
		// scheme matches when every one of its (feature id, value) pairs was selected. Each copy
		// gets the scheme's material, a new material path and a new tree id, and its material and
		// the entry unit are recorded.
		List<Map<String, Object>> matList = new ArrayList<Map<String, Object>>(16);
		if ((newFeatureDefAndValueColls != null) && (newfeatureDefs != null)) {
			String pkVal = String.valueOf(superBomEntry.get("featuretype"));
			long entryunit = superBomEntry.get("entryunit") == null ? 0
					: Long.parseLong(superBomEntry.get("entryunit").toString());
			if (entryunit != 0) {
				featureUnitSet.add(entryunit);
			}
			QFilter filter = null;
			Set<Map.Entry<String, List<Map<String, Object>>>> valueSet =
					newFeatureDefAndValueColls.entrySet();
			QFilter featureTypeFilter = new QFilter("featureinfo.featuretype", "=", Long.valueOf(pkVal));
			QFilter enableFilter = new QFilter("enable", "=", "1");
			QFilter status = new QFilter("status", "=", "C");
			Set<String> ppSet = new HashSet<String>(64);
			ORM orm = ORM.create();
			for (Map.Entry<String, List<Map<String, Object>>> featureVal : valueSet) {
				String featureDef = featureVal.getKey();
				List<Map<String, Object>> featureValCol = featureVal.getValue();
				if (featureValCol == null) {
					continue;
				}
				for (int i = 0; i < featureValCol.size(); i++) {
					Map<String, Object> featureConfigVal = featureValCol.get(i);
					Object entryValueObj = featureConfigVal.get("entryvalue");
					String entryvalue = entryValueObj == null ? "" : entryValueObj.toString();
					// Selected pairs are keyed as "featureDefId_value", for example "501_Red".
					ppSet.add(featureDef + "_" + entryvalue);
				}
			}
			filter = featureTypeFilter.and(status).and(enableFilter);
			Map<Long, Set<JSONObject>> schemeMap = getConfigSchemeMap(filter);
			Set<Map.Entry<Long, Set<JSONObject>>> entrySet = schemeMap.entrySet();
			for (Map.Entry<Long, Set<JSONObject>> entry : entrySet) {
				long matId = 0;
				boolean isFormat = false;
				Set<JSONObject> schemeFeatureSet = entry.getValue();
				// Example: with "501_Red" and "502_L" selected, a scheme holding (501, Red) and
				// (502, L) matches, while one holding (502, XL) does not.
				for (JSONObject entryVal : schemeFeatureSet) {
					String featureid = entryVal.getString("featureid");
					String featurevalue = entryVal.getString("featurevalue");
					if (!ppSet.contains(featureid + "_" + featurevalue)) {
						isFormat = false;
						break;
					} else {
						matId = entryVal.getLong("matId");
						isFormat = true;
					}
				}
				if (isFormat) {
					Map<String, Object> newSuperbomEntryMap = MMCUtils.mapCopy(superBomEntry);
					newSuperbomEntryMap.put("entrymaterial_id", matId);
					newSuperbomEntryMap.put("longmaterialids",
							WorkStationSplitBusiness.genLongMaterialIds(parentLongMaterialIds, newSuperbomEntryMap));
					matList.add(newSuperbomEntryMap);
					featureMatSet.add(matId);
				}
			}
			// Ids are generated only after matching, one per material row.
			long[] pks = orm.genLongIds("pdm_mftbom", matList.size());
			for (int i = 0; i < matList.size(); i++) {
				Map<String, Object> newSuperbomEntryMap = matList.get(i);
				String treeNodeId = String.valueOf(pks[i]);
				newSuperbomEntryMap.put("id", treeNodeId);
			}
			return matList;
		} else {
			return matList;
		}
	}

	/**
	 * Groups configuration-scheme rows by scheme id. Each row becomes a JSONObject with the scheme
	 * material and one feature id/value pair.
	 */
	private Map<Long, Set<JSONObject>> getConfigSchemeMap(QFilter filter) {
		Map<Long, Set<JSONObject>> retMap = new HashMap<Long, Set<JSONObject>>(128);
		DataSet planData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme",
				"id,materielnum,featureinfo.subentryentity.featureid featureid"
						+ ",featureinfo.subentryentity.featurevalue featurevalue ",
				new QFilter[] { filter }, "id");
		try {
			while (planData.hasNext()) {
				Row planRow = planData.next();
				long schemeId = planRow.getLong("id");
				Set<JSONObject> schemeSet = retMap.get(schemeId);
				if (schemeSet == null) {
					schemeSet = new HashSet<JSONObject>(128);
				}
				JSONObject valueObj = new JSONObject();
				valueObj.put("matId", planRow.getLong("materielnum"));
				valueObj.put("featureid", planRow.get("featureid"));
				valueObj.put("featurevalue", planRow.get("featurevalue"));
				schemeSet.add(valueObj);
				retMap.put(schemeId, schemeSet);
			}
		} finally {
			planData.close();
		}
		return retMap;
	}

	/**
	 * 说明：生成查询超级BOM所需要的数据属性
	 * 
	 * @param num 投产数量
	 * @return
	 */
	public static String getPropertiesWithQuerySuperBom(BigDecimal num) {
		// Select list for pdm_mftbom. It aliases header fields as p* and entry fields as entry*,
		// and adds constant columns that the expansion fills in later.
		StringBuilder sb = new StringBuilder();
		sb.append("concat('',id) as id");
		sb.append(",id as superbomid");
		sb.append(",number as number");
		sb.append(",materialid as pmaterial");
		sb.append(",material as pmaterialmftinfo");
		sb.append(",createorg as createorg");
		sb.append(",'0' as routeId");
		sb.append(",'0' as isauxbom");
		sb.append(",'A' as parentfxd");
		sb.append(",version as pversion");
		sb.append(",auxproperty pauxproperty ");
		sb.append(",replaceno replaceno ");
		sb.append(",wbs as wbs "); // 对应wbs
		sb.append(",type as type");
		sb.append(",modifytime as modifytime");
		sb.append(",0.0 as parentqty");
		sb.append(",'0' as pid");
		sb.append(",'false' as issolid");

		sb.append(",entry.entrymaterial as entrymaterial");// 分录物料
		sb.append(",entry.id as entryid"); // 分录id
		sb.append(",entry.id as superbomentryid"); // 源头BOM分录id
		// entryStrId ("-" plus id) is appended to a parent's longnumber to build the path.
		// longnumber starts as the bare entry id.
		sb.append(",concat('-',entry.id) entryStrId");
		sb.append(",concat('',entry.id) longnumber");

		// entryseq is read as text so it can be prefixed with the parent's sequence.
		sb.append(",concat('',entry.seq) as entryseq");
		sb.append(",entry.entrymaterialid as entrymaterial_id");
		sb.append(",entry.featuretype as featuretype");

		sb.append(",entry.entryqtytype as entryqtytype");
		sb.append(",entry.entryscraprate as entryscraprate");
		sb.append(",entry.entryinvaliddate as entryinvaliddate");
		sb.append(",entry.entrymaterialattr as entrymaterialattr");
		sb.append(",entry.entryunit as entryunit");
		sb.append(",entry.entryfixscrap as entryfixscrap");
		sb.append(",entry.entryvaliddate as entryvaliddate");
		sb.append(",entry.entryisjumplevel as entryisjumplevel");
		sb.append(",entry.entrytype as entrytype");
		sb.append(",entry.entryqtynumerator as entryqtynumerator"); // 分子
		sb.append(",entry.entryqtydenominator as entryqtydenominator"); // 分母
		sb.append(",0.0 as entryunitqty");
		sb.append(",1.0 convertrate");
		// num is written into the expression text, for example num 5 gives
		// "5*entry.entryqtynumerator/entry.entryqtydenominator".
		sb.append(',').append(num).append("*entry.entryqtynumerator/entry.entryqtydenominator as entryqty");
		sb.append(",entry.entryversion as entryversion");
		sb.append(",entry.entryauxproperty as entryauxproperty");
		sb.append(",entry.configproperties as configproperties");
		sb.append(",entry.entryisreplace as entryisreplace");
		sb.append(",entry.entryreplaceplan as entryreplaceplan"); // 替代计划
		sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm");
		sb.append(",entry.entryreplacegroup as entryreplacegroup");
		sb.append(",entry.reppriority as reppriority");
		return sb.toString();
	}

	/**
	 * BOM头字段
	 * 
	 * @return
	 */
	public static String getHeadFields() {
		// Header fields of a configuration list row, including the masterconfigcode that parase
		// reads.
		StringBuilder sb = new StringBuilder("id");
		sb.append(",number");
		sb.append(",createorg");
		sb.append(",superbom");
		sb.append(",prodorgid");
		sb.append(",materielno");
		sb.append(",productconfigplan");
		sb.append(",masterconfigcode");
		return sb.toString();
	}

	public static int countOccurrences(String str, String regex) {
		// The regex argument is overridden, so the method always counts literal dots. For example
		// "1.3.2" gives 2.
		regex = "[.]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList,
			Set<Long> bomVersionIds, Set<Long> childBomIdSet) {
		int size = childList.size();
		Map<String, List<Map<String, Object>>> dataMap = new HashMap<String, List<Map<String, Object>>>(64);
		for (int i = 0; i < size; i++) {
			Map<String, Object> childMap = childList.get(i);
			// pmaterial and pauxproperty are cast straight to long, so both must be non-null Long
			// values.
			long childMaterialId = (long) childMap.get("pmaterial");
			long auxproperty = (long) childMap.get("pauxproperty");
			String keyString = buildKeyString(childMaterialId, auxproperty);
			List<Map<String, Object>> list = dataMap.get(keyString);
			if (list == null) {
				list = new ArrayList<Map<String, Object>>(16);
			}
			list.add(childMap);
			dataMap.put(keyString, list);
			long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("pversion"));
			if (bomVerId != 0) {
				bomVersionIds.add(bomVerId);
			}
			Object rawValue = childMap.get("superbomid");
			long supeBomId = rawValue instanceof Long ? (Long) rawValue : Long.parseLong(rawValue.toString());
			childBomIdSet.add(supeBomId);
		}
		return dataMap;
	}

	private String buildKeyString(Long childMaterialId, Long auxproperty) {
		return childMaterialId + "_" + auxproperty;
	}

	/**
	 * 根据物料的配置属性获取用途：配置属性为1或为空返回A，否则返回B
	 * @param childMaterialId
	 * @return
	 */
	private String getPurposeByMaterial(Long childMaterialId) {
		// Same rule as in filterChildBom. configproperties "1" or empty gives "A", otherwise "B",
		// and a material that is not found also gives "B".
		DynamicObject material = QueryServiceHelper.queryOne("bd_material", "configproperties",
				new QFilter[] { new QFilter("id", "=", childMaterialId) });
		if ((material != null)
				&& (("1".equals(material.getString("configproperties")) || "".equals(material.getString("configproperties"))))) {
			return "A";
		} else {
			return "B";
		}
	}
}
