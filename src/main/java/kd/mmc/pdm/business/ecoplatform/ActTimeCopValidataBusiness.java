/*
 * Checks whether the implementation time on a change bill's co-product line fits the effective
 * window of the affected BOM co-product entry, and returns every broken rule as one localized
 * text, empty when all pass. The first checkValidData unpacks a change-bill entry into an
 * ActTimeCopBean and hands it to the second, which branches on entry mode and bill status. Audited
 * bills are compared against live entry dates read from pdm_mftbom by getBomCopEntryData; other
 * bills only against dates carried on the bean. getMaterialNumber supplies the material number
 * shown in each message.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 说明:修改实施时间的校验
 * 实施时间是否在的BOM联副产分录生效时间与失效时间范围之内
 */
public class ActTimeCopValidataBusiness {

    /**
     * Lazily created shared instance; the class keeps no other state, so each check works only on
     * its arguments and the rows it reads.
     */
    private static ActTimeCopValidataBusiness business;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ActTimeCopValidataBusiness getInstance() {
        if (business == null) {
            business = new ActTimeCopValidataBusiness();
        }
        return business;
    }

    /**
     * 数据的校验方法
     */
    public String checkValidData(Date actTime,DynamicObject ecoBomCopEntry,String ecoBillNumber,Long ecoBillId,
                                 String billStatus) {
        // A missing entry or a missing implementation time means there is nothing to check, so the
        // result is an empty string rather than an error.
        if (ecoBomCopEntry != null && actTime != null) {
            Long materialId = ecoBomCopEntry.getDynamicObject("copentrymaterialid").getLong("id");
            // Maps entry columns onto the bean in constructor order: copentryvaliddate becomes the
            // valid date, copentryinvaliddate the invalid date, oldcopentryid the before id and
            // newcopentryid the after id.
            ActTimeCopBean bean = new ActTimeCopBean(actTime
                , ecoBomCopEntry.getDate("copentryvaliddate")
                , ecoBomCopEntry.getDate("copentryinvaliddate")
                , ecoBomCopEntry.getLong("oldcopentryid")
                , ecoBomCopEntry.getLong("newcopentryid")
                , ecoBillId
                , ecoBillNumber
                , ecoBomCopEntry.getString("copentrymode")
                , billStatus
                , materialId);
            return checkValidData(bean);
        }
        return "";
    }

    /**
     * 数据的校验方法
     */
    public String checkValidData(ActTimeCopBean bean) {
        // Returns "" when no rule is broken. Otherwise the messages are joined with no separator,
        // so in mode "B" two failures give two sentences in one string.
        String entrymode = bean.getEntryMode();
        if ("C".equals(entrymode)) {//新增不设置实施时间
            return "";
        }
        Set<Long> copEntryIdset = new HashSet(16);
        // Only mode "B" replaces this 0 with the after-entry id, and only an after id that
        // PlatformUtils.isNullLong does not flag is added to the lookup set.
        Long copAfterEntryId = 0L;
        if ("B".equals(bean.getEntryMode())) {// 修改
            copAfterEntryId = bean.getCopEntryAfterId();
            if (!PlatformUtils.isNullLong(copAfterEntryId)) {
                copEntryIdset.add(copAfterEntryId);
            }
        }
        Long copEntryId = bean.getCopEntryId();
        // The before-entry id is added for every mode, so it is always part of the lookup.
        copEntryIdset.add(copEntryId);
        StringBuilder message = new StringBuilder();
        Date actTime = bean.getActtime();
        String ecoBillNumber = bean.getEcoBillNumber();
        Long ecoBillId = bean.getEcoBillId();
        Long materialId = bean.getMaterialId();
        // Used only to render times inside messages. A new formatter is made on each call, so no
        // formatter is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//格式化时间
        if ("C".equalsIgnoreCase(bean.getBillStatus())) {//已审核
            // One query loads the dates for both ids, keyed by entry id. An id with no row gets no
            // key, so the lookups below return null and their checks are skipped.
            Map<Long, Map<String, Object>> bomMap = getBomCopEntryData(copEntryIdset);
            if ("B".equals(entrymode)) {// 修改
                Map<String, Object> entryBomAfter = bomMap.get(copAfterEntryId);
                // After-entry rule: the implementation time may equal the after entry's invalid
                // date but not exceed it. No stored entry or no invalid date means the rule is not
                // applied.
                if (entryBomAfter != null && entryBomAfter.get("entryinvaliddate") != null) {
                    Date bomentryInvaliddate = (Date) entryBomAfter.get("entryinvaliddate");
                    if (actTime.compareTo(bomentryInvaliddate) > 0) {
                        String materialNumber = getMaterialNumber(materialId);
                        message.append(
                            String.format(ResManager.loadKDString(
                                    "工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能大于BOM联副产品分录行的失效时间[%4$s]。",
                                    "ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                                materialNumber, sdf.format(actTime), sdf.format(bomentryInvaliddate)));
                    }
                }
                Map<String, Object> entryBomBefore = bomMap.get(copEntryId);
                if (entryBomBefore != null && entryBomBefore.get("entryvaliddate") != null) {
                    Date bomentryValiddate = (Date) entryBomBefore.get("entryvaliddate");
                    // Uses <= 0, so an implementation time exactly equal to the before entry's
                    // valid date is rejected; it must be strictly later.
                    if (actTime.compareTo(bomentryValiddate) <= 0) {
                        String materialNumber = getMaterialNumber(materialId);
                        message.append(String.format(ResManager.loadKDString("工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能小于等于BOM联副产品分录行的生效时间[%4$s]。",
                                "ActTimeCopValidataBusiness_02", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                            materialNumber, sdf.format(actTime), sdf.format(bomentryValiddate)));
                    }
                }
            } else if ("E".equals(entrymode)) {//停用
                Map<String, Object> entryBom = bomMap.get(copEntryId);
                // With the stored entry gone there are no dates to compare against, so the method
                // reports the id and returns at once, skipping the remaining checks for this mode.
                if (entryBom == null) {
                    String materialNumber = getMaterialNumber(materialId);
                    message.append(String.format(ResManager.loadKDString(
                    				"工程变更单[%1$s]下联副产品编码[%2$s]对应的BOM分录的ID[%3$s]在BOM联副产品分录中已不存在,请检查数据。",
                                    "ActTimeCopValidataBusiness_05", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                            materialNumber, copEntryId));
                    return message.toString();
                }
                //实施时间不能小于等于生效时间
                Date bomentryValiddate = (Date) entryBom.get("entryvaliddate");
                // Same strict lower bound: with a valid time of 10:00:00, an implementation time
                // of 10:00:00 fails and 10:00:01 passes.
                if (actTime.compareTo(bomentryValiddate) <= 0) {
                    String materialNumber = getMaterialNumber(materialId);
                    message.append(String.format(ResManager.loadKDString("工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能小于等于BOM联副产品分录行的生效时间[%4$s]。",
                        "ActTimeCopValidataBusiness_02", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                        materialNumber, sdf.format(actTime), sdf.format(bomentryValiddate)));
                }
                // The result of EcoCopUtils.getAduitEcnBill, called with this id set, this bill id
                // and "B", picks the upper bound. A null or empty result uses the bean's
                // before-change invalid date; any other value uses the stored entry's invalid
                // date.
                String otherEcnBillNo = EcoCopUtils.getAduitEcnBill(copEntryIdset, ecoBillId, "B");
                if (otherEcnBillNo == null || "".equals(otherEcnBillNo)) {// 不涉及修改的其它变更单
                    // 只要实施时间不能大于当前变更单的修改前失效时间
                    Date entryInValidDate = bean.getEcnInValiddate();
                    // Skipped if the bean carries no before-change invalid date.
                    if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
                        String materialNumber = getMaterialNumber(materialId);
                        message.append(String.format(ResManager.loadKDString("工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能大于BOM联副产品分录行修改前失效时间[%4$s]。",
                            "ActTimeCopValidataBusiness_03", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                            materialNumber, sdf.format(actTime), sdf.format(entryInValidDate)));
                    }
                } else {// 存在修改的其它变更单, 实施时间不能大于当前BOM联副产分录行的失效时间
                    // If the stored entry has no invalid date, no upper bound is applied in this
                    // branch.
                    if (entryBom != null && entryBom.get("entryinvaliddate") != null) {
                        Date bomentryInValiddate = (Date) entryBom.get("entryinvaliddate");
                        if (actTime.compareTo(bomentryInValiddate) > 0) {
                            String materialNumber = getMaterialNumber(materialId);
                            message.append(String.format(ResManager.loadKDString(
                                    "工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能大于BOM联副产品分录行的失效时间[%4$s]。",
                                    "ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                                materialNumber, sdf.format(actTime), sdf.format(bomentryInValiddate)));
                        }
                    }
                }
            } else if ("A".equals(entrymode)) {//作废
                // 实施时间≤当前BOM联副产分录行的失效时间+1秒
                Map<String, Object> entryBom = bomMap.get(copEntryId);
                if (entryBom != null && entryBom.get("entryinvaliddate") != null) {
                    Date bomentryInValiddate = (Date) entryBom.get("entryinvaliddate");
                    // The bound is the stored invalid date shifted by PlatformUtils.addSecond(…,
                    // 1). If the shifted bound is 10:00:01, an implementation time of 10:00:01
                    // passes and 10:00:02 fails. The message still prints the unshifted invalid
                    // date.
                    if (actTime.compareTo(PlatformUtils.addSecond(bomentryInValiddate, 1)) > 0) {
                        String materialNumber = getMaterialNumber(materialId);
                        message.append(String.format(ResManager.loadKDString(
                                "工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能大于BOM联副产品分录行的失效时间[%4$s]。",
                                "ActTimeCopValidataBusiness_01", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                            materialNumber, sdf.format(actTime), sdf.format(bomentryInValiddate)));
                    }
                }
            }
        } else {
            // Non-audited bills are checked only against dates on the bean. This upper bound
            // applies to every mode except "C", which returned earlier, and an equal time passes.
            Date entryInValidDate = bean.getEcnInValiddate();
            if (entryInValidDate != null) {
                if (actTime.compareTo(entryInValidDate) > 0) {// 实施时间不能大于当前变更单修改前失效时间
                    String materialNumber = getMaterialNumber(materialId);
                    message.append(String.format(ResManager.loadKDString("工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能大于BOM联副产品分录行修改前失效时间[%4$s]。",
                        "ActTimeCopValidataBusiness_03", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                        materialNumber, sdf.format(actTime), sdf.format(entryInValidDate)));
                }
            }
            // The lower bound applies only to mode "B" and uses < 0, so a time equal to the
            // before-change valid date passes here, unlike the strict check on audited bills.
            if ("B".equals(entrymode)) {
                // 实施时间不能小于当前变更单修改前生效时间
                Date entryValidDate = bean.getEcnValiddate();
                if (entryValidDate != null) {
                    if (actTime.compareTo(entryValidDate) < 0) {
                        String materialNumber = getMaterialNumber(materialId);
                        message.append(String.format(ResManager.loadKDString("工程变更单[%1$s]下联副产品编码[%2$s]的实施时间[%3$s]不能小于BOM联副产品分录行修改前生效时间[%4$s]。",
                            "ActTimeCopValidataBusiness_04", "mmc-pdm-business", new Object[0]), ecoBillNumber,
                            materialNumber, sdf.format(actTime), sdf.format(entryValidDate)));
                    }
                }
            }
        }
        // Audited bills whose mode is not "A", "B" or "E" fall through every branch and return an
        // empty string.
        return message.toString();
    }


    /**
     * Returns "" for null or 0; otherwise reads only the number field of the bd_material record
     * through the cache helper.
     */
    private String getMaterialNumber(Long materialId) {
        if (materialId != null && !materialId.equals(0L)) {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material",
                "number");
            return material.getString("number");
        }
        return "";
    }


    private Map<Long, Map<String, Object>> getBomCopEntryData(Set<Long> copEntryIdSet) {
        // An empty id set returns an empty map without running a query.
        if (copEntryIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        // The class name plus the method name gives the query its own key for the DataSet engine.
        String algoKey = ActTimeCopValidataBusiness.class.getName() + "_getBomCopEntryData";
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(copEntryIdSet.size());
        // A single IN filter on copentry.id fetches only the requested entry lines, not whole
        // BOMs.
        QFilter filter = new QFilter("copentry.id", "in", copEntryIdSet);
        QFilter[] qFilters = new QFilter[]{filter};
        String selectProperties = "copentry.id as entryid,"
            + "copentry.copentryvaliddate entryvaliddate ,"
            + "copentry.copentryinvaliddate entryinvaliddate ";
        // Rows are ordered by BOM header id, and try-with-resources closes the DataSet even if
        // reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_mftbom", selectProperties, qFilters, "id")) {
            while (ds.hasNext()) {
                Row arow = ds.next();
                Long entryId = arow.getLong("entryid");
                Map<String, Object> bomMap = new HashMap(16);
                bomMap.put("entryvaliddate", arow.getDate("entryvaliddate"));
                bomMap.put("entryinvaliddate", arow.getDate("entryinvaliddate"));
                // A repeated entry id replaces the earlier row, so the last row read wins.
                dataMap.put(entryId, bomMap);
            }
        }
        return dataMap;
    }
}
