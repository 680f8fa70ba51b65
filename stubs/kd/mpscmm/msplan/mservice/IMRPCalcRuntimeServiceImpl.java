// Stand-in for the planning app's calculation runtime service (the real planning app is not here).
package kd.mpscmm.msplan.mservice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.operate.MutexHelper;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Calculation runtime, called through DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
 * "IMRPCalcRuntimeService", ...).
 *
 * initRuntime makes the run log record. startCalc finds the steps of the run in the shape the
 * module's preset data writes: the enabled, audited (enable "1", status "C") calculation plan
 * configuration "mrp_calplanconfig" of the run's org whose "entryentity" has a row with the run's
 * "runtype" (run log runtype "ER" -> "pdm_ecoeffectrange_exec", else the operatModeKey passed, e.g.
 * "pdm_ecoestimate_exec"); that row's "bizplan" is a business plan "mrp_businessplan" whose XML
 * (SQL column t_mrp_businessplan.fxml_tag, row fid = plan id) lists the steps in order:
 * {@code <bizplan><step algo="..." class="full class name"/>...</bizplan>}. Each step class is created
 * and its doWork(ExecutionEnv, int) is called with the step's index (0, 1, ...). One ExecutionEnv
 * (context id = run log id, the run's parameters, the run log) is shared by all steps. The run log
 * gets one "entryentity" row per step ("stepidx", "stepname" = the step's algo, "stepclass",
 * "startdate", "enddate", "resultmsg", "stepstatus" A ok / B failed), and at the end "enddate" and
 * "calstatus" (A ok / B failed, with "errormsg"). A failing step stops the run and its exception is
 * thrown. Afterwards the plan program's mutex (run log "plangramentity" / "plangram", operation
 * "releasemutex") is released.
 */
public class IMRPCalcRuntimeServiceImpl {

    private static final Log log = LogFactory.getLog(IMRPCalcRuntimeServiceImpl.class);

    public static final String CALPLANCONFIG = "mrp_calplanconfig";

    /** Creates and saves the run log record of a new run; returns its id (the run's context id). */
    public Long initRuntime(String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject(logEntity);
        long id = ID.genLongId();
        runLog.set("id", id);
        runLog.set("number", "CL-" + id);
        runLog.set("status", "A");
        runLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {runLog});
        return id;
    }

    /**
     * Runs the steps that the calculation plan configuration lists for the run log's run type.
     * Returns the steps' result messages in order.
     */
    public List<String> startCalc(Long ctxId, Object bizParam, Long orgId, String orgName, String operatModeKey,
            String title, String logEntity) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        if (runLog == null) {
            throw new IllegalStateException("Run log " + ctxId + " of " + logEntity + " not found.");
        }
        String runType = runLog.getString("runtype");
        String configRunType = "ER".equals(runType) ? "pdm_ecoeffectrange_exec" : operatModeKey;
        List<String[]> steps = getSteps(orgId, configRunType);
        if (steps.isEmpty()) {
            throw new IllegalStateException("No calculation steps configured in " + CALPLANCONFIG + " of org " + orgId
                    + " for run type " + configRunType + ".");
        }
        HashMap<String, String> params = new HashMap<>(16);
        params.put("ctxid", String.valueOf(ctxId));
        params.put("orgid", String.valueOf(orgId));
        params.put("orgname", orgName);
        params.put("operatmodekey", operatModeKey);
        params.put("title", title);
        params.put("logentity", logEntity);
        params.put("runtype", runType);
        ExecutionEnv env = new ExecutionEnv(ctxId, params, runLog);

        List<String> messages = new ArrayList<>(steps.size());
        String plangramEntity = runLog.getString("plangramentity");
        String plangram = getIdString(runLog.get("plangram"));
        try {
            for (int index = 0; index < steps.size(); index++) {
                String stepName = steps.get(index)[0];
                String stepClass = steps.get(index)[1];
                Date start = new Date();
                log.info("startCalc " + ctxId + ": step " + index + " " + stepClass);
                String message;
                try {
                    message = runStep(stepClass, env, index);
                } catch (RuntimeException e) {
                    String error = e.getMessage() == null ? e.toString() : e.getMessage();
                    writeStepLog(ctxId, logEntity, index, stepName, stepClass, start, error, "B");
                    writeEndLog(ctxId, logEntity, "B", error);
                    throw e;
                }
                messages.add(message);
                writeStepLog(ctxId, logEntity, index, stepName, stepClass, start, message, "A");
            }
            writeEndLog(ctxId, logEntity, "A", null);
        } finally {
            if (plangramEntity != null && plangram != null) {
                MutexHelper.release(plangramEntity, "releasemutex", plangram);
            }
        }
        return messages;
    }

    /**
     * The steps (algo, class) of the business plan that the first enabled configuration of the org
     * names for the run type, in the XML's order.
     */
    private List<String[]> getSteps(Long orgId, String configRunType) {
        List<String[]> steps = new ArrayList<>(16);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("entryentity.runtype", "=", configRunType));
        DynamicObjectCollection configs = QueryServiceHelper.query(CALPLANCONFIG, "id", new QFilter[] {filter});
        if (configs == null || configs.isEmpty()) {
            return steps;
        }
        List<Long> ids = new ArrayList<>(configs.size());
        for (DynamicObject config : configs) {
            ids.add(config.getLong("id"));
        }
        ids.sort(Comparator.naturalOrder());
        List<DynamicObject> rows = new ArrayList<>(
                BusinessDataServiceHelper.loadSingle(ids.get(0), CALPLANCONFIG).getDynamicObjectCollection("entryentity"));
        rows.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        String bizPlanId = null;
        for (DynamicObject row : rows) {
            if (configRunType.equals(row.getString("runtype"))) {
                bizPlanId = getIdString(row.get("bizplan"));
                break;
            }
        }
        if (bizPlanId == null) {
            return steps;
        }
        String xml = null;
        try (DataSet ds = DB.queryDataSet("IMRPCalcRuntimeService", new DBRoute("scm"),
                "select fxml_tag from t_mrp_businessplan where fid = ?", new Object[] {Long.valueOf(bizPlanId)})) {
            for (Row r : ds) {
                xml = r.getString(0);
            }
        }
        if (xml == null || xml.trim().isEmpty()) {
            return steps;
        }
        try {
            for (Element step : DocumentHelper.parseText(xml).getRootElement().elements("step")) {
                steps.add(new String[] {step.attributeValue("algo"), step.attributeValue("class")});
            }
        } catch (DocumentException e) {
            throw new IllegalStateException("Business plan " + bizPlanId + " has no readable XML: " + e.getMessage(), e);
        }
        return steps;
    }

    private String runStep(String stepClass, ExecutionEnv env, int index) {
        Object result;
        try {
            Class<?> cls = Class.forName(stepClass.trim());
            Object step = cls.getDeclaredConstructor().newInstance();
            Method doWork = cls.getMethod("doWork", ExecutionEnv.class, int.class);
            result = doWork.invoke(step, env, index);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run calculation step " + stepClass + ": " + e, e);
        }
        return result == null ? null : result.toString();
    }

    /** Records one step's outcome on the run log (skipped when the run log no longer exists). */
    private void writeStepLog(Long ctxId, String logEntity, int index, String stepName, String stepClass, Date start,
            String message, String status) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        if (runLog == null) {
            return;
        }
        DynamicObjectCollection rows = runLog.getDynamicObjectCollection("entryentity");
        DynamicObject row = null;
        for (DynamicObject r : rows) {
            if (r.getInt("stepidx") == index) {
                row = r;
                break;
            }
        }
        if (row == null) {
            row = rows.addNew();
            row.set("stepidx", index);
        }
        row.set("stepname", stepName);
        row.set("stepclass", stepClass);
        row.set("startdate", start);
        row.set("enddate", new Date());
        row.set("resultmsg", message);
        row.set("stepstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {runLog});
    }

    private void writeEndLog(Long ctxId, String logEntity, String calStatus, String error) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        if (runLog == null) {
            return;
        }
        runLog.set("enddate", new Date());
        runLog.set("calstatus", calStatus);
        if (error != null) {
            runLog.set("errormsg", error);
        }
        SaveServiceHelper.save(new DynamicObject[] {runLog});
    }

    private static String getIdString(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "0".equals(value.toString())) {
            return null;
        }
        return value.toString();
    }
}
