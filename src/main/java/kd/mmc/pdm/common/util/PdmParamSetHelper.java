package kd.mmc.pdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The module's parameters (switches, thread counts, plug-in classes, ...). They are read once from
 * the settings file pdm_params.properties on the class path (src/main/resources); the host may set
 * one for a run as system property "pdm.param.&lt;key&gt;", which comes first. The file is the one
 * place of the defaults; a key set in neither gives false / 0 / "".
 * Thread counts (keys containing "thread-count") are never below 1.
 */
public final class PdmParamSetHelper {

    /** The settings file, on the class path. */
    private static final String SETTINGS_FILE = "pdm_params.properties";

    /**
     * volatile makes a fully loaded Properties visible to every thread for the double-checked lock
     * in getSettings.
     */
    private static volatile Properties settings;

    private PdmParamSetHelper() {
    }

    /** The parameter as a switch: "true", "1", "yes" or "on" (any case) is on. */
    public static boolean getBooleanParamValue(String key) {
        // getStringParamValue never returns null, so trim is safe here. Any other text, "0", "off"
        // or "" included, is off.
        String value = getStringParamValue(key).trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value)
            || "on".equalsIgnoreCase(value);
    }

    /**
     * The parameter as a whole number; empty or not a number gives the settings file's value (or
     * 0). A thread count is at least 1.
     */
    public static int getIntParamValue(String key) {
        int value = parseInt(getStringParamValue(key));
        // A system property that is empty or not a number falls back to the file's value: "abc"
        // there with "4" in the file gives 4. Integer.MIN_VALUE marks "no number", so a setting of
        // exactly -2147483648 counts as unset.
        if (value == Integer.MIN_VALUE && key != null) {
            value = parseInt(getSettings().getProperty(key));
        }
        if (value == Integer.MIN_VALUE) {
            value = 0;
        }
        // The match ignores case. A "worker-thread-count" set to 0 or -3 gives 1.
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
        // The system property wins; the file's value is only the default passed to getProperty.
        String value = System.getProperty("pdm.param." + key, getSettings().getProperty(key));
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
        // The volatile field is read once on the fast path; the lock is taken only until the first
        // load.
        Properties loaded = settings;
        if (loaded == null) {
            synchronized (PdmParamSetHelper.class) {
                loaded = settings;
                if (loaded == null) {
                    loaded = load();
                    // The field is assigned only after load returns, so no thread sees half-read
                    // settings.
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
        // A missing file leaves the properties empty, so every key gets false / 0 / "".
        try (InputStream in = loader.getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                // Reading through a UTF-8 reader, unlike Properties.load(InputStream), which reads
                // ISO-8859-1.
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                }
            }
        } catch (IOException e) {
            // On a read error, settings stays null, so the next call tries to load again.
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
        return properties;
    }
}
