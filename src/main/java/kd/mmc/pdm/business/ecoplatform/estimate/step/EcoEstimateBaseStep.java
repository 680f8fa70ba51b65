package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Base of the engineering change estimate steps (run by the planning runtime through
 * doWork(env, stepIdx)) and of the exec classes that do one batch of a step, either inside the
 * step or as a batch task event.
 *
 * Run state: init(env) (step / local batch) or init(runLog) (batch task event) binds the object
 * to one run; the run id is the run log's id. The run's intermediate data lives in the
 * distributed cache region {@link EstimateUtils#REDIS_PATCH}, under keys that carry the run id
 * (the get*CacheString builders). Every key written through setCacheValue /
 * getAndSetAddCacheValueLock is also recorded in the run's parameter map (env.getParams(), the
 * "envCacheMap" of batch events), so clearCacheValue(env) can remove them all.
 *
 * Plan program ("pdm_planprogram_eco", the run log's "plangram"): "planoutlook" (days ahead),
 * "day" / "scday" (days back for demand / supply), "orgentryentity.entrydemandorg" (organizations,
 * else "createorg"), "relativetransfer" (a "mrp_billfieldtransfer" whose rows give the supply
 * (source) and demand (destination) match key fields), "shiftingtype", "isestimatestatus".
 * Data source models are "mrp_resource_dataconfig" records whose "billfieldtransfer" maps source
 * fields ("sourcefieldflag") to standard columns ("destfieldflag").
 *
 * Module parameters (PdmParamSetHelper): ECNEstimate_IsBatchCompute,
 * ECNEstimate_MaterialBatchCount, ECNEstimate_SRBatchCount, ECNEstimate_EffectOrderBatchCount,
 * ECNEstimate_ConsumerQueue, ECNEstimate_MergeRequireData, ECNEstimate_ClearRequireEntryData.
 */
public abstract class EcoEstimateBaseStep {

    private static final Log log = LogFactory.getLog(EcoEstimateBaseStep.class);

    /** Route of the module's SQL tables. */
    protected static final DBRoute scmDBRoute = new DBRoute("scm");

    /** Time limit of a batch task, in seconds. */
    protected static final long TASKTIMEOUTLONG = 2 * 60 * 60L;

    /** Default batch task queue when the parameter ECNEstimate_ConsumerQueue is empty. */
    public static final String DEFAULT_CONSUMER_QUEUE = "mmc_pdm_ecoestimate_batchtask";

    /** Marks, in the run's parameter map, a cache key written by the run. */
    private static final String CACHEKEY_MARK = "cachekey:";

    /**
     * Used when no run log is bound from which to take the entity name.
     */
    private static final String RUNLOG_ENTITY = "mrp_caculate_log";

    private static final String PLANPROGRAM_ENTITY = "pdm_planprogram_eco";

    private static final String DATACONFIG_ENTITY = "mrp_resource_dataconfig";

    private static final String TRANSFER_ENTITY = "mrp_billfieldtransfer";

    /**
     * Separates the messages that getAndSetAddCacheValueLock appends under one key.
     */
    private static final String MESSAGE_SEPARATOR = "\r\n";

    /** Environment of the run (null when bound by init(runLog)). */
    private ExecutionEnv env;

    /** Run id: the run log's id. */
    private long ctxId;

    private DynamicObject runLog;

    /**
     * Loaded lazily by getPlanProgram and dropped on every init, so a rebound object never keeps
     * another run's plan.
     */
    private DynamicObject planProgram;

    /** Index of the running step (-1 outside doWork). */
    private int stepIdx = -1;

    /**
     * Bill type names by id for the current binding; init clears them.
     */
    private final Map<Long, String> billTypeNameMap = new HashMap<>(16);

    // ------------------------------------------------------------------ run

    /**
     * Binds this step to the run and records the step index; the steps do their work after
     * calling this and return their result message.
     */
    public String doWork(ExecutionEnv env, int stepIdx) {
        init(env);
        // Set after init, because init leaves stepIdx alone; addTaskLog writes to the step row
        // with this index.
        this.stepIdx = stepIdx;
        log.info(getClass().getSimpleName() + ".doWork: run " + ctxId + ", step " + stepIdx);
        return "";
    }

    /** Binds this object to the run of the environment (a step, or a batch run inside a step). */
    public void init(ExecutionEnv env) {
        this.env = env;
        this.ctxId = env.getCtxId();
        this.runLog = env.getRunLog();
        // A new binding drops the plan and the bill type names of the previous run.
        this.planProgram = null;
        this.billTypeNameMap.clear();
    }

    /** Binds this object to the run of the run log (a batch task event, without environment). */
    public void init(DynamicObject runLog) {
        this.env = null;
        this.runLog = runLog;
        // Without a run log the run id is 0, and updateLogCount and addTaskLog then write nothing.
        this.ctxId = runLog == null ? 0L : toLong(runLog.getPkValue());
        this.planProgram = null;
        this.billTypeNameMap.clear();
    }

    /** The run's plan program, loaded from the run log's "plangram" / "plangramentity". */
    public DynamicObject getPlanProgram() {
        if (planProgram == null && runLog != null) {
            long programId = toLong(runLog.get("plangram"));
            String entity = runLog.getString("plangramentity");
            if (entity == null || entity.isEmpty()) {
                entity = PLANPROGRAM_ENTITY;
            }
            // Program id 0 loads nothing, and the plan stays null, so the next call tries again.
            if (programId != 0L) {
                planProgram = BusinessDataServiceHelper.loadSingle(programId, entity);
            }
        }
        return planProgram;
    }

    /** The plan program of the environment's run. */
    public DynamicObject getPlanProgram(ExecutionEnv env) {
        // Rebinds only when the environment differs or nothing is bound; otherwise the plan
        // already loaded is reused.
        if (env != null && (this.env != env || this.runLog == null)) {
            init(env);
        }
        return getPlanProgram();
    }

    /** Writes the step's data count on the run log's step row ("entryentity", "datacount"). */
    public void updateLogCount(int stepIdx, int dataAmount) {
        // The run log is reloaded rather than the bound object being used, so the save applies to
        // the stored record's current state.
        DynamicObject logObject = loadRunLog();
        if (logObject == null) {
            return;
        }
        DynamicObject row = getStepRow(logObject, stepIdx);
        row.set("datacount", dataAmount);
        SaveServiceHelper.save(new DynamicObject[] {logObject});
    }

    /** Adds a batch task id to the running step's row of the run log ("taskids", comma joined). */
    public void addTaskLog(String taskId) {
        log.info(getClass().getSimpleName() + ": run " + ctxId + ", step " + stepIdx + ", batch task " + taskId);
        DynamicObject logObject = loadRunLog();
        if (logObject == null) {
            return;
        }
        DynamicObject row = getStepRow(logObject, stepIdx);
        String taskIds = row.getString("taskids");
        // Example: "t1" and then "t2" give "t1,t2"; a task id added twice is listed twice.
        row.set("taskids", taskIds == null || taskIds.isEmpty() ? taskId : taskIds + "," + taskId);
        SaveServiceHelper.save(new DynamicObject[] {logObject});
    }

    private DynamicObject loadRunLog() {
        if (ctxId == 0L) {
            return null;
        }
        // The entity comes from the bound run log when there is one, else mrp_caculate_log.
        String entity = runLog == null ? RUNLOG_ENTITY : runLog.getDynamicObjectType().getName();
        return BusinessDataServiceHelper.loadSingle(ctxId, entity);
    }

    private static DynamicObject getStepRow(DynamicObject logObject, int stepIdx) {
        DynamicObjectCollection rows = logObject.getDynamicObjectCollection("entryentity");
        // The first row with the index is used; when no row has it, a new row is added, and it is
        // kept only if the caller saves.
        for (DynamicObject row : rows) {
            if (row.getInt("stepidx") == stepIdx) {
                return row;
            }
        }
        DynamicObject row = rows.addNew();
        row.set("stepidx", stepIdx);
        return row;
    }

    // ------------------------------------------------------------------ run-scoped cache

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(EstimateUtils.REDIS_PATCH);
    }

    /** The cached text under the key, or null. */
    public String getCacheValue(String key) {
        // Values may be stored as UTF-8 bytes (byte mode) or as text; both are read back as a
        // string.
        Object value = getCache().get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    /** The cached number under the key; 0 when absent or empty. */
    public int getIntegerCacheValue(String key) {
        String value = getCacheValue(key);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        // Read through BigDecimal, so "3.0" gives 3 and a fraction is cut, e.g. "2.9" gives 2;
        // text that is not a number throws NumberFormatException.
        return new BigDecimal(value.trim()).intValue();
    }

    /** Caches the value for timeLong seconds and records the key in the environment's run map. */
    public void setCacheValue(ExecutionEnv env, String key, String value, int timeLong) {
        setCacheValue(env == null ? null : env.getParams(), key, value, timeLong);
    }

    /** Caches the value for timeLong seconds and records the key in the run map (when given). */
    public void setCacheValue(Map<String, String> envCacheMap, String key, String value, int timeLong) {
        putCache(key, value, timeLong);
        registerKey(envCacheMap, key);
    }

    /** Appends the message to the cached text under the key (lines), under the run's lock. */
    public void getAndSetAddCacheValueLock(Map<String, String> envCacheMap, String key, String value, int timeLong) {
        // One lock per key, so appends to different keys do not wait on each other; the read and
        // the write must both stay inside the lock, or concurrent batches lose messages.
        DLock lock = DLock.create(EstimateUtils.REDIS_PATCH + "_" + key, "ecoestimate cache add");
        lock.lock();
        try {
            String old = getCacheValue(key);
            // Example: old "a" and value "b" give "a\r\nb"; every append restarts the cache time
            // at timeLong.
            String newValue = old == null || old.isEmpty() ? value : old + MESSAGE_SEPARATOR + value;
            setCacheValue(envCacheMap, key, newValue, timeLong);
        } finally {
            lock.unlock();
        }
    }

    /** Adds the number to the cached number under the key, under the run's lock. */
    public void getAndSetAddCacheValueLock(Map<String, String> envCacheMap, String key, int value, int timeLong) {
        DLock lock = DLock.create(EstimateUtils.REDIS_PATCH + "_" + key, "ecoestimate cache add");
        lock.lock();
        try {
            // An absent or empty value counts as 0, so the first batch starts the sum; e.g.
            // batches adding 3 and 5 leave "8".
            int sum = getIntegerCacheValue(key) + value;
            setCacheValue(envCacheMap, key, String.valueOf(sum), timeLong);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes every cached value of the environment's run: the keys recorded in its run map, the
     * supply and demand data of its supply-demand key set, its fixed keys and the effect-range
     * input keys.
     */
    public void clearCacheValue(ExecutionEnv env) {
        // Without an environment the bound run id is used and no recorded keys are known, so only
        // the derived keys below are removed.
        long runId = env != null ? env.getCtxId() : ctxId;
        Set<String> keys = new LinkedHashSet<>(64);
        Map<String, String> map = env != null ? env.getParams() : null;
        if (map != null) {
            for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                String name = it.next();
                if (name.startsWith(CACHEKEY_MARK)) {
                    keys.add(name.substring(CACHEKEY_MARK.length()));
                    // Marks are removed through the iterator while they are collected, which
                    // avoids ConcurrentModificationException.
                    it.remove();
                }
            }
        }
        // The key set is read before its own key is removed below, because the per-key supply and
        // demand keys can only be found from it.
        String supAndReqKeys = getCacheValue(runKey(runId, "reqsupkeys"));
        if (supAndReqKeys != null && !supAndReqKeys.isEmpty()) {
            for (String supAndReqKey : PlatformUtils.ParseStringToSet(supAndReqKeys)) {
                keys.add(runKey(runId, "supply_" + supAndReqKey));
                keys.add(runKey(runId, "require_" + supAndReqKey));
            }
        }
        // These keys are removed even when never written; the list must stay in step with the
        // get*CacheString builders.
        for (String name : new String[] {"materialids", "reqsupkeys", "minsupplydate", "requireamount",
            "effectorderids", "effectordermsg", "effectordersuccess", "effectorderallsize", "srresult01",
            "srresult02", "srresult03", "srresult04"}) {
            keys.add(runKey(runId, name));
        }
        keys.add(EstimateUtils.genRedisEcoBomEntryIdKey(runId));
        keys.add(EstimateUtils.genRedisEcoBomCopEntryIdKey(runId));
        keys.add(EstimateUtils.genRedisEcnPEntryIdKey(runId));
        keys.add(EstimateUtils.genRedisIsParentQueryKey(runId));
        DistributeSessionlessCache cache = getCache();
        for (String key : keys) {
            cache.remove(key);
        }
        log.info("clearCacheValue: run " + runId + ", " + keys.size() + " key(s)");
    }

    /** Cache time of the run's values, in seconds. */
    public int getRedisTimeLong() {
        return EstimateUtils.getRedisTimeLong();
    }

    private static void putCache(String key, String value, int timeLong) {
        // Storing null removes the key, so getCacheValue then gives null.
        if (value == null) {
            getCache().remove(key);
            return;
        }
        // getCacheValue decodes both forms, so readers do not depend on the byte mode.
        if (EstimateUtils.getRedisByteMode()) {
            getCache().put(key, value.getBytes(StandardCharsets.UTF_8), timeLong);
        } else {
            getCache().put(key, value, timeLong);
        }
    }

    private static void registerKey(Map<String, String> envCacheMap, String key) {
        if (envCacheMap != null) {
            // The prefix keeps recorded keys apart from the run's other parameters;
            // clearCacheValue picks them out by it.
            envCacheMap.put(CACHEKEY_MARK + key, "1");
        }
    }

    private static String runKey(long runId, String name) {
        // Example: run 12 and name "materialids" give "ecoestimate_12_materialids".
        return "ecoestimate_" + runId + "_" + name;
    }

    private String runKey(String name) {
        return runKey(ctxId, name);
    }

    /** Materials to estimate (Set text). */
    public String getMaterialIdCacheString() {
        return runKey("materialids");
    }

    /** Supply-demand match keys of the run (Set text). */
    public String getReqSupCacheString() {
        return runKey("reqsupkeys");
    }

    /** Earliest supply date ("yyyy-MM-dd HH:mm:ss"). */
    public String getMinSupplyDateCacheString() {
        return runKey("minsupplydate");
    }

    /** Row count summed by the batches that fetch demand (or effect-range supply). */
    public String getRequireDataAmountCacheString() {
        return runKey("requireamount");
    }

    /** Supply rows (JSON array) of one match key. */
    public String getSupplyCacheString(String supAndReqKey) {
        return runKey("supply_" + supAndReqKey);
    }

    /** Demand rows (JSON array) of one match key. */
    public String getRequireCacheString(String supAndReqKey) {
        return runKey("require_" + supAndReqKey);
    }

    /** Change entry ids whose orders are to be updated (Set text). */
    public String getEffectOrderIdCacheString() {
        return runKey("effectorderids");
    }

    public String getEffectOrderMsgCacheString() {
        return runKey("effectordermsg");
    }

    public String getEffectOrderSucessCacheString() {
        return runKey("effectordersuccess");
    }

    public String getEffectOrderAllSizeCacheString() {
        return runKey("effectorderallsize");
    }

    /** Supply-demand balance totals: processed rows. */
    public String getSRResultCacheString01() {
        return runKey("srresult01");
    }

    /** Supply-demand balance totals: result records. */
    public String getSRResultCacheString02() {
        return runKey("srresult02");
    }

    /** Supply-demand balance totals: in evaluation. */
    public String getSRResultCacheString03() {
        return runKey("srresult03");
    }

    /** Supply-demand balance totals: evaluation done. */
    public String getSRResultCacheString04() {
        return runKey("srresult04");
    }

    // ------------------------------------------------------------------ batch settings

    /** Whether the steps split their work into batch task events. */
    public boolean isBatchCompute() {
        return PdmParamSetHelper.getBooleanParamValue("ECNEstimate_IsBatchCompute");
    }

    /** Materials per batch (0: default of the step). */
    public int getMateriaBatchCount() {
        // Negative parameter values are raised to 0, which the steps read as their own default.
        return Math.max(PdmParamSetHelper.getIntParamValue("ECNEstimate_MaterialBatchCount"), 0);
    }

    /** Groups per supply-demand balance batch (0: default of the step). */
    public int getSRBatchCount() {
        return Math.max(PdmParamSetHelper.getIntParamValue("ECNEstimate_SRBatchCount"), 0);
    }

    /** Groups per order update batch (0: default of the step). */
    public int getEffectOrderBatchCount() {
        return Math.max(PdmParamSetHelper.getIntParamValue("ECNEstimate_EffectOrderBatchCount"), 0);
    }

    /** Queue of the batch tasks. */
    public String getConsumerQueue() {
        String queue = PdmParamSetHelper.getStringParamValue("ECNEstimate_ConsumerQueue");
        // Surrounding blanks are trimmed; an empty or blank value gives the default queue.
        return queue == null || queue.trim().isEmpty() ? DEFAULT_CONSUMER_QUEUE : queue.trim();
    }

    /** Whether demand rows of the same key, bill and date are merged into one. */
    public boolean isMergeRquireData() {
        return PdmParamSetHelper.getBooleanParamValue("ECNEstimate_MergeRequireData");
    }

    /** Whether the demand rows of results that need none are left out when saving. */
    public boolean isClearRquireEntryData() {
        return PdmParamSetHelper.getBooleanParamValue("ECNEstimate_ClearRequireEntryData");
    }

    // ------------------------------------------------------------------ data helpers

    /** All cached supply rows of the keys, key by key. */
    public JSONArray getAllSupplyArray(Set<String> supAndReqKeySet) {
        JSONArray all = new JSONArray();
        if (supAndReqKeySet == null) {
            return all;
        }
        // Rows are appended in the set's iteration order; a key without cached text adds nothing.
        for (String key : supAndReqKeySet) {
            addArray(all, getCacheValue(getSupplyCacheString(key)));
        }
        return all;
    }

    /** All cached demand rows of the keys, key by key. */
    public JSONArray getAllRequireArray(Set<String> supAndReqKeySet) {
        JSONArray all = new JSONArray();
        if (supAndReqKeySet == null) {
            return all;
        }
        for (String key : supAndReqKeySet) {
            addArray(all, getCacheValue(getRequireCacheString(key)));
        }
        return all;
    }

    private static void addArray(JSONArray all, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Text that parses to null adds nothing; text that is not a JSON array throws.
        JSONArray array = JSON.parseArray(text);
        if (array != null) {
            all.addAll(array);
        }
    }

    /** The latest date (9999-12-31): start value when looking for an earliest date. */
    public Date getDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds too, so every call gives the same instant in the default
        // time zone.
        calendar.clear();
        calendar.set(9999, Calendar.DECEMBER, 31, 0, 0, 0);
        return calendar.getTime();
    }

    /** Exception type "C": not estimated. */
    public boolean isExceptionError(JSONObject data) {
        return data != null && "C".equals(data.getString("exceptiontype"));
    }

    /** Exception type "B": left out as a duplicate. */
    public boolean isExceptionRepeat(JSONObject data) {
        return data != null && "B".equals(data.getString("exceptiontype"));
    }

    public boolean isExceptionError(DynamicObject data) {
        return data != null && "C".equals(data.getString("exceptiontype"));
    }

    public boolean isExceptionRepeat(DynamicObject data) {
        return data != null && "B".equals(data.getString("exceptiontype"));
    }

    /** Exception type "A" (or none): normal. */
    public boolean isExceptionNormal(DynamicObject data) {
        return data != null && isNormalType(data.getString("exceptiontype"));
    }

    private static boolean isNormalType(String type) {
        return type == null || type.isEmpty() || "A".equals(type);
    }

    /**
     * Runs the operation on the records; the map holds "success" (Boolean) and "msg" (the error
     * text, empty when none).
     */
    public Map<String, Object> executeOperation(Set<Long> pkIds, String operationKey, String entityNumber) {
        Map<String, Object> retMap = new HashMap<>(4);
        // With no ids the result is success, and the operation is not called.
        if (pkIds == null || pkIds.isEmpty()) {
            retMap.put("success", Boolean.TRUE);
            retMap.put("msg", "");
            return retMap;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds.toArray(),
                OperateOption.create());
        String msg = result == null ? "" : PlatformUtils.getErrorMsg(result);
        // A null result counts as failure with an empty message.
        retMap.put("success", result != null && result.isSuccess());
        retMap.put("msg", msg == null ? "" : msg);
        return retMap;
    }

    /**
     * Gives the rows of a data source their entry line numbers: adds "billentryid" and
     * "billentryseq" when the data set lacks them, and numbers the rows of each bill ("billid")
     * 1, 2, ... in row order where "billentryseq" is empty.
     */
    public DataSet formatEntryEntity(DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        String[] names = rowMeta.getFieldNames();
        Field[] srcFields = rowMeta.getFields();
        List<String> nameList = Arrays.asList(names);
        // Fields are copied in the same order, so value index i matches names[i] and the added
        // columns come last.
        List<Field> fields = new ArrayList<>(srcFields.length + 2);
        for (Field field : srcFields) {
            fields.add(new Field(field.getName(), field.getDataType()));
        }
        if (!nameList.contains("billentryid")) {
            fields.add(new Field("billentryid", DataType.LongType));
        }
        int seqIndex = nameList.indexOf("billentryseq");
        if (seqIndex < 0) {
            fields.add(new Field("billentryseq", DataType.IntegerType));
            // An added column is the last one; an existing column keeps its position.
            seqIndex = fields.size() - 1;
        }
        boolean hasBillId = nameList.contains("billid");
        DataSetBuilder builder = Algo.create(getClass().getName() + "_formatEntryEntity")
                .createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        Map<String, Integer> seqMap = new HashMap<>(64);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            // Without "billid" all rows share one counter and are numbered 1..n across the whole
            // set.
            String billKey = hasBillId ? String.valueOf(row.get("billid")) : "";
            // The counter advances on every row, including one that keeps its own seq; e.g. bill 5
            // with seqs (empty, 3, empty) gets 1, 3, 3.
            int seq = seqMap.getOrDefault(billKey, 0) + 1;
            seqMap.put(billKey, seq);
            // Null, 0 and blank all count as empty, since toLong gives 0 for each.
            if (toLong(values[seqIndex]) == 0L) {
                values[seqIndex] = seq;
            }
            builder.append(values);
        }
        // The source data set is used up and closed; callers go on with the returned one.
        dataSet.close();
        return builder.build();
    }

    /** Match key fields of supply rows: the source fields of the plan's "relativetransfer". */
    public String[] getSupplyCacheRedisKeyField(DynamicObject planProgram) {
        return getKeyFields(planProgram, true);
    }

    /** Match key fields of demand rows: the destination fields of the plan's "relativetransfer". */
    public String[] getRequireCacheRedisKeyField(DynamicObject planProgram) {
        return getKeyFields(planProgram, false);
    }

    private String[] getKeyFields(DynamicObject planProgram, boolean isSupply) {
        List<String> fields = new ArrayList<>(8);
        if (planProgram != null) {
            Long transferId = toLong(planProgram.get("relativetransfer"));
            for (String field : EstimateUtils.getSRFields(transferId, isSupply)) {
                if (field != null && !field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        // With no usable key field the rows are matched by "material" alone.
        if (fields.isEmpty()) {
            fields.add("material");
        }
        return fields.toArray(new String[0]);
    }

    /**
     * The match key of a row: the values of the key fields joined with "_"; materialId, when
     * given, stands for the row's "material" value (a feature row expanded to its materials).
     */
    public String getRowKeyString(Row row, String[] keyFieldNames, Long materialId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyFieldNames.length; i++) {
            String field = keyFieldNames[i];
            Object value = "material".equals(field) && materialId != null ? materialId : row.get(field);
            if (i > 0) {
                sb.append("_");
            }
            // Example: fields material and org with values 100 and 2.50 give "100_2.5"; a null
            // value leaves an empty part, e.g. "100_".
            sb.append(keyValueString(value));
        }
        return sb.toString();
    }

    private static String keyValueString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            if (value == null) {
                return "";
            }
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are stripped, so 2.50 and 2.5 give the same key; zero is written "0"
            // whatever its scale.
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return number.signum() == 0 ? "0" : number.toPlainString();
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Every integral type prints as a long, so Integer 5 and Long 5 give the same key.
            return String.valueOf(((Number) value).longValue());
        }
        if (value instanceof Date) {
            // Dates keep their time of day, so two rows of the same day but different times get
            // different keys.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        // Other values are trimmed, so " A " and "A" match.
        return value.toString().trim();
    }

    // ------------------------------------------------------------------ plan settings

    /** Days ahead that the run looks at ("planoutlook"). */
    public int getPlanOutLook(DynamicObject planProgram) {
        // Not clamped, unlike scday and day: a negative value is returned as it is.
        return planProgram == null ? 0 : planProgram.getInt("planoutlook");
    }

    /** Days back for supply ("scday"). */
    public int getSupplyDelayPeriod(DynamicObject planProgram) {
        return planProgram == null ? 0 : Math.max(planProgram.getInt("scday"), 0);
    }

    /** Days back for demand ("day"). */
    public int getRequireDelayPeriod(DynamicObject planProgram) {
        return planProgram == null ? 0 : Math.max(planProgram.getInt("day"), 0);
    }

    /** Organizations of the supply data. */
    public Set<Long> getSupplyOrgs(DynamicObject planProgram) {
        return getPlanOrgs(planProgram);
    }

    /** Organizations of the demand data. */
    public Set<Long> getRequirorgs(DynamicObject planProgram) {
        return getPlanOrgs(planProgram);
    }

    /** The plan's organization rows ("orgentryentity.entrydemandorg"), else its "createorg" / "org". */
    private Set<Long> getPlanOrgs(DynamicObject planProgram) {
        Set<Long> orgs = new HashSet<>(16);
        if (planProgram == null) {
            return orgs;
        }
        for (DynamicObject row : planProgram.getDynamicObjectCollection("orgentryentity")) {
            long orgId = toLong(row.get("entrydemandorg"));
            if (orgId != 0L) {
                orgs.add(orgId);
            }
        }
        // The header's organization is used only when no row names one, with createorg before org.
        if (orgs.isEmpty()) {
            long orgId = toLong(planProgram.get("createorg"));
            if (orgId == 0L) {
                orgId = toLong(planProgram.get("org"));
            }
            if (orgId != 0L) {
                orgs.add(orgId);
            }
        }
        return orgs;
    }

    /** "A": demand of the same date is taken together (dynamic shifting). */
    public String getShiftingType(DynamicObject planProgram) {
        return planProgram == null ? null : planProgram.getString("shiftingtype");
    }

    /** Whether the run sets the estimate status (B in evaluation / C done) on its results. */
    public boolean isEstimateStatus(DynamicObject planProgram) {
        return planProgram != null && planProgram.getBoolean("isestimatestatus");
    }

    /** The day of the date at 00:00:00.000 (begin) or 23:59:59.999. */
    public Date getDate(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The end is 23:59:59.999, so a <= comparison covers the whole day; both ends use the
        // default time zone.
        if (isBegin) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTime();
    }

    // ------------------------------------------------------------------ data source field maps

    /** Source entity ("srcbill" of its field mapping) of each data source model. */
    public Map<Long, String> getSrcEntityName(List<Long> modelIds) {
        Map<Long, String> map = new HashMap<>(16);
        for (Long modelId : safeList(modelIds)) {
            DynamicObject transfer = loadModelTransfer(modelId);
            if (transfer == null) {
                continue;
            }
            Object srcBill = transfer.get("srcbill");
            if (srcBill instanceof DynamicObject) {
                DynamicObject entityObject = (DynamicObject) srcBill;
                String number = entityObject.getString("number");
                // An entity object without a number is keyed by its id as text.
                map.put(modelId, number != null ? number : String.valueOf(entityObject.getPkValue()));
            } else if (srcBill != null) {
                map.put(modelId, srcBill.toString());
            }
        }
        return map;
    }

    /** Source field of the "material" column of each model. */
    public Map<Long, String> getMaterialSrcFieldMap(List<Long> modelIds) {
        return getSrcFieldMap(modelIds, "material");
    }

    /** Source field of the supply organization column ("supplyorgunit") of each model. */
    public Map<Long, String> getOrgSrcFieldMap(List<Long> modelIds) {
        return getSrcFieldMap(modelIds, "supplyorgunit");
    }

    /** Source field of the demand organization column ("productionorgunit") of each model. */
    public Map<Long, String> getReqOrgSrcFieldMap(List<Long> modelIds) {
        return getSrcFieldMap(modelIds, "productionorgunit");
    }

    /** Source field of the date column ("billdate") of each model. */
    public Map<Long, String> getSupplyDateSrcFieldMap(List<Long> modelIds) {
        return getSrcFieldMap(modelIds, "billdate");
    }

    private Map<Long, String> getSrcFieldMap(List<Long> modelIds, String destField) {
        Map<Long, String> map = new HashMap<>(16);
        for (Long modelId : safeList(modelIds)) {
            DynamicObject transfer = loadModelTransfer(modelId);
            if (transfer == null) {
                continue;
            }
            for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
                // Destination names are compared ignoring case; the first matching row wins, and a
                // model without one is left out of the map.
                if (destField.equalsIgnoreCase(row.getString("destfieldflag"))) {
                    map.put(modelId, row.getString("sourcefieldflag"));
                    break;
                }
            }
        }
        return map;
    }

    private static List<Long> safeList(List<Long> modelIds) {
        return modelIds == null ? Collections.emptyList() : modelIds;
    }

    /** The field mapping ("mrp_billfieldtransfer") of a data source model, or null. */
    private DynamicObject loadModelTransfer(Long modelId) {
        // A null or 0 id, a missing model, or a model without a field mapping all give null, and
        // callers skip that model.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(modelId, DATACONFIG_ENTITY);
        if (config == null) {
            return null;
        }
        long transferId = toLong(config.get("billfieldtransfer"));
        return transferId == 0L ? null : BusinessDataServiceHelper.loadSingle(transferId, TRANSFER_ENTITY);
    }

    // ------------------------------------------------------------------ results

    /** Saves the estimate result records. */
    public void saveResult(List<DynamicObject> resultList) {
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
    }

    /** Name of the bill type ("bos_billtype"); empty when none. */
    public String getBillTypeName(Long billTypeId) {
        if (billTypeId == null || billTypeId == 0L) {
            return "";
        }
        // Names are kept for the binding, including the empty name of an unknown type, so each id
        // is queried once.
        String name = billTypeNameMap.get(billTypeId);
        if (name == null) {
            DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id,name",
                    new QFilter[] {new QFilter("id", "=", billTypeId)});
            name = billType == null || billType.getString("name") == null ? "" : billType.getString("name");
            billTypeNameMap.put(billTypeId, name);
        }
        return name;
    }

    /** Adds the material to the result's multi-material field ("mulmaterial") once. */
    public void genMulMaterialValue(Long materialId, DynamicObject head) {
        if (materialId == null || materialId == 0L || head == null) {
            return;
        }
        DynamicObjectCollection rows = head.getDynamicObjectCollection("mulmaterial");
        for (DynamicObject row : rows) {
            // A row may hold only the id, so "fbasedataid_id" is checked when the object is
            // absent.
            Object value = row.get("fbasedataid");
            if (value == null) {
                value = row.get("fbasedataid_id");
            }
            // The comparison is numeric, so an id held as text also matches.
            if (toLong(value) == materialId) {
                return;
            }
        }
        // A new object with only its id set; the other material fields stay empty.
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("id", materialId);
        DynamicObject row = rows.addNew();
        row.set("fbasedataid", material);
        row.set("fbasedataid_id", materialId);
    }

    // ------------------------------------------------------------------ helpers

    /** Id of a reference or number (0 when none). */
    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Goes through BigDecimal, so "12.0" gives 12 and "1e3" gives 1000; fractions are cut,
            // and text that is not a number gives 0.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
