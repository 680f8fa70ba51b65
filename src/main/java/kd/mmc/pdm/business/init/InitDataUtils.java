/*
 * Maintains and runs per-organization initialization items stored in pdm_initdata. getInitItemData
 * builds a fixed item list (item01 only for the root organization, item02 to item05 for every
 * organization), creates or refreshes pending rows, and deletes rows whose number is no longer
 * listed. getTipMsg gathers localized warnings for chosen rows. execInitData then runs each chosen
 * row through its init implementation classes in orderseq order, records status B on success or C
 * on failure, and saves all rows at once. getOrgIdSet supplies the organizations the current user
 * may work on.
 */
package kd.mmc.pdm.business.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.init.impl.AbstractInitBaseImpl;
import kd.mmc.pdm.business.init.impl.BizPlanInitImpl;
import kd.mmc.pdm.business.init.impl.CalPlanConfigInitImpl;
import kd.mmc.pdm.business.init.impl.EcoProgramPlanInitImpl;
import kd.mmc.pdm.business.init.impl.MatchFilterlInitImpl;
import kd.mmc.pdm.business.init.impl.ResourceModelInitImpl;

/**
 * Stateless static helper. The status codes written on pdm_initdata rows are A for a row created
 * here and not yet run, B for success and C for failure, as set by addInitData and setResult.
 */
public class InitDataUtils {

	/**
	 * Resource project key passed with every ResManager lookup in this class, so each localized
	 * text here resolves from the same resource set.
	 */
	public static final String KEY_APP = "mmc-pdm-business";

	/**
	 * 获取当前产品视图下可用的组织集合
	 * 
	 * @return
	 */
	public static Set<Long> getOrgIdSet() {

		// Starts from the product-view control units plus the root organization; the query below
		// only narrows this set, never widens it.
		Set<Long> orgIds = getOrgIdsByProductView();

		Long uid = RequestContext.get().getCurrUserId();

		// Permission lookup for the current user on the pdm app and the pdm_initdata entity; its
		// result decides whether an id filter is added.
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid, "15",
				BizAppServiceHelp.getAppIdByAppNumber("pdm"), "pdm_initdata", "40ANFWHX7BDE");

		List<QFilter> qfilters = new ArrayList<>(3);
		QFilter permFilter = null;
		// 没有所有组织的权限时，按有权限的组织过滤
		if (!result.hasAllOrgPerm()) {

			permFilter = new QFilter("id", "in", result.getHasPermOrgs());
			qfilters.add(permFilter);
		}
		// 过滤掉不可用的数据
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter pkFilter = new QFilter("id", "in", orgIds);

		qfilters.add(enableFilter);
		qfilters.add(pkFilter);

		// The filters combine with AND: an organization survives only if it is enabled, is in the
		// product-view set and, when restricted, is permitted. For example, view set {1,2,3},
		// permitted {2,3,4} and org 3 disabled yields {2}.
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id", qfilters.toArray(new QFilter[] {}));

		return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * 根据当前产品视图取得组织集合
	 * 
	 * @return
	 */
	public static Set<Long> getOrgIdsByProductView() {

		Set<Long> idSet = new HashSet<>(128);

		// Reads only control-unit rows of view 4 from the organization structure; each row
		// contributes its org id, and repeated ids collapse in the set.
		QFilter viewfilter = new QFilter("view", "=", 4L);
		QFilter ctrlfilter = new QFilter("isctrlunit", "=", true);
		String selectProperties = "org,isctrlunit";

		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("ProductViewOrgHelper", "bos_org_structure",
				selectProperties, new QFilter[] { viewfilter, ctrlfilter }, null)) {

			while (dataSet.hasNext()) {

				Row row = dataSet.next();
				long id = row.getLong("org");
				idSet.add(id);
			}
		}

		// The root organization is always included, whether or not the structure query returned
		// it.
		idSet.add(getRootOrg());

		return idSet;
	}

	/**
	 * 取得集团组织
	 * 
	 * @return
	 */
	public static long getRootOrg() {

		return OrgUnitServiceHelper.getRootOrgId();
	}

	/**
	 * 检查是否集团组织
	 * 
	 * @param orgId
	 * @return
	 */
	public static boolean isRootOrg(Long orgId) {

		long rootOrgId = getRootOrg();
		// Compares by value through Long.equals; a null orgId throws NullPointerException here.
		return orgId.equals(rootOrgId);
	}

	/**
	 * 取得查询字段
	 * 
	 * @return
	 */
	private static String getSelectProperties() {

		// Fields loaded for pdm_initdata rows. The list covers every field that addInitData,
		// updateInitData and setResult write on loaded rows, so keep it in step when a field is
		// added there.
		StringBuilder sql = new StringBuilder();
		sql.append("id");
		sql.append(",org");
		sql.append(",number");
		sql.append(",initstatus");
		sql.append(",inituser");
		sql.append(",inititem");
		sql.append(",inititemdesc");
		sql.append(",initresult");
		sql.append(",initdate");
		sql.append(",orderseq");

		return sql.toString();
	}

	/**
	 * 构造初始化数据项
	 * 
	 * @param isRootOrg
	 * @param checkItemSet
	 * @return
	 */
	private static List<Map<String, Object>> buildInitItemData(boolean isRootOrg, Set<String> checkItemSet) {

		// checkItemSet is an output parameter: each number added to itemList is also added to it,
		// and getInitItemData uses it to find stale rows to delete.
		List<Map<String, Object>> itemList = new ArrayList<>(16);

		LocaleString inititem = new LocaleString();
		LocaleString inititemdesc = new LocaleString();

		// item01 exists only for the root organization, so a root organization gets five items and
		// any other organization gets four, item02 to item05.
		if (isRootOrg) {

			inititem = ResManager.getLocaleString("资源模型初始化", "InitDataUtils_01", KEY_APP);
			inititemdesc = ResManager.getLocaleString("展开资源模型及其需要的实体字段映射、算法注册模型、数据源的初始设置",
					"InitDataUtils_02", KEY_APP);
			itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item01"));
			checkItemSet.add("item01");
		}

		inititem = ResManager.getLocaleString("业务方案配置初始化", "InitDataUtils_03", KEY_APP);
		inititemdesc = ResManager.getLocaleString("生成业务方案配置初始化私有数据", "InitDataUtils_04", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item02"));
		checkItemSet.add("item02");

		inititem = ResManager.getLocaleString("计算方案配置初始化", "InitDataUtils_05", KEY_APP);
		inititemdesc = ResManager.getLocaleString("生成计算方案配置初始化私有数据", "InitDataUtils_06", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item03"));
		checkItemSet.add("item03");

		inititem = ResManager.getLocaleString("评估方案初始化", "InitDataUtils_07", KEY_APP);
		inititemdesc = ResManager.getLocaleString("产生工程变更评估方案、工程变更影响范围的初始设置数据", "InitDataUtils_08", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item04"));
		checkItemSet.add("item04");

		inititem = ResManager.getLocaleString("工程变更匹配维度初始化", "InitDataUtils_09", KEY_APP);
		inititemdesc = ResManager.getLocaleString("产生工程变更匹配维度的初始设置", "InitDataUtils_10", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item05"));
		checkItemSet.add("item05");

		return itemList;
	}

	/**
	 * Packs one item as a map keyed by the pdm_initdata field names that addInitData and
	 * updateInitData copy from.
	 */
	private static Map<String, Object> buildInitItemDataMap(LocaleString inititem, LocaleString inititemdesc,
			String number) {
		Map<String, Object> itemMap = new HashMap<>(16);
		itemMap.put("inititem", inititem);
		itemMap.put("inititemdesc", inititemdesc);
		itemMap.put("number", number);
		return itemMap;
	}

	/**
	 * 取得组织对应的初始化项点
	 * 
	 * @param orgId
	 */
	public static void getInitItemData(Long orgId) {

		// org is the cached organization object set on new rows; orgId alone is used for filtering
		// and the root check.
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		QFilter qfilter = new QFilter("org", "=", orgId);

		String selectProperties = getSelectProperties();
		// Existing rows of this organization. They are matched by number below, and the same array
		// is scanned again later for deletion.
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_initdata", selectProperties, new QFilter[] { qfilter });

		Set<Long> deleteIdSet = new HashSet<>(16);
		boolean isRootOrg = isRootOrg(orgId);

		Set<String> checkItemSet = new HashSet<>(16);
		List<Map<String, Object>> itemList = buildInitItemData(isRootOrg, checkItemSet);

		List<DynamicObject> dataList = new ArrayList<>(16);

		// orderseq is the 1-based position in itemList. For the root organization, item01 gets 1
		// and item05 gets 5; for any other organization, item02 gets 1 and item05 gets 4.
		for (int i = 0; i < itemList.size(); i++) {

			Map<String, Object> itemMap = itemList.get(i);
			String number = itemMap.get("number").toString();

			DynamicObject data = getExistsInitData(datas, number);

			if (data == null) {

				data = addInitData(org, itemMap, i + 1);

			} else {

				// Rows already run, whether successful (B) or failed (C), keep their status,
				// result, user and date and are not saved again; only pending rows are refreshed.
				if (checkIsInit(data) || checkIsFail(data)) {
					continue;
				} else {
					// updateInitData leaves initstatus unchanged, so a refreshed row stays
					// pending.
					updateInitData(data, itemMap, i + 1);
				}
			}

			dataList.add(data);
		}

		if (!dataList.isEmpty()) {

			// New and refreshed rows are saved in one call before stale rows are deleted.
			SaveServiceHelper.save(dataList.toArray(new DynamicObject[dataList.size()]));
		}

		// Any stored row whose number is not in this run's item list is deleted, whatever its
		// status. For example, a non-root organization holding an item01 row loses it here.
		for (DynamicObject data : datas) {

			if (!checkItemSet.contains(data.getString("number"))) {
				deleteIdSet.add((Long) data.getPkValue());
			}
		}

		if (!deleteIdSet.isEmpty()) {
			DeleteServiceHelper.delete("pdm_initdata", new QFilter[] {new QFilter("id", "in", deleteIdSet)});
		}
	}

	/**
	 * 检查点项是否已进行初始化
	 * 
	 * @param data
	 * @return
	 */
	private static boolean checkIsInit(DynamicObject data) {

		// B is the status setResult writes on success.
		return "B".equals(data.getString("initstatus"));
	}

	/**
	 * 检查点项是否进行初始化失败
	 * 
	 * @param data
	 * @return
	 */
	private static boolean checkIsFail(DynamicObject data) {

		// C is the status setResult writes on failure, including for an unknown item in
		// execInitData.
		return "C".equals(data.getString("initstatus"));
	}

	/**
	 * 增加初始化项点
	 * 
	 * @param org
	 * @param itemMap
	 * @param orderSeq
	 */
	private static DynamicObject addInitData(DynamicObject org, Map<String, Object> itemMap, int orderSeq) {

		// A new row starts pending (A), with user 0, an empty result and no date. It is only built
		// here; getInitItemData saves it.
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("pdm_initdata");

		data.set("org", org);
		data.set("number", itemMap.get("number"));
		data.set("initstatus", "A");
		data.set("inituser", 0l);
		data.set("inititem", itemMap.get("inititem"));
		data.set("inititemdesc", itemMap.get("inititemdesc"));
		data.set("initresult", "");
		data.set("initdate", null);
		data.set("orderseq", orderSeq);

		return data;
	}

	/**
	 * 更新初始化项点
	 * 
	 * @param data
	 * @param itemMap
	 * @param orderSeq
	 */
	private static void updateInitData(DynamicObject data, Map<String, Object> itemMap, int orderSeq) {

		// Overwrites the texts and the order so a changed item definition reaches pending rows,
		// and clears any earlier user, result and date.
		data.set("number", itemMap.get("number"));
		data.set("inituser", 0l);
		data.set("inititem", itemMap.get("inititem"));
		data.set("inititemdesc", itemMap.get("inititemdesc"));
		data.set("initresult", "");
		data.set("initdate", null);
		data.set("orderseq", orderSeq);
	}

	/**
	 * 按业务类型取得初始化项点数据
	 * 
	 * @param datas
	 * @param number
	 * @return
	 */
	private static DynamicObject getExistsInitData(DynamicObject[] datas, String number) {

		// Returns the first row whose number matches, or null when none does.
		for (DynamicObject data : datas) {

			if (number.equals(data.getString("number"))) {
				return data;
			}
		}

		return null;
	}

	/**
	 * 取得存在于本生产组织下的私有数据警告信息
	 * 
	 * @param orgId
	 * @param ids
	 * @return
	 */
	public static String getTipMsg(Long orgId, List<Long> ids) {

		// A null or empty selection yields an empty message and runs no query.
		if (ids == null || ids.isEmpty()) {
			return "";
		}

		StringBuilder msg = new StringBuilder();

		// Filtering by org as well as id drops selected ids that belong to another organization.
		QFilter qfilter = new QFilter("org", "=", orgId);
		qfilter.and(new QFilter("id", "in", ids));

		String selectProperties = "id,number,initstatus,inititem";
		DynamicObjectCollection datas = QueryServiceHelper.query("pdm_initdata", selectProperties, new QFilter[] {qfilter});

		// Each row's warnings are appended straight to msg, in query order, with no separator.
		for (DynamicObject data : datas) {

			String checkItem = data.getString("number");

			switch (checkItem) {

			case "item01":
				getTipMsgItem01(orgId, data, msg);
				break;

			case "item02":
				getTipMsgItem02(orgId, data, msg);
				break;

			case "item03":
				getTipMsgItem03(orgId, data, msg);
				break;

			case "item04":
				getTipMsgItem04(orgId, data, msg);
				break;

			case "item05":
				getTipMsgItem05(orgId, data, msg);
				break;

			default:
				msg.append(ResManager.loadKDString("未知初始化项点，无法进行初始化", "InitDataUtils_11", KEY_APP));
				break;
			}
		}

		return msg.toString();
	}

	/**
	 * 执行初始化数据
	 * 
	 * @param orgId
	 * @param ids
	 * @return
	 */
	public static boolean execInitData(Long orgId, List<Long> ids) {

		// An empty selection counts as success, and nothing is loaded or saved.
		if (ids == null || ids.isEmpty()) {
			return true;
		}

		// One flag per item number. An item not among the selected rows keeps true, so the result
		// is false only when a selected known item ran and failed.
		boolean isSuccess01 = true;
		boolean isSuccess02 = true;
		boolean isSuccess03 = true;
		boolean isSuccess04 = true;
		boolean isSuccess05 = true;

		QFilter qfilter = new QFilter("org", "=", orgId);
		qfilter.and(new QFilter("id", "in", ids));

		String selectProperties = getSelectProperties();
		// Sorting by orderseq runs items in the order built by buildInitItemData, so for the root
		// organization item01 runs before item02 to item05.
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_initdata", selectProperties, new QFilter[] { qfilter },
				"orderseq");

		for (DynamicObject data : datas) {

			String checkItem = data.getString("number");

			switch (checkItem) {

			case "item01":

				isSuccess01 = execInitDataItem01(orgId, data);
				break;

			case "item02":

				isSuccess02 = execInitDataItem02(orgId, data);
				break;

			case "item03":

				isSuccess03 = execInitDataItem03(orgId, data);
				break;

			case "item04":

				isSuccess04 = execInitDataItem04(orgId, data);
				break;

			case "item05":

				isSuccess05 = execInitDataItem05(orgId, data);
				break;

			default:
				setResult(data, "C", ResManager.getLocaleString("未知初始化项点，无法进行初始化",
						"InitDataUtils_11", KEY_APP), false);
				break;
			}
		}

		// Each exec method only records status on its row in memory; all rows, successful or
		// failed, are persisted together here after every item has run.
		SaveServiceHelper.save(datas);

		return isSuccess01 && isSuccess02 && isSuccess03 && isSuccess04 && isSuccess05;
	}

	/**
	 * 设置结果
	 * 
	 * @param data
	 * @param initStatus
	 * @param initResult
	 * @param isTrue
	 */
	private static void setResult(DynamicObject data, String initStatus, LocaleString initResult, boolean isTrue) {

		// The stored status depends on isTrue alone. The row also gets the result text, the
		// current time and the current user id.
		data.set("initstatus", isTrue ? "B" : "C");
		data.set("initresult", initResult);
		data.set("initdate", new Date());
		data.set("inituser", RequestContext.get().getCurrUserId());
	}

	/**
	 * 返回成功结果
	 * 
	 * @return
	 */
	private static LocaleString getSuccessMsg() {

		return ResManager.getLocaleString("初始化成功", "InitDataUtils_12", KEY_APP);
	}

	/**
	 * 处理初始化数据项01
	 * 
	 * @param orgId
	 * @param data
	 */
	private static boolean execInitDataItem01(Long orgId, DynamicObject data) {

		// Runs the resource-model item as a check followed by execution. A non-empty message from
		// either step becomes the failure result and stops the item.
		ResourceModelInitImpl business = ResourceModelInitImpl.getInstance(orgId);
		String msg = business.checkData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		msg = business.execSqlData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		setResult(data, "B", getSuccessMsg(), true);
		return true;
	}

	/**
	 * Localized names passed to the init implementations. The Init and Ys variants share their
	 * default text and differ only in resource key.
	 */
	public static String getInitBizPlanEstimateName() {
		return ResManager.loadKDString("工程变更评估业务方案配置", "InitDataUtils_13", KEY_APP);
	}

	public static String getInitBizPlanEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案配置", "InitDataUtils_14", KEY_APP);
	}

	public static String getYsBizPlanEstimateName() {
		return ResManager.loadKDString("工程变更评估业务方案配置", "InitDataUtils_22", KEY_APP);
	}

	public static String getYsBizPlanEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案配置", "InitDataUtils_23", KEY_APP);
	}

	/**
	 * 处理初始化数据项02
	 * 
	 * @param orgId
	 * @param data
	 */
	private static boolean execInitDataItem02(Long orgId, DynamicObject data) {

		// Item02 sets up two business plan configurations, estimate and effect range, through the
		// shared two-step routine.
		BizPlanInitImpl businessA = BizPlanInitImpl.getInstance(orgId, "eco_eatimate_bizset_init",
				getInitBizPlanEstimateName());
		BizPlanInitImpl businessB = BizPlanInitImpl.getInstance(orgId, "eco_effectrange_bizset_init",
				getInitBizPlanEffectRangeName());

		return execPrivateData(businessA, businessB, data);
	}

	public static String getInitCalPlanConfigEstimateName() {
		return ResManager.loadKDString("工程变更评估计算方案", "InitDataUtils_15", KEY_APP);
	}

	public static String getInitCalPlanConfigEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案", "InitDataUtils_16", KEY_APP);
	}

	public static String getYsCalPlanConfigEstimateName() {
		return ResManager.loadKDString("工程变更评估计算方案", "InitDataUtils_24", KEY_APP);
	}

	public static String getYsCalPlanConfigEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案", "InitDataUtils_25", KEY_APP);
	}

	/**
	 * 处理初始化数据项03
	 * 
	 * @param orgId
	 * @param data
	 */
	private static boolean execInitDataItem03(Long orgId, DynamicObject data) {

		// Item03 does the same for the two calculation plan configurations.
		CalPlanConfigInitImpl businessA = CalPlanConfigInitImpl.getInstance(orgId, "ecoestimate_init",
				getInitCalPlanConfigEstimateName());
		CalPlanConfigInitImpl businessB = CalPlanConfigInitImpl.getInstance(orgId, "ecoeffectrange_init",
				getInitCalPlanConfigEffectRangeName());

		return execPrivateData(businessA, businessB, data);
	}

	/**
	 * 处理初始化数据项公用的方法
	 * 
	 * @param businessA
	 * @param businessB
	 * @param data
	 * @return
	 */
	private static boolean execPrivateData(AbstractInitBaseImpl businessA, AbstractInitBaseImpl businessB, DynamicObject data) {

		// Both checks run before either execution, so a failed check on B leaves A untouched. Once
		// A has executed, a failure in B's execution marks the row failed, and this method does
		// nothing to undo A.
		String msg = businessA.checkData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		msg = businessB.checkData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		msg = businessA.execInitData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		msg = businessB.execInitData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		setResult(data, "B", getSuccessMsg(), true);
		return true;
	}

	public static String getInitPlanProgramEstimateName() {
		return ResManager.loadKDString("BOM变更实施时间评估", "InitDataUtils_20", KEY_APP);
	}

	public static String getInitPlanProgramEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围", "InitDataUtils_21", KEY_APP);
	}

	/**
	 * 处理初始化数据项04
	 * 
	 * @param orgId
	 * @param data
	 */
	private static boolean execInitDataItem04(Long orgId, DynamicObject data) {

		// Item04 runs the estimate and effect-range program plans through the same shared routine.
		EcoProgramPlanInitImpl businessA = EcoProgramPlanInitImpl.getInstance(orgId, "estimate_programplan_init",
				getInitPlanProgramEstimateName());
		EcoProgramPlanInitImpl businessB = EcoProgramPlanInitImpl.getInstance(orgId, "effectrange_programplan_init",
				getInitPlanProgramEffectRangeName());

		return execPrivateData(businessA, businessB, data);
	}

	/**
	 * 处理初始化数据项05
	 * 
	 * @param orgId
	 * @param data
	 */
	private static boolean execInitDataItem05(Long orgId, DynamicObject data) {

		// Follows the same check-then-execute pattern as execInitDataItem01, using the
		// match-filter implementation.
		MatchFilterlInitImpl business = MatchFilterlInitImpl.getInstance(orgId);
		String msg = business.checkData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		msg = business.execSqlData();

		if (!StringUtils.isEmpty(msg)) {

			LocaleString ls = new LocaleString(msg);
			setResult(data, "C", ls, false);

			return false;
		}

		setResult(data, "B", getSuccessMsg(), true);
		return true;
	}

	/**
	 * 处理初始化数据项01提示
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 */
	private static void getTipMsgItem01(Long orgId, DynamicObject data, StringBuilder msg) {

		// An already-initialized row gets only the re-initialization note. Otherwise a note is
		// added only if the implementation reports existing data for this organization.
		boolean istrue = checkIsEndInit(orgId, data, msg);

		if (istrue) {

			ResourceModelInitImpl business = ResourceModelInitImpl.getInstance(orgId);

			if (business.checkIsExistsData()) {

				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_18", KEY_APP), data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	/**
	 * 处理初始化数据项02提示
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 */
	private static void getTipMsgItem02(Long orgId, DynamicObject data, StringBuilder msg) {

		boolean istrue = checkIsEndInit(orgId, data, msg);

		if (istrue) {

			// Only the estimate configuration is checked for existing data, not the effect-range
			// one.
			BizPlanInitImpl business = BizPlanInitImpl.getInstance(orgId, "eco_eatimate_bizset_init",
					getInitBizPlanEstimateName());

			if (business.checkIsExistsData()) {

				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_18", KEY_APP), data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	/**
	 * 处理初始化数据项03提示
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 */
	private static void getTipMsgItem03(Long orgId, DynamicObject data, StringBuilder msg) {

		boolean istrue = checkIsEndInit(orgId, data, msg);

		if (istrue) {

			CalPlanConfigInitImpl business = CalPlanConfigInitImpl.getInstance(orgId, "ecoeffectrange_init",
					getInitBizPlanEstimateName());

			if (business.checkIsExistsData()) {

				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_18", KEY_APP), data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	/**
	 * 处理初始化数据项04提示
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 */
	private static void getTipMsgItem04(Long orgId, DynamicObject data, StringBuilder msg) {

		boolean istrue = checkIsEndInit(orgId, data, msg);

		if (istrue) {

			// Only the estimate program plan is checked for existing data.
			EcoProgramPlanInitImpl business = EcoProgramPlanInitImpl.getInstance(orgId, "estimate_programplan_init",
					getInitPlanProgramEstimateName());

			if (business.checkIsExistsData()) {

				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_18", KEY_APP), data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	/**
	 * 处理初始化数据项05提示
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 */
	private static void getTipMsgItem05(Long orgId, DynamicObject data, StringBuilder msg) {

		boolean istrue = checkIsEndInit(orgId, data, msg);

		if (istrue) {

			MatchFilterlInitImpl business = MatchFilterlInitImpl.getInstance(orgId);

			if (business.checkIsExistsData()) {

				// Unlike the other item warnings, this message names only the item, without the
				// organization.
				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在基础数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_19", KEY_APP), data.getString("inititem")));
			}
		}
	}

	/**
	 * 检查点项是否已经初始化
	 * 
	 * @param orgId
	 * @param data
	 * @param msg
	 * @return
	 */
	private static boolean checkIsEndInit(Long orgId, DynamicObject data, StringBuilder msg) {

		// Returns false for a row in status B after appending its note, which makes the caller
		// skip the existing-data check; pending or failed rows return true.
		if (InitDataUtils.checkIsInit(data)) {

			msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经进行了初始化，本次操作将按初始化数据对其重新覆盖更新。",
					"InitDataUtils_17", KEY_APP), data.getString("inititem")));
			return false;
		}

		return true;
	}

	/**
	 * 取得生产组织的名称
	 * 
	 * @param orgId
	 *            组织ID
	 * @return 生产组织名称
	 */
	public static String getOrgName(Long orgId) {

		// Reads the name from the cached organization object.
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		return org.getString("name");
	}
}
