/*
 * Records field-level change history for engineering change entries as "pdm_ecochangelog"
 * documents. Each public entry point first gets a log head through genEcoLog. That method looks in
 * the caller's map by key, then reuses a saved log found by update object and entry id, or builds
 * a new head with a fresh id, and finally passes the log to the caller's list. Every detected
 * change then appends a row to "entryentity" holding the field number, display name, old and new
 * values rendered as text by getStringValue, and a remark usually built by getLogRemark. Nothing
 * here saves, so the caller keeps the map and list for one batch and must persist the list itself.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;

public class AddEcoLogUtils {

    /**
     * Gets the log even when neither value changed, so the entry's log still lands in the caller's
     * list. New values come from the entry itself. The act time field is copacttime for co-product
     * entries and acttime otherwise, while estimate status is always read from "estimatestatus".
     */
    public static void addEcoLogByActtime(DynamicObject ecoChangeEntry, DynamicObject ecoBill, DynamicObject ecoPentry,
                                          Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList,
                                          String logremark, Date oldActTime, String oldEstimatestatus) {
        DynamicObject ecoLog = genEcoLog(ecoChangeEntry, ecoBill, ecoPentry, ecoRecordLogMap, ecoRecordLogList);
        Date newActTime = getNewActtime(ecoChangeEntry);
        String newEstimatestatus = getNewEstimateStatus(ecoChangeEntry);

        // A row is added only when PlatformUtils reports the dates as different. Dates are written
        // as "yyyy-MM-dd HH:mm:ss".
        if (PlatformUtils.isDiffDate(oldActTime, newActTime)) {
            String fieldNumber = getActtimeFieldNumber(ecoChangeEntry);
            String fieldName = getFieldName(ecoChangeEntry, fieldNumber);
            genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                    getStringValue(oldActTime),
                    getStringValue(newActTime),
                    logremark);
        }
        if (PlatformUtils.isDiffString(oldEstimatestatus, newEstimatestatus)) {
            String fieldNumber = getEstimateStatusFieldNumber(ecoChangeEntry);
            String fieldName = getFieldName(ecoChangeEntry, fieldNumber);
            // Status codes are turned into their display labels before they are stored, so the log
            // shows words rather than codes. Null or unknown codes show as the not-evaluated
            // label.
            genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                    getStringValue(getEstimateStatusValueName(oldEstimatestatus)),
                    getStringValue(getEstimateStatusValueName(newEstimatestatus)),
                    logremark);
        }

    }

    /**
     * Compares the fixed set of tracked fields plus the eco type. If nothing differs it returns
     * before touching the map or list, so no log is created or loaded.
     */
    public static void addEcoLog(DynamicObject oldEcoChangeEntry, DynamicObject newEcoChangeEntry, DynamicObject ecoBill, DynamicObject ecoPentry,
                                 Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList, String logremark,
                                 DynamicObject oldEcoType, DynamicObject newEcoType,
                                 Map<String, Object> newValueMap) {
        boolean isEcoTypeDiff = EcoCommonHelper.isDifferent(oldEcoType, newEcoType);
        Map<String, String> diffFieldMap = getDiffField(oldEcoChangeEntry, newEcoChangeEntry, newValueMap);
        if (diffFieldMap.isEmpty() && !isEcoTypeDiff) {
            return;
        }
        // The log key and any new log head are derived from the old entry, not the new one.
        DynamicObject ecoLog = genEcoLog(oldEcoChangeEntry, ecoBill, ecoPentry, ecoRecordLogMap, ecoRecordLogList);
        for (Map.Entry<String, String> fieldMap : diffFieldMap.entrySet()) {
            String fieldNumber = fieldMap.getKey();
            String fieldName = fieldMap.getValue();
            Object oldValue = oldEcoChangeEntry.get(fieldNumber);

            // A value in newValueMap, if present, overrides the new entry's own value. This is the
            // same rule getDiffField used to decide that the field differs.
            Object newValue = getNewValue(newEcoChangeEntry, newValueMap, fieldNumber);

            // Estimate status values become labels. tranqty is rescaled to the new entry's unit:
            // for example, 2.345 with unit precision 2 and precisionaccount "1" is written as
            // "2.35". The cast expects tranqty to hold a BigDecimal or null.
            if (isEstimateStatusField(fieldNumber)) {
                oldValue = getEstimateStatusValueName(oldValue);
                newValue = getEstimateStatusValueName(newValue);
            } else if (isTransqtyField(fieldNumber)) {
                oldValue = formatBigdecimal((BigDecimal) oldValue, newEcoChangeEntry);
                newValue = formatBigdecimal((BigDecimal) newValue, newEcoChangeEntry);
            }
            genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                    getStringValue(oldValue),
                    getStringValue(newValue),
                    logremark);
        }
        // The eco type's label is read from the parent entry's metadata, because the eco type is
        // not a property of the change entry. Its value is shown as name, else number, else
        // primary key.
        if (isEcoTypeDiff) {
            String fieldNumer = "ecotype";
            String fieldName = getFieldName(ecoPentry, fieldNumer);
            genEcoLogEntry(ecoLog, fieldNumer, fieldName,
                    getStringValue(oldEcoType),
                    getStringValue(newEcoType),
                    logremark);
        }
    }

    /**
     * Adds one row with no comparison at all. The caller decides that the value changed and
     * supplies the display name.
     */
    public static void addEcoLogByField(DynamicObject ecoBomEntry, Object oldValue, Object newValue, String fieldNumber, String fieldName,
                                        DynamicObject ecoBill, DynamicObject ecoPentry,
                                        Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList,
                                        String logremark) {
        DynamicObject ecoLog = genEcoLog(ecoBomEntry, ecoBill, ecoPentry, ecoRecordLogMap, ecoRecordLogList);
        genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                getStringValue(oldValue),
                getStringValue(newValue), logremark);

    }


    /**
     * Works from an evaluation result row instead of a change entry. Passing null to the helpers
     * makes the field numbers fall back to acttime and estimatestatus and makes the display names
     * come from fixed resource strings.
     */
    public static void addEcoLogByEstimate(DynamicObject result,
                                           Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList,
                                           String logremark, Date oldActTime, String oldEstimatestatus,
                                           Date newActTime, String newEstimatestatus) {
        DynamicObject ecoLog = genEcoLog(result, ecoRecordLogMap, ecoRecordLogList);

        if (PlatformUtils.isDiffDate(oldActTime, newActTime)) {
            String fieldNumber = getActtimeFieldNumber(null);
            String fieldName = getFieldName(null, fieldNumber);
            genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                    getStringValue(oldActTime),
                    getStringValue(newActTime),
                    logremark);
        }
        if (PlatformUtils.isDiffString(oldEstimatestatus, newEstimatestatus)) {
            String fieldNumber = getEstimateStatusFieldNumber(null);
            String fieldName = getFieldName(null, fieldNumber);
            genEcoLogEntry(ecoLog, fieldNumber, fieldName,
                    getStringValue(getEstimateStatusValueName(oldEstimatestatus)),
                    getStringValue(getEstimateStatusValueName(newEstimatestatus)),
                    logremark);
        }

    }

    /**
     * 获取工程变更日志（缓存中没有时查询已有日志或新建）
     */
    private static DynamicObject genEcoLog(DynamicObject ecoChangeEntry, DynamicObject ecoBill, DynamicObject ecoPentry,
                                           Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList) {
        // The key joins the update object and the entry id, e.g. "A_1001" for a BOM entry with
        // entryid 1001. Because of the cache, several changes to one entry in a batch all go into
        // the same log object instead of loading or creating it again.
        String cacheKeys = genKeys(ecoChangeEntry);
        DynamicObject ecoLog = ecoRecordLogMap.get(cacheKeys);
        if (ecoLog == null) {
            Long ecoLogId = getEcoChangeLogId(ecoChangeEntry);
            // A result of 0 means no saved log exists for this update object and entry, so a new
            // head is built.
            if (ecoLogId == null || ecoLogId.equals(0L)) {
                ecoLog = newEcoLog(ecoChangeEntry, ecoBill, ecoPentry);
            } else {
                // Loads the full saved log so that new rows are appended after its existing
                // history rows.
                ecoLog = BusinessDataServiceHelper.loadSingle(ecoLogId, "pdm_ecochangelog");
            }
            ecoRecordLogMap.put(cacheKeys, ecoLog);
        }
        PlatformUtils.addList(ecoRecordLogList, ecoLog);
        return ecoLog;
    }

    private static DynamicObject genEcoLog(DynamicObject result,
                                           Map<String, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList) {
        // The key here is only the entry id, e.g. "1001", while the other overload uses "A_1001".
        // The two overloads therefore never hit each other's cached logs for the same row.
        String cacheKeys = genKeysByResult(result);
        DynamicObject ecoLog = ecoRecordLogMap.get(cacheKeys);
        if (ecoLog == null) {
            // The saved-log lookup is fixed to update object "A", matching the "A" that
            // newEcoLogByResult writes.
            Long ecoLogId = getEcoChangeLogId("A", result.getLong("ecobomentryid"));
            if (ecoLogId == null || ecoLogId.equals(0L)) {
                ecoLog = newEcoLogByResult(result);
            } else {
                ecoLog = BusinessDataServiceHelper.loadSingle(ecoLogId, "pdm_ecochangelog");
            }
            ecoRecordLogMap.put(cacheKeys, ecoLog);
        }
        PlatformUtils.addList(ecoRecordLogList, ecoLog);
        return ecoLog;
    }


    /**
     * 需要比较并记录变更的字段
     */
    private static Set<String> getInCludeFieldSet() {
        // Only these fields are compared by getDiffField; any other field change goes unlogged.
        // The cop-prefixed fields belong to co-product entries.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("tranqty");
        fieldSet.add("transtartdate");
        fieldSet.add("entryvaliddate");
        fieldSet.add("entryinvaliddate");
        fieldSet.add("acttime");
        fieldSet.add("entryrefno");
        fieldSet.add("estimatestatus");
        fieldSet.add("groupkey");
        fieldSet.add("refkey");
        fieldSet.add("iscanestimate");
        fieldSet.add("continuouspoint");
        fieldSet.add("entrygroupno");

        fieldSet.add("copentryvaliddate");
        fieldSet.add("copentryinvaliddate");
        fieldSet.add("copacttime");
        return fieldSet;
    }

    private static Map<String, String> getDiffField(DynamicObject oldEcoChangeEntry, DynamicObject newEcoChangeEntry,
                                                    Map<String, Object> newValueMap) {
        Map<String, String> diffMap = new HashMap<>(16);
        Set<String> unIncludeFieldSet = getInCludeFieldSet();

        for (String fieldNumber : unIncludeFieldSet) {
            // A field is compared only if it exists on both entries, so entry types lacking a
            // field simply skip it.
            if (oldEcoChangeEntry.containsProperty(fieldNumber) && newEcoChangeEntry.containsProperty(fieldNumber)) {
                Object oldValue = oldEcoChangeEntry.get(fieldNumber);
                Object newValue = getNewValue(newEcoChangeEntry, newValueMap, fieldNumber);
                if (EcoCommonHelper.isDifferent(oldValue, newValue)) {
                    // The map value is the field's display name, taken from the old entry's
                    // metadata.
                    diffMap.put(fieldNumber, getFieldName(oldEcoChangeEntry, fieldNumber));
                }
            }
        }
        return diffMap;
    }

    private static Object getNewValue(DynamicObject newEcoChangeEntry, Map<String, Object> newValueMap, String fieldNumber) {
        // containsKey is used so that an explicit null in the map still overrides the entry's
        // current value.
        if (newValueMap != null && newValueMap.containsKey(fieldNumber)) {
            return newValueMap.get(fieldNumber);
        } else {
            return newEcoChangeEntry.get(fieldNumber);
        }
    }

    private static DynamicObject newEcoLog(DynamicObject ecoChangeEntry, DynamicObject ecoBill, DynamicObject ecoPentry) {
        // Copies the bill's id, org, bill number (into both number and billno) and name onto a
        // fresh head.
        DynamicObject ecoLog = buildEcoLogHead();
        ecoLog.set("bomecoid", ecoBill.getLong("id"));
        ecoLog.set("org", ecoBill.getDynamicObject("org"));
        ecoLog.set("number", ecoBill.getString("billno"));
        ecoLog.set("billno", ecoBill.getString("billno"));
        ecoLog.set("name", ecoBill.getString("name"));

        // Change type "A" marks a BOM change and fills pentrybom. Any other type fills pentryroute
        // instead, and getEcoBomId makes the same choice between ecobomid and ecorouteid.
        if (isBomChange(ecoBill)) {
            ecoLog.set("pentrybom", ecoPentry.getDynamicObject("pentrybom"));
        } else {
            ecoLog.set("pentryroute", ecoPentry.getDynamicObject("pentryroute"));
        }
        ecoLog.set("proentrymaterialid", ecoPentry.getDynamicObject("proentrymaterialid"));
        ecoLog.set("pentryid", ecoPentry.getPkValue());
        ecoLog.set("ecobomid", getEcoBomId(ecoBill, ecoPentry));
        ecoLog.set("ecobomentryid", getEcoChangeEntryId(ecoChangeEntry));

        ecoLog.set("changetype", ecoBill.getString("changetype"));
        ecoLog.set("entrymode", getEntryMode(ecoChangeEntry));
        ecoLog.set("entryseq", ecoChangeEntry.get("entryseq"));

        String updateObj = getUpdateObj(ecoChangeEntry);
        ecoLog.set("updateobject", updateObj);

        // The update object decides which identifying fields are copied: A copies material and
        // feature type, B copies the co-product material, and C copies the operation, operation
        // number and parent.
        if ("A".equals(updateObj)) {
            ecoLog.set("entrymaterialid", ecoChangeEntry.get("entrymaterial"));
            ecoLog.set("featuretype", ecoChangeEntry.get("featuretype"));
        } else if ("B".equals(updateObj)) {
            ecoLog.set("copentrymaterialid", ecoChangeEntry.get("copentrymaterialid"));
        } else if ("C".equals(updateObj)) {
            ecoLog.set("operation", ecoChangeEntry.get("operation"));
            ecoLog.set("operationno", ecoChangeEntry.get("operationno"));
            ecoLog.set("opparent", ecoChangeEntry.get("parent"));
        }

        return ecoLog;
    }

    private static DynamicObject buildEcoLogHead() {
        // The id is generated up front so the head has its key before it is ever saved. Creator
        // and modifier share one user id and one timestamp.
        DynamicObject ecoLog = BusinessDataServiceHelper.newDynamicObject("pdm_ecochangelog");
        Long ecoLogId = ORM.create().genLongId("pdm_ecochangelog");
        ecoLog.set("status", "C");
        ecoLog.set("enable", "1");
        long currentUserId = getCurrentUserId();
        Date date = new Date();
        ecoLog.set("creator", currentUserId);
        ecoLog.set("createtime", date);
        ecoLog.set("modifier", currentUserId);
        ecoLog.set("modifytime", date);
        ecoLog.set("id", ecoLogId);
        return ecoLog;
    }

    /**
     * Maps evaluation-result columns onto a log head. It always marks change type and update
     * object "A", leaves the name empty, and uses supplyentryid for both bomecoid and pentryid.
     */
    public static DynamicObject newEcoLogByResult(DynamicObject result) {
        DynamicObject ecoLog = buildEcoLogHead();
        ecoLog.set("bomecoid", result.getLong("supplyentryid"));
        ecoLog.set("org", result.get("supplyorg"));
        ecoLog.set("number", result.get("supplybillno"));
        ecoLog.set("billno", result.get("supplybillno"));
        ecoLog.set("name", "");
        ecoLog.set("pentrybom", result.get("bomid"));
        ecoLog.set("pentryid", result.getLong("supplyentryid"));
        ecoLog.set("ecobomid", result.get("ecobomid"));
        ecoLog.set("ecobomentryid", result.get("ecobomentryid"));
        ecoLog.set("changetype", "A");
        ecoLog.set("entrymode", result.get("entrymode"));
        ecoLog.set("entryseq", result.get("supplyseq"));
        ecoLog.set("updateobject", "A");
        ecoLog.set("entrymaterialid", result.get("material"));
        ecoLog.set("featuretype", result.get("featuretype"));
        return ecoLog;
    }


    /**
     * 获取字段名称
     */
    private static String getFieldName(DynamicObject ecoChangeEntry, String fieldNumber) {
        // With an entry, the property's localized display name is used. Without one, fixed labels
        // cover the estimate-status and act-time fields. Every other case falls back to the field
        // number itself.
        if (ecoChangeEntry != null) {
            IDataEntityProperty dataEntityProperties = ecoChangeEntry.getDataEntityType().getProperties().get(fieldNumber);
            if (dataEntityProperties != null) {
                return dataEntityProperties.getDisplayName().getLocaleValue();
            }
        } else {
            if (isEstimateStatusField(fieldNumber)) {
                return ResManager.loadKDString("评估状态", "AddEcoLogUtils_14", "mmc-pdm-business");
            } else if (isActtimeField(fieldNumber)) {
                return ResManager.loadKDString("实施时间", "AddEcoLogUtils_15", "mmc-pdm-business");
            }
        }
        return fieldNumber;
    }

    public static String getStringValue(Object obj) {
        // A new formatter is built on each call rather than shared.
        if (obj instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format((Date) obj);
        } else if (obj instanceof Boolean) {
            return ((Boolean) obj) ? getBooleanYes() : getBooleanNo();
        } else if (obj instanceof DynamicObject) {
            // A referenced object is shown by name, else number, else primary key, so the log
            // always has some readable text.
            DynamicObject dy = (DynamicObject) obj;
            String dyname = dy.getString("name");
            if (StringUtils.isEmpty(dyname)) {
                dyname = dy.getString("number");
            }
            if (StringUtils.isEmpty(dyname)) {
                dyname = dy.getPkValue().toString();
            }
            return dyname;
        } else if (obj instanceof BigDecimal) {
            // Any zero, such as 0.000, prints as "0". Other values keep their scale, so 1.50 stays
            // "1.50".
            return ((BigDecimal) obj).compareTo(BigDecimal.ZERO) == 0 ? "0" : obj.toString();
        } else {
            return obj == null ? "" : obj.toString();
        }
    }

    private static DynamicObject genEcoLogEntry(DynamicObject ecoLog, String fieldNumber, String fieldName,
                                                String oldValue, String newValue, String remark) {
        // Each call appends a new row. Seq is the collection size after the add, so rows are
        // numbered from 1: the first row gets 1 and the next gets 2.
        DynamicObjectCollection coll = ecoLog.getDynamicObjectCollection("entryentity");
        DynamicObject logEntry = coll.addNew();
        logEntry.set("changedate", new Date());
        logEntry.set("changeuser", getCurrentUserId());
        logEntry.set("entryremark", remark);
        logEntry.set("fieldname", fieldName);
        logEntry.set("fieldnumber", fieldNumber);
        logEntry.set("oldvalue", oldValue);
        logEntry.set("newvalue", newValue);
        logEntry.set("seq", coll.size());
        // 修改主表审计
        ecoLog.set("modifier", logEntry.get("changeuser"));
        ecoLog.set("modifytime", logEntry.get("changedate"));
        return logEntry;
    }


    private static Long getCurrentUserId() {
        return UserServiceHelper.getCurrentUserId();
    }

    public static String getDetialDesc() {
        return ResManager.loadKDString("详情", "AddEcoLogUtils_1", "mmc-pdm-business");
    }

    public static String getBooleanYes() {
        return ResManager.loadKDString("是", "AddEcoLogUtils_9", "mmc-pdm-business");
    }

    public static String getBooleanNo() {
        return ResManager.loadKDString("否", "AddEcoLogUtils_10", "mmc-pdm-business");
    }


    private static boolean isBomChange(DynamicObject ecnBill) {
        return "A".equals(ecnBill.getString("changetype"));
    }

    private static Long getEcoBomId(DynamicObject ecnBill, DynamicObject ecoPentry) {
        if (isBomChange(ecnBill)) {
            return ecoPentry.getLong("ecobomid");
        }
        return ecoPentry.getLong("ecorouteid");
    }

    private static String getEntityName(DynamicObject ecoChangeEntry) {
        // A null entry gives an empty name, which makes isCop false and getUpdateObj return "A".
        return ecoChangeEntry == null ? "" : ecoChangeEntry.getDynamicObjectType().getName();
    }

    public static boolean isCop(DynamicObject ecoChangeEntry) {
        return "pdm_ecobomcopentry_f7".equals(getEntityName(ecoChangeEntry));
    }

    /**
     * 获取更新对象
     */
    private static String getUpdateObj(DynamicObject ecoChangeEntry) {
        // Co-product entries map to "B" and route entries to "C". Everything else, including null,
        // maps to "A", the BOM entry case.
        String entityName = getEntityName(ecoChangeEntry);
        if ("pdm_ecobomcopentry_f7".equals(entityName)) {
            return "B";
        } else if ("pdm_ecoroute_entryf7".equals(entityName)) {
            return "C";
        }
        return "A";
    }

    /**
     * 获取新的实施时间
     */
    private static Date getNewActtime(DynamicObject ecoChangeEntry) {
        return ecoChangeEntry.getDate(getActtimeFieldNumber(ecoChangeEntry));
    }

    /**
     * 获取实施时间的字段编号
     */
    private static String getActtimeFieldNumber(DynamicObject ecoChangeEntry) {
        // A null entry counts as not co-product, so the callers that pass null get "acttime".
        return isCop(ecoChangeEntry) ? "copacttime" : "acttime";
    }

    /**
     * 获取评估状态的字段编号
     */
    private static String getEstimateStatusFieldNumber(DynamicObject ecoChangeEntry) {
        // The entry argument is ignored, so every caller, including those passing null, gets
        // "estimatestatus".
        return "estimatestatus";
    }

    public static boolean isEstimateStatusField(String fieldNumber) {
        return "estimatestatus".equalsIgnoreCase(fieldNumber) || "copestimatestatus".equalsIgnoreCase(fieldNumber);
    }

    public static boolean isTransqtyField(String fieldNumber) {
        return "tranqty".equalsIgnoreCase(fieldNumber);
    }

    public static boolean isActtimeField(String fieldNumber) {
        return "acttime".equalsIgnoreCase(fieldNumber) || "copacttime".equalsIgnoreCase(fieldNumber);
    }

    /**
     * 获取明细变更方式
     */
    private static String getEntryMode(DynamicObject ecoChangeEntry) {
        if (isCop(ecoChangeEntry)) {
            return ecoChangeEntry.getString("copentrymode");
        }
        return ecoChangeEntry.getString("entrymode");
    }

    /**
     * 获取新的评估状态
     */
    private static String getNewEstimateStatus(DynamicObject ecoChangeEntry) {
        return ecoChangeEntry.getString(getEstimateStatusFieldNumber(ecoChangeEntry));
    }

    /**
     * 获取新的变更说明
     */
    public static String getNewEsRemark(DynamicObject ecoChangeEntry) {
        return ecoChangeEntry.getString("esremark");
    }

    private static Long getEcoChangeEntryId(DynamicObject ecoChangeEntry) {
        return ecoChangeEntry.getLong("entryid");
    }

    public static String getLogRemark(String fromType, Set<Long> ecoBomEntryIdSet, DynamicObject updateDy, String otherRemark) {
        // The remark says "own" when the updated row's entryid is in the given set and "related
        // data" otherwise.
        boolean isRefRow = ecoBomEntryIdSet.contains(updateDy.getLong("entryid"));
        String refrows = ResManager.loadKDString("自身的", "AddEcoLogUtils_2", "mmc-pdm-business");
        if (!isRefRow) {
            refrows = ResManager.loadKDString("关联数据的", "AddEcoLogUtils_3", "mmc-pdm-business");
        }
        String remark = "";
        // Each known fromType gets its own sentence with that wording inserted. An unknown
        // fromType gets a generic sentence that omits it.
        if ("estimatecompute".equals(fromType)) {
            remark = String.format(ResManager.loadKDString("工程变更评估运算完毕后更新%1$s实施时间及评估状态。", "AddEcoLogUtils_4", "mmc-pdm-business"), refrows);
        } else if ("handEstimateEnd".equals(fromType)) {
            remark = String.format(ResManager.loadKDString("手工评估完毕后更新%1$s实施时间及评估状态。", "AddEcoLogUtils_5", "mmc-pdm-business"), refrows);
        } else if ("auditecn".equals(fromType)) {
            remark = String.format(ResManager.loadKDString("工程变更单审核后更新%1$s实施时间及评估状态。", "AddEcoLogUtils_6", "mmc-pdm-business"), refrows);
        } else if ("updatebom".equals(fromType)) { // 更新bom操作起的日志
            remark = String.format(ResManager.loadKDString("工程变更控制平台-实施调整后更新%1$s实施时间及评估状态。", "AddEcoLogUtils_7", "mmc-pdm-business"), refrows);
        } else {
            remark = ResManager.loadKDString("其他:更新实施时间及评估状态。", "AddEcoLogUtils_8", "mmc-pdm-business");
        }
        // A non-empty extra remark is appended after one space.
        return StringUtils.isEmpty(otherRemark) ? remark : (remark + " " + otherRemark);
    }

    public static String getLogRemark(String fromType, Set<Long> ecoBomEntryIdSet, DynamicObject updateDy) {
        return getLogRemark(fromType, ecoBomEntryIdSet, updateDy, "");
    }


    private static Long getEcoChangeLogId(DynamicObject ecoChangeEntry) {
        String updateObj = getUpdateObj(ecoChangeEntry);
        Long ecoChangeEntryId = getEcoChangeEntryId(ecoChangeEntry);
        return getEcoChangeLogId(updateObj, ecoChangeEntryId);
    }

    private static String genKeys(DynamicObject ecoChangeEntry) {
        String updateObj = getUpdateObj(ecoChangeEntry);
        Long ecoChangeEntryId = getEcoChangeEntryId(ecoChangeEntry);
        // An entry without an entryid would give a key ending in "null".
        return updateObj + "_" + ecoChangeEntryId;
    }

    private static String genKeysByResult(DynamicObject result) {
        return result.getString("ecobomentryid");
    }

    /**
     * Filters on both the update object and the entry id. When no row matches it returns 0L
     * instead of null, and callers check for both.
     */
    private static Long getEcoChangeLogId(String updateObject, Long ecoChangeEntryId) {
        QFilter qfilter = new QFilter("updateobject", "=", updateObject);
        qfilter = qfilter.and(new QFilter("ecobomentryid", "=", ecoChangeEntryId));
        DynamicObject log = QueryServiceHelper.queryOne("pdm_ecochangelog", "id", new QFilter[]{qfilter});
        return log == null ? 0L : log.getLong("id");
    }


    // 评估状态：A 未评估，B 评估中，C 评估完成
    private static String getEstimateStatusValueName(Object value) {
        // Any value other than "B" or "C", null included, gets the not-evaluated label.
        if ("B".equals(value)) {
            return ResManager.loadKDString("评估中", "AddEcoLogUtils_11", "mmc-pdm-business");
        } else if ("C".equals(value)) {
            return ResManager.loadKDString("评估完成", "AddEcoLogUtils_12", "mmc-pdm-business");
        } else {
            return ResManager.loadKDString("未评估", "AddEcoLogUtils_13", "mmc-pdm-business");
        }
    }


    private static String formatBigdecimal(BigDecimal tranqty, DynamicObject ecoBomEntry) {
        // Without a unit the raw value is kept. With a unit, the value is set to the unit's
        // precision using the rounding mode from getRoundType.
        DynamicObject unit = ecoBomEntry.getDynamicObject("entryunit");
        if (unit != null) {
            return tranqty.setScale(unit.getInt("precision"), getRoundType(unit)).toString();
        }
        return tranqty.toString();
    }

    // 精度处理方式映射为BigDecimal舍入模式：1 -> ROUND_HALF_UP，2 -> ROUND_DOWN，3及其他 -> ROUND_UP
    public static int getRoundType(DynamicObject unit) {
        String precisionAccount = unit.getString("precisionaccount");
        // The result is one of BigDecimal's legacy int rounding constants, which is the form
        // setScale(int, int) accepts.
        int roundType = BigDecimal.ROUND_UP;
        switch (precisionAccount) {
            case "1":
                roundType = BigDecimal.ROUND_HALF_UP;
                break;
            case "2":
                roundType = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                roundType = BigDecimal.ROUND_UP;
                break;
            default:
                break;
        }
        return roundType;
    }
}
