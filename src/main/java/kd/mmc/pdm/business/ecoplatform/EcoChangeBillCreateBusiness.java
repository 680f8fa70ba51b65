package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Creates engineering change bills and their ECO BOMs from JSON parameters.
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(EcoChangeBillCreateBusiness.class);
    /**
     * Allowed codes for the incoming fields, used when checking the parameters.
     */
    private static Set<String> versionControlValueSet = Sets.newHashSet("A", "B", "D");
    private static Set<String> entryModeValueSet = Sets.newHashSet("A", "C", "E");
    private static Set<String> entryTypeValueSet = Sets.newHashSet("A", "B");
    private static Set<String> entryQtyTypeValueSet = Sets.newHashSet("A", "B", "C");
    private static Set<String> copEntryTypeValueSet = Sets.newHashSet("10720", "10730");
    public Map<String, DynamicObject> dynamicObjectCacheMap = new ConcurrentHashMap<>();
    public Map<String, Map<Object, DynamicObject>> dynamicObjectMulCacheMap = new ConcurrentHashMap<>();

    /**
     * Child entry collections of an ECO BOM row.
     */
    private static final String[] childEntryArray = {"setupentry", "subentryentity", "workstationentry", "qtyentry"};

    public EcoChangeBillCreateBusiness() {
        // Each instance starts with empty lookup caches; both are concurrent maps.
        this.dynamicObjectCacheMap = new ConcurrentHashMap<>();
        this.dynamicObjectMulCacheMap = new ConcurrentHashMap<>();
    }

    /**
     * Builds one change bill from a JSON string and returns a result object holding a message, a
     * success flag and, on success, the new bill's id, number and status.
     */
    public JSONObject createBill(String params) {
        if (StringUtils.isEmpty(params)) {
            String msg = ResManager.loadKDString("传入参数为空。", "EcoChangeBillCreateBusiness_76", "mmc-pdm-business");
            return genReturnData(msg, false, "");
        }

        // 判断用户是否有新增工程变更单权限。
        if (!hasNewECNPermission()) {
            String noPermForNewECNStr = ResManager.loadKDString("当前用户“%1$s”无新增工程变更单权限。", "EcoChangeBillCreateBusiness_74", "mmc-pdm-business");
            return genReturnData(String.format(noPermForNewECNStr, getCurrentUserName()), false, "");
        }

        JSONObject paramsJson = new JSONObject();
        try {
            // Text that is not valid JSON is reported back with the parser's message instead of
            // being thrown to the caller.
            paramsJson = JSONObject.parseObject(params);
        } catch (Exception e) {
            log.error(e);
            String msg = String.format(ResManager.loadKDString("解析参数为JsonObject对象时发生错误: %1$s。", "EcoChangeBillCreateBusiness_69", "mmc-pdm-business"), e.getMessage());
            return genReturnData(msg, false, "");
        }

        long startTime1 = System.currentTimeMillis();
        // Validation reports success only by returning the exact string "ok"; any other return is
        // the message sent back to the caller.
        String chkResult = checkData(paramsJson);
        if (!chkResult.equals("ok")) {
            return genReturnData(chkResult, false, "");
        }
        long enddate1 = System.currentTimeMillis() - startTime1;

        long startTime2 = System.currentTimeMillis();
        JSONObject genResultObject = addChangeBill(paramsJson);

        long enddate2 = System.currentTimeMillis() - startTime2;
        log.info(String.format("EcoChangeBillCreateBusiness.createBill validateData:%s,createBillData:%s", enddate1, enddate2));
        // The lookup caches live only for one call. They are cleared after a bill is built so
        // later calls on the same instance read fresh data, but they are not cleared when the call
        // returns early on a validation error.
        dynamicObjectCacheMap.clear();
        dynamicObjectMulCacheMap.clear();
        return genResultObject;
    }

    /**
     * Builds the change bill and one ECO BOM for each product entry, saves the bill and then the
     * ECO BOMs, and returns the bill data or the first error message.
     */
    private JSONObject addChangeBill(JSONObject paramsJson) {
        ORM orm = ORM.create();
        DynamicObject bill = orm.newDynamicObject("pdm_bom_eco");
        Long id = orm.genLongId(bill.getDataEntityType());

        DynamicObject org = getOrg(paramsJson);
        bill.set("billno", getBillNo(paramsJson, bill));
        bill.set("billstatus", getBillStatus(paramsJson));
        bill.set("createtime", getCreateDate(paramsJson));
        bill.set("creator", getCreator(paramsJson));
        bill.set("name", paramsJson.getString("name"));
        bill.set("org", org);
        bill.set("id", id);
        bill.set("enable", "1");
        bill.set("changetype", "A");
        dealExtField(paramsJson, bill);

        JSONArray pentryArray = paramsJson.getJSONArray("pentry");
        int size = pentryArray.size();
        DynamicObjectCollection pentryColl = bill.getDynamicObjectCollection("pentry");
        DynamicObject[] ecoBoms = new DynamicObject[size];
        for (int i = 0; i < size; i++) {
            JSONObject pentryJsonObject = pentryArray.getJSONObject(i);
            DynamicObject pentry = pentryColl.addNew();
            DynamicObject bom = getPBomByNumber(paramsJson, pentryJsonObject);
            if (bom != null) {
                bom = this.getFullBom(bom);
                pentry.set("bomtype", bom.getDynamicObject("type"));
                // Only the first entry that has a BOM sets the bill's organisation type; later
                // entries never overwrite it.
                if (bill.getDynamicObject("type") == null) // 将第一个bom的组织形态作为单据上组织形态
                    bill.set("type", bom.getDynamicObject("type"));

                boolean isInitVersion = isInitVersionControl(pentryJsonObject);
                DynamicObject masterMft = null;
                DynamicObject materialmaster = this.getPMaterial(pentryJsonObject);

                pentry.set("pentrybom", bom);
                // For an initial version the manufacturing material comes from the material given
                // in the JSON; otherwise it is derived from the existing BOM.
                if (isInitVersion) {
                    masterMft = this.getMaterialMftByBom(null, materialmaster, org);
                } else {
                    masterMft = this.getMaterialMftByBom(bom, null, org);
                }
                pentry.set("proentrymaterial", masterMft);
                pentry.set("proentrymaterialid", materialmaster);
                if (!isInitVersion)
                    pentry.set("bomauxproperty", bom.get("auxproperty")); // 辅助属性    初始版本时非必录
                pentry.set("entryversioncontrol", pentryJsonObject.getString("entryversioncontrol")); // 版本控制
                pentry.set("pentryoldversion", bom == null ? null : bom.getDynamicObject("version")); // 旧版本号
                // A new version number is read from the JSON only for initial-version entries; for
                // other entries only the old version from the BOM is kept.
                if (isInitVersionControl(pentryJsonObject)) // 新版本号(初始版本时)
                    pentry.set("pentrynewversion", getPNewVersion(pentryJsonObject));
                if (pentryJsonObject.containsKey("pentryexecmode")) // 执行方式
                    pentry.set("pentryexecmode", pentryJsonObject.getString("pentryexecmode"));
                // Falls back to mode "A" when the JSON omits the key or gives an empty value.
                if (isNullString(pentry.get("pentryexecmode"))) // 默认值
                    pentry.set("pentryexecmode", "A");
                pentry.set("pentryexecdate", getDate(pentryJsonObject.get("pentryexecdate"))); // 执行时间
                pentry.set("pentryvaliddate", getDate(pentryJsonObject.get("pentryvaliddate"))); // 生效日期
                DynamicObject ecoType = getEcoType(pentryJsonObject);
                // With no change type in the JSON, the default type of the bill's organisation is
                // used.
                if (ecoType == null)
                    ecoType = EcoUtils.getDefaultEcoType(org.getLong("id"));
                pentry.set("ecotype", ecoType); // 变更类型
                pentry.set("pentryexecstatus", "A"); // 执行状态
                pentry.set("pentryecreason", getEcnReason(pentryJsonObject)); // 变更原因
                // Holds a placeholder of 0 until the ECO BOM is built a few lines below; its
                // generated id then replaces it.
                pentry.set("ecobomid", 0L); // default 0
                dealExtField(pentryJsonObject, pentry);

                // The ECO BOM gets its own generated id here, and the bill entry keeps both that
                // id and the object itself.
                DynamicObject ecoBom = addEcoBom(orm, bill, pentry, paramsJson, pentryJsonObject, bom);
                Long ecoBomId = ecoBom.getLong("id");
                pentry.set("ecobomid", ecoBomId);
                pentry.set("ecobomdata", ecoBom);

                // addNew has already appended this entry, so the collection size is its 1-based
                // sequence, for example 3 for the third entry.
                pentry.set("seq", pentryColl.size());
                ecoBoms[i] = ecoBom;
            }
        }
        DynamicObject[] bills = new DynamicObject[1];
        bills[0] = bill;
        OperateOption option = this.getOperateOption();
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pdm_bom_eco", bills, option);
        // A save result counts as failed only when its error text is non-empty, not merely when an
        // error list is present.
        if (saveResult.getAllErrorOrValidateInfo() != null) {
            String errorString = getErrorMsg(saveResult);
            if (!StringUtils.isEmpty(errorString)) {
                String errorStr = String.format(ResManager.loadKDString("保存工程变更单时发生错误：%1$s。", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
                log.info(errorStr);
                return genReturnData(errorStr, false, "");
            }
        }
        // The ECO BOMs are saved only after the bill save reported no error, and in a separate
        // operation, so the two saves are not one unit; the delete below undoes the first save by
        // hand.
        saveResult = OperationServiceHelper.executeOperate("save", "pdm_ecobom", ecoBoms, option);
        String errorString = getErrorMsg(saveResult);
        if (!StringUtils.isEmpty(errorString)) {
            // If the ECO BOMs fail to save, the change bill saved just before is deleted again, so
            // a failed call leaves no bill whose entries point at ECO BOMs that were never stored.
            DeleteServiceHelper.delete(bill.getDataEntityType(), new Object[]{bill.getPkValue()});  // 有异常，删除单据
            String errorStr = String.format(ResManager.loadKDString("保存工程变更单时发生错误：%1$s。", "EcoChangeBillCreateBusiness_68", "mmc-pdm-business"), errorString);
            log.info(errorStr);
            return genReturnData(errorStr, false, "");
        }
        JSONObject dataJsonObject = new JSONObject();
        dataJsonObject.put("billid", bill.getPkValue());
        dataJsonObject.put("billno", bill.getString("billno"));
        dataJsonObject.put("billstatus", bill.getString("billstatus"));
        String successfulMsg = ResManager.loadKDString("生成成功", "EcoChangeBillCreateBusiness_01", "mmc-pdm-business");
        return genReturnData(successfulMsg, true, dataJsonObject.toJSONString());
    }

    /**
     * Fills a new, unsaved ECO BOM from the source BOM, or from the entry's own data when no BOM
     * was found, and adds its material and by-product rows.
     */
    private DynamicObject addEcoBom(ORM orm, DynamicObject bill, DynamicObject pentry, JSONObject paramsJson, JSONObject pentryJsonObject, DynamicObject bom) {
        DynamicObject ecoBom = orm.newDynamicObject("pdm_ecobom");
        Long ecoBomId = orm.genLongId(ecoBom.getDataEntityType());

        // Starts from the master of the entry's manufacturing material; when a BOM exists, its
        // material replaces this value.
        DynamicObject materialMasterId = pentry.getDynamicObject("proentrymaterial").getDynamicObject("masterid");
        if (bom != null)
            materialMasterId = bom.getDynamicObject("materialid");
        ecoBom.set("id", ecoBomId);
        ecoBom.set("status", "A");
        ecoBom.set("enable", "1");
        ecoBom.set("datasource", "3");
        ecoBom.set("bomid", bom == null ? null : String.valueOf(bom.getPkValue()));
        ecoBom.set("useorg", bill.getDynamicObject("org")); // 使用组织
        ecoBom.set("productno", pentry.get("seq").toString());
        ecoBom.set("number", bom == null ? "" : bom.getString("number")); // bom编码
        ecoBom.set("group", bom == null ? this.getBomGroup(pentryJsonObject) : bom.getDynamicObject("group")); // bom分组，默认值
        ecoBom.set("createorg", bill.getDynamicObject("org")); // 创建组织
        ecoBom.set("materialid", materialMasterId);
        ecoBom.set("type", pentry.getDynamicObject("bomtype")); // BOM组织形态
        ecoBom.set("material", bom == null ? pentry.getDynamicObject("proentrymaterial") : bom.getDynamicObject("material")); // 主物料
        ecoBom.set("configuredcode", bom == null ? null : bom.getDynamicObject("configuredcode"));
        ecoBom.set("version", bom == null ? pentry.get("pentrynewversion") : bom.getDynamicObject("version")); // 版本
        ecoBom.set("replaceno", bom == null ? null : bom.getDynamicObject("replaceno"));
        ecoBom.set("optioncontrol", "A"); // 选配控制
        // Without a BOM, the yield rate defaults to 1.
        ecoBom.set("yieldrate", bom == null ? BigDecimal.ONE : bom.getBigDecimal("yieldrate")); // 默认值
        ecoBom.set("auxproperty", bom == null ? null : bom.get("auxproperty")); // 辅助属性
        ecoBom.set("iscoproduct", bom == null ? false : bom.getBoolean("iscoproduct"));
        ecoBom.set("description", bom == null ? "" : bom.getString("description"));
        // Without a BOM, the quantity base unit is taken from the material master's base unit.
        ecoBom.set("qtybaseunit", bom == null ? materialMasterId.getDynamicObject("baseunit") : bom.getDynamicObject("qtybaseunit"));
        ecoBom.set("pentryvaliddate", pentry.get("pentryvaliddate")); // 生效日期

        JSONArray bomEntryArray = pentryJsonObject.getJSONArray("bomentry"); //BOM物料行分录
        // A missing or empty material-row array leaves the ECO BOM with no material entries and is
        // not treated as an error.
        if (bomEntryArray != null && !bomEntryArray.isEmpty()) {
            int size = bomEntryArray.size();
            DynamicObjectCollection bomEntryColl = ecoBom.getDynamicObjectCollection("entry");
            for (int i = 0; i < size; i++) {
                JSONObject bomentryJsonObject = bomEntryArray.getJSONObject(i);
                String entrymode = bomentryJsonObject.getString("entrymode");

                //bom行模式为编辑模式，转换为"B"与"C"两条
                if (isEditMode(bomentryJsonObject)) {
                    DynamicObject ecoBomEntry = bomEntryColl.addNew();
                    addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJson, pentryJsonObject, bomentryJsonObject, bom, "B");
                    ecoBomEntry.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntry.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntry.set("seq", bomEntryColl.size());

                    DynamicObject ecoBomEntryAfter = bomEntryColl.addNew();
                    addEcoBomEntry(orm, ecoBom, ecoBomEntryAfter, paramsJson, pentryJsonObject, bomentryJsonObject, bom, "C");
                    ecoBomEntryAfter.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntryAfter.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntryAfter.set("seq", bomEntryColl.size());
                } else {
                    DynamicObject ecoBomEntry = bomEntryColl.addNew();
                    // Rows that are not in edit mode keep the mode given in the JSON unchanged.
                    addEcoBomEntry(orm, ecoBom, ecoBomEntry, paramsJson, pentryJsonObject, bomentryJsonObject, bom, entrymode);
                    ecoBomEntry.set("entryecnno", bill.getString("billno")); // ecn信息
                    ecoBomEntry.set("entryecnid", String.valueOf(bill.getPkValue()));
                    ecoBomEntry.set("seq", bomEntryColl.size());
                }
            }
        }

        // 副产品明细
        JSONArray bomCopEntryArray = pentryJsonObject.getJSONArray("copentry");
        // A missing or empty by-product array is likewise skipped.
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
}
