package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of BOM entries. Each check returns "" when the entry passes, else the reason.
 */
public final class CheckBOMUtils {

    /**
     * Resource project under which ResManager looks up the messages below.
     */
    private static final String PROJECT = "mmc-pdm-common";

    private CheckBOMUtils() {
    }

    /**
     * Whether the auxiliary property of the material must be entered on a BOM entry: only when
     * the material is kept by auxiliary property, and its production info for the organization
     * ("bd_materialmftinfo": the given one, else the one of the material and organization) says
     * so with "isauxpmustinput".
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject materialMftInfo, DynamicObject org) {
        // A material not kept by auxiliary property never needs one, and no query is made.
        if (!MaterialUtil.isUseAuxpty(material)) {
            return false;
        }
        // Given production info wins without checking its organization, and no query is made.
        if (materialMftInfo != null) {
            return materialMftInfo.getBoolean("isauxpmustinput");
        }
        if (org == null) {
            return false;
        }
        // The query is keyed on material.getPkValue(), so material must not be null here. Its rows
        // match the material master and creating organization.
        DynamicObject info = QueryServiceHelper.queryOne("bd_materialmftinfo", "id,isauxpmustinput",
            new QFilter[] {new QFilter("masterid", "=", material.getPkValue()),
                new QFilter("createorg", "=", org.getPkValue())});
        // A material without production info for the organization needs no auxiliary property.
        return info != null && info.getBoolean("isauxpmustinput");
    }

    /**
     * The entry's valid-from date ("entryvaliddate") must be set and must not be later than its
     * valid-to date ("entryinvaliddate", when set).
     */
    public static String checkValidDate(DynamicObject entry, int seq) {
        // A null entry passes.
        if (entry == null) {
            return "";
        }
        Date validDate = entry.getDate("entryvaliddate");
        Date invalidDate = entry.getDate("entryinvaliddate");
        if (validDate == null) {
            return String.format(ResManager.loadKDString("第%1$s行分录的生效日期不能为空。", "CheckBOMUtils_0", PROJECT),
                seq);
        }
        // Equal dates pass. Only a valid-from date strictly after the valid-to date fails.
        if (invalidDate != null && validDate.after(invalidDate)) {
            return String.format(ResManager.loadKDString("第%1$s行分录的生效日期不能晚于失效日期。", "CheckBOMUtils_1",
                PROJECT), seq);
        }
        return "";
    }

    /**
     * Checks a BOM entry: it names a component ("entrymaterialid") or an option class
     * ("featuretype"); a given usage has a numerator of at least 0 and a denominator above 0; in a
     * BOM kept by version, a component whose material is versioned ("isenablematerialversion")
     * names its version ("entryversion"); and a component whose auxiliary property must be entered
     * (isAuxpMustInput for the organization) has one ("entryauxproperty").
     */
    public static String checkEntry(DynamicObject entry, boolean isVersion, int seq, DynamicObject org) {
        if (entry == null) {
            return "";
        }
        DynamicObject material = entry.getDynamicObject("entrymaterialid");
        // Checks stop at the first failure, in this order: component, numerator, denominator,
        // version, auxiliary property.
        if (material == null && entry.getDynamicObject("featuretype") == null) {
            return String.format(ResManager.loadKDString("第%1$s行分录未录入组件编码或选项类。", "CheckBOMUtils_2", PROJECT),
                seq);
        }
        // Unset usage passes. A numerator of 0 is allowed but a denominator of 0 is not: 0/1
        // passes, 1/0 fails.
        if (entry.get("entryqtynumerator") != null
            && entry.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) < 0) {
            return String.format(ResManager.loadKDString("第%1$s行分录的用量分子不能小于0。", "CheckBOMUtils_3", PROJECT),
                seq);
        }
        if (entry.get("entryqtydenominator") != null
            && entry.getBigDecimal("entryqtydenominator").compareTo(BigDecimal.ZERO) <= 0) {
            return String.format(ResManager.loadKDString("第%1$s行分录的用量分母必须大于0。", "CheckBOMUtils_4", PROJECT),
                seq);
        }
        // A row with only an option class skips the version and auxiliary property checks.
        if (material == null) {
            return "";
        }
        String number = material.getString("number");
        if (isVersion && material.getBoolean("isenablematerialversion") && entry.getDynamicObject("entryversion") == null) {
            return String.format(ResManager.loadKDString("第%1$s行分录的组件“%2$s”启用了物料版本，未录入版本。",
                "CheckBOMUtils_5", PROJECT), seq, number);
        }
        // The entry's "entrymaterial" serves as production info. When it is null, isAuxpMustInput
        // queries by organization.
        if (entry.getDynamicObject("entryauxproperty") == null
            && isAuxpMustInput(material, entry.getDynamicObject("entrymaterial"), org)) {
            return String.format(ResManager.loadKDString("第%1$s行分录的组件“%2$s”未录入辅助属性。", "CheckBOMUtils_6",
                PROJECT), seq, number);
        }
        return "";
    }
}
