/*
 * Builds, for engineering-change (ECN) route entries, the rows that describe how existing
 * operation-plan documents must change, and can turn those rows into operation change bills.
 * genDiffManuftechData loads the filter schemes, the ECN route entries, the route entries and the
 * change bills. It then queries operation-plan data per scheme, reads pending and audited
 * operation change bills, and routes each ECN entry to the add, disable or edit row builder.
 * autoCreateManuftechChange wraps that run with optional mutex locks, cuts the rows into batches
 * of 100 and hands them to AddEffectOrderBillBusiness. The public create methods resolve the ECN
 * inputs first, and createManuftechChangeByPentryId runs one pass per route in effective-date
 * order.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.OrderMutexLockUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Apart from the logger and the singleton, its state is inherited: the log buffer, the detail-log
 * flag, the mutex-lock flag and the lock caches. The public entry points set that state before
 * genDiffManuftechData reads it, so runs that overlap on one instance share it.
 */
public class GetEcoEffectManuftechBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(GetEcoEffectManuftechBusiness.class);
    /**
     * Rows per batch in splitEffectData; autoCreateManuftechChange calls
     * AddEffectOrderBillBusiness once for each batch of at most this size.
     */
    private static final int EFFECTORDERBATCHMAXSIZE = 100;
    private static GetEcoEffectManuftechBusiness impl;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on later
     * calls.
     */
    public static GetEcoEffectManuftechBusiness getInstance() {
        if (impl == null) {
            impl = new GetEcoEffectManuftechBusiness();
        }
        return impl;
    }

    /**
     * Returns one grid map per operation row that an ECN route entry affects, keyed by the *sfc
     * field names built in genGrideDataMap. All three id sets must be non-empty, but routeIdSet is
     * only checked; the routes actually used come from the route entries. A non-empty
     * pageCacheOption names a page cache that receives progress and can stop the run, in which
     * case an empty list is returned.
     */
    public List<Map<String, Object>> genDiffManuftechData(final Set<Long> routeIdSet,
        final Set<Long> ecoBillIdSet, final Set<Long> ecoRouteEntryIdSet,
        final String pageCacheOption) {
        final List<Map<String, Object>> resultList = new ArrayList<>(128);
        if (PlatformUtils.isNullSet(routeIdSet) || PlatformUtils.isNullSet(ecoBillIdSet)
            || PlatformUtils.isNullSet(ecoRouteEntryIdSet)) {
            return resultList;
        }
        this.initLogs();
        if (this.isShowDetialLog()) {
            LogUtils.genLogs0(this.logs);
        }
        final long startTime = System.currentTimeMillis();
        // 2、获取影响单方案
        final Map<Object, DynamicObject> filterMap = this.getEcoFilterMap("B");
        if ((filterMap == null) || filterMap.isEmpty()) {
            if (this.isShowDetialLog()) {
                LogUtils.genLogs92(this.logs);
            }
            return resultList;
        }
        // 3、获取工艺路线分录数据
        final Set<Long> routeEntryIdSet = new HashSet<>(16);
        final List<Long> sortEntryIdList = new ArrayList<>(16);
        final Set<String> filterExtFieldSet = this.getSrcMatchFieldSet(filterMap);
        // Besides returning the ECN entries keyed by entry id, this call fills routeEntryIdSet
        // with their non-empty newprocessentryid values and sortEntryIdList with entry ids ordered
        // by ecorouteid then entryseq. Both later loops walk sortEntryIdList, so rows come out in
        // that order.
        final Map<Long, DynamicObject> ecoRouteEntryMap = this.getEcoRouteEntryData(ecoRouteEntryIdSet,
            routeEntryIdSet, sortEntryIdList, filterExtFieldSet);
        // 4、ECN路线的最小生效日期
        final Map<String, Date> minMaxDateMap = this.getMinMaxActtime(ecoRouteEntryMap);
        final Date minActTime = this.getDate(minMaxDateMap, "min");
        final Date maxActTime = this.getDate(minMaxDateMap, "max");
        // Kept null here, so genDateQueryFilter passes null to getMinDateByDelay for modes B and
        // C.
        final Date hisMinActTime = null;
        if (this.isShowDetialLog()) {
            LogUtils.genLogs101(this.logs, ecoRouteEntryMap, ecoRouteEntryIdSet, routeEntryIdSet, minActTime,
                maxActTime, hisMinActTime);
        }
        int allCount = 0;
        int indexInt = 0;
        // Progress reporting runs only when a page cache name is given; dealnum holds the bill
        // count from getAllBillCount, which is later multiplied by the scheme count to give the
        // percentage base.
        if (!StringUtils.isEmpty(pageCacheOption)) {
            allCount = this.getAllBillCount(ecoRouteEntryMap);
            // 4.1查询数据展示
            final PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("dealnum", Integer.toString(allCount));
            pageCache.put("steptitlename",
                ResManager.loadKDString("正在进行数据查询分析。", "GetEcoEffectOrderBusiness_15",
                    "mmc-pdm-business", new Object[0]));
        }
        // 5、获取路线主表信息
        final Map<Long, DynamicObject> routeEntryMap = this.getRouteEntryData(routeEntryIdSet);
        // 6、获取ECN单主表信息
        final Map<Long, DynamicObject> changeBillMap = this.getEcoChangeBillData(ecoBillIdSet);
        // 7.获取所有变更路线信息（新增和编辑）
        final Set<Long> queryDbRouteIdSet = new HashSet<>(16);
        final Set<Long> queryDbRouteEntryIdSet = new HashSet<>(16);
        // Must run before the loop below. For entries of unaudited change bills whose
        // newprocessentryid has no route entry, it adds an in-memory route entry to routeEntryMap
        // and rewrites newprocessentryid, which the loop then reads.
        this.initUnAuditEntrys(ecoRouteEntryMap, routeEntryMap, changeBillMap);
        boolean hasBackFlow = this.isContainBackFlow(filterMap);

        // Collects the two query keys shared by every scheme. Add entries, and disable entries
        // when the schemes include backflow, need plan rows of the whole route, so their route id
        // goes to queryDbRouteIdSet. The route entry id of every entry with a non-empty
        // newprocessentryid goes to queryDbRouteEntryIdSet.
        for (final Long ecoRouteEntryId : sortEntryIdList) {
            final DynamicObject ecoRouteEntry = ecoRouteEntryMap.get(ecoRouteEntryId);
            final Long newProcessEntryID = ecoRouteEntry.getLong("newprocessentryid");
            if (PlatformUtils.isNullLong(newProcessEntryID)) {
                continue;
            }
            final DynamicObject routeEntry = routeEntryMap.get(newProcessEntryID);
            // A missing route entry yields route id 0, which is still added to queryDbRouteIdSet
            // for add entries.
            final Long routeId = (routeEntry == null) ? 0 : routeEntry.getLong("routeid");
            if (this.isAddMode(ecoRouteEntry)
                || ((hasBackFlow) && this.isDisableModifyMode(ecoRouteEntry))) {
                queryDbRouteIdSet.add(routeId);
            }
            queryDbRouteEntryIdSet.add(newProcessEntryID);
        }
        if (!StringUtils.isEmpty(pageCacheOption)) {
            // 4.1查询数据展示
            final PageCache pageCache = new PageCache(pageCacheOption);
            pageCache.put("opProgressPro", String.valueOf(0));
            pageCache.put("steptitlename", "");
        }

        final int allStep = ecoRouteEntryMap.size();
        // indexInt keeps counting across all schemes, so the progress denominator is the bill
        // count times the number of schemes; for example, 20 bills and 3 schemes give 60.
        allCount = allCount * filterMap.size();
        // 9.开始遍历方案
        for (final Map.Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
            final DynamicObject filterObj = filters.getValue();
            final long loopStartTime = System.currentTimeMillis();
            boolean isForward = this.isForward(filterObj);
            final String techEntityNumber = (String) filterObj.getDynamicObject("objectentity")
                .getPkValue();
            if (this.isShowDetialLog()) {
                LogUtils.genLogs96(this.logs, filterObj);
            }

            final List<Map<String, Object>> techDataList = new ArrayList<>(128);
            // Two filters are built from the same dates: the TRUE variant for the route-id query
            // of add entries and the FALSE variant for the route-entry query. Either may be null,
            // in which case the query gets no date condition.
            final QFilter addOtherFilter = this.genDateQueryFilter(maxActTime, minActTime, hisMinActTime,
                filterObj, Boolean.TRUE);
            final QFilter editOtherFilter = this.genDateQueryFilter(maxActTime, minActTime, hisMinActTime,
                filterObj, Boolean.FALSE);
            List<Map<String, Object>> addTechList = null;
            List<Map<String, Object>> editTechList = null;
            if (!queryDbRouteIdSet.isEmpty()) {
                addTechList = this.getManuftechDataByRouteId(queryDbRouteIdSet, addOtherFilter,
                    filterObj);
            }
            if (!queryDbRouteEntryIdSet.isEmpty()) {
                editTechList = this.getManuftechDataByRouteEntryId(queryDbRouteEntryIdSet,
                    editOtherFilter, filterObj);
            }

            // The merged list can hold the same plan operation twice when both queries return it;
            // filterCurrentList tests each tech, order type and operation entry once, and
            // getAddDataManuftech keeps one row per plan document.
            if (!PlatformUtils.isNullList(addTechList)) {
                techDataList.addAll(addTechList);
            }
            if (!PlatformUtils.isNullList(editTechList)) {
                techDataList.addAll(editTechList);
            }
            if (this.isShowDetialLog()) {
                LogUtils.genLogs193(this.logs, filterObj, techEntityNumber, isForward, addOtherFilter,
                    editOtherFilter, queryDbRouteIdSet, queryDbRouteEntryIdSet, addTechList, editTechList);
            }
            if (PlatformUtils.isNullList(techDataList)) {
                continue;
            }
            // 10、加互斥锁
            if (this.isAddMutexLock()) {
                final Map<String, Set<Long>> successIdMaps = new HashMap<>(16);
                final String lockErrorMsg =
                    OrderMutexLockUtils.addAllLocks(techDataList, successIdMaps, this.getAddMutexRepeatKeySet(),
                        "B");
                this.dealMutexLockResult(successIdMaps, lockErrorMsg);
                if (!StringUtils.isEmpty(lockErrorMsg)) {
                    OrderMutexLockUtils.clearAllLocks(successIdMaps, "B");
                    log.info(
                        "-----genDiffTechData.addMutexLock Failed,数据源=" + filterObj.getString("name")
                            + ",techDataList.size=" + techDataList.size() + ",lockErrorMsg=" + lockErrorMsg);
                    continue;
                }
            }
            // Built once per scheme from all its plan rows. Keys come from genXTechKeyString and
            // values are bill numbers of unaudited operation change bills, which the add, disable
            // and edit builders use to skip operations already being changed.
            final Map<String, String> xTechMap = this.getXTechDataMap(techDataList);
            // 14、开始遍历路线分录
            for (final Long ecoRouteEntryId : sortEntryIdList) {
                final DynamicObject ecoRouteEntry = ecoRouteEntryMap.get(ecoRouteEntryId);
                // After-modify entries produce no rows of their own; they are reached through
                // their before-modify partner via getEcoRouteEntryAfter.
                if (this.isAfterModifyMode(ecoRouteEntry)) {
                    continue; // 变动后的不统计。
                }
                final Long routeEntryId = ecoRouteEntry.getLong("newprocessentryid");
                if (PlatformUtils.isNullLong(routeEntryId)) {
                    continue;
                }
                final DynamicObject routeEntry = routeEntryMap.get(routeEntryId);
                final Long ecoRouteId = ecoRouteEntry.getLong("ecorouteid");
                final DynamicObject changeBill = changeBillMap.get(ecoRouteId);
                // Requires a route entry for every non-empty newprocessentryid that reaches this
                // point; getRouteEntryData or initUnAuditEntrys supply them.
                final Long routeId = routeEntry.getLong("routeid");
                indexInt = indexInt + 1;
                if (!StringUtils.isEmpty(pageCacheOption)) {
                    // 4.1查询数据展示
                    final PageCache pageCache = new PageCache(pageCacheOption);
                    // Progress is the share of entries finished before this one; for example,
                    // allCount 60 and indexInt 31 give (30*100)/60 = 50. The value is held at 99
                    // at most.
                    int stepProgress = ((indexInt - 1) * 100) / allCount;
                    if (stepProgress >= 100) {
                        stepProgress = 99;
                    }
                    pageCache.put("opProgressPro", String.valueOf(stepProgress));
                    // A stop request discards everything gathered so far and returns an empty
                    // list.
                    if (PlatformUtils.isStop(pageCacheOption)) {
                        return new ArrayList<>(16);
                    }
                }
                DynamicObject ecoRouteEntryAfter = null;
                Long afterRouteEntryId = 0L;
                // Only a before-modify entry looks up its after partner. afterRouteEntryId stays 0
                // when there is none, and that 0 is then added to the route entry set in the
                // modify branch.
                if (this.isBeforeModifyMode(ecoRouteEntry)) {
                    ecoRouteEntryAfter = this.getEcoRouteEntryAfter(ecoRouteEntryMap, ecoRouteEntry);
                    if (ecoRouteEntryAfter != null) {
                        afterRouteEntryId = ecoRouteEntryAfter.getLong("newprocessentryid");
                    }
                }
                List<Map<String, Object>> currentTechDataList = null;
                Set<Long> currentRouteEntryIdset = new HashSet<>(16);
                currentRouteEntryIdset.add(routeEntryId);
                List<Map<String, Object>> currentGridList = null;
                // 15、为变更操作类型赋值
                // 15.1为新增分录
                if (this.isAddMode(ecoRouteEntry)) {
                    if (isForward) {
                        currentTechDataList = this.filterCurrentList(techDataList, routeId, null, ecoRouteEntry,
                            filterObj, null);
                        currentGridList = this.getAddDataManuftech(currentTechDataList, routeEntryMap,
                            ecoRouteEntry, changeBill, xTechMap, filterObj);
                    } else {
                        currentTechDataList = this.filterCurrentList(techDataList, routeId,
                            currentRouteEntryIdset, ecoRouteEntry, filterObj, null);
                        currentGridList = this.getDisbaleDataManuftech(currentTechDataList, routeEntry,
                            ecoRouteEntry, changeBill, xTechMap, filterObj);
                    }
                }
                // 15.2为删除分录
                else if (this.isDisableModifyMode(ecoRouteEntry)) {
                    currentTechDataList = this.filterCurrentList(techDataList, routeId, currentRouteEntryIdset,
                        ecoRouteEntry, filterObj, null);
                    if (isForward) {
                        currentGridList = this.getDisbaleDataManuftech(currentTechDataList, routeEntry,
                            ecoRouteEntry, changeBill, xTechMap, filterObj);
                    } else {
                        final Set<String> existDelOpSet =
                            this.queryExistsXTechAuditDelData(techDataList, routeEntryId);
                        currentTechDataList = this.filterCurrentList(techDataList, routeId, null, ecoRouteEntry,
                            filterObj, existDelOpSet);
                        currentGridList = this.getAddDataManuftech(currentTechDataList, routeEntryMap,
                            ecoRouteEntry, changeBill, xTechMap, filterObj);
                    }
                }
                // 15.3为变动分录
                else {
                    currentRouteEntryIdset.add(afterRouteEntryId);
                    currentTechDataList = this.filterCurrentList(techDataList, routeId, currentRouteEntryIdset,
                        ecoRouteEntry, filterObj, null);
                    if (isForward) {
                        currentGridList = this.getEditDataManuftech(currentTechDataList, routeEntryMap,
                            ecoRouteEntry, ecoRouteEntryAfter, changeBill, xTechMap, filterObj);
                    } else if (ecoRouteEntryAfter != null) {
                        currentGridList = this.getEditDataManuftech(currentTechDataList, routeEntryMap,
                            ecoRouteEntryAfter, ecoRouteEntry, changeBill, xTechMap, filterObj);
                    }
                }
                if (!PlatformUtils.isNullList(currentGridList)) {
                    resultList.addAll(currentGridList);
                }
            }
            if (this.isShowDetialLog()) {
                LogUtils.genLogs97(this.logs, filterObj);
            }
            // Per-scheme timing is logged on every pass, whatever the detail-log flag says.
            final long loopEnddate = System.currentTimeMillis() - loopStartTime;
            log.info("mmc-pdm-genDiffTechData,loopCost:" + loopEnddate + "ms,techEntityNumber="
                + techEntityNumber + ",isForward=" + isForward + ",sortEntryIdList.size="
                + sortEntryIdList.size());
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("mmc-pdm-genDiffTechData,allCost:" + enddate + "ms,resultList.size="
            + resultList.size() + ",allStep=" + allStep);
        if (this.isShowDetialLog()) {
            LogUtils.genLogs100(this.logs);
        }
        return resultList;
    }

    // 新增 生成差异数据
    private List<Map<String, Object>> getAddDataManuftech(final List<Map<String, Object>> techDataList,
        final Map<Long, DynamicObject> routeEntryMap, final DynamicObject ecoRouteEntry,
        final DynamicObject changeBill, final Map<String, String> xtechMap, final DynamicObject filterObj) {
        final Long routeEntryId = ecoRouteEntry.getLong("newprocessentryid");
        final DynamicObject routeEntry = routeEntryMap.get(routeEntryId);
        final Long routeId = routeEntry.getLong("routeid");
        final List<Map<String, Object>> refTechDataMapList = new ArrayList<>(techDataList.size());
        int techDataSize = techDataList.size();
        final Set<String> techIdSet = new HashSet<>(techDataSize);
        // Keys are tech id, route entry id and order type joined by underscores; for example, tech
        // 1001 of order type A on route entry 2002 gives 1001_2002_A. The lookup below rebuilds
        // the same shape.
        final Set<String> techExistAddIdSet = this.getExistsTechAddData(techDataList, routeEntryId);
        log.info("getAddDataManuftech+getExistsTechAddData,techExistAddIdSet="
            + ((techExistAddIdSet == null) ? "null" : techExistAddIdSet.toString()));
        final boolean isForward = this.isForward(filterObj);
        for (int i = 0; i < techDataSize; i++) {
            final Map<String, Object> techDataMap = techDataList.get(i);
            final Long opRouteId = this.getLongValue(techDataMap, "processroute");
            if (!routeId.equals(opRouteId)) {
                continue;
            }
            final Long techId = this.getLongValue(techDataMap, "id");
            final String orderType = this.getStringValue(techDataMap, "ordertype");
            final boolean isExistsData =
                techExistAddIdSet.contains(techId + "_" + routeEntryId + "_" + orderType);
            if (this.isShowDetialLog()) {
                LogUtils.genLogs104(this.logs, techDataMap, routeEntry, isExistsData);
            }
            if (isExistsData) {
                continue;
            }
            // A type-A key from queryXTechNoAuditAddData means an unaudited add change bill for
            // this tech and route entry already exists, so no second row is built.
            final String xTechString = this.genXTechKeyString("A", String.valueOf(techId), orderType,
                String.valueOf(routeEntryId));
            if (xtechMap.containsKey(xTechString)) {
                if (this.isShowDetialLog()) {
                    LogUtils.genLogs105(this.logs, routeEntry, xtechMap.get(xTechString));
                }
                continue;
            }
            // The first plan row per order type and tech id wins, giving at most one add row per
            // plan document even when the document has several operations in the list.
            if (techIdSet.add(orderType + "_" + String.valueOf(techId))) {
                refTechDataMapList.add(techDataMap);
            }
        }
        if (refTechDataMapList.isEmpty()) {
            return new ArrayList<>(16);
        }
        techDataSize = refTechDataMapList.size();
        final List<Map<String, Object>> gridList = new ArrayList<>(16);
        final String remark = ResManager.loadKDString("新增工序数据", "GetEcoEffectManuftechBusiness_2",
            "mmc-pdm-business", new Object[0]);
        final ORM orm = ORM.create();
        for (int i = 0; i < techDataSize; i++) {
            final Map<String, Object> refTechDataMap = refTechDataMapList.get(i);
            final Date planBeginTime = this.getDateValue(refTechDataMap, "planstarttime");
            // Only forward schemes check the validity window; isValidDate needs planstarttime and
            // both validity dates to be non-null.
            if (isForward && !(isValidDate(planBeginTime, routeEntry))) {

                if (this.isShowDetialLog()) {
                    LogUtils.genLogs111(this.logs, planBeginTime, routeEntry);
                }
                continue;
            }
            final Map<String, Object> gridMap = this.genGrideDataMap(refTechDataMap, ecoRouteEntry, null,
                changeBill, "A", filterObj);
            gridMap.put("remarksfc", remark);
            // The new row targets a new operation entry, so its id is generated here and replaces
            // the plan entry id copied by genGrideDataMap. The entity is
            // sfc_manftech.oprentryentity for order type A and om_mfttechnics.oprentryentity
            // otherwise.
            gridMap.put("techentryidsfc",
                genLongId(orm, this.getTechEntryEntityName(this.getStringValue(gridMap, "ordertypesfc"))));
            gridList.add(gridMap);
        }
        if (this.isShowDetialLog()) {
            LogUtils.genLogs109(this.logs, gridList);
        }
        return gridList;
    }

    // 删除 生成差异数据
    private List<Map<String, Object>> getDisbaleDataManuftech(final List<Map<String, Object>> techDataList,
        final DynamicObject routeEntry, final DynamicObject ecoRouteEntry, final DynamicObject changeBill,
        final Map<String, String> xTechMap, final DynamicObject filterObj) {
        final Long routeEntryId = ecoRouteEntry.getLong("newprocessentryid");
        final String changeType = "C";
        final List<Map<String, Object>> gridList = new ArrayList<>(techDataList.size());
        final String remark = ResManager.loadKDString("失效工序数据", "GetEcoEffectManuftechBusiness_3",
            "mmc-pdm-business", new Object[0]);
        for (int i = 0; i < techDataList.size(); i++) {
            final Map<String, Object> techDataMap = techDataList.get(i);
            final Long stockRouteEntryId = this.getRouteEntryId(techDataMap);
            if (!stockRouteEntryId.equals(routeEntryId)) {
                continue;
            }
            final int isDisabledValue = this.chkIsDisabled(techDataMap, xTechMap);
            if (this.isShowDetialLog()) {
                LogUtils.genLogs131(this.logs, techDataMap, routeEntry, isDisabledValue, xTechMap);
            }
            if (isDisabledValue != 0) {
                log.info("getDisbaleDataManuftech,chkIsDisabled = true routeEntryId=" + routeEntryId);
                continue;
            }
            final Map<String, Object> gridMap = this.genGrideDataMap(techDataMap, ecoRouteEntry, null, changeBill,
                changeType, filterObj);
            gridMap.put("remarksfc", remark);
            gridList.add(gridMap);
        }
        if (this.isShowDetialLog()) {
            LogUtils.genLogs135(this.logs, gridList);
        }
        return gridList;
    }

    // 变更 生成差异数据
    private List<Map<String, Object>> getEditDataManuftech(final List<Map<String, Object>> techDataList,
        final Map<Long, DynamicObject> routeEntryMap, final DynamicObject ecoRouteEntry,
        final DynamicObject ecoRouteEntryAfter, final DynamicObject changeBill, final Map<String, String> xTechMap,
        final DynamicObject filterObj) {
        final Long beforeRouteEntryId = ecoRouteEntry.getLong("newprocessentryid"); // 变动前路线分录id
        final DynamicObject routeEntryBefore = routeEntryMap.get(beforeRouteEntryId);
        final List<Map<String, Object>> gridList = new ArrayList<>(128);
        final String changeType = "B";
        final String remark = ResManager.loadKDString("修改工序数据", "GetEcoEffectManuftechBusiness_4",
            "mmc-pdm-business", new Object[0]);
        for (final Map<String, Object> techDataMap : techDataList) {
            final Long techRouteEntryId = this.getRouteEntryId(techDataMap);
            if (!techRouteEntryId.equals(beforeRouteEntryId)) {
                continue;
            }
            final Long techEntryId = this.getLongValue(techDataMap, "oprentryentity");
            final String orderType = this.getStringValue(techDataMap, "ordertype");
            final String xTechString =
                this.genXTechKeyString("B", String.valueOf(techEntryId), orderType, "");
            if (xTechMap.containsKey(xTechString)) {
                log.info("getEditDataManuftech,xTechMap.containsKey(xTechString) ,xTechString = " + xTechString);
                if (this.isShowDetialLog()) {
                    LogUtils.genLogs136(this.logs, techDataMap, routeEntryBefore, xTechMap);
                }
                continue;
            }
            final Map<String, Object> gridMap = this.genGrideDataMap(techDataMap, ecoRouteEntry, ecoRouteEntryAfter,
                changeBill, changeType, filterObj);
            gridMap.put("remarksfc", remark);
            gridList.add(gridMap);
        }
        if (this.isShowDetialLog()) {
            LogUtils.genLogs152(this.logs, gridList);
        }
        return gridList;
    }

    /**
     * 判断工序是否已失效，或已存在未审核的变更数据
     */
    private int chkIsDisabled(final Map<String, Object> techDataMap, final Map<String, String> xTechMap) {
        final boolean isInvalid = this.getBooleanValue(techDataMap, "oprentryentity.oprinvalid");
        if (isInvalid) {
            return 1;
        }
        final String techEntryId = String.valueOf(this.getLongValue(techDataMap, "oprentryentity"));
        final String orderType = this.getStringValue(techDataMap, "ordertype");
        final String xTechString = this.genXTechKeyString("B", techEntryId, orderType, "");
        if (xTechMap.containsKey(xTechString)) {
            return 2;
        }
        return 0;
    }

    /**
     * Maps a plan row and the ECN entry (or its after partner) to one grid row. isAdd is true for
     * forward add or reverse disable, isDisable for forward disable or reverse add, and both are
     * false for modify. Before columns come from the plan and are blanked ("", 0L or false) when
     * isAdd. After columns come from the ECN entry and are blanked when isDisable. Quantities and
     * units take the plan values when isDisable and the ECN values otherwise.
     */
    private Map<String, Object> genGrideDataMap(final Map<String, Object> techDataMap,
        final DynamicObject ecoRouteEntry, final DynamicObject ecoRouteEntryAfter, final DynamicObject ecoBill,
        final String changeType, final DynamicObject filterObj) {
        final Map<String, Object> gridMap = new HashMap<>(128);
        final boolean isForward = this.isForward(filterObj);
        final boolean isAddEntryMode = this.isAddMode(ecoRouteEntry);
        final boolean isDisableEntryMode = this.isDisableModifyMode(ecoRouteEntry);
        final boolean isAdd = (isAddEntryMode && isForward) || (isDisableEntryMode && !isForward);
        final boolean isDisable = (isAddEntryMode && !isForward) || (isDisableEntryMode && isForward);
        gridMap.put("techidsfc", techDataMap.get("id")); // 工艺ID
        gridMap.put("techentryidsfc", techDataMap.get("oprentryentity")); // 工艺分录ID
        gridMap.put("technosfc", techDataMap.get("billno")); // 工艺单据编号
        gridMap.put("processroutesfc", techDataMap.get("processroute")); // 工艺路线
        gridMap.put("beforeoprparentsfc", isAdd ? "" : techDataMap.get("oprentryentity.oprparent")); // 变动前-上道工序
        gridMap.put("afteroprparentsfc",
            isDisable ? "" : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "parent")); // 变动后-上道工序
        gridMap.put("beforeoprnosfc", isAdd ? "" : techDataMap.get("oprentryentity.oprno")); // 变动前-工序号码
        gridMap.put("afteroprnosfc",
            isDisable ? "" : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "operationno")); // 变动后-工序号码
        gridMap.put("beforeoproperationsfc",
            isAdd ? 0L : techDataMap.get("oprentryentity.oproperation")); // 变动前-工序
        gridMap.put("afteroproperationsfc", isDisable ? 0L
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "operation")); // 变动后-工序
        gridMap.put("beforeopdescsfc",
            isAdd ? "" : techDataMap.get("oprentryentity.oprdescription")); // 变动前-工序描述
        gridMap.put("afteropdescsfc",
            isDisable ? "" : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "operationdesc")); // 变动后-工序描述
        gridMap.put("beforemachiningtypesfc",
            isAdd ? "" : techDataMap.get("oprentryentity.machiningtype")); // 变动前委外方式
        gridMap.put("aftermachiningtypesfc",
            isDisable ? "" : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "machiningtype")); // 变动后委外方式
        gridMap.put("beforeoprorgsfc",
            isAdd ? 0L : techDataMap.get("oprentryentity.oprorg")); // 变动前生产组织
        gridMap.put("afteroprorgsfc", isDisable ? 0L
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "productionorg")); // 变动后生产组织
        gridMap.put("beforeoprworkcentersfc",
            isAdd ? 0L : techDataMap.get("oprentryentity.oprworkcenter")); // 变动前工作中心
        gridMap.put("afteroprworkcentersfc",
            isDisable ? 0L : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "workcenter")); // 变动后工作中心
        gridMap.put("beforeoprctrlstrategysfc",
            isAdd ? 0L : techDataMap.get("oprentryentity.oprctrlstrategy")); // 变动前下工单控制策略
        gridMap.put("afteroprctrlstrategysfc",
            isDisable ? 0L : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "oprctrlstrategy")); // 变动后下工单控制策略
        gridMap.put("beforestoragepointsfc",
            isAdd ? false : techDataMap.get("oprentryentity.storagepoint")); // 变动前库存点
        gridMap.put("afterstoragepointsfc",
            isDisable ? false : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "storagepoint")); // 变动后库存点
        gridMap.put("beforecollaborativesfc",
            isAdd ? false : techDataMap.get("oprentryentity.collaborative")); // 变动前协作
        gridMap.put("aftercollaborativesfc",
            isDisable ? false : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "collaborative")); // 变动后协作
        gridMap.put("beforeismilestonesfc",
            isAdd ? false : techDataMap.get("oprentryentity.ismilestoneprocess"));// 变动前里程碑
        gridMap.put("afterismilestonesfc", isDisable ? false
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "ismilestoneprocess")); // 变动后里程碑
        gridMap.put("oprplanbegintimesfc", techDataMap.get("oprentryentity.oprplanbegintime")); // 工序计划开工
        gridMap.put("oprplanfinishtimesfc", techDataMap.get("oprentryentity.oprplanfinishtime")); // 工序计划完工
        gridMap.put("operationqtysfc", isDisable ? techDataMap.get("oprentryentity.operationqty")
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "operationqty")); // 工序数量
        gridMap.put("headqtysfc", isDisable ? techDataMap.get("oprentryentity.headqty")
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "headqty")); // 首工序数量
        gridMap.put("headunitsfc", isDisable ? techDataMap.get("oprentryentity.headunit")
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "headunit")); // 首工序数量单位
        gridMap.put("basebatchqtysfc", isDisable ? techDataMap.get("oprentryentity.basebatchqty")
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "basebatchqty")); // 基本批量
        gridMap.put("oprunitsfc", isDisable ? techDataMap.get("oprentryentity.oprunit")
            : this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "operationunit")); // 工序单位
        gridMap.put("oprsourceentryidsfc",
            this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "newprocessentryid")); // 变动后路线分录ID
        gridMap.put("oldoprsourceentryidsfc",
            this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "oldprocessentryid")); // 变动前路线分录ID
        // An added operation starts with status A and sequence 0; other rows keep the plan's
        // status and sequence.
        gridMap.put("oprstatussfc",
            isAdd ? "A" : techDataMap.get("oprentryentity.oprstatus")); // 状态
        gridMap.put("entryseqsfc", isAdd ? 0 : techDataMap.get("oprentryentity.seq")); // 序号
        gridMap.put("orgsfc", techDataMap.get("org")); // 工产品工厂
        gridMap.put("ecochangebillnosfc", ecoBill.get("billno")); // 工程变更编码
        gridMap.put("ecochangebillstatussfc", ecoBill.get("billstatus")); // 工程变更单据状态
        gridMap.put("orderbillnosfc", techDataMap.get("mftentryseq.headbillno")); // 工单编号
        // ECN entry mode C is reported as B; other modes pass through unchanged.
        gridMap.put("entrymodesfc",
            "C".equals(ecoRouteEntry.getString("entrymode")) ? "B" : ecoRouteEntry.getString("entrymode"));
        gridMap.put("changetypesfc", changeType);
        gridMap.put("productmaterialsfc", techDataMap.get("material")); // 工产品物料
        gridMap.put("productunitsfc", techDataMap.get("baseunit")); // 工产品单位
        gridMap.put("orderqtysfc", techDataMap.get("qty")); // 工产品数量
        gridMap.put("acttimesfc", this.getEcoRouteFieldValue(ecoRouteEntry, ecoRouteEntryAfter, "acttime")); // 生效日期
        gridMap.put("transactiontypesfc", techDataMap.get("transactiontype")); // 业务类型
        gridMap.put("ordertypesfc", techDataMap.get("ordertype")); // 单据类型
        gridMap.put("orderidsfc", techDataMap.get("manufactureorderid")); // 生产订单ID
        gridMap.put("orderentryidsfc", techDataMap.get("mftentryseq")); // 生产订单分录ID
        gridMap.put("ecoidsfc", ecoBill.getLong("id"));
        gridMap.put("ecopentyridsfc", this.getEcoPEntryId(ecoBill, ecoRouteEntry.getLong("ecorouteid")));
        gridMap.put("ecorouteentryidsfc", ecoRouteEntry.get("entryid")); // 工程变更路线分录id
        gridMap.put("afterecorouteentryidsfc",
            ecoRouteEntryAfter == null ? 0L : ecoRouteEntryAfter.get("entryid")); // 变动后工程变更路线分录id
        gridMap.put("remarksfc", this.getStringValue(techDataMap, "remark")); // 备注
        gridMap.put("ecorequirefiltersfc", filterObj.getPkValue());
        gridMap.put("islocksfc", false);
        // Must stay the last put: for non-disable rows getOprQty reads orderqtysfc, headunitsfc,
        // oprunitsfc, productmaterialsfc, headqtysfc and operationqtysfc from this same map.
        gridMap.put("oprqtysfc",
            isDisable ? techDataMap.get("oprentryentity.oprqty") : this.getOprQty(gridMap));
        return gridMap;
    }

    /**
     * Prefers the after entry when one is given, so modify rows show the changed values; reference
     * fields are reduced to their primary key so the grid holds plain ids.
     */
    private Object getEcoRouteFieldValue(final DynamicObject ecoRouteEntry,
        final DynamicObject ecoRouteEntryAfter, final String fieldNumber) {
        final Object data =
            (ecoRouteEntryAfter == null) ? ecoRouteEntry.get(fieldNumber) : ecoRouteEntryAfter.get(fieldNumber);
        if (data instanceof DynamicObject) {
            return ((DynamicObject) data).getPkValue();
        } else {
            return data;
        }
    }

    /**
     * 获取工序计划数量
     */
    private BigDecimal getOprQty(final Map<String, Object> dataMap) {
        final BigDecimal orderQty = this.getBigDecimalValue(dataMap, "orderqtysfc"); // 工产品数量
        final Long headUnitId = this.getLongValue(dataMap, "headunitsfc"); // 首工序数量单位
        final Long oprUnitId = this.getLongValue(dataMap, "oprunitsfc"); // 工序单位
        final Long materialId = this.getLongValue(dataMap, "productmaterialsfc"); // 工产品物料
        final BigDecimal headQty = this.getBigDecimalValue(dataMap, "headqtysfc"); // 首工序数量
        final BigDecimal operationQty = this.getBigDecimalValue(dataMap, "operationqtysfc"); // 工序数量
        final BigDecimal batchQty = UnitConvertHelper.calculateNewQty(orderQty, oprUnitId, headUnitId, materialId,
            new StringBuilder());
        return MMCUtils.multiplyAndDivide(batchQty, operationQty, headQty);
    }

    /**
     * Order type A, which getManuftechTag assigns to sfc_manftech plans, maps to the sfc entity;
     * any other value maps to the om entity.
     */
    private String getTechEntryEntityName(final String orderType) {
        if ("A".equals(orderType)) {
            return "sfc_manftech.oprentryentity";
        } else {
            return "om_mfttechnics.oprentryentity";
        }
    }

    /**
     * 已存在的数据，不用再生成
     */
    private Set<String> getExistsTechAddData(final List<Map<String, Object>> techDataList, final Long routeEntryId) {
        final long startTime = System.currentTimeMillis();
        final Map<String, Set<Long>> techIdMap = new HashMap<>(16);
        for (int i = 0; i < techDataList.size(); i++) {
            final Map<String, Object> techDataMap = techDataList.get(i);
            final Long techId = this.getLongValue(techDataMap, "id");
            final String orderType = this.getStringValue(techDataMap, "ordertype");
            // The set is put back on every pass, which covers a freshly created set and is
            // harmless for an existing one.
            Set<Long> techIdSet = techIdMap.get(orderType);
            if (techIdSet == null) {
                techIdSet = new HashSet<>(techDataList.size());
            }
            techIdSet.add(techId);
            techIdMap.put(orderType, techIdSet);
        }
        final Set<String> existTechIdSet = new HashSet<>(techDataList.size());

        final Set<Long> routeEntryIdSet = new HashSet<>(16);
        routeEntryIdSet.add(routeEntryId);
        for (final Map.Entry<String, Set<Long>> entrys : techIdMap.entrySet()) {
            final String orderType = entrys.getKey();
            final Set<Long> techIdSet = entrys.getValue();
            this.queryTechAddData(techIdSet, orderType, existTechIdSet, routeEntryIdSet);
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("getExistsTechAddData,cost:" + enddate + "ms,techDataList.size=" + techDataList.size());
        return existTechIdSet;
    }

    /**
     * Adds a key for each operation row of the given techs whose source route entry is in
     * routeEntryIdSet. Order type A reads t_pom_manftechentry and any other type reads
     * t_om_mfttechnicse3. An empty tech set returns before any SQL is built, which would otherwise
     * end in an empty in list.
     */
    private void queryTechAddData(final Set<Long> techIdSet, final String orderType,
        final Set<String> existTechIdSet, final Set<Long> routeEntryIdSet) {
        if ((techIdSet == null) || techIdSet.isEmpty()) {
            return;
        }
        final int techSize = techIdSet.size();
        final int routeEntrySize = routeEntryIdSet.size();
        final List<Object> paramList = new ArrayList<>(techSize + routeEntrySize + 1);
        final StringBuilder sb = new StringBuilder();
        int seq = 0;
        sb.append(" select ");
        sb.append(" a.foprsourceentryid ").append(" as ").append("frouteentryid");
        sb.append(" , a.fid ").append(" as ").append("ftechid");
        if ("A".equals(orderType)) {
            sb.append(" from t_pom_manftechentry a ");
        } else {
            sb.append(" from t_om_mfttechnicse3 a ");
        }
        sb.append(" where a.fid in ( ");
        // One placeholder per id, with a comma after every one but the last; for example, three
        // ids give "? , ? , ?", with the parameters bound in the same order.
        for (final Long techId : techIdSet) {
            seq = seq + 1;
            paramList.add(techId);
            sb.append(" ? ");
            if (seq != techSize) {
                sb.append(" , ");
            }
        }
        sb.append(" ) ");
        sb.append(" and a.foprsourceentryid in (  ");
        seq = 0;
        for (final Long routeEntryId : routeEntryIdSet) {
            seq = seq + 1;
            // Route entry ids are bound as strings, matching how foprsourceentryid is read
            // elsewhere (getRouteEntryId parses it from text).
            paramList.add(String.valueOf(routeEntryId));
            sb.append(" ? ");
            if (seq != routeEntrySize) {
                sb.append(" , ");
            }
        }
        sb.append(" ) ");
        try (
            final DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("queryTechAddData"), this.scmDBRoute,
                sb.toString(), paramList.toArray())) {
            for (final Row row : ds) {
                final Long ftechId = row.getLong("ftechid");
                final String frouteEntryid = row.getString("frouteentryid");
                existTechIdSet.add(ftechId + "_" + frouteEntryid + "_" + orderType);
            }
        }
        return;
    }

    /**
     * Queries pdm_ecoroute_entryf7 for the given entry ids with the base fields plus any scheme
     * match fields, and returns the rows keyed by entryid. routeEntryIdSet and sortEntryIdList are
     * output parameters; a null routeEntryIdSet skips collecting route entry ids.
     */
    public Map<Long, DynamicObject> getEcoRouteEntryData(final Set<Long> ecoRouteEntryIdSet,
        final Set<Long> routeEntryIdSet, final List<Long> sortEntryIdList, final Set<String> filterExtFieldSet) {
        final long startTime = System.currentTimeMillis();
        final Map<Long, DynamicObject> dataMap = new HashMap<>(16);
        final QFilter filter = new QFilter("id", "in", ecoRouteEntryIdSet);
        final QFilter[] qFilters = new QFilter[] {filter};
        final String selectProperties = this.getEcoRouteEntryDataSelectProperties(filterExtFieldSet);
        final DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_ecoroute_entryf7", selectProperties, qFilters, "ecorouteid,entryseq");
        for (final DynamicObject dy : coll) {
            sortEntryIdList.add(dy.getLong("entryid"));
            dataMap.put(dy.getLong("entryid"), dy);
            if (routeEntryIdSet != null) {
                final Long routeEntryId = dy.getLong("newprocessentryid");
                if (!PlatformUtils.isNullLong(routeEntryId)) {
                    routeEntryIdSet.add(routeEntryId);
                }
            }
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info(
            "getEcoRouteEntryData,cost:" + enddate + "ms,ecoRouteEntryIdSet.size=" + ecoRouteEntryIdSet.size());
        return dataMap;
    }

    private String getEcoRouteEntryDataSelectProperties(final Set<String> filterExtFieldSet) {
        final Set<String> fields = this.getECNEntryFields(filterExtFieldSet);
        return genStringBySet(fields);
    }

    /**
     * Scheme match fields are merged in so the formula check in isMatchTechByEcoRouteEntry can
     * read them from the same ECN row; because this is a set, names that repeat a base field
     * collapse into one.
     */
    private Set<String> getECNEntryFields(final Set<String> filterExtFieldSet) {
        final Set<String> queryFieldSet = new HashSet<>(64);
        queryFieldSet.add("id");
        queryFieldSet.add("entryid"); // 路线分录ID
        queryFieldSet.add("entrymode"); // 变更类型
        queryFieldSet.add("parent"); // 上道工序
        queryFieldSet.add("operationno"); // 工序号码
        queryFieldSet.add("machiningtype");
        queryFieldSet.add("productionorg"); // 生产组织
        queryFieldSet.add("workcenter"); // 工作中心
        queryFieldSet.add("operation"); // 工序
        queryFieldSet.add("operationdesc"); // 描述
        queryFieldSet.add("oprctrlstrategy"); // 下工单控制策略
        queryFieldSet.add("basebatchqty"); // 基本批量
        queryFieldSet.add("operationunit"); // 工序单位
        queryFieldSet.add("collaborative"); // 协作
        queryFieldSet.add("ismilestoneprocess"); // 里程碑
        queryFieldSet.add("storagepoint"); // 库存点
        queryFieldSet.add("headqty"); // 首工序数量
        queryFieldSet.add("headunit"); // 首工序单位
        queryFieldSet.add("operationqty"); // 工序数量
        queryFieldSet.add("entryvaliddate");
        queryFieldSet.add("entryinvaliddate");
        queryFieldSet.add("ecorouteid");
        queryFieldSet.add("acttime");
        queryFieldSet.add("oldprocessentryid");
        queryFieldSet.add("newprocessentryid");
        queryFieldSet.add("esremark");
        queryFieldSet.add("entryseq");
        queryFieldSet.add("estimatestatus");
        if (!PlatformUtils.isNullSet(filterExtFieldSet)) {
            queryFieldSet.addAll(filterExtFieldSet);
        }
        return queryFieldSet;
    }

    private String getRouteEntrySelectProperties() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id "); // 路线ID
        sb.append(",entryid "); // 路线分录ID
        sb.append(",entryseq ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",operation "); // 工序
        sb.append(",parent "); // 上道工序
        sb.append(",operationno "); // 工序号码
        sb.append(",machiningtype ");
        sb.append(",productionorg "); // 生产组织
        sb.append(",workcenter "); // 工作中心
        sb.append(",operationdesc "); // 描述
        sb.append(",oprctrlstrategy "); // 下工单控制策略
        sb.append(",operationqty "); // 工序数量
        sb.append(",operationunit "); // 工序单位
        sb.append(",collaborative "); // 协作
        sb.append(",ismilestoneprocess "); // 里程碑
        sb.append(",storagepoint "); // 库存点
        sb.append(",routeid "); // 工艺路线
        sb.append(",headqty "); // 首工序数量
        sb.append(",basebatchqty "); // 基本批量
        sb.append(",headunit "); // 首工序数量单位
        return sb.toString();
    }

    /**
     * An empty id set returns an empty map without querying. Rows are keyed by entryid, the value
     * that newprocessentryid lookups use.
     */
    public Map<Long, DynamicObject> getRouteEntryData(final Set<Long> routeEntryIdSet) {
        if (routeEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        final long startTime = System.currentTimeMillis();
        final Map<Long, DynamicObject> dataMap = new HashMap<>(routeEntryIdSet.size());
        final QFilter filter = new QFilter("entryid", "in", routeEntryIdSet);
        final QFilter[] qFilters = new QFilter[] {filter};
        final String selectProperties = this.getRouteEntrySelectProperties();

        final DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_route_processentry", selectProperties, qFilters);
        for (final DynamicObject dy : coll) {
            dataMap.put(dy.getLong("entryid"), dy);
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("getRouteEntryData,cost:" + enddate + "ms,routeEntryIdSet.size=" + routeEntryIdSet.size());
        return dataMap;
    }

    /**
     * The key is the full class name, an underscore and the given tag, for example the class name
     * followed by _queryTechAddData.
     */
    @Override
    public String getAlgoxKeyString(final String paramString) {
        return GetEcoEffectManuftechBusiness.class.getName() + "_" + paramString;
    }

    /**
     * Returns the date condition for one plan query, or null for none. With datematchbysfc A, the
     * add variant compares the plan header planstarttime with minActTime and the edit variant
     * compares the operation plan begin time with it; a null minActTime gives no condition. With B
     * or C, both variants compare the operation plan begin time against getMinDateByDelay. Any
     * other mode gives null.
     */
    private QFilter genDateQueryFilter(final Date maxActTime, final Date minActTime, final Date hisMinActTime,
        final DynamicObject filterObj, final boolean isAdd) {
        QFilter otherFilter = null;
        if (isAdd) {
            final String addMode = filterObj.getString("datematchbysfc");
            if ("A".equals(addMode)) {
                if (minActTime != null) {
                    otherFilter = new QFilter("planstarttime", ">=", minActTime);
                }
            } else if ("B".equals(addMode) || "C".equals(addMode)) {
                // 比较日期是工序的计划开工时间
                otherFilter = new QFilter("oprentryentity.oprplanbegintime", ">=",
                    this.getMinDateByDelay(filterObj, hisMinActTime));
            }
        } else {
            final String editMode = filterObj.getString("datematchbysfc");
            if ("A".equals(editMode)) {
                if (minActTime != null) {
                    otherFilter = new QFilter("oprentryentity.oprplanbegintime", ">=", minActTime);
                }
            } else if ("B".equals(editMode) || "C".equals(editMode)) {
                // 比较日期是工序的计划开工时间
                otherFilter = new QFilter("oprentryentity.oprplanbegintime", ">=",
                    this.getMinDateByDelay(filterObj, hisMinActTime));
            }
        }
        return otherFilter;
    }

    /**
     * Plan operations link to route entries through oprsourceentryid, which holds text, so the ids
     * are turned into strings before the in filter. The scheme's common query is always appended,
     * and the date filter only when it is present.
     */
    private List<Map<String, Object>> getManuftechDataByRouteEntryId(final Set<Long> routeEntryIdSet,
        final QFilter otherFilter, final DynamicObject filterObject) {
        final QFilter qFilter = new QFilter("oprentryentity.oprsourceentryid", "in",
            PlatformUtils.ParseLongToStringSet(routeEntryIdSet));
        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }
        qFilter.and(this.getCommonQuery(filterObject));
        final String manuftechEntityNumber =
            (String) filterObject.getDynamicObject("objectentity").getPkValue();
        final Set<String> filterExtFieldSet = this.getMatchFieldSet(filterObject, manuftechEntityNumber);
        final DataSet manuftechDataSet =
            this.getManuftechDataSet(qFilter, manuftechEntityNumber, filterExtFieldSet);
        final List<Map<String, Object>> techDataList = MMCUtils.parseToList(manuftechDataSet);
        log.info("getManuftechDataByRouteEntryId,qFilter=" + qFilter.toString() + ",techDataList="
            + ((techDataList == null) ? "null" : techDataList.toString()));
        manuftechDataSet.close();
        if (this.isShowDetialLog()) {
            LogUtils.genLogs103(this.logs, techDataList, qFilter, manuftechEntityNumber);
        }
        return techDataList;
    }

    @Override
    public int getIdBatchMaxSize() {
        return 1000;
    }

    /**
     * Works in two phases. transIdQFilter first reduces the full filter to one operation entry id
     * per plan document, then those ids are queried in batches from splitIdData with only an
     * entry-id filter. Each plan document therefore contributes a single row here.
     */
    private List<Map<String, Object>> getManuftechDataByRouteId(final Set<Long> routeIdSet,
        final QFilter otherFilter, final DynamicObject filterObject) {
        final QFilter qFilter = new QFilter("processroute", "in", routeIdSet);
        if (otherFilter != null) {
            qFilter.and(otherFilter);
        }
        final List<Map<String, Object>> techDataList = new ArrayList<>(64);
        qFilter.and(this.getCommonQuery(filterObject));
        final String techEntityNumber = (String) filterObject.getDynamicObject("objectentity").getPkValue();
        final List<Long> techEntryIdList = this.transIdQFilter(qFilter, techEntityNumber);
        final List<List<Long>> splits = this.splitIdData(techEntryIdList);
        if (!splits.isEmpty()) {
            final Set<String> filterExtFieldSet = this.getMatchFieldSet(filterObject, techEntityNumber);

            for (final List<Long> list : splits) {

                if ((list != null) && !list.isEmpty()) {

                    final QFilter filters = new QFilter("oprentryentity.id", "in", list.toArray());
                    final DataSet manuftechDataSet =
                        this.getManuftechDataSet(filters, techEntityNumber, filterExtFieldSet);
                    // Each batch DataSet is closed after conversion; when there are no batches,
                    // both the queries and the match-field lookup are skipped.
                    if (manuftechDataSet != null) {
                        final List<Map<String, Object>> toList = MMCUtils.parseToList(manuftechDataSet);
                        if ((toList != null) && !toList.isEmpty()) {
                            techDataList.addAll(toList);
                        }
                        manuftechDataSet.close();
                    }

                }

            }

        }

        if (this.isShowDetialLog()) {
            LogUtils.genLogs102(this.logs, techDataList, qFilter, techEntityNumber);
        }
        return techDataList;
    }

    private DataSet getManuftechDataSet(final QFilter qFilter, final String techEntityNumber,
        final Set<String> filterExtFieldSet) {
        final String selectProperties = getTechSelectProperties(techEntityNumber, filterExtFieldSet);
        return this.getManuftechDataSet(qFilter, techEntityNumber, selectProperties);
    }

    /**
     * Adds a constant ordertype column, A for sfc_manftech and B otherwise, so rows from either
     * entity carry their type; the value is wrapped in single quotes to form a string expression
     * for addField.
     */
    private DataSet getManuftechDataSet(final QFilter qFilter, final String techEntityNumber,
        final String selectProperties) {
        final long startTime = System.currentTimeMillis();
        DataSet mftstockDataSet =
            QueryServiceHelper.queryDataSet(this.getAlgoxKeyString("getManuftechDataSet"), techEntityNumber,
                selectProperties, new QFilter[] {qFilter}, "");
        final String orderType = "'" + this.getManuftechTag(techEntityNumber) + "'";
        mftstockDataSet = mftstockDataSet.addField(orderType, "ordertype");
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("queryMftStockDataSet,cost:" + enddate + "ms,techEntityNumber=" + techEntityNumber
            + ",selectProperties=" + selectProperties + ",qFilter=" + qFilter.toString());
        return mftstockDataSet;
    }

    private String getManuftechTag(final String techEntityNumber) {
        return "sfc_manftech".equals(techEntityNumber) ? "A" : "B";
    }

    /**
     * 获取工艺数据查询的参数
     * 
     * @return String
     */
    public static String getTechSelectProperties(final String entityNumber, final Set<String> filterExtFieldSet) {
        final Set<String> fields = getTechFields(entityNumber, filterExtFieldSet);
        return genStringBySet(fields);
    }

    /**
     * Combines base plan header, order-entry and operation-entry fields with any scheme match
     * fields; genGrideDataMap, isDateMatch, chkIsDisabled, filterCurrentList and getTechDesc read
     * these keys from the resulting maps.
     */
    private static Set<String> getTechFields(final String entityNumber, final Set<String> extFieldSet) {
        final Set<String> queryFieldSet = new HashSet<>(64);
        queryFieldSet.add("id");
        queryFieldSet.add("org");
        queryFieldSet.add("billno");
        queryFieldSet.add("material");
        queryFieldSet.add("configuredcode");
        queryFieldSet.add("baseunit");
        queryFieldSet.add("qty");
        queryFieldSet.add("transactiontype");
        queryFieldSet.add("processroute");
        queryFieldSet.add("mftentryseq.headbillno");
        queryFieldSet.add("manufactureorderid");
        queryFieldSet.add("mftentryseq");
        queryFieldSet.add("mftentryseq.planstatus");
        queryFieldSet.add("mftentryseq.pickstatus");
        queryFieldSet.add("mftentryseq.bizstatus");
        queryFieldSet.add("planstarttime");
        queryFieldSet.add("planfinishtime");
        queryFieldSet.add("oprentryentity");
        queryFieldSet.add("oprentryentity.oprparent");
        queryFieldSet.add("oprentryentity.oprno");
        queryFieldSet.add("oprentryentity.machiningtype");
        queryFieldSet.add("oprentryentity.oprorg");
        queryFieldSet.add("oprentryentity.oprworkcenter");
        queryFieldSet.add("oprentryentity.oproperation");
        queryFieldSet.add("oprentryentity.oprdescription");
        queryFieldSet.add("oprentryentity.oprctrlstrategy");
        queryFieldSet.add("oprentryentity.oprqty");
        queryFieldSet.add("oprentryentity.operationqty");
        queryFieldSet.add("oprentryentity.oprunit");
        queryFieldSet.add("oprentryentity.headqty");
        queryFieldSet.add("oprentryentity.basebatchqty");
        queryFieldSet.add("oprentryentity.headunit");
        queryFieldSet.add("oprentryentity.oprplanbegintime");
        queryFieldSet.add("oprentryentity.oprplanfinishtime");
        queryFieldSet.add("oprentryentity.storagepoint");
        queryFieldSet.add("oprentryentity.collaborative");
        queryFieldSet.add("oprentryentity.ismilestoneprocess");
        queryFieldSet.add("oprentryentity.oprsourceentryid");
        queryFieldSet.add("oprentryentity.oprstatus");
        queryFieldSet.add("oprentryentity.oprinvalid");
        queryFieldSet.add("oprentryentity.seq");
        if (!PlatformUtils.isNullSet(extFieldSet)) {
            queryFieldSet.addAll(extFieldSet);
        }
        return queryFieldSet;
    }

    /**
     * Groups the filtered plan rows by document id and keeps the largest operation entry id of
     * each; for example, a document with entries 101, 102 and 105 contributes 105 alone.
     * try-with-resources closes the DataSet.
     */
    private List<Long> transIdQFilter(final QFilter oldQFilter, final String entityName) {
        final long startTime = System.currentTimeMillis();
        final String selectProperties = "id,oprentryentity.id entryid";
        final String[] groups = new String[] {"id"};
        final List<Long> entryIdList = new ArrayList<>(64);
        try (
            final DataSet dataSet =
                QueryServiceHelper.queryDataSet(this.getAlgoxKeyString("transIdQFilter"), entityName,
                    selectProperties, new QFilter[] {oldQFilter}, "")
                    .groupBy(groups)
                    .max("entryid")
                    .finish()) {
            while (dataSet.hasNext()) {
                final Row arow = dataSet.next();
                entryIdList.add(arow.getLong("entryid"));
            }
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("transIdQFilter,cost:" + enddate + "ms,entryIdList.size=" + entryIdList.size());
        return entryIdList;
    }

    /**
     * 查询工序数据对应的未审核工序变更单
     */
    private Map<String, String> getXTechDataMap(final List<Map<String, Object>> techDataList) {
        final long startTime = System.currentTimeMillis();
        final Map<String, Set<Long>> techIdMap = new HashMap<>(16);
        final Map<String, Set<Long>> techEntryIdMap = new HashMap<>(16);
        for (int i = 0; i < techDataList.size(); i++) {
            final Map<String, Object> techDataMap = techDataList.get(i);
            final Long techId = this.getLongValue(techDataMap, "id");
            final Long techEntryId = this.getLongValue(techDataMap, "oprentryentity");
            final String orderType = this.getStringValue(techDataMap, "ordertype");
            Set<Long> techIdSet = techIdMap.get(orderType);
            if (techIdSet == null) {
                techIdSet = new HashSet<>(techDataList.size());
            }
            techIdSet.add(techId);
            techIdMap.put(orderType, techIdSet);
            Set<Long> techEntryIdSet = techEntryIdMap.get(orderType);
            if (techEntryIdSet == null) {
                techEntryIdSet = new HashSet<>(techDataList.size());
            }
            techEntryIdSet.add(techEntryId);
            techEntryIdMap.put(orderType, techEntryIdSet);
        }
        final Map<String, String> xMap = new HashMap<>(128);
        for (final Map.Entry<String, Set<Long>> entrys : techEntryIdMap.entrySet()) {
            final String orderType = entrys.getKey();
            final Set<Long> techEntryIdSet = entrys.getValue();
            // queryPKType : B
            this.queryXTechNoAuditData(techEntryIdSet, orderType, xMap);
        }
        for (final Map.Entry<String, Set<Long>> entrys : techIdMap.entrySet()) {
            final String orderType = entrys.getKey();
            final Set<Long> techIdSet = entrys.getValue();
            // queryPKType : A
            this.queryXTechNoAuditAddData(techIdSet, orderType, xMap);
        }
        final long enddate = System.currentTimeMillis() - startTime;
        log.info("getXTechDataMap,cost:" + enddate + "ms,techDataList.size=" + techDataList.size());
        return xMap;
    }

    /**
     * 根据工序id获取 对应的单据状态为:暂存、已提交的 工序变更单
     * {@link GetEcoEffectManuftechBusiness#queryXTechNoAuditAddData(Set, String, Map)}
     */
    private Map<String, String> queryXTechNoAuditData(final Set<Long> techEntryIdSet, final String orderType,
        final Map<String, String> xTechMap) {
        if ((techEntryIdSet == null) || techEntryIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        final String xHeadTable = "t_sfc_xmftorderentry_m";
        final String xEntryTable = "t_sfc_xmanftechentry";
        final SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" s.fbillno ").append(" as ").append("fxbillno");
        sb.append(",b.foprentryid ").append(" as ").append("ftechentryid");
        sb.append(" from ").append(xHeadTable).append(" s ");
        sb.append(" inner join ").append(xEntryTable).append(" b on b.fid = s.fid  ");
        sb.append(" where s.fbillstatus in('A','B') and ");
        sb.appendIn("b.foprentryid", techEntryIdSet.toArray());
        try (
            final DataSet ds =
                DB.queryDataSet(this.getAlgoxKeyString("queryXTechNoAuditData"), this.scmDBRoute, sb)) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final String fxbillno = row.getString("fxbillno");
                final String ftechEntryId = row.getString("ftechentryid");
                final String keyString = this.genXTechKeyString("B", ftechEntryId,
                    orderType, "");
                xTechMap.put(keyString, fxbillno);
            }
        }
        return xTechMap;
    }

    /**
     * 根据工艺id获取 对应的单据状态为:暂存、已提交的 新增工序变更单
     */
    private Map<String, String> queryXTechNoAuditAddData(final Set<Long> techIdSet, final String orderType,
        final Map<String, String> xTechMap) {
        if ((techIdSet == null) || techIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        final String xHeadTable = "t_sfc_xmftorderentry_m";
        final String xEntryTable = "t_sfc_xmanftechentry";
        final SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" s.fbillno ").append(" as ").append("fxbillno");
        sb.append(",a.foprmanftechid ").append(" as ").append("ftechid");
        sb.append(",a.foprsourceentryid ").append(" as ").append("frouteentryid");
        sb.append(" from ").append(xHeadTable).append(" s ");
        sb.append(" inner join ").append(xEntryTable).append(" a on a.fid  = s.fid   ");
        sb.append(" where s.fbillstatus in('A','B') and ");
        sb.append(" a.foprchangetype = 'A' and ");
        sb.appendIn("a.foprmanftechid", techIdSet.toArray());
        try (
            final DataSet ds =
                DB.queryDataSet(this.getAlgoxKeyString("queryXTechNoAuditAddData"), this.scmDBRoute, sb)) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final String fxbillno = row.getString("fxbillno");
                final String ftechid = row.getString("ftechid");
                final String frouteEntryid = row.getString("frouteentryid");
                final String keyString = this.genXTechKeyString("A", ftechid, orderType,
                    frouteEntryid);
                xTechMap.put(keyString, fxbillno);
            }
        }
        return xTechMap;
    }

    private Set<Long> getTechIdSet(final List<Map<String, Object>> techDataList) {
        if ((techDataList == null) || techDataList.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<Long> techIdSet = new HashSet<>(16);
        for (final Map<String, Object> techDataMap : techDataList) {
            techIdSet.add(this.getLongValue(techDataMap, "id"));
        }
        return techIdSet;
    }

    /**
     * Finds audited (status C) change bill rows of change type C for the given techs and this
     * route entry, returning keys built with A in both the query-type and order-type slots. The
     * trailing -1 closes the comma list; for example, ids 5 and 6 produce in (5,6,-1 ).
     */
    private Set<String> queryExistsXTechAuditDelData(final List<Map<String, Object>> techDataList,
        final Long routeEntryId) {
        final Set<Long> techIdSet = this.getTechIdSet(techDataList);
        final Set<String> xTechSet = new HashSet<>(16);
        if ((techIdSet == null) || techIdSet.isEmpty()) {
            return xTechSet;
        }
        final String xHeadTable = "t_sfc_xmftorderentry_m";
        final String xEntryTable = "t_sfc_xmanftechentry";
        final StringBuilder sb = new StringBuilder();
        sb.append(" select");
        sb.append(" a.foprmanftechid ").append(" as ").append("ftechid");
        sb.append(",a.foprsourceentryid ").append(" as ").append("frouteentryid");
        sb.append(" from ").append(xHeadTable).append(" s ");
        sb.append(" inner join ").append(xEntryTable).append(" a on a.fid  = s.fid   ");
        sb.append(" where s.fbillstatus = 'C' and ");
        sb.append(" a.foprchangetype = 'C' and ");
        sb.append(" a.foprmanftechid in (");
        for (final Long id : techIdSet) {
            sb.append(id).append(",");
        }
        sb.append("-1 )");
        sb.append(" and a.foprsourceentryid = '").append(routeEntryId).append("'");
        try (
            final DataSet ds =
                DB.queryDataSet(this.getAlgoxKeyString("queryXTechNoAuditAddData"), this.scmDBRoute, sb.toString())) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final String ftechid = row.getString("ftechid");
                final String frouteEntryid = row.getString("frouteentryid");
                final String keyString = this.genXTechKeyString("A", ftechid,
                    "A", frouteEntryid);
                xTechSet.add(keyString);
            }
        }

        return xTechSet;
    }

    /**
     * Delegates to getUnionString; every key stored or looked up in this class is built here, so
     * both sides share one shape.
     */
    private String genXTechKeyString(final String queryType, final String techId, final String orderType,
        final String routeEntryId) {
        return getUnionString(queryType, techId, orderType, routeEntryId);
    }

    /**
     * Searches linearly for the after-modify entry on the same ECN route whose oldprocessentryid
     * equals that of the before entry, and returns null when none matches. The work grows with the
     * number of ECN entries, once per before entry.
     */
    private DynamicObject getEcoRouteEntryAfter(final Map<Long, DynamicObject> ecoRouteEntryMap,
        final DynamicObject ecoRouteEntryBefore) {
        final Long routeEntryId = ecoRouteEntryBefore.getLong("oldprocessentryid");
        final Long ecoRouteId = ecoRouteEntryBefore.getLong("ecorouteid");
        for (final Map.Entry<Long, DynamicObject> entrys : ecoRouteEntryMap.entrySet()) {
            final DynamicObject ecoRouteEntry = entrys.getValue();
            if (!this.isAfterModifyMode(ecoRouteEntry)) {
                continue;
            }
            if (routeEntryId.equals(ecoRouteEntry.getLong("oldprocessentryid"))
                && ecoRouteId.equals(ecoRouteEntry.getLong("ecorouteid"))) {
                return ecoRouteEntry;
            }
        }
        return null;
    }

    /**
     * Compares one plan row's dates with the entry's acttime according to datematchbysfc. In mode
     * A, add entries need acttime on or before planstarttime and other entries need it on or
     * before the operation plan begin. In mode B, acttime must be after the operation begin, and
     * minActtime, if set, on or before it. In mode C, minActtime, if set, must be on or before the
     * operation begin. Other modes match; for example, mode B with begin between minActtime and
     * acttime gives true.
     */
    private boolean isDateMatch(final Map<String, Object> techData, final DynamicObject ecoRouteEntry,
        final DynamicObject filterObj, final Date minActtime) {
        final Date acttime = ecoRouteEntry.getDate("acttime");
        final Date planBeginTime = this.getDateValue(techData, "planstarttime"); // 计划开工
        final Date oprPlanBeginTime = this.getDateValue(techData, "oprentryentity.oprplanbegintime"); // 工序计划开工
        final boolean isAdd = this.isAddMode(ecoRouteEntry);
        if (isAdd) {
            final String addMode = filterObj.getString("datematchbysfc");
            if ("A".equals(addMode)) {
                return acttime.compareTo(planBeginTime) <= 0;
            } else if ("B".equals(addMode)) {
                if (minActtime == null) {
                    return acttime.compareTo(oprPlanBeginTime) > 0;
                } else {
                    return (acttime.compareTo(oprPlanBeginTime) > 0)
                        && (minActtime.compareTo(oprPlanBeginTime) <= 0);
                }
            } else if ("C".equals(addMode)) {
                if (minActtime == null) {
                    return true;
                }
                return minActtime.compareTo(oprPlanBeginTime) <= 0;
            }
        } else {
            final String editMode = filterObj.getString("datematchbysfc");
            if ("A".equals(editMode)) {
                return acttime.compareTo(oprPlanBeginTime) <= 0;
            } else if ("B".equals(editMode)) {
                if (minActtime == null) {
                    return acttime.compareTo(oprPlanBeginTime) > 0;
                } else {
                    return (acttime.compareTo(oprPlanBeginTime) > 0)
                        && (minActtime.compareTo(oprPlanBeginTime) <= 0);
                }
            } else if ("C".equals(editMode)) {
                if (minActtime == null) {
                    return true;
                }
                return minActtime.compareTo(oprPlanBeginTime) <= 0;
            }
        }
        return true;
    }

    /**
     * Operation statuses D, E, F and G are the ones filterCurrentList leaves out for forward
     * disable entries.
     */
    private boolean isAfterTransmitStatus(final Map<String, Object> techData) {
        final String oprStatus = this.getStringValue(techData, "oprentryentity.oprstatus");
        return ("D".equals(oprStatus) || "E".equals(oprStatus)
            || "F".equals(oprStatus) || "G".equals(oprStatus));
    }

    /**
     * Narrows the scheme's plan rows to those for one ECN entry. Rows must be on routeId, pass
     * isDateMatch and the formula match, and, when existDelOpSet is given, have a matching audited
     * delete key. With no route entry set it keeps the first matching row per tech and order type;
     * otherwise it keeps every matching operation whose source route entry is in the set.
     */
    private List<Map<String, Object>> filterCurrentList(final List<Map<String, Object>> techDataList,
        final Long routeId, final Set<Long> currentRouteEntryIdset,
        final DynamicObject ecoRouteEntry, final DynamicObject filterObj, final Set<String> existDelOpSet) {

        final List<Map<String, Object>> currentTechDataList = new ArrayList<>(techDataList.size());
        final Set<String> techSet = new HashSet<>(techDataList.size());
        final Set<String> techEntrySet = new HashSet<>(techDataList.size());
        // The scheme's minimum date is computed once and handed to isDateMatch for modes B and C.
        final Date minActtime = this.getMinDateByDelay(filterObj, null);
        boolean isforward = this.isForward(filterObj);
        final boolean isDelete = this.isDisableModifyMode(ecoRouteEntry);
        final boolean isAdd = this.isAddMode(ecoRouteEntry);
        for (int i = 0; i < techDataList.size(); i++) {
            final Map<String, Object> techData = techDataList.get(i);
            // 正向时，工序状态为D、E、F、G的数据不参与计算
            if ((isforward && this.isAfterTransmitStatus(techData))
                && ((isforward && isDelete) || (!isforward && isAdd))) {
                if (this.isShowDetialLog()) {
                    LogUtils.genLogs196(this.logs, filterObj, techData, ecoRouteEntry);
                }
                continue;
            }
            final Long techId = this.getLongValue(techData, "id");
            final String orderType = this.getStringValue(techData, "ordertype");
            if (existDelOpSet != null) {
                final Long routeEntryId = ecoRouteEntry.getLong("newprocessentryid");
                final String keyString = this.genXTechKeyString("A", String.valueOf(techId),
                    orderType, String.valueOf(routeEntryId));
                if (!existDelOpSet.contains(keyString)) {
                    if (this.isShowDetialLog()) {
                        LogUtils.genLogs197(this.logs, filterObj, techData, ecoRouteEntry);
                    }
                    continue;
                }
            }
            if (!this.isDateMatch(techData, ecoRouteEntry, filterObj, minActtime)) {
                if (this.isShowDetialLog()) {
                    LogUtils.genLogs194(this.logs, filterObj, techData, ecoRouteEntry);
                }
                continue;
            }
            final Long oprRouteId = this.getLongValue(techData, "processroute");
            final Long techEntryId = this.getLongValue(techData, "oprentryentity");
            boolean isMatch = true;
            final boolean isSameRoute = oprRouteId.equals(routeId);
            if (isSameRoute) {
                // Only the first occurrence of each tech, order type and operation entry is
                // tested; a repeat from the merged add and edit lists is skipped, and isMatch
                // stays true for it so it is not logged as a mismatch.
                final boolean isAdd1 =
                    techEntrySet.add(techId + "_" + orderType + "_" + techEntryId);
                if (isAdd1) {
                    if (PlatformUtils.isNullSet(currentRouteEntryIdset)) {
                        if (!techSet.contains(techId + "_" + orderType)) {
                            isMatch = this.isMatchTechByEcoRouteEntry(techData, ecoRouteEntry, filterObj);
                            if (isMatch) {
                                currentTechDataList.add(techData);
                                techSet.add(techId + "_" + orderType);
                            }
                        }
                    } else {
                        final Long routeEntryId = this.getRouteEntryId(techData);
                        if (currentRouteEntryIdset.contains(routeEntryId)) {
                            isMatch = this.isMatchTechByEcoRouteEntry(techData, ecoRouteEntry, filterObj);
                            if (isMatch) {
                                currentTechDataList.add(techData);
                            }
                        }
                    }
                }
            }
            if (!isMatch) {
                if (this.isShowDetialLog()) {
                    LogUtils.genLogs195(this.logs, filterObj, techData, ecoRouteEntry);
                }
            }
            if (!isSameRoute && this.isShowDetialLog()) {
                LogUtils.genLogs198(this.logs, filterObj, techData, ecoRouteEntry);
            }
        }
        return currentTechDataList;
    }

    /**
     * A formula error is logged and rethrown as KDBizException naming the ECN bill number, the
     * entry mode and the plan bill, sequence and operation number; the exception propagates out of
     * genDiffManuftechData.
     */
    private boolean isMatchTechByEcoRouteEntry(final Map<String, Object> techData,
        final DynamicObject ecoRouteEntry, final DynamicObject filterObj) {
        try {
            return EcoFilterFormulaBusiness.getInstance().chkIsMatch(ecoRouteEntry, techData, filterObj);
        } catch (final RunFormulaException e) {
            log.error(e);
            final String entryMode = ecoRouteEntry.getString("entrymode");
            final Long ecoRouteId = ecoRouteEntry.getLong("ecorouteid");
            final String ecnBillNo = this.getEcnBillNo(ecoRouteId);
            throw new KDBizException(new ErrorCode("FromaulCheck",
                String.format(
                    ResManager.loadKDString(
                        "工程变更单[%1$s]下行标识[%2$s]与工序计划[%3$s]在进行匹配维度公式校验时出错：%4$s。",
                        "GetEcoEffectManuftechBusiness_1", "mmc-pdm-business", new Object[0]),
                    ecnBillNo, entryMode, this.getTechDesc(techData), e.getMessage())), new Object[0]);
        }
    }

    private String getEcnBillNo(final Long ecoRouteId) {
        final Map<String, Object> cacheMap = new HashMap<>(16);
        return EcoRouteUtils.getEcoBillNo(ecoRouteId, cacheMap);
    }

    private String getTechDesc(final Map<String, Object> techs) {
        return String.format(ResManager.loadKDString("工序计划单号：%1$s，工序序号：%2$s，工序号：%3$s",
            "GetEcoEffectManuftechBusiness_5", "mmc-pdm-business", new Object[0]), techs.get("billno"),
            techs.get("oprentryentity.seq"), techs.get("oprentryentity.oprno"));
    }

    /**
     * Returns true when the plan start lies within the route entry's validity window, both ends
     * inclusive. The dates are formatted to fixed-width yyyy-MM-dd HH:mm:ss strings, whose text
     * order equals time order, so milliseconds are dropped and two instants in the same second
     * compare equal. A null date makes format throw.
     */
    public boolean isValidDate(final Date planStartTime, final DynamicObject routeEntry) {
        final Date validDate = routeEntry.getDate("entryvaliddate");
        final Date inValidDate = routeEntry.getDate("entryinvaliddate");
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String planStartTimes = sdf.format(planStartTime);
        final String validDates = sdf.format(validDate);
        final String inValidDates = sdf.format(inValidDate);
        if ((planStartTimes.compareTo(validDates) >= 0 && planStartTimes.compareTo(inValidDates) <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * 生成差异数据并返回详细日志
     */
    public String genDiffManuftechDataWithLog(final Set<Long> routeIdSet, final Set<Long> ecoBillIdSet,
        final Set<Long> ecoRouteEntryIdSet, final String pageCacheOption) {
        this.setIsShowDetialLog(Boolean.TRUE);
        this.setIsAddMutexLock(Boolean.FALSE);
        try {
            this.genDiffManuftechData(routeIdSet, ecoBillIdSet, ecoRouteEntryIdSet, pageCacheOption);
        } catch (final Exception e) {
            this.logs.append(PlatformUtils.getExceptionString(e));
        }
        this.setIsShowDetialLog(Boolean.FALSE);
        return this.logs.toString();
    }

    /**
     * isWithLockMutex decides from srcType whether locks are taken. If any lock failed, only
     * errormsg is returned and no bill is created. Otherwise rows are cut into batches of 100, and
     * each batch is added, turned into next bills and, when auto-submit is on, submitted and
     * audited. The finally block releases every acquired lock and resets the lock state even when
     * an exception escapes.
     */
    public Map<String, Object> autoCreateManuftechChange(final Set<Long> allRouteIdSet,
        final Set<Long> allEcoBillIdSet, final Set<Long> allEcoRouteEntryIdSet,
        final String srcType) {

        final Map<String, Object> allResultMap = new HashMap<>(16);
        this.setIsAddMutexLock(this.isWithLockMutex(srcType));
        this.initAddMutexLockCache();
        try {
            final List<Map<String, Object>> gridDataList = this.genDiffManuftechData(allRouteIdSet,
                allEcoBillIdSet, allEcoRouteEntryIdSet, null);
            if (this.allMutexLockErrors.length() > 0) {
                allResultMap.put("errormsg", this.allMutexLockErrors.toString());
                return allResultMap;
            }
            final int allSize = gridDataList.size();
            final List<Map<String, Object>> listData = gridDataList;// 所有单据数据
            log.info(
                "------GetEcoEffectOrderBusiness----autoCreateManuftechChange------listData.size = "
                    + listData.size());
            // 1、对listData进行分批处理，每批100条
            final List<List<Map<String, Object>>> splitList = this.splitEffectData(listData);
            for (int i = 0; i < splitList.size(); i++) {
                final List<Map<String, Object>> subList = splitList.get(i);
                Map<String, Object> resultMap = new HashMap<>(16);
                // 2、处理批次数据
                final AddEffectOrderBillBusiness addBusiness = new AddEffectOrderBillBusiness();
                final List<Object> resultList = addBusiness.addData(subList, "B");
                if ((resultList != null) && !resultList.isEmpty()) {
                    // genNextBillData and submitAndAuditXTech share one try, so a failure in
                    // either deletes the batch's next-bill data. The merged resultMap is
                    // genNextBillData's result if that call returned, otherwise the empty map,
                    // plus the error message; later batches still run.
                    try {
                        resultMap = addBusiness.genNextBillData(resultList, "B");
                        this.submitAndAuditXTech(resultMap);
                    } catch (final Exception e) {
                        log.error(e);
                        addBusiness.deleteNextBillData(resultList);
                        resultMap.put("errormsg", e.getMessage());
                    }
                }
                this.mergeMap(allResultMap, resultMap);

            }
            // allSize is overwritten with the total row count after merging, replacing any sum
            // mergeMap built from batch results.
            allResultMap.put("allSize", allSize);
            return allResultMap;
        } finally {
            OrderMutexLockUtils.clearAllLocks(this.getAllMutexLockSuccessIds(),
                "B");
            this.initAddMutexLockCache();
            this.setIsAddMutexLock(Boolean.FALSE);
        }
    }

    /**
     * Does nothing unless auto-submit is enabled. Otherwise it submits and audits the
     * sfc_xmanftech bills whose ids are under xsfcmanftechids_sfc and folds the outcome into
     * resultMap via setReturnMap.
     */
    public Map<String, Object> submitAndAuditXTech(final Map<String, Object> resultMap) {
        if (!this.isAutoSubmit()) {
            return resultMap;
        }
        final List<Object> saveSuccessPkIds =
            PlatformUtils.getPkIdsFromMap(resultMap, "xsfcmanftechids_sfc");
        final Map<String, Object> dataMap = this.submitAndAuditXBill(saveSuccessPkIds, "sfc_xmanftech");
        // 2、重新设置result
        this.setReturnMap(resultMap, dataMap);
        return resultMap;
    }

    /**
     * Adds one result to the running total: the error text via mergeMsgString, the bill ids via
     * mergeList, and allSize as a sum, with a missing allSize counted as 0. successSize is the
     * merged id count and unSuccessSize is allSize minus it; for example, allSize 10 then 5 with
     * 13 merged ids give 15, 13 and 2.
     */
    public void mergeMap(final Map<String, Object> allResultMap, final Map<String, Object> resultMap) {
        final String errormsg = (resultMap.get("errormsg") == null) ? ""
            : resultMap.get("errormsg").toString();
        this.mergeMsgString(errormsg, allResultMap);
        final List<Object> xSfcManftechids2 = PlatformUtils.getPkIdsFromMap(resultMap, "xsfcmanftechids_sfc");
        final int allSize2 = (resultMap.get("allSize") == null) ? 0
            : Integer.parseInt(resultMap.get("allSize").toString());
        final List<Object> xSfcManftechids1 =
            PlatformUtils.getPkIdsFromMap(allResultMap, "xsfcmanftechids_sfc");
        int allSize = (allResultMap.get("allSize") == null) ? 0
            : Integer.parseInt(allResultMap.get("allSize").toString());
        final List<Object> xSfcManftechids = this.mergeList(xSfcManftechids1, xSfcManftechids2);
        allResultMap.put("xsfcmanftechids_sfc", xSfcManftechids);

        allSize = allSize + allSize2;
        final int successSize = (xSfcManftechids == null) ? 0 : xSfcManftechids.size();
        allResultMap.put("allSize", allSize);
        allResultMap.put("successSize", successSize);
        allResultMap.put("unSuccessSize", (allSize - successSize));
    }

    /**
     * Resolves ECN route entry ids, expanded by EcoRouteUtils when isAll is set, into the bill
     * ids, route ids and entry ids of rows whose ECN entry has version control A. Only audited
     * bills (status C) are included unless isShowUnAudit is set. An empty resolved set returns an
     * empty map, which updateByAllData treats as nothing to do.
     */
    public Map<String, Set<Long>> getEffectAllData(final Set<Long> ecoRouteEntryIdSet, final boolean isAll,
        final boolean isShowUnAudit) {
        Set<Long> allEntryIdSet = ecoRouteEntryIdSet;
        if (isAll) {
            allEntryIdSet = EcoRouteUtils.getAllEcoRouteEntryIdSet(ecoRouteEntryIdSet);
        }
        if ((allEntryIdSet == null) || allEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        final Set<Long> routeIdSet = new HashSet<>(16);
        final Set<Long> ecoBillIdSet = new HashSet<>(16);
        final Set<Long> allEcoRouteEntryIdSet = new HashSet<>(16);

        final SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",d2.fentryid as fecorouteentryid ");
        sb.append(",d.frouteid as frouteid ");

        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_pdm_ecorouteoperation d2 on d2.fid = d.fecorouteid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fentryid", allEntryIdSet.toArray());
        if (!isShowUnAudit) {
            sb.append(" and h.fbillstatus = 'C' ");
        }
        sb.append(" and d.fentryversioncontrol = 'A'  ");

        try (
            final DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("getRefEcoRouteEntryData"),
                this.scmDBRoute, sb)) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final Long ecobillid = row.getLong("fid");
                final Long frouteid = row.getLong("frouteid");
                final Long fecorouteentryid = row.getLong("fecorouteentryid");
                routeIdSet.add(frouteid);
                ecoBillIdSet.add(ecobillid);
                allEcoRouteEntryIdSet.add(fecorouteentryid);

            }
        }
        final Map<String, Set<Long>> dataMap = new HashMap<>(16);
        dataMap.put("ecoBillIdSet", ecoBillIdSet);
        dataMap.put("routeIdSet", routeIdSet);
        dataMap.put("allEcoRouteEntryIdSet", allEcoRouteEntryIdSet);
        return dataMap;
    }

    /**
     * Uses only audited bills and passes the resolved sets to autoCreateManuftechChange with
     * srcType updateByAllData.
     */
    private Map<String, Object> updateByAllData(final Set<Long> ecoRouteEntryIdSet, final boolean isAll) {
        final Map<String, Set<Long>> allData = this.getEffectAllData(ecoRouteEntryIdSet, isAll, false);
        if ((allData == null) || allData.isEmpty()) {
            return new HashMap<>(16);
        }
        final Set<Long> ecoBillIdSet = allData.get("ecoBillIdSet");
        final Set<Long> routeIdSet = allData.get("routeIdSet");
        final Set<Long> allEcoRouteEntryIdSet = allData.get("allEcoRouteEntryIdSet");
        return this.autoCreateManuftechChange(routeIdSet, ecoBillIdSet, allEcoRouteEntryIdSet,
            "updateByAllData");
    }

    /**
     * 根据工程变更单分录生成工序变更单，按工艺路线分组，并按生效时间的先后顺序逐一生成
     * 
     * @param pentryIdSet
     * @return
     */
    public Map<String, Object> createManuftechChangeByPentryId(final Set<Long> pentryIdSet) {
        if (pentryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        final SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",d2.fentryid as fecorouteentryid ");
        sb.append(",d.frouteid as frouteid ");
        sb.append(",h.fauditdate as fauditdate ");
        sb.append(",d2.facttime as facttime ");
        sb.append(",d.fseq as fpseq ");
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_pdm_ecorouteoperation d2 on d2.fid = d.fecorouteid  ");
        sb.append(" where  ");
        sb.appendIn("d.fentryid", pentryIdSet.toArray());
        sb.append(" and d.fentryversioncontrol = 'A'  ");
        final Map<String, Map<String, Set<Long>>> splitMap = new HashMap<>(16);
        final List<String> sortKetList = new ArrayList<>(16);
        try (
            final DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("createManuftechChangeByPentryId"),
                this.scmDBRoute, sb)
                .orderBy(new String[] {"facttime", "fauditdate", "fid", "fpseq"})) {
            while (ds.hasNext()) {
                final Row row = ds.next();
                final Long ecobillid = row.getLong("fid");
                final Long frouteid = row.getLong("frouteid");
                final Long fecorouteentryid = row.getLong("fecorouteentryid");
                final String keyString = String.valueOf(frouteid);
                Map<String, Set<Long>> aMap = splitMap.get(keyString);
                if (aMap == null) {
                    aMap = new HashMap<>(16);
                }
                // Each group holds three sets; the HashSet casts hold because this method created
                // every set it stores.
                final Set<Long> routeIdSet = (aMap.get("routeIdSet") == null) ? new HashSet<>(16)
                    : (HashSet<Long>) aMap.get("routeIdSet");
                final Set<Long> ecoBillIdSet = (aMap.get("ecoBillIdSet") == null) ? new HashSet<>(16)
                    : (HashSet<Long>) aMap.get("ecoBillIdSet");
                final Set<Long> ecoRouteEntryIdSet = (aMap.get("ecoRouteEntryIdSet") == null) ? new HashSet<>(16)
                    : (HashSet<Long>) aMap.get("ecoRouteEntryIdSet");
                routeIdSet.add(frouteid);
                ecoBillIdSet.add(ecobillid);
                ecoRouteEntryIdSet.add(fecorouteentryid);
                aMap.put("routeIdSet", routeIdSet);
                aMap.put("ecoBillIdSet", ecoBillIdSet);
                aMap.put("ecoRouteEntryIdSet", ecoRouteEntryIdSet);
                splitMap.put(keyString, aMap);
                if (!sortKetList.contains(keyString)) {
                    sortKetList.add(keyString);
                }
            }
        }
        final Map<String, Object> allResultMap = new HashMap<>(16);
        for (int i = 0; i < sortKetList.size(); i++) {
            final String keyString = sortKetList.get(i);
            final Map<String, Set<Long>> aMap = splitMap.get(keyString);
            final Set<Long> routeIdSet = (aMap.get("routeIdSet") == null) ? new HashSet<>(16)
                : (HashSet<Long>) aMap.get("routeIdSet");
            final Set<Long> ecoBillIdSet = (aMap.get("ecoBillIdSet") == null) ? new HashSet<>(16)
                : (HashSet<Long>) aMap.get("ecoBillIdSet");
            final Set<Long> ecoRouteEntryIdSet = (aMap.get("ecoRouteEntryIdSet") == null) ? new HashSet<>(16)
                : (HashSet<Long>) aMap.get("ecoRouteEntryIdSet");
            final Map<String, Object> aResultMap = this.autoCreateManuftechChange(routeIdSet, ecoBillIdSet,
                ecoRouteEntryIdSet, "createManuftechChangeByPentryId");
            this.mergeMap(allResultMap, aResultMap);
        }
        return allResultMap;
    }

    /**
     * 根据工程变更路线分录生成工序变更单
     * 
     * @param ecoRouteEntryIdSet
     * @param isAll
     * @return
     */
    public Map<String, Object> createManftechChangeByKey(final Set<Long> ecoRouteEntryIdSet, final boolean isAll) {
        if (ecoRouteEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        return this.updateByAllData(ecoRouteEntryIdSet, isAll);
    }

    /**
     * 对生成的数据进行分批处理（一批一百条）
     * 
     * @param lists
     * @return
     */
    public List<List<Map<String, Object>>> splitEffectData(final List<Map<String, Object>> lists) {
        final List<List<Map<String, Object>>> splitList = new ArrayList<>(16);
        final int size = lists.size();
        if (size <= EFFECTORDERBATCHMAXSIZE) {
            splitList.add(lists);
            return splitList;
        }
        List<Map<String, Object>> childList = new ArrayList<>(EFFECTORDERBATCHMAXSIZE);
        for (int i = 0; i < size; i++) {
            final Map<String, Object> datas = lists.get(i);
            childList.add(datas);
            final int childSize = childList.size();
            if (childSize >= EFFECTORDERBATCHMAXSIZE) {
                splitList.add(childList);
                childList = new ArrayList<>(EFFECTORDERBATCHMAXSIZE);
            }
        }
        if (!childList.isEmpty()) {
            splitList.add(childList);
        }
        log.info("-----------splitEffectOrderData------splitList.size=" + splitList.size() + ",lists.size = "
            + lists.size());
        return splitList;
    }

    /**
     * Touches only entries whose change bill is not audited and whose newprocessentryid has no
     * loaded route entry. For each, an in-memory route entry is built from the ECN values with a
     * fresh id and added to routeEntryMap under that id. The id is written back as the entry's
     * newprocessentryid, so later lookups by that field find it.
     */
    private void initUnAuditEntrys(final Map<Long, DynamicObject> ecoRouteEntryMap,
        final Map<Long, DynamicObject> routeEntryMap, final Map<Long, DynamicObject> changeBillMap) {
        for (final Map.Entry<Long, DynamicObject> ecoEntryMaps : ecoRouteEntryMap.entrySet()) {
            final DynamicObject ecoRouteEntry = ecoEntryMaps.getValue();
            Long newProcessEntryId = ecoRouteEntry.getLong("newprocessentryid");
            final Long ecoRouteId = ecoRouteEntry.getLong("ecorouteid");
            final DynamicObject changeBill = changeBillMap.get(ecoRouteId);
            final boolean isAuditChangeBill = this.isAuditStatus(changeBill);
            if (isAuditChangeBill) {
                continue;
            }

            DynamicObject processEntry = routeEntryMap.get(newProcessEntryId);
            if (processEntry != null) {
                continue;
            }
            final Long routeId = this.getRouteId(changeBill, processEntry, ecoRouteId);
            processEntry = this.buildProcessEntry(ecoRouteEntry, routeId);
            newProcessEntryId = processEntry.getLong("entryid");
            routeEntryMap.put(newProcessEntryId, processEntry);
            ecoRouteEntry.set("newprocessentryid", newProcessEntryId);
        }
    }

    /**
     * Creates a new pdm_route_processentry object whose id and entryid share one generated id. It
     * gets sequence 0, the validity dates and operation fields of the ECN entry, and routeid from
     * the argument; nothing here saves it.
     */
    public DynamicObject buildProcessEntry(final DynamicObject ecoRouteEntry, final Long routeId) {
        final DynamicObject routeEntry = BusinessDataServiceHelper.newDynamicObject("pdm_route_processentry");
        final Long entryID = ID.genLongId();
        routeEntry.set("id", entryID); // 路线ID
        routeEntry.set("entryid", entryID); // 路线分录ID
        routeEntry.set("entryseq", 0);
        routeEntry.set("entryvaliddate", ecoRouteEntry.get("entryvaliddate"));
        routeEntry.set("entryinvaliddate", ecoRouteEntry.get("entryinvaliddate"));
        routeEntry.set("operation", ecoRouteEntry.get("operation")); // 工序
        routeEntry.set("parent", ecoRouteEntry.get("parent")); // 上道工序
        routeEntry.set("operationno", ecoRouteEntry.get("operationno")); // 工序号码
        routeEntry.set("machiningtype", ecoRouteEntry.get("machiningtype"));
        routeEntry.set("productionorg", ecoRouteEntry.get("productionorg")); // 生产组织
        routeEntry.set("workcenter", ecoRouteEntry.get("workcenter")); // 工作中心
        routeEntry.set("operationdesc", ecoRouteEntry.get("operationdesc")); // 描述
        routeEntry.set("oprctrlstrategy", ecoRouteEntry.get("oprctrlstrategy")); // 下工单控制策略
        routeEntry.set("operationqty", ecoRouteEntry.get("operationqty")); // 工序数量
        routeEntry.set("operationunit", ecoRouteEntry.get("operationunit")); // 工序单位
        routeEntry.set("collaborative", ecoRouteEntry.get("collaborative")); // 协作
        routeEntry.set("ismilestoneprocess", ecoRouteEntry.get("ismilestoneprocess")); // 里程碑
        routeEntry.set("storagepoint", ecoRouteEntry.get("storagepoint")); // 库存点
        routeEntry.set("routeid", routeId); // 工艺路线
        routeEntry.set("headqty", ecoRouteEntry.get("headqty")); // 首工序数量
        routeEntry.set("basebatchqty", ecoRouteEntry.get("basebatchqty"));
        routeEntry.set("headunit", ecoRouteEntry.get("headunit")); // 首工序数量单位
        return routeEntry;
    }

    /**
     * Reads oprsourceentryid as text. Null or empty gives 0; otherwise the text is parsed as a
     * long, and a non-numeric value throws NumberFormatException.
     */
    public Long getRouteEntryId(final Map<String, Object> techData) {
        Long routeEntryId = 0L;
        final String routeEntryIds =
            this.getStringValue(techData, "oprentryentity.oprsourceentryid");
        if ((routeEntryIds != null) && !"".equals(routeEntryIds)) {
            routeEntryId = Long.parseLong(routeEntryIds);
        }
        return routeEntryId;
    }
}
