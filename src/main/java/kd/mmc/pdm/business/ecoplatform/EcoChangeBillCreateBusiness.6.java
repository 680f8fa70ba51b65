package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Builds engineering change bills from JSON input. Every checkData_ method returns "ok" on success
 * and otherwise a localized message, so callers compare against "ok" rather than testing for null.
 */
public class EcoChangeBillCreateBusiness extends EcoCommonBusiness {

    /**
     * This cache is shared by all calls on this instance. It is keyed by strings such as
     * "pdm_mftbom_<id>_getFullBom", so loading the same BOM again returns the first copy that was
     * stored.
     */
    public Map<String, DynamicObject> dynamicObjectCacheMap = new ConcurrentHashMap<>();

    public DynamicObject getFullBom(DynamicObject bomHead) {
        Long bomId = bomHead.getLong("id");
        // The key is built from the BOM id. For example, id 1001 gives
        // "pdm_mftbom_1001_getFullBom".
        String keyString = "pdm_mftbom_" + bomId + "_getFullBom";
        DynamicObject bom = dynamicObjectCacheMap.get(keyString);
        if (bom == null) {
            // This loads the whole pdm_mftbom object, including its "entry" collection, which
            // getBomEntryIdBySeq then searches.
            bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");
            if (dynamicObjectCacheMap == null) {
                dynamicObjectCacheMap = new ConcurrentHashMap<>();
            }
            if (keyString != null && bom != null) {
                // putIfAbsent keeps whichever copy was stored first if two threads load the same
                // BOM at once. The caller still gets the copy it loaded itself, and a BOM that was
                // not found is never cached.
                dynamicObjectCacheMap.putIfAbsent(keyString, bom);
            }
        }
        return bom;
    }

    /**
     * Returns the first BOM entry whose "seq" equals the given value, or null if there is none.
     */
    public DynamicObject getBomEntryIdBySeq(DynamicObject bom, int seq) {
        // A seq of 0 counts as "no row" and returns null without scanning the entries.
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
        return bomType.getBoolean("isversion");
    }

    private boolean bomTypeIsInsloc(DynamicObject bomType) {
        return bomType.getBoolean("isinsloc");
    }

    private DynamicObject getBomType(JSONObject pentryJsonObject) {
        final String filedNumber = "bomtype";
        Object obj = pentryJsonObject.get(filedNumber);
        final String baseEntityName = "mpdm_bomtype";
        // 缓存数据
        return getSingleCacheBaseDataByNumber(obj, baseEntityName);
    }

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

    private Date getCreateDate(JSONObject paramsJson) {
        final String filedNumber = "createtime";
        Object obj = paramsJson.get(filedNumber);
        Date date = getDate(obj);
        // If createtime is missing or cannot be read as a date, the current time is used instead.
        if (date == null) {
            date = new Date();
        }
        return date;
    }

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

    private String checkData_Name(JSONObject paramsJson) {
        final String filedNumber = "name";
        Object obj = paramsJson.get(filedNumber);
        return checkIsMustInput(obj, filedNumber);
    }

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

    private String checkData_billno(JSONObject paramsJson) {
        final String filedNumber = "billno";
        Object obj = paramsJson.get(filedNumber);
        if (!isNullString(obj)) {
            StringBuilder sb = new StringBuilder();
            sb.append("select fid from t_pdm_bom_eco where fbillno = ?");
            boolean isExistsOthers = false;
            // Any row returned means the given bill number is already taken by an existing change
            // bill. When billno is empty, this check is skipped and getBillNo generates a number
            // instead.
            try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("checkData_billno"), scmDBRoute, sb.toString(),
                    new Object[]{obj.toString()})) {
                //遍历
                for (Row row : ds) {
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
        // The input is ignored; every new bill starts with status "A".
        return "A";
    }

    private String getBillNo(JSONObject paramsJson, DynamicObject bill) {
        final String filedNumber = "billno";
        Object obj = paramsJson.get(filedNumber);
        // A bill number passed in is used exactly as given. It has already been checked for
        // uniqueness by checkData_billno.
        if (!isNullString(obj)) {
            return obj.toString();
        }
        // Code rules are looked up per organization primary key, so the org must resolve here.
        // checkData_org is expected to have run first.
        DynamicObject org = getOrg(paramsJson);
        ORM orm = ORM.create();
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pdm_bom_eco", bill
                , String.valueOf(org.getPkValue()));
        // When no code rule is set up, the number is "AUTO_" followed by a new long id from the
        // ORM for pdm_bom_eco.
        return codeRuleInfo == null
                ? "AUTO_" + orm.genLongId("pdm_bom_eco")
                : CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
    }

    @Override
    public String getAlgoxKeyString(String paramString) {
        // Query keys are prefixed with this class name, for example "<class
        // name>_checkData_billno", so they do not clash with keys from other business classes.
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
        // The lookup must find exactly one record: none and several are both reported as errors.
        Map<Object, DynamicObject> dyMap = getCacheBaseDataByNumber(number, baseEntityName, "");
        if (dyMap == null || dyMap.isEmpty()) {
            return String.format(ResManager.loadKDString("传入参数中，字段:%1$s 依据编码“%2$s”无法找到对应的基础资料，请检查数据。",
                    "EcoChangeBillCreateBusiness_05", "mmc-pdm-business"), fieldName, number);
        } else if (dyMap.size() > 1) {
            return String.format(ResManager.loadKDString("传入参数中，字段：“%1$s”，依据编码“%2$s”，找到多个基础资料，请检查数据。",
                    "EcoChangeBillCreateBusiness_06", "mmc-pdm-business"), fieldName, number);
        } else {
            // Only a single matched organization reaches this check. It must also be flagged
            // fisproduce, otherwise it is rejected as not being a production organization.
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
        final String filedNumber = "pentrybom";
        Object obj = pentryJsonObject.get(filedNumber);
        DynamicObject org = getOrg(paramsJson);
        // The organization from getOrg is used both to filter the BOMs and to show its number in
        // the messages, so it must already have been validated.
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
     * A field counts as missing when it is null or an Integer equal to 0.
     */
    public String checkIsMustInput(Object obj, String filedNumber) {
        if (obj == null) {
            return String.format(ResManager.loadKDString("传入参数中,字段:%1$s 为必录。",
                    "EcoChangeBillCreateBusiness_03", "mmc-pdm-business"), filedNumber);
        }
        // Only Integer values are tested for zero; a Long or String "0" passes this check.
        if (obj instanceof Integer && Integer.parseInt(obj.toString()) == 0) {
            return String.format(ResManager.loadKDString("传入参数中,字段:%1$s 为必录。",
                    "EcoChangeBillCreateBusiness_03", "mmc-pdm-business"), filedNumber);
        }
        return "ok";
    }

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
        // The cache key includes both the work center primary key and the station number, because
        // the same station number may exist under different work centers.
        String cacheKeyString = baseEntityName + "_" + workCenter.getPkValue() + "_" + workStationNumber
                + "_getWorkStation";
        Map<Object, DynamicObject> dyMap = getCacheBaseDataByFilter(qFilter, baseEntityName, "", cacheKeyString);
        DynamicObject dy = null;
        // If the filter matches several stations, whichever entry is iterated last is returned; no
        // match gives null.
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

    private String checkData_workStation(JSONObject workStationEntryJsonObject, int rowIndex) {
        final String filedNumber = "workstation";
        String chkMsg = "";
        Object obj = workStationEntryJsonObject.get(filedNumber);
        chkMsg = checkIsMustInput(obj, filedNumber);
        if (!"ok".equals(chkMsg)) {
            return chkMsg;
        }
        // The work center is read again from the same JSON row, so a station is only found when
        // the row's work center also resolves.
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

    private String checkData_workEntryQty(JSONObject workStationEntryJsonObject, int rowIndex) {
        String chkMsg = "";
        BigDecimal qty = getWorkEntryQty(workStationEntryJsonObject);
        // Both zero and negative quantities are rejected.
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            chkMsg = String.format(ResManager.loadKDString("传入参数中，第“%1$s”行BOM工位清单分录的数量“%2$s”应大于等于0。",
                    "EcoChangeBillCreateBusiness_49", "mmc-pdm-business"), rowIndex, qty);
            return chkMsg;
        }
        return chkMsg;
    }

    private String checkData_SubEntryEntity(JSONObject paramsJson, JSONObject pentryJsonObject,
            JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        JSONArray subEntryArray = bomentryJsonObject.getJSONArray("subentryentity");
        // Having no configuration rule rows is allowed, and an empty string is returned rather
        // than "ok".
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
            // A row that fails validation is recorded and skipped, so getCharaRuleNo only runs on
            // rule numbers that resolve to exactly one record.
            if (!isNullString(chkMsg) && !"ok".equals(chkMsg)) {
                sb.append(chkMsg).append(";");
                continue;
            }

            DynamicObject chararRuleNo = getCharaRuleNo(subEntryJsonObject);
            // Duplicates are detected by the rule's primary key, and each repeat after the first
            // adds its own message.
            if (!repeatSet.add(chararRuleNo.getPkValue() + "")) {
                chkMsg = String.format(ResManager.loadKDString(
                        "第“%1$s”行配置规则分录中，配置规则编码“%2$s”存在重复项，请检查数据。",
                        "EcoChangeBillCreateBusiness_53", "mmc-pdm-business"), j + 1, chararRuleNo.getString("number"));
                sb.append(chkMsg).append(";");
            }
        }
        // All row errors are joined with ";" so the caller sees every problem in a single message.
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

    private String checkData_qtyEntry(JSONObject paramsJson, JSONObject pentryJsonObject,
            JSONObject bomentryJsonObject, int rowIndex) {
        String chkMsg = "";
        JSONArray qtyEntryArray = bomentryJsonObject.getJSONArray("qtyentry");
        // Having no quantity rows is allowed, and an empty string is returned rather than "ok".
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

        // Each quantity row is validated separately, and failures are gathered rather than
        // stopping at the first one.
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

}
