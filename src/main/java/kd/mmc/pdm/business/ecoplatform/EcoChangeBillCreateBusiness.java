/*
 * Validates a JSON request for an engineering change bill and, when every check passes, saves one
 * pdm_bom_eco bill plus one pdm_ecobom record for each product row. The request has product rows
 * (pentry), and each product row carries component rows (bomentry) and co-product rows (copentry).
 * createBill runs the steps in order: permission test, parsing, checkData (header checks, then
 * checkData_PEntry and its nested row and child-row checks), and finally addChangeBill.
 * addChangeBill builds the bill and calls addEcoBom, addEcoBomEntry and addEcoBomCopEntry for each
 * row. All base-data lookups go through two per-instance caches, so objects loaded while
 * validating are reused while building. The build step dereferences those looked-up objects,
 * relying on validation having accepted them first.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * Creates engineering change bills and their ECO BOMs from JSON parameters.
 *
 * Builds and checks ECO change bill entries from JSON input; each checker returns "ok" on success,
 * or a localized message naming the row when the input is rejected.
 *
 * Builds engineering change bills from JSON input. Every checkData_ method returns "ok" on success
 * and otherwise a localized message, so callers compare against "ok" rather than testing for null.
 *
 * Builds change-bill data from JSON parameters and caches looked-up base data in per-instance
 * maps. Each check returns "ok" when the data passes, or the message text when it fails.
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

	/**
	 * The access to logging record class
	 */
    private static final Log log = LogFactory.getLog(EcoChangeBillCreateBusiness.class);
    /**
     * Values accepted by checkData_entryversioncontrol for entryversioncontrol. "D" is read by
     * isInitVersionControl as an initial version. In that case pentrybom becomes optional, and
     * pentrynewversion is required when the BOM type is versioned.
     */
    private static Set<String> versionControlValueSet = Sets.newHashSet("A", "B", "D");
	/**
	 * 描述：联副产品分录行标识允许的取值：新增A、修改C、失效E。
	 */
    private static Set<String> entryModeValueSet = Sets.newHashSet("A", "C", "E");
    /**
     * Component types accepted by checkData_entrytype. "B" marks a feature-type component:
     * checkData_featuretype then requires featuretype, checkData_bomSeq compares feature types
     * instead of materials, and addEcoBomEntry clears the material fields of such rows.
     */
    private static Set<String> entryTypeValueSet = Sets.newHashSet("A", "B");
    /**
     * Quantity types accepted by checkData_entryqtytype. Only "C" makes isSetpQty true, and that
     * is the only case in which qtyentry child rows are validated and written.
     */
    private static Set<String> entryQtyTypeValueSet = Sets.newHashSet("A", "B", "C");
    /**
     * Co-product type codes accepted by checkData_copEntryType. The check uses obj.toString(), so
     * a JSON number such as 10720 passes just like the string "10720".
     */
    private static Set<String> copEntryTypeValueSet = Sets.newHashSet("10720", "10730");
    /**
     * Single-object cache keyed by strings made from the entity name, a number or ids, and the
     * method name, for example "pdm_mftbom_" + id + "_getFullBom". ConcurrentHashMap rejects null
     * values, so every insert is guarded by a non-null check. As a result a lookup that finds
     * nothing is never cached and is queried again on every call. createBill clears this map after
     * the build step.
     */
    public Map<String, DynamicObject> dynamicObjectCacheMap = new ConcurrentHashMap<>();
    /**
     * Cache of whole result maps, used by getCacheBaseDataByFilter and getCacheBaseDataByNumber. A
     * result map is stored whatever its size, so a later call with the same key reuses it,
     * including a result with zero or several rows.
     */
    public Map<String, Map<Object, DynamicObject>> dynamicObjectMulCacheMap = new ConcurrentHashMap<>();

	/**
	 * The entry array of children
	 */
    private static final String[] childEntryArray = {"setupentry", "subentryentity", "workstationentry", "qtyentry"};

    /**
     * Each instance starts with empty caches. The instance keeps state between calls, so a
     * createBill run that clears these maps also clears them for any other run using the same
     * instance.
     */
    public EcoChangeBillCreateBusiness() {
        this.dynamicObjectCacheMap = new ConcurrentHashMap<>();
        this.dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns the response built by genReturnData. Each failure returns early with the success
     * flag false and empty data, in this order: empty input, missing permission, unparsable JSON,
     * validation messages. Save errors come back from addChangeBill in the same shape.
     */
    public JSONObject createBill(String params) {
        // Tested before the permission check, so an empty call fails without any lookup of the
        // current user.
        if (StringUtils.isEmpty(params)) {
            String msg = ResManager.loadKDString("传入参数为空。", "EcoChangeBillCreateBusiness_76", "mmc-pdm-business");
            return genReturnData(msg, false, "");
        }

        // 判断用户是否有新增工程变更单权限。
        if (!hasNewECNPermission()) {
            // The localized template takes the current user name as %1$s.
            String noPermForNewECNStr = ResManager.loadKDString("当前用户“%1$s”无新增工程变更单权限。", "EcoChangeBillCreateBusiness_74", "mmc-pdm-business");
            return genReturnData(String.format(noPermForNewECNStr, getCurrentUserName()), false, "");
        }

        // The empty object is replaced by the parse result. A parse exception is logged and
        // returned as a message containing the exception text instead of being thrown to the
        // caller.
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson = JSONObject.parseObject(params);
        } catch (Exception e) {
            log.error(e);
            String msg = String.format(ResManager.loadKDString("解析参数为JsonObject对象时发生错误: %1$s。", "EcoChangeBillCreateBusiness_69", "mmc-pdm-business"), e.getMessage());
            return genReturnData(msg, false, "");
        }

        // Validation and building are timed separately, in milliseconds. Both timings are logged
        // together only on the path that reaches the build step.
        long startTime1 = System.currentTimeMillis();
        // checkData returns exactly "ok" or a string of messages each followed by ";". Anything
        // other than "ok" goes back to the caller as one combined error text.
        String chkResult = checkData(paramsJson);
        if (!chkResult.equals("ok")) {
            return genReturnData(chkResult, false, "");
        }
        long enddate1 = System.currentTimeMillis() - startTime1;

        long startTime2 = System.currentTimeMillis();
        // Runs only after validation passed. Its getters and lookups reuse the objects that
        // validation placed in the caches.
        JSONObject genResultObject = addChangeBill(paramsJson);

        long enddate2 = System.currentTimeMillis() - startTime2;
        log.info(String.format("EcoChangeBillCreateBusiness.createBill validateData:%s,createBillData:%s", enddate1, enddate2));
        // Clears both caches so data loaded for this request is not served to the next request on
        // the same instance. This point is reached only after addChangeBill; an early return
        // leaves the caches filled until a later run gets here.
        dynamicObjectCacheMap.clear();
        dynamicObjectMulCacheMap.clear();
        return genResultObject;
    }

    /**
     * Builds the bill and its ECO BOMs in memory, then saves them in two steps: the bill first,
     * then all ECO BOMs. If the bill save reports errors, nothing else has been saved. If the ECO
     * BOM save fails, the already saved bill is deleted so no bill is left without its ECO BOMs.
     */
    private JSONObject addChangeBill(JSONObject paramsJson) {
        ORM orm = ORM.create();
        DynamicObject bill = orm.newDynamicObject("pdm_bom_eco");
        // The id is generated before saving because addEcoBom copies bill.getPkValue() into every
        // entry's entryecnid while building.
        Long id = orm.genLongId(bill.getDataEntityType());

        DynamicObject org = getOrg(paramsJson);
        // Set before the row loop because addEcoBom copies bill.getString("billno") into every
        // entry's entryecnno and copentryecnno. Setting it later would leave those fields empty.
        bill.set("billno", getBillNo(paramsJson, bill));
        // getBillStatus always returns "A", so every new bill starts in that status whatever the
        // request says.
        bill.set("billstatus", getBillStatus(paramsJson));
        bill.set("createtime", getCreateDate(paramsJson));
        bill.set("creator", getCreator(paramsJson));
        bill.set("name", paramsJson.getString("name"));
        // Must be set before the loop. addEcoBom reads the bill org as useorg and createorg, and
        // addEcoBomEntry reads that createorg to look up component manufacturing info.
        bill.set("org", org);
        bill.set("id", id);
        bill.set("enable", "1");
        bill.set("changetype", "A");
        // Runs after the standard header fields are assigned, so whatever it writes from the
        // request lands after those values.
        dealExtField(paramsJson, bill);

        // checkData_PEntry has already rejected a missing or empty pentry array, so size is at
        // least 1 here.
        JSONArray pentryArray = paramsJson.getJSONArray("pentry");
        int size = pentryArray.size();
        DynamicObjectCollection pentryColl = bill.getDynamicObjectCollection("pentry");
        // Parallel to the pentry rows: index i holds the ECO BOM built for row i, and all of them
        // are saved together after the bill.
        DynamicObject[] ecoBoms = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
            DynamicObject pentry = pentryColl.addNew();
            // getPBomByNumber returns a header-only BOM with the few columns listed in
            // getMulBomByNumber. getFullBom then loads the complete object, whose version,
            // auxproperty and entry collections are read below and in addEcoBom.
            DynamicObject bom = getPBomByNumber(paramsJson, pentryJsonObject);
            if (bom != null)
                bom = this.getFullBom(bom);
            // Without a BOM, as for an initial version with no pentrybom, the type comes from the
            // request's bomtype number. Otherwise it comes from the existing BOM, so a request
            // type different from the BOM's type has already been rejected by checkData_pentrybom.
            DynamicObject bomType = bom == null ? this.getBomType(pentryJsonObject) : bom.getDynamicObject("type");
            pentry.set("bomtype", bomType);
            // Only the first entry sets the bill's organisation type; later
            // entries never overwrite it.
            if (bill.getDynamicObject("type") == null) // 将第一个bom的组织形态作为单据上组织形态
                bill.set("type", bomType);

            // True when entryversioncontrol is "D" (any letter case). It selects how the
            // manufacturing material is found and whether a new version number is written.
            boolean isInitVersion = isInitVersionControl(pentryJsonObject);
            DynamicObject masterMft = null;
            DynamicObject materialmaster = this.getPMaterial(pentryJsonObject);

            pentry.set("pentrybom", bom);
            // An initial version has no BOM, so the manufacturing info is looked up by product
            // material and org. Otherwise it comes from the BOM, through its material reference or
            // its materialid plus org.
            if (isInitVersion) {
                masterMft = this.getMaterialMftByBom(null, materialmaster, org);
            } else {
                masterMft = this.getMaterialMftByBom(bom, null, org);
            }
            pentry.set("proentrymaterial", masterMft);
            pentry.set("proentrymaterialid", materialmaster);
            // Only non-initial rows have a BOM here; checkData_pentrybom requires pentrybom
            // whenever entryversioncontrol is not "D".
            if (!isInitVersion)
                pentry.set("bomauxproperty", bom.get("auxproperty")); // 辅助属性    初始版本时非必录
            pentry.set("entryversioncontrol", pentryJsonObject.getString("entryversioncontrol")); // 版本控制
            // Records the BOM's current version as the old version, or null when there is no BOM.
            pentry.set("pentryoldversion", bom == null ? null : bom.getDynamicObject("version")); // 旧版本号
            if (isInitVersionControl(pentryJsonObject)) // 新版本号(初始版本时)
                pentry.set("pentrynewversion", getPNewVersion(pentryJsonObject));
            // An explicit value is copied first. The next step then turns a null or empty value
            // into "A", so an explicit empty string also ends up as "A".
            if (pentryJsonObject.containsKey("pentryexecmode")) // 执行方式
                pentry.set("pentryexecmode", pentryJsonObject.getString("pentryexecmode"));
            if (isNullString(pentry.get("pentryexecmode"))) // 默认值
                pentry.set("pentryexecmode", "A");
            // Both dates are parsed by getDate from the raw request values.
            // checkData_pentryvaliddate has already required pentryvaliddate and checked its
            // format.
            pentry.set("pentryexecdate", getDate(pentryJsonObject.get("pentryexecdate"))); // 执行时间
            pentry.set("pentryvaliddate", getDate(pentryJsonObject.get("pentryvaliddate"))); // 生效日期
            DynamicObject ecoType = getEcoType(pentryJsonObject);
            // A request without ecotype falls back to the org's default change type from EcoUtils.
            if (ecoType == null)
                ecoType = EcoUtils.getDefaultEcoType(org.getLong("id"));
            pentry.set("ecotype", ecoType); // 变更类型
            pentry.set("pentryexecstatus", "A"); // 执行状态
            pentry.set("pentryecreason", getEcnReason(pentryJsonObject)); // 变更原因
            // A placeholder until the ECO BOM exists. It is written before dealExtField and
            // replaced with the real id after addEcoBom returns.
            pentry.set("ecobomid", 0L); // default 0
            dealExtField(pentryJsonObject, pentry);

            // The collection size right after addNew gives 1-based numbering: the third product
            // row gets seq 3. addEcoBom stores this number as the ECO BOM's productno.
            pentry.set("seq", pentryColl.size());
            // Needs seq, bomtype, proentrymaterial, pentrynewversion and pentryvaliddate already
            // set on the pentry, because addEcoBom reads them from it.
            DynamicObject ecoBom = addEcoBom(orm, bill, pentry, paramsJson, pentryJsonObject, bom);
            Long ecoBomId = ecoBom.getLong("id");
            pentry.set("ecobomid", ecoBomId);
            pentry.set("ecobomdata", ecoBom);
            ecoBoms[i] = ecoBom;
        }
        DynamicObject[] bills = new DynamicObject[1];
        bills[0] = bill;
        OperateOption option = this.getOperateOption();
        // The bill is saved first with the operate option from getOperateOption. At this point the
        // bill already holds the ECO BOM ids, but the ECO BOMs themselves are not saved yet.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pdm_bom_eco", bills, option);
        // A non-null error list alone does not stop the run; only a non-empty message from
        // getErrorMsg makes it return a failure.
        if (saveResult.getAllErrorOrValidateInfo() != null) {
            String errorString = getErrorMsg(saveResult);
            if (!StringUtils.isEmpty(errorString)) {
                String errorStr = String.format(ResManager.loadKDString("保存工程变更单时发生错误：%1$s。", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
                log.info(errorStr);
                return genReturnData(errorStr, false, "");
            }
        }
        // ECO BOMs are saved in one batch after the bill, using the same option.
        saveResult = OperationServiceHelper.executeOperate("save", "pdm_ecobom", ecoBoms, option);
        String errorString = getErrorMsg(saveResult);
        if (!StringUtils.isEmpty(errorString)) {
            // Deletes the bill saved above by its primary key, so a failure here does not leave a
            // bill whose ECO BOMs are missing.
            DeleteServiceHelper.delete(bill.getDataEntityType(), new Object[]{bill.getPkValue()});  // 有异常，删除单据
            String errorStr = String.format(ResManager.loadKDString("保存工程变更单时发生错误：%1$s。", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
            log.info(errorStr);
            return genReturnData(errorStr, false, "");
        }
        // On success the data part is a JSON string with billid, billno and billstatus. Callers
        // can use it to open the new bill.
        JSONObject dataJsonObject = new JSONObject();
        dataJsonObject.put("billid", bill.getPkValue());
        dataJsonObject.put("billno", bill.getString("billno"));
        dataJsonObject.put("billstatus", bill.getString("billstatus"));
        String successfulMsg = ResManager.loadKDString("生成成功", "EcoChangeBillCreateBusiness_01", "mmc-pdm-business");
        return genReturnData(successfulMsg, true, dataJsonObject.toJSONString());
    }

    /**
     * Builds one pdm_ecobom for a product row. With an existing BOM, the header fields are copied
     * from that BOM. Without one (initial version), they come from the pentry and the request,
     * with defaults such as yieldrate 1. Component rows and co-product rows are then added, and
     * edit-mode rows are expanded into before/after pairs.
     */
    private DynamicObject addEcoBom(ORM orm, DynamicObject bill, DynamicObject pentry, JSONObject paramsJson, JSONObject pentryJsonObject, DynamicObject bom) {
        DynamicObject ecoBom = orm.newDynamicObject("pdm_ecobom");
        Long ecoBomId = orm.genLongId(ecoBom.getDataEntityType());

        // proentrymaterial is read before the BOM test, so it must be set on the pentry even when
        // a BOM exists. Its masterid is replaced by the BOM's materialid whenever a BOM is
        // present.
        DynamicObject materialMasterId = pentry.getDynamicObject("proentrymaterial").getDynamicObject("masterid");
        if (bom != null)
            materialMasterId = bom.getDynamicObject("materialid");
        ecoBom.set("id", ecoBomId);
        ecoBom.set("status", "A");
        ecoBom.set("enable", "1");
        ecoBom.set("datasource", "3");
        // The source BOM's primary key is stored as a string, or null for an initial version.
        ecoBom.set("bomid", bom == null ? null : String.valueOf(bom.getPkValue()));
        ecoBom.set("useorg", bill.getDynamicObject("org")); // 使用组织
        // productno ties the ECO BOM to its product row through that row's seq, for example "2"
        // for the second pentry.
        ecoBom.set("productno", pentry.get("seq").toString());
        ecoBom.set("number", bom == null ? "" : bom.getString("number")); // bom编码
        // Without a BOM, the group comes from the request's pentrybomgroup. checkData_bomGroup
        // validates that number only for initial versions.
        ecoBom.set("group", bom == null ? this.getBomGroup(pentryJsonObject) : bom.getDynamicObject("group")); // bom分组，默认值
        ecoBom.set("createorg", bill.getDynamicObject("org")); // 创建组织
        ecoBom.set("materialid", materialMasterId);
        ecoBom.set("type", pentry.getDynamicObject("bomtype")); // BOM组织形态
        ecoBom.set("material", bom == null ? pentry.getDynamicObject("proentrymaterial") : bom.getDynamicObject("material")); // 主物料
        ecoBom.set("configuredcode", bom == null ? null : bom.getDynamicObject("configuredcode"));
        // For an initial version this is the pentry's pentrynewversion. It stays null when none
        // was given or the BOM type is not versioned.
        ecoBom.set("version", bom == null ? pentry.get("pentrynewversion") : bom.getDynamicObject("version")); // 版本
        ecoBom.set("replaceno", bom == null ? null : bom.getDynamicObject("replaceno"));
        ecoBom.set("optioncontrol", "A"); // 选配控制
        ecoBom.set("yieldrate", bom == null ? BigDecimal.ONE : bom.getBigDecimal("yieldrate")); // 默认值
        ecoBom.set("auxproperty", bom == null ? null : bom.get("auxproperty")); // 辅助属性
        ecoBom.set("iscoproduct", bom == null ? false : bom.getBoolean("iscoproduct"));
        ecoBom.set("description", bom == null ? "" : bom.getString("description"));
        // Without a BOM, the quantity unit falls back to the base unit of the material master
        // chosen above.
        ecoBom.set("qtybaseunit", bom == null ? materialMasterId.getDynamicObject("baseunit") : bom.getDynamicObject("qtybaseunit"));
        ecoBom.set("pentryvaliddate", pentry.get("pentryvaliddate")); // 生效日期

        // Component rows are optional here, but checkData_PEntry requires each product row to have
        // at least one component or co-product row.
        JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry"); //BOM物料行分录
        if (bomEntryArray != null && !bomEntryArray.isEmpty()) {
            int size = bomEntryArray.size();
            DynamicObjectCollection bomEntryColl = ecoBom.getDynamicObjectCollection("entry");
            for (int i = 0; i < size; i++) {
                JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(i);
                String entrymode = bomentryJsonObject.getString("entrymode");

                //bom行模式为编辑模式，转换为"B"与"C"两条
                if (isEditMode(bomentryJsonObject)) {
                    // Edit mode "C" produces two ECO rows from one request row: first a "B" row
                    // copied from the existing entry, then a "C" row with the requested values.
                    // Request rows [A, C, E] therefore become seq 1 (A), 2 (B), 3 (C), 4 (E).
                    DynamicObject ecoBomEntry = bomEntryColl.addNew();
                    addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJson, pentryJsonObject, bomentryJsonObject, bom, "B");
                    // Set after addEcoBomEntry, which ends with dealExtField. These ECN values
                    // therefore win over any request field of the same name.
                    ecoBomEntry.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntry.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntry.set("seq", bomEntryColl.size());

                    DynamicObject ecoBomEntryAfter = bomEntryColl.addNew();
                    addEcoBomEntry(orm, ecoBom, ecoBomEntryAfter, paramsJson, pentryJsonObject, bomentryJsonObject, bom, "C");
                    ecoBomEntryAfter.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntryAfter.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntryAfter.set("seq", bomEntryColl.size());
                } else {
                    // Modes "A" and "E" map to exactly one ECO row each, keeping the request's
                    // mode letter.
                    DynamicObject ecoBomEntry = bomEntryColl.addNew();
                    addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJson, pentryJsonObject, bomentryJsonObject, bom, entrymode);
                    ecoBomEntry.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntry.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntry.set("seq", bomEntryColl.size());
                }
            }
        }

        // 副产品明细
        JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
        // Co-product rows follow the same expansion as component rows. They receive only the bill
        // number (copentryecnno), with no bill id field.
        if (bomCopEntryArray != null && !bomCopEntryArray.isEmpty()) {
            int size = bomCopEntryArray.size();
            DynamicObjectCollection bomCopEntryColl = ecoBom.getDynamicObjectCollection("copentry");
            for (int i = 0; i < size; i++) {
                JSONObject bomCopEntryJsonObject = bomCopEntryArray.getJSONObject(i);
                String entrymode = bomCopEntryJsonObject.getString("copentrymode");

                //副产品行模式为编辑模式，转换为"B"与"C"两条
                if (isCopEditMode(bomCopEntryJsonObject)) {
                    DynamicObject ecoBomCopEntry = bomCopEntryColl.addNew();
                    addEcoBomCopEntry(orm, ecoBom, ecoBomCopEntry, paramsJson, pentryJsonObject, bomCopEntryJsonObject, bom, "B");
                    ecoBomCopEntry.set("copentryecnno", bill.getString("billno")); // ecn信息
                    ecoBomCopEntry.set("seq", bomCopEntryColl.size());

                    DynamicObject ecoBomEntryAfter = bomCopEntryColl.addNew();
                    addEcoBomCopEntry(orm, ecoBom, ecoBomEntryAfter, paramsJson, pentryJsonObject, bomCopEntryJsonObject, bom, "C");
                    ecoBomEntryAfter.set("copentryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntryAfter.set("seq", bomCopEntryColl.size());
                } else {
                    DynamicObject ecoBomCopEntry = bomCopEntryColl.addNew();
                    addEcoBomCopEntry(orm, ecoBom, ecoBomCopEntry, paramsJson, pentryJsonObject, bomCopEntryJsonObject, bom, entrymode);
                    ecoBomCopEntry.set("copentryecnno", bill.getString("billno")); // ecn信息
                    ecoBomCopEntry.set("seq", bomCopEntryColl.size());
                }
            }
        }
        return ecoBom;
    }

	/**
	 * Add an entry of ECO BOM
	 * 
	 * @param parentBom
	 *            The currently parent bill of material
	 * @param entrymode
	 *            Entry mode: "A" adds a new entry, "B" is the entry before the change,
	 *            "C" the entry after the change, "E" disables the entry
	 * @return the filled ECO BOM entry
	 */
	private DynamicObject addEcoBomEntry(ORM orm, DynamicObject ecoBom, DynamicObject ecoBomEntry, JSONObject paramsJson,
			JSONObject pentryJsonObject, JSONObject bomentryJsonObject, DynamicObject parentBom, String entrymode) {
		// Fills one ECO component row for one mode. "B", "C" and "E" start from a copy of the
		// existing BOM entry found by bomentryseq. "A" and "C" then take their business values
		// from the request; "A" also fills defaults from the material's manufacturing info. Child
		// rows given in the request replace the copied child rows. The steps run in a fixed order:
		// copy, link fields, request values, extension fields, transition fields, then the
		// feature-type clean-up.
		boolean isAdd = "A".equals(entrymode);
		boolean isBefore = "B".equals(entrymode);
		boolean isAfter = "C".equals(entrymode);
		boolean isDisable = "E".equals(entrymode);
		// getIntValue gives 0 for a missing "bomentryseq", which matches no entry; mode "A"
		// never uses the looked-up entry.
		int bomSeq = bomentryJsonObject.getIntValue("bomentryseq");
		// For modes B, C and E, checkData_bomSeq has confirmed that this seq exists in the full
		// BOM, so bomentry is non-null there. For mode A it may be null and is not used.
		DynamicObject bomentry = this.getBomEntryIdBySeq(parentBom, bomSeq);
		DynamicObject materialMasterId = null;
		DynamicObject materialMft = null;
		ecoBomEntry.set("entrymode", entrymode);
		if (isBefore || isAfter || isDisable) {
			// copy the fields and child entries of the existing BOM entry
			this.putBomEntryToEcoBom(bomentry, ecoBomEntry);
			// Keeps the original entry's position as entryseq. The ECO row's own seq is set by the
			// caller afterwards.
			ecoBomEntry.set("entryseq", bomentry.get("seq"));
		}
		// Reset first, so only the "B" and "E" rows point back to the original entry. A "C"
		// after-row never carries that link.
		ecoBomEntry.set("bomentry", null);
		if (isBefore || isDisable) {
			ecoBomEntry.set("bomentry", bomentry.getPkValue());
		}
		// Rows that change an existing entry reuse its primary key. An added row gets a freshly
		// generated id so it has its own identity before any save.
		if (!isAdd) {
			ecoBomEntry.set("entrybomentryid", bomentry.getPkValue());
		} else {
			Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.entry");
			ecoBomEntry.set("entrybomentryid", pBomEntryPK);
		}
		ecoBomEntry.set("acttime", getActTime(bomentryJsonObject));
		ecoBomEntry.set("estimatestatus", "A");
		ecoBomEntry.set("entrygroupno", getEntryGroupNo(bomentryJsonObject));
		ecoBomEntry.set("entryrefno", getEntryRefNo(bomentryJsonObject));
		ecoBomEntry.set("continuouspoint", "A");
		ecoBomEntry.set("iscanestimate", Boolean.valueOf(true));
		// For "C" these request values overwrite the ones copied from the original entry just
		// above. Fields not set here therefore keep their copied values.
		if (isAdd || isAfter) {
			materialMasterId = this.getEntryMaterial(bomentryJsonObject);
			// The manufacturing info is looked up for the component material in the ECO BOM's
			// creating org.
			materialMft = this.getMaterialMftByBom(null, materialMasterId, ecoBom.getDynamicObject("createorg"));
			BigDecimal fz = this.getEntryQtyNumerator(bomentryJsonObject);
			BigDecimal fm = this.getEntryQtyDenominator(bomentryJsonObject);
			ecoBomEntry.set("entrytype", bomentryJsonObject.getString("entrytype"));
			ecoBomEntry.set("entrymaterial", materialMft);
			ecoBomEntry.set("featuretype", this.getEntryFeatureType(bomentryJsonObject));
			ecoBomEntry.set("entrymaterialid", materialMasterId);
			// Computed by MMCUtils.divide from numerator and denominator. checkData_qtyValidate
			// has already required the denominator to be above zero.
			ecoBomEntry.set("entryqty", MMCUtils.divide(fz, fm));
			// Feature-type rows may have no material; they get 0L here and are cleared further
			// down.
			ecoBomEntry.set("entryunit", materialMasterId == null ? Long.valueOf(0l) : materialMasterId.getDynamicObject("baseunit"));
			DynamicObject entryVersion = this.getEntryVersion(bomentryJsonObject);
			// Set only when a version was found, so a "C" row keeps the version copied from the
			// original entry when the request gives none.
			if (entryVersion != null) {
				ecoBomEntry.set("entryversion", entryVersion);
			}
			DynamicObject entryConfigureCode = this.getEntryConfigureCode(bomentryJsonObject);
			if (entryConfigureCode != null) {
				ecoBomEntry.set("entryconfiguredcode", entryConfigureCode);
			}
			String entryQtyType = bomentryJsonObject.getString("entryqtytype");
			// A missing quantity type defaults to "A". checkData_entryqtytype has already rejected
			// a missing value, so this applies only if validation is bypassed.
			if (isNullString(entryQtyType)) {
				entryQtyType = "A";
			}
			ecoBomEntry.set("entryqtytype", entryQtyType);
			ecoBomEntry.set("entryqtynumerator", fz);
			ecoBomEntry.set("entryqtydenominator", fm);
			ecoBomEntry.set("entryfixscrap", this.getEntryFixscrap(bomentryJsonObject));
			ecoBomEntry.set("entryscraprate", this.getEntryScraprate(bomentryJsonObject));
			ecoBomEntry.set("entryvaliddate", this.getEntryValidDate(bomentryJsonObject));
			ecoBomEntry.set("entryinvaliddate", this.getEntryInvalidDate(bomentryJsonObject));
			ecoBomEntry.set("entryisjumplevel", Boolean.valueOf(this.getEntryIsJumpLevel(bomentryJsonObject)));
			ecoBomEntry.set("entryremark", this.getEntryRemark(bomentryJsonObject));
			ecoBomEntry.set("entryprocessseq", this.getEntryProcessSeq(bomentryJsonObject));
			ecoBomEntry.set("entryoperationnumber", this.getEntryOperationNumber(bomentryJsonObject));
			ecoBomEntry.set("entrymaterialattr", this.getEntryMaterialAttr(bomentryJsonObject));
			ecoBomEntry.set("entryleadtime", Integer.valueOf(this.getEntryLeadTime(bomentryJsonObject)));
			ecoBomEntry.set("entrynumber", materialMasterId == null ? "" : materialMasterId.getString("number"));
			ecoBomEntry.set("continuouspoint", "A");
			ecoBomEntry.set("iscanestimate", Boolean.valueOf(true));
			// Only added rows with known manufacturing info take these defaults. "C" rows keep the
			// values copied from the original entry.
			if (isAdd && materialMft != null) {
				// fill the remaining settings from the material's manufacturing info
				ecoBomEntry.set("entryownertype", "bos_org");
				ecoBomEntry.set("entryissuemode", materialMft.get("issuemode"));
				ecoBomEntry.set("entryiskey", materialMft.get("iskeypart"));
				ecoBomEntry.set("entryisbulkmaterial", materialMft.get("isbulkmaterial"));
				ecoBomEntry.set("entryisstockalloc", materialMft.get("isstockallot"));

				ecoBomEntry.set("entryisbackflush", materialMft.get("isbackflush"));
				ecoBomEntry.set("entryoutorg", materialMft.get("outstorageunit"));
				ecoBomEntry.set("entryoutwarehouse", materialMft.get("outwarehouse"));
				ecoBomEntry.set("entrytimeunit", "D");
				ecoBomEntry.set("entryoutlocation", materialMft.get("outwarelocation"));
				ecoBomEntry.set("entrysupplytype", "10910");
				ecoBomEntry.set("entrysupplyorg", materialMft.get("supplyorgunitid"));
				ecoBomEntry.set("entrywarehouse", materialMft.get("warehouse"));
				ecoBomEntry.set("entrylocation", materialMft.get("location"));
				// Falls back to "1" when no material master is resolved.
				ecoBomEntry.set("configproperties", materialMasterId == null ? "1" : materialMasterId.get("configproperties"));
			}
			// For each child collection, a non-empty request array clears the copied rows and
			// rebuilds them. An absent or empty array leaves the copied rows of a "C" row in
			// place.
			JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
			JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
			JSONArray subEntityEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
			JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");
			if (setupEntryArray != null && !setupEntryArray.isEmpty()) {
				DynamicObject bomType = this.getBomType(pentryJsonObject);
				// Setup rows are written only when the product row's BOM type has isinsloc set.
				// Otherwise the request array is ignored and any copied setup rows remain.
				if (this.bomTypeIsInsloc(bomType)) {
					ecoBomEntry.getDynamicObjectCollection("setupentry").clear();
					for (int j = 0; j < setupEntryArray.size(); j++) {
						JSONObject childJs = setupEntryArray.getJSONObject(j);
						DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("setupentry").addNew();
						ecoBomChildEntry.set("setupentryqty", getSetupEntryQty(childJs));
						ecoBomChildEntry.set("setupentrysetuplocation", getSetupEntrySetupLocation(childJs));
						ecoBomChildEntry.set("setupentryremark", getSetupEntryRemark(childJs));
						this.dealExtField(childJs, ecoBomChildEntry);
					}
				}
			}
			// Quantity-step rows are written only for quantity type "C" (isSetpQty). For any other
			// type the copied rows stay and the request array is ignored.
			if (qtyEntryArray != null && !qtyEntryArray.isEmpty() && isSetpQty(bomentryJsonObject)) {
				ecoBomEntry.getDynamicObjectCollection("qtyentry").clear();
				for (int j = 0; j < qtyEntryArray.size(); j++) {
					JSONObject childJs = qtyEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("qtyentry").addNew();
					ecoBomChildEntry.set("qtyentrybatchstartqty", this.getQtyEntryBatchStartQty(childJs));
					ecoBomChildEntry.set("qtyentrybatchendqty", this.getQtyEntryBatchEndQty(childJs));
					ecoBomChildEntry.set("qtyentryisstepfix", Boolean.valueOf(getQtyEntryIsStepFix(childJs)));
					ecoBomChildEntry.set("qtyentryqtynumerator", getQtyEntryQtyNumerator(childJs));
					ecoBomChildEntry.set("qtyentryqtydenominator", getQtyEntryQtyDenominator(childJs));
					ecoBomChildEntry.set("qtyentryfixscrap", getQtyEntryFixscrap(childJs));
					ecoBomChildEntry.set("qtyentryscraprate", this.getQtyEntryScrapRate(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
			if (subEntityEntryArray != null && !subEntityEntryArray.isEmpty()) {
				ecoBomEntry.getDynamicObjectCollection("subentryentity").clear();
				for (int j = 0; j < subEntityEntryArray.size(); j++) {
					JSONObject childJs = subEntityEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("subentryentity").addNew();
					ecoBomChildEntry.set("chararuleno", this.getCharaRuleNo(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
			if (workStationEntryArray != null && !workStationEntryArray.isEmpty()) {
				ecoBomEntry.getDynamicObjectCollection("workstationentry").clear();
				for (int j = 0; j < workStationEntryArray.size(); j++) {
					JSONObject childJs = workStationEntryArray.getJSONObject(j);
					DynamicObject ecoBomChildEntry = ecoBomEntry.getDynamicObjectCollection("workstationentry").addNew();
					// The workstation is resolved by number within the resolved work center, so
					// the same workstation number under two centers gives two different records.
					DynamicObject workCenter = getWorkCenter(childJs);
					String workStationNumber = childJs.getString("workstation");
					ecoBomChildEntry.set("workcenter", workCenter);
					ecoBomChildEntry.set("workstation", getWorkStation(workCenter, workStationNumber));
					ecoBomChildEntry.set("workentryqty", getWorkEntryQty(childJs));
					this.dealExtField(childJs, ecoBomChildEntry);
				}
			}
		}
		// Runs for every mode after the standard fields, so request extension fields land last,
		// apart from the transition and feature-type steps below.
		this.dealExtField(bomentryJsonObject, ecoBomEntry);
		// Transition quantity and start date apply to added, before and disabled rows. A "C"
		// after-row keeps whatever was copied from the original entry.
		if (isAdd || isBefore || isDisable) {
			ecoBomEntry.set("tranqty", this.getTranqty(bomentryJsonObject));
			ecoBomEntry.set("transtartdate", this.getTranstartDate(bomentryJsonObject));
		}
		// A feature-type row never keeps material data. For "B" and "E" rows the type comes from
		// the copied entry; for "A" and "C" rows it comes from the request.
		if ("B".equals(ecoBomEntry.getString("entrytype"))) {
			ecoBomEntry.set("entrymaterial", null);
			ecoBomEntry.set("entrymaterialid", null);
			ecoBomEntry.set("entrymaterialattr", "");
			ecoBomEntry.set("configproperties", "");
		}
		return ecoBomEntry;
	}
	/**
	 * put Bom entry information to ECO Bom entry
	 * 
	 * @param bomEntry
	 * @param ecoBomEntry
	 */
	private void putBomEntryToEcoBom(DynamicObject bomEntry, DynamicObject ecoBomEntry) {
		// Copies every field present in both entries under the same name, except the identity,
		// position and child-collection names in noFiledSet. Null values and collection values are
		// skipped. A field named multilanguagetext is rebuilt through setLocaleString instead of
		// shared. Child rows are then appended row by row for each name in childEntryArray.
		Set<String> bomEntryFieldSet = this.getFieldSet(bomEntry);
		Set<String> ecoBomEntryFieldSet = this.getFieldSet(ecoBomEntry);
		// Excluding id, seq and the like keeps the ECO row's own identity and position. The four
		// child-collection names are handled by the loop further down instead.
		Set<String> noFiledSet = Sets.newHashSet( new String[] { "id", "ecobomentryid", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq",
				"setupentry", "subentryentity", "workstationentry", "qtyentry" });
		for (String fieldNumber : bomEntryFieldSet) {
			// exclude some merge fields that are not needed
			if (ecoBomEntryFieldSet.contains(fieldNumber) && !noFiledSet.contains(fieldNumber)) {
				Object value = bomEntry.get(fieldNumber);
				if ((value == null) || (value instanceof DynamicObjectCollection) 
						|| (value instanceof MulBasedataDynamicObjectCollection)) {
				} else if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
					DynamicObjectCollection newLocCol = this.setLocaleString(bomEntry, fieldNumber);
					log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol=" + newLocCol.toString());
					ecoBomEntry.set(fieldNumber, newLocCol);
				} else {
					ecoBomEntry.set(fieldNumber, value);
				}
			}
		}
		// The ECO row was just created with addNew, so these collections start empty. The copied
		// child rows are the only ones present until addEcoBomEntry replaces them with request
		// rows.
		for (int i = 0; i < childEntryArray.length; i++) {
			String entryName = childEntryArray[i];
			DynamicObjectCollection bomChildEntryColl = bomEntry.getDynamicObjectCollection(entryName);
			DynamicObjectCollection ecoBomChildEntryColl = ecoBomEntry.getDynamicObjectCollection(entryName);
			if (bomChildEntryColl != null && !bomChildEntryColl.isEmpty()) {
				for (int j = 0; j < bomChildEntryColl.size(); j++) {
					DynamicObject bomChildEntry = bomChildEntryColl.get(j);
					DynamicObject ecoBomChildEntry = ecoBomChildEntryColl.addNew();
					this.putChildEntryToEcoBom(bomChildEntry,ecoBomChildEntry);
				}
			}
		}
	}
	/**
	 * Returns a new set on each call, holding the identity and position fields to leave out when
	 * copying, so a caller may change the set freely.
	 */
	@Override
	public  Set<String> getNotFieldSet() {
		return Sets.newHashSet(new String[] { "id", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq" });
	}
	/**
	 * Put child entry to ECO Bom entry
	 * 
	 * @param bomChildEntry
	 * @param ecoBomChildEntry
	 */
	private void putChildEntryToEcoBom(DynamicObject bomChildEntry, DynamicObject ecoBomChildEntry) {
		// A child row is copied through the inherited putDynaicObject, not with the field filter
		// used for entry rows.
		this.putDynaicObject(bomChildEntry, ecoBomChildEntry);
	}

	/**
	 * Runs the five header checks and collects every failing message, each followed by ";".
	 * Product rows are checked only when the header passes, since the row checks call getOrg and
	 * use the org they get.
	 */
	private String checkData(JSONObject paramsJson) {
		StringBuilder sb = new StringBuilder();
		String chkOrgMsg = this.checkData_org(paramsJson);
		// A result counts as a pass when isNullString accepts it or it is exactly "ok"; any other
		// text is a message to report.
		if (!isNullString(chkOrgMsg) && !"ok".equals(chkOrgMsg)) {
			sb.append(chkOrgMsg).append(";");
		}
		String chkBillNoMsg = this.checkData_billno(paramsJson);
		if (!isNullString(chkBillNoMsg) && !"ok".equals(chkBillNoMsg)) {
			sb.append(chkBillNoMsg).append(";");
		}
		String chkNameMsg = this.checkData_Name(paramsJson);
		if (!isNullString(chkNameMsg) && !"ok".equals(chkNameMsg)) {
			sb.append(chkNameMsg).append(";");
		}
		String chkCreator = this.checkData_Creator(paramsJson);
		if (!isNullString(chkCreator) && !"ok".equals(chkCreator)) {
			sb.append(chkCreator).append(";");
		}
		String chkCreatetime = this.checkData_Createtime(paramsJson);
		if (!isNullString(chkCreatetime) && !"ok".equals(chkCreatetime)) {
			sb.append(chkCreatetime).append(";");
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return this.checkData_PEntry(paramsJson);
	}
	/**
	 * Check the product information entries
	 * 
	 * @param paramsJson
	 */
	private String checkData_PEntry(JSONObject paramsJson) {
		// Rejects a missing or empty pentry array. Otherwise it checks each product row and
		// collects the messages, returning "ok" only when none were collected.
		String chkMsg = "";
		JSONArray pentryArray = paramsJson.getJSONArray("pentry");
		if (pentryArray == null || pentryArray.isEmpty()) {
			chkMsg = ResManager.loadKDString("变更单产品信息分录不允许为空。", "EcoChangeBillCreateBusiness_13", "mmc-pdm-business",
					new Object[0]);
			return chkMsg;
		}
		int size = pentryArray.size();
		StringBuilder sb = new StringBuilder();
		// check each product information row
		for (int i = 0; i < size; i++) {
			JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
			// Messages use 1-based row numbers, so the first product row is reported as row 1.
			int rowIndex = i + 1;
			String chkMsgVersionControl = this.checkData_entryversioncontrol(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgVersionControl) && !"ok".equals(chkMsgVersionControl)) {
				sb.append(chkMsgVersionControl).append(";");
			}
			// A bad or unknown BOM type skips the remaining checks for this row. Later checks call
			// getBomType and use the result directly, for example checkData_pentrybom and
			// checkData_pentrynewversion.
			String chkMsgBomType = this.checkData_BomType(pentryJsonObject);
			if (!isNullString(chkMsgBomType) && !"ok".equals(chkMsgBomType)) {
				sb.append(chkMsgBomType).append(";");
				continue;
			}
			String chkMsgPMaterial = this.checkData_proentrymaterial(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgPMaterial) && !"ok".equals(chkMsgPMaterial)) {
				sb.append(chkMsgPMaterial).append(";");
			}
			String chkMsgBom = this.checkData_pentrybom(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgBom) && !"ok".equals(chkMsgBom)) {
				sb.append(chkMsgBom).append(";");
			}
			String chkMsgNewVersion = this.checkData_pentrynewversion(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgNewVersion) && !"ok".equals(chkMsgNewVersion)) {
				sb.append(chkMsgNewVersion).append(";");
			}
			String chkMsgValidDate = this.checkData_pentryvaliddate(paramsJson, pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgValidDate) && !"ok".equals(chkMsgValidDate)) {
				sb.append(chkMsgValidDate).append(";");
			}
			String chkMsgEcoType = this.checkData_ecotype(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgEcoType) && !"ok".equals(chkMsgEcoType)) {
				sb.append(chkMsgEcoType).append(";");
			}
			String chkMsgEcnReason = this.checkData_ecnreason(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgEcnReason) && !"ok".equals(chkMsgEcnReason)) {
				sb.append(chkMsgEcnReason).append(";");
			}
			String chkMsgBomGroup = this.checkData_bomGroup(pentryJsonObject, rowIndex);
			if (!isNullString(chkMsgBomGroup) && !"ok".equals(chkMsgBomGroup)) {
				sb.append(chkMsgBomGroup).append(";");
			}
			JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
			JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
			// Each product row needs at least one component row or one co-product row. Having only
			// co-product rows is enough.
			if ((bomEntryArray == null || bomEntryArray.isEmpty()) && (bomCopEntryArray == null || bomCopEntryArray.isEmpty()) ) {
				chkMsg = String.format(
						ResManager.loadKDString("第“%1$s”行产品信息分录对应的ECO_BOM子分录不能为空。",
								"EcoChangeBillCreateBusiness_77", "mmc-pdm-business", new Object[0]),
						rowIndex);
				sb.append(chkMsg).append(";");
			}
			// A failure in the component or co-product rows stops checking the remaining product
			// rows, so later rows are not reported in the same response. Product-level failures
			// above do not stop the loop.
			String chkMsgBomEntry = this.checkData_BomEntry(paramsJson,pentryJsonObject,rowIndex);
			if (!isNullString(chkMsgBomEntry) && !"ok".equals(chkMsgBomEntry)) {
				sb.append(chkMsgBomEntry).append(";");
				break;
			}
			String chkMsgBomCopEntry = this.checkData_BomCopEntry(paramsJson,pentryJsonObject,rowIndex);
			if (!isNullString(chkMsgBomCopEntry) && !"ok".equals(chkMsgBomCopEntry)) {
				sb.append(chkMsgBomCopEntry).append(";");
				break;
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";
	}

	/**
	 * Checks each component row of one product row. The basic field checks always run. The date
	 * checks, the added-material check and the child-row checks run in a chain, where each step
	 * runs only when the one before it passed. A failing child-row check stops checking the
	 * remaining component rows.
	 */
	private String checkData_BomEntry(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
		JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry");
		if (bomEntryArray == null || bomEntryArray.isEmpty()) {
			return "ok";
		}

		int bomSize = bomEntryArray.size();
		// Null for an initial version without pentrybom. checkData_bomSeq and
		// checkData_AddMaterial rely on it only when it is set.
		DynamicObject bomHead = getPBomByNumber(paramsJson, pentryJsonObject);
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getOrg(paramsJson);
		String chkMsg = "";
		for (int j = 0; j < bomSize; j++) {
			JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;

			// 行标识，新增A，修改C，失效E
			String chkMsgEntryMode = checkData_entrymode(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMode) && !"ok".equals(chkMsgEntryMode)) {
				sb.append(chkMsgEntryMode).append(";");
			}

			// 组件类型
			String chkMsgEntryType = checkData_entrytype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryType) && !"ok".equals(chkMsgEntryType)) {
				sb.append(chkMsgEntryType).append(";");
			}

			// 组件编码
			String chkMsgEntryMaterial = checkData_entrymaterial(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMaterial) && !"ok".equals(chkMsgEntryMaterial)) {
				sb.append(chkMsgEntryMaterial).append(";");
			}
			// 取当前行组件的物料生产
			DynamicObject entryMaterial = getEntryMaterial(bomentryJsonObject);
			// Looked up for every component row whatever its mode. A row without entrymaterial
			// resolves to no material and also gets this message. The message reports the product
			// row number rowIndex.
			DynamicObject materialMft = getMaterialMftByBom(null, entryMaterial, org);
			if (materialMft == null) {
				chkMsg = String.format(ResManager.loadKDString("第“%1$s”行变更单的组件编码“%2$s”在生产组织“%3$s”下无物料生产信息。",
						"EcoChangeBillCreateBusiness_75", "mmc-pdm-business", new Object[0]), rowIndex,
						entryMaterial == null ? "" : entryMaterial.getString("number"), org.getString("number"));
				sb.append(chkMsg).append(";");
			}

			// 自制件特征类型
			String chkMsgFeatureType = checkData_featuretype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgFeatureType) && !"ok".equals(chkMsgFeatureType)) {
				sb.append(chkMsgFeatureType).append(";");
			}

			// 序号
			String chkMsgBomSeq = checkData_bomSeq(bomentryJsonObject, rowIndex2, bomHead);
			// Passes bomHead so the seq can be matched against the existing BOM's entries for
			// modes other than "A".
			if (!isNullString(chkMsgBomSeq) && !"ok".equals(chkMsgBomSeq)) {
				sb.append(chkMsgBomSeq).append(";");
			}

			// 组件版本
			String chkMsgEntryVersion = checkData_entryversion(pentryJsonObject, bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryVersion) && !"ok".equals(chkMsgEntryVersion)) {
				sb.append(chkMsgEntryVersion).append(";");
			}

			// 构成配置码
			String chkMsgEntryConfigureCode = checkData_entryconfiguredcode(paramsJson, bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryConfigureCode) && !"ok".equals(chkMsgEntryConfigureCode)) {
				sb.append(chkMsgEntryConfigureCode).append(";");
			}

			// 数量类型
			String chkMsgEntryQtyType = checkData_entryqtytype(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryQtyType) && !"ok".equals(chkMsgEntryQtyType)) {
				sb.append(chkMsgEntryQtyType).append(";");
			}

			// 用量分子值 校验
			String chkMsgQtyValidate = checkData_qtyValidate(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
			}

			// 基数转换 校验
			String chkMsgTransDate = checkData_transDate(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgTransDate) && !"ok".equals(chkMsgTransDate)) {
				sb.append(chkMsgTransDate).append(";");
			}

			// 正常来源 校验
			String chkMsgActTime = checkData_acttime(bomentryJsonObject, rowIndex2);
			if (!isNullString(chkMsgActTime) && !"ok".equals(chkMsgActTime)) {
				sb.append(chkMsgActTime).append(";");
			}

			// 生效日期 有效性
			String chkMsgEntryvaliddate = checkData_entryvaliddate(bomentryJsonObject, rowIndex2);
			// The date checks form a chain: a row's validity date, then its invalid date, then
			// their order, then the added-material rule. Each is checked only when the one before
			// it passed, so a row reports at most one message from this chain.
			if (!isNullString(chkMsgEntryvaliddate) && !"ok".equals(chkMsgEntryvaliddate)) {
				sb.append(chkMsgEntryvaliddate).append(";");
			} else {
				// 失效日期 有效性
				String chkMsgEntryinvaliddate = checkData_entryinvaliddate(bomentryJsonObject, rowIndex2);
				if (!isNullString(chkMsgEntryinvaliddate) && !"ok".equals(chkMsgEntryinvaliddate)) {
					sb.append(chkMsgEntryinvaliddate).append(";");
				} else {
					// 日期有效性
					String chkMsgEntryDateValidate = checkData_entryDateValidate(bomentryJsonObject, rowIndex2);
					if (!isNullString(chkMsgEntryDateValidate) && !"ok".equals(chkMsgEntryDateValidate)) {
						sb.append(chkMsgEntryDateValidate).append(";");
					} else {

						// 新增物料
						String chkMsgAddMaterial = checkData_AddMaterial(bomentryJsonObject, rowIndex2, bomHead);
						if (!isNullString(chkMsgAddMaterial) && !"ok".equals(chkMsgAddMaterial)) {
							sb.append(chkMsgAddMaterial).append(";");
						} else {

							// 工位清单分录行
							String chkMsgWoskStationEntry = checkData_WorkStationEntry(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							// The child-row checks run only when the whole date and material chain
							// above passed. Any failure here appends its message and leaves the
							// component loop with break.
							if (!isNullString(chkMsgWoskStationEntry) && !"ok".equals(chkMsgWoskStationEntry)) {
								sb.append(chkMsgWoskStationEntry).append(";");
								break;
							}

							// 替代料
							String chkMsgSubEntry = checkData_SubEntryEntity(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							if (!isNullString(chkMsgSubEntry) && !"ok".equals(chkMsgSubEntry)) {
								sb.append(chkMsgSubEntry).append(";");
								break;
							}

							// 配套品分录行
							String chkMsgsetupEntry = checkData_setupEntry(paramsJson, pentryJsonObject,
									bomentryJsonObject, rowIndex2);
							if (!isNullString(chkMsgsetupEntry) && !"ok".equals(chkMsgsetupEntry)) {
								sb.append(chkMsgsetupEntry).append(";");
								break;
							}

							// 分配交货分录行
							String chkMsgQtyEntry = checkData_qtyEntry(paramsJson, pentryJsonObject, bomentryJsonObject,
									rowIndex2);
							if (!isNullString(chkMsgQtyEntry) && !"ok".equals(chkMsgQtyEntry)) {
								sb.append(chkMsgQtyEntry).append(";");
								break;
							}
						}
					}
				}
			}

		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * Checks each co-product row of one product row with the same structure as the component-row
	 * check. The co-product material must also have manufacturing info in the org with
	 * isjointproduct set. A process-operation check ends the chain, and co-product rows have no
	 * child collections to check.
	 */
	private String checkData_BomCopEntry(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
		JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
		if (bomCopEntryArray == null || bomCopEntryArray.isEmpty()) {
			return "ok";
		}

		int bomSize = bomCopEntryArray.size();
		DynamicObject bomHead = getPBomByNumber(paramsJson, pentryJsonObject);
		StringBuilder sb = new StringBuilder();
		DynamicObject org = getOrg(paramsJson);
		String chkMsg = "";
		for (int j = 0; j < bomSize; j++) {
			JSONObject bomCopEntryJsonObject = bomCopEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;

			// 行标识，新增A，修改C，失效E
			String chkMsgEntryMode = checkData_copEntrymode(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMode) && !"ok".equals(chkMsgEntryMode)) {
				sb.append(chkMsgEntryMode).append(";");
			}

			// 组件类型
			String chkMsgEntryType = checkData_copEntryType(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryType) && !"ok".equals(chkMsgEntryType)) {
				sb.append(chkMsgEntryType).append(";");
			}

			// 组件编码
			String chkMsgEntryMaterial = checkData_copEntrymaterial(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryMaterial) && !"ok".equals(chkMsgEntryMaterial)) {
				sb.append(chkMsgEntryMaterial).append(";");
			}
			// 取当前行组件的物料生产
			DynamicObject entryMaterial = getCopEntryMaterial(bomCopEntryJsonObject);
			// Two separate failures are possible here: no manufacturing info in the org, or
			// manufacturing info without isjointproduct.
			DynamicObject materialMft = getMaterialMftByBom(null, entryMaterial, org);
			if (materialMft == null) {
				chkMsg = String.format(
						ResManager.loadKDString("第[%1$s]行变更单的联副产品分录的产品编码[%2$s]在生产组织[%3$s]下无物料生产信息.",
								"EcoChangeBillCreateBusiness_93", "mmc-pdm-business", new Object[0]),
						rowIndex, entryMaterial == null ? "" : entryMaterial.getString("number"), org.getString("number"));
				sb.append(chkMsg).append(";");
			} else {
				if (!materialMft.getBoolean("isjointproduct")) {
					chkMsg = String.format(
							ResManager.loadKDString("第[%1$s]行变更单的联副产品分录的产品编码[%2$s]的生产信息设置中未勾选【可联副产品】.",
									"EcoChangeBillCreateBusiness_94", "mmc-pdm-business", new Object[0]),
							rowIndex, entryMaterial == null ? "" : entryMaterial.getString("number"));
					sb.append(chkMsg).append(";");
				}
			}

			// 序号
			String chkMsgBomSeq = checkData_bomCopSeq(bomCopEntryJsonObject, rowIndex2, bomHead);
			// For modes other than "A", copentryseq must point to an existing co-product row of
			// the BOM with the same material.
			if (!isNullString(chkMsgBomSeq) && !"ok".equals(chkMsgBomSeq)) {
				sb.append(chkMsgBomSeq).append(";");
			}

			// 产品版本
			String chkMsgEntryVersion = checkData_copEntryversion(pentryJsonObject, bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgEntryVersion) && !"ok".equals(chkMsgEntryVersion)) {
				sb.append(chkMsgEntryVersion).append(";");
			}

			// 用量分子
			String chkMsgQtyValidate = checkData_copEntryQtyValidate(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
			}

			// 正常来源 校验
			String chkMsgActTime = checkData_copActtime(bomCopEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgActTime) && !"ok".equals(chkMsgActTime)) {
				sb.append(chkMsgActTime).append(";");
			}

			// 生效日期 有效性
			String chkMsgEntryvaliddate = checkData_copEntryvaliddate(bomCopEntryJsonObject, rowIndex2);
			// As for components, the date checks, the added-material rule and the operation check
			// form a chain that stops at its first failure.
			if (!isNullString(chkMsgEntryvaliddate) && !"ok".equals(chkMsgEntryvaliddate)) {
				sb.append(chkMsgEntryvaliddate).append(";");
			} else {
				// 失效日期 有效性
				String chkMsgEntryinvaliddate = checkData_copEntryinvaliddate(bomCopEntryJsonObject, rowIndex2);
				if (!isNullString(chkMsgEntryinvaliddate) && !"ok".equals(chkMsgEntryinvaliddate)) {
					sb.append(chkMsgEntryinvaliddate).append(";");
				} else {
					// 日期有效性
					String chkMsgEntryDateValidate = checkData_copEntryDateValidate(bomCopEntryJsonObject, rowIndex2);
					if (!isNullString(chkMsgEntryDateValidate) && !"ok".equals(chkMsgEntryDateValidate)) {
						sb.append(chkMsgEntryDateValidate).append(";");
					} else {
						// 新增物料
						String chkMsgAddMaterial = checkData_CopAddMaterial(bomCopEntryJsonObject, rowIndex2, bomHead);
						if (!isNullString(chkMsgAddMaterial) && !"ok".equals(chkMsgAddMaterial)) {
							sb.append(chkMsgAddMaterial).append(";");
						} else {

							// 成本核算方式
							String chkMsgOperation = checkData_copEntryOperation(bomCopEntryJsonObject, rowIndex2);
							if (!isNullString(chkMsgOperation) && !"ok".equals(chkMsgOperation)) {
								sb.append(chkMsgOperation).append(";");
							}
						}
					}
				}
			}

		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * 校验工位清单分录
	 */
	private String checkData_WorkStationEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {

		// An absent or empty workstation array returns an empty string, which the caller treats as
		// a pass through isNullString.
		String chkMsg = "";
		JSONArray workStationEntryArray = bomentryJsonObject.getJSONArray("workstationentry");

		if (workStationEntryArray == null || workStationEntryArray.isEmpty()) {
			return chkMsg;
		}

		int size = workStationEntryArray.size();
		StringBuilder sb = new StringBuilder();
		Set<String> repeatSet = new HashSet<>(16);
		// repeatSet detects repeated work center and workstation pairs, keyed
		// "centerId_stationId". wcMap keeps the running quantity total for each work center.
		Map<Long, BigDecimal> wcMap = new HashMap<>(16);
		// 当前组件的用量
		BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
		BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
		// The component usage is numerator divided by denominator. The workstation quantities for
		// one work center must not add up to more than this.
		BigDecimal bomQty = MMCUtils.divide(fz, fm);
		for (int j = 0; j < size; j++) {
			JSONObject workStationEntryJsonObject = workStationEntryArray.getJSONObject(j);
			int rowIndex2 = j + 1;
			// 校验工作中心称为必填项
			String chkMsgWorkCenter = checkData_workCenter(workStationEntryJsonObject, rowIndex2);
			// The per-row checks form a chain: work center, then workstation, then a positive
			// quantity. Only a row passing all three takes part in the duplicate and total checks.
			if (!isNullString(chkMsgWorkCenter) && !"ok".equals(chkMsgWorkCenter)) {
				sb.append(chkMsgWorkCenter).append(";");
			} else {

				String chkMsgWorkStation = checkData_workStation(workStationEntryJsonObject, rowIndex2);
				if (!isNullString(chkMsgWorkStation) && !"ok".equals(chkMsgWorkStation)) {
					sb.append(chkMsgWorkStation).append(";");
				} else {
					String chkMsgWorkEntryQty = checkData_workEntryQty(workStationEntryJsonObject, rowIndex2);
					if (!isNullString(chkMsgWorkEntryQty) && !"ok".equals(chkMsgWorkEntryQty)) {
						sb.append(chkMsgWorkEntryQty).append(";");
					} else {
						// 判断工作中心、工位是否是重复的，如果重复则报错
						String workStationNumber = getStringValue(workStationEntryJsonObject.get("workstation"));
						DynamicObject workCenter = getWorkCenter(workStationEntryJsonObject);
						DynamicObject workStation = getWorkStation(workCenter, workStationNumber);
						// A workstation that cannot be resolved skips the duplicate and total
						// checks. checkData_workStation has already reported that case.
						if (workStation == null) {
							// 如果不存在则不进行数量相关的校验

						} else {
							if (!repeatSet.add(workCenter.getLong("id") + "_" + workStation.getLong("id"))) {
								chkMsg = String.format(
										ResManager.loadKDString(
												"第“%1$s”行工位清单分录中，工作中心“%2$s”及工位编码“%3$s”存在重复项，请检查。",
												"EcoChangeBillCreateBusiness_51", "mmc-pdm-business", new Object[0]),
										rowIndex2, workCenter.getString("number"), workStation.getString("number"));
								sb.append(chkMsg).append(";");
							} else {
								BigDecimal workEntryQty = getWorkEntryQty(workStationEntryJsonObject);
								// 数量累加
								BigDecimal sumQty = wcMap.get(workCenter.getLong("id"));
								// Example: usage 2 and two rows for work center W with quantities
								// 1.5 and 0.8. The second row gives a total of 2.3, which is over
								// 2, so it is reported. Because a failing total is not stored, the
								// next row for W is again compared from 1.5.
								if (sumQty == null) {
									sumQty = BigDecimal.ZERO;
								}
								sumQty = sumQty.add(workEntryQty);
								if (sumQty.compareTo(bomQty) > 0) {
									chkMsg = String.format(
											ResManager.loadKDString(
													"第“%1$s”行工位清单分录中，工作中心“%2$s”对应的工位数量“%3$s”超过了BOM分录的分子数量“%4$s”，请检查。",
													"EcoChangeBillCreateBusiness_52", "mmc-pdm-business", new Object[0]),
											rowIndex2, workCenter.getString("number"), sumQty, bomQty);
									sb.append(chkMsg).append(";");
								} else {
									wcMap.put(workCenter.getLong("id"), sumQty);
								}

							}
						}

					}
				}
			}
		}

		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";

	}

	/**
	 * Accepts only "A", "C" or "E", matched by exact case. The message ends with the row's
	 * material number or, when that is absent, its feature type number, so the caller can find the
	 * row.
	 */
	public String checkData_entrymode(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrymode";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);
		// A non-string value is compared through toString, so only exactly "A", "C" or "E" passes.
		if (obj != null) {
			if (entryModeValueSet.contains(obj.toString())) {
				return "ok";
			}
		}
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中，第“%1$s”行BOM分录的行标识字段“%2$s”不符合数据要求：只允许传入“新增A，修改C，失效E”等三种类型数据。",
				"EcoChangeBillCreateBusiness_27", "mmc-pdm-business", new Object[0]), rowIndex,
				obj == null ? "" : obj.toString());
		return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
	}

	private String checkData_entrytype(JSONObject bomentryJsonObject, int rowIndex) {
		String filedNumber = "entrytype";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);
		if (obj != null) {
			if (entryTypeValueSet.contains(obj.toString())) {
				return "ok";
			}
		}
		chkMsg = String.format(ResManager.loadKDString(
				"传入参数中，第“%1$s”行BOM分录的组件类型字段“%2$s”不符合数据要求：只允许传入“库存A、选项类B”两种类型数据。",
				"EcoChangeBillCreateBusiness_28", "mmc-pdm-business", new Object[0]), rowIndex,
				obj == null ? "" : obj.toString());
		return chkMsg + " " + getMaterialNumber(bomentryJsonObject);

	}

	/**
	 * Requires entrymaterial and exactly one matching bd_material record. Zero matches and several
	 * matches give different messages from checkBaseDataIsExists.
	 */
	public String checkData_entrymaterial(JSONObject bomentryJsonObject, int rowIndex) {

		// 校验组件编码
		String filedNumber = "entrymaterial";

		String chkMsg = "";
		// 取值
		Object obj = bomentryJsonObject.get(filedNumber);

		// 校验取值是否必填
		chkMsg = checkIsMustInput(obj, filedNumber);
		if (!"ok".equals(chkMsg)) {
			return chkMsg;
		}

		// 校验取值是否存在
		String baseEntityName = "bd_material";
		String fieldName = ResManager.loadKDString("组件编码", "EcoChangeBillCreateBusiness_29",
				"mmc-pdm-business", new Object[0]);
		chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
		return chkMsg;
	}

    /**
     * Only feature-type rows (entrytype "B") need a featuretype, and it must match exactly one
     * mpdm_featuretype record. Every other row passes regardless of the value.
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
     * Mode "A" rows pass without a seq. Any other mode needs a non-zero bomentryseq that exists
     * among the full BOM's entries, so bomHead must have been resolved from pentrybom.
     * Feature-type entries must keep the same feature type when one is given; stock entries must
     * carry the same component material id as the request.
     */
    private String checkData_bomSeq(JSONObject bomentryJsonObject, int rowIndex, DynamicObject bomHead) {
        if (isAddMode(bomentryJsonObject)) {
            return "ok";
        }

        String filedNumber = "bomentryseq";
        String chkMsg = "";
        Object obj = bomentryJsonObject.get(filedNumber);

        // checkIsMustInput treats an Integer 0 as missing, so bomentryseq 0 is rejected here
        // instead of failing the lookup below.
        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        DynamicObject bom = getFullBom(bomHead);
        // The seq is parsed from the value's string form and matched against each entry's seq by
        // getBomEntryIdBySeq.
        DynamicObject bomentry = getBomEntryIdBySeq(bom, Integer.parseInt(obj.toString()));
        if (bomentry == null) {
            chkMsg = String.format(ResManager
                .loadKDString("BOM编码“%1$s”的分录中不存在序号为“%2$s”的数据。", "EcoChangeBillCreateBusiness_32",
                    "mmc-pdm-business", new Object[] {}),
                bom.getString("number"), obj.toString());
            return chkMsg;
        } else {
            // The request's feature type is compared only when the request supplies one. An absent
            // featuretype on a feature-type row passes this check.
            if ("B".equals(bomentry.getString("entrytype"))) {// 特征类
                DynamicObject featureType = getEntryFeatureType(bomentryJsonObject);
                DynamicObject bomFeatureType = bomentry.getDynamicObject("featuretype");

                if (featureType != null && !featureType.getPkValue().equals(bomFeatureType.getPkValue())) {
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
                Long entryMaterialId = entryMaterial == null ? null : entryMaterial.getLong("id");
                // A request row whose material cannot be resolved counts as a mismatch, because
                // entryMaterialId stays null.
                if (entryMaterialId == null || !entryMaterialId.equals(bomentry.getDynamicObject("entrymaterialid").getLong("id"))) {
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
     * An absent entryversion returns an empty string, which counts as a pass. A given version is
     * checked only when the product row's BOM type is versioned, using the component material.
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
     * An absent configuration code passes. A given code must match an enabled, audited
     * bd_configuredcode record of the component material.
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
     * Unlike the defaulting in addEcoBomEntry, a missing entryqtytype fails here because obj is
     * null.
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

    /**
     * Checks the numeric fields in a fixed order and returns only the first failure: numerator at
     * least 0, denominator above 0, fixed scrap at least 0, scrap rate from 0 to 1, transition
     * quantity at least 0.
     */
    private String checkData_qtyValidate(JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal fz = getEntryQtyNumerator(bomentryJsonObject);
        BigDecimal fm = getEntryQtyDenominator(bomentryJsonObject);
        BigDecimal entryfixscrap = getEntryFixscrap(bomentryJsonObject);
        BigDecimal entryscraprate = getEntryScraprate(bomentryJsonObject);
        BigDecimal transQty = getTranqty(bomentryJsonObject);

        if (fz.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                ResManager.loadKDString("传入参数中，第“%1$s”行BOM分录的分子“%2$s”不符合数据要求（必须大于等于0）。",
                    "EcoChangeBillCreateBusiness_39", "mmc-pdm-business", new Object[] {}),
                rowIndex, fz);
            return chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }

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

        // The comparison accepts 0 and 1 themselves: a rate of 1 passes and 1.2 fails.
        if (entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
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
     * transtartdate is not passed through checkIsMustInput. Whether a missing value passes depends
     * only on checkLongDateFormat.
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
     * acttime is required and must pass checkLongDateFormat. A format failure gets the row number
     * prefix and the material suffix.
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
                rowIndex, obj);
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
                rowIndex, obj);
            return fieldName + chkMsg + " " + getMaterialNumber(bomentryJsonObject);
        }
        return "ok";
    }

    /**
     * Reached only after both dates passed the required and format checks, so obj and obj2 are
     * non-null. Date.after is strict, so equal validity and invalid dates pass.
     */
    private String checkData_entryDateValidate(JSONObject bomentryJsonObject, int rowIndex) {
        String filedNumber = "entryinvaliddate";
        Object obj = bomentryJsonObject.get(filedNumber);
        Date entryinvaliddate = getEntryInvalidDate(bomentryJsonObject);

        filedNumber = "entryvaliddate";
        Object obj2 = bomentryJsonObject.get(filedNumber);
        Date entryvaliddate = getEntryValidDate(bomentryJsonObject);

        if (entryvaliddate.after(entryinvaliddate)) {
            return String.format(
                ResManager.loadKDString("第“%1$s”行BOM分录的生效时间“%2$s”应小于等于失效时间“%3$s”。",
                    "EcoChangeBillCreateBusiness_45", "mmc-pdm-business", new Object[] {}),
                rowIndex, obj2.toString(), obj.toString());
        }
        return "ok";
    }

    /**
     * A component row in mode "A" with entrytype "A" must not use the BOM's own product as its
     * component; adding the product to its own BOM is rejected. Without a BOM, or without a
     * resolvable material, the row passes.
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
     * A missing or empty process sequence defaults to "1".
     */
    private String getEntryProcessSeq(JSONObject bomentryJsonObject) {
        String value = this.getStringValue(bomentryJsonObject.get("entryprocessseq"));
        if (StringUtils.isEmpty(value)) {
            value = "1";
        }
        return value;
    }

    /**
     * A missing or empty operation number defaults to "10".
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
     * Falls back to a fixed default date parsed by getDate when the row gives no invalid date.
     */
    private Date getEntryInvalidDate(JSONObject bomentryJsonObject) {
        Date entryInValidDate = this.getDate(bomentryJsonObject.get("entryinvaliddate"));

        if (entryInValidDate == null) {
            entryInValidDate = this.getDate("2999-01-01 00:00:00");
        }

        return entryInValidDate;
    }

    /**
     * Falls back to the current time. Each call creates a new Date, so two calls can give slightly
     * different values.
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

    /**
     * Case-insensitive, while checkData_entryqtytype matches exact case. A lowercase "c" is
     * therefore rejected during validation before this is used.
     */
    private boolean isSetpQty(JSONObject bomentryJsonObject) {
        String filedNumber = "entryqtytype";
        return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    /**
     * Case-insensitive test for "A". It decides whether checkData_bomSeq skips the seq check and
     * whether checkData_AddMaterial applies.
     */
    private boolean isAddMode(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymode";
        return "A".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    /**
     * Case-insensitive test for "C". addEcoBom uses it to split a request row into a before-row
     * and an after-row.
     */
    private boolean isEditMode(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymode";
        return "C".equalsIgnoreCase(bomentryJsonObject.getString(filedNumber));
    }

    /**
     * Resolves the component material by number through the single-object cache, so repeated calls
     * for the same number query the data only once.
     */
    private DynamicObject getEntryMaterial(JSONObject bomentryJsonObject) {
        String filedNumber = "entrymaterial";
        Object obj = bomentryJsonObject.get(filedNumber);
        String baseEntityName = "bd_material";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    // 物料编码（物料/特征码）
    private String getMaterialNumber(JSONObject bomentryJsonObject) {
        // Falls back to featuretype when entrymaterial is null or "", so messages for feature-type
        // rows still name something.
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

    /**
     * Returns null when the row has no entryversion or its material cannot be resolved.
     * addEcoBomEntry then leaves the version as it is.
     */
    private DynamicObject getEntryVersion(JSONObject bomentryJsonObject) {
        String filedNumber = "entryversion";
        Object obj = bomentryJsonObject.get(filedNumber);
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

    /**
     * Accepts only "A", "B" or "D" by exact case. Any other value, including a missing one,
     * produces the message.
     */
    private String checkData_entryversioncontrol(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "entryversioncontrol";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        if (obj != null && versionControlValueSet.contains(obj.toString())) {
            return "ok";
        }
        chkMsg = String.format(
                ResManager.loadKDString("参数中的第“%1$s”行变更单产品信息分录的版本控制字段“%2$s”不符合数据要求：只允许传入“修改版本A、顺延版本B、初始版本D”等三种类型数据。", "EcoChangeBillCreateBusiness_14",
                        "mmc-pdm-business", new Object[0]), rowIndex, (obj == null ? "" : obj.toString()));
        return chkMsg;
    }

    /**
     * Case-insensitive, so "d" also counts as an initial version when building, although
     * validation accepts only "D".
     */
    private boolean isInitVersionControl(JSONObject pentryJsonObject) {
        String filedNumber = "entryversioncontrol";
        return "D".equalsIgnoreCase(pentryJsonObject.getString(filedNumber));
    }

    /**
     * The product material must be given, must match exactly one bd_material, must have
     * manufacturing info in the request org, and that info must have ismainproduct set. The first
     * failure is returned.
     */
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
        DynamicObject materialMft = this.getMaterialMftByBom(null, material, org);
        if (materialMft == null) {
            chkMsg = String.format(ResManager.loadKDString("第“%1$s“行变更单产品信息分录的物料编码“%2$s”在生产组织“%3$s”下无物料生产信息。",
                    "EcoChangeBillCreateBusiness_66", "mmc-pdm-business", new Object[0]), rowIndex, material.getString("number"),
                    org.getString("number"));
            return chkMsg;
        }

        if (!materialMft.getBoolean("ismainproduct")) {
            chkMsg = String.format(
                    ResManager.loadKDString("第“%1$s”行变更单产品信息分录的物料编码“%2$s”在生产组织“%3$s”下的物料生产信息中，没有配置“可主产品”。",
                            "EcoChangeBillCreateBusiness_72", "mmc-pdm-business", new Object[0]), rowIndex, material.getString("number"),
                    org.getString("number"));
            return chkMsg;
        }

        return "ok";
    }

    /**
     * Checked only for rows that are not an initial version. pentrybom is then required, must
     * match exactly one audited and enabled BOM of the request org, must have the same BOM type as
     * the row, and its material must have manufacturing info in the org.
     */
    public String checkData_pentrybom(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);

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
            if (bom == null) {
                return "ok";
            }
            // Example: the existing BOM has type id 100 and the request's bomtype resolves to id
            // 200. The ids differ, so the row is rejected.
            Long bomTypeId = bom.getDynamicObject("type").getLong("id");
            Long changeBomTypeId = getBomType(pentryJsonObject).getLong("id");
            if (!bomTypeId.equals(changeBomTypeId)) {
                chkMsg = String.format(ResManager.loadKDString("第[%1$s]行变更单产品信息分录的BOM对应的类型与传入的BOM类型不一致.",
                        "EcoChangeBillCreateBusiness_31", "mmc-pdm-business", new Object[0]), rowIndex);
                return chkMsg;
            }

            DynamicObject org = this.getOrg(paramsJson);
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

    /**
     * Only an initial version with a versioned BOM type needs pentrynewversion. It must then name
     * an enabled, audited version of the product material.
     */
    private String checkData_pentrynewversion(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrynewversion";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        if (isInitVersionControl(pentryJsonObject)) {
            DynamicObject bomType = getBomType(pentryJsonObject);
            if (bomTypeIsVersion(bomType)) {
                // 初始版本且BOM类型启用版本时，新版本号必填
                chkMsg = this.checkIsMustInput(obj, filedNumber);
                if (!"ok".equals(chkMsg)) {
                    return chkMsg;
                }

                DynamicObject material = this.getPMaterial(pentryJsonObject);
                DynamicObject materialNewVersion = this.getBomVersion(obj.toString(), material);
                if (materialNewVersion == null) {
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

    /**
     * pentryvaliddate is required and must pass checkLongDateFormat.
     */
    private String checkData_pentryvaliddate(JSONObject paramsJson, JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentryvaliddate";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行产品分录的生效时间:", "EcoChangeBillCreateBusiness_80", "mmc-pdm-business", new Object[0]),
                    rowIndex);
            return fieldName + chkMsg;
        }

        return "ok";
    }

    /**
     * ecotype is optional. When given, it must match exactly one pdm_ecotype record; when absent,
     * addChangeBill uses the org's default.
     */
    private String checkData_ecotype(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "ecotype";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);
        if (!this.isNullString(obj)) {
            String baseEntityName = "pdm_ecotype";
            String fieldName = ResManager.loadKDString("变更类型", "EcoChangeBillCreateBusiness_23", "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
            return chkMsg;
        }

        return "ok";
    }

    /**
     * Looks up the version under the product material, the same way checkData_pentrynewversion
     * validated it.
     */
    private DynamicObject getPNewVersion(JSONObject pentryJsonObject) {
        DynamicObject material = this.getPMaterial(pentryJsonObject);
        String filedNumber = "pentrynewversion";
        Object obj = pentryJsonObject.get(filedNumber);
        // A missing pentrynewversion gives null, as for a BOM type without versions.
        if (isNullString(obj)) {
            return null;
        }
        return this.getBomVersion(obj.toString(), material);
    }

    private DynamicObject getEcoType(JSONObject pentryJsonObject) {
        String filedNumber = "ecotype";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "pdm_ecotype";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * The change reason is optional. When given, it must match exactly one pdm_ecnreason record.
     */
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

    /**
     * The group is validated only for initial versions, the only case in which addEcoBom takes the
     * group from the request instead of the BOM.
     */
    private String checkData_bomGroup(JSONObject pentryJsonObject, int rowIndex) {
        String filedNumber = "pentrybomgroup";
        String chkMsg = "";
        Object obj = pentryJsonObject.get(filedNumber);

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
     * Keeps a rate between 0 and 1 inclusive and otherwise returns 1. For example 0.9 stays 0.9,
     * while 1.5 or a missing value gives 1.
     */
    private BigDecimal getYieldRate(JSONObject pentryJsonObject) {
        String filedNumber = "pentryyieldrate";
        Object obj = pentryJsonObject.get(filedNumber);
        if (!this.isNullString(obj)) {
            BigDecimal yieldRate = new BigDecimal(obj.toString());
            if (yieldRate.compareTo(BigDecimal.ONE) <= 0 && yieldRate.compareTo(BigDecimal.ZERO) >= 0) {
                return yieldRate;
            }
            return BigDecimal.ONE;
        }
        return BigDecimal.ONE;
    }

    /**
     * Finds a version by name that belongs to the material and is enabled and audited. The result
     * map is cached under a key made from the number and material id. If several records match,
     * the last one returned by the map's iteration is used.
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
        String cacheKeyString = baseEntityName + "_" + versionNumber + "_" + material.getPkValue() + "_getBomVersion";

        Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter, baseEntityName, "", cacheKeyString);

        DynamicObject dy = null;
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            dy = entrys.getValue();
        }
        return dy;
    }

    /**
     * Same lookup pattern as getBomVersion, but for bd_configuredcode records matched by number.
     */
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

    /**
     * Resolves the product material by number through the single-object cache.
     */
    public DynamicObject getPMaterial(JSONObject pentryJsonObject) {
        String filedNumber = "proentrymaterial";
        Object obj = pentryJsonObject.get(filedNumber);
        String baseEntityName = "bd_material";
        return this.getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * Returns null when pentrybom is absent. Otherwise it returns the last BOM of the cached
     * result; checkBomIsExists has already required exactly one for rows that need a BOM.
     */
    private DynamicObject getPBomByNumber(JSONObject paramsJson, JSONObject pentryJsonObject) {
        String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);
        DynamicObject org = getOrg(paramsJson);
        // A missing pentrybom gives null, as for an initial version whose BOM does not exist yet.
        if (isNullString(obj)) {
            return null;
        }
        Map<Object, DynamicObject> dyMap = getMulBomByNumber(obj.toString(), org);
        DynamicObject result = null;
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            result = entrys.getValue();
        }
        return result;
    }

    /**
     * Only audited, enabled BOMs created by the given org match, and only the listed header
     * columns are loaded. getFullBom loads the complete object when entries are needed.
     */
    private Map<Object, DynamicObject> getMulBomByNumber(String bomnumber, DynamicObject org) {
        String selectProperties = "id,number,name,type,createorg,group,material,materialid";
        QFilter qFilter = new QFilter("number", "=", bomnumber);
        qFilter.and(new QFilter("createorg", "=", org.getPkValue()));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String cacheKeyString = "pdm_mftbom_" + bomnumber + "_" + org.getPkValue() + "_getMulBomByNumber";
        return this.getCacheBaseDataByFilter(qFilter, "pdm_mftbom", selectProperties, cacheKeyString);
    }

    /**
     * Builds one comma-separated property list covering the BOM header, its entries and the
     * qtyentry, copentry, setupentry, subentryentity and workstationentry columns.
     * getBomByMaterial passes it to loadFromCache.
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

    /**
     * Loads the complete BOM by id with loadSingle and caches it per BOM id. bomHead must not be
     * null. A BOM that cannot be loaded is not cached, so the load is retried on the next call.
     */
    public DynamicObject getFullBom(DynamicObject bomHead) {
        Long bomId = bomHead.getLong("id");
        String keyString = "pdm_mftbom_" + bomId + "_getFullBom";
        DynamicObject bom = dynamicObjectCacheMap.get(keyString);
        if (bom == null) {
            bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
            if (dynamicObjectCacheMap == null) {
                dynamicObjectCacheMap = new ConcurrentHashMap<>();
            }
            if (keyString != null && bom != null) {
                dynamicObjectCacheMap.putIfAbsent(keyString, bom);
            }
        }
        return bom;
    }

    /**
     * A linear search over the BOM's entries by seq. A null BOM or seq 0 returns null without
     * searching, and a seq that no entry has also gives null.
     */
    public DynamicObject getBomEntryIdBySeq(DynamicObject bom, int seq) {
        if (bom == null || seq == 0) {
            return null;
        }
        DynamicObjectCollection coll = bom.getDynamicObjectCollection("entry");
        int size = coll.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = coll.get(i);
            if (entry.getInt("seq") == seq) {
                return entry;
            }
        }
        return null;
    }

    private boolean bomTypeIsVersion(DynamicObject bomType) {
        // Available because getDefSelectProperties adds isversion and isinsloc to the columns
        // loaded for mpdm_bomtype.
        return bomType.getBoolean("isversion");
    }

    private boolean bomTypeIsInsloc(DynamicObject bomType) {
        return bomType.getBoolean("isinsloc");
    }

    private DynamicObject getBomType(JSONObject pentryJsonObject) {
        final String filedNumber = "bomtype";
        Object obj = pentryJsonObject.get(filedNumber);
        // Resolves the row's bomtype number through the single-object cache. Validation and
        // building therefore share the same type object.
        final String baseEntityName = "mpdm_bomtype";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * createtime is optional as far as this check goes. Only a format problem, as judged by
     * checkLongDateFormat, is reported.
     */
    private String checkData_Createtime(JSONObject paramsJson) {
        final String filedNumber = "createtime";
        Object obj = paramsJson.get(filedNumber);
        String chkMsg = checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = ResManager.loadKDString("创建日期:", "EcoChangeBillCreateBusiness_12", "mmc-pdm-business");
            return fieldName + chkMsg;
        }
        return "ok";
    }

    /**
     * The creator is required and must match exactly one bos_user record by number.
     */
    private String checkData_Creator(JSONObject paramsJson) {
        final String filedNumber = "creator";
        Object obj = paramsJson.get(filedNumber);
        String chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        final String baseEntityName = "bos_user";
        String fieldName = ResManager.loadKDString("制单人", "EcoChangeBillCreateBusiness_10", "mmc-pdm-business");
        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    private DynamicObject getCreator(JSONObject paramsJson) {
        final String filedNumber = "creator";
        Object obj = paramsJson.get(filedNumber);
        final String baseEntityName = "bos_user";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * A missing or unparsable createtime falls back to the current time.
     */
    private Date getCreateDate(JSONObject paramsJson) {
        final String filedNumber = "createtime";
        Object obj = paramsJson.get(filedNumber);
        Date date = getDate(obj);
        if (date == null) {
            date = new Date();
        }
        return date;
    }

    /**
     * bomtype is required on every product row and must match exactly one mpdm_bomtype record.
     */
    private String checkData_BomType(JSONObject pentryJsonObject) {
        final String filedNumber = "bomtype";
        Object obj = pentryJsonObject.get(filedNumber);
        String chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        final String baseEntityName = "mpdm_bomtype";
        String fieldName = ResManager.loadKDString("BOM类型", "EcoChangeBillCreateBusiness_08", "mmc-pdm-business");
        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    /**
     * Only presence is checked; checkIsMustInput lets an empty string through.
     */
    private String checkData_Name(JSONObject paramsJson) {
        final String filedNumber = "name";
        Object obj = paramsJson.get(filedNumber);
        return checkIsMustInput(obj, filedNumber);
    }

    /**
     * org is required, must match exactly one bos_org, and checkBaseDataIsExists also requires
     * that org to have fisproduce set.
     */
    public String checkData_org(JSONObject paramsJson) {
        final String filedNumber = "org";
        Object obj = paramsJson.get(filedNumber);
        String chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        final String baseEntityName = "bos_org";
        String fieldName = ResManager.loadKDString("变更组织", "EcoChangeBillCreateBusiness_04", "mmc-pdm-business");
        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    public DynamicObject getOrg(JSONObject paramsJson) {
        final String filedNumber = "org";
        Object obj = paramsJson.get(filedNumber);
        final String baseEntityName = "bos_org";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * A given bill number must not already exist in t_pdm_bom_eco, and finding any row counts as a
     * duplicate. An absent number passes, because getBillNo then generates one.
     */
    private String checkData_billno(JSONObject paramsJson) {
        final String filedNumber = "billno";
        Object obj = paramsJson.get(filedNumber);
        if (!isNullString(obj)) {
            StringBuilder sb = new StringBuilder();
            sb.append("select fid from t_pdm_bom_eco where fbillno = ?");
            boolean isExistsOthers = false;
            try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("checkData_billno"), scmDBRoute, sb.toString(),
                    new Object[]{obj.toString()})) {
                //遍历
                for (Row row : ds) {
                    // Only whether some row exists matters; the row contents are not read. The try
                    // block closes the DataSet.
                    isExistsOthers = true;
                }
            }
            if (isExistsOthers) {
                return String.format(ResManager.loadKDString("传入参数中,单据号“%1$s”已经在系统中存在工程变更单数据，请检查。",
                        "EcoChangeBillCreateBusiness_09", "mmc-pdm-business"), obj.toString());
            }
        }
        return "ok";
    }

    private String getBillStatus(JSONObject paramsJson) {
        return "A";
    }

    /**
     * Uses the request's billno when present. Otherwise it uses the code rule for pdm_bom_eco in
     * the bill's org, or, when no rule exists, "AUTO_" followed by a newly generated long id.
     */
    private String getBillNo(JSONObject paramsJson, DynamicObject bill) {
        final String filedNumber = "billno";
        Object obj = paramsJson.get(filedNumber);
        if (!isNullString(obj)) {
            return obj.toString();
        }
        DynamicObject org = getOrg(paramsJson);
        ORM orm = ORM.create();
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pdm_bom_eco", bill
                , String.valueOf(org.getPkValue()));
        return codeRuleInfo == null
                ? "AUTO_" + orm.genLongId("pdm_bom_eco")
                : CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
    }

    @Override
    public String getAlgoxKeyString(String paramString) {
        // For example "checkData_billno" gives the class's full name followed by
        // "_checkData_billno", a name unique to each query site.
        return EcoChangeBillCreateBusiness.class.getName() + "_" + paramString;
    }

    /**
     * 校验基础资料是否存在
     * 
     * @param number 编码
     * @param baseEntityName 基础资料视图
     * @param fieldName 传入参数中的报错字段名
     * @return
     */
    public String checkBaseDataIsExists(String number, String baseEntityName, String fieldName) {
        // Zero matches give a "not found" message and two or more give an ambiguity message.
        // Exactly one match is "ok", except that a bos_org match must also have fisproduce set.
        Map<Object, DynamicObject> dyMap = getCacheBaseDataByNumber(number, baseEntityName, "");
        if (dyMap == null || dyMap.isEmpty()) {
            return String.format(ResManager.loadKDString("传入参数中，字段:%1$s 依据编码“%2$s”无法找到对应的基础资料，请检查数据。",
                    "EcoChangeBillCreateBusiness_05", "mmc-pdm-business"), fieldName, number);
        } else if (dyMap.size() > 1) {
            return String.format(ResManager.loadKDString("传入参数中，字段：“%1$s”，依据编码“%2$s”，找到多个基础资料，请检查数据。",
                    "EcoChangeBillCreateBusiness_06", "mmc-pdm-business"), fieldName, number);
        } else {
            if ("bos_org".equals(baseEntityName)) {
                Set<Entry<Object, DynamicObject>> entrys = dyMap.entrySet();
                for (Entry<Object, DynamicObject> entry : entrys) {
                    DynamicObject org = entry.getValue();
                    boolean isproduce = org.getBoolean("fisproduce");
                    if (!isproduce) {
                        return String.format(ResManager.loadKDString(
                                "传入参数中,字段:“%1$s” ,编码“%2$s”对应的组织不是生产组织。",
                                "EcoChangeBillCreateBusiness_07", "mmc-pdm-business"), fieldName, number);
                    }
                }
            }
        }

        return "ok";
    }

    /******
     * 校验BOM是否是一张已审核可用的BOM
     * 
     * @param paramsJson
     * @param pentryJsonObject
     * @return
     */
    public String checkBomIsExists(JSONObject paramsJson, JSONObject pentryJsonObject) {
        // Counts the audited, enabled BOMs with this number in the request org: zero and several
        // each give their own message. The caller has already ensured pentrybom is present.
        final String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);
        DynamicObject org = getOrg(paramsJson);
        Map<Object, DynamicObject> dyMap = getMulBomByNumber(obj.toString(), org);
        if (dyMap == null || dyMap.isEmpty()) {
            return String.format(ResManager.loadKDString(
                    "无法找到已审核的BOM数据，请检查传入参数中的BOM编码“%1$s”和创建组织“%2$s”。", "EcoChangeBillCreateBusiness_63",
                    "mmc-pdm-business"), obj.toString(), org.getString("number"));
        } else if (dyMap.size() > 1) {
            return String.format(ResManager.loadKDString("传入参数中,依据BOM编码“%1$s”及创建组织“%2$s”找到了多个已审核可以的BOM数据，请检查数据。",
                    "EcoChangeBillCreateBusiness_64", "mmc-pdm-business"), obj.toString(), org.getString("number"));
        } else {
            return "ok";
        }
    }

    /**
     * Only null and an Integer 0 count as missing. An empty string or a Long 0 passes, so callers
     * needing a real value rely on the later base-data check.
     */
    public String checkIsMustInput(Object obj, String filedNumber) {
        if (obj == null) {
            return String.format(ResManager.loadKDString("传入参数中,字段:%1$s 为必录。",
                    "EcoChangeBillCreateBusiness_03", "mmc-pdm-business"), filedNumber);
        }
        if (obj instanceof Integer && Integer.parseInt(obj.toString()) == 0) {
            return String.format(ResManager.loadKDString("传入参数中,字段:%1$s 为必录。",
                    "EcoChangeBillCreateBusiness_03", "mmc-pdm-business"), filedNumber);
        }
        return "ok";
    }

    /**
     * workcenter is required and must match exactly one mpdm_workcentre record.
     */
    private String checkData_workCenter(JSONObject workStationEntryJsonObject, int rowIndex) {
        final String filedNumber = "workcenter";
        String chkMsg = "";
        Object obj = workStationEntryJsonObject.get(filedNumber);
        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        final String baseEntityName = "mpdm_workcentre";
        String fieldName = ResManager.loadKDString("工作中心", "EcoChangeBillCreateBusiness_47", "mmc-pdm-business");
        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    /**
     * Returns null when the workstation number or the work center is missing. Otherwise it looks
     * for an enabled, audited workstation with that number under that work center and returns the
     * last match.
     */
    private DynamicObject getWorkStation(DynamicObject workCenter, String workStationNumber) {
        if (isNullString(workStationNumber)) {
            return null;
        }
        if (workCenter == null) {
            return null;
        }
        // 依据编码+工作中心+启用状态+审核状态
        QFilter qFilter = new QFilter("number", "=", workStationNumber);
        qFilter.and(new QFilter("workcenter", "=", workCenter.getPkValue()));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        final String baseEntityName = "mpdm_workstation";
        String cacheKeyString = baseEntityName + "_" + workCenter.getPkValue() + "_" + workStationNumber
                + "_getWorkStation";
        Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter, baseEntityName, "", cacheKeyString);
        DynamicObject dy = null;
        for (Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            dy = entrys.getValue();
        }
        return dy;
    }

    private DynamicObject getWorkCenter(JSONObject workStationEntryJsonObject) {
        final String filedNumber = "workcenter";
        Object obj = workStationEntryJsonObject.get(filedNumber);
        final String baseEntityName = "mpdm_workcentre";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * workstation is required and must resolve under the row's work center. The message names the
     * work center number as given in the request.
     */
    private String checkData_workStation(JSONObject workStationEntryJsonObject, int rowIndex) {
        final String filedNumber = "workstation";
        String chkMsg = "";
        Object obj = workStationEntryJsonObject.get(filedNumber);
        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        DynamicObject workCenter = getWorkCenter(workStationEntryJsonObject);
        DynamicObject workStation = getWorkStation(workCenter, obj.toString());
        if (workStation == null) {
            String pmaterialNumber = workStationEntryJsonObject.getString("workcenter");
            chkMsg = String.format(ResManager.loadKDString(
                    "第“%1$s”行工位清单分录中，无法获取工作中心“%2$s”和工位编码“%3$s”的基础资料信息，请检查。",
                    "EcoChangeBillCreateBusiness_48", "mmc-pdm-business"), rowIndex, pmaterialNumber, obj.toString());
            return chkMsg;
        }
        return "ok";
    }

    private BigDecimal getWorkEntryQty(JSONObject workStationEntryJsonObject) {
        return getBigDecimalValue(workStationEntryJsonObject.get("workentryqty"));
    }

    /**
     * The quantity must be above zero. Success returns an empty string, which the caller treats as
     * a pass.
     */
    private String checkData_workEntryQty(JSONObject workStationEntryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal qty = getWorkEntryQty(workStationEntryJsonObject);
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            chkMsg = String.format(ResManager.loadKDString("传入参数中，第“%1$s”行BOM工位清单分录的数量“%2$s”应大于等于0。",
                    "EcoChangeBillCreateBusiness_49", "mmc-pdm-business"), rowIndex, qty);
            return chkMsg;
        }
        return chkMsg;
    }

    /**
     * Each configuration rule row needs an existing pdm_chararule. The same rule, compared by
     * primary key, must not appear twice. A row failing the first check skips the duplicate test.
     */
    private String checkData_SubEntryEntity(JSONObject paramsJson, JSONObject pentryJsonObject,
            JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        JSONArray subEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
        if (subEntryArray == null || subEntryArray.isEmpty()) {
            return chkMsg;
        }
        int size = subEntryArray.size();
        JSONObject subEntryJsonObject = null;
        StringBuilder sb = new StringBuilder();
        // 重复项判断
        Set<String> repeatSet = new HashSet<>(16);
        for (int j = 0; j < size; j++) {
            subEntryJsonObject = subEntryArray.getJSONObject(j);
            chkMsg = checkData_chararuleno(subEntryJsonObject, j + 1);
            if (!isNullString(chkMsg) && !"ok".equals(chkMsg)) {
                sb.append(chkMsg).append(";");
                continue;
            }

            DynamicObject chararRuleNo = getCharaRuleNo(subEntryJsonObject);
            if (!repeatSet.add(chararRuleNo.getPkValue() + "")) {
                chkMsg = String.format(ResManager.loadKDString(
                        "第“%1$s”行配置规则分录中，配置规则编码“%2$s”存在重复项，请检查数据。",
                        "EcoChangeBillCreateBusiness_53", "mmc-pdm-business"), j + 1, chararRuleNo.getString("number"));
                sb.append(chkMsg).append(";");
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return "ok";
        }

    }

    private String checkData_chararuleno(JSONObject subEntryJsonObject, int rowIndex) {
        final String filedNumber = "chararuleno";
        String chkMsg = "";
        Object obj = subEntryJsonObject.get(filedNumber);
        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        final String baseEntityName = "pdm_chararule";
        String fieldName = ResManager.loadKDString("配置规则", "EcoChangeBillCreateBusiness_50", "mmc-pdm-business");
        chkMsg = checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        return chkMsg;
    }

    private DynamicObject getCharaRuleNo(JSONObject subEntryJsonObject) {
        final String filedNumber = "chararuleno";
        Object obj = subEntryJsonObject.get(filedNumber);
        final String baseEntityName = "pdm_chararule";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

    /**
     * Quantity-step rows are checked only when the component's quantity type is "C". Otherwise
     * they are ignored here, and addEcoBomEntry does not write them either.
     */
    private String checkData_qtyEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
            JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
        if (qtyEntryArray == null || qtyEntryArray.isEmpty()) {
            return chkMsg;
        }

        // 未启用阶梯用量时不校验数量分录
        if (!isSetpQty(bomentryJsonObject)) {
            return chkMsg;
        }

        int size = qtyEntryArray.size();
        JSONObject qtyEntryJsonObject = null;
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < size; j++) {
            qtyEntryJsonObject = qtyEntryArray.getJSONObject(j);
            chkMsg = checkData_qtyEntryQtyValidate(qtyEntryJsonObject, j + 1);
            if (!isNullString(chkMsg) && !"ok".equals(chkMsg)) {
                sb.append(chkMsg).append(";");
                continue;
            }
        }
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return "ok";
        }
    }

    private BigDecimal getQtyEntryBatchStartQty(JSONObject qtyEntryJsonObject) {
        return getBigDecimalValue(qtyEntryJsonObject.get("qtyentrybatchstartqty"));
    }

    private BigDecimal getQtyEntryBatchEndQty(JSONObject qtyEntryJsonObject) {
        return getBigDecimalValue(qtyEntryJsonObject.get("qtyentrybatchendqty"));
    }

    private BigDecimal getQtyEntryQtyNumerator(JSONObject qtyEntryJsonObject) {
        return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryqtynumerator"));
    }

    private BigDecimal getQtyEntryQtyDenominator(JSONObject qtyEntryJsonObject) {
        return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryqtydenominator"));
    }

    private BigDecimal getQtyEntryFixscrap(JSONObject qtyEntryJsonObject) {
        return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryfixscrap"));
    }

	private boolean getQtyEntryIsStepFix(JSONObject qtyEntryJsonObject) {
		return getBooleanValue(qtyEntryJsonObject.get("qtyentryisstepfix"));
	}

	/**
	 * 阶梯校验使用
	 * 
	 * @param qtyEntryJsonObject
	 * @return
	 */
	private BigDecimal getQtyEntryScrapRate(JSONObject qtyEntryJsonObject) {
		// Read as a BigDecimal from qtyentryscraprate and checked against the 0 to 1 range in
		// checkData_qtyEntryQtyValidate.
		return getBigDecimalValue(qtyEntryJsonObject.get("qtyentryscraprate"));
	}

	/**
	 * 描述：校验阶梯用量分录的分子|用量、分母、固定损耗率、变动损耗率、批量开始数量、批量结束数量的合法性。
	 * 
	 * @param qtyEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_qtyEntryQtyValidate(JSONObject qtyEntryJsonObject, int rowIndex) {
		// Returns the first failing rule only, in the order numerator, denominator, fixed scrap,
		// scrap rate, start quantity, end quantity. The start and end quantities are each checked
		// for sign, not against each other.
		String chkMsg = "";
		// 用量分录中得分子|用量即qtyNumerator
		BigDecimal fz = getQtyEntryQtyNumerator(qtyEntryJsonObject);
		// 分母
		BigDecimal fm = getQtyEntryQtyDenominator(qtyEntryJsonObject);
		// 固定损耗率
		BigDecimal entryfixscrap = getQtyEntryFixscrap(qtyEntryJsonObject);
		BigDecimal entryscraprate = getQtyEntryScrapRate(qtyEntryJsonObject);
		// 批量开始数量
		BigDecimal startQty = getQtyEntryBatchStartQty(qtyEntryJsonObject);
		// 批量结束数量
		BigDecimal endQty = getQtyEntryBatchEndQty(qtyEntryJsonObject);
		// 校验分子、分母、固定损耗率
		if (fz.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的分子“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_54", "mmc-pdm-business", new Object[0]),
					rowIndex, fz);
			return chkMsg;
		}
		if (fm.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中，第“%1$s”行阶梯用量分录的分母“%2$s”不符合数据要求(必须大于0)。", "EcoChangeBillCreateBusiness_55",
					"mmc-pdm-business", new Object[0]), rowIndex, fm);
			return chkMsg;
		}
		if (entryfixscrap.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的固定损耗率“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_56", "mmc-pdm-business", new Object[0]),
					rowIndex, entryfixscrap);
			return chkMsg;
		}
		// 校验变动损耗率
		if (entryscraprate.compareTo(BigDecimal.ZERO) < 0 || entryscraprate.compareTo(BigDecimal.ONE) > 0) {
			chkMsg = String.format(ResManager.loadKDString(
					"传入参数中，第“%1$s”行BOM分录的变动损耗率“%2$s”超出范围,必须在[0-1)范围内。", "EcoChangeBillCreateBusiness_57",
					"mmc-pdm-business", new Object[0]), rowIndex, entryscraprate);
			return chkMsg;
		}
		// 校验批量开始数量、结束数量
		if (startQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的批量数量“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_58", "mmc-pdm-business", new Object[0]),
					rowIndex, startQty);
			return chkMsg;
		} else if (endQty.compareTo(BigDecimal.ZERO) < 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行阶梯用量分录的批量数量“%2$s”不符合数据要求（必须大于等于0）。",
							"EcoChangeBillCreateBusiness_59", "mmc-pdm-business", new Object[0]),
					rowIndex, endQty);
			return chkMsg;
		} else {
			return "ok";
		}
	}

	/**
	 * 描述：校验安装位置
	 * 
	 * @param paramsJson
	 * @param pentryJsonObject
	 * @param bomentryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_setupEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
			JSONObject bomentryJsonObject, int rowIndex) {
		// Checked only when setup rows are given and the product row's BOM type has isinsloc set,
		// matching when addEcoBomEntry writes them. Each row needs a quantity above zero and a
		// non-empty location, and locations must not repeat. The location messages report the
		// component row number rowIndex.
		String chkMsg = "";
		JSONArray setupEntryArray = bomentryJsonObject.getJSONArray("setupentry");
		// 为空时直接放过
		if (setupEntryArray == null || setupEntryArray.isEmpty()) {
			return chkMsg;
		}
		// BOM类型要求录入安装位置时才进行校验
		DynamicObject bomType = getBomType(pentryJsonObject);
		if (!bomTypeIsInsloc(bomType)) {
			return chkMsg;
		}
		int size = setupEntryArray.size();
		StringBuilder sb = new StringBuilder();
		Set<String> repeatSet = new HashSet<>(16);
		for (int j = 0; j < size; j++) {
			JSONObject setupEntryJsonObject = setupEntryArray.getJSONObject(j);
			// 安装位置分录行号，用于提示，从1开始
			int rowIndex2 = j + 1;
			String chkMsgQtyValidate = checkData_setupEntryQtyValidate(setupEntryJsonObject, rowIndex2);
			if (!isNullString(chkMsgQtyValidate) && !"ok".equals(chkMsgQtyValidate)) {
				sb.append(chkMsgQtyValidate).append(";");
				continue;
			}
			String location = getSetupEntrySetupLocation(setupEntryJsonObject);
			if (location == null || "".equals(location)) {
				chkMsg = String.format(
						ResManager.loadKDString(
								"“安装位置”不允许为空，请检查传入参数中第“%1$s”行安装位置。",
								"EcoChangeBillCreateBusiness_61", "mmc-pdm-business", new Object[0]),
						rowIndex);
				sb.append(chkMsg).append(";");
				continue;
			}
			// Locations are compared as exact strings, so "L1" and "l1" count as different.
			if (!repeatSet.add(location)) {
				chkMsg = String.format(
						ResManager.loadKDString("传入参数中,第“%1$s”行安装位置分录的安装位置“%2$s”数据存在重复。",
								"EcoChangeBillCreateBusiness_62", "mmc-pdm-business", new Object[0]),
						rowIndex, location);
				sb.append(chkMsg).append(";");
			}
		}
		if (sb.length() > 0) {
			return sb.toString();
		}
		return "ok";
	}

	/**
	 * 校验安装位置分录数量
	 * 
	 * @param setupEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	private String checkData_setupEntryQtyValidate(JSONObject setupEntryJsonObject, int rowIndex) {
		// Zero and negative quantities are both rejected.
		String chkMsg = "";
		BigDecimal qty = getSetupEntryQty(setupEntryJsonObject);
		if (qty.compareTo(BigDecimal.ZERO) <= 0) {
			chkMsg = String.format(
					ResManager.loadKDString(
							"传入参数中，第“%1$s”行安装位置分录的组件数量“%2$s”不符合数据要求（必须大于0）。",
							"EcoChangeBillCreateBusiness_60", "mmc-pdm-business", new Object[0]),
					rowIndex, qty);
			return chkMsg;
		}
		return "ok";
	}

	private BigDecimal getSetupEntryQty(JSONObject setupEntryJsonObject) {
		return getBigDecimalValue(setupEntryJsonObject.get("setupentryqty"));
	}

	private String getSetupEntrySetupLocation(JSONObject setupEntryJsonObject) {
		return getStringValue(setupEntryJsonObject.get("setupentrysetuplocation"));
	}

	private String getSetupEntryRemark(JSONObject setupEntryJsonObject) {
		return getStringValue(setupEntryJsonObject.get("setupentryremark"));
	}

	private boolean entryTypeIsSelect(JSONObject bomentryJsonObject) {
		String filedNumber = "entrytype";
		Object obj = bomentryJsonObject.get(filedNumber);
		// An absent "entrytype" is not a select type. Only the exact value "B" counts.
		return obj != null && "B".equals(obj.toString());
	}

	/**
	 * 描述：根据物料和组织查找已审核且可用的BOM，结果缓存
	 * 
	 * @param material
	 * @param org
	 * @return
	 */
	public DynamicObject getBomByMaterial(DynamicObject material, DynamicObject org) {
		// Finds an audited, enabled BOM of the material that is usable in the org, loading the
		// full property list. The result is cached per material and org. If several BOMs match,
		// the last one returned by the map's iteration is kept.
		String selectProperties = getFullBomSelectProperties();
		// 物料
		QFilter qfilter3 = new QFilter("materialid", "=", material.getPkValue());
		// 组织可用范围
		QFilter qfilter4 = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id"));
		// 状态
		QFilter qfilter5 = new QFilter("status", "=", "C");
		// 可用状态
		qfilter5.and(new QFilter("enable", "=", "1"));
		QFilter[] qFilter = new QFilter[] { qfilter3, qfilter4, qfilter5 };
		DynamicObject bom = null;
		String keyString = "pdm_mftbom_" + material.getPkValue() + "_" + org.getPkValue() + "_getBomByMaterial";
		bom = dynamicObjectCacheMap.get(keyString);
		if (bom == null) {
			Map<Object, DynamicObject> dyMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectProperties,
					qFilter);
			for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
				bom = entrys.getValue();
			}
		}
		if (dynamicObjectCacheMap == null) {
			dynamicObjectCacheMap = new ConcurrentHashMap<>();
		}
		if (keyString != null && bom != null) {
			dynamicObjectCacheMap.putIfAbsent(keyString, bom);
		}
		return bom;
	}

	/**
	 * 描述：根据BOM，物料，和所在公司，来获取生产信息在生产标识
	 * 
	 * @param bom
	 * @param material
	 * @param org
	 * @return
	 */
	public DynamicObject getMaterialMftByBom(DynamicObject bom, DynamicObject material, DynamicObject org) {
		// Has two lookup paths. With a BOM that has a material reference, the manufacturing info
		// is fetched by that id and cached under "bd_materialmftinfo_<id>_byId". Otherwise it uses
		// the BOM's materialid, or the given material, and looks it up together with the org. It
		// returns null when no material is available on either path.
		DynamicObject materialMft = null;
		DynamicObject materialmaster = material;
		String cacheKeyString = "";
		if (bom != null) {
			// id是生产信息的id
			materialMft = bom.getDynamicObject("material");
			if (materialMft != null) {
				cacheKeyString = "bd_materialmftinfo_" + materialMft.getPkValue() + "_byId";
				DynamicObject materialMft1 = dynamicObjectCacheMap.get(cacheKeyString);
				if (materialMft1 == null) {
					// 根据id查询
					materialMft = MaterialMftQueryHelper.getDataCacheByID(materialMft.getPkValue());
					if (dynamicObjectCacheMap == null) {
						dynamicObjectCacheMap = new ConcurrentHashMap<>();
					}
					if (cacheKeyString != null && materialMft != null) {
						dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
					}
				} else {
					materialMft = materialMft1;
				}
				// Returns on this path even when the lookup by id found nothing; it does not fall
				// back to the lookup by material.
				return materialMft;
			}
			materialmaster = bom.getDynamicObject("materialid"); // 根据物料的主数据查询
		}
		if (materialmaster == null) {
			return null;
		}
		cacheKeyString = "bd_materialmftinfo_" + materialmaster.getPkValue() + "_" + org.getPkValue() + "_bymaterial";
		materialMft = dynamicObjectCacheMap.get(cacheKeyString);
		if (materialMft == null) {
			// 根据物料和工厂查询
			materialMft = MaterialMftQueryHelper.getDataCacheByMaterial(materialmaster, org);
			if (dynamicObjectCacheMap == null) {
				dynamicObjectCacheMap = new ConcurrentHashMap<>();
			}
			if (cacheKeyString != null && materialMft != null) {
				dynamicObjectCacheMap.putIfAbsent(cacheKeyString, materialMft);
			}
		}
		return materialMft;
	}

	/**
	 * Every lookup loads id, number and name. Some entities get extra columns needed later, such
	 * as fisproduce for orgs and isversion and isinsloc for BOM types.
	 */
	public String getDefSelectProperties(String baseEntityName) {
		String selectProperties = "id,number,name";
		if ("bos_org".equals(baseEntityName)) {
			selectProperties += ",fisproduce";
		} else if ("mpdm_bomtype".equals(baseEntityName)) {
			selectProperties += ",isversion,purpose,isecnupdate,isinsloc";
		} else if ("bd_material".equals(baseEntityName)) {
			selectProperties += ",baseunit,configproperties";
		} else if ("pdm_mftbom".equals(baseEntityName)) {
			selectProperties += ",type,createorg,group,material,materialid";
		} else if ("mpdm_featuretype".equals(baseEntityName)) {
			selectProperties += ",entryentity.featurenumt";
		}
		return selectProperties;
	}

	/**
	 * Null or empty numbers, as judged by isNullString, return null without a query. Results are
	 * cached by entity and number, and a miss is not cached.
	 */
	public DynamicObject getSingleCacheBaseDataByNumber(Object number, String baseEntityName) {
		if (isNullString(number)) {
			return null;
		}
		String cackeKeyString = getUnionString(baseEntityName, number.toString(), "getSingleCacheBaseData", null);
		DynamicObject dy = dynamicObjectCacheMap.get(cackeKeyString);
		if (dy == null) {
			// 只查询必要字段
			dy = getSingleBaseDataByNumber(number, baseEntityName, getDefSelectProperties(baseEntityName));
			if (dynamicObjectCacheMap == null) {
				dynamicObjectCacheMap = new ConcurrentHashMap<>();
			}
			if (cackeKeyString != null && dy != null) {
				dynamicObjectCacheMap.putIfAbsent(cackeKeyString, dy);
			}
		}
		return dy;
	}

	/**
	 * 说明：按过滤条件查询基础资料并缓存，未传入缓存key时按实体、过滤条件和查询字段生成
	 * 
	 * @param qFilter
	 * @param baseEntityName
	 * @param selectProperties
	 * @param cacheKeyString
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByFilter(QFilter qFilter, String baseEntityName,
			String selectProperties, String cacheKeyString) {
		// When no cache key is given, the key is built from the entity name, the filter text and
		// the column list. Two different filters therefore never share a cached result.
		String keyString = cacheKeyString;
		if (selectProperties == null || "".equals(selectProperties)) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}
		if (StringUtils.isEmpty(keyString)) {
			keyString = getUnionString(baseEntityName, qFilter.toString(), selectProperties, null);
		}
		Map<Object, DynamicObject> data = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByFilter(qFilter, baseEntityName, selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
			}
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}

	/**
	 * 说明：按编码查询基础资料并缓存
	 * 
	 * @param number
	 * @param baseEntityName
	 * @param selectProperties
	 * @return
	 */
	public Map<Object, DynamicObject> getCacheBaseDataByNumber(String number, String baseEntityName,
			String selectProperties) {
		// The key holds only the entity and number, not the column list. A second call with other
		// columns for the same number gets the first call's result.
		String keyString = getUnionString(baseEntityName, number, "getCacheBaseDataByNumber", null);
		if (selectProperties == null || "".equals(selectProperties)) {
			selectProperties = getDefSelectProperties(baseEntityName);
		}
		Map<Object, DynamicObject> data = dynamicObjectMulCacheMap.get(keyString);
		if (data == null) {
			data = getBaseDataByNumber(number, baseEntityName, selectProperties);
			if (dynamicObjectMulCacheMap == null) {
				dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
			}
			dynamicObjectMulCacheMap.putIfAbsent(keyString, data);
		}
		return data;
	}

	/**
	 * 联副产品物料
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopMaterialNumber(JSONObject bomCopEntryJsonObject) {
		// Returns the co-product material number for message suffixes, or "" when absent.
		String filedNumber = "copentrymaterial";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Case-insensitive test for "A" on copentrymode. It skips the seq check and enables the
	 * added-material rule.
	 */
	private boolean isCopAddMode(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymode";
		return "A".equalsIgnoreCase(bomCopEntryJsonObject.getString(filedNumber));
	}

	/**
	 * Case-insensitive test for "C" on copentrymode. It triggers the before/after split in
	 * addEcoBom.
	 */
	private boolean isCopEditMode(JSONObject bomCopEntryJsonObject) {
		String filedNumber = "copentrymode";
		return "C".equalsIgnoreCase(bomCopEntryJsonObject.getString(filedNumber));
	}

	/**
	 * 联副产品分录 联副产品物料
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryMaterial(JSONObject bomCopEntryJsonObject) {
		// Resolves the co-product material through the single-object cache.
		String filedNumber = "copentrymaterial";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		String baseEntityName = "bd_material";
		DynamicObject material = getSingleCacheBaseDataByNumber(obj, baseEntityName);
		return material;
	}

	/**
	 * 联副产品数量
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private BigDecimal getCopEntryQty(JSONObject bomCopEntryJsonObject) {
		return getBigDecimalValue(bomCopEntryJsonObject.get("copentryqty"));
	}

	/**
	 * 生效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopActTime(JSONObject bomCopEntryJsonObject) {
		// Reads copacttime. checkData_copActtime has required it and checked its format.
		return getDate(bomCopEntryJsonObject.get("copacttime"));
	}

	/**
	 * 联副产品分录 失效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopEntryInvalidDate(JSONObject bomCopEntryJsonObject) {
		// Falls back to the same fixed default date as getEntryInvalidDate.
		Date entryInValidDate = getDate(bomCopEntryJsonObject.get("copentryinvaliddate"));
		if (entryInValidDate == null) {
			entryInValidDate = getDate("2999-01-01 00:00:00");
		}
		return entryInValidDate;
	}

	/**
	 * 联副产品分录 生效日期
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private Date getCopEntryValidDate(JSONObject bomCopEntryJsonObject) {
		// Falls back to the current time, like getEntryValidDate.
		Date entryValidDate = getDate(bomCopEntryJsonObject.get("copentryvaliddate"));
		if (entryValidDate == null) {
			entryValidDate = new Date();
		}
		return entryValidDate;
	}

	/**
	 * 描述：根据序号seq找到BOM中已存在的联副产品分录行记录。
	 * 
	 * @param bom
	 * @param seq
	 * @return
	 */
	public DynamicObject getBomCopEntryIdBySeq(DynamicObject bom, int seq) {
		// Same search as getBomEntryIdBySeq, but over the copentry collection. seq 0 or a null BOM
		// gives null.
		if (bom == null || seq == 0) {
			return null;
		}
		DynamicObjectCollection coll = bom.getDynamicObjectCollection("copentry");
		int size = coll.size();
		for (int i = 0; i < size; i++) {
			DynamicObject entry = coll.get(i);
			if (entry.getInt("seq") == seq) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 联副产品分录 联副产品返回版本
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryVersion(JSONObject bomCopEntryJsonObject) {
		// Returns null when copentryversion is absent or the co-product material cannot be
		// resolved.
		String filedNumber = "copentryversion";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		DynamicObject material = getCopEntryMaterial(bomCopEntryJsonObject);
		if (obj == null || material == null) {
			return null;
		}
		DynamicObject bomVersion = getBomVersion(obj.toString(), material);
		return bomVersion;
	}

	/**
	 * 联副产品分录 工序序号
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopEntryProcessSeq(JSONObject bomCopEntryJsonObject) {
		// A missing or empty value defaults to "1".
		String value = getStringValue(bomCopEntryJsonObject.get("copentryprocessseq"));
		if (StringUtils.isEmpty(value)) {
			value = "1";
		}
		return value;
	}

	/**
	 * 联副产品分录 工序号
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private String getCopEntryOperationNum(JSONObject bomCopEntryJsonObject) {
		// A missing or empty value defaults to "10".
		String value = getStringValue(bomCopEntryJsonObject.get("copentryoperationnum"));
		if (StringUtils.isEmpty(value)) {
			value = "10";
		}
		return value;
	}

	/**
	 * 联副产品分录 工序
	 * 
	 * @param bomCopEntryJsonObject
	 * @return
	 */
	private DynamicObject getCopEntryOperation(JSONObject bomCopEntryJsonObject) {
		// Resolves the process operation number as an mpdm_workprocedure through the single-object
		// cache.
		String filedNumber = "copentryoperation";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		String baseEntityName = "mpdm_workprocedure";
		DynamicObject operation = getSingleCacheBaseDataByNumber(obj, baseEntityName);
		return operation;
	}

	/**
	 * 校验联副产品分录的行标识
	 * 
	 * @param bomCopEntryJsonObject
	 * @param rowIndex
	 * @return
	 */
	public String checkData_copEntrymode(JSONObject bomCopEntryJsonObject, int rowIndex) {
		// Accepts only "A", "C" or "E" by exact case, the same set used for component rows.
		String filedNumber = "copentrymode";
		String chkMsg = "";
		Object obj = bomCopEntryJsonObject.get(filedNumber);
		if (obj != null && entryModeValueSet.contains(obj.toString())) {
			return "ok";
		}
		chkMsg = String.format(
				ResManager.loadKDString(
						"传入参数中,第[%1$s]行BOM联副产品分录的行标识字段[%2$s]不符合数据要求:只允许传入[新增A 修改C 失效E]等三种类型数据.",
						"EcoChangeBillCreateBusiness_81", "mmc-pdm-business", new Object[0]),
				rowIndex, obj == null ? "" : obj.toString());
		return chkMsg + " " + getCopMaterialNumber(bomCopEntryJsonObject);
	}

    /**
     * Accepts only the two codes in copEntryTypeValueSet. The message ends with the co-product
     * material number.
     */
    private String checkData_copEntryType(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentrytype";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        if (obj != null) {
            if (copEntryTypeValueSet.contains(obj.toString())) {
                return "ok";
            }
        }
        chkMsg = String.format(ResManager.loadKDString("传入参数中，第[%1$s]行BOM联副产品分录的产品类型字段[%2$s]不符合数据要求：只允许传入[联产品10720、副产品10730]等两种类型数据。",
                "EcoChangeBillCreateBusiness_82", "mmc-pdm-business", new Object[0]),
                rowIndex, obj == null ? "" : obj.toString());
        return chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
    }

    /**
     * The co-product material is required and must match exactly one bd_material record.
     */
    public String checkData_copEntrymaterial(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentrymaterial";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }

        String baseEntityName = "bd_material";
        String fieldName = ResManager.loadKDString("联副产品编码", "EcoChangeBillCreateBusiness_83", "mmc-pdm-business",
                new Object[0]);
        chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);

        return chkMsg;
    }

    /**
     * Mode "A" rows pass. Other modes need a non-zero copentryseq that exists in the full BOM's
     * co-product rows and carries the same material id as the request.
     */
    private String checkData_bomCopSeq(JSONObject bomCopEntryJsonObject, int rowIndex, DynamicObject bomHead) {
        if (this.isCopAddMode(bomCopEntryJsonObject)) {
            return "ok";
        }

        String filedNumber = "copentryseq";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        DynamicObject bom = this.getFullBom(bomHead);
        DynamicObject bomCopEntry = this.getBomCopEntryIdBySeq(bom, Integer.parseInt(obj.toString()));
        if (bomCopEntry == null) {
            chkMsg = String.format(
                    ResManager.loadKDString("BOM编码[%1$s]的联副产品分录中不存在序号为[%2$s]的数据。",
                            "EcoChangeBillCreateBusiness_84", "mmc-pdm-business", new Object[0]),
                    bom.getString("number"), obj.toString());
            return chkMsg;
        }

        DynamicObject entryMaterial = this.getCopEntryMaterial(bomCopEntryJsonObject);
        Long entryMaterialId = entryMaterial == null ? null : entryMaterial.getLong("id");
        if (entryMaterialId == null || !entryMaterialId.equals(bomCopEntry.getDynamicObject("copentrymaterialid").getLong("id"))) {
            chkMsg = String.format(
                    ResManager.loadKDString("BOM编码[%1$s]中序号为[%2$s]的联副产品分录数据对应的产品ID与传入参数的产品ID不一致。",
                            "EcoChangeBillCreateBusiness_85", "mmc-pdm-business", new Object[0]),
                    bom.getString("number"), obj.toString());
            return chkMsg;
        }
        return "ok";
    }

    /**
     * An absent version passes. A given version is checked only for a versioned BOM type, against
     * the co-product material.
     */
    private String checkData_copEntryversion(JSONObject pentryJsonObject, JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryversion";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        if (isNullString(obj)) {
            return chkMsg;
        }
        DynamicObject bomType = this.getBomType(pentryJsonObject);
        boolean bomTypeIsVersion = this.bomTypeIsVersion(bomType);
        if (bomTypeIsVersion) {
            DynamicObject material = this.getCopEntryMaterial(bomCopEntryJsonObject);
            DynamicObject version = this.getBomVersion(obj.toString(), material);
            if (version == null) {
                String pmaterialNumber = bomCopEntryJsonObject.getString("copentrymaterial");
                chkMsg = String.format(
                        ResManager.loadKDString("第[%1$s]行BOM联副产品分录中,依据联副产品编码[%2$s]及BOM版本号[%3$s]无法获取到对应的版本信息，请检查数据。",
                                "EcoChangeBillCreateBusiness_86", "mmc-pdm-business", new Object[0]),
                        rowIndex, pmaterialNumber, obj.toString());
                return chkMsg;
            }
        }
        return "ok";
    }

    /**
     * Only a negative quantity fails; zero is accepted here, unlike workstation and setup
     * quantities.
     */
    private String checkData_copEntryQtyValidate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal qty = this.getCopEntryQty(bomCopEntryJsonObject);
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            chkMsg = String.format(
                    ResManager.loadKDString("传入参数中,第[%1$s]行BOM联副产品分录的数量[%2$s]不符合数据要求(必须大于等于0)。",
                            "EcoChangeBillCreateBusiness_87", "mmc-pdm-business", new Object[0]),
                    rowIndex, qty);
            return chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    /**
     * copacttime is required and must pass checkLongDateFormat.
     */
    private String checkData_copActtime(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copacttime";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的实施时间:",
                    "EcoChangeBillCreateBusiness_88", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    /**
     * copentryvaliddate is required and must pass checkLongDateFormat.
     */
    private String checkData_copEntryvaliddate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryvaliddate";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的生效时间:",
                    "EcoChangeBillCreateBusiness_89", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }
        return "ok";
    }

    /**
     * copentryinvaliddate is required and must pass checkLongDateFormat.
     */
    private String checkData_copEntryinvaliddate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryinvaliddate";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        chkMsg = this.checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        chkMsg = this.checkLongDateFormat(obj);
        if (!"ok".equals(chkMsg)) {
            String fieldName = String.format(ResManager.loadKDString("第[%1$s]行BOM联副产品分录的失效时间:",
                    "EcoChangeBillCreateBusiness_90", "mmc-pdm-business", new Object[0]), rowIndex);
            return fieldName + chkMsg + " " + this.getCopMaterialNumber(bomCopEntryJsonObject);
        }

        return "ok";
    }

    /**
     * Reached only after both co-product dates passed their checks. Equal dates pass because
     * after() is strict.
     */
    private String checkData_copEntryDateValidate(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryinvaliddate";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        Date entryinvaliddate = this.getCopEntryInvalidDate(bomCopEntryJsonObject);

        filedNumber = "copentryvaliddate";
        Object obj2 = bomCopEntryJsonObject.get(filedNumber);
        Date entryvaliddate = this.getCopEntryValidDate(bomCopEntryJsonObject);
        if (entryvaliddate.after(entryinvaliddate)) {
            return String.format(
                    ResManager.loadKDString("第[%1$s]行BOM联副产品分录的生效时间[%2$s]不能大于失效时间[%3$s].",
                            "EcoChangeBillCreateBusiness_91", "mmc-pdm-business", new Object[0]),
                    rowIndex, obj2.toString(), obj.toString());
        }

        return "ok";
    }

    /**
     * An added co-product must not be the BOM's own product. Without a BOM or a resolvable
     * material the row passes.
     */
    private String checkData_CopAddMaterial(JSONObject bomCopEntryJsonObject, int rowIndex, DynamicObject pbom) {
        if (pbom == null) {
            return "ok";
        }
        if (this.isCopAddMode(bomCopEntryJsonObject)) {
            DynamicObject entryMaterial = this.getCopEntryMaterial(bomCopEntryJsonObject);
            if (entryMaterial == null) {
                return "ok";
            }
            DynamicObject bomMaterial = pbom.getDynamicObject("materialid");
            if (entryMaterial.getPkValue().equals(bomMaterial.getPkValue())) {
                return String.format(
                        ResManager.loadKDString("传入参数中,第[%1$s]行BOM联副产品分录的产品编码[%2$s]与BOM表头的产品一致，不允许.",
                                "EcoChangeBillCreateBusiness_92", "mmc-pdm-business", new Object[0]),
                        rowIndex, entryMaterial.getString("number"));
            }
        }
        return "ok";
    }

    /**
     * The operation is optional. An absent value returns an empty string, and a given one must
     * match exactly one mpdm_workprocedure.
     */
    public String checkData_copEntryOperation(JSONObject bomCopEntryJsonObject, int rowIndex) {
        String filedNumber = "copentryoperation";
        String chkMsg = "";
        Object obj = bomCopEntryJsonObject.get(filedNumber);
        if (!isNullString(obj)) {
            String baseEntityName = "mpdm_workprocedure";
            String fieldName = ResManager.loadKDString("联副产品产出工序编码", "EcoChangeBillCreateBusiness_95",
                    "mmc-pdm-business", new Object[0]);
            chkMsg = this.checkBaseDataIsExists(obj.toString(), baseEntityName, fieldName);
        }
        return chkMsg;
    }

    /**
     * Fills one ECO co-product row for one mode. "B", "C" and "E" start from a copy of the
     * existing co-product row found by copentryseq; "A" and "C" then take their business fields
     * from the request. Unlike component rows, there are no child collections and no
     * manufacturing-info defaults.
     */
    private DynamicObject addEcoBomCopEntry(ORM orm, DynamicObject ecoBom, DynamicObject ecoBomCopEntry, JSONObject paramsJson, JSONObject pentryJsonObject,
                                            JSONObject bomCopEntryJsonObject, DynamicObject parentBom, String entrymode) {
        boolean isAdd = "A".equals(entrymode);
        boolean isBefore = "B".equals(entrymode);
        boolean isAfter = "C".equals(entrymode);
        boolean isDisable = "E".equals(entrymode);

        // Runs for every mode, including "A" (add); getIntValue gives 0 when copentryseq is
        // absent, which matches no entry.
        int bomCopSeq = bomCopEntryJsonObject.getIntValue("copentryseq");
        DynamicObject bomCopEntry = this.getBomCopEntryIdBySeq(parentBom, bomCopSeq);
        DynamicObject materialMasterId = null;
        DynamicObject materialMft = null;

        ecoBomCopEntry.set("copentrymode", entrymode);
        // For these modes checkData_bomCopSeq has confirmed the seq exists, so bomCopEntry is
        // non-null here.
        if (isBefore || isAfter || isDisable) {
            this.putBomCopEntryToEcoBom(bomCopEntry, ecoBomCopEntry);
            ecoBomCopEntry.set("copentryseq", bomCopEntry.get("seq"));
        }
        // newcopentryid always starts at 0; nothing in this method sets it to another value.
        ecoBomCopEntry.set("newcopentryid", 0L);

        if (isBefore || isDisable) {
            ecoBomCopEntry.set("oldcopentryid", bomCopEntry.getPkValue());
        }

        // The branch below sets oldcopentryid in every case: a new id for added rows, the original
        // row's key otherwise. Every non-added row, the "C" after-row included, ends up holding
        // the original key.
        if (isAdd) {
            Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.copentry");
            ecoBomCopEntry.set("oldcopentryid", pBomEntryPK);
        } else {
            ecoBomCopEntry.set("oldcopentryid", bomCopEntry.getPkValue());
        }

        ecoBomCopEntry.set("copacttime", this.getCopActTime(bomCopEntryJsonObject));
        ecoBomCopEntry.set("copestimatestatus", "A");
        //新增分录或变更后分录需要获取业务字段
        if (isAdd || isAfter) {
            // The manufacturing info is looked up in the ECO BOM's creating org, as for component
            // rows.
            materialMasterId = this.getCopEntryMaterial(bomCopEntryJsonObject);
            materialMft = this.getMaterialMftByBom(null, materialMasterId, ecoBom.getDynamicObject("createorg"));
            BigDecimal qty = this.getCopEntryQty(bomCopEntryJsonObject);
            ecoBomCopEntry.set("copentrytype", bomCopEntryJsonObject.getString("copentrytype"));
            ecoBomCopEntry.set("copentrymaterial", materialMft);
            ecoBomCopEntry.set("copentrymaterialid", materialMasterId);
            ecoBomCopEntry.set("copentryqty", qty);
            // Falls back to 0L when the material cannot be resolved.
            ecoBomCopEntry.set("copentryunit", materialMasterId == null ? 0L : materialMasterId.getDynamicObject("baseunit"));

            DynamicObject entryVersion = this.getCopEntryVersion(bomCopEntryJsonObject);
            if (entryVersion != null) {
                ecoBomCopEntry.set("copentryversion", entryVersion);
            }

            ecoBomCopEntry.set("copentryvaliddate", this.getCopEntryValidDate(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryinvaliddate", this.getCopEntryInvalidDate(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryprocessseq", bomCopEntryJsonObject.getString("copentryprocessseq"));
            ecoBomCopEntry.set("copentryoperationnum", bomCopEntryJsonObject.getString("copentryoperationnum"));
            ecoBomCopEntry.set("copentryoperation", this.getCopEntryOperation(bomCopEntryJsonObject));
            ecoBomCopEntry.set("copentryremark", bomCopEntryJsonObject.getString("copentryremark"));
        }
        // Extension fields from the request are applied last, after the standard fields of every
        // mode.
        dealExtField(bomCopEntryJsonObject, ecoBomCopEntry);
        return ecoBomCopEntry;
    }

    // 将BOM联副产品分录中与变更单分录同名的字段(除id、seq及集合字段外)复制到变更单分录
    private void putBomCopEntryToEcoBom(DynamicObject bomCopEntry, DynamicObject ecoBomCopEntry) {
        Set<String> bomEntryFieldSet = getFieldSet(bomCopEntry);
        Set<String> ecoBomEntryFieldSet = getFieldSet(ecoBomCopEntry);
        Set<String> noFiledSet = Sets.newHashSet("id", "seq");
        for (String fieldNumber : bomEntryFieldSet) {
            if (ecoBomEntryFieldSet.contains(fieldNumber) && !noFiledSet.contains(fieldNumber)) {
                Object value = bomCopEntry.get(fieldNumber);
                // Collection values are skipped and no child rows are copied. Unlike
                // putBomEntryToEcoBom, only the co-product row's own simple fields are carried
                // over.
                if (value == null || value instanceof DynamicObjectCollection
                        || value instanceof MulBasedataDynamicObjectCollection) {
                    continue;
                }
                if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
                    DynamicObjectCollection newLocCol = setLocaleString(bomCopEntry, fieldNumber);
                    log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol="
                            + newLocCol.toString());
                    ecoBomCopEntry.set(fieldNumber, newLocCol);
                    continue;
                }
                ecoBomCopEntry.set(fieldNumber, value);
            }
        }
    }
}
