/*
 * Adds, rebuilds or removes the replacement-material rows that a material replace plan puts into a
 * manufacturing BOM. updateBom locks the BOM by id, loads the BOM, the plan and a replacement
 * config record, and validates them. It then runs addBomReplacePlan, or deleteBomReplacePlan
 * followed by addBomReplacePlan and resetBomEntryId, or deleteBomReplacePlan alone. Every edit is
 * made on the in-memory BOM and is stored only by saveBom, which runs last and only when no
 * earlier step reported an error. Results are passed around as JSON objects with msg, result and
 * msg_tag keys, and extension plugins are called after each generated row.
 */
package kd.mmc.pdm.business.mftbom.replace;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;
import kd.mmc.fmm.business.bom.ext.ReplacePlanUpdateBomExtPlugin;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.replace.BomReplaceConsts;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Holds no instance fields, so one instance can serve several calls; concurrent updates of the
 * same BOM are kept apart by the distributed lock in updateBom, not by this object.
 */
public class ReplacePlanUpdateBomBusiness {

    private static final Log log = LogFactory.getLog(ReplacePlanUpdateBomBusiness.class);
    /**
     * Extension number handed to PluginProxy.create in genExtPluginxy, which ties the plugin proxy
     * to the extensions registered under this key.
     */
    public static final String EXT_PLGUIN_NUMBER = "FMM_REPLACEPLAN_UPDATEBOM_EXT";

    /**
     * @param bomId
     * @param bomentryIdSet
     * @param replaceGroupNo
     * @param replacePlanId
     * @param updateType 更新类型： A 新增替代关系，B/D 更新替代关系，其他 删除替代关系
     * @return
     */
    public JSONObject updateBom(Long bomId, Set<Long> bomentryIdSet, String replaceGroupNo, Long replacePlanId, String updateType) {

        // bomentryIdSet must be non-null, because it is dereferenced here, before the lock and
        // outside the try block.
        log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:bomId=" + bomId + ",replaceGroupNo =" + replaceGroupNo + ",replacePlanId = " + replacePlanId + ",bomentryIdSet=" + bomentryIdSet.toString());
        DynamicObject replacePlan = getReplacePlan(replacePlanId);
        String msg = "";
        String msg_tag = "";
        // Starts as a success result so the delete-only branch, which never replaces it, reaches
        // saveBom with result=true.
        JSONObject resultData = buildResultData("", true, "");
        // The lock key contains the BOM id, so two updates of the same BOM wait for each other
        // while updates of different BOMs run in parallel; the lock is taken before the BOM is
        // loaded, so load, edit and save happen as one serialized step.
        String lockKeys = "mmc.pdm.materialreplaceplanUpdate_" + bomId;
        DLock lock = DLock.create(lockKeys, lockKeys);
        lock.lock();
        try {
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
            log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:bom.number=" + bom.getString("number") + ",bom.status =" + bom.getString("status") + ",replacePlan.number = " + (replacePlan == null ? null : replacePlan.getString("number")));
            DynamicObject bomRepConfig = getBomRepConfig();
            log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:updateType=" + updateType);
            // Enable, status and product checks run only for the add and rebuild types, so a
            // delete request can still remove relations even when the plan or the BOM is no longer
            // usable.
            if ("A".equals(updateType) || "B".equals(updateType) || "D".equals(updateType)) {
                msg = checkBomAndReplacePlan(replacePlan, bom);
                if (!StringUtils.isEmpty(msg)) {
                    return buildResultData(msg, false, msg);
                }
            }

            if ("A".equals(updateType)) {
                // A 新增替代关系
                boolean isMatch = checkIsFullMatch(bomentryIdSet, replacePlan);
                if (!isMatch) {
                    msg =
                            ResManager.loadKDString("BOM组件分录上的替代主料与本方案的不匹配，无法新增替代。", "ReplacePlanUpdateBomBusiness_06",
                                    "mmc-pdm-business");
                    return buildResultData(msg, false, msg);
                }
                resultData = addBomReplacePlan(bom, bomentryIdSet, replaceGroupNo, replacePlan, bomRepConfig);

            } else if ("B".equals(updateType) || "D".equals(updateType)) {
                // B/D 删除原替代关系后按新方案重新生成
                DynamicObject oldReplacePlan = getOldReplacePlan(bom, bomentryIdSet);
                if (oldReplacePlan == null) {
                    msg =
                            ResManager.loadKDString("BOM组件分录上无替代方案，请刷新后处理。", "ReplacePlanUpdateBomBusiness_10",
                                    "mmc-pdm-business");
                    return buildResultData(msg, false, msg);
                }

                // Removal happens before the match check, but only on the in-memory BOM; on a
                // mismatch the method returns before saveBom, so the removal is never stored. The
                // returned map links material keys to the ids of the removed replacement rows.
                Map<String, Long> entryIdOldMap = deleteBomReplacePlan(bom, replaceGroupNo, oldReplacePlan, bomRepConfig);
                boolean isMatch = checkIsFullMatch(bomentryIdSet, replacePlan);
                if (!isMatch) {
                    msg =
                            ResManager.loadKDString("BOM组件分录上的替代主料与本替代方案的替代主料不匹配，不进行更新处理。",
                                    "ReplacePlanUpdateBomBusiness_03", "mmc-pdm-business");
                    return buildResultData(msg, false, msg);
                }
                resultData = addBomReplacePlan(bom, bomentryIdSet, replaceGroupNo, replacePlan, bomRepConfig);
                // 重置原BOM的分录ID
                resetBomEntryId(bom, replaceGroupNo, replacePlan, bomRepConfig, entryIdOldMap);
                log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_updateBom:isMatch=" + isMatch);
            } else {
                if (replacePlan == null) {
                    msg =
                            ResManager.loadKDString("BOM组件分录上无替代方案，请刷新后处理。", "ReplacePlanUpdateBomBusiness_10",
                                    "mmc-pdm-business");
                    return buildResultData(msg, false, msg);
                }
                // Uses the plan passed by the caller, not the plan found on the BOM rows, so only
                // rows of that plan and group are cleared.
                deleteBomReplacePlan(bom, replaceGroupNo, replacePlan, bomRepConfig);
            }
            // A failed add leaves partly edited rows in memory; returning here skips saveBom so
            // those edits are not stored.
            if (isError(resultData)) {
                return resultData;
            }
            // saveBom returns an empty string on success, and any other text becomes the failure
            // message.
            msg = saveBom(bom);
            if (StringUtils.isEmpty(msg)) {
                return resultData;
            }
            return buildResultData(msg, false, msg);
        } catch (Exception e) {
            log.error(e);
            // The short exception text goes to msg for display and the full exception text goes to
            // msg_tag.
            msg = PlatformUtils.getSimpleExceptionString(e);
            msg_tag = PlatformUtils.getExceptionString(e);
            return buildResultData(msg, false, msg_tag);
        } finally {
            // Unlocking in finally releases the BOM lock on every return path, including the early
            // validation returns and exceptions.
            lock.unlock();

        }
    }

    /**
     * 添加新的替代物料分录
     * @param bom
     * @param bomentryIdSet
     * @param replaceGroupNo
     * @param replacePlan
     * @param bomRepConfig
     * @return
     */
    private JSONObject addBomReplacePlan(DynamicObject bom, Set<Long> bomentryIdSet, String replaceGroupNo, DynamicObject replacePlan,
            DynamicObject bomRepConfig) {
        // Material validity is checked before any BOM row is touched, so this failure leaves the
        // BOM unchanged; any non-empty text counts as failure.
        String checkMaterialMsg = checkMaterialValidData(replacePlan, bom);
        if (checkMaterialMsg.length() > 0) {
            return buildResultData(checkMaterialMsg, false, checkMaterialMsg);
        }
        DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");
        String errorString = "";
        DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);
        DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);
        // Plan main-material rows are indexed by the same material_version_aux key shape that
        // genKeysByBomEntry builds, so BOM rows and plan rows can be matched through the map.
        Map<String, DynamicObject> replacePlanMMEntryMap = getReplacePlanMainMaterialKeys(mmEntryColl, bomRepConfig);
        Map<Integer, DynamicObject> repPriorityMap = getRepEntrtPriorityMap(repEntryColl);
        ORM orm = ORM.create();
        // Computed once per call because it depends only on the BOM header, and it is passed to
        // every generated row.
        boolean isOpt = isEntryOpt(bom);
        DynamicObject bomEntry = null;
        BigDecimal bomMole = BigDecimal.ZERO;
        BigDecimal bomDone = BigDecimal.ZERO;
        BigDecimal mole = BigDecimal.ZERO;
        BigDecimal deno = BigDecimal.ZERO;
        DynamicObject replacePlanMMEntry = null;
        DynamicObject bomEntryReplacePlanMMRow = null;
        // Both plugin sources are prepared once per call and shared by all generated rows;
        // afterAddBomEntry decides which of them is invoked.
        Object extPluginObject = getExtPlugin();
        PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin = genExtPluginxy();
        for (int i = 0; i < bomEntryColl.size(); i++) {
            Long bomEntryId = bomEntryColl.get(i).getLong("id");
            // Only rows whose id is in the selected set are marked; other rows in the BOM are left
            // as they are.
            if (!bomentryIdSet.contains(bomEntryId)) {
                continue;
            }
            bomEntry = bomEntryColl.get(i);
            DynamicObject bomReplacePlan = bomEntry.getDynamicObject("entryreplaceplan");
            replacePlanMMEntry = getReplacePlanMMEntry(bomEntry, replacePlanMMEntryMap, bomRepConfig);
            DynamicObject materialMaster = bomEntry.getDynamicObject("entrymaterialid");
            boolean isReplaceMM = false;
            if (replacePlanMMEntry != null) {
                isReplaceMM = replacePlanMMEntry.getBoolean("isreplace");
                // When several selected rows match main rows flagged isreplace, the last one in
                // collection order wins, and its dates later apply to every generated row.
                if (isReplaceMM) {
                    bomEntryReplacePlanMMRow = bomEntry;
                }
            }

            // A selected row that already carries a plan aborts the whole add. Rows marked earlier
            // in this loop stay marked only in memory, because updateBom skips saving on this
            // error.
            if (bomReplacePlan != null) {
                String msg =
                        ResManager.loadKDString("BOM组件分录已进行替代处理，请刷新后重新操作。", "ReplacePlanUpdateBomBusiness_11",
                                "mmc-pdm-business");
                return buildResultData(msg, false, msg);
            }
            if (replacePlanMMEntry == null) {
                errorString =
                        String.format(ResManager.loadKDString(
                                "BOM编码：%1$s第“%2$s”行组件分录物料“%3$s”，无法在替代方案“%4$s”中找到对应的主物料数据，请检查数据。\u00a0",
                                "ReplacePlanUpdateBomBusiness_01", "mmc-pdm-business"), bom.getString("number"), bomEntry.get("seq"),
                                materialMaster.getString("number"), replacePlan.getString("number"));
                return buildResultData(errorString, false, errorString);
            }
            // Selected rows are set to entryisreplace=false, and deleteBomReplacePlan relies on
            // this flag to clear them instead of removing them.
            bomEntry.set("entryisreplaceplanmm", isReplaceMM);
            bomEntry.set("entryreplaceplan", replacePlan);
            bomEntry.set("entryreplacegroup", replaceGroupNo);
            bomEntry.set("entryisreplace", false);
            // Only a row whose plan main row has isreplace set provides quantities; if several do,
            // the last one's BOM fraction and plan fraction are used.
            if (isReplaceMM) {
                bomMole = bomEntry.getBigDecimal("entryqtynumerator");
                bomDone = bomEntry.getBigDecimal("entryqtydenominator");
                mole = replacePlanMMEntry.getBigDecimal("mole");
                deno = replacePlanMMEntry.getBigDecimal("deno");
            }
        }

        // With no main row flagged isreplace, bomDone stays zero, so no replacement rows are
        // generated; the result is still success, so the plan marks on the selected rows are
        // saved. A non-positive BOM denominator also ends here.
        if (replacePlanMMEntry == null || bomEntry == null || bomDone.compareTo(BigDecimal.ZERO) <= 0) {
            return buildResultData("", true, "");
        }
        int addIndex = 0;
        // New rows are inserted from the seq of the last selected row onward; if seq matches the
        // row's 1-based position, the inserted rows follow that row directly.
        int bomSeq = bomEntry.getInt("seq");
        // The outer loop walks priorities in the order they first appear among isrep rows, and the
        // inner loop emits every plan replacement row of that priority, so generated rows are
        // grouped by priority.
        for (Map.Entry<Integer, DynamicObject> repEntrys : repPriorityMap.entrySet()) {
            int repPriorityKey = repEntrys.getKey();
            DynamicObject repEntryKey = repEntrys.getValue();
            BigDecimal repMainmole = getReplaceMaterialEntryMole(repEntryKey);
            BigDecimal repMaindeno = getReplaceMaterialEntryDeno(repEntryKey);
            // The representative's fraction is scaled by the BOM fraction and divided by the plan
            // main fraction: BOM 2/1, plan main 1/1, representative 3/2 give newMainMole=3×2×1=6
            // and newMainDone=2×1×1=2, which reduction turns into 3/1.
            BigDecimal newMainMole = MMCUtils.multiply(MMCUtils.multiply(repMainmole, bomMole), deno);
            BigDecimal newMainDone = MMCUtils.multiply(MMCUtils.multiply(repMaindeno, bomDone), mole);
            for (int j = 0; j < repEntryColl.size(); j++) {
                DynamicObject repEntry = repEntryColl.get(j);
                int repPriority = repEntry.getInt("reppriority");
                if (repPriorityKey != repPriority) {
                    continue;
                }
                BigDecimal repmole = getReplaceMaterialEntryMole(repEntry);
                BigDecimal repdeno = getReplaceMaterialEntryDeno(repEntry);
                BigDecimal newMole = newMainMole;
                BigDecimal newDone = newMainDone;
                // 主物料的新用量
                if (!repEntry.getPkValue().equals(repEntryKey.getPkValue())) {
                    MMCUtils.multiply(repMainmole, repMaindeno);
                    // Each non-representative row is scaled relative to the representative,
                    // whatever the rows' order: newMole = newMainMole × repmole / repMainmole.
                    newMole = MMCUtils.multiplyAndDivide(newMainMole, repmole, repMainmole);
                    newDone = MMCUtils.multiplyAndDivide(newMainDone, repdeno, repMaindeno);
                }
                // When isreduction is set, both parts are first scaled by a power of ten to remove
                // decimals and then divided by their common divisor: 0.5 and 1.25 become 50 and
                // 125, and dividing by 25 gives 2/5. When isreduction is off, both factors are
                // one.
                BigDecimal pointNum = getMultiplyNumber(newMole, newDone, bomRepConfig);
                newMole = MMCUtils.multiply(newMole, pointNum);
                newDone = MMCUtils.multiply(newDone, pointNum);
                BigDecimal commomDivisor = getCommomDivisor(newMole, newDone, bomRepConfig);
                newMole = MMCUtils.divide(newMole, commomDivisor);
                newDone = MMCUtils.divide(newDone, commomDivisor);
                // The insert position grows by one for each generated row, so rows keep the order
                // produced by the priority loops.
                addBomEntry(bom, bomEntry, repEntry, newMole, newDone, bomSeq + addIndex, bomRepConfig.getBoolean("iscalculate"), orm, isOpt, extPluginObject, 
                        bomEntryReplacePlanMMRow, newExtPlugin);
                addIndex++;
            }
        }
        return buildResultData("", true, "");
    }

    /**
     * 获取原有的替代组件分录上的替代方案
     * @param bom
     * @param bomentryIdSet
     * @return
     */
    private DynamicObject getOldReplacePlan(DynamicObject bom, Set<Long> bomentryIdSet) {
        // Returns the plan of the first row in collection order whose id is selected, even when
        // that row has no plan; updateBom treats a null result as a refresh-needed error.
        DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");
        for (int i = 0; i < bomEntryColl.size(); i++) {
            DynamicObject bomEntry = bomEntryColl.get(i);
            DynamicObject bomReplacePlan = bomEntry.getDynamicObject("entryreplaceplan");
            if (bomentryIdSet.contains((Long) bomEntry.getPkValue())) {
                return bomReplacePlan;
            }
        }
        return null;
    }

    /**
     * 删除原替代BOM分录
     * @param bom
     * @param replaceGroupNo
     * @param replacePlan
     * @param bomRepConfig
     * @return
     */
    private Map<String, Long> deleteBomReplacePlan(DynamicObject bom, String replaceGroupNo, DynamicObject replacePlan, DynamicObject bomRepConfig) {

        // A null plan clears nothing and gives an empty id map, so resetBomEntryId later returns
        // without changes.
        if (replacePlan == null) {
            return new HashMap<>(16);
        }

        // 替代对应的组件分录
        DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");
        Map<String, Long> oldMap = new HashMap<>(16);
        List<DynamicObject> replaceList = new ArrayList<>(16);
        for (int i = 0; i < bomEntryColl.size(); i++) {
            DynamicObject bomEntry = bomEntryColl.get(i);
            DynamicObject bomReplacePlan = bomEntry.getDynamicObject("entryreplaceplan");
            String replaceGroup = bomEntry.getString("entryreplacegroup");
            boolean isReplace = bomEntry.getBoolean("entryisreplace");
            // A row belongs to the plan when its plan has the same primary key; within that plan,
            // rows with an empty group are treated as part of any group.
            if (bomReplacePlan != null && bomReplacePlan.getPkValue().equals(replacePlan.getPkValue())) {
                if (StringUtils.isEmpty(replaceGroup) || replaceGroup.equals(replaceGroupNo)) {
                    // Main rows keep their place and only lose the plan marks, while generated
                    // replacement rows are collected for removal.
                    if (!isReplace) {
                        bomEntry.set("entryisreplace", false);
                        bomEntry.set("entryreplaceplan", null);
                        bomEntry.set("entryreplacegroup", "");
                        bomEntry.set("entryisreplaceplanmm", false);
                    } else {
                        replaceList.add(bomEntry);
                    }
                }
            }
        }

        // Rows are removed after the index loop has finished so that removing them does not shift
        // indices during the scan. When two removed rows share a key, the later one's id
        // overwrites the earlier one in the map.
        if (!replaceList.isEmpty()) {
            // 旧替代分录
            for (DynamicObject bomEntry : replaceList) {
                Long bomEntryId = bomEntry.getLong("id");
                String materialKeys = genKeysByBomEntry(bomEntry, bomRepConfig);
                oldMap.put(materialKeys, bomEntryId);
                bomEntryColl.remove(bomEntry);
            }
        }
        return oldMap;
    }

    /**
     * 重置新增的替代分录ID
     * @param bom
     * @param replaceGroupNo
     * @param replacePlan
     * @param bomRepConfig
     * @param entryIdOldMap
     */
    private void resetBomEntryId(DynamicObject bom, String replaceGroupNo, DynamicObject replacePlan, DynamicObject bomRepConfig,
            Map<String, Long> entryIdOldMap) {
        // Nothing to restore when no replacement rows were removed before.
        if (entryIdOldMap == null || entryIdOldMap.isEmpty()) {
            return;
        }
        // 替代对应的组件分录
        DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");
        Set<Long> execIdSet = new HashSet<>(16);
        for (int i = 0; i < bomEntryColl.size(); i++) {
            DynamicObject bomEntry = bomEntryColl.get(i);
            DynamicObject bomReplacePlan = bomEntry.getDynamicObject("entryreplaceplan");
            String replaceGroup = bomEntry.getString("entryreplacegroup");
            boolean isReplace = bomEntry.getBoolean("entryisreplace");
            // Selects the newly generated replacement rows of the same plan and group, the same
            // selection rule deleteBomReplacePlan used for removal.
            if (bomReplacePlan != null && bomReplacePlan.getPkValue().equals(replacePlan.getPkValue())
                    && (StringUtils.isEmpty(replaceGroup) || replaceGroup.equals(replaceGroupNo)) && isReplace) {

                String materialKeys = genKeysByBomEntry(bomEntry, bomRepConfig);
                Long oldBomEntryId = entryIdOldMap.get(materialKeys);
                // A missing or zero id leaves the new row's id unchanged. execIdSet ensures each
                // old id is given to one row at most, so two new rows with the same key cannot end
                // up sharing an id.
                if (oldBomEntryId != null && !oldBomEntryId.equals(0L)) {
                    if (execIdSet.add(oldBomEntryId)) {
                        // 重置分录ID
                        bomEntry.set("id", oldBomEntryId);
                    }
                }
            }
        }
    }

    /**
     * bom分录是否选配
     * @param bom
     * @return
     */
    private boolean isEntryOpt(DynamicObject bom) {
        // Returns true only when the BOM type's configtype is "A", the header material's
        // configproperties is "3" and the BOM optioncontrol is "A"; a null optioncontrol is read
        // as an empty string and gives false.
        DynamicObject bomType = bom.getDynamicObject("type");
        String optionCtl = bom.get("optioncontrol") == null ? "" : bom.getString("optioncontrol");
        DynamicObject matObj = bom.getDynamicObject("materialid");
        String configType = bomType.getString("configtype");
        if ("A".equals(configType) && matObj != null) {
            String configProp = matObj.getString("configproperties");
            if ("3".equals(configProp) && "A".equals(optionCtl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存bom
     *
     * @param bom
     */
    private String saveBom(DynamicObject bom) {
        // Inserting and removing rows leaves seq values unordered, so all rows are renumbered 1..n
        // in collection order before saving.
        DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
        String status = bom.getString("status");
        List<DynamicObject> saveList = new ArrayList<>(16);
        saveList.add(bom);
        log.info("mmc_pdm_ReplacePlanUpdateBomBusiness_saveBom:status=" + status);
        // Status "A" goes through the full save operation with validation ignored, and its errors
        // are turned into text. Any other status is written directly, the base data cache of the
        // BOM's org is refreshed, and for status "C" cost data is synchronized for that BOM.
        if ("A".equals(status)) {
            OperateOption option = getOperateOption();
            option.setVariableValue("ignoreValidation", "true");
            OperationResult saveResult =
                    OperationServiceHelper.executeOperate("save", "pdm_mftbom", saveList.toArray(new DynamicObject[saveList.size()]), option);
            // Text is returned only when getErrorMsg finds something; an empty error text counts
            // as a successful save.
            if (saveResult.getAllErrorOrValidateInfo() != null) {
                String errorString = getErrorMsg(saveResult);
                if (!StringUtils.isEmpty(errorString)) {
                    return String.format(
                            ResManager.loadKDString("BOM保存错误：%1$s。", "ReplacePlanUpdateBomBusiness_12", "mmc-pdm-business"),
                            errorString);
                }
            }
        } else {

            SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
            Long orgId = (Long) bom.getDynamicObject("org").getPkValue();
            EcoUtils.refreshBaseDataCache("pdm_mftbom", orgId);
            if ("C".equals(status)) {
                BomSyncCostUtils.syncCost(orgId, (Long) bom.getPkValue(), "");
            }
        }
        return "";
    }

    /**
     * 添加替代BOM分录
     * @param bom
     * @param bomEnrtyMainObj
     * @param repObj
     * @param mole
     * @param done
     * @param addIndex
     * @param isCalculate
     * @param orm
     * @param isOpt
     * @param extPluginObject
     * @param bomEntryReplacePlanMMRow
     */
    private void addBomEntry(DynamicObject bom, DynamicObject bomEnrtyMainObj, DynamicObject repObj, BigDecimal mole, BigDecimal done,
            int addIndex, boolean isCalculate, ORM orm, boolean isOpt, Object extPluginObject, DynamicObject bomEntryReplacePlanMMRow,
            PluginProxy<IReplacePlanUpdateBomExt> newExtPlugin) {
        // With iscalculate off, the quantities computed by the caller are discarded and the plan
        // row's own fraction is used as it stands.
        if (!isCalculate) {
            mole = getReplaceMaterialEntryMole(repObj);
            done = getReplaceMaterialEntryDeno(repObj);
        }
        DynamicObjectCollection bomColl = bom.getDynamicObjectCollection("entry");
        // The new row is created with the entry collection's type and inserted at the given index,
        // so later indices in the same call shift by one.
        DynamicObject bomentry = orm.newDynamicObject(bomColl.getDynamicObjectType());
        bomColl.add(addIndex, bomentry);
        DynamicObject typeObj = bom.getDynamicObject("type");
        typeObj.getString("purpose");
        bomentry.setParent(bom);
        bomentry.set("entrytype", "A");
        // Temporary seq only; saveBom renumbers every row before saving.
        bomentry.set("seq", addIndex);
        DynamicObject repMaterialMft = repObj.getDynamicObject("repmaterial");
        // 替代物料 物料生产信息
        repMaterialMft = MaterialMftQueryHelper.getDataCacheByID(repMaterialMft.getPkValue());
        // 替代物料
        DynamicObject repMaterial =
                MaterialQueryHelper.getDataCacheByID(repMaterialMft.getDynamicObject("masterid").getPkValue());
        // 物料
        bomentry.set("entrymaterialid", repMaterial);
        bomentry.set("entryunit", repMaterial.get("baseunit"));
        bomentry.set("entrymaterial", repMaterialMft);
        bomentry.set("entryunit", repMaterialMft.get("mftunit"));

        // 替代分录生效/失效日期优先取替代主料行的日期，否则取替代物料行的替代生效/失效日期
        Date entryValidDate = bomEntryReplacePlanMMRow != null ? bomEntryReplacePlanMMRow.getDate("entryvaliddate") : repObj.getDate("repeffectdate");
        Date entryInvalidDate = bomEntryReplacePlanMMRow != null ? bomEntryReplacePlanMMRow.getDate("entryinvaliddate") : repObj.getDate("repinvaliddate");
        
        bomentry.set("entryqtytype", repObj.get("repqtytype"));
        // entryisreplace=true marks the row as generated, and deleteBomReplacePlan and
        // resetBomEntryId use this flag to find it later.
        bomentry.set("entryisreplace", true);
        bomentry.set("entryqtynumerator", mole);
        bomentry.set("entryqtydenominator", done);
        bomentry.set("entryqty", MMCUtils.divide(mole, done));
        bomentry.set("entryfixscrap", repObj.get("repfixscrap"));
        bomentry.set("entryscraprate", repObj.get("repscraprate"));
        bomentry.set("entryversion", repObj.get("repbomversion"));
        // Plan and group are copied from the main row, which addBomReplacePlan has already marked,
        // so the generated row falls within the same plan and group filters used for later
        // deletion.
        bomentry.set("entryreplaceplan", bomEnrtyMainObj.get("entryreplaceplan"));
        bomentry.set("entryreplacegroup", bomEnrtyMainObj.get("entryreplacegroup"));
        bomentry.set("entryisreplaceplanmm", repObj.getString("isrep"));
        bomentry.set("entryauxproperty", repObj.get("repauxpty"));
        bomentry.set("reppriority", repObj.get("reppriority"));
        bomentry.set("entrymaterialattr", repMaterialMft.getString("materialattr"));
        bomentry.set("entryisjumplevel", "10020".equals(repMaterialMft.getString("materialattr")) ? Boolean.TRUE : Boolean.FALSE);

        // 以下字段取主物料对应值
        bomentry.set("entryprocessseq", bomEnrtyMainObj.get("entryprocessseq"));
        bomentry.set("entryoperationnumber", bomEnrtyMainObj.get("entryoperationnumber"));
        bomentry.set("entryecn", bomEnrtyMainObj.get("entryecn"));
        bomentry.set("entryvaliddate", entryValidDate);
        bomentry.set("entryinvaliddate", entryInvalidDate);

        bomentry.set("entryownertype", "bos_org");

        // 替代物料 对应物料生产信息取值
        bomentry.set("entryissuemode", repMaterialMft.get("issuemode"));
        bomentry.set("entryiskey", repMaterialMft.get("iskeypart"));
        bomentry.set("entryisstockalloc", repMaterialMft.get("isstockallot"));
        bomentry.set("entryoutorg", repMaterialMft.get("outstorageunit"));
        bomentry.set("entryoutwarehouse", repMaterialMft.get("outwarehouse"));
        bomentry.set("entryoutlocation", repMaterialMft.get("outwarelocation"));
        bomentry.set("entryisbulkmaterial", repMaterialMft.get("isbulkmaterial"));
        bomentry.set("entryisbackflush", repMaterialMft.get("isbackflush"));
        bomentry.set("entryleadtime", 0);
        bomentry.set("entrytimeunit", "D");

        bomentry.set("entrysupplytype", bomEnrtyMainObj.get("entrysupplytype"));
        bomentry.set("entrysupplyorg", repMaterialMft.get("supplyorgunitid"));
        bomentry.set("entrysupplymode", bomEnrtyMainObj.get("entrysupplymode"));
        bomentry.set("entrywarehouse", repMaterialMft.get("warehouse"));
        bomentry.set("entrylocation", repMaterialMft.get("location"));
        // 基本字段取物料值
        bomentry.set("entrynumber", repMaterial.get("number"));
        bomentry.set("configproperties", repMaterial.get("configproperties"));
        // Clearing opt here is overridden below when the BOM is optional, so the BOM header
        // setting wins over the material's configproperties.
        if ("3".equals(repMaterial.getString("configproperties"))) {
            bomentry.set("opt", false);
            bomentry.set("preferopt", false);
        }

        if (isOpt) {
            bomentry.set("opt", true);
        }
        // Copies quantity detail rows before the extension hook so that plugins see the completed
        // row.
        addQtyEntry(repObj, bomentry);
        // Runs once for each generated row, after all standard fields have been set, so a plugin
        // can overwrite any of them.
        afterAddBomEntry(extPluginObject, bom, bomentry, bomEnrtyMainObj, repObj, newExtPlugin);
    }

    private void afterAddBomEntry(Object extPlugin, DynamicObject bom, 
            DynamicObject bomentry, DynamicObject bomEnrtyMainObj, DynamicObject repObj, 
            PluginProxy<IReplacePlanUpdateBomExt> pluginProxy) {
        // A class configured through the PDM parameter takes precedence; the plugin proxy is used
        // only when no such class could be created, so one extension path runs per row.
        if (extPlugin != null) {
            AbstractReplacePlanUpdateBomExtPlugin plugin = (AbstractReplacePlanUpdateBomExtPlugin) extPlugin;
            plugin.afterUpdateBom(bom, bomentry, bomEnrtyMainObj, repObj);
        } else if (pluginProxy != null) {
            pluginProxy.callReplace(replaceExt -> {
                 replaceExt.afterUpdateBom(bom, bomentry, bomEnrtyMainObj, repObj);
                 return null;
            });
        }
    }

    private PluginProxy<IReplacePlanUpdateBomExt> genExtPluginxy() {
        // ReplacePlanUpdateBomExtPlugin is passed as the default implementation and
        // EXT_PLGUIN_NUMBER as the extension key.
        PluginProxy<IReplacePlanUpdateBomExt> pluginProxy = PluginProxy.create(
                new ReplacePlanUpdateBomExtPlugin(), 
                IReplacePlanUpdateBomExt.class, 
                ReplacePlanUpdateBomBusiness.EXT_PLGUIN_NUMBER, null);
        return pluginProxy;
    }
    
    /**
     * 将替代物料的数量分录复制到新增的BOM分录
     *
     * @param repObj
     * @param bomentry
     */
    private void addQtyEntry(DynamicObject repObj, DynamicObject bomentry) {
        DynamicObjectCollection qtyEntryColl = repObj.getDynamicObjectCollection("qtyentry");
        DynamicObjectCollection bomQtyEntryColl = bomentry.getDynamicObjectCollection("qtyentry");
        // Each plan quantity row adds one BOM quantity row, and only the fields listed in
        // QTYENTRYBOMFIELDS that exist on both sides are copied; fields outside that list stay at
        // their defaults.
        if (!qtyEntryColl.isEmpty()) {
            int qtyEntrySize = qtyEntryColl.size();
            for (int i = 0; i < qtyEntrySize; i++) {
                DynamicObject qtyEntry = qtyEntryColl.get(i);
                DynamicObject addQtyEntry = bomQtyEntryColl.addNew();
                for (String Fields : BomReplaceConsts.QTYENTRYBOMFIELDS) {
                    if (qtyEntry.containsProperty(Fields) && addQtyEntry.containsProperty(Fields)) {
                        addQtyEntry.set(Fields, qtyEntry.get(Fields));
                    }
                }
            }
        }
    }

    /**
     * 获取替代方案
     *
     * @param replacePlanId
     * @return
     */
    private DynamicObject getReplacePlan(Long replacePlanId) {
        QFilter qfilter = new QFilter("id", "=", replacePlanId);
        // Loaded through the cache by id; updateBom handles a null plan only on the delete path
        // and in its log line.
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_replaceplan", new QFilter[] {qfilter});
    }

    /**
     * 获取BOM替代信息表
     *
     * @return
     */
    private DynamicObject getBomRepConfig() {
        // Only these properties are loaded. entryver and auxproperties shape the match keys,
        // isreduction turns fraction reduction on or off, and iscalculate decides whether computed
        // quantities are used.
        String selectProperties = "createorg,entrymaterial,entryver,auxproperties,numrate,isreduction,iscalculate";
        QFilter qfilter = new QFilter("id", "=", BomReplaceConsts.BOMREPCONFIGID);
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_bomrepconfig", selectProperties, new QFilter[] {qfilter});
    }

    /**
     * 返回msg的Json格式
     *
     * @param msg
     * @param isSuccessful
     * @return
     */
    private JSONObject buildResultData(String msg, boolean isSuccessful, String msg_tag) {
        // msg carries the text to display, result the success flag read by isError, and msg_tag
        // the detailed text, which is the full exception text on the exception path.
        JSONObject resultJson = new JSONObject(16);
        resultJson.put("msg", msg);
        resultJson.put("result", isSuccessful);
        resultJson.put("msg_tag", msg_tag);
        return resultJson;
    }

    /**
     * 获取替代方案的目标主物料entry
     *
     * @param replacePlan
     * @return
     */
    private DynamicObjectCollection getReplacePlanMMEntry(DynamicObject replacePlan) {
        return replacePlan.getDynamicObjectCollection("mainmaterentry");
    }

    /**
     * 获取替代方案的替代物料entry
     *
     * @param replacePlan
     * @return
     */
    private DynamicObjectCollection getReplacePlanRMEntry(DynamicObject replacePlan) {
        return replacePlan.getDynamicObjectCollection("repmaterentry");
    }

    /**
     * 获取BOM替代主料
     *
     * @param bomEntry
     * @param replacePlanMMEntryMap
     * @param bomRepConfig
     * @return
     */
    private DynamicObject getReplacePlanMMEntry(DynamicObject bomEntry, Map<String, DynamicObject> replacePlanMMEntryMap,
            DynamicObject bomRepConfig) {
        // Returns null when no plan main row has the same material, version and auxiliary key,
        // which addBomReplacePlan reports as an error.
        String bomMaterialKeys = genKeysByBomEntry(bomEntry, bomRepConfig);
        return replacePlanMMEntryMap.get(bomMaterialKeys);
    }

    /**
     * 生成BOM分录的物料匹配key
     *
     * @param bomEntry
     * @return
     */
    private String genKeysByBomEntry(DynamicObject bomEntry, DynamicObject bomRepConfig) {
        // Key shape is materialId_versionId_auxId, with 0 for a part that is missing or turned off
        // in the config; for example material 1001 with version 55 gives "1001_55_0" when entryver
        // is on and auxproperties is off.
        Long materialId = (Long) bomEntry.getDynamicObject("entrymaterialid").getPkValue();
        Long bomVersionId = 0L;
        if (bomEntry.getDynamicObject("entryversion") != null) {
            bomVersionId = (Long) bomEntry.getDynamicObject("entryversion").getPkValue();
        }
        Long bomAuxId = 0L;
        if (bomEntry.getDynamicObject("entryauxproperty") != null) {
            bomAuxId = (Long) bomEntry.getDynamicObject("entryauxproperty").getPkValue();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(materialId);
        sb.append("_");
        // Must use the same config flags as genReplacePlanKeys, otherwise BOM rows and plan rows
        // would build different keys and never match.
        if (bomRepConfig.getBoolean("entryver")) {
            sb.append(bomVersionId == null ? "0" : bomVersionId);
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            sb.append(bomAuxId == null ? "0" : bomAuxId);
        } else {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * 获取替代方案的目标料Map
     *
     * @param coll
     * @param bomRepConfig 配置信息
     * @return
     */
    private Map<String, DynamicObject> getReplacePlanMainMaterialKeys(DynamicObjectCollection coll, DynamicObject bomRepConfig) {
        Map<String, DynamicObject> mmKeyMap = new HashMap<>(16);
        for (DynamicObject entry : coll) {
            DynamicObject materialMft = entry.getDynamicObject("material");
            // Plan rows without a material or master material are skipped; when two rows build the
            // same key, the later row replaces the earlier one.
            if (materialMft != null && materialMft.getDynamicObject("masterid") != null) {
                mmKeyMap.put(genReplacePlanKeys(entry, bomRepConfig), entry);
            }
        }
        return mmKeyMap;
    }

    /**
     * 生成替代方案key
     *
     * @param entry
     * @return
     */
    private String genReplacePlanKeys(DynamicObject entry, DynamicObject bomRepConfig) {
        StringBuilder sb = new StringBuilder();
        DynamicObject materialMft = entry.getDynamicObject("material");
        // The master material id is used so the key lines up with entrymaterialid on BOM rows,
        // which genKeysByBomEntry uses.
        sb.append(materialMft.getDynamicObject("masterid").getPkValue());
        sb.append("_");
        if (bomRepConfig.getBoolean("entryver")) {
            DynamicObject bomVersion = entry.getDynamicObject("bomversion");
            sb.append(bomVersion == null ? "0" : bomVersion.getPkValue());
        } else {
            sb.append("0");
        }
        sb.append("_");
        if (bomRepConfig.getBoolean("auxproperties")) {
            DynamicObject auxpty = entry.getDynamicObject("auxpty");
            sb.append(auxpty == null ? "0" : auxpty.getPkValue());
        } else {
            sb.append("0");
        }
        return sb.toString();
    }

    /**
     * 根据分录循环优先级的替代物料放到map中
     *
     * @param repEntryCol
     * @return
     */
    private Map<Integer, DynamicObject> getRepEntrtPriorityMap(DynamicObjectCollection repEntryCol) {
        // Only isrep rows become representatives. LinkedHashMap keeps the position of a priority's
        // first appearance, but a later row with the same priority replaces the value, so
        // priorities 1,2,1 give order 1,2 with the second priority-1 row as representative.
        Map<Integer, DynamicObject> repMainObjMap = new LinkedHashMap<>(16);
        for (int i = 0; i < repEntryCol.size(); i++) {
            DynamicObject repObj = repEntryCol.get(i);
            if (!repObj.getBoolean("isrep")) {
                continue;
            }
            int reppriority = repObj.getInt("reppriority");
            repMainObjMap.put(reppriority, repObj);
        }
        return repMainObjMap;
    }

    /**
     * 获取使分子分母都化为整数的10的幂倍数
     *
     * @param mole
     * @param done
     * @param bomRepConfig
     * @return
     */
    private BigDecimal getMultiplyNumber(BigDecimal mole, BigDecimal done, DynamicObject bomRepConfig) {
        // Without reduction the factor is one, so scaling leaves the fraction unchanged.
        if (!bomRepConfig.getBoolean("isreduction")) {
            return BigDecimal.ONE;
        }
        // The larger decimal count of the two parts sets the power: 0.5 (1 place) and 1.25 (2
        // places) give 100.
        int moleindex = getNumberOfPoint(mole);
        int doneindex = getNumberOfPoint(done);
        int tmpindex = doneindex;
        if (moleindex > doneindex) {
            tmpindex = moleindex;
        }
        StringBuilder pointnumstr = new StringBuilder("1");
        for (int num = 0; num < tmpindex; num++) {
            pointnumstr = pointnumstr.append("0");
        }
        return new BigDecimal(pointnumstr.toString());
    }

    /**
     * 获取最大公约数
     *
     * @param num1
     * @param num2
     * @param bomRepConfig
     * @return
     */
    public BigDecimal getCommomDivisor(BigDecimal num1, BigDecimal num2, DynamicObject bomRepConfig) {
        // Without reduction the divisor is one, leaving the fraction as it is.
        if (!bomRepConfig.getBoolean("isreduction")) {
            return BigDecimal.ONE;
        }
        // Euclid's algorithm on BigDecimal remainders: for 50 and 125 the pairs go (125,50),
        // (50,25), (25,0), giving 25. The value is meaningful only for whole numbers, which
        // getMultiplyNumber provides when reduction is on.
        while (num2.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal temp = num2;
            num2 = num1.remainder(num2);
            num1 = temp;
        }
        return num1;
    }

    /**
     * 获取小数位数
     *
     * @param dec
     * @return
     */
    private int getNumberOfPoint(BigDecimal dec) {
        // Trailing zeros are stripped first so 1.250 counts as 2 places; toPlainString avoids
        // exponent notation, so 100 has no point and counts as 0.
        String str = dec.stripTrailingZeros().toPlainString();
        int index = str.indexOf(".");
        if (index <= 0) {
            return 0;
        } else {
            return str.length() - index - 1;
        }
    }

    /**
     * 保存操作参数
     * 
     * @return
     */
    private OperateOption getOperateOption() {
        // Options for the save operation: permission and warning prompts skipped, no interaction,
        // batches of 50 and logging turned on.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("batchop_batchsize", "50");
        option.setVariableValue("needlog", String.valueOf(true));
        return option;
    }

    /**
     * 获取错误信息
     * 
     * @param operationResult：操作结果
     * @return
     */
    private String getErrorMsg(OperationResult operationResult) {
        // Error sources are tried in order, and each later source is read only when nothing has
        // been collected yet, so the first source that yields text decides the message.
        StringBuilder errMsg = new StringBuilder();
        // 先判断校验错误
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            String validatorKey = validateResult.getValidatorKey();
            // Each validation message is prefixed with its validator key, with no separator
            // between them.
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        // 非校验错误
        if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
            // 所有操作错误信息
            errMsg.append(operationResult.getAllErrorInfo());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
            // 操作错误信息
            errMsg.append(operationResult.getMessage());
        }
        if (errMsg.length() < 1 && operationResult.getInteractionContext() != null
                && operationResult.getInteractionContext().getSimpleMessage() != null) {
            // 交互错误信息
            errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
        }
        // Last resort when the operation failed without any readable message: the result's own
        // string form is used.
        if (errMsg.length() < 1 && !operationResult.isSuccess()) {
            errMsg.append(operationResult.toString());
        }
        return errMsg.toString();
    }

    /**
     * 校验执行结果是否错误
     * @param resultData
     * @return
     */
    private boolean isError(JSONObject resultData) {
        // Relies on every result being built by buildResultData, which always sets the result key.
        return !resultData.getBoolean("result");
    }

    /**
     * 检测是否完全匹配替代主料
     * @param bomentryIdSet
     * @param replacePlan
     * @return
     */
    private boolean checkIsFullMatch(Set<Long> bomentryIdSet, DynamicObject replacePlan) {
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        return impl.checkBomEntryIdMatch(replacePlan.getLong("id"), bomentryIdSet);
    }

    /**
     * 替代物料分录
     * @param replaceMaterialEntry 
     * @return
     */
    private BigDecimal getReplaceMaterialEntryMole(DynamicObject replaceMaterialEntry) {
        return replaceMaterialEntry.getBigDecimal("repmole");
    }

    /**
     * 替代物料分录
     * @param replaceMaterialEntry 
     * @return
     */
    private BigDecimal getReplaceMaterialEntryDeno(DynamicObject replaceMaterialEntry) {
        return replaceMaterialEntry.getBigDecimal("repdeno");
    }

    /**
     * 校验替代方案上的物料是否有效
     * @param replacePlan
     * @param bom
     * @return
     */
    private String checkMaterialValidData(DynamicObject replacePlan, DynamicObject bom) {
        DynamicObjectCollection mmEntryColl = getReplacePlanMMEntry(replacePlan);
        DynamicObjectCollection repEntryColl = getReplacePlanRMEntry(replacePlan);
        // Manufacturing info is looked up for the BOM's creating org, not for the plan's org.
        Long orgId = bom.getDynamicObject("createorg").getLong("id");
        Map<Long, DynamicObject> materialMap = new HashMap<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);
        for (DynamicObject mmEntry : mmEntryColl) {
            DynamicObject materialMft = mmEntry.getDynamicObject("material");
            if (materialMft != null) {
                materialIdSet.add(materialMft.getDynamicObject("masterid").getLong("id"));
                materialMap.put(materialMft.getDynamicObject("masterid").getLong("id"), materialMft.getDynamicObject("masterid"));
            }
        }
        for (DynamicObject repEntry : repEntryColl) {
            DynamicObject materialMft = repEntry.getDynamicObject("repmaterial");
            if (materialMft != null) {
                materialIdSet.add(materialMft.getDynamicObject("masterid").getLong("id"));
                materialMap.put(materialMft.getDynamicObject("masterid").getLong("id"), materialMft.getDynamicObject("masterid"));
            }
        }

        StringBuilder sb = new StringBuilder();
        // Materials from both the main-material and replacement rows are checked in one batch
        // lookup; a material listed on both sides is checked once.
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialIdSet, orgId);
        for (Long materialId : materialIdSet) {
            DynamicObject mft = mftMap.get(materialId);
            // A material with no manufacturing info in that org gets one message and is skipped,
            // because the status checks below need that info.
            if (mft == null) {
                DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
                DynamicObject material = materialMap.get(materialId);
                sb.append(String.format(
                        ResManager.loadKDString("替代方案“%2$s”的物料“%3$s”在组织“%1$s”下不存在可用且已审核的物料生产信息。",
                                "ReplacePlanUpdateBomBusiness_04", "mmc-pdm-business"),
                        org.getString("name"), replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
                continue;
            }
            DynamicObject material = mft.getDynamicObject("masterid");
            // Manufacturing info and master material are checked separately, so one material can
            // add two lines. Messages end with CRLF and are collected instead of stopping at the
            // first failure.
            if (!"C".equals(mft.getString("status")) || !"1".equals(mft.getString("enable"))) {
                DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
                sb.append(String.format(
                        ResManager.loadKDString("替代方案“%2$s”的物料“%3$s”在组织“%1$s”下不存在可用且已审核的物料生产信息。",
                                "ReplacePlanUpdateBomBusiness_04", "mmc-pdm-business"),
                        org.getString("name"), replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
            }
            if (!"C".equals(material.getString("status")) || !"1".equals(material.getString("enable"))) {
                sb.append(String.format(
                        ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”不处于可用或审核状态。",
                                "ReplacePlanUpdateBomBusiness_05", "mmc-pdm-business"),
                        replacePlan.getString("number"), material.get("number")));
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * 校验BOM与替代方案数据
     * @param replacePlan
     * @param bom
     * @return
     */
    private String checkBomAndReplacePlan(DynamicObject replacePlan, DynamicObject bom) {
        // Checks run in a fixed order and return the first failure: plan enabled, plan audited,
        // BOM enabled, then the purpose and product rules; an empty string means all passed.
        if (!"1".equals(replacePlan.getString("enable"))) {
            return String.format(ResManager.loadKDString("替代方案“%1$s”不是可用状态。", "ReplacePlanUpdateBomBusiness_07", "mmc-pdm-business"),
                    replacePlan.getString("number"));
        }
        if (!"C".equals(replacePlan.getString("status"))) {
            return String.format(ResManager.loadKDString("替代方案“%1$s”不是已审核状态。", "ReplacePlanUpdateBomBusiness_08", "mmc-pdm-business"),
                    replacePlan.getString("number"));
        }
        if (!"1".equals(bom.getString("enable"))) {
            return String.format(ResManager.loadKDString("BOM“%1$s”不可用。", "ReplacePlanUpdateBomBusiness_09", "mmc-pdm-business"),
                    bom.getString("number"));
        }
        // 生产规则校验
        if ("A".equals(bom.getDynamicObject("type").getString("purpose"))) {
            DynamicObjectCollection repColl = replacePlan.getDynamicObjectCollection("repmaterentry");
            for (DynamicObject rep : repColl) {
                DynamicObject materialMft = rep.getDynamicObject("repmaterial");
                if ("2".equals(materialMft.getDynamicObject("masterid").getString("configproperties"))) {
                    return String.format(ResManager.loadKDString("替代方案[%1$s]下的替代物料[%2$s]是配置件，且BOM[%3$s]的用途为制造，不允许执行替代操作。",
                            "ReplacePlanUpdateBomBusiness_13", "mmc-pdm-business"),
                            replacePlan.getString("number"), materialMft.getDynamicObject("masterid").getString("number"),
                            bom.getString("number"));
                }
            }
        }
        // 产品校验（包括联副产品）
        Set<Long> materialIdSet = new HashSet<>(16);
        // The BOM's header material and all its co-product and by-product materials form the set
        // that a replacement material must not be part of.
        materialIdSet.add(bom.getDynamicObject("materialid").getLong("id"));

        DynamicObjectCollection bomCopEntry = bom.getDynamicObjectCollection("copentry");
        if (!PlatformUtils.isNullCollection(bomCopEntry)) {
            for (DynamicObject entry : bomCopEntry) {
                if (entry.getDynamicObject("copentrymaterialid") == null) {
                    continue;
                }
                materialIdSet.add(entry.getDynamicObject("copentrymaterialid").getLong("id"));
            }
        }

        DynamicObjectCollection repColl = replacePlan.getDynamicObjectCollection("repmaterentry");
        for (DynamicObject rep : repColl) {
            DynamicObject materialMft = rep.getDynamicObject("repmaterial");
            if (materialIdSet.contains(materialMft.getDynamicObject("masterid").getLong("id"))) {
                return String.format(ResManager.loadKDString("替代方案[%1$s]下的替代物料[%2$s]存在于BOM[%3$s]的表头产品或联副产品中，不允许执行替代操作。",
                        "ReplacePlanUpdateBomBusiness_14", "mmc-pdm-business"),
                        replacePlan.getString("number"), materialMft.getDynamicObject("masterid").getString("number"),
                        bom.getString("number"));
            }
        }
        return "";
    }
    
    /**
     * 获取扩展插件
     * @return
     */
    private Object getExtPlugin() {
        // The class name comes from a PDM parameter; an empty value means no configured plugin,
        // and afterAddBomEntry then uses the plugin proxy.
        String extClassPlugin = PdmParamSetHelper.getStringParamValue("ReplacePlanUpdateBomExtPlugin");
        if (!StringUtils.isEmpty(extClassPlugin)) {
            try {
                Object object = Class.forName(extClassPlugin).newInstance();
                // An instance of any other type is discarded and null is returned, so
                // afterAddBomEntry can cast without checking.
                if (!AbstractReplacePlanUpdateBomExtPlugin.class.isInstance(object)) {
                    return null;
                }

                return object;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                log.error(e);
            }
        }
        return null;
    }
}
