// Stand-in for the master-data app's material (bd_material) lookup helper; the real app is not here.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {

    public static final String ENTITY = "bd_material";

    /** The material master with this id from the store, or null. */
    public static DynamicObject getDataCacheByID(Object materialId) {
        return BusinessDataServiceHelper.loadSingleFromCache(materialId, ENTITY);
    }
}
