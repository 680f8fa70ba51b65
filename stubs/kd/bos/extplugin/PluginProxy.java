// Stand-in for the platform's extension-point proxy: no extensions are registered, so the default plug-in is called (the real platform is not here).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Calls the plug-ins of an extension point; here that is only the default plug-in it was made with. */
public class PluginProxy<T> {

    private final T defaultPlugin;

    private PluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    /** filter would choose among registered extensions; none are registered, so it is not used. */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointNumber, Object filter) {
        return new PluginProxy<>(defaultPlugin);
    }

    /** Calls the function on each active plug-in (the default one) and returns the results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(1);
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        return results;
    }
}
