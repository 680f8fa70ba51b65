package kd.mmc.pdm.business.ecoplatform;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

    /**
     * Allowed version control codes: A modifies the version, B defers it, D is the initial
     * version. The check is case-sensitive, although isInitVersionControl compares "D" without
     * regard to case.
     */
    private static Set<String> versionControlValueSet = Sets.newHashSet("A", "B", "D");

    // 物料编码（物料/特征码）
    private String getMaterialNumber(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymaterial";
        Object obj = bomentryJsonObject.get(filedNumber);
        if (obj == null || "".equals(obj.toString())) {
            filedNumber = "featuretype";
            obj = bomentryJsonObject.get(filedNumber);
        }

        return obj == null ? "" : obj.toString();
    }

    private DynamicObject getEntryFeatureType(JSONObject bomentryJsonObject) {
        String filedNumber = "featuretype";
        Object obj = bomentryJsonObject.get(filedNumber);
        String baseEntityName = "mpdm_featuretype";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    private DynamicObject getEntryVersion(JSONObject bomentryJsonObject) {
        String filedNumber = "entryversion";
        Object obj = bomentryJsonObject.get(filedNumber);
        // Both the version and the configured code depend on the entry material, and a missing
        // material gives null without any query.
        DynamicObject material = this.getEntryMaterial(bomentryJsonObject);
        if (obj == null || material == null) {
            return null;
        }

        return this.getBomVersion(obj.toString(), material);
    }

    private DynamicObject getEntryConfigureCode(JSONObject bomentryJsonObject) {
        String filedNumber = "entryconfiguredcode";
        Object obj = bomentryJsonObject.get(filedNumber);
        DynamicObject material = this.getEntryMaterial(bomentryJsonObject);
        if (obj == null || material == null) {
            return null;
        }

        return this.getConfigureCode(obj.toString(), material);
    }

    private String checkData_entryversioncontrol(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "entryversioncontrol";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        // A missing value, or any code outside the set, gets the localized error naming the row
        // and the value received, and the value is shown as empty when it is null.
        if (obj != null && versionControlValueSet.contains(obj.toString())) {
            return "ok";
        }
        chkMsg = String.format(
                ResManager.loadKDString("参数中的第“%1$s”行变更单产品信息分录的版本控制字段“%2$s”不符合数据要求：只允许传入“修改版本A、顺延版本B、初始版本D”等三种类型数据。", "EcoChangeBillCreateBusiness_14",
                        "mmc-pdm-business", new Object[0]), rowIndex, (obj == null ? "" : obj.toString()));
        return chkMsg;
    }

    private boolean isInitVersionControl(JSONObject pentryJsonObject) {
        String filedNumber = "entryversioncontrol";
        return "D".equalsIgnoreCase(pentryJsonObject.getString(filedNumber));
    }

    public String checkData_proentrymaterial(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "proentrymaterial";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        String baseEntityName = "bd_material";
        String fieldName = ResManager.loadKDString("产品编码", "EcoChangeBillCreateBusiness_16", "mmc-pdm-business", new Object[0]);
        chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        DynamicObject org = this.getOrg(paramsJson);
        DynamicObject material = getPMaterial(pentryJsonObject);
        // The material here is loaded from proentrymaterial, which the earlier existence check
        // guarantees, so material is not null on this path.
        DynamicObject materialMft = this.getMaterialMftByBom(null, material, org);
        if (materialMft == null) {
            chkMsg = String.format(ResManager.loadKDString("第“%1$s“行变更单产品信息分录的物料编码“%2$s”在生产组织“%3$s”下无物料生产信息。",
                    "EcoChangeBillCreateBusiness_66", "mmc-pdm-business", new Object[0]), rowIndex, material.getString("number"),
                    org.getString("number"));
            return chkMsg;
        }

        // The product must be marked as allowed as a main product in the organization's
        // manufacturing info.
        if (!materialMft.getBoolean("ismainproduct")) {
            chkMsg = String.format(
                    ResManager.loadKDString("第“%1$s”行变更单产品信息分录的物料编码“%2$s”在生产组织“%3$s”下的物料生产信息中，没有配置“可主产品”。",
                            "EcoChangeBillCreateBusiness_72", "mmc-pdm-business", new Object[0]), rowIndex, material.getString("number"),
                    org.getString("number"));
            return chkMsg;
        }

        return "ok";
    }

    public String checkData_pentrybom(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);

        // With initial version "D" the BOM has yet to be created, so none of the BOM checks apply
        // and the row passes.
        if (!isInitVersionControl(pentryJsonObject)) {
            String chkMsg = this.checkIsMustInput(obj, filedNumber);
            if (!"ok".equals(chkMsg)) {
                return chkMsg;
            }

            chkMsg = this.checkBomIsExists(paramsJson, pentryJsonObject);
            if (!"ok".equals(chkMsg)) {
                return chkMsg;
            }

            DynamicObject bom = this.getPBomByNumber(paramsJson, pentryJsonObject);
            // This returns ok because checkBomIsExists has already validated the number, so a null
            // here is not treated as a second failure.
            if (bom == null) {
                return "ok";
            }
            Long bomTypeId = bom.getDynamicObject("type").getLong("id");
            // The BOM type comes from the row, and the existing BOM must carry the same type,
            // compared by id. getBomType is assumed to return non-null here.
            Long changeBomTypeId = getBomType(pentryJsonObject).getLong("id");
            if (!bomTypeId.equals(changeBomTypeId)) {
                chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的BOM对应的类型与传入的BOM类型不一致.",
                        "EcoChangeBillCreateBusiness_31", "mmc-pdm-business", new Object[0]), rowIndex);
                return chkMsg;
            }

            DynamicObject org = this.getOrg(paramsJson);
            // The manufacturing info is found from the BOM and not from proentrymaterial, so it is
            // the BOM's own material that must have it.
            DynamicObject materialMft = this.getMaterialMftByBom(bom, null, org);
            if (materialMft == null) {
                chkMsg = String.format(ResManager.loadKDString("第“%1$s”行变更单产品信息分录的BOM编码“%2$s”对应的物料在生产组织“%3$s”下无物料生产信息。",
                        "EcoChangeBillCreateBusiness_65", "mmc-pdm-business", new Object[0]), rowIndex, bom.getString("number"),
                        org.getString("number"));
                return chkMsg;
            }
        }

        return "ok";
    }

    private String checkData_pentrynewversion(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrynewversion";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        // The new version number is checked only for initial version rows whose BOM type has
        // versioning enabled; every other row passes this check.
        if (isInitVersionControl(pentryJsonObject)) {
            DynamicObject bomType = getBomType(pentryJsonObject);
            if (bomTypeIsVersion(bomType)) {
                // 初始版本且BOM类型启用版本时，新版本号必填
                chkMsg = this.checkIsMustInput(obj, filedNumber);
                if (!"ok".equals(chkMsg)) {
                    return chkMsg;
                }

                DynamicObject material = this.getPMaterial(pentryJsonObject);
                // The version is looked up by name and product material, so it must already exist,
                // be enabled and have status "C" for that material.
                DynamicObject materialNewVersion = this.getBomVersion(obj.toString(), material);
                if (materialNewVersion == null) {
                    // proentrymaterial has already passed the required-field check in
                    // checkData_proentrymaterial; otherwise toString here would throw.
                    String pmaterialNumber = pentryJsonObject.get("proentrymaterial").toString();
                    chkMsg = String.format(ResManager.loadKDString(
                            "第“%1$s”行变更单产品信息分录,依据产品编码“%2$s”及BOM版本号“%3$s”无法获取到对应的版本信息,请检查数据。",
                            "EcoChangeBillCreateBusiness_22", "mmc-pdm-business", new Object[0]), rowIndex, pmaterialNumber,
                            obj.toString());
                    return chkMsg;
                }
            }
        }

        return "ok";
    }

    private String checkData_pentryvaliddate(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentryvaliddate";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        // A failed date format message is prefixed with the row, so the caller can tell which
        // product row is wrong.
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行产品分录的生效时间:", "EcoChangeBillCreateBusiness_80", "mmc-pdm-business", new Object[0]),
                    rowIndex);
            return fieldName + chkMsg;
        }

        return "ok";
    }

    private String checkData_ecotype(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "ecotype";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        // The change type is optional; it is checked against pdm_ecotype only when given.
        if (!this.isNullString(obj)) {
            String baseEntityName = "pdm_ecotype";
            String fieldName = ResManager.loadKDString("变更类型", "EcoChangeBillCreateBusiness_23", "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
            return chkMsg;
        }

        return "ok";
    }

    private DynamicObject getPNewVersion(JSONObject pentryJsonObject) {
        DynamicObject material = this.getPMaterial(pentryJsonObject);
        String filedNumber = "pentrynewversion";
        Object obj = pentryJsonObject.get(filedNumber);
        // Throws when pentrynewversion is absent, so call this only for rows that passed
        // checkData_pentrynewversion.
        return this.getBomVersion(obj.toString(), material);
    }

    private DynamicObject getEcoType(JSONObject pentryJsonObject) {
        String filedNumber = "ecotype";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "pdm_ecotype";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    private String checkData_ecnreason(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentryecreason";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        if (!this.isNullString(obj)) {
            String baseEntityName = "pdm_ecnreason";
            String fieldName = ResManager.loadKDString("变更原因", "EcoChangeBillCreateBusiness_24", "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
            return chkMsg;
        }

        return "ok";
    }

    private DynamicObject getEcnReason(JSONObject pentryJsonObject) {
        String filedNumber = "pentryecreason";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "pdm_ecnreason";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    private String checkData_bomGroup(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrybomgroup";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);

        // The BOM group is validated only for initial version rows, since only a new BOM takes a
        // group.
        if (!this.isNullString(obj) && isInitVersionControl(pentryJsonObject)) {
            String baseEntityName = "mpdm_bomgroup";
            String fieldName = ResManager.loadKDString("BOM分组", "EcoChangeBillCreateBusiness_25", "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
            return chkMsg;
        }

        return "ok";
    }

    private DynamicObject getBomGroup(JSONObject pentryJsonObject) {
        String filedNumber = "pentrybomgroup";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "mpdm_bomgroup";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * A missing or empty yield rate defaults to 1.
     */
    private BigDecimal getYieldRate(JSONObject pentryJsonObject) {
        String filedNumber = "pentryyieldrate";
        Object obj = pentryJsonObject.get(filedNumber);
        if (!this.isNullString(obj)) {
            BigDecimal yieldRate = new BigDecimal(obj.toString());
            // The rate is accepted only within the closed range 0 to 1: 0.95 is kept, while 1.2 or
            // -0.1 falls back to 1. Text that cannot be parsed makes the BigDecimal constructor
            // throw.
            if (yieldRate.compareTo(BigDecimal.ONE) <= 0 && yieldRate.compareTo(BigDecimal.ZERO) >= 0) {
                return yieldRate;
            }
            return BigDecimal.ONE;
        }
        return BigDecimal.ONE;
    }

    /**
     * Returns null when the version number is null or empty or the material is missing, and only
     * finds versions that are enabled ("1") and in status "C".
     */
    private DynamicObject getBomVersion(String versionNumber, DynamicObject material) {
        if (this.isNullString(versionNumber)) {
            return null;
        }
        if (material == null) {
            return null;
        }

        QFilter qFilter = new QFilter("name", "=", versionNumber);
        qFilter.and(new QFilter("material", "=", material.getPkValue())); // 减少返回的数量
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));

        String baseEntityName = "bd_bomversion_new";
        // The cache key joins the entity, version number and material key, so the same version
        // name under two materials is cached separately. A version "V1" on material 1001 gives
        // "bd_bomversion_new_V1_1001_getBomVersion".
        String cacheKeyString = baseEntityName + "_" + versionNumber + "_" + material.getPkValue() + "_getBomVersion";

        Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter, baseEntityName, "", cacheKeyString);

        DynamicObject dy = null;
        // Every matching row overwrites dy, so the last entry the map iterates over is returned;
        // with several rows the pick depends on map order, and an empty map gives null. The filter
        // includes the material key, so normally at most one version matches.
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            dy = entrys.getValue();
        }
        return dy;
    }

    private DynamicObject getConfigureCode(String configureCodeNumber, DynamicObject material) {
        if (this.isNullString(configureCodeNumber)) {
            return null;
        }
        if (material == null) {
            return null;
        }

        // 从缓存里取配置号
        QFilter qFilter = new QFilter("number", "=", configureCodeNumber);
        qFilter.and(new QFilter("material", "=", material.getPkValue())); // 减少返回的数量
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));

        String baseEntityName = "bd_configuredcode";
        String cacheKeyString = baseEntityName + "_" + configureCodeNumber + "_" + material.getPkValue() + "_getConfigureCode";

        Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter, baseEntityName, "", cacheKeyString);

        DynamicObject dy = null;
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            dy = entrys.getValue();
        }
        return dy;
    }

    public DynamicObject getPMaterial(JSONObject pentryJsonObject) {
        String filedNumber = "proentrymaterial";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "bd_material";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    private DynamicObject getPBomByNumber(JSONObject paramsJson, JSONObject pentryJsonObject) {
        String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);
        DynamicObject org = getOrg(paramsJson);
        // obj.toString() throws on a missing pentrybom, so callers must first confirm that the
        // field is present, as checkData_pentrybom does.
        Map<Object, DynamicObject> dyMap = getMulBomByNumber(obj.toString(), org);
        DynamicObject result = null;
        // The map may hold several BOMs with the same number in the organization; the loop keeps
        // the last one it iterates over, and an empty map gives null.
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            result = entrys.getValue();
        }
        return result;
    }

    /**
     * Looks up BOMs by number inside the creating organization, limited to status "C" and enabled,
     * and reads only the listed columns.
     */
    private Map<Object, DynamicObject> getMulBomByNumber(String bomnumber, DynamicObject org) {
        String selectProperties = "id,number,name,type,createorg,group,material,materialid";
        QFilter qFilter = new QFilter("number", "=", bomnumber);
        qFilter.and(new QFilter("createorg", "=", org.getPkValue()));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        // The key includes the organization key, so the same BOM number in two organizations gets
        // separate cache entries.
        String cacheKeyString = "pdm_mftbom_" + bomnumber + "_" + org.getPkValue() + "_getMulBomByNumber";
        return this.getCacheBaseDataByFilter(qFilter, "pdm_mftbom", selectProperties, cacheKeyString);
    }

    /**
     * Each name except the last ends with a comma, so a new field appended after
     * workstationentry.workentryqty must add a comma before it. Some entries carry a trailing
     * space that the query has to tolerate.
     */
    public String getFullBomSelectProperties() {

        StringBuilder sf = new StringBuilder();

        sf.append("id,");
        sf.append("number,");
        sf.append("replaceno,");

        sf.append("type,");
        sf.append("type.number,");
        sf.append("type.name,");

        sf.append("status,");
        sf.append("enable,");
        sf.append("ecn,");

        sf.append("iscoproduct,");
        sf.append("isversion,");
        sf.append("version,");
        sf.append("group,");
        sf.append("group.number,");
        sf.append("configuredcode,");
        sf.append("description,");
        sf.append("qtybaseunit,");
        sf.append("yieldrate,");

        sf.append("createorg,");

        sf.append("material,");
        sf.append("materialid,");
        sf.append("auxproperty,");

        sf.append("entry,");
        sf.append("entry.id,");
        sf.append("entry.seq,");
        sf.append("entry.entrytype,");
        sf.append("entry.entrymaterial,");
        sf.append("entry.entrymaterialid,");

        sf.append("entry.featuretype,");
        sf.append("entry.entrymaterialattr,");
        sf.append("entry.entryqty,");
        sf.append("entry.entryunit,");

        sf.append("entry.entryqtytype,");
        sf.append("entry.entryqtynumerator,");
        sf.append("entry.entryqtydenominator,");
        sf.append("entry.entryfixscrap,");
        sf.append("entry.entryscraprate,");
        sf.append("entry.entryremark,");
        sf.append("entry.entryleadtime,");
        sf.append("entry.entryoutlocation,");
        sf.append("entry.entryreplaceplan,");
        sf.append("entry.reppriority,");
        sf.append("entry.entryisreplaceplanmm,");
        sf.append("entry.entryisreplace,");
        sf.append("entry.entrytimeunit,");

        sf.append("entry.entrysupplyorg,");
        sf.append("entry.entrysupplymode,");
        sf.append("entry.entrywarehouse,");
        sf.append("entry.entryiskey,");
        sf.append("entry.entrylocation,");
        sf.append("entry.entryisbackflush,");
        sf.append("entry.entryprocessseq,");
        sf.append("entry.entryoperationnumber,");
        sf.append("entry.entryissuemode,");
        sf.append("entry.entryisbulkmaterial,");
        sf.append("entry.entryisstockalloc,");
        sf.append("entry.entryversion,");
        sf.append("entry.entryauxproperty,");
        sf.append("entry.qtyentry,");
        sf.append("entry.entryisjumplevel,");
        sf.append("entry.entryownertype,");
        sf.append("entry.entryoutorg,");
        sf.append("entry.entryoutwarehouse,");
        sf.append("entry.entryvaliddate,");
        sf.append("entry.entryinvaliddate,");
        sf.append("entry.entryecn,");
        sf.append("entry.entryecn.id,");
        sf.append("entry.entryecn.number,");
        sf.append("entry.entryecn.invaliddate,");
        sf.append("entry.entryecn.validdate,");
        sf.append("entry.entryowner,");
        sf.append("entry.setupentry,");
        sf.append("entry.dateentry,");
        sf.append("entry.entryconfiguredcode,");
        sf.append("entry.configproperties,");

        sf.append("qtyentry.id,");
        sf.append("qtyentry.seq,");
        sf.append("qtyentry.qtyentrymaterial,");
        sf.append("qtyentry.qtyentrybatchstartqty,");
        sf.append("qtyentry.qtyentrybatchendqty,");
        sf.append("qtyentry.qtyentryqtynumerator,");
        sf.append("qtyentry.qtyentryqtydenominator,");
        sf.append("qtyentry.qtyentryisstepfix,");
        sf.append("qtyentry.qtyentryfixscrap,");
        sf.append("qtyentry.qtyentryscraprate,");

        sf.append("copentry.copentrymaterial,");
        sf.append("copentry.copentryvaliddate,");
        sf.append("copentry.copentryinvaliddate,");
        sf.append("copentry.copentrytype,");
        sf.append("copentry.copentryauxproperty,");
        sf.append("copentry.copentryqty,");
        sf.append("copentry.copentryoperation,");

        sf.append("setupentry.id,");
        sf.append("setupentry.seq,");
        sf.append("setupentry.setupentrysetuplocation,");
        sf.append("setupentry.setupentryremark,");
        sf.append("setupentry.setupentryqty, ");

        sf.append("subentryentity.id,");
        sf.append("subentryentity.chararuleno,");
        sf.append("subentryentity.seq, ");
        sf.append("workstationentry.id,");
        sf.append("workstationentry.seq,");
        sf.append("workstationentry.workcenter, ");
        sf.append("workstationentry.workstation, ");
        sf.append("workstationentry.workentryqty ");

        return sf.toString();
    }

}
