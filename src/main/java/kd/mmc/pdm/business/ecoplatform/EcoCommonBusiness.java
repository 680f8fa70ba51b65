/*
 * Shared helper for the engineering change platform. It converts loose values to numbers, strings
 * and dates, looks up base data by number or filter, and copies one dynamic object's shared fields
 * into another, cloning multilingual text along the way. It also reads change-scope filter records
 * and change bills and splits large id lists into batches. Generated bills are submitted and
 * audited, and the outcome is folded into a result map: the map from submitAndAuditXBill is meant
 * to be merged by setReturnMap into the caller's map under the keys errormsg, successpkids and
 * unsuccesspkids. Each instance keeps a log buffer, two flags and the accumulated mutex-lock
 * results; initLogs and initAddMutexLockCache reset them for a new run.
 */
package kd.mmc.pdm.business.ecoplatform;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 工程变更平台的公共处理，如获取基础资料等
 */
public class EcoCommonBusiness {

    /**
     * Static route to the "scm" database, shared by every instance.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    private static final Log log = LogFactory.getLog(EcoCommonBusiness.class);
    /**
     * Returned by checkLongDateFormat when the value passes; callers compare against this constant
     * rather than an empty string.
     */
    public static final String CHKSUCCESSFUL = "ok";

    /**
     * Largest number of ids that splitIdData puts in one batch.
     */
    private static final int IDBATCHMAXSIZE = 50000;

    /**
     * Public buffer that callers append log text to; initLogs replaces it with an empty one.
     */
    public StringBuilder logs = new StringBuilder();

    /**
     * Flag read through isShowDetialLog and set through setIsShowDetialLog; false until a caller
     * sets it.
     */
    private boolean SHOWDETIALLOG = false;

    /**
     * Flag read through isAddMutexLock and set through setIsAddMutexLock; false until a caller
     * sets it.
     */
    private boolean ADDMUTEXLOCK = false;

    /**
     * One ORM instance shared by all instances of the class.
     */
    public static final ORM orm = ORM.create();

    /**
     * Ids that were locked successfully, grouped by key; filled by dealMutexLockResult and read by
     * getAddMutexRepeatKeySet.
     */
    private Map<String, Set<Long>> allMutexLockSuccessIds = new HashMap<>(16);

    /**
     * Lock error messages collected by dealMutexLockResult, one per line separated by CRLF.
     */
    public StringBuilder allMutexLockErrors = new StringBuilder();


    /**
     * 获取错误信息
     *
     * @param operationResult
     * @return
     */
    public static String getErrorMsg(OperationResult operationResult) {
        // Builds a single text from an operation result, trying sources in order and stopping at
        // the first that gives text. First come validation errors, each message prefixed by its
        // validator key with no separator (key "K" and message "m" give "Km"). Next comes the
        // result's full error-info list in its toString form. For a failed result it then tries
        // the message, and finally the result's own toString. A successful result with no errors
        // gives an empty string.
        StringBuilder errMsg = new StringBuilder();
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            String validatorKey = validateResult.getValidatorKey();
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(validatorKey).append(message);
            });
        }
        // 获取异常信息
        if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
            errMsg.append(operationResult.getAllErrorInfo());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
            errMsg.append(operationResult.getMessage());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess()) {
            errMsg.append(operationResult.toString());
        }
        return errMsg.toString();
    }

    /**
     * 不参与动态对象移植数据的字段集合。目前是固定死的
     */
    public Set<String> getNotFieldSet() {
        // A new set is built on every call, so a caller may change the returned set freely.
        return Sets.newHashSet("id", "number", "masterid", "sourcedata", "bitindex", "srcindex", "seq");
    }

    public boolean isAutoSubmit() {
        // Reads the platform parameter ECN_AutoSubmitAndAuditXStock as a boolean.
        return PdmParamSetHelper.getBooleanParamValue("ECN_AutoSubmitAndAuditXStock");
    }

    /**
     * 将以值添加到MAP 中的SET 中
     *
     * @param map
     * @param value
     * @param keyString
     */
    public void addLongDataToMap(Map<Long, Set<Long>> map, Long value,
                                 Long keyString) {
        // Groups values under a key. A missing key gets a new set; because it is a set, a value
        // added twice under one key is kept only once.
        Set<Long> set = map.get(keyString);
        if (set == null) {
            set = new HashSet<>(16);
        }
        set.add(value);
        map.put(keyString, set);
    }

    /***
     * 复制动态对象。
     *
     * @param dyFrom
     * @param dyTo
     */
    public void putDynaicObject(DynamicObject dyFrom, DynamicObject dyTo) {
        // Copies only fields that exist on both objects and are not in the fixed exclusion set.
        // Null values and collection values (entries and multi-select base data) are skipped, so
        // those fields in the target keep whatever they had.
        Set<String> bomEntryFieldSet = getFieldSet(dyFrom);
        Set<String> ecoBomEntryFieldSet = getFieldSet(dyTo);
        Set<String> noFiledSet = getNotFieldSet();

        for (String fieldNumber : bomEntryFieldSet) {
            if (ecoBomEntryFieldSet.contains(fieldNumber) && !noFiledSet.contains(fieldNumber)) {
                Object value = dyFrom.get(fieldNumber);
                if (value == null || value instanceof DynamicObjectCollection || value instanceof MulBasedataDynamicObjectCollection)
                    continue;
                // Only a field literally named multilanguagetext is cloned row by row through
                // setLocaleString, which gives each row a new pkid. Every other field is assigned
                // by reference.
                if ("multilanguagetext".equalsIgnoreCase(fieldNumber)) {
                    DynamicObjectCollection newLocCol = setLocaleString(dyFrom, fieldNumber);
                    dyTo.set(fieldNumber, newLocCol);
                    log.info("multilanguagetext field:" + fieldNumber + ",value =" + value.toString() + ",newLocCol=" + newLocCol.toString());
                } else {
                    dyTo.set(fieldNumber, value);
                }
            }
        }
    }

    /**
     * 校验当前用户是否有工程变更单的新增权限
     */
    public boolean hasNewECNPermission() {
        // Checks the current request user's "new" permission on pdm_bom_eco within the pdm app.
        RequestContext curUserID = RequestContext.getOrCreate();
        Long userId = curUserID.getCurrUserId();
        boolean hasPer = PermissionServiceHelper.hasNewPermission(userId, "pdm", "pdm_bom_eco");
        return hasPer;
    }

    /**
     * 获取操作人名称
     */
    public String getCurrentUserName() {
        RequestContext curUserID = RequestContext.getOrCreate();
        Long userId = curUserID.getCurrUserId();
        // Loads the current user from cache and returns the name field.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        String userName = user.getString("name");
        return userName;
    }


    /**
     * 获取数据对象的字段集合
     *
     * @param bomEntry
     * @return
     */
    public Set<String> getFieldSet(DynamicObject bomEntry) {
        // Keeps properties that have a non-empty name, a non-empty alias and a display name and
        // that are not entry properties. Entries are therefore never part of the set, and
        // putDynaicObject never copies them.
        IDataEntityType dt = bomEntry.getDataEntityType();
        // 获取所有的字段映射
        DataEntityPropertyCollection properties = dt.getProperties();
        Set<String> fieldNumbers = new HashSet<>(128);
        for (IDataEntityProperty prop : properties) {
            String name = prop.getName();
            if (StringUtils.isNotEmpty(name) && !StringUtils.isEmpty(prop.getAlias())
                    && prop.getDisplayName() != null && !(prop instanceof EntryProp)) {
                fieldNumbers.add(name);
            }
        }
        return fieldNumbers;
    }

    /**
     * 扩展字段处理
     *
     * @param paramsJson objkey 以ext_ 作为标识即为扩展字段
     * @param bill
     */
    public void dealExtField(JSONObject paramsJson, DynamicObject bill) {
        // Only keys starting with "ext_" are used: "ext_remark" sets property "remark", and only
        // when the bill has that property. Null values and all other keys are ignored.
        for (String objKey : paramsJson.keySet()) {
            Object data = paramsJson.get(objKey);
            if (data == null) {
                continue;
            }
            if (objKey.startsWith("ext_")) {
                String extField = objKey.substring("ext_".length());
                if (bill.containsProperty(extField)) {
                    bill.set(extField, data);
                }
            }
        }
    }


    public BigDecimal getBigDecimalValue(Object obj) {
        // Parses through toString, so null becomes zero and a non-numeric value throws
        // NumberFormatException.
        return obj == null ? BigDecimal.ZERO : (new BigDecimal(obj.toString()));
    }

    public boolean getBooleanValue(Object obj) {
        // A non-null value is cast to Boolean, so it must already be a Boolean.
        return obj == null ? false : ((Boolean) obj).booleanValue();
    }

    public String getStringValue(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public int getIntValue(Object obj) {
        // Null gives 0. Any other value is parsed from its text with Integer.parseInt.
        return obj == null ? 0 : Integer.parseInt(obj.toString());
    }

    public Long getLongValue(Object obj) {
        // Both null and an empty string give 0L. Any other text is parsed with Long.parseLong.
        return obj == null || "".equals(obj.toString()) ? 0L : Long.parseLong(obj.toString());
    }

    public boolean isNullString(Object obj) {
        return obj == null || StringUtils.isEmpty(obj.toString());
    }

    public DynamicObject getSingleBaseDataByNumber(Object obj, String baseEntityName, String selectProperties) {
        // Blank input returns null without querying. When several records match, the one the map
        // iteration visits last is returned, and null is returned when none match.
        if (isNullString(obj))
            return null;
        Map<Object, DynamicObject> dyMap = getBaseDataByNumber(obj.toString(), baseEntityName, selectProperties);
        DynamicObject dy = null;
        for (Map.Entry<Object, DynamicObject> entrys : dyMap.entrySet()) {
            dy = entrys.getValue();
        }
        return dy;
    }

    public Map<Object, DynamicObject> getBaseDataByNumber(String number, String baseEntityName, String selectProperties) {
        // An empty selection falls back to id, number and name. A null one passes through to
        // getBaseDataByFilter, which uses id and number.
        if (StringUtils.isEmpty(selectProperties)) {
            selectProperties = "id,number,name";
        }
        QFilter qFilter = new QFilter("number", "=", number);
        // Organizations and users are matched by number alone. Every other entity must also be
        // enabled (enable = 1) with status C.
        if (!"bos_org".equals(baseEntityName) && !"bos_user".equals(baseEntityName)) {
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
        }
        return getBaseDataByFilter(qFilter, baseEntityName, selectProperties);
    }

    public Map<Object, DynamicObject> getBaseDataByFilter(QFilter qFilter, String baseEntityName, String selectProperties) {
        // Loads through the cache, so callers get a map from primary key to object.
        if (selectProperties == null || "".equals(selectProperties))
            selectProperties = "id,number";
        return BusinessDataServiceHelper.loadFromCache(baseEntityName, selectProperties, new QFilter[]{qFilter});
    }

    public JSONObject genReturnData(String msg, boolean successful, String data) {
        JSONObject ret = new JSONObject();
        // Removes one trailing semicolon: "a;b;" becomes "a;b". Only the last one is removed, so
        // "a;;" becomes "a;".
        if (msg != null && msg.endsWith(";")) {
            msg = msg.substring(0, msg.length() - 1);
        }
        ret.put("status", successful);
        ret.put("msg", msg);
        ret.put("data", data);
        return ret;
    }

    public DynamicObjectCollection getNullColl() {
        return new DynamicObjectCollection();
    }

    /***
     * 转换基础资料列表 字段
     *
     * @param sourceData
     * @param propertyName
     * @param proEntityNum
     * @return
     */
    public DynamicObjectCollection trasnsMulBaseDynamicObjectCollection(String entityName, Object sourceData, String propertyName, String proEntityNum) {
        // Null input and input that is not a multi-select base-data collection both give a new
        // empty collection. An empty source collection is returned as is, not rebuilt.
        if (sourceData == null) {
            return getNullColl();
        }
        if (sourceData instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection) sourceData;
            if (sourceColl.isEmpty()) {
                return sourceColl;
            }
            List<Object> baseDataObjectList = new ArrayList<Object>(sourceColl.size());
            for (int i = 0; i < sourceColl.size(); i++) {
                DynamicObject dy = sourceColl.get(i);
                // Collects the referenced base-data object from each row's fbasedataid;
                // getEntryMulBaseDataDyColl later keeps only its primary key.
                baseDataObjectList.add((dy.getDynamicObject("fbasedataid")));
            }
            return getEntryMulBaseDataDyColl(entityName, baseDataObjectList, propertyName, proEntityNum);
        }
        return getNullColl();
    }

    public DynamicObjectCollection getEntryMulBaseDataDyColl(String entityName, List<Object> fieldValueIds, String fieldName, String mulBasedataEntity) {
        // Creates a new object of entityName only to borrow the collection property fieldName, so
        // the rows get the collection's own row type.
        DynamicObject paySchDy = ORM.create().newDynamicObject(entityName);
        DynamicObjectCollection dyColl = paySchDy.getDynamicObjectCollection(fieldName);
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (int i = 0; i < fieldValueIds.size(); i++) {
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            // Each row points to a fresh object of mulBasedataEntity carrying only the id. Each
            // element of fieldValueIds must be a DynamicObject because it is cast to one.
            DynamicObject payBizActDy = BusinessDataServiceHelper.newDynamicObject(mulBasedataEntity);
            payBizActDy.set("id", ((DynamicObject) fieldValueIds.get(i)).getPkValue());
            mulBasedataDy.set("fbasedataid", payBizActDy);
            dyColl.add(mulBasedataDy);
        }
        return dyColl;
    }

    public Date getDate(Object dates) {
        if (dates != null) {
            try {
                // A new formatter is built on every call, so no formatter is shared between
                // threads. A value that does not parse is logged and gives null, and null input
                // also gives null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdf.parse(dates.toString());
            } catch (ParseException e) {
                log.error(e);
            }
        }
        return null;
    }

    /**
     * 获取ID
     *
     * @param orm:
     * @param entityname:
     * @return java.lang.Long
     */
    public Long genLongId(ORM orm, String entityname) {
        // Asks the given ORM for a new long id for the entity, not the static orm field.
        return orm.genLongId(entityname);
    }

    /**
     * 复制MAP
     *
     * @param dataFrom
     * @return
     */
    public Map<String, Object> copyMap(Map<String, Object> dataFrom) {
        // A shallow copy: keys and values are shared with the source map, so the caller's map can
        // be changed without affecting the copy.
        Map<String, Object> dataTo = new HashMap<>(dataFrom.size());
        for (Map.Entry<String, Object> entrys : dataFrom.entrySet()) {
            dataTo.put(entrys.getKey(), entrys.getValue());
        }
        return dataTo;
    }

    /**
     * 获取由4个Object组成的字符串
     *
     * @param obj1
     * @return
     */
    public String getUnionString(Object obj1, Object obj2, Object obj3, Object obj4) {
        return PlatformUtils.getUnionString(obj1, obj2, obj3, obj4);
    }

    public String getUnionString(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
        // Joins the first four values, then joins that result with the fifth through the
        // two-argument overload.
        return getUnionString(getUnionString(obj1, obj2, obj3, obj4), obj5);
    }

    /**
     * 2个对象合并
     *
     * @param obj1
     * @param obj2
     * @return
     */
    public String getUnionString(Object obj1, Object obj2) {
        return PlatformUtils.getUnionString(obj1, obj2);
    }


    public String nullValue(Long data) {
        // Turns a null Long into "0" instead of "null".
        return data == null ? "0" : String.valueOf(data);
    }

    public String checkLongDateFormat(Object dates) {
        if (dates != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Only checks that the value parses; the parsed date is discarded. Null passes,
                // and a failure returns a localized message that contains the value.
                sdf.parse(dates.toString());
            } catch (ParseException e) {
                log.error(e);
                return String.format(ResManager.loadKDString("日期“%1$s”格式转换错误。", "EcoCommonBusiness_0", "mmc-pdm-business"), dates);
            }
        }
        return CHKSUCCESSFUL;
    }


    /**
     * 以当前类名为前缀构造键
     *
     * @param paramString:
     * @return java.lang.String
     */
    public String getAlgoxKeyString(String paramString) {
        // Prefixes the parameter with the fully qualified class name and an underscore, so the key
        // always carries this class's name.
        return EcoCommonBusiness.class.getName() + "_" + paramString;
    }


    /***
     * 克隆多语言属性字段
     * @param sourceEntryObj
     * @param fieldName
     * @return
     */
    public DynamicObjectCollection setLocaleString(DynamicObject sourceEntryObj, String fieldName) {
        // The field value must be a LocaleDynamicObjectCollection because of the cast.
        LocaleDynamicObjectCollection locCol = (LocaleDynamicObjectCollection) sourceEntryObj.get(fieldName);
        LocaleDynamicObjectCollection newLocCol = new LocaleDynamicObjectCollection();
        for (DynamicObject locObj : locCol) {
            DynamicObject newLocObj = new DynamicObject(locObj.getDynamicObjectType());
            DataEntityPropertyCollection locPros = locObj.getDataEntityType().getProperties();
            for (IDataEntityProperty locProperty : locPros) {
                // Copies every property of the locale row, including its old pkid, which the next
                // step then replaces.
                newLocObj.set(locProperty.getName(), locObj.get(locProperty.getName()));
            }
            // Gives each cloned row a new 16-character id so it does not share a key with the
            // source row.
            newLocObj.set("pkid", Uuid16.create().toString());
            newLocCol.add(newLocObj);
        }
        return newLocCol;
    }


    /**
     * 获取工程变更与对象相关的所有启用工程变更范围过滤
     *
     * @param changeObject
     * @return
     */
    public Map<Object, DynamicObject> getEcoFilterMap(String changeObject) {

        // Only enabled filter records with status C for the given change object are loaded.
        QFilter qfilter = new QFilter("changeobject", "=", changeObject);
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));

        return BusinessDataServiceHelper.loadFromCache("pdm_ecorequirefilter", getEcoFilterSelectProperties(), new QFilter[]{qfilter});
    }

    /**
     * 范围过滤的查询字段
     *
     * @return
     */
    private String getEcoFilterSelectProperties() {
        // The matchentry fields read the match-condition rows of each filter, which
        // getMatchFieldSet uses; a field dropped here would be missing from the loaded records.
        StringBuilder sb = new StringBuilder();
        sb.append(" isforward ");//是否旧 -> 新，是就理解是正推
        sb.append(",srcobjectentity ");//源单对象
        sb.append(",objectentity ");//目标单对象
        sb.append(",number ");
        sb.append(",name ");
        sb.append(",changeobject ");//变更对象
        sb.append(",datematchbysfc ");//日期匹配方式
        sb.append(",datematchadd ");//日期匹配方式
        sb.append(",datematchedit ");//日期匹配方式
        sb.append(",filterrule ");//过滤方式，
        sb.append(",filterrulevalue ");//高级条件
        sb.append(",filterrulevalue_tag ");//高级条件,仅标识是否有设置高级条件，不存值
        sb.append(",delay ");//延迟
        sb.append(",matchentry.leftchar ");//(
        sb.append(",matchentry.srcfieldnumber ");//源单字段
        sb.append(",matchentry.condition ");//运算符
        sb.append(",matchentry.tragetfieldnumber ");//目标单字段
        sb.append(",matchentry.rightchar ");//)
        sb.append(",matchentry.orand ");//且或者
        return sb.toString();
    }


    /**
     * 获取所有范围过滤匹配条件用到的字段
     *
     * @param filterMap
     * @return
     */
    public Set<String> getSrcMatchFieldSet(Map<Object, DynamicObject> filterMap) {
        // Merges the match fields of every filter into one set, so a field used by several filters
        // appears once.
        Set<String> extAllFieldSet = new HashSet<String>(16);
        for (Map.Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
            DynamicObject filterObject = filters.getValue();
            // The target entity's primary key is its entity number as a string, which decides
            // through isECNEntity whether the filter targets a change bill.
            String changeObjectId = (String) filterObject.getDynamicObject("objectentity").getPkValue();
            Set<String> extFieldSet = getMatchFieldSet(filterObject, changeObjectId);
            if (PlatformUtils.isNullSet(extFieldSet)) {
                continue;
            }
            extAllFieldSet.addAll(extFieldSet);
        }
        return extAllFieldSet;
    }

    /**
     * 是否包括反向流的工程变更范围过滤
     *
     * @param filterMap entity
     * @return true: 有 false:无
     */
    public boolean isContainBackFlow(Map<Object, DynamicObject> filterMap) {
        // Returns true as soon as any filter has isforward off; an empty map gives false.
        for (Map.Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
            DynamicObject filterObject = filters.getValue();
            if (!isForward(filterObject)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取匹配条件用到的字段
     *
     * @param filterObject
     * @param entityNumber
     * @return
     */
    public Set<String> getMatchFieldSet(DynamicObject filterObject, String entityNumber) {
        return EcoFilterFormulaBusiness.getInstance().getMatchEntryField(filterObject, isECNEntity(entityNumber));
    }

    /**
     * 是否为工程变更单
     *
     * @param entityNumber
     * @return
     */
    public boolean isECNEntity(String entityNumber) {
        // True only for pdm_ecobom_entryf7 and pdm_ecoroute_entryf7.
        return "pdm_ecobom_entryf7".equals(entityNumber) || "pdm_ecoroute_entryf7".equals(entityNumber);
    }

    /**
     * 是否正推过滤
     *
     * @param filterObj
     * @return
     */
    public boolean isForward(DynamicObject filterObj) {
        return filterObj.getBoolean("isforward");
    }

    /**
     * 按照SET 构造查询字段
     *
     * @param fields
     * @return
     */
    public static String genStringBySet(Set<String> fields) {
        // Joins the fields with commas and drops the final one: {a,b} gives "a,b". The set must
        // not be empty, because the last character is removed unconditionally.
        StringBuilder sb = new StringBuilder();
        for (String fieldNumber : fields) {
            sb.append(fieldNumber).append(",");
        }
        String sp = sb.toString();
        return sp.substring(0, sp.length() - 1);
    }

    /**
     * 按标识（min/max）获取日期
     *
     * @param minMaxDateMap
     * @param tag
     * @return
     */
    public Date getDate(Map<String, Date> minMaxDateMap, String tag) {
        // Reads the "min" or "max" key that getMinMaxActtime puts in the map.
        return minMaxDateMap.get(tag);
    }


    /**
     * 从map中获取最小与最大的 acttime
     *
     * @return key = min : 最小值，key= max:最大值
     */
    public Map<String, Date> getMinMaxActtime(Map<Long, DynamicObject> dyMap) {
        // A null map gives an empty map with no keys. An empty map gives a map whose "min" and
        // "max" are both null.
        if (dyMap == null)
            return new HashMap<>(16);
        Date minDate = null;
        Date maxDate = null;
        for (Map.Entry<Long, DynamicObject> entrys : dyMap.entrySet()) {
            Date actTime = entrys.getValue().getDate("acttime");
            // The first acttime seen starts both bounds; later values replace them only when
            // strictly earlier or later.
            if (minDate == null)
                minDate = actTime;
            else if (actTime.before(minDate)) {
                minDate = actTime;
            }
            if (maxDate == null) {
                maxDate = actTime;
            } else if (actTime.after(maxDate)) {
                maxDate = actTime;
            }
        }

        Map<String, Date> dateMap = new HashMap<>(16);
        dateMap.put("max", maxDate);
        dateMap.put("min", minDate);
        return dateMap;
    }

    /**
     * 统计分录数量，变更后分录不计入
     *
     * @param ecobomEntryMap
     * @return
     */
    public int getAllBillCount(Map<Long, DynamicObject> ecobomEntryMap) {
        // Counts every entry except those whose entrymode is C, so of modes A, B and C only two
        // are counted.
        int count = 0;
        for (Map.Entry<Long, DynamicObject> entrys : ecobomEntryMap.entrySet()) {
            DynamicObject ecoBomEntry = entrys.getValue();
            if (isAfterModifyMode(ecoBomEntry)) {
                continue;
            }
            count++;
        }
        return count;
    }

    /***
     * 是新增的
     * @param ecoBomEntry
     * @return
     */

    public boolean isAddMode(DynamicObject ecoBomEntry) {
        // Entry modes are single letters in entrymode; A, B, C and E are the ones tested here.
        return "A".equals(ecoBomEntry.getString("entrymode"));
    }

    public boolean isBeforeModifyMode(DynamicObject ecoBomEntry) {
        return "B".equals(ecoBomEntry.getString("entrymode"));
    }

    public boolean isAfterModifyMode(DynamicObject ecoBomEntry) {
        return "C".equals(ecoBomEntry.getString("entrymode"));
    }

    public boolean isDisableModifyMode(DynamicObject ecoBomEntry) {
        return "E".equals(ecoBomEntry.getString("entrymode"));
    }

    /**
     * 以当前日期减去延迟天数，取当天零点
     *
     * @param filterObj   过滤类型
     * @param hisMinActTime 工程变更 历史
     * @return
     */
    public Date getMinDateByDelay(DynamicObject filterObj, Date hisMinActTime) {
        // Subtracts delay days from now and clears hour, minute and second: at day D 15:30:20 with
        // delay 3 the result is day D-3 at 00:00:00. The hisMinActTime argument is not read.
        int delay = filterObj.getInt("delay");
        Date minDate = PlatformUtils.addDay(new Date(), 0 - delay);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minDate);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
    }


    public Long getLongValue(Map<String, Object> data, String field) {
        return PlatformUtils.getLongValue(data, field);
    }

    public int getIntValue(Map<String, Object> data, String field) {
        return PlatformUtils.getIntValue(data, field);
    }

    public BigDecimal getBigDecimalValue(Map<String, Object> data, String field) {
        return PlatformUtils.getBigDecimalValue(data, field);
    }

    public Date getDateValue(Map<String, Object> data, String field) {
        return PlatformUtils.getDateValue(data, field);
    }

    public String getStringValue(Map<String, Object> data, String field) {
        return PlatformUtils.getStringValue(data, field);
    }

    public boolean getBooleanValue(Map<String, Object> data, String field) {
        return PlatformUtils.getBooleanValue(data, field);
    }

    /**
     * Loads the material through the material query helper's cache.
     */
    public DynamicObject getMaterialDy(Long materialid) {
        return MaterialQueryHelper.getDataCacheByID(materialid);
    }

    /**
     * Loads the organization through the organization query helper's cache.
     */
    public DynamicObject getOrgDy(Long org) {
        return OrgQueryHelper.getDataCacheByID(org);
    }

    public Long getLongId(DynamicObject dy, String field) {
        // Takes the id from a Long, an Integer or a referenced object's primary key. A null value
        // or any other type gives 0L.
        Object value = dy.get(field);
        if (value != null) {
            if (value instanceof Long) {
                return (Long) value;
            }
            if (value instanceof Integer) {
                return Long.parseLong(value + "");
            }
            if (value instanceof DynamicObject) {
                return (Long) (dy.getDynamicObject(field).getPkValue());
            }
        }
        return 0L;
    }

    /***
     * 获取工程变更单的查询单据字段
     * @return
     */
    private String getECOBillSelectFields() {
        StringBuilder sb = new StringBuilder();
        // The pentry fields give the bill's change rows with their version ids, which
        // getEcoObjectId and getBomId read.
        sb.append("id  ");
        sb.append(",org  ");
        sb.append(",billstatus  ");
        sb.append(",changetype  ");
        sb.append(",billno  ");
        sb.append(",pentry.pentrybom  ");
        sb.append(",pentry.pentryroute  ");
        sb.append(",pentry.ecobomid  ");
        sb.append(",pentry.ecorouteid  ");
        sb.append(",pentry.id ");
        return sb.toString();
    }


    /***
     * 工程变更单，key 为变更对象ID
     *
     * @param ecoBillIdSet
     * @return
     */

    public Map<Long, DynamicObject> getEcoChangeBillData(Set<Long> ecoBillIdSet) {
        long startTime = System.currentTimeMillis();
        // Maps each change object (a BOM version or a route version) to the bill that holds it.
        // One bill appears under as many keys as it has pentry rows, and if two bills hold the
        // same object the one loaded later overwrites the other.
        Map<Long, DynamicObject> dataMap = new HashMap<>(ecoBillIdSet.size());
        QFilter filter = new QFilter("id", "in", ecoBillIdSet);
        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
        for (DynamicObject dy : coll) {
            DynamicObjectCollection pcoll = dy.getDynamicObjectCollection("pentry");
            for (int i = 0; i < pcoll.size(); i++) {
                dataMap.put(getEcoObjectId(dy, pcoll.get(i)), dy);
            }
        }
        long enddate = System.currentTimeMillis() - startTime;
        log.info("getEcoChangeBillData,cost:" + enddate + "ms,ecoBillIdSet.size=" + ecoBillIdSet.size());
        return dataMap;
    }

    /***
     * 是物料变更
     * @param changeBill
     * @return
     */
    private boolean isBomChange(DynamicObject changeBill) {
        // Any changetype other than B counts as a BOM change, so blank or unknown types use
        // ecobomid.
        return !"B".equals(changeBill.getString("changetype"));
    }

    private Long getEcoObjectId(DynamicObject changeBill, DynamicObject pentry) {
        // Chooses the version id by the bill's change type, so the same pentry gives ecobomid on
        // BOM bills and ecorouteid on route bills.
        if (isBomChange(changeBill)) {
            return getEcoBomId(pentry);
        }
        return getEcoRouteId(pentry);
    }

    private Long getEcoBomId(DynamicObject pentry) {
        return pentry.getLong("ecobomid");
    }

    private Long getEcoRouteId(DynamicObject pentry) {
        return pentry.getLong("ecorouteid");
    }

    /***
     * 获取工程变更单分录ID
     *
     * @param changeBill
     * @param ecoBomId   :物料版本ID
     * @return
     */
    public Long getEcoPEntryId(DynamicObject changeBill, Long ecoBomId) {
        DynamicObject entry = getEcoPEntry(changeBill, ecoBomId);
        // Returns 0L when no pentry row matches.
        return entry == null ? 0L : entry.getLong("id");
    }

    public Long getEcoPEntryBomId(DynamicObject changeBill, Long ecoBomId) {
        DynamicObject entry = getEcoPEntry(changeBill, ecoBomId);
        // Returns 0L when no row matches; otherwise it reads the id of the row's pentrybom
        // reference.
        return entry == null ? 0L : entry.getDynamicObject("pentrybom").getLong("id");
    }

    /***
     * 获取工程变更单分录
     *
     * @param changeBill
     * @param ecoBomId:物料版本ID
     * @return
     */
    public DynamicObject getEcoPEntry(DynamicObject changeBill, Long ecoBomId) {
        // Scans the rows in order and returns the first whose version id, chosen by change type,
        // equals the given id. The given id must not be null.
        DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
        for (int i = 0; i < pcoll.size(); i++) {
            DynamicObject entry = pcoll.get(i);
            if (ecoBomId.equals(getEcoObjectId(changeBill, entry))) {
                return entry;
            }
        }
        return null;
    }


    /***
     * 获取通用过滤条件，根据过滤单据的属性值。
     *
     * @param filterObject
     * @return
     */
    public QFilter getCommonQuery(DynamicObject filterObject) {
        return getCommonQueryFromModel(filterObject);
    }

    /**
     * 根据高级条件构造过滤条件，未设置时返回查不到数据的条件
     *
     * @param filterObject
     * @return
     */
    private QFilter getCommonQueryFromModel(DynamicObject filterObject) {
        // Tests the filterrulevalue_tag field rather than filterrulevalue itself. When it is set,
        // the text is turned into a filter for the target entity named by objectentity.
        String filterrulevalue = filterObject.getString("filterrulevalue_tag");
        if (null != filterrulevalue && !"".equals(filterrulevalue)) {
            String entityName = (String) filterObject.getDynamicObject("objectentity").getPkValue();
            return PlatformUtils.getQFilter(filterrulevalue, entityName);
        }
        return new QFilter("id", "=", 0L);

    }

    /**
     * 按批次大小拆分ID列表
     */
    public List<List<Long>> splitIdData(List<Long> stockEntryIdList) {
        // With a batch size of 50000, 120000 ids give times = 2, rounded up to 3 because 20000
        // remain. The batches are [0,50000), [50000,100000) and [100000,120000).
        int size = stockEntryIdList.size();
        int batchSize = getIdBatchMaxSize();
        List<List<Long>> splitList = new ArrayList<List<Long>>(16);
        if (size <= batchSize) {
            // When no split is needed, the caller's own list is the only element. In every case
            // the batches are subList views of the input, so changing the input changes them.
            splitList.add(stockEntryIdList);
            return splitList;
        }
        int times = size / batchSize;
        if (size % batchSize > 0)
            times++;
        List<Long> subList = null;
        for (int i = 1; i <= times; i++) {
            if (i < times)
                subList = stockEntryIdList.subList(batchSize * (i - 1), batchSize * i);
            else
                subList = stockEntryIdList.subList(batchSize * (i - 1), size);
            splitList.add(subList);
        }
        return splitList;
    }

    public int getIdBatchMaxSize() {
        return IDBATCHMAXSIZE;
    }

    public void mergeMsgString(String msg, Map<String, Object> resultMap) {
        // Puts the new message in front of the existing errormsg: "A" with existing "B" gives "A
        // B". With no existing message the result ends with a space, and an empty msg leaves the
        // map untouched.
        if (StringUtils.isNotEmpty(msg)) {
            msg = msg + " " + (resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString());
            resultMap.put("errormsg", msg);
        }
    }

    /***
     * 合并ID-LIST
     * 返回 aList 结果
     * @param aList
     * @param bList
     */
    public List<Object> mergeList(List<Object> aList, List<Object> bList) {
        // Adds bList into aList itself and returns it. When aList is null or empty, bList is
        // returned instead and may itself be null.
        if (aList == null || aList.isEmpty()) {
            return bList;
        } else {
            if (bList == null || bList.isEmpty()) {
                return aList;
            } else {
                aList.addAll(bList);
            }
            return aList;
        }
    }

    /***
     * @param successIdMaps 库存ID
     * @param lockErrorMsg  加锁错误信息
     */

    public void dealMutexLockResult(Map<String, Set<Long>> successIdMaps, String lockErrorMsg) {
        // Ids are merged only when there is no error message; an error message is only recorded
        // and its ids are ignored.
        if (StringUtils.isEmpty(lockErrorMsg)) {
            for (Map.Entry<String, Set<Long>> entrys : successIdMaps.entrySet()) {
                String keyString = entrys.getKey();
                Set<Long> valueSet = entrys.getValue();
                Set<Long> allValueSet = allMutexLockSuccessIds.get(keyString);
                if (allValueSet == null) {
                    // The first set seen for a key is stored itself, so later merges for that key
                    // add into that caller-supplied set.
                    allValueSet = valueSet;
                } else {
                    allValueSet.addAll(valueSet);
                }
                allMutexLockSuccessIds.put(keyString, allValueSet);
            }
        } else {
            allMutexLockErrors.append(lockErrorMsg).append("\r\n");
        }
    }


    /***
     * 已加锁的 ID_orderType 集合
     * @return
     */
    public Set<String> getAddMutexRepeatKeySet() {
        Set<String> repeatSet = new HashSet<>(64);
        for (Map.Entry<String, Set<Long>> entrys : allMutexLockSuccessIds.entrySet()) {
            String orderType = entrys.getKey();
            Set<Long> valueSet = entrys.getValue();
            if (!PlatformUtils.isNullSet(valueSet)) {
                for (Long stockId : valueSet) {
                    // Each key has the form id_orderType: id 101 under key "po" gives "101_po".
                    repeatSet.add(stockId + "_" + orderType);
                }
            }
        }
        return repeatSet;
    }


    public boolean isWithLockMutex(String srcType) {
        // A plain substring test on the ECN_UpdateOrderLockType parameter text, so any type whose
        // name appears inside that text matches.
        String lockMutexs = PdmParamSetHelper.getStringParamValue("ECN_UpdateOrderLockType");
        return lockMutexs.contains(srcType);
    }

    /**
     * 是否输出详细日志
     *
     * @return
     */

    public boolean isShowDetialLog() {
        return SHOWDETIALLOG;
    }

    public boolean isAddMutexLock() {
        return ADDMUTEXLOCK;
    }

    public void setIsShowDetialLog(boolean showDetialLog) {
        this.SHOWDETIALLOG = showDetialLog;
    }

    public void setIsAddMutexLock(boolean isAddMutexLock) {
        this.ADDMUTEXLOCK = isAddMutexLock;
    }

    /**
     * 初始化当前公共的类用到的所有缓存
     */
    public void initAddMutexLockCache() {
        // Replaces, rather than clears, the lock results and errors, so maps or buffers a caller
        // already holds are not changed.
        allMutexLockSuccessIds = new HashMap<>(16);
        allMutexLockErrors = new StringBuilder();
    }

    /***
     * 初始化日志
     */
    public void initLogs() {
        logs = new StringBuilder();
    }

    public Map<String, Set<Long>> getAllMutexLockSuccessIds() {
        return allMutexLockSuccessIds;
    }

    public List<Object> getUnSuccessfulIdList(List<Object> xStockIdList, List<Object> successfulIdList) {
        // When nothing succeeded, the input list itself is returned. Otherwise ids are kept in
        // input order, using contains, which scans the list for each id.
        if (PlatformUtils.isNullList(successfulIdList)) {
            return xStockIdList;
        }
        List<Object> unSuccessfulList = new ArrayList<>(16);
        for (Object id : xStockIdList) {
            if (!successfulIdList.contains(id)) {
                unSuccessfulList.add(id);
            }
        }
        return unSuccessfulList;
    }

    /***
     * 提交并审核
     *
     * @param xbillIdList
     * @param entityName
     * @return
     */

    public Map<String, Object> submitAndAuditXBill(List<Object> xbillIdList, String entityName) {
        // An empty or null id list gives an empty map, with no msg, successpkids or unsuccesspkids
        // keys.
        if (PlatformUtils.isNullList(xbillIdList))
            return new HashMap<>(16);
        // Submits all ids first; only the ids that submitted successfully are then audited.
        OperationResult operationResult = OperationServiceHelper.executeOperate("submit", entityName, xbillIdList.toArray(), getOperateOption());
        String errorMsg = getErrorMsg(operationResult);
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put("msg", errorMsg);
        returnMap.put("successpkids", submitSuccessPkList);
        // These values are overwritten when the audit runs, so they remain only when nothing
        // submitted.
        returnMap.put("unsuccesspkids", getUnSuccessfulIdList(xbillIdList, submitSuccessPkList));
        if (submitSuccessPkList != null && !submitSuccessPkList.isEmpty()) {
            operationResult = OperationServiceHelper.executeOperate("audit", entityName, submitSuccessPkList.toArray(), getOperateOption());
            String errorMsg2 = getErrorMsg(operationResult);
            List<Object> auditSuccessPkList = operationResult.getSuccessPkIds();
            returnMap.put("msg", errorMsg + " " + errorMsg2);
            returnMap.put("successpkids", auditSuccessPkList);
            // Failures are measured against the original list, so they include submit failures.
            // Submitting 1, 2 and 3, with 1 and 2 submitted and only 1 audited, gives successpkids
            // [1] and unsuccesspkids [2, 3].
            returnMap.put("unsuccesspkids", getUnSuccessfulIdList(xbillIdList, auditSuccessPkList));
        }
        return returnMap;
    }

    public void setReturnMap(Map<String, Object> resultMap, Map<String, Object> xMap) {
        if (xMap == null || xMap.isEmpty()) {
            return;
        }
        // Merges a submit/audit result into the caller's map, appending its msg to errormsg after
        // a space.
        String errormsg = resultMap.get("errormsg") == null ? "" : resultMap.get("errormsg").toString();
        String msg = (xMap.get("msg") == null) ? "" : xMap.get("msg").toString();
        if (!StringUtils.isEmpty(msg)) {
            resultMap.put("errormsg", errormsg + " " + msg);
        }
        List<Object> unSuccessPkIds = PlatformUtils.getPkIdsFromMap(resultMap, "unsuccesspkids");
        List<Object> auditSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "successpkids");
        List<Object> auditUnSuccessPkIds = PlatformUtils.getPkIdsFromMap(xMap, "unsuccesspkids");
        // successpkids is always replaced by the result's list, not added to.
        resultMap.put("successpkids", auditSuccessPkIds);
        // Unsuccessful ids are appended to the existing list, or set when there is none; when the
        // result has none, the caller's list stays as it was.
        if (!PlatformUtils.isNullList(auditUnSuccessPkIds)) {
            if (!PlatformUtils.isNullList(unSuccessPkIds)) {
                unSuccessPkIds.addAll(auditUnSuccessPkIds);
                resultMap.put("unsuccesspkids", unSuccessPkIds);
            } else {
                resultMap.put("unsuccesspkids", auditUnSuccessPkIds);
            }
        }
    }


    public OperateOption getOperateOption() {
        OperateOption operateOption = OperateOption.create();
        // Each option is passed as the string "true".
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("needlog", String.valueOf(true));
        return operateOption;
    }


    /**
     * 判断工程变更单是否已审核
     */
    public boolean isAuditStatus(DynamicObject changeBill) {
        // Status C is treated as audited.
        return "C".equals(changeBill.getString("billstatus"));
    }


    /**
     * 获取BOM ID，分录为空时从工程变更单分录中查找
     *
     * @param changeBill
     * @param bomEntry
     * @param ecoBomId
     * @return
     */
    public Long getBomId(DynamicObject changeBill, DynamicObject bomEntry, Long ecoBomId) {
        // With an entry, its bomid is used directly. Otherwise the pentry row whose ecobomid
        // matches supplies its pentrybom id, and 0L is returned when none matches.
        if (bomEntry != null) {
            return bomEntry.getLong("bomid");
        }
        DynamicObjectCollection coll = changeBill.getDynamicObjectCollection("pentry");
        for (DynamicObject pentry : coll) {
            if (ecoBomId.equals(pentry.getLong("ecobomid"))) {
                return getLongId(pentry, "pentrybom");
            }
        }
        return 0L;
    }


    /**
     * 获取工艺路线ID，分录为空时从工程变更单分录中查找
     *
     * @param changeBill
     * @param routeEntry
     * @param ecoRouteId
     * @return
     */
    public Long getRouteId(DynamicObject changeBill, DynamicObject routeEntry, Long ecoRouteId) {
        // With an entry, its routeid is used directly. Otherwise the pentry row whose ecorouteid
        // matches supplies its pentryroute id, and 0L is returned when none matches.
        if (routeEntry != null) {
            return routeEntry.getLong("routeid");
        }
        DynamicObjectCollection coll = changeBill.getDynamicObjectCollection("pentry");
        for (DynamicObject pentry : coll) {
            if (ecoRouteId.equals(pentry.getLong("ecorouteid"))) {
                return getLongId(pentry, "pentryroute");
            }
        }
        return 0L;
    }

}
