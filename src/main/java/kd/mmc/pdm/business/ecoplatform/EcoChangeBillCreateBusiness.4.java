package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * Builds and checks ECO change bill entries from JSON input; each checker returns "ok" on success,
 * or a localized message naming the row when the input is rejected.
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

    private static Set<String> entryQtyTypeValueSet = Sets.newHashSet("A", "B", "C");

    /**
     * The feature type is only required and checked against base data when the entry type is
     * selected; otherwise the row passes.
     */
    private String checkData_featuretype(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "featuretype";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);
        if (!entryTypeIsSelect(bomentryJsonObject)) {
            return "ok";
        }

        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        String baseEntityName = "mpdm_featuretype";
        String fieldName = ResManager.loadKDString("特征类型", "EcoChangeBillCreateBusiness_30",
            "mmc-pdm-business", new Object[] {});

        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    /**
     * Rows in add mode have no existing BOM entry to match, so the sequence check applies only to
     * changed or deleted rows.
     */
    private String checkData_bomSeq(JSONObject bomentryJsonObject, int rowIndex, DynamicObject bomHead) {
        if (isAddMode(bomentryJsonObject)) {
            return "ok";
        }

        String filedNumber = "bomentryseq";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        // The sequence number is looked up against the full BOM loaded from the header, and it
        // must be an integer string or parsing throws.
        DynamicObject bom = getFullBom(bomHead);
        DynamicObject bomentry = getBomEntryIdBySeq(bom, Integer.parseInt(obj.toString()));
        if (bomentry == null) {
            chkMsg = String.format(ResManager
                .loadKDString("BOM编码“%1$s”的分录中不存在序号为“%2$s”的数据。", "EcoChangeBillCreateBusiness_32",
                    "mmc-pdm-business", new Object[] {}),
                bom.getString("number"), obj.toString());
            return chkMsg;
        } else {
            // A feature-type entry ("B") is matched by feature type, while every other entry type
            // is matched by component material id, so the row must identify the same thing the
            // existing entry holds.
            if ("B".equals(bomentry.getString("entrytype"))) {// 特征类
                DynamicObject featureType = getEntryFeatureType(bomentryJsonObject);
                DynamicObject bomFeatureType = bomentry.getDynamicObject("featuretype");

                if (!featureType.getPkValue().equals(bomFeatureType.getPkValue())) {
                    chkMsg = String.format(
                        ResManager.loadKDString(
                            "BOM编码“%1$s”中序号为“%2$s”的分录数据对应的特征类“%3$s”与传入参数的特征类“%4$s”不一致。",
                            "EcoChangeBillCreateBusiness_67", "mmc-pdm-business", new Object[] {}),
                        bom.getString("number"), obj.toString(), bomFeatureType.getString("number"),
                        featureType.getString("number"));
                    return chkMsg;
                }

            } else {
                DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
                Long entryMaterialId = entryMaterial.getLong("id");
                if (!entryMaterialId.equals(bomentry.getDynamicObject("entrymaterialid").getLong("id"))) {
                    chkMsg = String.format(ResManager.loadKDString("BOM编码“%1$s”中序号为“%2$s”的分录数据对应的组件ID与传入参数的组件ID不匹配。",
                        "EcoChangeBillCreateBusiness_33", "mmc-pdm-business", new Object[] {}),
                        bom.getString("number"), obj.toString());
                    return chkMsg;
                }
            }
        }
        return "ok";
    }

    /**
     * An empty version passes with an empty string rather than "ok", and the version is only
     * checked when the BOM type uses versions.
     */
    private String checkData_entryversion(JSONObject pentryJsonObject, JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryversion";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);
        if (isNullString(obj)) {
            return chkMsg;
        }

        DynamicObject bomType = getBomType(pentryJsonObject);
        if (bomTypeIsVersion(bomType)) {
            DynamicObject material = getEntryMaterial(bomentryJsonObject);
            if (getBomVersion(obj.toString(), material) == null) {
                String pmaterialNumber = bomentryJsonObject.getString("entrymaterial");
                chkMsg = String.format(ResManager.loadKDString(
                    "第“%1$s”行BOM分录中，无法获取到组件编码“%2$s”及BOM版本号“%3$s”对应的版本信息。请检查数据。",
                    "EcoChangeBillCreateBusiness_78", "mmc-pdm-business", new Object[] {}), rowIndex,
                    pmaterialNumber, obj.toString());
                return chkMsg;
            }
        }

        return "ok";
    }

    /**
     * An empty configured code passes with an empty string rather than "ok"; otherwise it must
     * resolve for this row's component material.
     */
    private String checkData_entryconfiguredcode(JSONObject paramsJson, JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryconfiguredcode";
        String chkMsg = "";

        Object obj = bomentryJsonObject.get(filedNumber);
        if (isNullString(obj)) {
            return chkMsg;
        }

        DynamicObject material = getEntryMaterial(bomentryJsonObject);
        if (getConfigureCode(obj.toString(), material) == null) {
            String pmaterialNumber = bomentryJsonObject.getString("entrymaterial");
            chkMsg = String.format(ResManager
                .loadKDString("第“%1$s”行BOM分录中,依据组件编码“%2$s”及配置号“%3$s”无法获取到对应的配置号基础资料信息,请检查数据",
                    "EcoChangeBillCreateBusiness_34", "mmc-pdm-business", new Object[] {}),
                rowIndex, pmaterialNumber, obj.toString());

            return chkMsg;
        }

        return "ok";
    }

    /**
     * Only the exact codes in entryQtyTypeValueSet are accepted, compared case-sensitively, while
     * isSetpQty matches "C" ignoring case.
     */
    private String checkData_entryqtytype(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryqtytype";
        String chkMsg = "";

        Object obj = bomentryJsonObject.get(filedNumber);

        if (obj != null) {
            if (entryQtyTypeValueSet.contains(obj.toString())) {
                return "ok";
            }
        }

        chkMsg = String.format(ResManager.loadKDString(
            "传入参数中，第“%1$s”行BOM分录的用量类型字段“%2$s”不符合数据要求：只允许传入“变动A、固定B、阶梯C”等三种类型数据。",
            "EcoChangeBillCreateBusiness_35", "mmc-pdm-business", new Object[] {}),
            rowIndex, obj == null ? "" : obj.toString());

        return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
    }

    private String checkData_qtyValidate(JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
        BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
        BigDecimal entryfixscrap = getEntryFixscrap(bomentryJsonObject);
        BigDecimal entryscraprate = getEntryScraprate(bomentryJsonObject);
        BigDecimal transQty = getTranqty(bomentryJsonObject);

        // Checks run in a fixed order and stop at the first failure, so a row reports only one
        // quantity problem at a time: numerator, denominator, fixed scrap, scrap rate, then
        // transition quantity.
        if (fz.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的分子“%2$s”不符合数据要求（必须大于等于0）。",
                    "EcoChangeBillCreateBusiness_39", "mmc-pdm-business", new Object[] {}),
                rowIndex, fz);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        // Zero is rejected as well as negatives because the denominator divides the numerator; a
        // numerator of 0 is still allowed, so 0/1 is a valid zero-quantity row.
        if (fm.compareTo(BigDecimal.ZERO) <= 0) {
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的分母“%2$s”不符合数据要求（必须大于0）。",
                    "EcoChangeBillCreateBusiness_40", "mmc-pdm-business", new Object[] {}),
                rowIndex, fm);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        if (entryfixscrap.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的固定损耗率“%2$s”不符合数据要求（必须大于0）。",
                    "EcoChangeBillCreateBusiness_36", "mmc-pdm-business", new Object[] {}),
                rowIndex, entryfixscrap);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        if (entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
            // The upper bound is inclusive: 1 passes here because only values above 1 are
            // rejected, so a rate of exactly 1 is accepted even though the message text describes
            // a half-open range.
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的变动损耗率“%2$s”超出范围,必须在[0-1)范围内。",
                    "EcoChangeBillCreateBusiness_37", "mmc-pdm-business", new Object[] {}),
                rowIndex, entryscraprate);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        if (transQty.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的过渡数量“%2$s”不符合数据要求（必须大于等于0）。",
                    "EcoChangeBillCreateBusiness_79", "mmc-pdm-business", new Object[] {}),
                rowIndex, transQty);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        return "ok";
    }

    /**
     * The transition start date is optional here: only its format is checked, with no
     * required-field check first.
     */
    private String checkData_transDate(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "transtartdate";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        chkMsg = checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager
                .loadKDString("BOM分录“%1$s”的开始过渡时间为：", "EcoChangeBillCreateBusiness_41",
                    "mmc-pdm-business", new Object[] {}),
                rowIndex);
            return fieldName + chkMsg;
        }

        return "ok";
    }

    /**
     * The implementation time is required and must then pass the long date format check.
     */
    private String checkData_acttime(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "acttime";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        chkMsg = checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(
                ResManager.loadKDString("第“%1$s”行BOM分录的实施时间:", "EcoChangeBillCreateBusiness_42",
                    "mmc-pdm-business", new Object[] {}),
                rowIndex);
            return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        return "ok";
    }

    private String checkData_entryvaliddate(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryvaliddate";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        chkMsg = checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(
                ResManager.loadKDString("第“%1$s行”BOM分录的生效时间为“%2$s”。",
                    "EcoChangeBillCreateBusiness_43", "mmc-pdm-business", new Object[] {}),
                rowIndex);
            return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

        return "ok";
    }

    private String checkData_entryinvaliddate(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryinvaliddate";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        chkMsg = checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(
                ResManager.loadKDString("第“%1$s”行BOM分录的失效时间为“%2$s”。",
                    "EcoChangeBillCreateBusiness_44", "mmc-pdm-business", new Object[] {}),
                rowIndex);
            return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }
        return "ok";
    }

    /**
     * Compares the effective and expiry dates of one row; equal dates pass, only an effective date
     * strictly after the expiry date is reported.
     */
    private String checkData_entryDateValidate(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryinvaliddate";
        Object obj = bomentryJsonObject.get(filedNumber);
        Date entryinvaliddate = getEntryInvalidDate(bomentryJsonObject);

        filedNumber = "entryvaliddate";
        Object obj2 = bomentryJsonObject.get(filedNumber);
        Date entryvaliddate = getEntryValidDate(bomentryJsonObject);

        // Missing dates fall back to defaults before the comparison: no valid date means now and
        // no invalid date means the far-future default, so a row with only an invalid date in the
        // past fails here.
        if (entryvaliddate.after(entryinvaliddate)) {
            return String.format(
                ResManager.loadKDString("第“%1$s”行BOM分录的生效时间“%2$s”应小于等于失效时间“%3$s”。",
                    "EcoChangeBillCreateBusiness_45", "mmc-pdm-business", new Object[] {}),
                rowIndex, obj2.toString(), obj.toString());
        }
        return "ok";
    }

    /**
     * Blocks an added material row whose component is the header product itself, since a BOM may
     * not contain its own product; rows without a header BOM or material are skipped.
     */
    private String checkData_AddMaterial(JSONObject bomentryJsonObject, int rowIndex, DynamicObject pbom) {
        if (pbom == null) {
            return "ok";
        }

        if (isAddMode(bomentryJsonObject)) {
            if ("A".equals(bomentryJsonObject.getString("entrytype"))) {
                DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
                if (entryMaterial == null) {
                    return "ok";
                }
                DynamicObject bomMaterial = pbom.getDynamicObject("materialid");
                if (entryMaterial.getPkValue().equals(bomMaterial.getPkValue())) {
                    return String.format(
                        ResManager.loadKDString("传入参数中，不允许第“%1$s”行BOM分录的物料“%2$s”与BOM表头的产品相同。",
                            "EcoChangeBillCreateBusiness_73", "mmc-pdm-business", new Object[] {}),
                        rowIndex, entryMaterial.getString("number"));
                }
            }
        }
        return "ok";
    }

    private boolean getEntryIsJumpLevel(JSONObject bomentryJsonObject) {
        return this.getBooleanValue(bomentryJsonObject.get("entryisjumplevel"));
    }

    private String getEntryRemark(JSONObject bomentryJsonObject) {
        return this.getStringValue(bomentryJsonObject.get("entryremark"));
    }

    private String getEntryGroupNo(JSONObject bomentryJsonObject) {
        return this.getStringValue(bomentryJsonObject.get("entrygroupno"));
    }

    private String getEntryRefNo(JSONObject bomentryJsonObject) {
        return this.getStringValue(bomentryJsonObject.get("entryrefno"));
    }

    /**
     * An empty process sequence defaults to "1".
     */
    private String getEntryProcessSeq(JSONObject bomentryJsonObject) {
        String value = this.getStringValue(bomentryJsonObject.get("entryprocessseq"));
        if (StringUtils.isEmpty(value)) {
            value = "1";
        }
        return value;
    }

    /**
     * An empty operation number defaults to "10".
     */
    private String getEntryOperationNumber(JSONObject bomentryJsonObject) {
        String value = this.getStringValue(bomentryJsonObject.get("entryoperationnumber"));
        if (StringUtils.isEmpty(value)) {
            value = "10";
        }

        return value;
    }

    private String getEntryMaterialAttr(JSONObject bomentryJsonObject) {
        return this.getStringValue(bomentryJsonObject.get("entrymaterialattr"));
    }

    private int getEntryLeadTime(JSONObject bomentryJsonObject) {
        return this.getIntValue(bomentryJsonObject.get("entryleadtime"));
    }

    /**
     * A missing expiry date becomes the fixed far-future date, so an entry without one is treated
     * as never expiring.
     */
    private Date getEntryInvalidDate(JSONObject bomentryJsonObject) {
        Date entryInValidDate = this.getDate(bomentryJsonObject.get("entryinvaliddate"));

        if (entryInValidDate == null) {
            entryInValidDate = this.getDate("2999-01-01 00:00:00");
        }

        return entryInValidDate;
    }

    /**
     * A missing effective date becomes the current time, so such an entry takes effect from the
     * moment it is read.
     */
    private Date getEntryValidDate(JSONObject bomentryJsonObject) {
        Date entryValidDate = this.getDate(bomentryJsonObject.get("entryvaliddate"));
        if (entryValidDate == null) {
            entryValidDate = new Date();
        }

        return entryValidDate;
    }

    private Date getTranstartDate(JSONObject bomentryJsonObject) {
        return this.getDate(bomentryJsonObject.get("transtartdate"));
    }

    private Date getActTime(JSONObject bomentryJsonObject) {
        return this.getDate(bomentryJsonObject.get("acttime"));
    }

    private BigDecimal getEntryQtyNumerator(JSONObject bomentryJsonObject) {
        return this.getBigDecimalValue(bomentryJsonObject.get("entryqtynumerator"));
    }

    private BigDecimal getEntryQtyDenominator(JSONObject bomentryJsonObject) {
        return this.getBigDecimalValue(bomentryJsonObject.get("entryqtydenominator"));
    }

    private BigDecimal getEntryFixscrap(JSONObject bomentryJsonObject) {
        return this.getBigDecimalValue(bomentryJsonObject.get("entryfixscrap"));
    }

    private BigDecimal getEntryScraprate(JSONObject bomentryJsonObject) {
        return this.getBigDecimalValue(bomentryJsonObject.get("entryscraprate"));
    }

    private BigDecimal getTranqty(JSONObject bomentryJsonObject) {
        return this.getBigDecimalValue(bomentryJsonObject.get("tranqty"));
    }

    private boolean isSetpQty(JSONObject bomentryJsonObject) {
        String filedNumber = "entryqtytype";
        return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    /**
     * Entry mode "A" means add and "C" means change; both are compared ignoring case.
     */
    private boolean isAddMode(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymode";
        return "A".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    private boolean isEditMode(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymode";
        return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    /**
     * Resolves the component by material number through the cached base-data lookup and may return
     * null when nothing matches.
     */
    private DynamicObject getEntryMaterial(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymaterial";
        Object obj = bomentryJsonObject.get(filedNumber);
        String baseEntityName = "bd_material";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

}
