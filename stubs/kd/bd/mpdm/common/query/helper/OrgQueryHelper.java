// Stand-in for the master-data app's organisation (bos_org) lookup helper; the real app is not here.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgQueryHelper {

    public static final String ENTITY = "bos_org";

    /** The organisation with this id from the store, or null. */
    public static DynamicObject getDataCacheByID(Object orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, ENTITY);
    }
}
