// Stand-in for the platform's base data control cache manager: nothing is cached here, so clearing is a no-op (the real platform is not here).
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {

    private static final String TYPE_BASEDATA_FILTER = "basedatafilter";

    public static String getType4BaseDataFilter() {
        return TYPE_BASEDATA_FILTER;
    }

    public static void clearCache(String type, String key) {
        // the stand-in's base data filters are worked out on each call, never cached
    }
}
