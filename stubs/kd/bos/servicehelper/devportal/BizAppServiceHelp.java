// Stand-in for the platform's application registry lookup: app ids from seeded "bos_devportal_bizapp" records (the real platform is not here).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;

public class BizAppServiceHelp {

    public static final String APP_ENTITY = "bos_devportal_bizapp";

    /** The id (as text) of the seeded app with that number, null when there is none. */
    public static String getAppIdByAppNumber(String appNumber) {
        for (DynamicObject app : MemStore.all(APP_ENTITY)) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return String.valueOf(app.getPkValue());
            }
        }
        return null;
    }
}
