package kd.mmc.pdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The module's parameters (switches, thread counts, plug-in classes, ...). They are read once from
 * the settings file pdm_params.properties on the class path (src/main/resources); the host may set
 * one for a run as system property "pdm.param.&lt;key&gt;", which comes first. A key missing
 * from the file takes the default listed here; a key known to neither gives false / 0 / "".
 * Thread counts (keys containing "thread-count") are never below 1.
 */
public final class PdmParamSetHelper {

    /** The settings file, on the class path. */
    private static final String SETTINGS_FILE = "pdm_params.properties";

    private static final Map<String, String> DEFAULTS = new HashMap<>(64);

    static {
        // BOM forward / backward search: threads expanding one level.
        DEFAULTS.put("bomforwordsearch-thread-count", "4");
        DEFAULTS.put("bombacksearch-thread-count", "4");
        // BOM search: new workstation mode (work centre rows split on the entry itself).
        DEFAULTS.put("BOM_NewWorkStationMode", "false");
        // Extension plug-in classes (empty: none).
        DEFAULTS.put("ReplacePlanUpdateBomExtPlugin", "");
        DEFAULTS.put("ECNEstimateEndExecPlugin", "");
        // ECN switches.
        DEFAULTS.put("ECNOpeContinuesPoint", "false");
        DEFAULTS.put("ECNSubmitAuditReSetDate", "false");
        DEFAULTS.put("ECNEsEndAddRecord", "true");
        DEFAULTS.put("ECN_AutoSubmitAndAuditXStock", "false");
        DEFAULTS.put("ECN_EffectOrderLoopMode", "false");
        DEFAULTS.put("ECN_DisableGroupNo", "false");
        DEFAULTS.put("ECN_RouteNeedVersion", "false");
        DEFAULTS.put("ECN_SyncCostBom", "false");
        DEFAULTS.put("ECN_ExpandBomTimeMode", "A");
        DEFAULTS.put("ECN_UpdateOrderLockType", "updateByAllData,createStockChangeByPentryId,createStockChangeLoop");
        // ECN estimate: cache mode and time, days the logs are kept.
        DEFAULTS.put("ECN_RedisByteMode", "false");
        DEFAULTS.put("ECNEstimate_RedisTimeOutLong", "1200");
        DEFAULTS.put("ECNLogSaveDays", "30");
        // ECN estimate steps: batch tasks (switch, sizes, queue) and demand row handling.
        DEFAULTS.put("ECNEstimate_IsBatchCompute", "false");
        DEFAULTS.put("ECNEstimate_MaterialBatchCount", "100");
        DEFAULTS.put("ECNEstimate_SRBatchCount", "100");
        DEFAULTS.put("ECNEstimate_EffectOrderBatchCount", "100");
        DEFAULTS.put("ECNEstimate_ConsumerQueue", "mmc_pdm_ecoestimate_batchtask");
        DEFAULTS.put("ECNEstimate_MergeRequireData", "false");
        DEFAULTS.put("ECNEstimate_ClearRequireEntryData", "false");
        // Config BOM expansion by batch task.
        DEFAULTS.put("configBomExpand_IsBatchCompute", "false");
        DEFAULTS.put("configBomExpand_OneBatchCount", "10");
        DEFAULTS.put("configBomExpand_ConsumerQueue", "mmc_pdm_configbomexpand");
        DEFAULTS.put("configBomExpand_RedisPath", "mmc-pdm-configbomsearch");
        DEFAULTS.put("configBomExpand_RedisTimeOutLong", "1200");
    }

    private static volatile Properties settings;

    private PdmParamSetHelper() {
    }

    /** The parameter as a switch: "true", "1", "yes" or "on" (any case) is on. */
    public static boolean getBooleanParamValue(String key) {
        String value = getStringParamValue(key).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value)
            || "on".equalsIgnoreCase(value);
    }

    /**
     * The parameter as a whole number; empty or not a number gives the default (or 0). A thread
     * count is at least 1.
     */
    public static int getIntParamValue(String key) {
        int value = parseInt(getStringParamValue(key));
        if (value == Integer.MIN_VALUE) {
            value = parseInt(DEFAULTS.get(key));
        }
        if (value == Integer.MIN_VALUE) {
            value = 0;
        }
        if (key != null && key.toLowerCase().contains("thread-count") && value < 1) {
            value = 1;
        }
        return value;
    }

    /** The parameter's text, trimmed; a parameter set nowhere gives "". */
    public static String getStringParamValue(String key) {
        if (key == null) {
            return "";
        }
        String value = System.getProperty("pdm.param." + key, getSettings().getProperty(key));
        if (value == null) {
            value = DEFAULTS.get(key);
        }
        return value == null ? "" : value.trim();
    }

    private static int parseInt(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    private static Properties getSettings() {
        Properties loaded = settings;
        if (loaded == null) {
            synchronized (PdmParamSetHelper.class) {
                loaded = settings;
                if (loaded == null) {
                    loaded = load();
                    settings = loaded;
                }
            }
        }
        return loaded;
    }

    private static Properties load() {
        Properties properties = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PdmParamSetHelper.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
        return properties;
    }
}
