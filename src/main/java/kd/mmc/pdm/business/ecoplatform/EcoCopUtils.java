/*
 * Keeps engineering-change co-product entries and the manufacturing BOM co-product entries they
 * point at in step. It reads change entries through raw SQL on the scm route and through entity
 * loads. It groups entries of one change BOM that share the same old manufacturing entry, then
 * spreads the group's key act time and evaluation status to every member. It validates each member
 * before one batch save and logs the changes on the change bill. Separately, it writes act times
 * into manufacturing entry validity dates, then stamps the BOM modifier, refreshes the BOM cache
 * and syncs cost per organisation.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class EcoCopUtils {


    /**
     * Every raw SQL query in this class runs against this route.
     */
    public final static DBRoute scmDBRoute = new DBRoute("scm");

    private final static Log log = LogFactory.getLog(EcoCopUtils.class);

    /**
     * Returns the number of an audited change bill (status 'C', entry version control 'A') that
     * has a change entry of the given mode pointing at any of the given manufacturing entries.
     * Bills whose id equals currentECNId are ignored. Returns null for an empty set and an empty
     * string when nothing matches. If several rows match, the last row read wins.
     */
    public static String getAduitEcnBill(Set<Long> mftBomCopEntryIdSet, Long currentECNId, String entryMode) {
        if (PlatformUtils.isNullSet(mftBomCopEntryIdSet)) {
            return null;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid as fecnid ");
        sb.append(",h.fbillno as fbillno ");
        sb.append(" from t_fmm_ecobomcopentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");
        sb.append(" where ");
        // appendIn adds the ids as an IN list on the old manufacturing entry id.
        sb.appendIn("a.foldcopentryid", mftBomCopEntryIdSet.toArray());
        sb.append(" and h.fbillstatus = 'C' ");
        sb.append(" and b.fentryversioncontrol = 'A' ");
        // The mode is matched case-insensitively. Any value other than E, A or B, null included,
        // filters on mode 'C'.
        if ("E".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'E' ");
        } else if ("A".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'A' ");
        } else if ("B".equalsIgnoreCase(entryMode)) {
            sb.append(" and a.fentrymode = 'B' ");
        } else {
            sb.append(" and a.fentrymode = 'C' ");
        }

        // The empty string tells the caller that no other audited bill was found.
        String fbillno = "";

        try (DataSet ds = DB.queryDataSet(EcoCopUtils.class.getName() + "_getAduitEcnBill", scmDBRoute, sb)) {

            for (Row row : ds) {
                Long fecnid = row.getLong("fecnid");
                // When isNullLong reports currentECNId as unset, every row counts. Otherwise the
                // caller's own bill is skipped, so only conflicts with other bills are reported.
                if (PlatformUtils.isNullLong(currentECNId) || !currentECNId.equals(fecnid)) {
                    fbillno = row.getString("fbillno");
                }
            }
        }

        return fbillno;

    }


    /**
     * These are the fields loaded for pdm_mftbomcopentry. updateMftBomData and checkMftBomValiDate
     * read the validity dates, bomid and material from these objects, so the list must keep
     * covering them.
     */
    public static String getMftBomCopEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("entryid ");
        sb.append(",copentryvaliddate ");
        sb.append(",copentryinvaliddate ");
        sb.append(",copentrytype ");
        sb.append(",copentrymaterial ");
        sb.append(",copentrymaterialid ");
        sb.append(",copentryqty ");
        sb.append(",bomid");
        sb.append(",entryseq");
        return sb.toString();
    }


    /**
     * Loads manufacturing co-product entries keyed by entryid. An empty set returns an empty map
     * without a query. A null set fails on isEmpty.
     */
    public static Map<Long, DynamicObject> getMftBomCopEntryData(Set<Long> mftBomCopEntryIdSet) {
        if (mftBomCopEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }

        Map<Long, DynamicObject> dataMap = new HashMap<>(mftBomCopEntryIdSet.size());

        QFilter filter = new QFilter("entryid", "in", mftBomCopEntryIdSet);
        QFilter[] qFilters = {filter};
        String selectProperties = getMftBomCopEntrySelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper
            .load("pdm_mftbomcopentry", selectProperties, qFilters);
        for (DynamicObject dy : coll) {
            dataMap.put(dy.getLong("entryid"), dy);
        }

        return dataMap;
    }


    /**
     * Filters on ecobomid, not on entry id. It returns the ids of all co-product entries under the
     * given change BOMs, or an empty set when none load.
     */
    public static Set<Long> getEcoBomCopEntryById(Set<Long> ecoBomIdSet) {
        QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
        DynamicObject[] coll = BusinessDataServiceHelper
            .load("pdm_ecobomcopentry_f7", "entryid", new QFilter[]{filter});
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        if (coll == null || coll.length < 1) {
            return ecoBomEntryIdSet;
        }
        for (int i = 0; i < coll.length; i++) {
            ecoBomEntryIdSet.add(coll[i].getLong("entryid"));
        }
        return ecoBomEntryIdSet;
    }

    /**
     * Resolves every co-product entry under the given change BOMs and reruns act time and status
     * propagation as an audit ("auditecn"). For manual-status change types, this resets evaluation
     * status to 'A'.
     */
    @SuppressWarnings("unused")
    public static void updateStatusAndActTime(Set<Long> ecoBomIdSet, DynamicObject ecoBill) {
        if (PlatformUtils.isNullSet(ecoBomIdSet)) {
            return;
        }
        Set<Long> ecoBomCopEntryIdSet = getEcoBomCopEntryById(ecoBomIdSet);
        if (!ecoBomCopEntryIdSet.isEmpty()) {
            updateRefDataActtime(ecoBomCopEntryIdSet, "auditecn");
        }
    }

    /**
     * These are the fields loaded for pdm_ecobomcopentry_f7. They must cover what
     * updateRefDataActtime, genActtimeCopBean and getMftBomCopEntryAfterId read and write, such as
     * copacttime, estimatestatus, the old and new ids and ecobomid.
     */
    public static String getEcoBomCopEntryDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",copentrymode ");
        sb.append(",copentrymaterial ");
        sb.append(",copentrymaterialid ");
        sb.append(",copentryversion ");
        sb.append(",copentryunit ");
        sb.append(",copentrytype ");
        sb.append(",ecobomid ");
        sb.append(",copacttime ");
        sb.append(",entryseq ");
        sb.append(",copentryvaliddate ");
        sb.append(",copentryinvaliddate ");
        sb.append(",copentryqty ");
        sb.append(",estimatestatus ");
        sb.append(",esremark ");
        sb.append(",oldcopentryid ");
        sb.append(",newcopentryid ");
        return sb.toString();
    }

    /**
     * Has no empty-set guard. Callers here pass either a non-empty group or one that falls back to
     * the single requested id.
     */
    public static DynamicObject[] getAllEcoBomCopEntryDynamicObject(Set<Long> ecoBomCopEntryIdSet) {
        QFilter filter = new QFilter("entryid", "in", ecoBomCopEntryIdSet);
        String selectProperties = getEcoBomCopEntryDataSelectProperties();

        return BusinessDataServiceHelper.load("pdm_ecobomcopentry_f7",
            selectProperties, new QFilter[]{filter});

    }

    /**
     * Maps each requested entry id to the key entry of its group. allDataMap stores the key under
     * every group member, so later members of an already loaded group skip both queries. Example:
     * ids 10 and 11 share an old entry in one change BOM. Id 10 loads group {10, 11} and picks its
     * key, and id 11 reuses it. cacheAllRefIdMap is filled here and read again by the caller.
     */
    public static Map<Long, DynamicObject> getKeyEcoBomCopEntry(Set<Long> ecoBomCopEntryIdSet, Map<Long, Set<Long>> cacheAllRefIdMap) {
        Map<Long, DynamicObject> dataMap = new HashMap<>(ecoBomCopEntryIdSet.size());
        Map<Long, DynamicObject> allDataMap = new HashMap<>(ecoBomCopEntryIdSet.size());
        for (Long ecoBomCopEntryId : ecoBomCopEntryIdSet) {
            DynamicObject keyDy = allDataMap.get(ecoBomCopEntryId);
            if (keyDy != null) {
                dataMap.put(ecoBomCopEntryId, keyDy);
                continue;
            }
            Set<Long> allIdSet = getAllEcoBomCopEntryIdSet(ecoBomCopEntryId, cacheAllRefIdMap);
            // When the grouping query finds nothing, the entry forms a group of one.
            if (PlatformUtils.isNullSet(allIdSet)) {
                allIdSet = new HashSet<>(16);
                allIdSet.add(ecoBomCopEntryId);
            }

            DynamicObject[] dycoll = getAllEcoBomCopEntryDynamicObject(allIdSet);
            keyDy = findKeyDynamicObject(dycoll);
            dataMap.put(ecoBomCopEntryId, keyDy);
            for (Long id : allIdSet) {
                allDataMap.put(id, keyDy);
            }
        }
        return dataMap;
    }


    /**
     * Picks the group's key entry. A single entry is returned directly. Otherwise the first entry
     * with mode "B" is chosen, falling back to the first element. The array must be non-empty, or
     * dycoll[0] throws.
     */
    public static DynamicObject findKeyDynamicObject(DynamicObject[] dycoll) {
        int size = dycoll.length;
        if (size == 1) {
            return dycoll[0];
        }
        DynamicObject keyDy = null;
        for (int i = 0; i < size; i++) {
            DynamicObject entry = dycoll[i];
            String entrymode = entry.getString("copentrymode");
            if ("B".equals(entrymode)) {
                keyDy = entry;
                break;
            }
        }
        if (keyDy == null) {
            keyDy = dycoll[0];

        }
        return keyDy;

    }

    /**
     * Memoised per-id group lookup. Passing a null map turns caching off. The result is cached
     * only under the requested id, not under the other members.
     */
    public static Set<Long> getAllEcoBomCopEntryIdSet(Long ecoBomCopEntryId,
                                                      Map<Long, Set<Long>> cacheAllRefIdMap) {
        Set<Long> allRefIdSet = null;
        if (cacheAllRefIdMap != null) {
            allRefIdSet = cacheAllRefIdMap.get(ecoBomCopEntryId);
            if (allRefIdSet != null) {
                return allRefIdSet;
            }
        }

        Set<Long> ecoBomCopEntryIdSet = new HashSet<>(16);
        ecoBomCopEntryIdSet.add(ecoBomCopEntryId);
        allRefIdSet = getAllEcoBomCopEntryIdSet(ecoBomCopEntryIdSet);
        if (cacheAllRefIdMap != null) {
            cacheAllRefIdMap.put(ecoBomCopEntryId, allRefIdSet);
        }
        return allRefIdSet;
    }

    /**
     * A self left join pairs each requested entry with every other entry in the same change BOM
     * (same fid) that has the same old manufacturing entry. An entry with no partner yields one
     * row with a null partner id. The caller owns the returned DataSet and must close it.
     */
    public static DataSet genEcoBomDataByCopEntryId(Set<Long> ecoBomCopEntryIdSet) {
        String algoKey = EcoCopUtils.class.getName() + "_genEcoBomDataByCopEntryId";


        SqlBuilder sb = new SqlBuilder();
        sb.append(" select a.fentryid as ecobomcopentryid ");
        sb.append(" ,a.fid as ecobomid ");
        sb.append(" ,b.fentryid as ecobomcopentryid2 ");
        sb.append(" from t_fmm_ecobomcopentry a ");
        // The foldcopentryid > 0 test stops entries that have no old entry from pairing with one
        // another.
        sb.append(" left outer join t_fmm_ecobomcopentry b on a.fid = b.fid and a.foldcopentryid = b.foldcopentryid and a.fentryid <> b.fentryid and a.foldcopentryid > 0  ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomCopEntryIdSet.toArray());
        return DB.queryDataSet(algoKey, scmDBRoute, sb);
    }

    /**
     * Collects the requested ids plus their partners. Example: entries 10 and 11 both have old
     * entry 500 in the same change BOM, so querying {10} yields row (10, 11) and the set {10, 11}.
     * An id missing from the table contributes nothing.
     */
    public static Set<Long> getAllEcoBomCopEntryIdSet(Set<Long> ecoBomCopEntryIdSet) {
        if (PlatformUtils.isNullSet(ecoBomCopEntryIdSet)) {
            return new HashSet<>(16);
        }
        Set<Long> allEcoBomCopEntryIdSet = new HashSet<>(64);
        try (DataSet ds = genEcoBomDataByCopEntryId(ecoBomCopEntryIdSet)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long ecobomCopEntryid = arow.getLong("ecobomcopentryid");
                Long ecobomCopEntryid2 = arow.getLong("ecobomcopentryid2");
                allEcoBomCopEntryIdSet.add(ecobomCopEntryid);
                // Rows without a partner carry a null from the outer join and are skipped.
                if (!PlatformUtils.isNullLong(ecobomCopEntryid2)) {
                    allEcoBomCopEntryIdSet.add(ecobomCopEntryid2);
                }
            }
        }
        return allEcoBomCopEntryIdSet;
    }


    /**
     * For each requested entry, every member of its group gets the group key's act time when the
     * change type allows adjusting it. Mode "A" members also get the key's act time as their valid
     * date. The member's evaluation status is then derived from the change type and fromType, and
     * the member is validated. A validation message throws before anything is saved. Otherwise all
     * touched members are updated in one batch and the change logs are saved, and the updated
     * members are returned.
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomCopEntryIdSet, String fromType) {
        List<DynamicObject> updateList = new ArrayList<>(16);

        String esremark1 = ResManager.loadKDString("实施时间满足变更类型的处理天数条件，运算后更新为评估完毕。", "EcoCopUtils_1", "mmc-pdm-business");

        String esremark2 = ResManager.loadKDString("实施时间不满足变更类型的处理天数条件，运算后更新为评估中。", "EcoCopUtils_2", "mmc-pdm-business");

        String esremark3 = ResManager.loadKDString("依据变更类型自动完成评估。", "EcoCopUtils_3", "mmc-pdm-business");

        // A requested id already handled as a member of an earlier group is skipped. Example: with
        // 10 and 11 in one group, processing 10 updates both and records both, so 11 is passed
        // over.
        Set<Long> execEndIdSet = new HashSet<>(16);// 控制本次已经执行的子单据ID，避免循环执行
        // The cutoff is measured from the end of today, so adding N days gives the end of the Nth
        // following day.
        Date currentDate = DateUtils.getEndOfDay(new Date());//当天的结束时间
        //获取每个记录所在组的关键记录
        Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> dataMap = getKeyEcoBomCopEntry(ecoBomCopEntryIdSet, cacheAllRefIdMap);

        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);

        for (Map.Entry<Long, DynamicObject> entrys : dataMap.entrySet()) {
            DynamicObject keyDy = entrys.getValue();
            Long ecoBomEntryId = entrys.getKey();
            if (!execEndIdSet.add(ecoBomEntryId)) //返回true 表示时新增的元素
            {
                continue;
            }
            // This reads the group cached by getKeyEcoBomCopEntry, so no second query runs.
            Set<Long> allRefDataSet = getAllEcoBomCopEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
            if (allRefDataSet.isEmpty()) {
                continue;
            }
            // The members are reloaded as fresh objects, and these are the ones modified and
            // saved. keyDy comes from the earlier load, so its act time is not affected by updates
            // made in this loop.
            DynamicObject[] refDyColl = getAllEcoBomCopEntryDynamicObject(allRefDataSet);
            for (int i = 0; i < refDyColl.length; i++) {
                DynamicObject updateDy = refDyColl[i];
                Long ecoBomId = updateDy.getLong("ecobomid");
                DynamicObject ecoBill = EcoUtils.getEcoBillDynamicObject(ecoBomId, ecoBillMap);
                DynamicObject ecoType = EcoUtils.getEcoType(ecoBill, ecoBomId, ecoTypeMap);
                DynamicObject ecoPEntry = EcoUtils.getEcoPEntry(ecoBill, ecoBomId);
                // The old values are captured before any change so that isDiff can decide whether
                // a log line is needed.
                Date oldActtime = updateDy.getDate("copacttime");
                String oldEstimateStatus = updateDy.getString("estimatestatus");
                boolean isAdjustActTime = EcoUtils.isAdjustActTime(ecoType);
                if (isAdjustActTime) {
                    updateDy.set("copacttime", keyDy.get("copacttime"));
                    // For an added entry ("A"), the valid date moves with the act time.
                    if ("A".equals(updateDy.getString("copentrymode"))) {
                        updateDy.set("copentryvaliddate", keyDy.get("copacttime"));
                    }
                }

                Long currentEcoBomCopEntryId = updateDy.getLong("entryid");
                Date beforeDate = null;
                if (ecoType != null) {
                    // Example: the cutoff is the end of today plus estimatestatusday, say 3 days.
                    // An act time two days out falls before it and becomes 'C'. An act time five
                    // days out becomes 'B'.
                    int extendDay = ecoType.getInt("estimatestatusday");
                    beforeDate = PlatformUtils.addDay(currentDate, extendDay); //加上天数
                }
                // A missing change type counts as manual ("B") but leaves beforeDate null. The
                // cutoff block is then skipped while the audit reset below still applies.
                String statustype = ecoType == null ? "B" : ecoType.getString("statustype");
                if (beforeDate != null && "B".equals(statustype)) {
                    // Saving a BOM ("updatebom") leaves the status untouched here. Every other
                    // fromType takes the next branch, whose test holds for all of them.
                    if ("updatebom".equals(fromType)) {//保存BOM时不调整评估状态
                    } else if ("auditecn".equals(fromType) || !"auditecn".equals(fromType)) {
                        // An entry with no act time does not meet the cutoff and is treated as
                        // still being evaluated.
                        if (updateDy.getDate("copacttime") != null && updateDy.getDate("copacttime").before(beforeDate)) {//实施时间早于当天加处理天数，评估状态更改为完毕
                            updateDy.set("estimatestatus", "C");
                            updateDy.set("esremark", esremark1);
                        } else if (!updateDy.getString("estimatestatus").equals("C")) {//实施时间晚于指定的天数，评估状态更改为评估中
                            updateDy.set("estimatestatus", "B");
                            updateDy.set("esremark", esremark2);
                        }

                    }
                }

                // Auto-evaluating change types always end at 'C', whatever the cutoff or fromType.
                if ("A".equals(statustype)) {//变更类型是自动评估时
                    updateDy.set("estimatestatus", "C");
                    updateDy.set("esremark", esremark3);
                }
                // This runs after the cutoff block, so on audit a manual-status type always ends
                // at 'A' with an empty remark, overriding the cutoff result.
                if ("auditecn".equals(fromType) && "B".equals(statustype)) { //工程变更单审核后更新
                    updateDy.set("estimatestatus", "A");
                    updateDy.set("esremark", "");
                }

                // A non-empty message aborts the whole call before either batch save, so no member
                // of any group is saved.
                String acttimevalidResult = ActTimeCopValidataBusiness.getInstance().checkValidData(genActtimeCopBean(updateDy, ecoBill, refDyColl));
                if (!StringUtils.isEmpty(acttimevalidResult)) {
                    //提示错误.
                    throw new KDBizException(acttimevalidResult);

                }
                execEndIdSet.add(currentEcoBomCopEntryId);

                PlatformUtils.addList(updateList, updateDy);

                // 添加工程变更单日志
                if (isDiff(updateDy, oldActtime, oldEstimateStatus) && ecoPEntry != null) {
                    String logRemark = AddEcoLogUtils.getLogRemark(fromType, ecoBomCopEntryIdSet, updateDy);
                    AddEcoLogUtils.addEcoLogByActtime(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logRemark, oldActtime, oldEstimateStatus);
                }

            }
        }

        // One batch update covers every group touched in this call.
        if (!updateList.isEmpty()) {
            // 保存更新后的联副产品分录
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
        }

        // 生成工程变更单修改日志
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());

        }
        return updateList;
    }

    /**
     * Builds the validation input from the entry and its bill. The replacement manufacturing entry
     * id is resolved only for mode "B" entries on an audited bill ("C") and is 0 otherwise.
     */
    private static ActTimeCopBean genActtimeCopBean(DynamicObject ecoBomCopEntry, DynamicObject ecoBill, DynamicObject[] refDyColl) {
        Date actTime = ecoBomCopEntry.getDate("copacttime");
        Date entryValidDate = ecoBomCopEntry.getDate("copentryvaliddate");
        Date entryInValidDate = ecoBomCopEntry.getDate("copentryinvaliddate");

        String entrymode = ecoBomCopEntry.getString("copentrymode");
        Long mftBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
        Long mftBomCopEntryAfterId = 0L;
        if ("B".equals(entrymode) && "C".equals(ecoBill.getString("billstatus"))) {

            mftBomCopEntryAfterId = getMftBomCopEntryAfterId(ecoBomCopEntry, refDyColl);
        }
        Long materialId = ecoBomCopEntry.getDynamicObject("copentrymaterialid").getLong("id");
        return new ActTimeCopBean(actTime, entryValidDate, entryInValidDate, mftBomCopEntryId
                , mftBomCopEntryAfterId, ecoBill.getLong("id"), ecoBill.getString("billno")
                , entrymode, ecoBill.getString("billstatus"), materialId

        );
    }

    /**
     * Finds the manufacturing entry that replaces the entry's old one. The method first looks in
     * the group for another entry of the same change BOM with the same old entry and a different
     * entry id, and takes that entry's new id. Example: entry 10 (old 500) and entry 11 (old 500,
     * new 600) give 600.
     */
    public static Long getMftBomCopEntryAfterId(DynamicObject ecoBomCopEntry, DynamicObject[] refDyColl) {
        Long mftBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
        Long id = ecoBomCopEntry.getLong("entryid");
        Long mftBomCopEntryAfterId = 0L;
        for (int i = 0; i < refDyColl.length; i++) {
            DynamicObject updateDy = refDyColl[i];
            Long ecoBomId = updateDy.getLong("ecobomid");
            if (ecoBomId.equals(ecoBomCopEntry.getLong("ecobomid"))
                && mftBomCopEntryId.equals(updateDy.getLong("oldcopentryid"))
                && !id.equals(updateDy.getLong("entryid"))) {
                mftBomCopEntryAfterId = updateDy.getLong("newcopentryid");
                break;
            }
        }
        // When the group gives no usable id, it falls back to the mode B/C sibling query. The
        // result is null if that query finds nothing.
        if (mftBomCopEntryAfterId == null || mftBomCopEntryAfterId.equals(0L)) {
            Set<Long> ecoBomCopEntryIdSet = new HashSet<>(16);
            ecoBomCopEntryIdSet.add(ecoBomCopEntry.getLong("entryid"));
            Map<Long, Long> afterMap = getMftBomCopEntryIdMap(ecoBomCopEntryIdSet);
            mftBomCopEntryAfterId = afterMap.get(mftBomCopEntryId);
        }
        return mftBomCopEntryAfterId;
    }


    /**
     * Maps each old manufacturing entry id to the new id of a mode "C" sibling, for requested mode
     * "B" entries in the same change BOM that share the old entry. Returns an empty map for an
     * empty set. If one old id has several siblings, the last row wins.
     */
    public static Map<Long, Long> getMftBomCopEntryIdMap(Set<Long> ecoBomCopEntryIdSet) {
        if (PlatformUtils.isNullSet(ecoBomCopEntryIdSet)) {
            return new HashMap<>(16);
        }
        String algoKey = EcoCopUtils.class.getName() + "_getMftBomCopEntryIdMap";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select b.foldcopentryid as mftcopbomentryid ");
        sb.append(" ,b.fnewcopentryid as mftbomcopentryafterid ");
        sb.append(" from t_fmm_ecobomcopentry a ");
        sb.append(" inner join t_fmm_ecobomcopentry b on a.fid = b.fid and a.foldcopentryid = b.foldcopentryid and a.fentryid <> b.fentryid and a.foldcopentryid > 0  ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomCopEntryIdSet.toArray());
        sb.append(" and a.fentrymode = 'B' ");
        sb.append(" and b.fentrymode = 'C' ");
        Map<Long, Long> dataMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                dataMap.put(arow.getLong("mftcopbomentryid"), arow.getLong("mftbomcopentryafterid"));
            }
        }
        return dataMap;
    }

    /**
     * Reports whether the act time or evaluation status differs from the captured values. The
     * comparison rules, including nulls, are those of PlatformUtils.
     */
    private static boolean isDiff(DynamicObject ecoBomCopEntry, Date oldActTime, String oldEstimateStatus) {
        Date newActTime = ecoBomCopEntry.getDate("copacttime");
        String newEstimatestatus = ecoBomCopEntry.getString("estimatestatus");
        if (PlatformUtils.isDiffDate(oldActTime, newActTime)
                || PlatformUtils.isDiffString(oldEstimateStatus, newEstimatestatus)) {
            return true;
        }
        return false;
    }


    /**
     * Collects the manufacturing entries a batch of change entries touches. Mode "A" contributes
     * only its new id, and every other mode contributes both old and new. Ids that isNullLong
     * reports as unset are left out.
     */
    public static Set<Long> getMftBomCopEntryByECN(List<DynamicObject> ecoBomCopEntryList) {
        int size = ecoBomCopEntryList.size();
        Set<Long> mftBomCopEntryIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject ecoBomCopEntry = ecoBomCopEntryList.get(i);
            Long oldMftBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
            Long newMftBomCopEntryId = ecoBomCopEntry.getLong("newcopentryid");
            if ("A".equals(ecoBomCopEntry.getString("copentrymode"))) {
                if (!PlatformUtils.isNullLong(newMftBomCopEntryId)) {
                    mftBomCopEntryIdSet.add(newMftBomCopEntryId);
                }
            } else {
                if (!PlatformUtils.isNullLong(newMftBomCopEntryId)) {
                    mftBomCopEntryIdSet.add(newMftBomCopEntryId);

                }
                if (!PlatformUtils.isNullLong(oldMftBomCopEntryId)) {
                    mftBomCopEntryIdSet.add(oldMftBomCopEntryId);

                }

            }

        }

        return mftBomCopEntryIdSet;
    }


    /**
     * Writes act times from entries of audited change bills into manufacturing co-product entries.
     * Mode A sets the valid date, and E sets the invalid date to the act time minus one second. B
     * sets the new entry's valid date and the old entry's invalid date, and C sets the new entry's
     * valid date. Changed entries are saved, then the BOM modifier is stamped and the cache
     * refreshed, and cost is synced. Null or empty input returns an immutable empty list.
     */
    public static List<DynamicObject> updateMftBomData(List<DynamicObject> ecoBomCopEntryList, String fromType) {

        if (ecoBomCopEntryList == null || ecoBomCopEntryList.isEmpty()) {
            return Collections.emptyList();
        }

        Set<Long> mftBomCopEntryIdSet = getMftBomCopEntryByECN(ecoBomCopEntryList);

        Map<Long, DynamicObject> mftBomCopEntryDataMap = getMftBomCopEntryData(mftBomCopEntryIdSet);
        int size = ecoBomCopEntryList.size();
        List<DynamicObject> updateMftBomCopEntryList = new ArrayList<>(size);
        // This cache of audit results is keyed by change BOM id and shared across the loop.
        Map<Long, Boolean> cacheMap = new HashMap<>(16);

        // Keys combine the field name with the manufacturing entry id. Each entry's valid date and
        // invalid date are then written at most once per call, and the first change entry in list
        // order wins.
        Set<String> execedIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> ecoBillCacheMap = new HashMap<>(16);

        Set<Object> mftBomIds = new HashSet<>(16);
        Map<Long, List<Long>> orgBomIdMap = new HashMap<>(16);//同一组织下的BOMID
        String ecnbillno = "";
        Set<Long> orgIdSet = new HashSet<>(16);
        for (int i = 0; i < size; i++) {
            DynamicObject ecoBomCopEntry = ecoBomCopEntryList.get(i);
            Long ecoBomId = ecoBomCopEntry.getLong("ecobomid");
            boolean isAuditStatus = EcoUtils.checkEcoIsAudit(ecoBomId, cacheMap); //判断工程变更是否已经审核
            if (isAuditStatus) {
                Long mftBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
                Long mftBomCopEntryAfterId = ecoBomCopEntry.getLong("newcopentryid");

                String entrymode = ecoBomCopEntry.getString("copentrymode");
                Date acttime = ecoBomCopEntry.getDate("copacttime");
                // Without an act time there is nothing to propagate.
                if (acttime == null) {
                    continue;
                }

                DynamicObject beforeMftBomCopEntry = mftBomCopEntryDataMap.get(mftBomCopEntryId);
                // When the old id is not among the loaded entries, the new entry is used instead.
                // This is always the case for mode "A", whose old id was never collected.
                if (beforeMftBomCopEntry == null) {
                    mftBomCopEntryId = mftBomCopEntryAfterId;
                    beforeMftBomCopEntry = mftBomCopEntryDataMap.get(mftBomCopEntryId);
                }
                Long bomId = 0L;
                DynamicObject afterMftBomCopEntry = null;
                // For mode "B", the after entry is taken only when it differs from the before
                // entry, which may itself have fallen back to the new id.
                if ("B".equals(entrymode) && !mftBomCopEntryAfterId.equals(mftBomCopEntryId)) {
                    afterMftBomCopEntry = mftBomCopEntryDataMap.get(mftBomCopEntryAfterId);
                }
                // Mode "C" needs a non-zero new id to have an entry to open.
                if ("C".equals(entrymode) && !mftBomCopEntryAfterId.equals(0L)) {
                    afterMftBomCopEntry = mftBomCopEntryDataMap.get(mftBomCopEntryAfterId);
                }
                if (beforeMftBomCopEntry != null
                        && "A".equals(entrymode)
                        && acttime != null
                        && execedIdSet.add("entryvaliddate" + beforeMftBomCopEntry.getLong("id"))
                        && PlatformUtils.isDiffDate(beforeMftBomCopEntry.getDate("copentryvaliddate"), acttime)) {
                    beforeMftBomCopEntry.set("copentryvaliddate", acttime);
                    checkMftBomValiDate(beforeMftBomCopEntry, ecoBomCopEntry);//校验生效时间和失效时间
                    PlatformUtils.addList(updateMftBomCopEntryList, beforeMftBomCopEntry);
                    bomId = beforeMftBomCopEntry.getLong("bomid");
                }

                if (beforeMftBomCopEntry != null
                        && "E".equals(entrymode)
                        && acttime != null
                        && execedIdSet.add("entryinvaliddate" + beforeMftBomCopEntry.getLong("id"))) {
                    // The old entry closes one second before the act time, so an act time of
                    // 08:00:00 gives an invalid time of 07:59:59.
                    Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                    if (PlatformUtils.isDiffDate(beforeMftBomCopEntry.getDate("copentryinvaliddate"), lastActtime)) {
                        beforeMftBomCopEntry.set("copentryinvaliddate", lastActtime);
                        checkMftBomValiDate(beforeMftBomCopEntry, ecoBomCopEntry);//校验生效时间和失效时间
                        PlatformUtils.addList(updateMftBomCopEntryList, beforeMftBomCopEntry);
                        bomId = beforeMftBomCopEntry.getLong("bomid");
                    }

                }

                // Replacement closes the old entry at act time minus one second and opens the new
                // one at act time, so the two periods meet without overlap.
                if ("B".equals(entrymode) && acttime != null) {
                    if (afterMftBomCopEntry != null
                            && execedIdSet.add("entryvaliddate" + afterMftBomCopEntry.getLong("id"))
                            && PlatformUtils.isDiffDate(afterMftBomCopEntry.getDate("copentryvaliddate"), acttime)) {
                        afterMftBomCopEntry.set("copentryvaliddate", acttime);
                        checkMftBomValiDate(afterMftBomCopEntry, ecoBomCopEntry);//校验生效时间和失效时间
                        PlatformUtils.addList(updateMftBomCopEntryList, afterMftBomCopEntry);
                        bomId = afterMftBomCopEntry.getLong("bomid");
                    }
                    Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                    if (beforeMftBomCopEntry != null
                            && execedIdSet.add("entryinvaliddate" + beforeMftBomCopEntry.getLong("id"))
                            && PlatformUtils.isDiffDate(beforeMftBomCopEntry.getDate("copentryinvaliddate"), lastActtime)) {

                        beforeMftBomCopEntry.set("copentryinvaliddate", lastActtime);
                        checkMftBomValiDate(beforeMftBomCopEntry, ecoBomCopEntry);//校验生效时间和失效时间
                        PlatformUtils.addList(updateMftBomCopEntryList, beforeMftBomCopEntry);
                        bomId = beforeMftBomCopEntry.getLong("bomid");
                    }
                }
                if ("C".equals(entrymode)
                        && acttime != null
                        && afterMftBomCopEntry != null
                        && execedIdSet.add("entryvaliddate" + afterMftBomCopEntry.getLong("id"))
                        && PlatformUtils.isDiffDate(afterMftBomCopEntry.getDate("copentryvaliddate"), acttime)) {
                    afterMftBomCopEntry.set("copentryvaliddate", acttime);
                    checkMftBomValiDate(afterMftBomCopEntry, ecoBomCopEntry);//校验生效时间和失效时间
                    PlatformUtils.addList(updateMftBomCopEntryList, afterMftBomCopEntry);
                    bomId = afterMftBomCopEntry.getLong("bomid");
                }
                // bomId holds the last BOM changed in this iteration. mftBomIds lets each BOM be
                // grouped once under the organisation of its change bill, and ecnbillno ends up as
                // the number of the last bill that added a BOM.
                if (!bomId.equals(0L) && mftBomIds.add(bomId)) {
                    DynamicObject ecoBill = EcoUtils.getEcoBillDynamicObject(ecoBomId, ecoBillCacheMap);
                    Long orgId = ((DynamicObject) ecoBill.get("org")).getLong("id");
                    List<Long> bomIdList = orgBomIdMap.get(orgId);
                    // The list is created on first use and put back on every pass.
                    if (bomIdList == null) {
                        bomIdList = new ArrayList<>(16);
                    }
                    bomIdList.add(bomId);
                    orgBomIdMap.put(orgId, bomIdList);
                    ecnbillno = ecoBill.getString("billno");
                    orgIdSet.add(orgId);
                }
            }
        }
        // When nothing changed, there is no save, modifier stamp, cache refresh or cost sync.
        if (!updateMftBomCopEntryList.isEmpty()) {
            SaveServiceHelper.update(updateMftBomCopEntryList.toArray(new DynamicObject[updateMftBomCopEntryList.size()]), OperateOption.create());

            //更新BOM主单的修改人、修改时间
            updateMftBomModifyer(updateMftBomCopEntryList);

            // The cache is refreshed once per organisation, except when called from evaluation
            // computing ("estimatecompute") or audit ("auditecn").
            if (!"estimatecompute".equals(fromType) && !"auditecn".equals(fromType)) {//非评估运算和审核时刷新BOM缓存
                for (Long orgId : orgIdSet) {
                    EcoUtils.refreshBaseDataCache("pdm_mftbom", orgId);
                }
            }

            // synccost
            if (!mftBomIds.isEmpty()) {
                // One cost sync runs per organisation with its BOM ids. Every call carries the
                // same ecnbillno.
                for (Map.Entry<Long, List<Long>> boms : orgBomIdMap.entrySet()) {
                    BomSyncCostUtils.syncCost(boms.getKey(), boms.getValue(), ecnbillno, "");
                }
            }
        }
        return updateMftBomCopEntryList;
    }

    /**
     * Throws a business error naming the change bill, BOM and material when the valid time is
     * later than the invalid time. Both times are compared as text formatted to the second. The
     * zero-padded pattern makes text order match time order, so sub-second differences are ignored
     * and equal times pass.
     */
    public static void checkMftBomValiDate(DynamicObject mftBomCopEntry, DynamicObject ecoBomCopEntry) {
        Date entryvaliddate = mftBomCopEntry.getDate("copentryvaliddate");
        Date entryinvaliddate = mftBomCopEntry.getDate("copentryinvaliddate");
        // 格式化到秒
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (sdf.format(entryvaliddate).compareTo(sdf.format(entryinvaliddate)) > 0) {
            String bomNumber = EcoUtils.getBomNumber(mftBomCopEntry.getLong("bomid"));
            String materialNumber = EcoUtils.getMaterialNumber(mftBomCopEntry, "copentrymaterialid");
            Map<String, Object> cacheMap = new HashMap<>(16);
            String ecoBillNumber = EcoUtils.getEcoBillNo(ecoBomCopEntry.getLong("ecobomid"), cacheMap);
            String errorStr = String.format(ResManager.loadKDString("工程变更单[%1$s]对应的BOM编码[%2$s]下的联副产品编码[%3$s],生效时间[%4$s]大于失效时间[%5$s]", "EcoCopUtils_4", "mmc-pdm-business"), ecoBillNumber, bomNumber, materialNumber, sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
            throw new KDBizException(errorStr);
        }
    }


    /**
     * Stamps each distinct BOM behind the updated entries with the current user and one shared
     * modification time, then saves them.
     */
    public static void updateMftBomModifyer(List<DynamicObject> updateMftBomCopEntryList) {
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dy : updateMftBomCopEntryList) {
            idSet.add(dy.getLong("bomid"));
        }

        Long userId = RequestContext.get().getCurrUserId();
        Date newDate = new Date();
        DynamicObject[] dys = BusinessDataServiceHelper.load("pdm_mftbom", "id,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", idSet)});
        for (DynamicObject dy : dys) {
            dy.set("modifier", userId);
            dy.set("modifytime", newDate);
        }
        SaveServiceHelper.update(dys);
    }

    /**
     * Keeps copentryseq in line with seq. It is set when copentryseq is 0, or when it differs and
     * seq is positive. Example: 0 and 3 give 3, while 2 and 0 stay 2. The row is saved only when
     * isupdate is set, but the result still reports a change so a caller can save itself. An empty
     * collection returns false.
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecnBill, boolean isupdate) {
        DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("copentry");
        if (coll == null || coll.isEmpty()) {
            return Boolean.FALSE;
        }
        boolean isUpdateValue = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomCopEntry = coll.get(i);
            int copentryseq = ecoBomCopEntry.getInt("copentryseq");
            int seq = ecoBomCopEntry.getInt("seq");
            if (copentryseq == 0 || (copentryseq != seq && seq > 0)) {
                ecoBomCopEntry.set("copentryseq", seq);
                isUpdateValue = true;
            }
        }
        if (isupdate && isUpdateValue) {
            SaveServiceHelper.update(ecoBom);
        }
        return isUpdateValue;
    }
}
