/*
 * Checks an engineering change entry's implementation time (actTime) against the validity window
 * of the BOM entries it touches. It returns every violation as one localized message, or an empty
 * string when nothing fails. The entry-based checkValidData overload copies fields from an ECO BOM
 * entry row into an ActTimeBean and hands it to the bean overload. When the bill status is C, the
 * bean overload loads the current dates and entry type of the referenced pdm_mftbom entries
 * through getBomEntryData and checks against those. For any other status it checks against the
 * pre-change dates carried in the bean. getMaterialNumber supplies the component number shown in
 * each message.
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
 * 实施时间，版本主数据，BOM时间校验
 */
public class ActTimeValidataBusiness {
    /**
     * Created lazily by getInstance; the class has no instance fields, so every caller can share
     * this one object.
     */
    private static ActTimeValidataBusiness business;

    public static ActTimeValidataBusiness getInstance() {
        if (business == null) {
            business = new ActTimeValidataBusiness();
        }
        return business;
    }

    /**
     * Returns an empty string when either the entry or actTime is null, so no check or query runs
     * for incomplete rows.
     */
    public String checkValidData(Date actTime, DynamicObject ecoBomEntry, String ecoBillNumber,
        Long ecoBillId, String billStatus) {
        if (ecoBomEntry == null || actTime == null) {
            return "";
        }
        String entrymode = ecoBomEntry.getString("entrymode");
        if ("B".equals(entrymode)) {
        }
        // The component id comes from entrymaterial when it is set, otherwise from featuretype,
        // otherwise it stays 0. getMaterialNumber then prints an empty component number.
        Long materialId = 0L;
        if (ecoBomEntry.getDynamicObject("entrymaterial") != null) {
            materialId = ecoBomEntry.getDynamicObject("entrymaterial").getLong("id");
        } else if(ecoBomEntry.getDynamicObject("featuretype") != null){
            materialId = ecoBomEntry.getDynamicObject("featuretype").getLong("id");
        }
        // Packs the entry's dates, both BOM entry ids, the bill number and id, the entry mode, the
        // status and the resolved component id into the bean that the overload below reads.
        ActTimeBean bean = new ActTimeBean(actTime,
            ecoBomEntry.getDate("entryvaliddate"),
            ecoBomEntry.getDate("entryinvaliddate"),
            ecoBomEntry.getLong("entrybomentryid"),
            ecoBomEntry.getLong("bomentry"), ecoBillId, ecoBillNumber,
            ecoBomEntry.getString("entrymode"), billStatus, materialId);
        return checkValidData(bean);
    }

    /**
     * 通过工程变更单，分录行数据校验
     * 
     * @param bean
     *            实施时间校验数据
     * @return 校验提示信息，无问题时为空串
     */
    public String checkValidData(ActTimeBean bean) {
        String entrymode = bean.getEntryMode();
        if ("C".equals(entrymode)) {
            // 不需要校验，直接返回
            return "";
        }
        // Collects the BOM entry ids to load. The primary id is always added. In mode B the
        // after-change id is also added, unless PlatformUtils.isNullLong reports it empty. The
        // same set is later passed to EcoUtils.getAduitEcnBill in mode E.
        Set<Long> bomentryIdset = new HashSet<>(16);
        Long bomAfterEntryId = 0L;
        if ("B".equals(bean.getEntryMode())) {
            bomAfterEntryId = bean.getMftBomEntryAfterId();
            if (!PlatformUtils.isNullLong(bomAfterEntryId)) {
                bomentryIdset.add(bomAfterEntryId);
            }
        }
        Long bomentryId = bean.getMftBomEntryId();
        bomentryIdset.add(bomentryId);
        StringBuilder message = new StringBuilder();
        Date actTime = bean.getActtime();
        String ecoBillNumber = bean.getEcoBillNumber();
        Long ecoBillId = bean.getEcoBillId();
        Long materialId = bean.getMaterialId();
        // One formatter serves every message built in this call. It prints both actTime and the
        // limit date in the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The status is compared case-insensitively, so both c and C qualify. Any other status,
        // including null, takes the last branch, which reads only the bean's pre-change dates and
        // runs no query.
        if ("C".equalsIgnoreCase(bean.getBillStatus())) {
            Map<Long, Map<String, Object>> bomMap = getBomEntryData(bomentryIdset);
            if ("B".equals(entrymode)) {
                // 实施时间不能大于BOM分录行（变更后）的失效时间，不能小于等于BOM分录行（变更前）的生效时间
                Map<String, Object> entryBomAfter = bomMap.get(bomAfterEntryId);
                // A missing row or an open-ended invalid date skips this rule. Example: actTime
                // 10:00:01 against invalid date 10:00:00 compares greater and appends message 01.
                // actTime 10:00:00 passes.
                if (!(entryBomAfter == null || entryBomAfter.get("entryinvaliddate") == null)) {
                    Date bomentryInvaliddate = (Date)entryBomAfter.get("entryinvaliddate");
                    if (actTime.compareTo(bomentryInvaliddate) > 0) {
                        // The number is taken from the feature type entity when the BOM row's
                        // entrytype is B, and from bd_material otherwise.
                        String materialNumber = getMaterialNumber(materialId,
                            (String)entryBomAfter.get("entrytype"));
                        message.append(String.format(
                            ResManager.loadKDString(
                                "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能大于BOM分录行的失效时间“%4$s”。",
                                "ActTimeValidataBusiness_01", "mmc-pdm-business", new Object[0]),
                            ecoBillNumber, materialNumber, sdf.format(actTime),
                            sdf.format(bomentryInvaliddate)));
                    }
                }
                // This rule applies to the primary (before-change) row and rejects equality as
                // well, so actTime must fall strictly after that row's valid date. If the
                // after-change id was empty, the lookup at bomAfterEntryId finds nothing and only
                // this rule can fire.
                Map<String, Object> entryBomBefore = bomMap.get(bomentryId);
                if (!(entryBomBefore == null
                    || entryBomBefore.get("entryvaliddate") == null)) {
                    Date bomentryValiddate = (Date)entryBomBefore.get("entryvaliddate");
                    if (actTime.compareTo(bomentryValiddate) <= 0) {
                        String materialNumber = getMaterialNumber(materialId,
                            (String)entryBomBefore.get("entrytype"));
                        message.append(String.format(
                            ResManager.loadKDString(
                                "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能小于等于BOM分录行的生效时间“%4$s”。",
                                "ActTimeValidataBusiness_02", "mmc-pdm-business", new Object[0]),
                            ecoBillNumber, materialNumber, sdf.format(actTime),
                            sdf.format(bomentryValiddate)));
                    }
                }
            } else if ("E".equals(entrymode)) {
                Map<String, Object> entryBom = bomMap.get(bomentryId);
                // Returns at once with only message 05, because every later rule in mode E reads
                // this row. At this point no other text has been appended yet.
                if (entryBom == null) {// 若entryBom为null则提示
                    String materialNumber = getMaterialNumber(materialId, "A");
                    message.append(String.format(
                        ResManager.loadKDString(
                            "工程变更单“%1$s”下组件“%2$s”对应的BOM分录的ID“%3$s”在BOM中已不存在,请检查数据。",
                            "ActTimeValidataBusiness_05", "mmc-pdm-business", new Object[0]),
                        ecoBillNumber, materialNumber, bomentryId));
                    return message.toString();
                }
                Date bomentryValiddate = (Date)entryBom.get("entryvaliddate");
                // As in mode B, actTime equal to the valid date already fails. actTime must be at
                // least one instant after it.
                if (actTime.compareTo(bomentryValiddate) <= 0) {
                    String materialNumber = getMaterialNumber(materialId,
                        (String)entryBom.get("entrytype"));
                    message.append(String.format(
                        ResManager.loadKDString(
                            "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能小于等于BOM分录行的生效时间“%4$s”。",
                            "ActTimeValidataBusiness_02", "mmc-pdm-business", new Object[0]),
                        ecoBillNumber, materialNumber, sdf.format(actTime),
                        sdf.format(bomentryValiddate)));
                }
                // Looks up another bill number through EcoUtils.getAduitEcnBill, passing the
                // collected ids, this bill's id and the code B. The result chooses the upper
                // bound. If the result is null or empty, the bean's pre-change invalid date is
                // used. Otherwise the BOM row's current invalid date is used.
                String otherEcnBillNo = EcoUtils.getAduitEcnBill(bomentryIdset, ecoBillId,
                    "B");
                if (otherEcnBillNo == null || "".equals(otherEcnBillNo)) {
                    // 若没有其他ECN单
                    Date entryInValidDate = bean.getEcnInValiddate();// 修改前失效时间
                    // An open-ended pre-change invalid date skips this rule, as in the unaudited
                    // branch below.
                    if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
                        String materialNumber = getMaterialNumber(materialId,
                            (String)entryBom.get("entrytype"));
                        message.append(String.format(
                            ResManager.loadKDString(
                                "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能大于BOM分录行修改前失效时间“%4$s”。",
                                "ActTimeValidataBusiness_03", "mmc-pdm-business", new Object[0]),
                            ecoBillNumber, materialNumber, sdf.format(actTime),
                            sdf.format(entryInValidDate)));
                    }
                } else {
                    // With another bill found, the limit is the invalid date stored now on the BOM
                    // row. A null invalid date leaves actTime unbounded above.
                    if (!(entryBom == null
                        || entryBom.get("entryinvaliddate") == null)) {
                        Date bomentryInValiddate = (Date)entryBom.get("entryinvaliddate");
                        if (actTime.compareTo(bomentryInValiddate) > 0) {
                            String materialNumber = getMaterialNumber(materialId,
                                (String)entryBom.get("entrytype"));
                            message.append(String.format(
                                ResManager.loadKDString(
                                    "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能大于BOM分录行的失效时间“%4$s”。",
                                    "ActTimeValidataBusiness_01", "mmc-pdm-business", new Object[0]),
                                ecoBillNumber, materialNumber, sdf.format(actTime),
                                sdf.format(bomentryInValiddate)));
                        }
                    }
                }
            } else if ("A".equals(entrymode)) {
                // 实施时间不能大于BOM分录行的失效时间加1秒
                Map<String, Object> entryBom = bomMap.get(bomentryId);
                if (!(entryBom == null
                    || entryBom.get("entryinvaliddate") == null)) {
                    Date bomentryInValiddate = (Date)entryBom.get("entryinvaliddate");
                    // The bound is one second past the invalid date. With invalid date 10:00:00,
                    // actTime 10:00:01 passes and 10:00:02 appends message 01, which still shows
                    // 10:00:00.
                    if (actTime.compareTo(
                        PlatformUtils.addSecond(bomentryInValiddate, 1)) > 0) {
                        String materialNumber = getMaterialNumber(materialId,
                            (String)entryBom.get("entrytype"));
                        message.append(String.format(
                            ResManager.loadKDString(
                                "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能大于BOM分录行的失效时间“%4$s”。",
                                "ActTimeValidataBusiness_01", "mmc-pdm-business", new Object[0]),
                            ecoBillNumber, materialNumber, sdf.format(actTime),
                            sdf.format(bomentryInValiddate)));
                    }
                }
            }
        } else {
            // 非审核状态时，实施时间不能大于修改前失效时间，B类型还不能小于修改前生效时间
            Date entryInValidDate = bean.getEcnInValiddate();
            // A null pre-change invalid date means no upper bound. Here the component number is
            // always looked up with type A, so it comes from bd_material.
            if (entryInValidDate != null && actTime.compareTo(entryInValidDate) > 0) {
                String materialNumber = getMaterialNumber(materialId, "A");
                message.append(String.format(
                    ResManager.loadKDString(
                        "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能大于BOM分录行修改前失效时间“%4$s”。",
                        "ActTimeValidataBusiness_03", "mmc-pdm-business", new Object[0]),
                    ecoBillNumber, materialNumber, sdf.format(actTime),
                    sdf.format(entryInValidDate)));
            }
            if ("B".equals(entrymode)) {
                Date entryValidDate = bean.getEcnValiddate();
                // Unlike the audited branch, equality passes here. actTime equal to the pre-change
                // valid date is accepted, and only an earlier time appends message 04.
                if (entryValidDate != null && actTime.compareTo(entryValidDate) < 0) {
                    String materialNumber = getMaterialNumber(materialId, "A");
                    message.append(String.format(
                        ResManager.loadKDString(
                            "工程变更单“%1$s”下组件“%2$s”的实施时间“%3$s”不能小于BOM分录行修改前生效时间“%4$s”。",
                            "ActTimeValidataBusiness_04", "mmc-pdm-business", new Object[0]),
                        ecoBillNumber, materialNumber, sdf.format(actTime),
                        sdf.format(entryValidDate)));
                }
            }
        }
        // Messages from several failed rules are joined with no separator. For example, mode B can
        // return messages 01 and 02 back to back.
        return message.toString();
    }

    /**
     * A null or 0 id yields an empty number. When the cache lookup returns no record, the raw id
     * is shown instead, so id 1001 prints as 1001.
     */
    private String getMaterialNumber(Long materialId, String entrytype) {
        if (materialId == null || materialId.equals(0L)) {
            return "";
        }
        String entityName = "bd_material";
        if ("B".equals(entrytype)) {
            // 类型为B时取特征类型
            entityName = "mpdm_featuretype";
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId,
            entityName, "number");
        return material == null ? String.valueOf(materialId) : material.getString("number");
    }

    /**
     * 获取BOM分录的生效时间、失效时间和分录类型
     *
     * @param bomentryIdSet
     * @return
     */
    private Map<Long, Map<String, Object>> getBomEntryData(Set<Long> bomentryIdSet) {
        // An empty id set returns an immutable empty map without querying. Callers only read from
        // the result.
        if (bomentryIdSet.isEmpty()) {
            return Collections.emptyMap();
        }
        String algoKey = ActTimeValidataBusiness.class.getName() + "getBomEntryData";
        Map<Long, Map<String, Object>> dataMap = new HashMap<>(bomentryIdSet.size());
        // Filters on the entry id, so each matching BOM entry yields one row regardless of which
        // BOM header owns it.
        QFilter filter = new QFilter("entry.id", "in", bomentryIdSet);
        QFilter[] qFilters = new QFilter[] {filter};
        String selectProperties = "entry.id as entryid,entry.entryvaliddate entryvaliddate ,"
            + "entry.entryinvaliddate entryinvaliddate,entry.entrytype entrytype ";
        // try-with-resources closes the DataSet even when reading a row throws.
        try (
                DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "pdm_mftbom",
                    selectProperties, qFilters, "id");) {
            // Entries are keyed by entry id. Ids with no matching row get no key, and callers
            // treat that absence as a missing row.
            while (ds.hasNext()) {
                Row dsRow = ds.next();
                Long entryId = dsRow.getLong("entryid");
                Map<String, Object> bomMap = new HashMap<>(16);
                bomMap.put("entryvaliddate", dsRow.getDate("entryvaliddate"));
                bomMap.put("entryinvaliddate", dsRow.getDate("entryinvaliddate"));
                bomMap.put("entrytype", dsRow.getString("entrytype"));
                dataMap.put(entryId, bomMap);
            }
        }
        return dataMap;
    }
}
