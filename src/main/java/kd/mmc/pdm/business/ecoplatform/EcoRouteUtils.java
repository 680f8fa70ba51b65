/*
 * Reads and updates engineering-change route entries and the route process entries they point to.
 * updateRefDataActtime groups change entries that share one old process entry within a change
 * route. It copies the key entry's implementation time across the group, recalculates evaluation
 * status from the change type, validates, saves in one batch and writes change logs.
 * updateRouteEntryData applies audited change entries to route process entries by moving their
 * valid and invalid dates, checks the ranges, saves, stamps the route modifier, clears caches and
 * syncs cost. Queries run as raw SQL on the scm route and through the ORM, and several methods
 * take caller-supplied maps that serve as per-call caches.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.route.RouteSyncCostUtils;
import kd.mmc.fmm.common.util.DateCommonUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 变更工艺路线工具类
 */
public class EcoRouteUtils {

    /**
     * Database route used by every raw SQL query in this class: getAduitEcnBill, getEcnEntryNoEnd,
     * genEcoRouteDataByEntryId and getRouteEntryIdMap.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    private static final Log log = LogFactory.getLog(EcoRouteUtils.class);

    /**
     * @param currentECNId 当前的ECN单据id
     */
    public static String getAduitEcnBill(Set<Long> processEntryIdSet, Long currentECNId, String entryMode) {
        // Finds the number of another audited change bill that has a change entry on one of the
        // given process entries with the requested entry mode. A null or empty id set returns
        // null, while no matching row returns an empty string.
        if (processEntryIdSet == null || processEntryIdSet.isEmpty()) {
            return null;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid as fecnid ");
        sb.append(",h.fbillno as fbillno ");
        sb.append(" from t_pdm_ecorouteoperation a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecorouteid ");
        sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");
        sb.append(" where  ");
        // appendIn expands the id set into an IN list on the old process entry id, which links a
        // change entry back to the route process entry it changes.
        sb.appendIn("a.foldprocessentryid", processEntryIdSet.toArray());
        // Only bills with status C and entries whose version control is A are considered.
        sb.append(" and h.fbillstatus = 'C' ");
        sb.append(" and b.fentryversioncontrol = 'A' ");
        // Any entryMode other than E, A or B, including null, falls through to filtering on mode
        // C.
        if ("E".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'E' ");
        } else if ("A".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'A' ");
        } else if ("B".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'B' ");
        } else {
            sb.append(" and a.fentrymode = 'C' ");
        }
        String fbillno = "";
        try (DataSet ds = DB.queryDataSet(EcoRouteUtils.class.getName() + "_getAduitRouteEcnBill", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long fecnid = row.getLong("fecnid");
                // Rows of the current bill are skipped. When several rows remain, each one
                // overwrites fbillno, so the last row read wins, and the SQL sets no row order.
                if (PlatformUtils.isNullLong(currentECNId) || !currentECNId.equals(fecnid)) {
                    fbillno = row.getString("fbillno");
                }
            }
        }
        return fbillno;
    }

    public static Map<Long, DynamicObject> getRouteEntryData(Set<Long> processEntryIdSet) {
        // The set must not be null. An empty set returns an empty map without querying.
        if (processEntryIdSet.isEmpty()) {
            return new HashMap<Long, DynamicObject>(16);
        }
        Map<Long, DynamicObject> dataMap = new HashMap<>(processEntryIdSet.size());
        QFilter filter = new QFilter("entryid", "in", processEntryIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getProcessEntrySelectProperties();
        // Ids with no stored process entry are simply absent from the returned map, so callers
        // must handle a null lookup.
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_route_processentry", selectProperties, qFilters);
        for (DynamicObject dy : coll) {
            dataMap.put(dy.getLong("entryid"), dy);
        }
        return dataMap;
    }

    public static List<DynamicObject> getRouteEntryDataByOp(String processSeq, String operationNo, Long routeId) {
        List<DynamicObject> dataList = new ArrayList<>(16);
        // The three conditions are ANDed, so the result holds entries of one route with the given
        // process sequence (parent) and operation number. It is empty when none match.
        QFilter filter = new QFilter("routeid", "=", routeId);
        filter.and(new QFilter("parent", "=", processSeq));
        filter.and(new QFilter("operationno", "=", operationNo));
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getProcessEntrySelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_route_processentry", selectProperties, qFilters);
        for (DynamicObject dy : coll) {
            dataList.add(dy);
        }
        return dataList;
    }

    public static List<DynamicObject> getRouteEntryInstorePoint(Long routeId) {
        List<DynamicObject> dataList = new ArrayList<>(16);
        QFilter filter = new QFilter("routeid", "=", routeId);
        // storagepoint is compared with the string "1", so only flagged entries of the route are
        // returned.
        filter.and(new QFilter("storagepoint", "=", "1"));
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getProcessEntrySelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_route_processentry", selectProperties, qFilters);
        for (DynamicObject dy : coll) {
            dataList.add(dy);
        }
        return dataList;
    }

    /**
     * Shared by the three loaders above and by checkRouteValiDate(List). Those callers read
     * entryid, both dates, parent, operationno and routeid from the loaded objects, so dropping a
     * field here breaks them.
     */
    public static String getProcessEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("entryid ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",parent ");
        sb.append(",operation ");
        sb.append(",operationno ");
        sb.append(",routeid");
        sb.append(",entryseq");
        sb.append(",storagepoint");
        return sb.toString();
    }

    public static Map<String, Object> getEcnEntryNoEnd(Set<Long> processEntryId, Long ecoBillId) {
        if (processEntryId == null || processEntryId.isEmpty()) {
            return new HashMap<>(16);
        }
        // Returns ecobillno, entrydesc (the operation number) and processentryid from one open
        // change entry on the given process entries whose bill is not ecoBillId. It returns an
        // empty map when there is none. A null ecoBillId lets every bill count.
        Map<String, Object> refMap = new HashMap<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",h.fbillno ");
        sb.append(",d2.foldprocessentryid as fprocessentryid ");
        sb.append(",d2.foperationno as foperationno ");
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_pdm_ecorouteoperation d2 on d2.fid = d.fecorouteid  ");
        sb.append(" where  ");
        sb.appendIn("d2.foldprocessentryid", processEntryId.toArray());
        // Estimate status C is excluded; the code treats C as evaluation finished.
        sb.append(" and d2.festimatestatus <> 'C'  ");// 只查出评估状态为未评估或者评估中的
        try (DataSet ds = DB.queryDataSet(EcoRouteUtils.class.getName() + "_getEcnRouteEntryNoEnd", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long thisEcoId = row.getLong("fid");
                if (ecoBillId == null || !thisEcoId.equals(ecoBillId)) {
                    String ecoBillNo = row.getString("fbillno");
                    String entrydesc = row.getString("foperationno");
                    refMap.put("ecobillno", ecoBillNo);
                    refMap.put("entrydesc", entrydesc);
                    refMap.put("processentryid", row.getLong("fprocessentryid"));
                    // Stopping at the first qualifying row keeps the three map values from the
                    // same row; which row comes first depends on the database.
                    break;
                }
            }
        }
        return refMap;
    }

    public static Set<Long> getEcoRouteEntryById(Set<Long> ecoRouteIdSet) {
        // Loads only entryid of pdm_ecoroute_entryf7 rows whose ecorouteid is in the set; a null
        // or empty result yields an empty set.
        QFilter filter = new QFilter("ecorouteid", "in", ecoRouteIdSet);
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecoroute_entryf7", "entryid",
            new QFilter[] {filter});
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(16);
        if (coll == null || coll.length < 1) {
            return ecoRouteEntryIdSet;
        }
        for (int i = 0; i < coll.length; i++) {
            ecoRouteEntryIdSet.add(coll[i].getLong("entryid"));
        }
        return ecoRouteEntryIdSet;
    }

    public static void updateStatusAndActTime(Set<Long> ecoRouteIdSet, DynamicObject ecoBill) {
        // Collects every change entry of the given change routes and reruns the time and status
        // calculation with fromType auditecn, which forces status B types back to A.
        if (PlatformUtils.isNullSet(ecoRouteIdSet)) {
            return;
        }
        Set<Long> ecoRouteEntryIdSet = getEcoRouteEntryById(ecoRouteIdSet);
        if (ecoRouteEntryIdSet.isEmpty()) {
            return;
        }
        updateRefDataActtime(ecoRouteEntryIdSet, "auditecn");
    }

    /**
     * Field list for pdm_ecoroute_entryf7 loads. updateRefDataActtime, genActtimeBean and
     * getRouteEntryAfterId read acttime, estimatestatus, esremark, entrymode, both process entry
     * ids and ecorouteid from these objects, which are then saved back.
     */
    private static String getEcoRouteEntryDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",entrymode ");
        sb.append(",parent ");
        sb.append(",operationno ");
        sb.append(",machiningtype ");
        sb.append(",productionorg ");
        sb.append(",workcenter ");
        sb.append(",operation ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",operationdesc ");
        sb.append(",oprctrlstrategy ");
        sb.append(",basebatchqty ");
        sb.append(",operationunit ");
        sb.append(",ecorouteid ");
        sb.append(",acttime ");
        sb.append(",oldprocessentryid ");
        sb.append(",newprocessentryid ");
        sb.append(",estimatestatus ");
        sb.append(",esremark ");
        sb.append(",entryseq ");
        sb.append(",minacttime ");// 最小处理时间
        return sb.toString();
    }

    /**
     * 查询修改工艺路线明细数据对象
     */
    public static DynamicObject[] getAllEcoRouteEntryDynamicObject(Set<Long> ecoRouteEntryIdSet) {
        QFilter filter = new QFilter("entryid", "in", ecoRouteEntryIdSet);
        String selectProperties = getEcoRouteEntryDataSelectProperties();
        return BusinessDataServiceHelper.load("pdm_ecoroute_entryf7", selectProperties, new QFilter[] {filter});
    }

    private static DynamicObject getEcoBillDynamicObject(Long ecoRouteId, Map<Long, DynamicObject> cacheMap) {
        // Per-call cache from change route id to the bill loaded for it. Only the first bill
        // returned is cached, so a change route id is expected to resolve to a single bill.
        if (cacheMap.containsKey(ecoRouteId)) {
            return cacheMap.get(ecoRouteId);
        }
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        ecoRouteIdSet.add(ecoRouteId);
        DynamicObject[] ecoBills = getEcoChangeBillData(ecoRouteIdSet);
        cacheMap.put(ecoRouteId, ecoBills[0]);
        return ecoBills[0];
    }

    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoRouteIdSet) {
        // The filter is on the bill's pentry rows, so it selects change bills that own a pentry
        // row pointing at one of the given change routes.
        QFilter filter = new QFilter("pentry.ecorouteid", "in", ecoRouteIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        return BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
    }

    private static String getECOBillSelectFields() {
        // billstatus, billno, id and org are read in this class; the pentry fields serve
        // getEcoPEntry and the log and change-type helpers it is passed to.
        StringBuilder sb = new StringBuilder();
        sb.append("id  ");
        sb.append(",org  ");
        sb.append(",billno  ");
        sb.append(",name  ");
        sb.append(",billstatus  ");
        sb.append(",changetype  ");
        sb.append(",pentry.ecorouteid  ");
        sb.append(",pentry.id ");
        sb.append(",pentry.pentryroute ");
        sb.append(",pentry.ecotype ");
        sb.append(",pentry.proentrymaterial ");
        sb.append(",pentry.proentrymaterialid ");
        return sb.toString();
    }

    public static DynamicObject getEcoPEntry(DynamicObject changeBill, Long ecoRouteId) {
        DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
        // Linear scan of the bill's pentry rows. It returns null when no row refers to the change
        // route, and updateRefDataActtime then writes no log for that entry.
        for (int i = 0; i < pcoll.size(); i++) {
            DynamicObject entry = pcoll.get(i);
            if (ecoRouteId.equals(entry.getLong("ecorouteid"))) {
                return entry;
            }
        }
        return null;
    }

    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoRouteEntryIdSet, String fromType) {
        // Recalculates acttime and evaluation status for whole groups of related change entries,
        // then saves them and their logs in two batches at the end. A group is one change entry
        // plus every entry of the same change route sharing its positive old process entry id.
        // Each group takes the acttime of its key entry. Any validation message throws before
        // anything is saved, so the call either updates everything or nothing.
        List<DynamicObject> updateList = new ArrayList<>(16);
        String esremark1 = ResManager.loadKDString("实施时间满足变更类型的处理天数条件，运算后更新为评估完毕。", "EcoRouteUtils_0", "mmc-pdm-business", new Object[0]);
        String esremark2 = ResManager.loadKDString("实施时间不满足变更类型的处理天数条件，运算后更新为评估中。", "EcoRouteUtils_1", "mmc-pdm-business", new Object[0]);
        String esremark3 = ResManager.loadKDString("依据变更类型自动完成评估。", "EcoRouteUtils_2", "mmc-pdm-business", new Object[0]);
        // End of today is the base of the evaluation cutoff computed per change type below.
        Date currentDate = DateUtils.getEndOfDay(new Date());
        // Holds both input ids and group members already processed. When input ids 11 and 12 fall
        // in one group, processing 11 marks 12 below, so 12 is later skipped instead of being
        // updated twice.
        Set<Long> execEndIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);// 已经查询过的缓存起来
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);// 已经查询过的缓存起来
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
        // Maps each input id to its group's key entry and fills cacheAllRefIdMap, so the group
        // lookup a few lines down reuses the ids without a second query.
        Map<Long, DynamicObject> dataMap = getKeyEcoRouteEntry(ecoRouteEntryIdSet, cacheAllRefIdMap);
        Iterator<Entry<Long, DynamicObject>> entrys = dataMap.entrySet().iterator();
        while (entrys.hasNext()) {
            Entry<Long, DynamicObject> entry = entrys.next();
            DynamicObject keyDy = entry.getValue();
            Long ecoRouteEntryId = entry.getKey();
            if (!execEndIdSet.add(ecoRouteEntryId)) {
                continue;
            }
            Set<Long> allRefDataSet = getAllEcoRouteEntryIdSet(ecoRouteEntryId, cacheAllRefIdMap);
            if (allRefDataSet.isEmpty()) {
                continue;
            }
            // The group is loaded again. Edits and saves apply to these objects, while keyDy from
            // the earlier load only supplies the acttime.
            DynamicObject[] refDyColl = getAllEcoRouteEntryDynamicObject(allRefDataSet);
            for (int i = 0; i < refDyColl.length; i++) {
                DynamicObject updateDy = refDyColl[i];
                Long ecoRouteId = updateDy.getLong("ecorouteid");
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoRouteId, ecoBillMap);
                DynamicObject ecoType = EcoUtils.getEcoType(ecoBill, ecoRouteId, ecoTypeMap);
                DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoRouteId);
                Date oldActtime = updateDy.getDate("acttime");
                String oldEstimateStatus = updateDy.getString("estimatestatus");
                boolean isAdjustActTime = EcoUtils.isAdjustActTime(ecoType);
                // When the change type allows adjusting, every member takes the key entry's
                // acttime, and mode A members also take it as their valid date.
                if (isAdjustActTime) {
                    updateDy.set("acttime", keyDy.get("acttime"));
                    if ("A".equals(updateDy.getString("entrymode"))) {
                        updateDy.set("entryvaliddate", keyDy.get("acttime"));
                    }
                }
                Long currentEcoRouteEntryId = updateDy.getLong("entryid");
                Date beforeDate = null;
                // Without a change type there is no cutoff, and statustype defaults to B, so only
                // the audit rule further down can change the status.
                if (ecoType != null) {
                    int extendDay = ecoType.getInt("estimatestatusday");
                    beforeDate = PlatformUtils.addDay(currentDate, extendDay);
                }
                String statustype = ecoType == null ? "B" : ecoType.getString("statustype");
                // Date-based evaluation for status B types, except when called from updatebom.
                // With estimatestatusday 2 the cutoff is two days past the end of today. An
                // acttime before it sets C with esremark1. Otherwise a status other than C becomes
                // B with esremark2, and an entry already at C stays C.
                if (beforeDate != null && "B".equals(statustype) && !"updatebom".equals(fromType)
                    && ("auditecn".equals(fromType) || !"auditecn".equals(fromType))) {
                    // An entry with no acttime does not meet the cutoff and is treated as still
                    // being evaluated.
                    if (updateDy.getDate("acttime") != null && updateDy.getDate("acttime").before(beforeDate)) {
                        updateDy.set("estimatestatus", "C");
                        updateDy.set("esremark", esremark1);
                    } else if (!updateDy.getString("estimatestatus").equals("C")) {
                        updateDy.set("estimatestatus", "B");
                        updateDy.set("esremark", esremark2);
                    }
                }
                // Status A types are marked complete whatever the date branch decided.
                if ("A".equals(statustype)) {
                    updateDy.set("estimatestatus", "C");
                    updateDy.set("esremark", esremark3);
                }
                // 审核时，变更类型按处理天数评估的，评估状态改为待评估
                if ("auditecn".equals(fromType) && "B".equals(statustype)) {
                    // This runs after the date branch, so on audit a status B type always ends at
                    // A with an empty remark, overriding anything set above.
                    updateDy.set("estimatestatus", "A");
                    updateDy.set("esremark", "");
                }

                // 校验实施时间
                String acttimevalidResult = ActTimeRouteValidataBusiness.getInstance().checkValidData(
                    genActtimeBean(updateDy, ecoBill, refDyColl));
                // The checker works on a bean from genActtimeBean that also sees the other group
                // members. A non-empty message aborts the call before either batch save runs.
                if (!StringUtils.isEmpty(acttimevalidResult)) {
                    throw new KDBizException(acttimevalidResult);
                }
                EcoUtils.setMinActtime(updateDy);
                // Marks this member as done so a later input id from the same group is skipped by
                // the check at the top of the loop.
                execEndIdSet.add(currentEcoRouteEntryId);
                PlatformUtils.addList(updateList, updateDy);
                // A log row is added only when acttime or estimate status actually changed and the
                // bill has a pentry row for this change route. AddEcoLogUtils fills the map and
                // list, and the list is saved once after the loop.
                if (isDiff(updateDy, oldActtime, oldEstimateStatus)) {
                    if (ecoPEntry != null) {
                        String logRemark = AddEcoLogUtils.getLogRemark(fromType, ecoRouteEntryIdSet, updateDy);
                        AddEcoLogUtils.addEcoLogByActtime(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList,
                            logRemark, oldActtime, oldEstimateStatus);
                    }
                }
            }
        }
        if (!updateList.isEmpty()) {
            // One batch update of all edited change entries, reached only when every member passed
            // validation.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
        }
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                OperateOption.create());
        }
        return updateList;
    }

    public static Map<Long, DynamicObject> getKeyEcoRouteEntry(Set<Long> ecoRouteEntryIdSet,
        Map<Long, Set<Long>> cacheAllRefIdMap) {
        // Each input id resolves to its group's key entry. allDataMap records that key for every
        // group member, so a later input id from an already loaded group is answered without a
        // query. For example, ids 11 and 12 sharing old process entry 500 in change route 7 cost
        // one load.
        Map<Long, DynamicObject> dataMap = new HashMap<>(ecoRouteEntryIdSet.size());
        Map<Long, DynamicObject> allDataMap = new HashMap<>(ecoRouteEntryIdSet.size());
        for (Long ecoRouteEntryId : ecoRouteEntryIdSet) {
            DynamicObject keyDy = allDataMap.get(ecoRouteEntryId);
            if (keyDy != null) {
                dataMap.put(ecoRouteEntryId, keyDy);
                continue;
            }
            Set<Long> allIdSet = getAllEcoRouteEntryIdSet(ecoRouteEntryId, cacheAllRefIdMap);
            // If the SQL finds no row for the id, the group falls back to the id alone. When
            // nothing loads, findKeyDynamicObject returns null and that null is stored as the key.
            if (PlatformUtils.isNullSet(allIdSet)) {
                allIdSet = new HashSet<>(16);
                allIdSet.add(ecoRouteEntryId);
            }
            DynamicObject[] dycoll = getAllEcoRouteEntryDynamicObject(allIdSet);
            keyDy = findKeyDynamicObject(dycoll);
            dataMap.put(ecoRouteEntryId, keyDy);
            for (Long id : allIdSet) {
                allDataMap.put(id, keyDy);
            }
        }
        return dataMap;
    }

    public static DynamicObject findKeyDynamicObject(DynamicObject[] dycoll) {
        int size = dycoll.length;
        // A single loaded entry is the key. Otherwise the first mode B entry wins, else the first
        // element, and an empty array gives null. For a group loaded as [C, B], the B entry is the
        // key.
        if (size == 1) {
            return dycoll[0];
        }
        DynamicObject keyDy = null;
        for (int i = 0; i < size; i++) {
            DynamicObject entry = dycoll[i];
            String entrymode = entry.getString("entrymode");
            if ("B".equals(entrymode)) {
                keyDy = entry;
                break;
            }
        }
        if (keyDy == null && dycoll.length > 0) {
            keyDy = dycoll[0];
        }
        return keyDy;
    }

    /**
     * @return DataSet{ecorouteentryid,ecorouteid,ecorouteentryid2}
     */
    public static DataSet genEcoRouteDataByEntryId(Set<Long> ecoRouteEntryIdSet) {
        // Self-join pairing each given change entry with every other entry of the same change
        // route that has the same positive old process entry id. The left join keeps unpaired
        // entries with a null ecorouteentryid2. Entries whose old id is zero or less never get
        // partners. The caller must close the returned DataSet.
        String algoKey = EcoRouteUtils.class.getName() + "genEcoRouteDataByEntryId";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select a.fentryid as ecorouteentryid ");
        sb.append(" ,a.fid as ecorouteid ");
        sb.append(" ,b.fentryid as ecorouteentryid2 ");
        sb.append(" from t_pdm_ecorouteoperation a ");
        sb.append(
            " left outer join t_pdm_ecorouteoperation b on a.fid = b.fid and a.foldprocessentryid = b.foldprocessentryid and a.fentryid <> b.fentryid and a.foldprocessentryid > 0  ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoRouteEntryIdSet.toArray());
        return DB.queryDataSet(algoKey, scmDBRoute, sb);
    }

    public static Set<Long> getAllEcoRouteEntryIdSet(Long ecoRouteEntryId, Map<Long, Set<Long>> cacheAllRefIdMap) {
        Set<Long> allRefIdSet = null;
        // A null map disables caching. A cached set is returned as the same instance that was
        // stored.
        if (cacheAllRefIdMap != null) {
            allRefIdSet = cacheAllRefIdMap.get(ecoRouteEntryId);
            if (allRefIdSet != null) {
                return allRefIdSet;
            }
        }
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(16);
        ecoRouteEntryIdSet.add(ecoRouteEntryId);
        allRefIdSet = getAllEcoRouteEntryIdSet(ecoRouteEntryIdSet);
        if (cacheAllRefIdMap != null) {
            cacheAllRefIdMap.put(ecoRouteEntryId, allRefIdSet);
        }
        return allRefIdSet;
    }

    public static Set<Long> getAllEcoRouteEntryIdSet(Set<Long> ecoRouteEntryIdSet) {
        if (PlatformUtils.isNullSet(ecoRouteEntryIdSet)) {
            return new HashSet<>(16);
        }
        // Unions the given ids with their partners, so input {11} with row (11, 7, 12) yields {11,
        // 12}. An id absent from the table produces no row, so the result can be empty.
        Set<Long> allEcoRouteEntryIdSet = new HashSet<>(16);
        try (DataSet ds = genEcoRouteDataByEntryId(ecoRouteEntryIdSet)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long ecorouteentryid = arow.getLong("ecorouteentryid");
                Long ecorouteentryid2 = arow.getLong("ecorouteentryid2");
                allEcoRouteEntryIdSet.add(ecorouteentryid);
                if (!PlatformUtils.isNullLong(ecorouteentryid2)) {
                    allEcoRouteEntryIdSet.add(ecorouteentryid2);
                }
            }
        }
        return allEcoRouteEntryIdSet;
    }

    private static boolean isDiff(DynamicObject ecoRouteEntry, Date oldActTime, String oldEstimateStatus) {
        // True when either acttime or estimate status differs from the values captured before
        // editing; null handling is left to the PlatformUtils comparisons.
        Date newActTime = ecoRouteEntry.getDate("acttime");
        String newEstimatestatus = ecoRouteEntry.getString("estimatestatus");
        if (PlatformUtils.isDiffDate(oldActTime, newActTime)
            || PlatformUtils.isDiffString(oldEstimateStatus, newEstimatestatus)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 刷新基础资料过滤缓存
     */
    public static void refreshBaseDataCache(String entityname, Long orgId) {
        // The filter cache key is the entity name followed by the org id, so pdm_route with org
        // 1001 clears "pdm_route1001". The BaseDataService filter cache for the same pair is
        // cleared next, then the process entry cache.
        String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        String key = entityname + orgId;
        BaseDataCtrlCacheMrg.clearCache(cacheType, key);
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entityname, orgId);
        refreshRouteEntryCache(BusinessDataServiceHelper.newDynamicObject("pdm_route"));
    }

    /**
     * 处理工序F7缓存
     *
     * @param route 工艺路线
     */
    public static void refreshRouteEntryCache(DynamicObject route) {
        // The cache entity type comes from the first process entry row, so an empty collection
        // leaves the cache untouched.
        DynamicObjectCollection entryEntity = route.getDynamicObjectCollection("processentry");
        // 删除工序F7缓存
        if (!entryEntity.isEmpty()) {
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
    }

    /**
     * 初始化实施时间校验时的基础数据
     */
    public static ActTimeRouteBean genActtimeBean(DynamicObject ecoRouteEntry, DynamicObject ecoBill,
        DynamicObject[] refDyColl) {
        // Builds the checker input from the change entry's dates, mode, operation number and
        // sequence, plus the bill's id, number and status.
        Date actTime = ecoRouteEntry.getDate("acttime");
        Date entryValidDate = ecoRouteEntry.getDate("entryvaliddate");
        Date entryInValidDate = ecoRouteEntry.getDate("entryinvaliddate");
        String entrymode = ecoRouteEntry.getString("entrymode");
        Long routeEntryId = ecoRouteEntry.getLong("oldprocessentryid");
        // Stays 0 unless the entry is mode B on a bill with status C; only then is the new process
        // entry id resolved.
        Long routeEntryAfterId = 0L;
        if ("B".equals(entrymode) && "C".equals(ecoBill.getString("billstatus"))) {
            // 如果未生效则只管修改前id.
            routeEntryAfterId = getRouteEntryAfterId(ecoRouteEntry, refDyColl);
        }
        return new ActTimeRouteBean(actTime, entryValidDate, entryInValidDate, routeEntryId, routeEntryAfterId,
            ecoBill.getLong("id"), ecoBill.getString("billno"), entrymode, ecoBill.getString("billstatus"),
            ecoRouteEntry.getString("operationno"), ecoRouteEntry.getString("parent"));
    }

    public static Long getRouteEntryAfterId(DynamicObject ecoRouteEntry, DynamicObject[] refDyColl) {
        // First searches the already loaded group for another entry of the same change route with
        // the same old process entry id and takes its new process entry id. For B entry 11 (old
        // 500) and sibling 12 (old 500, new 601), the result is 601.
        Long routeEntryId = ecoRouteEntry.getLong("oldprocessentryid");
        Long id = ecoRouteEntry.getLong("entryid");
        Long routeEntryAfterId = 0L;
        for (int i = 0; i < refDyColl.length; i++) {
            DynamicObject updateDy = refDyColl[i];
            Long ecoRouteId = updateDy.getLong("ecorouteid");
            if (!ecoRouteId.equals(ecoRouteEntry.getLong("ecorouteid"))) {
                continue;
            }
            if (routeEntryId.equals(updateDy.getLong("oldprocessentryid")) && !id.equals(updateDy.getLong("entryid"))) {
                routeEntryAfterId = updateDy.getLong("newprocessentryid");
                break;
            }
        }
        // 如果还为空直接从id数据中查找
        if (routeEntryAfterId == null || routeEntryAfterId.equals(0L)) {
            Set<Long> ecoRouteEntryIdSet = new HashSet<>(16);
            ecoRouteEntryIdSet.add(ecoRouteEntry.getLong("entryid"));
            Map<Long, Long> afterMap = getRouteEntryIdMap(ecoRouteEntryIdSet);
            routeEntryAfterId = afterMap.get(routeEntryId);
        }
        return routeEntryAfterId;
    }

    public static Map<Long, Long> getRouteEntryIdMap(Set<Long> ecoRouteEntryIdSet) {
        if (PlatformUtils.isNullSet(ecoRouteEntryIdSet)) {
            return new HashMap<>(16);
        }
        // Maps old process entry id to new process entry id by pairing each given mode B change
        // entry with a mode C sibling in the same change route that shares its positive old id.
        // Given entries of other modes produce no rows, and with several C siblings the last row
        // read wins.
        String algoKey = EcoRouteUtils.class.getName() + "_getRouteEntryIdMap";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select b.foldprocessentryid as oldrouteentryid ");
        sb.append(" ,b.fnewprocessentryid as newrouteentryid ");
        sb.append(" from t_pdm_ecorouteoperation a ");
        sb.append(
            " inner join t_pdm_ecorouteoperation b on a.fid = b.fid and a.foldprocessentryid = b.foldprocessentryid and a.fentryid <> b.fentryid and a.foldprocessentryid > 0  ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoRouteEntryIdSet.toArray());
        sb.append(" and a.fentrymode = 'B' ");
        sb.append(" and b.fentrymode = 'C' ");
        Map<Long, Long> dataMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                dataMap.put(arow.getLong("oldrouteentryid"), arow.getLong("newrouteentryid"));
            }
        }
        return dataMap;
    }

    public static Set<Long> getRouteEntryByECN(List<DynamicObject> ecoRouteEntryList) {
        // Collects every process entry id to load. Mode A entries contribute only their new id;
        // all other modes contribute both ids when set.
        int size = ecoRouteEntryList.size();
        Set<Long> routeEntryIdSet = new HashSet<>(size);

        for (int i = 0; i < size; i++) {
            DynamicObject ecoRouteEntry = ecoRouteEntryList.get(i);
            Long oldRouteEntryId = ecoRouteEntry.getLong("oldprocessentryid");
            Long newRouteEntryId = ecoRouteEntry.getLong("newprocessentryid");
            if ("A".equals(ecoRouteEntry.getString("entrymode"))) {
                if (!PlatformUtils.isNullLong(newRouteEntryId)) {
                    routeEntryIdSet.add(newRouteEntryId);
                }
            } else {
                if (!PlatformUtils.isNullLong(newRouteEntryId)) {
                    routeEntryIdSet.add(newRouteEntryId);
                }
                if (!PlatformUtils.isNullLong(oldRouteEntryId)) {
                    routeEntryIdSet.add(oldRouteEntryId);
                }
            }

        }
        return routeEntryIdSet;
    }

    /**
     * 判断ECN单据是否为审核状态
     */
    public static boolean checkEcoIsAudit(Long ecoRouteId, Map<Long, Boolean> cacheMap) {
        // Status C counts as audited. The answer is cached per change route, and a null cache gets
        // a fresh map, so nothing is reused across calls.
        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
        }
        if (cacheMap.containsKey(ecoRouteId)) {
            return cacheMap.get(ecoRouteId);
        }
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        ecoRouteIdSet.add(ecoRouteId);
        DynamicObject[] ecoBills = getEcoChangeBillData(ecoRouteIdSet);
        boolean isAuditStatus = "C".equals(ecoBills[0].getString("billstatus"));
        cacheMap.put(ecoRouteId, isAuditStatus);
        return isAuditStatus;
    }

    public static List<DynamicObject> updateRouteEntryData(List<DynamicObject> ecoRouteEntryList, String fromType) {
        // Applies audited change entries with an acttime to route process entries: mode A sets the
        // valid date, E sets the invalid date, B sets both sides, C sets the new entry's valid
        // date. Each changed range is validated, then saved. Routes get modifier stamps, caches
        // are cleared for some callers, and cost is synced. The list of edited process entries is
        // returned.
        if (ecoRouteEntryList == null || ecoRouteEntryList.isEmpty()) {
            return Collections.emptyList();
        }

        //获取ecn对应的工序
        Set<Long> routeEntryIdSet = getRouteEntryByECN(ecoRouteEntryList);
        // Each process entry is loaded once and shared through the map, so an edit made for one
        // change entry is seen by later change entries in the same call.
        Map<Long, DynamicObject> routeEntryDataMap = getRouteEntryData(routeEntryIdSet);

        int size = ecoRouteEntryList.size();
        List<DynamicObject> updateRouteEntryList = new ArrayList<>(size);
        Map<Long, Boolean> cacheMap = new HashMap<>(16);

        // Keys such as "entryvaliddate" plus id make each date of each process entry settable once
        // per call. The key is added before the date comparison, so the first change entry to
        // reach a date wins even when it leaves the date unchanged.
        Set<String> execedIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> ecoBillCacheMap = new HashMap<>(16);// 已经查询的变更单缓存起来
        List<Long> routeIds = new ArrayList<>(16);
        Set<Long> orgIdSet = new HashSet<>(16);

        // Keeps the number of the last bill that changed a route; syncCost receives only this one
        // number for all routes.
        String ecnbillno = "";
        for (int i = 0; i < size; i++) {
            DynamicObject ecoRouteEntry = ecoRouteEntryList.get(i);
            Long ecoRouteId = ecoRouteEntry.getLong("ecorouteid");
            boolean isAuditStatus = checkEcoIsAudit(ecoRouteId, cacheMap);
            if (!isAuditStatus) {
                continue;
            }
            Long routeEntryId = ecoRouteEntry.getLong("oldprocessentryid");
            Long routeEntryAfterId = ecoRouteEntry.getLong("newprocessentryid");
            String entrymode = ecoRouteEntry.getString("entrymode");
            Date acttime = ecoRouteEntry.getDate("acttime");
            if (acttime == null) {
                continue;
            }
            DynamicObject beforeRouteEntry = routeEntryDataMap.get(routeEntryId);
            // 找不到修改前工序时取修改后工序
            if (beforeRouteEntry == null) {
                // The new id replaces routeEntryId, which the mode B check below compares against.
                routeEntryId = routeEntryAfterId;
                beforeRouteEntry = routeEntryDataMap.get(routeEntryId);
            }
            Long routeId = 0L;
            DynamicObject afterRouteEntry = null;
            // Mode B uses an after entry only when the new id differs from the before id, so a
            // fallback before entry is never also edited as the after entry.
            if ("B".equals(entrymode) && !routeEntryAfterId.equals(routeEntryId)) {
                afterRouteEntry = routeEntryDataMap.get(routeEntryAfterId);
            }
            if ("C".equals(entrymode)) {
                // A new id of 0 leaves mode C without an after entry, and nothing is changed for
                // it.
                if (!routeEntryAfterId.equals(0L)) {
                    afterRouteEntry = routeEntryDataMap.get(routeEntryAfterId);
                }
            }
            // Mode A starts the process entry at acttime when its current valid date differs.
            if (beforeRouteEntry != null
                && "A".equals(entrymode)
                && acttime != null
                && execedIdSet.add("entryvaliddate" + beforeRouteEntry.getLong("id"))
                && PlatformUtils.isDiffDate(beforeRouteEntry.getDate("entryvaliddate"), acttime)) {// 新增
                beforeRouteEntry.set("entryvaliddate", acttime);
                checkRouteValiDate(beforeRouteEntry, ecoRouteEntry);
                PlatformUtils.addList(updateRouteEntryList, beforeRouteEntry);
                routeId = beforeRouteEntry.getLong("routeid");
            }
            if (beforeRouteEntry != null
                && "E".equals(entrymode)
                && acttime != null
                && execedIdSet.add("entryinvaliddate" + beforeRouteEntry.getLong("id"))) {// 删除
                // One second before acttime, so acttime 08:00:00 gives an invalid time of 07:59:59
                // and the removed entry ends just before the change takes effect.
                Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                if (PlatformUtils.isDiffDate(beforeRouteEntry.getDate("entryinvaliddate"), lastActtime)) {
                    beforeRouteEntry.set("entryinvaliddate", lastActtime);
                    checkRouteValiDate(beforeRouteEntry, ecoRouteEntry);
                    PlatformUtils.addList(updateRouteEntryList, beforeRouteEntry);
                    routeId = beforeRouteEntry.getLong("routeid");
                }
            }
            // The after entry starts at acttime and the before entry ends one second earlier, so
            // the two ranges meet without overlapping.
            if ("B".equals(entrymode) && acttime != null) {
                if (afterRouteEntry != null
                    && execedIdSet.add("entryvaliddate" + afterRouteEntry.getLong("id"))
                    && PlatformUtils.isDiffDate(afterRouteEntry.getDate("entryvaliddate"), acttime)) {
                    afterRouteEntry.set("entryvaliddate", acttime);
                    checkRouteValiDate(afterRouteEntry, ecoRouteEntry);
                    PlatformUtils.addList(updateRouteEntryList, afterRouteEntry);
                    routeId = afterRouteEntry.getLong("routeid");
                }
                Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                if (beforeRouteEntry != null
                    && execedIdSet.add("entryinvaliddate" + beforeRouteEntry.getLong("id"))
                    && PlatformUtils.isDiffDate(beforeRouteEntry.getDate("entryinvaliddate"), lastActtime)) {
                    beforeRouteEntry.set("entryinvaliddate", lastActtime);
                    checkRouteValiDate(beforeRouteEntry, ecoRouteEntry);
                    PlatformUtils.addList(updateRouteEntryList, beforeRouteEntry);
                    routeId = beforeRouteEntry.getLong("routeid");
                }
            }
            if ("C".equals(entrymode) && acttime != null) {
                if (afterRouteEntry != null
                    && execedIdSet.add("entryvaliddate" + afterRouteEntry.getLong("id"))
                    && PlatformUtils.isDiffDate(afterRouteEntry.getDate("entryvaliddate"), acttime)) {
                    afterRouteEntry.set("entryvaliddate", acttime);
                    checkRouteValiDate(afterRouteEntry, ecoRouteEntry);
                    PlatformUtils.addList(updateRouteEntryList, afterRouteEntry);
                    routeId = afterRouteEntry.getLong("routeid");
                }
            }

            // routeId is still 0 unless some date was changed for this change entry; only then are
            // the route, its bill's org and bill number recorded.
            if (!routeId.equals(0L)) {
                routeIds.add(routeId);
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoRouteId, ecoBillCacheMap);
                Long orgId = ecoBill.getDynamicObject("org").getLong("id");
                ecnbillno = ecoBill.getString("billno");
                orgIdSet.add(orgId);
            }
        }
        if (!updateRouteEntryList.isEmpty()) {
            // The unittest source skips saving the process entries, but the modifier update, cache
            // clearing and cost sync below still run.
            if (!"unittest".equals(fromType)) {
                SaveServiceHelper.update(
                    updateRouteEntryList.toArray(new DynamicObject[updateRouteEntryList.size()]),
                    OperateOption.create());
            }
            // 更新工艺路线修改人和修改时间
            updateRouteModifyer(updateRouteEntryList);
            // 不是评估和审核的需要刷新工序的基础资料缓存
            if (!("estimatecompute".equals(fromType) || "auditecn".equals(fromType))) {
                // Each org with a changed route gets its pdm_route filter cache cleared.
                for (Long orgId : orgIdSet) {
                    refreshBaseDataCache("pdm_route", orgId);
                }
            }

            if (!routeIds.isEmpty()) {
                // Loads id, createorg and number of every route with a changed date for the cost
                // sync.
                String routeSelectProperties = "id,createorg,number";
                DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route", routeSelectProperties,
                    new QFilter[] {new QFilter("id", "in", routeIds)});
                RouteSyncCostUtils.syncCost(routes, ecnbillno);
            }
        }
        return updateRouteEntryList;
    }

    public static void checkRouteValiDate(List<DynamicObject> updateRouteEntryList) {
        // Checks that entries sharing a route, process sequence and operation number have no
        // overlapping date ranges. Pending edits in the list replace their stored versions by
        // entryid. The three IN filters may fetch extra combinations, but grouping by the
        // composite key keeps comparisons within one operation.
        Set<Long> routeIdSet = new HashSet<>(16);
        Set<String> processSeqSet = new HashSet<>(16);
        Set<String> operationNoSet = new HashSet<>(16);
        Map<Long, DynamicObject> newRouteEntryMap = new HashMap<>(16);
        for (DynamicObject routeEntry : updateRouteEntryList) {
            Long routeId = routeEntry.getLong("routeid");
            String processSeq = routeEntry.getString("parent");
            String operationNo = routeEntry.getString("operationno");
            routeIdSet.add(routeId);
            processSeqSet.add(processSeq);
            operationNoSet.add(operationNo);
            Long entryId = routeEntry.getLong("entryid");
            newRouteEntryMap.put(entryId, routeEntry);
        }
        QFilter filter = new QFilter("routeid", "in", routeIdSet);
        filter.and(new QFilter("parent", "in", processSeqSet));
        filter.and(new QFilter("operationno", "in", operationNoSet));
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = getProcessEntrySelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_route_processentry", selectProperties, qFilters);
        Map<String, List<DynamicObject>> opMap = new HashMap<>(16);
        for (DynamicObject dy : coll) {
            Long entryId = dy.getLong("entryid");
            DynamicObject newEntry = newRouteEntryMap.get(entryId);
            // Stored rows that are not being edited take part with their database dates.
            if (newEntry == null) {
                newEntry = dy;
            }
            Date entryvaliddate = newEntry.getDate("entryvaliddate");
            Date entryinvaliddate = newEntry.getDate("entryinvaliddate");
            Long routeId = newEntry.getLong("routeid");
            String processSeq = newEntry.getString("parent");
            String operationNo = newEntry.getString("operationno");
            // For example, route 7, sequence 10 and operation 0020 give the key "7_10_0020".
            String opKey = routeId + "_" + processSeq + "_" + operationNo;
            List<DynamicObject> oldList = opMap.get(opKey);
            if (oldList == null) {
                oldList = new ArrayList<>(16);
            }
            // Each entry is compared with those already in its group before being added, so every
            // pair is tested once and the first overlap throws.
            for (int i = 0; i < oldList.size(); i++) {
                DynamicObject oldEntry = oldList.get(i);
                Date entryvaliddate2 = oldEntry.getDate("entryvaliddate");
                Date entryinvaliddate2 = oldEntry.getDate("entryinvaliddate");
                if (DateCommonUtils.DateIsUnion(entryvaliddate, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
                    String routeNumber = getRouteNumber(routeId);
                    String errorStr = String.format(ResManager.loadKDString(
                        "工艺路线编码[%1$s]下的工序序列[%2$s]、工序号[%3$s],生效时间和失效时间区间重叠,不允许调整。", "EcoRouteUtils_11",
                        "mmc-pdm-business", new Object[0]), routeNumber, processSeq, operationNo);
                    throw new KDBizException(errorStr);
                }
            }
            oldList.add(newEntry);
            opMap.put(opKey, oldList);
        }
    }

    public static void checkRouteValiDate(DynamicObject routeEntry, DynamicObject ecoRouteEntry) {
        // The valid time must not be later than the invalid time. Comparing the formatted text
        // works to the second, so equal seconds pass, and valid 08:00:00 against invalid 07:59:59
        // throws.
        Date entryvaliddate = routeEntry.getDate("entryvaliddate");
        Date entryinvaliddate = routeEntry.getDate("entryinvaliddate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (sdf.format(entryvaliddate).compareTo(sdf.format(entryinvaliddate)) > 0) {
            String routeNumber = getRouteNumber(routeEntry.getLong("routeid"));
            String processseq = routeEntry.getString("parent");
            String operationNo = routeEntry.getString("operationno");
            // A fresh cache means the bill number is queried on every failing call.
            Map<String, Object> cacheMap = new HashMap<>(16);
            String ecoBillNumber = getEcoBillNo(ecoRouteEntry.getLong("ecorouteid"), cacheMap);
            String errorStr = String.format(ResManager.loadKDString(
                "工程变更单“%1$s”对应的工艺路线编码“%2$s”下的工序序列“%3$s”、工序号“%4$s”生效时间“%5$s”应小于等于失效时间“%6$s”。",
                "EcoRouteUtils_10", "mmc-pdm-business", new Object[0]), ecoBillNumber, routeNumber, processseq,
                operationNo, sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
            throw new KDBizException(errorStr);
        }

    }

    public static String getEcoBillNo(Long ecoBomId, Map<String, Object> cacheMap) {
        // The cache is keyed by the id as text. The lookup goes through getEcoChangeBillData, so
        // the id is matched against pentry.ecorouteid, and the first bill's number is cached.
        String ecoBomIds = String.valueOf(ecoBomId);
        if (cacheMap.containsKey(ecoBomIds)) {
            return (String)cacheMap.get(ecoBomIds);
        }
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecoBomId);
        DynamicObject[] ecoBills = getEcoChangeBillData(ecoBomIdSet);
        String ecoBillNo = ecoBills[0].getString("billno");
        cacheMap.put(ecoBomIds, ecoBillNo);
        return ecoBillNo;
    }

    public static String getRouteNumber(Long routeId) {
        // Loads only id and number of the route by its primary key.
        DynamicObject route = BusinessDataServiceHelper.loadSingle(routeId, "pdm_route", "id,number");
        return route.getString("number");
    }

    public static Set<Long> getRouteIdByList(List<DynamicObject> updateRouteEntryList) {
        // Distinct route ids of the given process entries.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dy : updateRouteEntryList) {
            idSet.add(dy.getLong("routeid"));
        }
        return idSet;
    }

    public static void updateRouteModifyer(List<DynamicObject> updateRouteEntryList) {
        // Collects the distinct routes of the edited process entries and stamps them with the
        // current user and one shared timestamp.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dy : updateRouteEntryList) {
            idSet.add(dy.getLong("routeid"));
        }
        Long userId = RequestContext.get().getCurrUserId();
        Date newDate = new Date();
        DynamicObject[] dys =
            BusinessDataServiceHelper.load("pdm_route", "id,modifier,modifytime", new QFilter[] {new QFilter("id", "in", idSet)});
        for (DynamicObject dy : dys) {
            dy.set("modifier", userId);
            dy.set("modifytime", newDate);
        }
        // All touched routes are saved in one update call.
        SaveServiceHelper.update(dys);
    }

}
