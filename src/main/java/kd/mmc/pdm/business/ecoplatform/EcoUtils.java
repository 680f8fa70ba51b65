/*
 * Static helpers for the engineering-change workbench. They choose which material-list model
 * entries carry the group key and the reference key, spread implementation times and estimate
 * statuses across linked entries, and copy those times onto the valid and invalid dates of
 * manufacturing BOM entries. The main path is updateRefDataActtime. For each entry it finds the
 * linked set (same BOM entry, same group number, same reference number) and a key row, copies the
 * key row's time and status to the others, validates and saves. It then follows continuous-point
 * links through updateContinuityPointEcnData and updateRefDataByPoint, recursing with a shared
 * execEndIdSet. updateStatusAndActTime runs that path after an audit and passes entries of other
 * audited bills to updateMftBomData. Id-keyed HashMaps passed between calls cache bills, change
 * types and linked sets, so repeated rows are not reloaded.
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
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PDMAppParamLoadUtil;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 变更工程核心公共方法
 * 
 */
public class EcoUtils {

    /**
     * Route for every raw SQL query and for the batch update in this class; the joined tables
     * t_fmm_ecobomentry, t_pdm_bomecopentry, t_pdm_bom_eco and t_pdm_mftbomentry are all read
     * through it.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    private static final Log log = LogFactory.getLog(EcoUtils.class);

    /**
     * Batch statement used by resetEcoBomEntryDate; its parameters are, in order, the new valid
     * date, the new invalid date and the ECN entry id, matching the Object[] rows built there.
     */
    private static final String UPDATESQL_ECN_ENTRYDATE =
        "update t_fmm_ecobomentry set fvaliddate = ?,finvaliddate = ? where fentryid = ?";

    /**
     * 判断调整前后的变更类型字段是否在C与非C之间切换
     * 
     * @param oldEcoType
     * @param newEcoType
     * @param fieldType
     * @return
     */
    public static boolean isEditModeChange(DynamicObject oldEcoType, DynamicObject newEcoType, String fieldType) {
        // With both sides missing nothing can have switched. A missing side reads as an empty
        // string, so null versus a type holding C counts as a switch, while null versus a type
        // holding B does not.
        if (oldEcoType == null && newEcoType == null) {
            return false;
        }
        String oldValue = oldEcoType == null ? "" : oldEcoType.getString(fieldType);
        String newValue = newEcoType == null ? "" : newEcoType.getString(fieldType);
        // Equal values are never a switch; this covers C to C as well as two non-C values that
        // match.
        if (oldValue.equals(newValue)) {
            return false;
        }
        // 变更前后一个为C、一个为非C
        if ((!"C".equals(oldValue) && "C".equals(newValue)) || ("C".equals(oldValue) && !"C".equals(newValue))) {
            return true;
        }
        return false;
    }

    // @formatter:off
    /**
     * 根据变更类型的状态类型获取评估状态：状态类型为A时返回C，否则沿用原值（原值为空时取A）
     */
    // @formatter:on
    public static String getEstimateStatusByEcoType(DynamicObject ecoType, String oldValue) {
        // With no change type the old status is kept, and a null or empty old status falls back to
        // A.
        if (ecoType == null) {
            return (oldValue != null && !"".equals(oldValue)) ? oldValue : "A";
        }
        // A change type taken from a reference field may not carry statustype, so the full object
        // is reloaded from the cache by its primary key and entity name before it is read.
        if (!ecoType.containsProperty("statustype")) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
                ecoType.getDynamicObjectType().getName());
        }
        String value = ecoType.getString("statustype");
        // Status type A forces C; any other status type keeps the old value. Example: statustype B
        // with an empty old value gives A, and statustype A with old value B gives C.
        if ("A".equals(value)) {
            return "C";
        }
        return (oldValue != null && !"".equals(oldValue)) ? oldValue : "A";
    }

    /**
     * 判断变更类型指定字段的值是否为C
     *
     * @param ecoType
     * @param fieldType
     * @return
     */
    public static boolean isEditMode(DynamicObject ecoType, String fieldType) {
        // A null change type is not in C mode. The same reload-if-missing step as in
        // getEstimateStatusByEcoType lets callers pass a reference object that only carries an id.
        if (ecoType == null) {
            return false;
        }
        if (!ecoType.containsProperty(fieldType)) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
                ecoType.getDynamicObjectType().getName());
        }
        String value = ecoType.getString(fieldType);
        return "C".equals(value);
    }

    /**
     * Counterpart of isEditMode that tests for B. updateEcoBomKey and updateEcoBomRefnoKey read B
     * in groupkeytype or refkeytype as picking the entry with the smallest converted quantity.
     */
    public static boolean isMinMode(DynamicObject ecoType, String fieldType) {
        if (ecoType == null) {
            return false;
        }
        if (!ecoType.containsProperty(fieldType)) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
                ecoType.getDynamicObjectType().getName());
        }
        String value = ecoType.getString(fieldType);
        return "B".equals(value);
    }

    /**
     * Tests for A. In the key-selection methods, A picks the entry with the largest converted
     * quantity; a strictly larger value is needed to replace the current winner.
     */
    public static boolean isMaxMode(DynamicObject ecoType, String fieldType) {
        if (ecoType == null) {
            return false;
        }
        if (!ecoType.containsProperty(fieldType)) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
                ecoType.getDynamicObjectType().getName());
        }
        String value = ecoType.getString(fieldType);
        return "A".equals(value);
    }

    /**
     * 变更类型是否调整实施时间
     *
     * @param ecoType
     * @return
     */
    public static boolean isAdjustActTime(DynamicObject ecoType) {
        // A null change type means times are not adjusted. updateRefDataActtime,
        // updateRefDataByPoint and updateContinuityPointEcnData overwrite acttime only when this
        // returns true.
        if (ecoType == null) {
            return false;
        }
        return ecoType.getBoolean("adjustacttime");
    }

    /**
     * 按用量分子、分母换算分配数量
     *
     * @param ecoBomEntry
     * @return
     */
    public static BigDecimal getTranQty(DynamicObject ecoBomEntry) {
        // Passes tranqty, the denominator and the numerator, in that order, to
        // MMCUtils.multiplyAndDivide. A null tranqty counts as zero, so an entry with no
        // allocation ranks lowest in max mode and highest in min mode.
        BigDecimal fz = ecoBomEntry.getBigDecimal("entryqtynumerator");
        BigDecimal fm = ecoBomEntry.getBigDecimal("entryqtydenominator");
        BigDecimal tranqty = ecoBomEntry.get("tranqty") == null ? BigDecimal.ZERO : ecoBomEntry.getBigDecimal("tranqty");
        return MMCUtils.multiplyAndDivide(tranqty, fm, fz);
    }

    /**
     * Recomputes keys for several models at once. It loads them with the getEcoBomSic field list,
     * maps each model id to the change type on the bill pentry that points at it, and calls
     * updateEcoBomKey with saving enabled. Models that no loaded pentry links to a change type are
     * skipped. ecoBomRefNoMap supplies extra reference numbers to re-rank for each model.
     */
    public static void updateEcoBomKeyByEcoBomId(Set<Long> ecoBomIdSet, Map<Long, Set<String>> ecoBomRefNoMap,
                                                 String updateSource) {
        QFilter filter = new QFilter("id", "in", ecoBomIdSet);
        QFilter[] qFilters = new QFilter[] {filter };
        DynamicObject[] ecoBoms = BusinessDataServiceHelper.load("pdm_ecobom", getEcoBomSic(), qFilters);
        // 查询工程变更单
        DynamicObject[] changes = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
        // One change-type cache is shared across all bills, so a type used on many pentries is
        // loaded once.
        Map<Long, DynamicObject> cacheMap = new HashMap<>(16);
        for (int i = 0; i < changes.length; i++) {
            DynamicObject ecoBill = changes[i];
            DynamicObjectCollection pentrys = ecoBill.getDynamicObjectCollection("pentry");
            for (int j = 0; j < pentrys.size(); j++) {
                if (pentrys.get(j).getDynamicObject("ecotype") != null) {
                    Long ecoTypeId = pentrys.get(j).getDynamicObject("ecotype").getLong("id");
                    // 变更类型缓存
                    DynamicObject ecoType = getEcoTypeFromCache(ecoTypeId, cacheMap);
                    // When two pentries point at the same model, the one read later overwrites the
                    // earlier entry in ecoTypeMap.
                    ecoTypeMap.put(pentrys.get(j).getLong("ecobomid"), ecoType);
                }
            }
        }
        for (int i = 0; i < ecoBoms.length; i++) {
            DynamicObject ecoBom = ecoBoms[i];
            DynamicObject ecoType = ecoTypeMap.get(ecoBom.getLong("id"));
            if (ecoType != null) {
                // A model with no entry in ecoBomRefNoMap passes null here, which updateEcoBomKey
                // treats as no extra numbers.
                Set<String> clearRefNoSet = ecoBomRefNoMap.get(ecoBom.getLong("id"));
                updateEcoBomKey(ecoType, ecoBom, true, clearRefNoSet, updateSource);
            }
        }
    }

    /**
     * A null map is replaced by a local one, so caching then lasts only for this call. A miss
     * stores whatever loadSingleFromCache returns; a stored null reads as a miss again on the next
     * call.
     */
    public static DynamicObject getEcoTypeFromCache(Long ecoTypeId, Map<Long, DynamicObject> cacheMap) {
        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
        }
        DynamicObject ecoType = cacheMap.get(ecoTypeId);
        if (ecoType == null) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype");
            cacheMap.put(ecoTypeId, ecoType);
        }
        return ecoType;
    }

    /**
     * Only the updatebom source writes key-change history in updateEcoBomKey; other sources change
     * flags without logging.
     */
    private static boolean isCreateLog(String updateSource) {
        if ("updatebom".equals(updateSource)) {
            return true;
        }
        return false;
    }

    /**
     * 更新用料清单模型里的成组主键和关联主键
     * 
     * @param ecoType 变更类型
     * @param ecoBom 用料清单模型数据
     * @param isupdate 成组主键变化时是否保存
     * @param clearRefNoSet 需要额外清理的关联主键
     * @param updateSource 更新来源
     * @return
     */
    public static DynamicObject updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean isupdate,
                                                Set<String> clearRefNoSet, String updateSource) {
        // Without entries there is nothing to rank; the model is returned unchanged and nothing is
        // saved.
        DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
        if (coll == null || coll.isEmpty()) {
            return ecoBom;
        }
        // 是否需要记录日志
        boolean needLog = isCreateLog(updateSource);
        DynamicObject ecoBomOld = null;
        // The snapshot is taken before any flag changes. addLogByEcoBomKey later compares old and
        // new groupkey and refkey per entry id, so it must be cloned here and not after the loops.
        if (needLog) {
            // 构建旧的数据
            ecoBomOld = (DynamicObject) OrmUtils.clone(ecoBom, ecoBom.getDataEntityType(), false, false);
        }
        // 成组主键取值
        if (EcoUtils.isMaxMode(ecoType, "groupkeytype") || EcoUtils.isMinMode(ecoType, "groupkeytype")) {
            // Group keys are computed only when groupkeytype is A (largest) or B (smallest). Any
            // other value, such as C, leaves every groupkey flag as loaded. aMap holds the current
            // winner per group number.
            Map<String, DynamicObject> aMap = new HashMap<>(16);
            boolean isupdatedata = false;
            // Quantities are pre-aggregated per group number plus material, feature, version and
            // auxiliary property, so entries sharing all five compete through one averaged figure
            // rather than individually.
            Map<String, List<DynamicObject>> transQtyDataMap = initTransQtyMap(coll);
            Map<String, BigDecimal> transQtyMap = computeTransQtyMap(transQtyDataMap);
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject ecoBomEntry = coll.get(i);
                String entryGroupNo = ecoBomEntry.getString("entrygroupno");
                // An entry without a group number cannot be a group key, so a stale flag is
                // cleared and the model is marked dirty.
                if (PlatformUtils.isNullString(entryGroupNo)) {
                    if (ecoBomEntry.getBoolean("groupkey")) {
                        ecoBomEntry.set("groupkey", false);
                        isupdatedata = true;
                    }
                } else {
                    // 已评估完毕的不参与成组主键计算
                    if ("C".equals(ecoBomEntry.getString("estimatestatus"))) {
                        continue;
                    }
                    // Completed entries were skipped just above and keep their flag. Every other
                    // grouped entry is reset here, so after the loop only the winners chosen below
                    // carry groupkey.
                    if (ecoBomEntry.getBoolean("groupkey")) {
                        ecoBomEntry.set("groupkey", false);
                        isupdatedata = true;
                    }
                    // 实施方式非E的不参与取值
                    if (!"E".equals(ecoBomEntry.getString("entrymode"))) {
                        continue;
                    }
                    // Only mode E entries reach this point. The first E entry of a group seeds the
                    // winner, and a later one replaces it only on a strict comparison, so ties
                    // keep the earlier entry. Example in max mode: averaged quantities 5, 8 and 8
                    // pick the first 8.
                    DynamicObject olde = aMap.get(entryGroupNo);
                    if (olde == null) {
                        aMap.put(entryGroupNo, ecoBomEntry);
                    } else {
                        // Both entries are looked up by their aggregation key, so two entries of
                        // the same key compare equal and the earlier one stays.
                        String keys = getEcoBomEntryKeys(entryGroupNo, ecoBomEntry);
                        String oldkeys = getEcoBomEntryKeys(entryGroupNo, olde);
                        BigDecimal oldTranQty =
                            transQtyMap.get(oldkeys) == null ? BigDecimal.ZERO : transQtyMap.get(oldkeys);
                        BigDecimal tranQty = transQtyMap.get(keys) == null ? BigDecimal.ZERO : transQtyMap.get(keys);
                        // Max mode keeps the larger quantity; the else branch checks min mode
                        // again, so any other groupkeytype never replaces the first entry.
                        if (EcoUtils.isMaxMode(ecoType, "groupkeytype")) {
                            if (oldTranQty.compareTo(tranQty) < 0) {
                                aMap.put(entryGroupNo, ecoBomEntry);
                            }
                        } else {
                            if (EcoUtils.isMinMode(ecoType, "groupkeytype")) {
                                if (oldTranQty.compareTo(tranQty) > 0) {
                                    aMap.put(entryGroupNo, ecoBomEntry);
                                }
                            }
                        }
                    }
                }
            }
            // Winners are flagged after the loop, once every competitor has been reset, so the
            // reset cannot undo a flag.
            if (aMap != null && !aMap.isEmpty()) {
                for (Entry<String, DynamicObject> entrys : aMap.entrySet()) {
                    DynamicObject ecoBomEntry = entrys.getValue();
                    // Only a real change marks the model dirty, so a model whose flags already
                    // match is not saved.
                    if (!ecoBomEntry.getBoolean("groupkey")) {
                        ecoBomEntry.set("groupkey", true);
                        isupdatedata = true;
                    }
                }
            }
            // With isupdate false the changed flags stay only on the in-memory model, and the
            // history is not written either.
            if (isupdate && isupdatedata) {
                if (needLog) {
                    // 生成日志
                    addLogByEcoBomKey(ecoBomOld, ecoBom, "groupkey", updateSource);
                }
                SaveServiceHelper.update(ecoBom);
            }
        }
        // 关联主键取值
        if (EcoUtils.isMaxMode(ecoType, "refkeytype") || EcoUtils.isMinMode(ecoType, "refkeytype")) {
            // Reference keys span several models, so this block only clears flags on entries
            // without a reference number and collects the open reference numbers. The ranking
            // across models happens in updateEcoBomRefnoKey.
            Set<String> refIdSet = new HashSet<>(16);
            boolean isupdatedata = false;
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject ecoBomEntry = coll.get(i);
                String refNo = ecoBomEntry.getString("entryrefno");
                // Entries without a reference number cannot hold refkey; clearing it marks the
                // model dirty.
                if (PlatformUtils.isNullString(refNo)) {
                    if (ecoBomEntry.getBoolean("refkey")) {
                        ecoBomEntry.set("refkey", false);
                        isupdatedata = true;
                    }
                } else {
                    // 已评估完毕的不参与
                    if ("C".equals(ecoBomEntry.getString("estimatestatus"))) {
                        continue;
                    }
                    // Completed entries are skipped above, so their reference numbers are only
                    // ranked if another open entry or clearRefNoSet supplies them.
                    refIdSet.add(refNo);
                }
            }
            // Saving comes before the cross-model pass because updateEcoBomRefnoKey reloads the
            // models from the database and would otherwise see the old flags.
            if (isupdatedata) {
                if (needLog) {
                    // 生成日志
                    addLogByEcoBomKey(ecoBomOld, ecoBom, "refkey", updateSource);
                }
                SaveServiceHelper.update(ecoBom);
            }
            // Extra reference numbers from the caller are ranked too, so a number that no longer
            // appears on this model still gets its key recomputed on the other models that carry
            // it.
            if (clearRefNoSet != null && !clearRefNoSet.isEmpty()) {
                refIdSet.addAll(clearRefNoSet);
            }
            // Ranking runs even when refIdSet is empty; updateEcoBomRefnoKey then does nothing.
            updateEcoBomRefnoKey(refIdSet, ecoType, updateSource);
        }
        return ecoBom;
    }

    /**
     * Builds prefix_material_feature_version_auxproperty from primary keys, with 0 for a missing
     * reference. Example: prefix G1, material 100, no feature, version 7 and no auxiliary property
     * give G1_100_0_7_0. The casts expect Long primary keys.
     */
    private static String getEcoBomEntryKeys(String refId, DynamicObject ecoBomEntry) {
        DynamicObject material = ecoBomEntry.getDynamicObject("entrymaterialid");
        DynamicObject feature = ecoBomEntry.getDynamicObject("featuretype");
        DynamicObject version = ecoBomEntry.getDynamicObject("entryversion");
        DynamicObject auxproperty = ecoBomEntry.getDynamicObject("entryauxproperty");
        return refId + "_" + (material == null ? 0 : (Long)material.getPkValue()) + "_"
            + (feature == null ? 0 : (Long)feature.getPkValue()) + "_"
            + (version == null ? 0 : (Long)version.getPkValue()) + "_"
            + (auxproperty == null ? 0 : (Long)auxproperty.getPkValue());
    }

    /**
     * Cross-model variant used for reference keys. For each requested reference number it scans
     * every loaded model's entries and buckets the open mode E entries by getEcoBomEntryKeys. As a
     * side effect it clears refkey in memory on entries without a reference number.
     */
    private static Map<String, List<DynamicObject>> initTransQtyMap(DynamicObject[] refEcoBoms,
                                                                    Set<String> refIdSet) {
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
        // The outer loop runs once per reference number, so the work is references times entries.
        // An entry lands in at most one bucket because its own entryrefno must equal refId.
        for (String refId : refIdSet) {
            for (int i = 0; i < refEcoBoms.length; i++) {
                DynamicObject refEcoBom = refEcoBoms[i];
                DynamicObjectCollection refColl = refEcoBom.getDynamicObjectCollection("entry");
                if (refColl == null || refColl.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < refColl.size(); j++) {
                    DynamicObject ecoBomEntry = refColl.get(j);
                    String refNo = ecoBomEntry.getString("entryrefno");
                    if (PlatformUtils.isNullString(refNo)) {
                        ecoBomEntry.set("refkey", false);
                        continue;
                    }
                    // 已评估完毕的不参与
                    if ("C".equals(ecoBomEntry.getString("estimatestatus"))) {
                        continue;
                    }
                    // Same filters as the ranking loop in updateEcoBomRefnoKey (has a number, not
                    // C, matching number, mode E), so every competitor there has a bucket here.
                    if (!refId.equals(refNo)) {
                        continue;
                    }
                    // 非取值，直接跳过
                    if (!"E".equals(ecoBomEntry.getString("entrymode"))) {
                        continue;
                    }
                    // The bucket key starts with the reference number, so equal materials under
                    // different reference numbers do not share an average.
                    String keys = getEcoBomEntryKeys(refId, ecoBomEntry);
                    List<DynamicObject> ds = dataMap.get(keys);
                    if (ds == null) {
                        ds = new ArrayList<>(16);
                    }
                    ds.add(ecoBomEntry);
                    dataMap.put(keys, ds);
                }
            }
        }
        return dataMap;
    }

    /**
     * Single-model variant for group keys. It uses the same filters as the loop in updateEcoBomKey
     * (has a group number, not C, mode E), so every entry that competes there has a bucket here.
     */
    private static Map<String, List<DynamicObject>> initTransQtyMap(DynamicObjectCollection coll) {
        Map<String, List<DynamicObject>> dataMap = new HashMap<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomEntry = coll.get(i);
            String entryGroupNo = ecoBomEntry.getString("entrygroupno");
            if (PlatformUtils.isNullString(entryGroupNo)) {
                continue;
            }
            // 已评估完毕的不参与成组主键计算
            if ("C".equals(ecoBomEntry.getString("estimatestatus"))) {
                continue;
            }
            // 非取值，直接跳过
            if (!"E".equals(ecoBomEntry.getString("entrymode"))) {
                continue;
            }
            // The bucket key starts with the group number, so the same material in two groups is
            // averaged separately.
            String keys = getEcoBomEntryKeys(entryGroupNo, ecoBomEntry);
            List<DynamicObject> ds = dataMap.get(keys);
            if (ds == null) {
                ds = new ArrayList<>(16);
            }
            ds.add(ecoBomEntry);
            dataMap.put(keys, ds);
        }
        return dataMap;
    }

    /**
     * Single entries use getTranQty. Duplicates use sum(tranqty) / sum(numerator/denominator).
     * For example, two rows with tranqty 10 and 20 and ratio 1 each give 30 / 2 = 15.
     */
    private static Map<String, BigDecimal> computeTransQtyMap(Map<String, List<DynamicObject>> dataMap) {
        // Every key from the data map gets a value; an empty map gives an empty result, and
        // callers then read a missing key as zero.
        Map<String, BigDecimal> aMap = new HashMap<>(16);
        if (!dataMap.isEmpty()) {
            for (Entry<String, List<DynamicObject>> datas : dataMap.entrySet()) {
                String keys = datas.getKey();
                List<DynamicObject> list = datas.getValue();
                // initTransQtyMap creates a list only when adding an entry to it, so this branch
                // only matters for maps built elsewhere.
                if (PlatformUtils.isNullList(list)) {
                    aMap.put(keys, BigDecimal.ZERO);
                    continue;
                }
                // 没有重复主键的直接取分配数量
                if (list.size() == 1) {
                    aMap.put(keys, getTranQty(list.get(0)));
                    continue;
                }
                // 重复主键的统一单位后取平均
                BigDecimal allTransQty = BigDecimal.ZERO;
                // Rows with different ratios are normalized by summing the ratios. Example:
                // tranqty 10 at ratio 1/2 and 20 at ratio 1/1 give 30 / 1.5 = 20.
                BigDecimal allFz = BigDecimal.ZERO;
                for (DynamicObject ecoBomEntry : list) {
                    BigDecimal fz = ecoBomEntry.getBigDecimal("entryqtynumerator");
                    BigDecimal fm = ecoBomEntry.getBigDecimal("entryqtydenominator");
                    BigDecimal tranqty = ecoBomEntry.get("tranqty") == null ? BigDecimal.ZERO
                        : ecoBomEntry.getBigDecimal("tranqty");
                    allTransQty = allTransQty.add(tranqty);
                    allFz = allFz.add(MMCUtils.divide(fz, fm));
                }
                // The average is stored under the shared key, so each entry of the bucket reads
                // the same value in the ranking loops.
                aMap.put(keys, MMCUtils.divide(allTransQty, allFz));
            }
        }
        return aMap;
    }

    /**
     * True when the bucket held more than one entry, meaning its value in transQtyMap is an
     * average. updateEcoBomRefnoKey then breaks ties with each entry's own getTranQty.
     */
    private static boolean isMulKeys(Map<String, List<DynamicObject>> transQtyDataMap, String keys) {
        if (!transQtyDataMap.isEmpty()) {
            List<DynamicObject> list = transQtyDataMap.get(keys);
            return list != null && list.size() > 1;
        }
        return false;
    }

    /**
     * Returns the subset of the loaded models that a pentry of a bill with status C references.
     * updateEcoBomRefnoKey snapshots those models, so their refkey changes are logged even when
     * the source is not updatebom.
     */
    private static Set<Long> getAuditEcoBomIdSet(DynamicObject[] refEcoBoms) {
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        for (DynamicObject ecoBom : refEcoBoms) {
            ecoBomIdSet.add((Long)ecoBom.getPkValue());
        }
        Set<Long> auditEcoBomIdSet = new HashSet<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select d.fecobomid ");
        sql.append(" from t_pdm_bomecopentry d");
        sql.append(" inner join t_pdm_bom_eco h on h.fid = d.fid");
        sql.append(" where h.fbillstatus  = 'C' and ");
        // The inner join keeps only models attached to a bill. A model on several audited bills
        // appears once, because the results go into a set.
        sql.appendIn(" d.fecobomid ", ecoBomIdSet.toArray());
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getAuditEcoBomIdSet", scmDBRoute, sql)) {
            while (ds.hasNext()) {
                auditEcoBomIdSet.add(ds.next().getLong("fecobomid"));
            }
            return auditEcoBomIdSet;
        }
    }

    /**
     *
     * @param refIdSet
     * @param ecoType
     * @param updateSource
     */
    public static void updateEcoBomRefnoKey(Set<String> refIdSet, DynamicObject ecoType, String updateSource) {
        // Ranks reference keys across every model that has an open entry with one of the given
        // reference numbers. It reloads those models, averages quantities per material key, and
        // picks one mode E winner per reference number by the refkeytype of the given change type.
        // It then sets refkey true on the winners and false on other open entries with that
        // number, logs, and saves all loaded models together.
        Map<String, DynamicObject> aMap = new HashMap<>(16);
        if (!refIdSet.isEmpty()) {
            // The loops below re-check each entry's reference number and status, since a loaded
            // model can also carry entries that do not match.
            DynamicObject[] refEcoBoms = EcoUtils.getRefEcoBom(refIdSet);
            // Both aggregation maps are built before any flag changes, so they reflect the loaded
            // state of all models.
            Map<String, List<DynamicObject>> transQtyDataMap = initTransQtyMap(refEcoBoms, refIdSet);
            Map<String, BigDecimal> transQtyMap = computeTransQtyMap(transQtyDataMap);
            // 是否需要记录日志
            boolean needLog = isCreateLog(updateSource);
            Map<Long, DynamicObject> oldMap = new HashMap<>(16);
            // Audited models are snapshotted even without updatebom, so their key changes always
            // reach the history.
            Set<Long> auditEcoBomIdSet = getAuditEcoBomIdSet(refEcoBoms);
            for (String refId : refIdSet) {
                for (int i = 0; i < refEcoBoms.length; i++) {
                    DynamicObject refEcoBom = refEcoBoms[i];
                    Long ecoBomId = refEcoBom.getLong("id");
                    DynamicObjectCollection refColl = refEcoBom.getDynamicObjectCollection("entry");
                    if (refColl == null || refColl.isEmpty()) {
                        continue;
                    }
                    DynamicObject refEcoBomOld = null;
                    // Each model is cloned once, before its first entry changes and only when
                    // history is wanted; oldMap then drives the logging pass and stops a model
                    // from being cloned again on the next reference number.
                    if ((needLog || auditEcoBomIdSet.contains(ecoBomId)) && !oldMap.containsKey(ecoBomId)) {
                        refEcoBomOld =
                            (DynamicObject) OrmUtils.clone(refEcoBom, refEcoBom.getDataEntityType(), false, false);
                        oldMap.put(ecoBomId, refEcoBomOld);
                    }
                    for (int j = 0; j < refColl.size(); j++) {
                        DynamicObject ecoBomEntry = refColl.get(j);
                        String refNo = ecoBomEntry.getString("entryrefno");
                        // Entries without a reference number lose the flag in memory; they are
                        // saved with the models below.
                        if (PlatformUtils.isNullString(refNo)) {
                            ecoBomEntry.set("refkey", false);
                            continue;
                        }
                        // 已评估完毕的不参与
                        if ("C".equals(ecoBomEntry.getString("estimatestatus"))) {
                            continue;
                        }
                        if (!refId.equals(refNo)) {
                            continue;
                        }
                        // Every open entry with this reference number is reset, so after the loops
                        // only winners hold refkey, whichever model they belong to.
                        ecoBomEntry.set("refkey", false);
                        // 非取值，直接跳过
                        if (!"E".equals(ecoBomEntry.getString("entrymode"))) {
                            continue;
                        }
                        // aMap holds the current winner per reference number across all models, so
                        // the winner may sit on a different model than the entry being compared.
                        DynamicObject olde = aMap.get(refId);
                        if (olde == null) {
                            aMap.put(refId, ecoBomEntry);
                        } else {
                            String keys = getEcoBomEntryKeys(refId, ecoBomEntry);
                            String oldkeys = getEcoBomEntryKeys(refId, olde);
                            BigDecimal oldTranQty =
                                transQtyMap.get(oldkeys) == null ? BigDecimal.ZERO : transQtyMap.get(oldkeys);
                            BigDecimal tranQty = transQtyMap.get(keys) == null ? BigDecimal.ZERO : transQtyMap.get(keys);
                            // Max or min mode comes from the single ecoType passed in and applies
                            // to every model ranked here.
                            if (EcoUtils.isMaxMode(ecoType, "refkeytype")) {
                                // A strictly larger averaged quantity wins. A tie is broken by
                                // each entry's own getTranQty only when both entries share a
                                // material key that held several entries. Example: two rows of one
                                // key with tranqty 4 and 6 at ratio 1 both average 5; the row with
                                // the larger getTranQty then wins.
                                if (oldTranQty.compareTo(tranQty) < 0) {
                                    aMap.put(refId, ecoBomEntry);
                                } else if (oldTranQty.compareTo(tranQty) == 0 && keys.equals(oldkeys)
                                    && isMulKeys(transQtyDataMap, keys)) {
                                    oldTranQty = getTranQty(olde);
                                    tranQty = getTranQty(ecoBomEntry);
                                    if (oldTranQty.compareTo(tranQty) < 0) {
                                        aMap.put(refId, ecoBomEntry);
                                    }
                                }
                            } else {
                                // Min mode mirrors max mode with the comparisons reversed. A
                                // refkeytype other than A or B leaves the first E entry per
                                // reference number as the winner.
                                if (EcoUtils.isMinMode(ecoType, "refkeytype")) {
                                    if (oldTranQty.compareTo(tranQty) > 0) {
                                        aMap.put(refId, ecoBomEntry);
                                    } else if (oldTranQty.compareTo(tranQty) == 0 && keys.equals(oldkeys)
                                        && isMulKeys(transQtyDataMap, keys)) {
                                        oldTranQty = getTranQty(olde);
                                        tranQty = getTranQty(ecoBomEntry);
                                        if (oldTranQty.compareTo(tranQty) > 0) {
                                            aMap.put(refId, ecoBomEntry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (Entry<String, DynamicObject> entrys : aMap.entrySet()) {
                DynamicObject ecoBomEntry = entrys.getValue();
                String refNo = ecoBomEntry.getString("entryrefno");
                if (PlatformUtils.isNullString(refNo)) {
                    ecoBomEntry.set("refkey", false);
                    continue;
                }
                // Winners are flagged only after all resets, so the in-loop resets cannot undo the
                // flag.
                ecoBomEntry.set("refkey", true);
            }
            // Every loaded model goes to addLogByEcoBomKey, which returns at once for models
            // without a snapshot, so only snapshotted models are logged.
            if (oldMap != null && !oldMap.isEmpty()) {
                for (int i = 0; i < refEcoBoms.length; i++) {
                    DynamicObject refEcoBom = refEcoBoms[i];
                    // 生成日志
                    addLogByEcoBomKey(oldMap.get(refEcoBom.getLong("id")), refEcoBom, "refkey", updateSource);
                }
            }
            // All loaded models are saved in one call, including ones whose flags did not change.
            SaveServiceHelper.update(refEcoBoms);
        }

    }

    /**
     * Field list for loading pdm_ecobom models. It covers the fields read by the key-ranking code
     * (material, feature, version, auxiliary property, ratio, tranqty, mode, status, group and
     * reference numbers), fields used for history, and the copentry rows. The models are loaded
     * with only these fields, so any new field read by the ranking code has to be added here.
     */
    public static String getEcoBomSic() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",entry.id");
        sb.append(",entry.entrymaterialid");
        sb.append(",entry.entrymaterial");// 用于记录日志
        sb.append(",entry.featuretype");
        sb.append(",entry.entryversion");
        sb.append(",entry.entryauxproperty");
        sb.append(",entry.entryqtynumerator");
        sb.append(",entry.entryqtydenominator");
        sb.append(",entry.refkey");// 用于记录日志
        sb.append(",entry.estimatestatus");
        sb.append(",entry.esremark");
        sb.append(",entry.entrymode");
        sb.append(",entry.entrygroupno");
        sb.append(",entry.acttime");
        sb.append(",entry.minacttime");
        sb.append(",entry.tranqty");
        sb.append(",entry.transtartdate");
        sb.append(",entry.groupkey");// 用于记录日志
        sb.append(",entry.entryrefno");
        sb.append(",entry.bomentry");
        sb.append(",entry.entrybomentryid");
        sb.append(",entry.iscanestimate");
        sb.append(",entry.entrybomentryid");
        sb.append(",entry.configproperties");
        sb.append(",entry.entrymaterialattr");
        sb.append(",entry.entryisjumplevel");
        sb.append(",entry.seq");
        sb.append(",entry.entryseq");
        sb.append(",entry.entryecnid");
        sb.append(",entry.entryecnno");
        sb.append(",entry.entrynumber");
        sb.append(",copentry.id");// 用于获取日志信息
        sb.append(",copentry.seq");
        sb.append(",copentry.copentryseq");
        sb.append(",iscoproduct");
        return sb.toString();
    }

    /**
     * Loads whole models matching both conditions on entry fields; callers re-check each entry for
     * its reference number and status.
     */
    public static DynamicObject[] getRefEcoBom(Set<String> refDyIdSet) {
        QFilter filter = new QFilter("entry.entryrefno", "in", refDyIdSet);
        filter.and(new QFilter("entry.estimatestatus", "<>", "C"));
        return BusinessDataServiceHelper.load("pdm_ecobom", getEcoBomSic(), new QFilter[] {filter});
    }

    /**
     * Returns reference number to the implementation time of its open key row (refkey = '1'). If
     * several open rows carry the key for one number, the row read last overwrites earlier ones. A
     * null or empty set returns an empty map without querying.
     */
    public static Map<String, Date> getRefEcoBomKeyActtime(Set<String> refDyIdSet) {
        if (refDyIdSet == null || refDyIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, Date> refMap = new HashMap<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fentryrefnos ");
        sb.append(",facttime ");
        sb.append(" from t_fmm_ecobomentry ");
        sb.append(" where  ");
        sb.appendIn("fentryrefnos", refDyIdSet.toArray());
        sb.append(" and festimatestatus <> 'C' ");
        sb.append(" and frefkey = '1'  ");
        // The DataSet is closed by try-with-resources after the rows are copied into the map.
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefEcoBomKeyActtime", scmDBRoute, sb)) {
            for (Row row : ds) {
                String fentryrefnos = row.getString("fentryrefnos");
                Date facttime = row.getDate("facttime");
                refMap.put(fentryrefnos, facttime);
            }
            return refMap;
        }
    }

    /**
     * Single-pair wrapper that returns the time for one pentry and group number, or null when no
     * group-key row exists. The map has at most one key here, so keeping the last value returns
     * that row.
     */
    public static Date getGroupNoEcoBomKeyActtime(Long pentryId, String groupNo) {
        Set<Long> pentryIdSet = new HashSet<>(16);
        Set<String> groupNoSet = new HashSet<>(16);
        pentryIdSet.add(pentryId);
        groupNoSet.add(groupNo);
        Map<String, Date> dataMap = getGroupNoEcoBomKeyActtime(pentryIdSet, groupNoSet);
        Date result = null;
        if (dataMap != null && !dataMap.isEmpty()) {
            for (Entry<String, Date> entrys : dataMap.entrySet()) {
                result = entrys.getValue();
            }
        }
        return result;
    }

    /**
     * Joins model entries to bill pentries through the model id. The result maps
     * PlatformUtils.getUnionString(pentry id, group number) to the time of the row flagged
     * groupkey = '1'. Every pentry and group combination in the two sets is queried, and an empty
     * or null set returns an empty map.
     */
    public static Map<String, Date> getGroupNoEcoBomKeyActtime(Set<Long> pentryIdSet, Set<String> groupNoSet) {
        if (pentryIdSet == null || pentryIdSet.isEmpty() || groupNoSet == null || groupNoSet.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, Date> refMap = new HashMap<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" b.fentryid as fpentryid ");
        sb.append(",a.fentrygroupnos as fentrygroupno ");
        sb.append(",a.facttime as facttime ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" where  ");
        sb.appendIn("b.fentryid", pentryIdSet.toArray());
        sb.append(" and  ");
        sb.appendIn("a.fentrygroupnos", groupNoSet.toArray());
        sb.append(" and a.fgroupkey = '1'  ");
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getGroupNoEcoBomKeyActtime", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long fpentryid = row.getLong("fpentryid");
                String fentrygroupno = row.getString("fentrygroupno");
                Date facttime = row.getDate("facttime");
                refMap.put(PlatformUtils.getUnionString(fpentryid, fentrygroupno), facttime);
            }
            return refMap;
        }
    }

    /**
     * Maps the entry id of each open key row to its reference number. refDyIdSet must be non-null
     * because its size sizes the map; an empty set still reaches appendIn.
     */
    public static Map<Long, String> getRefKeyEntryIdSet(Set<String> refDyIdSet) {
        Map<Long, String> aMap = new HashMap<>(refDyIdSet.size());
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fentryid ");
        sb.append(" ,fentryrefnos ");
        sb.append(" from t_fmm_ecobomentry ");
        sb.append(" where  ");
        sb.appendIn("fentryrefnos", refDyIdSet.toArray());
        sb.append(" and festimatestatus not in('C')  ");
        sb.append(" and frefkey = '1'  ");
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefKeyEntryIdSet", scmDBRoute, sb)) {
            for (Row row : ds) {
                aMap.put(row.getLong("fentryid"), row.getString("fentryrefnos"));
            }
            return aMap;
        }
    }

    /**
     * 校验关联主键是否评估完毕
     *
     * @param refDyIdSet
     * @param ispgz 是否需要评估控制
     * @return
     */
    public static Set<String> checkRefnoIsEnd(Set<String> refDyIdSet, boolean ispgz) {
        // Returns the reference numbers that already have an entry in status C, or with ispgz also
        // B. refDyIdSet must be non-null because its size sizes the result.
        Set<String> existsRefNoSet = new HashSet<>(refDyIdSet.size());
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fentryrefnos ");
        sb.append(" from t_fmm_ecobomentry ");
        sb.append(" where  ");
        sb.appendIn("fentryrefnos", refDyIdSet.toArray());
        if (ispgz) {
            sb.append(" and festimatestatus in('B','C')  ");
        } else {
            sb.append(" and festimatestatus in('C')  ");
        }
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkRefnoIsEnd", scmDBRoute, sb)) {
            for (Row row : ds) {
                existsRefNoSet.add(row.getString("fentryrefnos"));
            }
        }
        return existsRefNoSet;
    }

    /**
     * 更新实施时间和评估状态，并同步其它已审核变更单对应的用料清单
     *
     * @param ecoBomIdSet
     * @param ecoBill
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIdSet, DynamicObject ecoBill) {
        // Runs after a bill is audited. It spreads key times and statuses over all entries of the
        // given models and their linked entries, then copies times onto manufacturing BOM entries
        // only for linked entries of other bills that are audited.
        if (PlatformUtils.isNullSet(ecoBomIdSet)) {
            return;
        }
        // Every entry of the given models is a starting point, so one audited model can move
        // entries on many other models.
        Set<Long> ecoBomEntryIdSet = getEcoBomEntryById(ecoBomIdSet);
        if (ecoBomEntryIdSet.isEmpty()) {
            return;
        }
        // auditecn changes the status rules in updateRefDataActtime: under status type B the
        // audited entries restart at A, and other linked entries get the day-based status.
        List<DynamicObject> updateRefDataList = updateRefDataActtime(ecoBomEntryIdSet, "auditecn");
        if (updateRefDataList.isEmpty()) {
            return;
        }
        // Entries of the bill being audited are excluded below; only entries of other bills reach
        // updateMftBomData.
        Set<Long> currentEcoBomIdSet = getEcoBomIdSet(ecoBill);
        List<DynamicObject> otherDataList = new ArrayList<>(16);
        // 缓存用于过滤当前工程变更单
        Map<Long, Boolean> cacheMap = new HashMap<>(16);
        // 先收集实施方式为E、B的分录，再收集其它分录
        for (int i = 0; i < updateRefDataList.size(); i++) {
            DynamicObject ecoBomEntry = updateRefDataList.get(i);
            // Two passes put E and B entries ahead of the rest in otherDataList. updateMftBomData
            // sets each manufacturing BOM date once per call, so the entries listed first decide a
            // shared date.
            if ("E".equals(ecoBomEntry.getString("entrymode")) || "B".equals(ecoBomEntry.getString("entrymode"))) {
                Long ecoBomId = ecoBomEntry.getLong("ecobomid");
                // Entries of the audited bill are skipped, and one cache keeps a single audit
                // lookup per model across both passes.
                if (currentEcoBomIdSet.contains(ecoBomId)) {
                    continue;
                }
                // 过滤非已审核状态变更单
                boolean isAuditStatus = checkEcoIsAudit(ecoBomId, cacheMap);
                if (!isAuditStatus) {
                    continue;
                }
                otherDataList.add(ecoBomEntry);
            }
        }
        // Second pass collects the remaining modes with the same filters.
        for (int i = 0; i < updateRefDataList.size(); i++) {
            DynamicObject ecoBomEntry = updateRefDataList.get(i);
            if ("E".equals(ecoBomEntry.getString("entrymode")) || "B".equals(ecoBomEntry.getString("entrymode"))) {
                continue;
            }
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            // 跳过当前工程变更单
            if (currentEcoBomIdSet.contains(ecoBomId)) {
                continue;
            }
            // 过滤非已审核状态变更单
            boolean isAuditStatus = checkEcoIsAudit(ecoBomId, cacheMap);
            if (!isAuditStatus) {
                continue;
            }
            otherDataList.add(ecoBomEntry);
        }

        // The BOM update is skipped when no other audited bill is affected.
        if (!otherDataList.isEmpty()) {
            updateMftBomData(otherDataList, "auditecn");
        }
    }

    /**
     * Collects the model ids from the bill's pentries; only ecobomid is read.
     */
    private static Set<Long> getEcoBomIdSet(DynamicObject ecoBill) {
        DynamicObjectCollection pentrys = ecoBill.getDynamicObjectCollection("pentry");
        Set<Long> currentEcoBomIdSet = new HashSet<>(16);
        for (int i = 0; i < pentrys.size(); i++) {
            currentEcoBomIdSet.add(pentrys.get(i).getLong("ecobomid"));
        }
        return currentEcoBomIdSet;
    }

    /**
     * 判断工程变更单是否是已审核状态
     */
    public static boolean checkEcoIsAudit(Long ecoBomId, Map<Long, Boolean> cacheMap) {
        // Looks up the bill that owns the model and caches whether its status is C. The model must
        // belong to a bill, and the first bill returned decides the answer.
        if (cacheMap == null) {
            cacheMap = new HashMap<>(16);
        }
        // A caller-supplied map avoids one bill query per entry when many entries share a model; a
        // null map limits caching to this call.
        if (cacheMap.containsKey(ecoBomId)) {
            return cacheMap.get(ecoBomId);
        }
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecoBomId);
        DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        boolean isAuditStatus = "C".equals(ecoBills[0].getString("billstatus"));
        cacheMap.put(ecoBomId, isAuditStatus);
        return isAuditStatus;
    }

    /**
     * 获取所包含的成组的所有用料分录数据
     */
    public static Map<String, List<DynamicObject>> getAllGroupNoData(Set<Long> ecoBomIdSet, Set<String> groupNoSet) {
        // Queries the entry view for all rows of the given models whose group number is in the
        // set, and groups them by PlatformUtils.getUnionString(model id, group number). No rows
        // gives an empty map. The rows are flat query results from QueryServiceHelper, not
        // entities loaded for saving.
        QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
        filter.and(new QFilter("entrygroupno", "in", groupNoSet));
        String selectProperties = getEcoBomEntryDataSelectProperties();
        DynamicObjectCollection coll =
            QueryServiceHelper.query("pdm_ecobom_entryf7", selectProperties, new QFilter[] {filter});
        if (coll == null || coll.isEmpty()) {
            return new HashMap<>(16);
        }
        int size = coll.size();
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dy = coll.get(i);
            Long ecoBomId = dy.getLong("ecobomid");
            String groupNo = dy.getString("entrygroupno");
            String keyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
            List<DynamicObject> list = resultMap.get(keyString);
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(dy);
            resultMap.put(keyString, list);
        }
        return resultMap;
    }

    /**
     * Accepts Long ids or any value whose toString parses as a long; a value such as 12a throws
     * NumberFormatException. Null or empty input gives an empty set.
     */
    public static Set<Long> convertObjectToLong(Set<Object> set) {
        if (set == null || set.isEmpty()) {
            return new HashSet<>(16);
        }
        Set<Long> result = new HashSet<>(set.size());
        for (Object datas : set) {
            if (datas instanceof Long) {
                result.add((Long)datas);
                continue;
            }
            result.add(Long.parseLong(datas.toString()));
        }
        return result;
    }

    /**
     * String values are kept as they are; other values go through toString. Null or empty input
     * gives an empty set.
     */
    public static Set<String> convertObjectToString(Set<Object> set) {
        if (set == null || set.isEmpty()) {
            return new HashSet<>(16);
        }
        Set<String> result = new HashSet<>(set.size());
        for (Object datas : set) {
            if (datas instanceof String) {
                result.add((String)datas);
                continue;
            }
            result.add(datas.toString());
        }
        return result;
    }

    /**
     * 查询分录及其同用料清单分录、同成组分录的关联数据
     *
     * @param ecoBomEntryIdSet
     * @return
     */
    public static DataSet genEcoBomDataByEntryId(Set<Long> ecoBomEntryIdSet) {
        // Returns one row per combination of the entry (a), each other entry of the same model on
        // the same manufacturing BOM entry (b, only when fbomentryid > 0), and each other entry of
        // the same model with the same non-blank group number (c). Both joins are outer, so an
        // entry with no siblings still yields one row with null b and c columns. The caller must
        // close the returned DataSet.
        String algoKey = EcoUtils.class.getName() + "_genEcoBomDataByEntryId";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select a.fentryid as ecobomentryid ");
        sb.append(" ,a.fentryrefnos as refno ");
        sb.append(" ,a.fid as ecobomid ");
        sb.append(" ,a.fentrygroupnos as groupno  ");
        sb.append(" ,b.fentryid as ecobomentryid2 ");
        sb.append(" ,b.fentryrefnos as refno2 ");
        sb.append(" ,b.fentrygroupnos as groupno2  ");
        sb.append(" ,c.fentryid as ecobomentryid3 ");
        sb.append(" ,c.fentryrefnos as refno3 ");
        sb.append(" from t_fmm_ecobomentry a ");
        // Rows multiply: two b siblings and three c siblings give six rows for one entry, which is
        // why getAllEcoBomEntryIdSet collects into sets.
        sb.append(" left outer join t_fmm_ecobomentry b on a.fid = b.fid and a.fbomentryid = b.fbomentryid and a.fentryid <> b.fentryid and a.fbomentryid > 0  ");
        sb.append(" left outer join t_fmm_ecobomentry c on a.fid = c.fid and a.fentrygroupnos = c.fentrygroupnos and a.fentryid <> c.fentryid and c.fentrygroupnos <> ' '   ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
        return DB.queryDataSet(algoKey, scmDBRoute, sb);
    }

    /**
     * Returns every entry, in any model and any status, that carries one of the reference numbers,
     * with its group number; the caller must close the DataSet.
     */
    public static DataSet genEcoBomDataByRefNo(Set<String> refNoSet) {
        String algoKey = EcoUtils.class.getName() + "_genEcoBomDataByRefNo";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select a.fentryid as ecobomentryid ");
        sb.append(" ,a.fentrygroupnos as groupno  ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" where ");
        sb.appendIn("a.fentryrefnos", refNoSet.toArray());
        return DB.queryDataSet(algoKey, scmDBRoute, sb);
    }

    /**
     * 更新实施时间到用料清单模型并记录实施时间历史
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIdSet, String fromType) {
        // Convenience overload with an empty extra remark for the history text.
        return updateRefDataActtime(ecoBomEntryIdSet, fromType, "");
    }

    /**
     * Core propagation. For each entry id it finds the key row of its linked set, copies that
     * row's acttime to every linked entry whose change type allows it, and recomputes
     * estimatestatus from the status type and fromType. It validates dates and logs differences,
     * then saves, runs the continuous-point follow-up, writes history, records completions and
     * runs an optional extension plugin. The list returned holds every entry updated, including
     * ones added by the continuous-point steps.
     */
    public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIdSet, String fromType, String remark) {
        List<DynamicObject> updateList = new ArrayList<>(16);
        String esremark1 = ResManager.loadKDString("实施时间满足变更类型的处理天数条件，运算后更新为评估完毕。",
            "EcoUtils_9", "mmc-pdm-business", new Object[0]);
        String esremark2 = ResManager.loadKDString("实施时间不满足变更类型的处理天数条件，运算后更新为评估中。",
            "EcoUtils_10", "mmc-pdm-business", new Object[0]);
        String esremark3 = ResManager.loadKDString("依据变更类型自动完成评估。",
            "EcoUtils_11", "mmc-pdm-business", new Object[0]);
        Set<Long> execEndIdSet = new HashSet<>(16);
        // Day arithmetic starts from the end of today: with estimatestatusday 3 an entry is
        // completed when its time falls before the end of the day three days from now.
        Date currentDate = DateUtils.getEndOfDay(new Date());
        Set<Long> extSet = new HashSet<>(16);
        // 减少循环内的数据库查询
        Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
        // 获取每个分录对应的关键行
        Map<Long, DynamicObject> dataMap = getKeyEcoBomEntry(ecoBomEntryIdSet, cacheAllRefIdMap);
        // Bills and change types are cached per model id and type id for the whole call, so linked
        // sets that share models do not reload them.
        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        // 不重复增加日志
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        // Key rows were resolved before any change, so every entry of a set follows the key row as
        // it was loaded, not a value changed earlier in this loop.
        for (Entry<Long, DynamicObject> entrys : dataMap.entrySet()) {
            DynamicObject keyDy = entrys.getValue();
            Long ecoBomEntryId = entrys.getKey();
            // 已处理过的直接跳过
            if (!execEndIdSet.add(ecoBomEntryId)) {
                continue;
            }
            // execEndIdSet also receives every linked entry updated below, so once an entry has
            // been handled inside another entry's set, its own set is not processed again.
            Set<Long> allRefDataSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
            if (allRefDataSet.isEmpty()) {
                continue;
            }
            // Each set is reloaded from the entry view, so the objects changed and saved are these
            // reloads, not the key rows from getKeyEcoBomEntry.
            DynamicObject[] refDyColl = getAllEcoBomEntryDynamicObject(allRefDataSet);
            for (int i = 0; i < refDyColl.length; i++) {
                DynamicObject updateDy = refDyColl[i];
                Long ecoBomId = updateDy.getLong("ecobomid");
                // Bill and change type come from the model each linked entry belongs to, so linked
                // entries on different bills follow their own change types.
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
                DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);
                // 获取日志的数据信息
                DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
                // 用于判断是否变更，如果没有变更则不记录日志
                Date oldActtime = updateDy.getDate("acttime");
                String oldEstimateStatus = updateDy.getString("estimatestatus");
                boolean isAdjustActTime = isAdjustActTime(ecoType);
                if (isAdjustActTime) {
                    // An entry takes the key row's time only when its own change type allows
                    // adjusting; mode A entries also take it as their valid date.
                    updateDy.set("acttime", keyDy.get("acttime"));
                    if ("A".equals(updateDy.getString("entrymode"))) {
                        updateDy.set("entryvaliddate", keyDy.get("acttime"));
                    }
                }
                // The id decides below whether the entry belongs to the requested set, which
                // matters for the auditecn rules.
                Long currentEcoBomEntryId = updateDy.getLong("entryid");
                Date beforeDate = null;
                // 当前的处理天数
                if (ecoType != null) {
                    // The number of days comes from the entry's change type, so linked entries on
                    // different types can reach different statuses for the same time.
                    int extendDay = ecoType.getInt("estimatestatusday");
                    beforeDate = PlatformUtils.addDay(currentDate, extendDay);
                }
                // Without a change type the status type defaults to B but beforeDate stays null,
                // so neither the day rule nor the A rule applies, while the audit reset below
                // still can.
                String statustype = ecoType == null ? "B" : ecoType.getString("statustype");
                boolean isCurrent = ecoBomEntryIdSet.contains(currentEcoBomEntryId);
                // Day-based status is skipped for updatebom. On audit it applies only to the
                // linked entries outside the audited ones.
                if (beforeDate != null && "B".equals(statustype) && !"updatebom".equals(fromType)) {
                    // Example with 3 days: an acttime two days out becomes C with esremark1, and
                    // one five days out becomes B with esremark2, unless it is already C.
                    if (!isCurrent || !"auditecn".equals(fromType)) {
                        // 实施时间早于当前日期加处理天数时评估完毕，否则为评估中
                        if (updateDy.getDate("acttime") != null && updateDy.getDate("acttime").before(beforeDate)) {
                            updateDy.set("estimatestatus", "C");
                            updateDy.set("esremark", esremark1);
                        } else {
                            // An entry already in C is not moved back to B by a later time; a null
                            // acttime also falls into this branch.
                            if (!updateDy.getString("estimatestatus").equals("C")) {
                                updateDy.set("estimatestatus", "B");
                                updateDy.set("esremark", esremark2);
                            }
                        }
                    }
                }
                // 强断的
                if ("A".equals(statustype)) {
                    // Status type A completes the entry whatever its time or source, overriding
                    // the day rule above.
                    updateDy.set("estimatestatus", "C");
                    updateDy.set("esremark", esremark3);
                }
                // 当前审核的分录评估状态重置为A
                if (isCurrent && "auditecn".equals(fromType) && "B".equals(statustype)) {
                    // Under status type B the entries of the bill being audited restart at A with
                    // an empty remark, whatever status they held.
                    updateDy.set("estimatestatus", "A");
                    updateDy.set("esremark", "");
                }
                // Validation runs for each entry after its new values are set; any message aborts
                // the whole call with KDBizException before anything below is saved.
                String acttimevalidResult = ActTimeValidataBusiness.getInstance()
                    .checkValidData(genActtimeBean(updateDy, ecoBill, refDyColl));
                if (!StringUtils.isEmpty(acttimevalidResult)) {
                    throw new KDBizException(acttimevalidResult);
                }
                // Keeps minacttime at the earliest time the entry has had.
                setMinActtime(updateDy);
                execEndIdSet.add(currentEcoBomEntryId);
                // extSet collects every touched entry, changed or not, for the completion record
                // and the plugin.
                extSet.add(currentEcoBomEntryId);
                PlatformUtils.addList(updateList, updateDy);
                // History is written only when time or status really changed and the bill has a
                // pentry for the model.
                if (!isDiff(updateDy, oldActtime, oldEstimateStatus) || ecoPEntry == null) {
                    continue;
                }
                // The remark text depends on fromType and on whether the entry was in the
                // requested set.
                String logRemark = AddEcoLogUtils.getLogRemark(fromType, ecoBomEntryIdSet, updateDy, remark);
                // 添加工程变更单历史
                AddEcoLogUtils.addEcoLogByActtime(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList,
                    logRemark, oldActtime, oldEstimateStatus);
            }
        }
        // Nothing is saved and no continuous-point step runs when no linked entry was found.
        if (!updateList.isEmpty()) {
            // 获取强断处理的ECN
            List<DynamicObject> pointList = updateContinuityPointEcnData(updateList, fromType, execEndIdSet);
            // Continuous-point targets were already appended to updateList by the step above, so
            // they are saved in this same update.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
            // Entries whose time was moved by the continuous-point step become key rows for their
            // own linked sets.
            if (!PlatformUtils.isNullList(pointList)) {
                updateRefDataByPoint(pointList, execEndIdSet, updateList);
            }
        }
        // History rows are saved after the entries, so each log entry describes a change that has
        // been stored.
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                OperateOption.create());
        }
        // Only ids from the first pass are recorded and passed to the plugin here; ids changed by
        // the continuous-point steps are recorded inside updateRefDataByPoint.
        if (!extSet.isEmpty()) {
            // 记录评估完毕
            EcoEstimateStatusUpdateUtils.addEsEndRecord(extSet);
            // 增加执行扩展插件
            String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
            // The plugin class comes from the ECNEstimateEndExecPlugin parameter and needs an
            // accessible no-argument constructor. A class that does not extend
            // AbstractEstimateEndExtPlugin is skipped, and a missing class or failed instantiation
            // is only logged, so the update still returns.
            if (!StringUtils.isEmpty(extClassPlugin)) {
                try {
                    Object object = Class.forName(extClassPlugin).newInstance();
                    if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
                        // Run time is measured around exec and written to the info log with the
                        // plugin's result text.
                        long startTime = System.currentTimeMillis();
                        String extResult = ((AbstractEstimateEndExtPlugin)object).exec(extSet);
                        long exextimelong = System.currentTimeMillis() - startTime;
                        log.info(" end exec extplugin:" + extClassPlugin + ",extResult=" + extResult + ",costs="
                            + exextimelong + "ms");
                    }
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    log.error(e);
                }
            }
        }
        return updateList;
    }

    /**
     * 根据连续断点更新关联的ECN
     * 
     * @param pointList
     * @param execEndIdSet
     * @param allUpdateList
     */
    public static void updateRefDataByPoint(List<DynamicObject> pointList, Set<Long> execEndIdSet,
                                            List<DynamicObject> allUpdateList) {
        // Second-stage propagation for entries changed by continuous points. Each point entry acts
        // as the key row for its linked set, giving linked entries that are not yet C its time
        // (when their change type allows), its remark and, if it is C, its status. The results are
        // appended to allUpdateList, and further continuous-point effects recurse with the same
        // execEndIdSet.
        if (execEndIdSet == null) {
            execEndIdSet = new HashSet<>(16);
        }
        // The whole step is off unless the ECNOpeContinuesPoint parameter is set.
        boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
        if (!isOpenCP) {
            return;
        }
        Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
        List<DynamicObject> updateList = new ArrayList<>(16);
        Set<Long> extSet = new HashSet<>(16);
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        // 不重复增加日志
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
        // One remark text for all history rows written by this step.
        String logRemark = ResManager.loadKDString("连续断点更新关联行的实施时间及评估状态。", "EcoUtils_08", "mmc-pdm-business", new Object[0]);
        for (DynamicObject dy : pointList) {
            String esRemark = dy.getString("esremark");
            Date acttime = dy.getDate("acttime");
            Long ecoBomEntryId = dy.getLong("entryid");
            // updateContinuityPointEcnData removes point entries from execEndIdSet so that this
            // check lets each through once; entries already handled in the run are skipped.
            if (!execEndIdSet.add(ecoBomEntryId)) {
                continue;
            }
            String pointEstimateStatus = dy.getString("estimatestatus");
            // A fresh linked-set cache per call, so sets reflect the data saved by the caller.
            Set<Long> allRefDataSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
            if (allRefDataSet.isEmpty()) {
                continue;
            }
            DynamicObject[] refDyColl = getAllEcoBomEntryDynamicObject(allRefDataSet);
            for (int i = 0; i < refDyColl.length; i++) {
                DynamicObject updateDy = refDyColl[i];
                // 已经评估完毕的不处理
                if ("C".equals(updateDy.getString("estimatestatus"))) {
                    // Completed linked entries keep their time, status and remark.
                    continue;
                }
                Long ecoBomId = updateDy.getLong("ecobomid");
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
                DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
                // 用于判断是否变更，如果没有变更则不记录日志
                Date oldActtime = updateDy.getDate("acttime");
                String oldEstimateStatus = updateDy.getString("estimatestatus");
                // The change type of each linked entry's own model decides whether its time moves.
                DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);
                boolean isAdjustActTime = isAdjustActTime(ecoType);
                if (isAdjustActTime) {
                    updateDy.set("acttime", acttime);
                    if ("A".equals(updateDy.getString("entrymode"))) {
                        updateDy.set("entryvaliddate", acttime);
                    }
                }
                // Status is only raised to C here; this method does not lower it. The remark is
                // copied in either case.
                if ("C".equals(pointEstimateStatus)) {
                    updateDy.set("estimatestatus", "C");
                }
                updateDy.set("esremark", esRemark);
                // Same validation as in updateRefDataActtime; any message aborts the call before
                // this level saves anything.
                String acttimevalidResult = ActTimeValidataBusiness.getInstance()
                    .checkValidData(genActtimeBean(updateDy, ecoBill, refDyColl));
                if (!StringUtils.isEmpty(acttimevalidResult)) {
                    throw new KDBizException(acttimevalidResult);
                }
                setMinActtime(updateDy);
                execEndIdSet.add(updateDy.getLong("entryid"));
                extSet.add(updateDy.getLong("entryid"));
                PlatformUtils.addList(updateList, updateDy);
                // History is written only for entries whose time or status changed and whose model
                // is on a bill pentry.
                if (!isDiff(updateDy, oldActtime, oldEstimateStatus) || ecoPEntry == null) {
                    continue;
                }
                // 添加工程变更单历史
                AddEcoLogUtils.addEcoLogByActtime(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList,
                    logRemark, oldActtime, oldEstimateStatus);
            }
        }
        // 更新实施时间到用料清单模型
        if (!updateList.isEmpty()) {
            // 获取强断处理的ECN
            List<DynamicObject> pointList2 =
                updateContinuityPointEcnData(updateList, "", execEndIdSet);
            // Targets found for this level were appended to updateList with an empty fromType, so
            // the manual-estimate remark is not used at deeper levels.
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
            // Recursion passes allUpdateList through, so every level appends its entries to the
            // first caller's list.
            if (!PlatformUtils.isNullList(pointList2)) {
                updateRefDataByPoint(pointList2, execEndIdSet, allUpdateList);
            }
        }
        // 记录评估完毕
        if (!extSet.isEmpty()) {
            // Completion is recorded only for entries this level touched.
            EcoEstimateStatusUpdateUtils.addEsEndRecord(extSet);
        }
        // 记录更新工程变更单历史
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                OperateOption.create());
        }
        // 增加执行扩展插件
        String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
        // Here the plugin runs even when extSet is empty, and then receives an empty set.
        if (!StringUtils.isEmpty(extClassPlugin)) {
            try {
                Object object = Class.forName(extClassPlugin).newInstance();
                if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
                    long startTime = System.currentTimeMillis();
                    String extResult = ((AbstractEstimateEndExtPlugin)object).exec(extSet);
                    long exextimelong = System.currentTimeMillis() - startTime;
                    log.info(" end exec extplugin:" + extClassPlugin + ",extResult=" + extResult + ",costs="
                        + exextimelong + "ms");
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                log.error(e);
            }
        }
        // Entries are merged into allUpdateList after saving, through PlatformUtils.addList.
        if (!updateList.isEmpty()) {
            for (DynamicObject dyadd : updateList) {
                PlatformUtils.addList(allUpdateList, dyadd);
            }
        }
    }

    /**
     * Fields that updateMftBomData and checkMftBomValiDate read or write on manufacturing BOM
     * entries: both dates, material, parent BOM id and sequence.
     */
    private static String getMftBomEntrySelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("entryid ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",entrymaterialid ");
        sb.append(",bomid");
        sb.append(",entryseq");
        return sb.toString();
    }

    /**
     * Loads pdm_mftbomentry rows as objects that can be saved later, keyed by entry id; an empty
     * set skips the query.
     */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
        if (mftBomEntryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<Long, DynamicObject> dataMap = new HashMap<>(mftBomEntryIdSet.size());
        QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
        QFilter[] qFilters = new QFilter[] {filter };
        String selectProperties = getMftBomEntrySelectProperties();
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_mftbomentry", selectProperties, qFilters);
        for (DynamicObject dy : coll) {
            dataMap.put(dy.getLong("entryid"), dy);
        }
        return dataMap;
    }

    /**
     * Collects the manufacturing BOM entry ids an ECN entry can touch. Mode A uses only the after
     * id (bomentry); other modes use the after id and the before id (entrybomentryid). Ids that
     * PlatformUtils.isNullLong rejects are skipped.
     */
    public static Set<Long> getMftBomEntryByECN(List<DynamicObject> ecoBomEntryList) {
        int size = ecoBomEntryList.size();
        Set<Long> mftBomEntryIdSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject ecoBomEntry = ecoBomEntryList.get(i);
            Long oldMftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
            Long newMftBomEntryId = ecoBomEntry.getLong("bomentry");
            if ("A".equals(ecoBomEntry.getString("entrymode"))) {
                if (!PlatformUtils.isNullLong(newMftBomEntryId)) {
                    mftBomEntryIdSet.add(newMftBomEntryId);
                }
            } else {
                if (!PlatformUtils.isNullLong(newMftBomEntryId)) {
                    mftBomEntryIdSet.add(newMftBomEntryId);
                }
                if (!PlatformUtils.isNullLong(oldMftBomEntryId)) {
                    mftBomEntryIdSet.add(oldMftBomEntryId);
                }
            }
        }
        return mftBomEntryIdSet;
    }

    /**
     * Writes the times of ECN entries from audited bills onto manufacturing BOM entry dates. Mode
     * A sets the entry's valid date to acttime, mode E sets its invalid date to one second before
     * acttime, mode B does both (after entry valid, before entry invalid), and mode C sets the
     * after entry's valid date. Each date of each BOM entry is set at most once per call. It then
     * saves, stamps the parent BOMs, may refresh caches and syncs cost BOMs per org.
     */
    public static List<DynamicObject> updateMftBomData(List<DynamicObject> ecoBomEntryList, String fromType) {
        if (ecoBomEntryList == null || ecoBomEntryList.isEmpty()) {
            return Collections.emptyList();
        }
        // All BOM entries are loaded in one query up front; ids missing from the map are treated
        // as absent below.
        Set<Long> mftBomEntryIdSet = getMftBomEntryByECN(ecoBomEntryList);
        // 查询用料清单分录
        Map<Long, DynamicObject> mftBomEntryDataMap = getMftBomEntryData(mftBomEntryIdSet);
        int size = ecoBomEntryList.size();
        List<DynamicObject> updateMftBomEntryList = new ArrayList<>(size);
        // 缓存变更单审核状态
        Map<Long, Boolean> cacheMap = new HashMap<>(16);
        // Keys combine the field name and the BOM entry id, so the valid and invalid dates of one
        // BOM entry are claimed separately.
        Set<String> execedIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> ecoBillCacheMap = new HashMap<>(16);
        Set<Object> mftBomIds = new HashSet<>(16);
        Map<Long, List<Long>> orgBomIdMap = new HashMap<>(16);
        // ecnbillno ends up as the bill number of the last bill that touched a new BOM, and that
        // one number goes to the cost sync of every org.
        String ecnbillno = "";
        Set<Long> orgIdSet = new HashSet<>(16);
        for (int i = 0; i < size; i++) {
            DynamicObject ecoBomEntry = ecoBomEntryList.get(i);
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            // Entries of bills not in status C leave the BOM untouched.
            boolean isAuditStatus = checkEcoIsAudit(ecoBomId, cacheMap);
            // 非已审核状态不处理
            if (!isAuditStatus) {
                continue;
            }
            Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
            Long mftBomEntryAfterId = ecoBomEntry.getLong("bomentry");
            String entrymode = ecoBomEntry.getString("entrymode");
            Date acttime = ecoBomEntry.getDate("acttime");
            // An entry without a time has nothing to apply and is skipped.
            if (acttime == null) {
                continue;
            }
            DynamicObject beforeMftBomEntry = mftBomEntryDataMap.get(mftBomEntryId);
            // When the before id is zero or not loaded, the after id is used instead, so mode A
            // entries, which only record an after id, still find their BOM entry.
            if (beforeMftBomEntry == null) {
                mftBomEntryId = mftBomEntryAfterId;
                beforeMftBomEntry = mftBomEntryDataMap.get(mftBomEntryId);
            }
            Long bomId = 0L;
            DynamicObject afterMftBomEntry = null;
            // Mode B uses a separate after entry only when its id differs from the before id; mode
            // C needs a non-zero after id.
            if ("B".equals(entrymode) && !mftBomEntryAfterId.equals(mftBomEntryId)) {
                afterMftBomEntry = mftBomEntryDataMap.get(mftBomEntryAfterId);
            }
            if ("C".equals(entrymode) && !mftBomEntryAfterId.equals(0L)) {
                afterMftBomEntry = mftBomEntryDataMap.get(mftBomEntryAfterId);
            }
            // The first ECN entry in the list claims a date even when the value turns out
            // unchanged, because the key is added before the date comparison; later ECN entries
            // for the same BOM entry and field are ignored.
            if (beforeMftBomEntry != null && "A".equals(entrymode) && acttime != null
                && execedIdSet.add("entryvaliddate" + beforeMftBomEntry.getLong("id"))
                && PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryvaliddate"), acttime)) {
                beforeMftBomEntry.set("entryvaliddate", acttime);
                // checkMftBomValiDate throws when the new pair is inverted, which aborts the call
                // before anything is saved.
                checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
                PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
                bomId = beforeMftBomEntry.getLong("bomid");
            }
            if (beforeMftBomEntry != null && "E".equals(entrymode) && acttime != null
                && execedIdSet.add("entryinvaliddate" + beforeMftBomEntry.getLong("id"))) {
                // The old entry ends one second before the new one starts: a time of 08:00:00
                // gives an invalid date of 07:59:59.
                Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                if (PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryinvaliddate"), lastActtime)) {
                    beforeMftBomEntry.set("entryinvaliddate", lastActtime);
                    checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
                    PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
                    bomId = beforeMftBomEntry.getLong("bomid");
                }
            }
            if ("B".equals(entrymode) && acttime != null) {
                // The after entry starts at acttime and the before entry ends one second earlier,
                // so the two do not overlap.
                if (afterMftBomEntry != null && execedIdSet.add("entryvaliddate" + afterMftBomEntry.getLong("id"))
                    && PlatformUtils.isDiffDate(afterMftBomEntry.getDate("entryvaliddate"), acttime)) {
                    afterMftBomEntry.set("entryvaliddate", acttime);
                    checkMftBomValiDate(afterMftBomEntry, ecoBomEntry);
                    PlatformUtils.addList(updateMftBomEntryList, afterMftBomEntry);
                    bomId = afterMftBomEntry.getLong("bomid");
                }
                Date lastActtime = PlatformUtils.addSecond(acttime, -1);
                if (beforeMftBomEntry != null && execedIdSet.add("entryinvaliddate" + beforeMftBomEntry.getLong("id"))
                    && PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryinvaliddate"), lastActtime)) {
                    beforeMftBomEntry.set("entryinvaliddate", lastActtime);
                    checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
                    PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
                    bomId = beforeMftBomEntry.getLong("bomid");
                }
            }
            // Mode C only opens the after entry; no invalid date is written.
            if ("C".equals(entrymode) && acttime != null && afterMftBomEntry != null
                && execedIdSet.add("entryvaliddate" + afterMftBomEntry.getLong("id"))
                && PlatformUtils.isDiffDate(afterMftBomEntry.getDate("entryvaliddate"), acttime)) {
                afterMftBomEntry.set("entryvaliddate", acttime);
                checkMftBomValiDate(afterMftBomEntry, ecoBomEntry);
                PlatformUtils.addList(updateMftBomEntryList, afterMftBomEntry);
                bomId = afterMftBomEntry.getLong("bomid");
            }
            // bomId is the last BOM touched by this ECN entry. Each BOM is grouped once, under the
            // org of the first bill that touched it.
            if (!bomId.equals(0L) && mftBomIds.add(bomId)) {
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillCacheMap);
                Long orgId = ecoBill.getDynamicObject("org").getLong("id");
                List<Long> bomIdList = orgBomIdMap.get(orgId);
                if (bomIdList == null) {
                    bomIdList = new ArrayList<>(16);
                }
                bomIdList.add(bomId);
                orgBomIdMap.put(orgId, bomIdList);
                ecnbillno = ecoBill.getString("billno");
                orgIdSet.add(orgId);
            }
        }
        // With no changed BOM entry nothing is saved, stamped or synced.
        if (!updateMftBomEntryList.isEmpty()) {
            SaveServiceHelper.update(updateMftBomEntryList.toArray(new DynamicObject[updateMftBomEntryList.size()]),
                OperateOption.create());
            // Parent BOMs get the current user and time after their entries are saved.
            updateMftBomModifyer(updateMftBomEntryList);
            // 缓存按组织刷新
            if (!"estimatecompute".equals(fromType) && !"auditecn".equals(fromType)) {
                // The audit path (auditecn) and estimatecompute skip this per-org cache refresh.
                for (Long orgId : orgIdSet) {
                    refreshBaseDataCache("pdm_mftbom", orgId);
                }
            }
            if (!mftBomIds.isEmpty()) {
                for (Entry<Long, List<Long>> boms : orgBomIdMap.entrySet()) {
                    // Cost sync runs once per org with the BOM ids collected for it.
                    BomSyncCostUtils.syncCost(boms.getKey(), boms.getValue(), ecnbillno, "");
                }
            }
        }
        return updateMftBomEntryList;
    }

    /**
     * 根据组织获取是否同步成本BOM的参数，结果放入缓存
     *
     * @param orgId
     * @param dataCacheMap
     * @return
     */
    public static boolean chkSyncCostBom(Long orgId, Map<Long, Boolean> dataCacheMap) {
        // Caches the per-org sync-cost parameter in the caller's map; the map must not be null
        // here.
        if (dataCacheMap.containsKey(orgId)) {
            return dataCacheMap.get(orgId);
        }
        boolean flag = PDMAppParamLoadUtil.isSyncCostBom(orgId);
        dataCacheMap.put(orgId, flag);
        return flag;
    }

    /**
     * Compares the dates as yyyy-MM-dd HH:mm:ss text, so values within the same second pass. Both
     * dates must be set, since formatting a null date throws. On an inverted pair it builds a
     * message with the ECN number, the BOM number and the material number (or the entry sequence
     * when that is empty), then throws.
     */
    public static void checkMftBomValiDate(DynamicObject mftBomEntry, DynamicObject ecoBomEntry) {
        Date entryvaliddate = mftBomEntry.getDate("entryvaliddate");
        Date entryinvaliddate = mftBomEntry.getDate("entryinvaliddate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This text format sorts like time order, so a string comparison works in place of
        // Date.compareTo.
        if (sdf.format(entryvaliddate).compareTo(sdf.format(entryinvaliddate)) > 0) {
            String bomNumber = getBomNumber(mftBomEntry.getLong("bomid"));
            // 组件物料
            String materialNumber = getMaterialNumber(mftBomEntry, "entrymaterialid");
            Map<String, Object> cacheMap = new HashMap<>(16);
            // The bill-number cache is local, so every failing check looks the bill up again.
            String ecoBillNumber = getEcoBillNo(ecoBomEntry.getLong("ecobomid"), cacheMap);
            String errorStr = "";
            if (!StringUtils.isEmpty(materialNumber)) {
                errorStr = String.format(ResManager.loadKDString(
                    "工程变更单“%1$s”对应的BOM编码“%2$s”下的组件序号“%3$s”，生效时间“%4$s”应小于等于失效时间“%5$s”。",
                    "EcoUtils_12", "mmc-pdm-business", new Object[0]), ecoBillNumber, bomNumber, materialNumber,
                    sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
            } else {
                errorStr = String.format(ResManager.loadKDString(
                    "工程变更单“%1$s”对应的BOM编码“%2$s”下的组件序号“%3$s”，生效时间“%4$s”应小于等于失效时间“%5$s”。",
                    "EcoUtils_13", "mmc-pdm-business", new Object[0]), ecoBillNumber, bomNumber,
                    mftBomEntry.getLong("entryseq"), sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
            }
            throw new KDBizException(errorStr);
        }
    }

    /**
     * Loads only id and number of the pdm_mftbom record; the BOM must exist.
     */
    public static String getBomNumber(Long bomId) {
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom", "id,number");
        return bom.getString("number");
    }

    /**
     * 获取每个分录对应的关键行数据
     *
     * @param ecoBomEntryIdSet
     * @param cacheAllRefIdMap
     * @return
     */
    public static Map<Long, DynamicObject> getKeyEcoBomEntry(Set<Long> ecoBomEntryIdSet,
                                                             Map<Long, Set<Long>> cacheAllRefIdMap) {
        // Maps each requested entry id to the key row of its linked set. Once a set is resolved,
        // every member id reuses the same key row without another query.
        Map<Long, DynamicObject> dataMap = new HashMap<>(ecoBomEntryIdSet.size());
        Map<Long, DynamicObject> allDataMap = new HashMap<>(ecoBomEntryIdSet.size());
        for (Long ecoBomEntryId : ecoBomEntryIdSet) {
            DynamicObject keyDy = allDataMap.get(ecoBomEntryId);
            if (keyDy != null) {
                dataMap.put(ecoBomEntryId, keyDy);
                continue;
            }
            Set<Long> allIdSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
            // An entry with no linked rows forms a set of itself, so it becomes its own key row.
            if (PlatformUtils.isNullSet(allIdSet)) {
                allIdSet = new HashSet<>(16);
                allIdSet.add(ecoBomEntryId);
            }
            DynamicObject[] dycoll = getAllEcoBomEntryDynamicObject(allIdSet);
            keyDy = findKeyDynamicObject(dycoll);
            dataMap.put(ecoBomEntryId, keyDy);
            // Storing the key row under every member lets other requested ids of the same set skip
            // their queries.
            for (Long id : allIdSet) {
                allDataMap.put(id, keyDy);
            }
        }
        return dataMap;
    }

    /**
     * Picks the row the set follows, in priority order: the first refkey row (or, if it has a
     * group number, the groupkey row of the same model and group), then the first groupkey row,
     * then the first mode B row, then the first row. A single-row set returns that row directly.
     * The array must not be empty.
     */
    public static DynamicObject findKeyDynamicObject(DynamicObject[] dycoll) {
        int size = dycoll.length;
        DynamicObject keyDy = null;
        if (size == 1) {
            keyDy = dycoll[0];
            return keyDy;
        }
        for (int i = 0; i < size; i++) {
            DynamicObject entry = dycoll[i];
            if (!entry.getBoolean("refkey")) {
                continue;
            }
            // 先找出关联主键，成组主键则需要判断同一个变更单下的
            String groupNo = entry.getString("entrygroupno");
            // A reference key inside a group defers to its group's key row in the same model, so
            // the group's time wins; with no such row the reference-key row itself is used.
            if (!PlatformUtils.isNullString(groupNo)) {
                String groupKeyString = PlatformUtils.getUnionString(entry.getLong("ecobomid"), groupNo);
                keyDy = findGroupKeyDynamicObject(dycoll, groupKeyString);
                if (keyDy == null) {
                    keyDy = entry;
                }
            } else {
                keyDy = entry;
            }
            // Only the first refkey row in array order is considered.
            break;
        }
        // Fallbacks run only when no refkey row exists in the set.
        if (keyDy == null) {
            for (int i = 0; i < size; i++) {
                DynamicObject entry = dycoll[i];
                if (!entry.getBoolean("groupkey")) {
                    continue;
                }
                keyDy = entry;
                break;
            }
        }
        if (keyDy == null) {
            for (int i = 0; i < size; i++) {
                DynamicObject entry = dycoll[i];
                String entrymode = entry.getString("entrymode");
                if ("B".equals(entrymode)) {
                    keyDy = entry;
                    break;
                }
            }
        }
        if (keyDy == null) {
            keyDy = dycoll[0];
        }
        return keyDy;
    }

    /**
     * Matches on PlatformUtils.getUnionString(model id, group number) and requires groupkey;
     * returns null when no row qualifies.
     */
    public static DynamicObject findGroupKeyDynamicObject(DynamicObject[] dycoll, String groupKeyString) {
        int size = dycoll.length;
        for (int i = 0; i < size; i++) {
            DynamicObject entry = dycoll[i];
            String groupNo = entry.getString("entrygroupno");
            if (!PlatformUtils.isNullString(groupNo)) {
                String groupKeyString2 = PlatformUtils.getUnionString(entry.getLong("ecobomid"), groupNo);
                if (groupKeyString2.equals(groupKeyString) && entry.getBoolean("groupkey")) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Per-entry memo around the set version. The cached set is the same object handed to every
     * caller that asks for this id; a null map disables caching.
     */
    public static Set<Long> getAllEcoBomEntryIdSet(Long ecoBomEntryId, Map<Long, Set<Long>> cacheAllRefIdMap) {
        Set<Long> allRefIdSet = null;
        if (cacheAllRefIdMap != null) {
            allRefIdSet = cacheAllRefIdMap.get(ecoBomEntryId);
            if (allRefIdSet != null) {
                return allRefIdSet;
            }
        }
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        ecoBomEntryIdSet.add(ecoBomEntryId);
        allRefIdSet = getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
        if (cacheAllRefIdMap != null) {
            cacheAllRefIdMap.put(ecoBomEntryId, allRefIdSet);
        }
        return allRefIdSet;
    }

    /**
     * 获取需要一起更新的所有关联分录id
     *
     * @param ecoBomEntryIdSet
     * @return
     */
    public static Set<Long> getAllEcoBomEntryIdSet(Set<Long> ecoBomEntryIdSet) {
        // Expands entry ids in three steps to everything that must move together: the entries with
        // their same-BOM-entry and same-group siblings, then every entry sharing a reference
        // number seen, then the siblings of those reference entries that have a group number. It
        // stops there, so siblings found in the last step do not pull in further reference
        // numbers.
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            return new HashSet<>(16);
        }
        // Sets absorb the row multiplication from the outer joins.
        Set<Long> allEcoBomEntryIdSet = new HashSet<>(64);
        Set<String> refNoSet = new HashSet<>(16);
        try (DataSet ds = genEcoBomDataByEntryId(ecoBomEntryIdSet)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                // 收集分录及其同用料清单分录、同成组分录，并记录关联主键
                Long ecobomentryid = arow.getLong("ecobomentryid");
                // Reference numbers of the entries and of both sibling kinds are all followed in
                // the next step.
                String refno = arow.getString("refno");
                Long ecobomentryid2 = arow.getLong("ecobomentryid2");
                String refno2 = arow.getString("refno2");
                Long ecobomentryid3 = arow.getLong("ecobomentryid3");
                String refno3 = arow.getString("refno3");
                allEcoBomEntryIdSet.add(ecobomentryid);
                if (!PlatformUtils.isNullLong(ecobomentryid2)) {
                    allEcoBomEntryIdSet.add(ecobomentryid2);
                }
                if (!PlatformUtils.isNullLong(ecobomentryid3)) {
                    allEcoBomEntryIdSet.add(ecobomentryid3);
                }
                if (!PlatformUtils.isNullString(refno)) {
                    refNoSet.add(refno);
                }
                if (!PlatformUtils.isNullString(refno2)) {
                    refNoSet.add(refno2);
                }
                if (!PlatformUtils.isNullString(refno3)) {
                    refNoSet.add(refno3);
                }
            }
        }
        // 关联主键对应的分录中有成组号的，需再查询其关联分录
        Set<Long> refNoEcoBomEntryIdSet = new HashSet<>(16);
        // Reference entries are gathered across all models and statuses.
        if (refNoSet != null && !refNoSet.isEmpty()) {
            try (DataSet ds1 = genEcoBomDataByRefNo(refNoSet)) {
                // 添加同关联主键的分录
                while (ds1.hasNext()) {
                    Row arow = ds1.next();
                    Long ecobomentryid = arow.getLong("ecobomentryid");
                    // Entries already known are skipped, so only newly reached reference entries
                    // can lead to the third step.
                    if (allEcoBomEntryIdSet.contains(ecobomentryid)) {
                        continue;
                    }
                    allEcoBomEntryIdSet.add(ecobomentryid);
                    String groupno = arow.getString("groupno");
                    if (PlatformUtils.isNullString(groupno)) {
                        continue;
                    }
                    // Only reference entries with a group number need their own siblings looked
                    // up.
                    refNoEcoBomEntryIdSet.add(ecobomentryid);
                }
            }
        }
        // Without such entries the first two steps give the full set.
        if (refNoEcoBomEntryIdSet == null || refNoEcoBomEntryIdSet.isEmpty()) {
            return allEcoBomEntryIdSet;
        }
        // Third step: siblings of the reference entries, with no further reference lookup.
        try (DataSet ds1 = genEcoBomDataByEntryId(refNoEcoBomEntryIdSet)) {
            // 添加这些分录的同用料清单分录、同成组分录
            while (ds1.hasNext()) {
                Row arow = ds1.next();
                Long ecobomentryid = arow.getLong("ecobomentryid");
                allEcoBomEntryIdSet.add(ecobomentryid);
                Long ecobomentryid2 = arow.getLong("ecobomentryid2");
                Long ecobomentryid3 = arow.getLong("ecobomentryid3");
                if (!PlatformUtils.isNullLong(ecobomentryid2)) {
                    allEcoBomEntryIdSet.add(ecobomentryid2);
                }
                if (!PlatformUtils.isNullLong(ecobomentryid3)) {
                    allEcoBomEntryIdSet.add(ecobomentryid3);
                }
            }
        }
        return allEcoBomEntryIdSet;
    }

    /**
     * Loads entries from the pdm_ecobom_entryf7 view with the shared field list, as objects that
     * SaveServiceHelper.update can save later.
     */
    public static DynamicObject[] getAllEcoBomEntryDynamicObject(Set<Long> ecoBomEntryIdSet) {
        QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
        String selectProperties = getEcoBomEntryDataSelectProperties();
        return BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, new QFilter[] {filter});
    }

    /**
     * Returns the ids of all entries that belong to the given model ids; only entryid is loaded.
     */
    public static Set<Long> getEcoBomEntryById(Set<Long> ecoBomIdSet) {
        QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", "entryid", new QFilter[] {filter});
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
     * Single-entry load used to give the key-change history its entry fields.
     */
    public static DynamicObject getEcoBomEntryByEntryId(Long entryId) {
        QFilter filter = new QFilter("entryid", "=", entryId);
        String selectProperties = getEcoBomEntryDataSelectProperties();
        return BusinessDataServiceHelper.loadSingle("pdm_ecobom_entryf7", selectProperties, new QFilter[] {filter});
    }

    /**
     * Bill fields the lookups here need: status for audit checks, number and org for messages and
     * cost sync, change type and pentry links for getEcoPEntry and getEcoType.
     */
    private static String getECOBillSelectFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("id  ");
        sb.append(",org  ");
        sb.append(",billno  ");
        sb.append(",name  ");
        sb.append(",billstatus  ");
        sb.append(",changetype  ");
        sb.append(",pentry.ecobomid  ");
        sb.append(",pentry.id ");
        sb.append(",pentry.pentrybom ");
        sb.append(",pentry.pentryroute ");
        sb.append(",pentry.ecotype ");
        sb.append(",pentry.proentrymaterial ");
        sb.append(",pentry.proentrymaterialid ");
        return sb.toString();
    }

    private static boolean isBomChange(DynamicObject changeBill) {
        return "A".equals(changeBill.getString("changetype"));
    }

    private static boolean isRouteChange(DynamicObject changeBill) {
        return "B".equals(changeBill.getString("changetype"));
    }

    /**
     * Finds the pentry that points at the model. Change type A matches on ecobomid, change type B
     * on ecorouteid, and any other change type compares against 0. Returns null when nothing
     * matches.
     */
    public static DynamicObject getEcoPEntry(DynamicObject changeBill, Long ecoBomId) {
        DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
        boolean isRouteChange = isRouteChange(changeBill);
        boolean isBomChange = isBomChange(changeBill);
        for (int i = 0; i < pcoll.size(); i++) {
            DynamicObject entry = pcoll.get(i);
            Long currentEcoBomId =
                isBomChange ? entry.getLong("ecobomid") : (isRouteChange ? entry.getLong("ecorouteid") : 0L);
            if (ecoBomId.equals(currentEcoBomId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 获取工程变更单相关数据
     * 
     * @param ecoBomIdSet
     * @return
     */
    public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIdSet) {
        // Returns the bills whose pentries reference any of the model ids; callers that pass one
        // id take the first element.
        QFilter filter = new QFilter("pentry.ecobomid", "in", ecoBomIdSet);
        QFilter[] qFilters = new QFilter[] {filter };
        return BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
    }

    /**
     * Field list for entry-view loads and queries. The propagation code reads and writes acttime,
     * minacttime, both dates, status, remark, both key flags, continuouspoint and iscanestimate,
     * so each must stay here.
     */
    private static String getEcoBomEntryDataSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append(" entryid ");
        sb.append(",entrymode ");
        sb.append(",entrymaterial ");
        sb.append(",featuretype ");
        sb.append(",entryunit ");
        sb.append(",tranqty ");
        sb.append(",transtartdate ");
        sb.append(",acttime ");
        sb.append(",minacttime ");
        sb.append(",entryvaliddate ");
        sb.append(",entryinvaliddate ");
        sb.append(",entryqtynumerator ");
        sb.append(",entryqtydenominator ");
        sb.append(",entryfixscrap ");
        sb.append(",entryscraprate ");
        sb.append(",entryconfiguredcode ");
        sb.append(",entryqtytype ");
        sb.append(",entryauxproperty ");
        sb.append(",bomentry ");
        sb.append(",entrybomentryid ");
        sb.append(",ecobomid ");
        sb.append(",entrygroupno ");
        sb.append(",entryrefno ");
        sb.append(",estimatestatus ");
        sb.append(",esremark ");
        sb.append(",groupkey ");
        sb.append(",refkey ");
        sb.append(",entryseq ");
        sb.append(",continuouspoint ");
        sb.append(",iscanestimate ");
        return sb.toString();
    }

    /**
     * True when the pentry's model has a groupkey row for the group number outside includeIdSet;
     * ids in includeIdSet are ignored, so a caller can ask whether any other row holds the key.
     */
    public static boolean checkHasGroupKey(Long pentryId, String groupNo, Set<Long> includeIdSet) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select");
        sb.append(" a.fentryid as fecobomentryid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" where  b.fentryid = ? ");
        sb.append(" and  a.fentrygroupnos = ? ");
        sb.append(" and  a.fgroupkey = '1' ");
        boolean isfind = false;
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkHasGroupKey", scmDBRoute, sb.toString(),
            new Object[] {pentryId, groupNo})) {
            for (Row row : ds) {
                Long fecobomentryid = row.getLong("fecobomentryid");
                if (includeIdSet != null && includeIdSet.contains(fecobomentryid)) {
                    continue;
                }
                isfind = true;
            }
        }
        return isfind;
    }

    /**
     * Same test for reference keys across all models, in any status; ids in includeIdSet are
     * ignored.
     */
    public static boolean checkHasRefKey(String refno, Set<Long> includeIdSet) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select ");
        sb.append(" a.fentryid as fecobomentryid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" where  a.fentryrefnos = ? ");
        sb.append(" and  a.frefkey = '1' ");
        boolean isfind = false;
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkHasRefKey", scmDBRoute, sb.toString(),
            new Object[] {refno})) {
            for (Row row : ds) {
                Long fecobomentryid = row.getLong("fecobomentryid");
                if (includeIdSet != null && includeIdSet.contains(fecobomentryid)) {
                    continue;
                }
                isfind = true;
            }
        }
        return isfind;
    }

    /**
     *
     * 获取用料清单分录上评估未完毕的其它ECN单信息（取第一条）
     * 
     * @param mftBomEntryId
     * @param ecoBillId
     * @return
     */
    public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> mftBomEntryId, Long ecoBillId) {

        // Finds the first open entry (status not C) on the given BOM entries that belongs to a
        // bill other than ecoBillId. It returns that bill's number, the BOM entry id and a
        // description: a material number for type A, otherwise the feature type name. With no
        // match the map is empty. The query has no ORDER BY, so the first row is whatever the
        // database returns first.
        if (mftBomEntryId == null || mftBomEntryId.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, Object> refMap = new HashMap<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",h.fbillno ");
        sb.append(",d2.fbomentryid as fbomentryid ");
        sb.append(",d2.fmaterialid as fmaterialid ");
        sb.append(",d2.fentrymatid as fentrymatid ");
        sb.append(",d2.ffeaturetype as ffeaturetype ");
        sb.append(",d2.ftype as fentrytype ");
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fbomentryid", mftBomEntryId.toArray());
        sb.append(" and d2.festimatestatus <> 'C'  ");
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefEcoBomKeyActtime", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long thisEcoId = row.getLong("fid");
                // A null ecoBillId excludes no bill.
                if (ecoBillId != null && thisEcoId.equals(ecoBillId)) {
                    continue;
                }
                String ecoBillNo = row.getString("fbillno");
                String fentrytype = row.getString("fentrytype");
                String entrydesc = "";
                if ("A".equals(fentrytype)) {
                    Long fmaterialid = row.getLong("fmaterialid");
                    // A missing material id falls back to the entry material id and the material
                    // master's number; otherwise the manufacturing info record is read and its
                    // master's number used.
                    if (fmaterialid == null || fmaterialid.equals(0L)) {
                        fmaterialid = row.getLong("fentrymatid");
                        DynamicObject material = MaterialQueryHelper.getDataCacheByID(fmaterialid);
                        entrydesc = material.getString("number");
                    } else {
                        DynamicObject material = MaterialMftQueryHelper.getDataCacheByID(fmaterialid);
                        entrydesc = material.getDynamicObject("masterid").getString("number");
                    }
                } else {
                    // Non-A entries are described by the feature type's name from the cache.
                    Long ffeaturetype = row.getLong("ffeaturetype");
                    DynamicObject ft = BusinessDataServiceHelper.loadSingleFromCache(ffeaturetype, "mpdm_featuretype");
                    entrydesc = ft.getString("name");
                }
                refMap.put("ecobillno", ecoBillNo);
                refMap.put("entrydesc", entrydesc);
                refMap.put("bomentryid", row.getLong("fbomentryid"));
                // Only one row is reported.
                break;
            }
        }
        return refMap;
    }

    /**
     * 获取其它成组ID
     * 
     * @param pentryIdSet
     * @param excludeBomEntryIdSet
     * @param noGroupNoEntryIdSet
     * @return
     */
    public static Map<String, Map<String, String>> getOtherGroupNos(Set<Long> pentryIdSet,
                                                                    Set<Long> excludeBomEntryIdSet,
                                                                    Set<Long> noGroupNoEntryIdSet) {
        // Groups mode A and E rows that have a non-blank group number on the given pentries'
        // models by mode. Each mode maps PlatformUtils.getUnionString(pentry id, group number) to
        // the acttime formatted as yyyy-MM-dd HH:mm:ss, or an empty string when unset.
        // excludeBomEntryIdSet must not be null. When several rows share a mode, pentry and group,
        // the last one read wins.
        if (pentryIdSet == null || pentryIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        Map<String, Map<String, String>> typeMap = new HashMap<>(16);
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" b.fentryid as fpentryid ");
        sb.append(",a.fentryid as fecobomentryid ");
        sb.append(",a.fentrymode as fentrymode ");
        sb.append(",a.fentrygroupnos as fentrygroupno ");
        sb.append(",a.facttime as facttime ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" where  ");
        sb.appendIn("b.fentryid", pentryIdSet.toArray());
        sb.append(" and a.fentrymode in('A','E') ");
        sb.append(" and a.fentrygroupnos <> ' ' ");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (DataSet ds =
            DB.queryDataSet(EcoUtils.class.getName() + "getOtherGroupNos", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long fpentryid = row.getLong("fpentryid");
                Long fecobomentryid = row.getLong("fecobomentryid");
                // 过滤当前自身用料清单
                if (excludeBomEntryIdSet.contains(fecobomentryid)) {
                    continue;
                }
                // noGroupNoEntryIdSet is optional; its ids are skipped as well.
                if (noGroupNoEntryIdSet != null && noGroupNoEntryIdSet.contains(fecobomentryid)) {
                    continue;
                }
                String fentrygroupno = row.getString("fentrygroupno");
                if (StringUtils.isEmpty(fentrygroupno)) {
                    continue;
                }
                String fentrymode = row.getString("fentrymode");
                Date facttime = row.getDate("facttime");
                Map<String, String> refMap = typeMap.get(fentrymode);
                if (refMap == null) {
                    refMap = new HashMap<>(16);
                }
                refMap.put(PlatformUtils.getUnionString(fpentryid, fentrygroupno),
                    facttime == null ? "" : sdf.format(facttime));
                typeMap.put(fentrymode, refMap);
            }
        }
        return typeMap;
    }

    /**
     * Copies entries into toMap, with fromMap winning on equal keys; a null or empty fromMap does
     * nothing.
     */
    public static void addToMap(Map<String, String> fromMap, Map<String, String> toMap) {
        if (fromMap == null || fromMap.isEmpty()) {
            return;
        }
        for (Entry<String, String> entrys : fromMap.entrySet()) {
            toMap.put(entrys.getKey(), entrys.getValue());
        }
    }

    /**
     * 获取连续断点关联的已审核ECN分录：key为来源分录ID（实施方式E），value为同一用料清单分录上实施方式A且未评估完毕的分录ID
     * 
     * @param ecoBomEntryIdSet
     * @return
     */
    public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> ecoBomEntryIdSet) {
        // Links go through the shared fbomentry column, which must be positive on the source
        // entry. Targets that are themselves in the input are dropped, so an entry being updated
        // is not treated as its own continuation. Empty input returns an empty map without
        // querying.
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            return new HashMap<>(16);
        }
        String algoKey = EcoUtils.class.getName() + "_getContinuityEcnIdSet";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select b.fentryid as fecobomentryid ");
        sb.append(" ,a.fentryid as fsourceecobomentryid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_fmm_ecobomentry b on a.fbomentry = b.fbomentry and a.fentryid <> b.fentryid ");
        sb.append(" inner join t_pdm_bomecopentry c on b.fid = c.fecobomid  ");
        sb.append(" inner join t_pdm_bom_eco d on d.fid = c.fid ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
        sb.append(" and d.fbillstatus = 'C' ");
        sb.append(" and b.festimatestatus <> 'C' ");
        sb.append(" and a.fbomentry > 0 ");
        sb.append(" and a.fentrymode in('E') ");
        sb.append(" and b.fentrymode in('A') ");
        Map<Long, Set<Long>> ecnMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long fecobomentryid = arow.getLong("fecobomentryid");
                if (ecoBomEntryIdSet.contains(fecobomentryid)) {
                    continue;
                }
                Long fsourceecobomentryid = arow.getLong("fsourceecobomentryid");
                Set<Long> entryIdSet = ecnMap.get(fsourceecobomentryid);
                if (entryIdSet == null) {
                    entryIdSet = new HashSet<>(16);
                }
                entryIdSet.add(fecobomentryid);
                ecnMap.put(fsourceecobomentryid, entryIdSet);
            }
        }
        return ecnMap;
    }
    
    /**
     * For each updated mode E entry, adjusts the mode A entries of other audited bills on the same
     * BOM entry: their time becomes one second before the source time (when their change type
     * allows), and continuouspoint, iscanestimate and status follow the rules below. Changed
     * targets are appended to updateList for saving, and those whose time must still spread to
     * linked entries are returned as point entries. Returns null when ECNOpeContinuesPoint is off.
     */
    public static List<DynamicObject> updateContinuityPointEcnData(List<DynamicObject> updateList, String fromType,
            Set<Long> execEndIdSet) {
        Set<Long> ecoBomEntryIdSet = new HashSet<>(updateList.size());
        boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
        if (!isOpenCP) {
            return null;
        }
        for (DynamicObject dy : updateList) {
            ecoBomEntryIdSet.add(dy.getLong("entryid"));
        }
        if (execEndIdSet == null) {
            execEndIdSet = new HashSet<>(16);
        }
        // Sources are every entry in updateList, including ones added by earlier recursion levels.
        Map<Long, Set<Long>> ecnMap = getContinuityEcnIdMap(ecoBomEntryIdSet);
        if (ecnMap == null || ecnMap.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> continuityEcnEntryIdSet = new HashSet<>(16);
        for (Entry<Long, Set<Long>> ecns : ecnMap.entrySet()) {
            Set<Long> ecnsEntryIdSet = ecns.getValue();
            continuityEcnEntryIdSet.addAll(ecnsEntryIdSet);
        }
        // Targets are loaded once from the entry view and looked up by id below.
        DynamicObject[] conEcns = getAllEcoBomEntryDynamicObject(continuityEcnEntryIdSet);
        if (conEcns == null || conEcns.length < 1) {
            return Collections.emptyList();
        }
        Map<Long, DynamicObject> conEcnMap = new HashMap<>(conEcns.length);
        for (DynamicObject ecn : conEcns) {
            conEcnMap.put(ecn.getLong("entryid"), ecn);
        }
        List<DynamicObject> pointList = new ArrayList<>(16);
        // 连续强断评估完成的备注
        String esremark = ResManager.loadKDString("连续强断更新为评估完成,对应ECN单号“%1$s”,组件“%2$s”。", "EcoUtils_14",
            "mmc-pdm-business", new Object[0]);
        String esremark2 =
            ResManager.loadKDString("非连续强断更新前一连续断点的实施时间为(-1)秒,对应ECN单号[%1$s],组件[%2$s]", "EcoUtils_15",
                "mmc-pdm-business", new Object[0]);
        // Manual estimate completion uses its own remark text for completed targets.
        if ("handEstimateEnd".equals(fromType)) {
            esremark = ResManager.loadKDString("手工评估完毕,连续强断更新为评估完成,对应ECN单号“%1$s”,组件“%2$s”。",
                "EcoUtils_16", "mmc-pdm-business", new Object[0]);
        }
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        Map<String, Object> cacheMap = new HashMap<>(16);
        List<DynamicObject> addContinuityUpList = new ArrayList<>(16);
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoTypeMap = new HashMap<>(16);
        // currentExecSet guards within this call; execEndIdSet guards across the whole propagation
        // run.
        Set<Long> currentExecSet = new HashSet<>(16);
        for (DynamicObject dy : updateList) {
            Long sourceEcoEntryId = dy.getLong("entryid");
            Set<Long> ecnsEntryIdSet = ecnMap.get(sourceEcoEntryId);
            if (PlatformUtils.isNullSet(ecnsEntryIdSet)) {
                continue;
            }
            String estimatestatus = dy.getString("estimatestatus");
            // The target's time is the source time minus one second: a source at 08:00:00 gives
            // 07:59:59.
            Date acttime = PlatformUtils.addSecond(dy.getDate("acttime"), -1);
            for (Long targetEcoEntryId : ecnsEntryIdSet) {
                // 跳过本次更新列表中已有的分录
                if (ecoBomEntryIdSet.contains(targetEcoEntryId)) {
                    continue;
                }
                // 跳过已处理的分录，防止递归时重复处理
                if (!currentExecSet.add(targetEcoEntryId)) {
                    continue;
                }
                // A target already handled anywhere in the run is left alone.
                if (!execEndIdSet.add(targetEcoEntryId)) {
                    continue;
                }
                DynamicObject targetEcnEntry = conEcnMap.get(targetEcoEntryId);
                // Completed targets are not changed.
                if (targetEcnEntry == null || "C".equals(targetEcnEntry.getString("estimatestatus"))) {
                    continue;
                }
                Long ecoBomId = targetEcnEntry.getLong("ecobomid");
                DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
                DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);
                boolean isAdjustActTime = isAdjustActTime(ecoType);
                // The status before any change is kept for the history row.
                String oldEstimateStatus = targetEcnEntry.getString("estimatestatus");
                // 来源分录已评估完毕
                if ("C".equals(estimatestatus)) {
                    // 实施时间相同且连续断点已为B时跳过
                    boolean isSameActtime = chkIsSameActtime(targetEcnEntry, acttime);
                    // With the same time and continuouspoint already B, the completed source has
                    // nothing new to give this target.
                    if (isSameActtime && isContinuousB(targetEcnEntry)) {
                        continue;
                    }
                    Date oldActtime = targetEcnEntry.getDate("acttime");
                    String ecnBillno = getEcoBillNo(dy.getLong("ecobomid"), cacheMap);
                    String materialnumber = getMaterialNumber(dy, "entrymaterial");
                    String logremark = String.format(esremark, ecnBillno, materialnumber);
                    /// 记录可排程的状态
                    // 解决连续A 中至少有一条为可排程情况时，当前点强断不需要超前时间，可以直接视为B点变更
                    if (isContinuousA(targetEcnEntry) && isContinuousC(dy)) {
                        // With the target in state A and the source in state C, the target is only
                        // marked schedulable; its time is left as is and it is not returned as a
                        // point.
                        targetEcnEntry.set("iscanestimate", true);
                    } else {
                        // 这里先保留 ，在处理排程的时候是一定会再从前向后走一次的，所以可以先修改为B 实施时间还不能确定,需要再还原
                        if (isContinuousA(targetEcnEntry)) {
                            targetEcnEntry.set("continuouspoint", "B");
                        }
                        if (isAdjustActTime) {
                            // 变更实施时间，需要再还原
                            targetEcnEntry.set("acttime", acttime);
                            targetEcnEntry.set("esremark", logremark);
                        }
                        // Removing the id from execEndIdSet lets updateRefDataByPoint handle this
                        // target once as a point entry.
                        pointList.add(targetEcnEntry);
                        execEndIdSet.remove(targetEcoEntryId);
                    }
                    // 无论如何，状态都是要改成连续强断评估完成
                    targetEcnEntry.set("estimatestatus", "C");
                    DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
                    if (ecoPEntry != null) {
                        AddEcoLogUtils.addEcoLogByActtime(targetEcnEntry, ecoBill, ecoPEntry, ecoRecordLogMap,
                            ecoRecordLogList, logremark, oldActtime, oldEstimateStatus);
                    }
                    // The target is saved with the caller's list whichever branch ran.
                    PlatformUtils.addList(addContinuityUpList, targetEcnEntry);
                    continue;
                }
                // 连续断点为B的不处理
                if (isContinuousB(targetEcnEntry)) {
                    // A target already in state B is left unchanged when the source is not
                    // completed.
                    continue;
                }
                if (isContinuousA(targetEcnEntry)) {
                    // 之前点是可排程，之后点为不可排程时，当前点不需要调整
                    if (isContinuousC(dy) && dy.getBoolean("iscanestimate")
                        && !targetEcnEntry.getBoolean("iscanestimate")) {
                        // A schedulable state C source does not move a non-schedulable target in
                        // state A.
                        continue;
                    }
                }
                // 先直接改为C 后续在评估的时候，再将大于或者等于其日期的都更新
                targetEcnEntry.set("continuouspoint", "C");
                // 在处理排程的时候是一定会再从前向后走一次的，所以可以在这里修改 直接修改可否排程,在后续处理时作为依据
                if (targetEcnEntry.getBoolean("iscanestimate")) {
                    // Schedulability passes forward: a schedulable target clears the flag on the
                    // source.
                    dy.set("iscanestimate", false);
                }
                boolean isSameActtime = chkIsSameActtime(targetEcnEntry, acttime);
                // 如果需要以断点进行调整实施时间则走此逻辑并添加历史记录和设置备注说明
                if (!isSameActtime) {
                    Date oldActtime = targetEcnEntry.getDate("acttime");
                    String ecnBillno = getEcoBillNo(dy.getLong("ecobomid"), cacheMap);
                    String materialnumber = getMaterialNumber(dy, "entrymaterial");
                    String logremark = String.format(esremark2, ecnBillno, materialnumber);
                    if (isAdjustActTime) {
                        targetEcnEntry.set("acttime", acttime);
                        targetEcnEntry.set("esremark", logremark);
                    }
                    // Only targets whose time differs become point entries; with an equal time the
                    // target still gets continuouspoint C and is saved.
                    pointList.add(targetEcnEntry);
                    // 不在此作处理评估状态，防止相互递归重复请求
                    execEndIdSet.remove(targetEcoEntryId);
                    if (!isSameActtime) {
                        // 添加工程变更单历史
                        DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
                        if (ecoPEntry != null) {
                            AddEcoLogUtils.addEcoLogByActtime(targetEcnEntry, ecoBill, ecoPEntry, ecoRecordLogMap,
                                ecoRecordLogList, logremark, oldActtime, targetEcnEntry.getString("estimatestatus"));
                        }
                    }
                }
                // Every target that reached this line is saved, including ones whose time stayed
                // the same.
                PlatformUtils.addList(addContinuityUpList, targetEcnEntry);
            }
        }
        if (!addContinuityUpList.isEmpty()) {
            // Targets get minacttime updated before being appended, so it is saved with them.
            for (int i = 0; i < addContinuityUpList.size(); i++) {
                setMinActtime(addContinuityUpList.get(i));
                updateList.add(addContinuityUpList.get(i));
            }
        }
        // History for targets is saved here at once, separately from the caller's history list.
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                OperateOption.create());
        }
        return pointList;
    }

    private static boolean isContinuousB(DynamicObject ecoBomEntry) {
        String continuouspoint = ecoBomEntry.getString("continuouspoint");
        return (continuouspoint != null && "B".equals(continuouspoint)) ? true : false;
    }

    private static boolean isContinuousC(DynamicObject ecoBomEntry) {
        String continuouspoint = ecoBomEntry.getString("continuouspoint");
        return (continuouspoint != null && "C".equals(continuouspoint)) ? true : false;
    }

    private static boolean isContinuousA(DynamicObject ecoBomEntry) {
        String continuouspoint = ecoBomEntry.getString("continuouspoint");
        // Null, empty, single-space or A all count as state A, so entries without a value behave
        // as A.
        return (continuouspoint == null || "A".equals(continuouspoint) || "".equals(continuouspoint)
            || " ".equals(continuouspoint)) ? true : false;
    }

    /**
     * Compares to the second through the same text format. A null stored time counts as different;
     * newActtime must not be null.
     */
    private static boolean chkIsSameActtime(DynamicObject ecoBomEntry, Date newActtime) {
        Date oldActtime = ecoBomEntry.getDate("acttime");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return oldActtime != null && sdf.format(oldActtime).equals(sdf.format(newActtime));
    }

    /**
     * Caches bill numbers under the model id as a string key; the map may hold other kinds of
     * values, and the model must belong to a bill.
     */
    public static String getEcoBillNo(Long ecoBomId, Map<String, Object> cacheMap) {
        String ecoBomIds = String.valueOf(ecoBomId);
        if (cacheMap.containsKey(ecoBomIds)) {
            return (String)cacheMap.get(ecoBomIds);
        }
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecoBomId);
        DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        String ecoBillNo = ecoBills[0].getString("billno");
        cacheMap.put(ecoBomIds, ecoBillNo);
        return ecoBillNo;
    }

    /**
     * Same lookup returning the whole bill with the getECOBillSelectFields fields; the map must
     * not be null and the model must belong to a bill.
     */
    public static DynamicObject getEcoBillDynamicObject(Long ecoBomId, Map<Long, DynamicObject> cacheMap) {
        if (cacheMap.containsKey(ecoBomId)) {
            return cacheMap.get(ecoBomId);
        }
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        ecoBomIdSet.add(ecoBomId);
        DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
        cacheMap.put(ecoBomId, ecoBills[0]);
        return ecoBills[0];
    }

    /**
     * Reads number from the referenced material when it is loaded, otherwise reloads bd_material
     * by id from the cache. With no material on the entry it returns the literal text featuretype,
     * which then appears in remarks in place of a number.
     */
    public static String getMaterialNumber(DynamicObject ecoBomEntry, String fieldName) {
        fieldName = fieldName == null ? "entrymaterial" : fieldName;
        DynamicObject material = ecoBomEntry.getDynamicObject(fieldName);
        String materialNumber = "";
        if (material != null) {
            if (material.containsProperty("number")) {
                if (material.getString("number") != null) {
                    materialNumber = material.getString("number");
                }
            }
            if (StringUtils.isEmpty(materialNumber)) {
                Long materialId = material.getLong("id");
                material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
                materialNumber = material.getString("number");
            }
        } else {
            return "featuretype";
        }
        return materialNumber;
    }

    /**
     * Returns the number of an audited bill (status C, pentry version control A) that has an entry
     * of the given mode on one of the BOM entries, other than currentECNId; an unknown mode falls
     * back to C. Returns null for an empty set and an empty string when nothing matches. With
     * several matches the last row read wins.
     */
    public static String getAduitEcnBill(Set<Long> mftBomEntrIdSet, Long currentECNId, String entryMode) {
        if (PlatformUtils.isNullSet(mftBomEntrIdSet)) {
            return null;
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid as fecnid ");
        sb.append(",h.fbillno as fbillno ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");
        sb.append(" where  ");
        sb.appendIn("a.fbomentryid", mftBomEntrIdSet.toArray());
        sb.append(" and h.fbillstatus = 'C' ");
        sb.append(" and b.fentryversioncontrol = 'A' ");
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
        try (DataSet ds =
            DB.queryDataSet(EcoUtils.class.getName() + "_getAduitEcnBill", scmDBRoute, sb)) {
            for (Row row : ds) {
                Long fecnid = row.getLong("fecnid");
                if (!PlatformUtils.isNullLong(currentECNId) && currentECNId.equals(fecnid)) {
                    continue;
                }
                fbillno = row.getString("fbillno");
            }
        }
        return fbillno;
    }
    
    /**
     * 获取同一关联主键下已审核、实施方式为A或E的其它ECN数据
     * 
     * @param refNo
     * @param mftBomEntrIdSet
     * @param currentECNId
     * @return
     * 
     *         返回Map key 用料清单分录ID ,value 为 ECN单号
     */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntrIdSet,
        Long currentECNId) {
        if (mftBomEntrIdSet == null || mftBomEntrIdSet.isEmpty()) {
            return null;
        }
        // The IN list is built by hand with one placeholder per id and the reference number
        // appended last, so paramList order must follow the SQL text. Example: ids 5 and 9 give (
        // ? , ? ) with parameters 5, 9 and then refNo.
        StringBuilder sb = new StringBuilder();
        sb.append(" select");
        sb.append(" h.fid as fecnid ");
        sb.append(",h.fbillno as fbillno ");
        sb.append(",a.fbomentry as fbomentryid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");
        sb.append(" where a.fbomentry in ( ");
        List<Object> paramList = new ArrayList<>(16);
        int size = mftBomEntrIdSet.size();
        for (Long id : mftBomEntrIdSet) {
            paramList.add(id);
            sb.append(" ? ");
            // The separator is skipped after the last id because paramList then holds exactly size
            // items.
            if (paramList.size() != size) {
                sb.append(" , ");
            }
        }
        sb.append(" ) and h.fbillstatus = 'C' ");
        sb.append(" and a.fentryrefnos = ? ");
        paramList.add(refNo);
        sb.append(" and a.fentrymode in('A','E') ");
        sb.append(" and a.fentryrefnos <> ' ' ");
        Map<Long, String> refMaps = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getAuditSameRefNoEcnData", scmDBRoute,
            sb.toString(), paramList.toArray())) {
            for (Row row : ds) {
                Long fecnid = row.getLong("fecnid");
                // Rows of the current bill are excluded; a BOM entry found on several bills keeps
                // the bill number read last.
                if (!PlatformUtils.isNullLong(currentECNId) && currentECNId.equals(fecnid)) {
                    continue;
                }
                String fbillno = row.getString("fbillno");
                Long fbomentryid = row.getLong("fbomentryid");
                refMaps.put(fbomentryid, fbillno);
            }
        }
        return refMaps;
    }
    
    /**
     * Reads the change-type reference from the model's pentry on the bill and swaps it for the
     * full object through ecoTypeMap, so later reads of statustype, estimatestatusday and
     * adjustacttime find loaded fields. Returns null when the bill has no pentry for the model or
     * the pentry has no type.
     */
    public static DynamicObject getEcoType(DynamicObject ecoBill, Long ecoBomId, Map<Long, DynamicObject> ecoTypeMap) {
        DynamicObject pentry = getEcoPEntry(ecoBill, ecoBomId);
        DynamicObject ecoType = pentry == null ? null : pentry.getDynamicObject("ecotype");
        if (ecoType != null) {
            DynamicObject cacheData = ecoTypeMap.get(ecoType.getLong("id"));
            if (cacheData != null) {
                return cacheData;
            }
            // 变更类型缓存
            Long ecoTypeId = ecoType.getLong("id");
            ecoType = getEcoTypeFromCache(ecoTypeId, ecoTypeMap);
            ecoTypeMap.put(ecoTypeId, ecoType);
        }
        return ecoType;
    }

    /**
     * @param ecoBomEntry
     * @param ecoBill
     * @param refDyColl
     * @return
     */
    private static ActTimeBean genActtimeBean(DynamicObject ecoBomEntry, DynamicObject ecoBill,
        DynamicObject[] refDyColl) {
        // Packs the entry's time, dates, mode, material and before BOM entry id together with the
        // bill's id, number and status for ActTimeValidataBusiness.
        Date actTime = ecoBomEntry.getDate("acttime");
        Date entryValidDate = ecoBomEntry.getDate("entryvaliddate");
        Date entryInValidDate = ecoBomEntry.getDate("entryinvaliddate");
        String entrymode = ecoBomEntry.getString("entrymode");
        Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
        // The after BOM entry id stays 0 except for mode B entries on bills with status C.
        Long mftBomEntryAfterId = 0L;
        // 表变一的情况下，需要获取变更后的用料分录ID
        if ("B".equals(entrymode) && "C".equals(ecoBill.getString("billstatus"))) {
            mftBomEntryAfterId = getMftBomEntryAfterId(ecoBomEntry, refDyColl);
        }
        // A missing material is passed as 0.
        Long materialId = ecoBomEntry.getDynamicObject("entrymaterial") == null ? 0L
            : ecoBomEntry.getDynamicObject("entrymaterial").getLong("id");
        return new ActTimeBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId, mftBomEntryAfterId,
            ecoBill.getLong("id"), ecoBill.getString("billno"), entrymode, ecoBill.getString("billstatus"), materialId);
    }

    /**
     * 获取表变一时的变更后的用料分录ID
     * 
     * @param ecoBomEntry
     * @param refDyColl
     * @return
     */
    private static Long getMftBomEntryAfterId(DynamicObject ecoBomEntry, DynamicObject[] refDyColl) {
        // First looks in the loaded linked set for another entry of the same model on the same
        // before BOM entry and takes its bomentry; otherwise asks getMftBomEntryIdMap, which pairs
        // the B entry with its mode C partner. May return null when neither finds a partner.
        Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
        Long id = ecoBomEntry.getLong("entryid");
        Long mftBomEntryAfterId = 0L;
        for (int i = 0; i < refDyColl.length; i++) {
            DynamicObject updateDy = refDyColl[i];
            Long ecoBomId = updateDy.getLong("ecobomid");
            // The entry itself is excluded by id, so only a partner row can supply the after id.
            if (ecoBomId.equals(ecoBomEntry.getLong("ecobomid")) && mftBomEntryId.equals(updateDy.getLong("entrybomentryid")) && !id.equals(updateDy.getLong("entryid"))) { 
                mftBomEntryAfterId = updateDy.getLong("bomentry");
                break;
            }
        }
        // 关联分录中没找到时从数据库查询
        if (mftBomEntryAfterId == null || mftBomEntryAfterId.equals(0L)) {
            Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
            ecoBomEntryIdSet.add(ecoBomEntry.getLong("entryid"));
            Map<Long, Long> afterMap = getMftBomEntryIdMap(ecoBomEntryIdSet);
            mftBomEntryAfterId = afterMap.get(mftBomEntryId);
        }
        return mftBomEntryAfterId;
    }
    
    /**
     * Self-join that pairs each mode B entry with mode C entries of the same model on the same
     * positive before BOM entry, returning before id to the partner's after id. With several
     * partners the last row read wins.
     */
    public static Map<Long, Long> getMftBomEntryIdMap(Set<Long> ecoBomEntryIdSet){
        if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
            return new HashMap<>(16);
        }
        String algoKey = EcoUtils.class.getName() + "_getMftBomEntryIdMap";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select b.fbomentryid as mftbomentryid ");
        sb.append(" ,b.fbomentry as mftbomentryafterid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_fmm_ecobomentry b on a.fid = b.fid and a.fbomentryid = b.fbomentryid and a.fentryid <> b.fentryid and a.fbomentryid > 0  ");
        sb.append(" where ");
        sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
        sb.append(" and a.fentrymode = 'B' ");
        sb.append(" and b.fentrymode = 'C' ");
        Map<Long, Long> dataMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                dataMap.put(arow.getLong("mftbomentryid"), arow.getLong("mftbomentryafterid"));
            }
        }
        return dataMap;
    }
    
    /**
     * 根据关联主键，获取所有含有该关联主键的变更类型，用来做提醒
     * 
     * @param refnoSet
     * @param unIncludeEcoBomIdSet
     * @return
     * 
     *         返回Map key 关联主键 ,value 为 用料清单模型ID与变更类型ID
     */
    public static Map<String,Map<Long,Long>> getRefnoEcoTypeMap(Set<String> refnoSet, Set<Long> unIncludeEcoBomIdSet) {
        // The change type comes from the pentry column of the entry's model. Rows of models in
        // unIncludeEcoBomIdSet are skipped, and within one reference number each model keeps the
        // last change type read.
        if (PlatformUtils.isNullSet(refnoSet)) {
            return new HashMap<>(16);
        }
        String algoKey = EcoUtils.class.getName() + "_getMftBomEntryIdMap";
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" a.fid as fecobomid ");
        sb.append(",a.fentryrefnos as fentryrefno ");
        sb.append(",b.fecotype as fecotypeid ");
        sb.append(" from t_fmm_ecobomentry a ");
        sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
        sb.append(" where  ");
        sb.appendIn("a.fentryrefnos", refnoSet.toArray());
        // 只取未评估完毕的
        sb.append(" and a.festimatestatus <> 'C'  ");
        Map<String,Map<Long,Long>> dataMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                String refno = arow.getString("fentryrefno");
                Long ecobomid = arow.getLong("fecobomid");
                // 过滤当前自身用料清单
                if (unIncludeEcoBomIdSet != null && unIncludeEcoBomIdSet.contains(ecobomid)) {
                    continue;
                }
                Long ecotypeid = arow.getLong("fecotypeid");
                Map<Long,Long> ecoMap = dataMap.get(refno);
                if (ecoMap == null) {
                    ecoMap = new HashMap<>(16);
                }
                ecoMap.put(ecobomid, ecotypeid);
                dataMap.put(refno, ecoMap);
            }
        }
        return dataMap;
    }
    
    /**
     * True when acttime or estimatestatus differs from the values captured before the change, as
     * judged by PlatformUtils.isDiffDate and isDiffString; used to skip history for untouched
     * entries.
     */
    private static boolean isDiff(DynamicObject ecoBomEntry,Date oldActTime,String oldEstimateStatus) {
        Date newActTime = ecoBomEntry.getDate("acttime");
        String newEstimatestatus = ecoBomEntry.getString("estimatestatus");
        if (!PlatformUtils.isDiffDate(oldActTime,newActTime) && !PlatformUtils.isDiffString(oldEstimateStatus,newEstimatestatus)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Clears the base-data filter cache for the entity and org in two places, then refreshes the
     * BOM picking cache through ECNNewUtil with a new empty pdm_mftbom object.
     */
    public static void refreshBaseDataCache(String entityname, Long orgId) {
        // 清除基础数据过滤缓存
        String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
        // The cache key is the entity name followed by the org id: pdm_mftbom and org 100 give
        // pdm_mftbom100.
        String key = entityname + orgId;
        BaseDataCtrlCacheMrg.clearCache(cacheType, key);
        BaseDataService baseDataService = new BaseDataService();
        baseDataService.clearBaseDataFilterCache(entityname, orgId);
        // BOM拾取界面的缓存
        ECNNewUtil.refreshBomEntryCache(BusinessDataServiceHelper.newDynamicObject("pdm_mftbom"));
    }

    // @formatter:off
    /**
     * 获取默认的变更类型
     *  优先取参数配置的变更类型，否则取组织下可用且已审核的默认变更类型
     *  
     * @param orgId
     * @return
     */
    // @formatter:on
    public static DynamicObject getDefaultEcoType(Long orgId) {
        // 先看是否设置参数变更类型
        DynamicObject paramSetValue = getParamSetEcoType("A");
        // A configured type wins, even when it is not visible to orgId, because the parameter
        // lookup applies no org filter.
        if (paramSetValue != null) {
            return paramSetValue;
        }
        // Fallback: an enabled change type with status C, visible to the org and flagged default,
        // loaded as one object from the cache.
        QFilter filter = new QFilter("isdefault", "=", true);
        return getEcoType(orgId, filter);
    }
    
    /**
     * Maps change type B to the route field, C to the product-material field, and anything else,
     * including A, to the BOM field of the parameter record.
     */
    private static String getParamSetField(String changeType) {
        if ("B".equals(changeType)) {
            return "routedefecotype";
        }
        if ("C".equals(changeType)) {
            return "promatdefecotype";
        }
        return "bomdefecotype";
    }

    /**
     * 获取用料清单或者工艺路线或者产品替换单参数配置默认变更类型
     * @param changeType
     * @return
     */
    private static DynamicObject getParamSetEcoType(String changeType) {
        // Reads the configured type id from one fixed parameter record. A missing record or an
        // empty value gives null; a configured type is then loaded with the enable and status
        // filters but no org filter.
        String selectProperties =getParamSetField(changeType);
        DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecotypeparamset", selectProperties,
            new QFilter[] {new QFilter("id", "=", Long.parseLong("1839983312026846208"))});
        Long ecoTypeId = PlatformUtils.isNullCollection(coll) ? 0L : coll.get(0).getLong(selectProperties);
        if (PlatformUtils.isNullLong(ecoTypeId)) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", ecoTypeId);
        return getEcoType(null, filter);
    }

    /**
     * 获取默认的工程变更单类型-工艺路线类型，状态为A
     * 
     * @return
     */
    public static DynamicObject getDefaultEcoTypeByRt(Long orgId) {
        // Route variant: a configured route type wins; otherwise the default must also have status
        // type A.
        DynamicObject paramSetValue = getParamSetEcoType("B");
        if (paramSetValue != null) {
            return paramSetValue;
        }
        QFilter filter = new QFilter("statustype", "=", "A");
        filter.and(new QFilter("isdefault", "=", true));
        return getEcoType(orgId, filter);
    }

    /**
     * Builds the common filter for usable change types; a null orgId skips the org visibility
     * filter and a null extra filter adds nothing.
     */
    private static DynamicObject getEcoType(Long orgId, QFilter otherQfilter) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        if (orgId != null) {
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype", orgId));
        }
        if (otherQfilter != null) {
            qFilter.and(otherQfilter);
        }
        return BusinessDataServiceHelper.loadSingleFromCache("pdm_ecotype", new QFilter[] {qFilter});
    }
    
    /**
     * Refreshes derived entry fields from master data: configuration properties and number from
     * bd_material, material attribute and jump-level flag from bd_materialmftinfo, the component
     * sequence from seq, and the bill id and number. Returns whether anything changed; it saves
     * only when isupdate is true as well.
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecnBill,boolean isupdate) {
        DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
        if (coll == null || coll.isEmpty()) {
            return Boolean.FALSE;
        }
        // Ids are collected first, so each master table is read in one cached load rather than
        // once per entry.
        Set<Object> materialIdSet = new HashSet<>(16);
        Set<Object> materialMftIdSet = new HashSet<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomEntry = coll.get(i);
            DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
            DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
            if (entrymaterialId != null) {
                materialIdSet.add(entrymaterialId.getPkValue());
            }
            if (entrymaterial != null) {
                materialMftIdSet.add(entrymaterial.getPkValue());
            }
        }
        // 先查询物料主表
        Map<Object, DynamicObject> materials = new HashMap<>(16);
        if (!materialIdSet.isEmpty()) {
            materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,number,configproperties",
                new QFilter[] {new QFilter("id", "in", materialIdSet)});
        }
        // 再查询物料生产信息
        Map<Object, DynamicObject> materialMfts = new HashMap<>(16);
        if (!materialMftIdSet.isEmpty()) {
            materialMfts = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,materialattr",
                new QFilter[] {new QFilter("id", "in", materialMftIdSet)});
        }
        boolean isUpdateValue = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomEntry = coll.get(i);
            DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
            DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
            // 更新配置属性
            if (entrymaterialId != null && materials != null) {
                // Entries whose material is missing from the loaded map keep their values.
                DynamicObject newMaterial = materials.get(entrymaterialId.getPkValue());
                if (newMaterial != null && PlatformUtils.isDiffString(ecoBomEntry.getString("configproperties"),
                    newMaterial.getString("configproperties"))) {
                    ecoBomEntry.set("configproperties", newMaterial.get("configproperties"));
                    isUpdateValue = true;
                }
                if (newMaterial != null && PlatformUtils.isDiffString(ecoBomEntry.getString("entrynumber"),
                    newMaterial.getString("number"))) {
                    ecoBomEntry.set("entrynumber", newMaterial.get("number"));
                    isUpdateValue = true;
                }
            }
            if (entrymaterial != null && materialMfts != null) {
                DynamicObject newMaterialMft = materialMfts.get(entrymaterial.getPkValue());
                // 更新物料属性
                if (newMaterialMft != null && PlatformUtils.isDiffString(ecoBomEntry.getString("entrymaterialattr"),
                    newMaterialMft.getString("materialattr"))) {
                    // The jump-level flag is set only for the two attribute codes tested here;
                    // other codes leave it as it was.
                    ecoBomEntry.set("entrymaterialattr", newMaterialMft.get("materialattr"));
                    // 更新是否越级 
                    if ("10020".equals(newMaterialMft.get("materialattr"))) {
                        ecoBomEntry.set("entryisjumplevel", Boolean.TRUE);
                    } else if ("10040".equals(newMaterialMft.get("materialattr"))) {
                        ecoBomEntry.set("entryisjumplevel", Boolean.FALSE);
                    }
                    isUpdateValue = true;
                }
            }
            // 更新组件序号
            int entryseq = ecoBomEntry.getInt("entryseq");
            // Sequence repair: an entry with sequence 0, or one that differs from a positive seq,
            // takes seq. Example: entryseq 0 and seq 3 give 3; entryseq 5 and seq 0 stay 5.
            int seq = ecoBomEntry.getInt("seq");
            // 处理组件序号为0的老数据
            if (entryseq == 0 || (entryseq != seq && seq > 0)) {
                ecoBomEntry.set("entryseq", seq);
                isUpdateValue = true;
            }
            // 更新工程变更单ID和编码
            if (PlatformUtils.isDiffString(ecnBill.getString("id"), ecoBomEntry.getString("entryecnid"))) {
                // Every entry is stamped with the id and number of the bill passed in.
                ecoBomEntry.set("entryecnid", ecnBill.getString("id"));
                isUpdateValue = true;
            }
            if (PlatformUtils.isDiffString(ecnBill.getString("billno"), ecoBomEntry.getString("entryecnno"))) {
                ecoBomEntry.set("entryecnno", ecnBill.getString("billno"));
                isUpdateValue = true;
            }
        }
        // With isupdate false the changes stay on the in-memory model for the caller.
        if (isupdate && isUpdateValue) {
            SaveServiceHelper.update(ecoBom);
        }
        return isUpdateValue;
    }
    
    /**
     * Same refresh as updateEcoBomValues without the material number and bill stamps, so no bill
     * is needed.
     */
    public static boolean updateEcoBomEntry(DynamicObject ecoBom,boolean isupdate) {
        DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
        if (coll == null || coll.isEmpty()) {
            return Boolean.FALSE;
        }
        Set<Object> materialIdSet = new HashSet<>(16);
        Set<Object> materialMftIdSet = new HashSet<>(16);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomEntry = coll.get(i);
            DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
            DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
            if (entrymaterialId != null) {
                materialIdSet.add(entrymaterialId.getPkValue());
            }
            if (entrymaterial != null) {
                materialMftIdSet.add(entrymaterial.getPkValue());
            }
        }
        // 先查询物料主表
        Map<Object, DynamicObject> materials = new HashMap<>(16);
        if (!materialIdSet.isEmpty()) {
            materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,configproperties",
                new QFilter[] {new QFilter("id", "in", materialIdSet)});
        }
        // 再查询物料生产信息
        Map<Object, DynamicObject> materialMfts = new HashMap<>(16);
        if (!materialMftIdSet.isEmpty()) {
            materialMfts = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,materialattr",
                new QFilter[] {new QFilter("id", "in", materialMftIdSet)});
        }
        boolean isUpdateValue = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject ecoBomEntry = coll.get(i);
            DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
            DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
            // 更新配置属性
            if (entrymaterialId != null && materials != null) {
                DynamicObject newMaterial = materials.get(entrymaterialId.getPkValue());
                if (newMaterial != null && PlatformUtils.isDiffString(ecoBomEntry.getString("configproperties"),
                    newMaterial.getString("configproperties"))) {
                    ecoBomEntry.set("configproperties", newMaterial.get("configproperties"));
                    isUpdateValue = true;
                }
            }
            if (entrymaterial != null && materialMfts != null) {
                DynamicObject newMaterialMft = materialMfts.get(entrymaterial.getPkValue());
                // 更新物料属性
                if (newMaterialMft != null && PlatformUtils.isDiffString(ecoBomEntry.getString("entrymaterialattr"),
                    newMaterialMft.getString("materialattr"))) {
                    ecoBomEntry.set("entrymaterialattr", newMaterialMft.get("materialattr"));
                    // 更新是否越级 
                    if ("10020".equals(newMaterialMft.get("materialattr"))) {
                        ecoBomEntry.set("entryisjumplevel", Boolean.TRUE);
                    } else if ("10040".equals(newMaterialMft.get("materialattr"))) {
                        ecoBomEntry.set("entryisjumplevel", Boolean.FALSE);
                    }
                    isUpdateValue = true;
                }
            }
            // 更新组件序号
            int entryseq = ecoBomEntry.getInt("entryseq");
            int seq = ecoBomEntry.getInt("seq");
            // 处理组件序号为0的老数据
            if (entryseq == 0 || (entryseq != seq && seq > 0)) {
                ecoBomEntry.set("entryseq", seq);
                isUpdateValue = true;
            }
        }
        if (isupdate && isUpdateValue) {
            SaveServiceHelper.update(ecoBom);
        }
        return isUpdateValue;
    }
    
    /**
     * minacttime keeps the earliest time the entry has had, and a null acttime leaves it alone.
     * Example: minimum 10:00 and acttime 09:00 set 09:00; a later 11:00 leaves 09:00.
     */
    public static void setMinActtime(DynamicObject ecoBomEntry) {
        Date minActtime = ecoBomEntry.getDate("minacttime");
        Date acttime = ecoBomEntry.getDate("acttime");
        if (acttime != null) {
            if (minActtime == null || minActtime.compareTo(acttime) > 0) {
                ecoBomEntry.set("minacttime", acttime);
            }
        }
    }
    
    /**
     * 更新用料清单的修改人和修改日期
     * 
     * @param updateMftBomEntryList
     */
    public static void updateMftBomModifyer(List<DynamicObject> updateMftBomEntryList) {
        // Stamps the current user and time on each distinct parent BOM of the updated entries; all
        // are loaded and saved in one batch.
        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject dy : updateMftBomEntryList) {
            idSet.add(dy.getLong("bomid"));
        }
        Long userId = RequestContext.get().getCurrUserId();
        Date newDate = new Date();
        DynamicObject[] dys = BusinessDataServiceHelper.load("pdm_mftbom", "id,modifier,modifytime",
            new QFilter[] {new QFilter("id", "in", idSet)});
        for (DynamicObject dy : dys) {
            dy.set("modifier", userId);
            dy.set("modifytime", newDate);
        }
        SaveServiceHelper.update(dys);
    }
    
    /**
     * The remark text is the same for any source value.
     */
    private static String getUpdateSourceName(String updateSource) {
        return ResManager.loadKDString("变更工作台进行实施调整时触发主键重新计算后更新", "EcoUtils_17",
            "mmc-pdm-business", new Object[0]);
    }
    
    /**
     * Display label for the two key fields; any other field name is returned as is.
     */
    public static String getFieldName(String keyField) {
        if ("groupkey".equals(keyField)) {
            return ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_88", "mmc-pdm-formplugin", new Object[0]);
        }
        if ("refkey".equals(keyField)) {
            return ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_89", "mmc-pdm-formplugin", new Object[0]);
        }
        return keyField;
    }
    
    /**
     * Writes one history row per entry whose flag changed between the snapshot and the current
     * model, matching entries by primary key. Entries that exist only in the current model produce
     * nothing. A null snapshot means logging was not requested.
     */
    private static void addLogByEcoBomKey(DynamicObject oldEcoBom, DynamicObject newEcoBom, String filedNumber,
        String updateSource) {
        if (oldEcoBom == null) {
            return;
        }
        String logRemark = getUpdateSourceName(updateSource);
        String fieldName = getFieldName(filedNumber);
        DynamicObjectCollection collA = oldEcoBom.getDynamicObjectCollection("entry");
        DynamicObjectCollection collB = newEcoBom.getDynamicObjectCollection("entry");
        Map<Long,DynamicObject> newEntryMap = new HashMap<>(16);
        for (DynamicObject entryB : collB) {
            Long ecoBomEntryId = (Long)entryB.getPkValue();
            newEntryMap.put(ecoBomEntryId, entryB);
        }
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        // 不重复增加日志
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        Long ecoBomId = newEcoBom.getLong("id");
        // The bill is found through the model id, so the model must be on a bill.
        DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
        DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
        for (DynamicObject entryA : collA) {
            Long ecoBomEntryId = (Long)entryA.getPkValue();
            DynamicObject entryB = newEntryMap.get(ecoBomEntryId);
            if (entryB != null) {
                // Each changed entry is reloaded from the entry view to give the log its fields.
                if (PlatformUtils.isDiffBoolean(entryA.getBoolean(filedNumber),entryB.getBoolean(filedNumber))) {
                    DynamicObject ecoBomEntry = getEcoBomEntryByEntryId(ecoBomEntryId);
                    AddEcoLogUtils.addEcoLogByField(ecoBomEntry, entryA.getBoolean(filedNumber), entryB.getBoolean(filedNumber),
                        filedNumber, fieldName, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logRemark);
                }
            }
        }
        // All rows for this model are saved in one call.
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                OperateOption.create());
        }
    }

    /**
     * When ECNSubmitAuditReSetDate is on, recomputes each ECN entry's stored valid and invalid
     * dates for the given bills from its manufacturing BOM entry and the pentry valid date. Only
     * rows that would change are written, in one batch through UPDATESQL_ECN_ENTRYDATE. The inner
     * joins drop entries without a matching BOM entry.
     */
    public static void resetEcoBomEntryDate(Set<Long> ecnBillIdSet) {
        boolean isOpenReSetDateFlag = PdmParamSetHelper.getBooleanParamValue("ECNSubmitAuditReSetDate");
        if (!isOpenReSetDateFlag) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append(" select d.fvaliddate ,d1.fentryid ,d1.fentrymode ,d1.fbomentryid, ");
        sql.append(" d1.fvaliddate as fecnvaliddate,d1.finvaliddate  as fencinvaliddate, ");
        sql.append(" d2.fvaliddate as fbomvaliddate,d2.finvaliddate  as fbominvaliddate ");
        sql.append(" from t_pdm_bom_eco h  ");
        sql.append(" inner join t_pdm_bomecopentry d  on h.fid = d.fid  ");
        sql.append(" inner join t_fmm_ecobomentry d1 on d1.fid = d.fecobomid  ");
        sql.append(" inner join t_pdm_mftbomentry d2 on d2.fentryid = d1.fbomentryid  ");
        sql.append(" where  ");
        sql.appendIn("h.fid", ecnBillIdSet.toArray());
        try (DataSet ds =
            DB.queryDataSet(EcoUtils.class.getName() + "_resetEcoBomEntryDate", scmDBRoute, sql)) {
            for (Row arow : ds) {
                Long ecoBomEntryId = arow.getLong("fentryid");
                String fentrymode = arow.getString("fentrymode");
                Date fecnvaliddate = arow.getDate("fecnvaliddate");
                Date fencinvaliddate = arow.getDate("fencinvaliddate");
                // Modes E and B take the BOM entry's dates; mode C takes the pentry valid date and
                // the BOM entry's invalid date; other modes get null for both.
                Date fNewecnvaliddate =
                    getMftBomValidDate(arow.getDate("fvaliddate"), fentrymode, arow.getDate("fbomvaliddate"));
                Date fNewencinvaliddate = getMftBomInValidDate(fentrymode, arow.getDate("fbominvaliddate"));
                // A null new date counts as no change, so modes without derived dates are skipped;
                // a row is written when either date differs, with both new values.
                if (!isDifferentDateByNull(fecnvaliddate, fNewecnvaliddate)
                    && !isDifferentDateByNull(fencinvaliddate, fNewencinvaliddate)) {
                    continue;
                }
                paramList.add(new Object[] {fNewecnvaliddate, fNewencinvaliddate, ecoBomEntryId});
            }
        }
        if (!paramList.isEmpty()) {
            DB.executeBatch(scmDBRoute, UPDATESQL_ECN_ENTRYDATE, paramList);
        }
    }

    /**
     * Null B means no difference; null A with a non-null B means different; otherwise the two
     * dates are compared to the millisecond.
     */
    private static boolean isDifferentDateByNull(Date fvaliddateA, Date fvaliddateB) {
        if (fvaliddateB == null) {
            return false;
        }
        if (fvaliddateA == null) {
            return true;
        }
        if (fvaliddateA.compareTo(fvaliddateB) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Valid-date source by mode, used only by resetEcoBomEntryDate.
     */
    private static Date getMftBomValidDate(Date fvaliddate, String fentrymode, Date fbomvaliddate) {
        if ("E".equals(fentrymode) || "B".equals(fentrymode)) {
            return fbomvaliddate;
        }
        if ("C".equals(fentrymode)) {
            return fvaliddate;
        }
        return null;
    }

    /**
     * Invalid-date source: the BOM entry's invalid date for modes E, B and C, null otherwise.
     */
    private static Date getMftBomInValidDate(String fentrymode, Date fbominvaliddate) {
        if ("E".equals(fentrymode) || "B".equals(fentrymode)) {
            return fbominvaliddate;
        }
        if ("C".equals(fentrymode)) {
            return fbominvaliddate;
        }
        return null;
    }
}
