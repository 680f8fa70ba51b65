package kd.mmc.pdm.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the new engineering change (ECN) process.
 */
public final class ECNNewUtil {

    /** Cache region of the BOM entry picker (BOM entries offered when a change row picks one). */
    private static final String BOM_ENTRY_CACHE_REGION = "mmc-pdm-bomentrypicker";

    private ECNNewUtil() {
    }

    /**
     * Drops the cached BOM entries of the picker so that it reads the BOMs again: the entries of
     * this BOM (key "entityname_id") and the list of the whole BOM entity (key "entityname").
     * A new, unsaved BOM object (id 0) only drops the entity list.
     */
    public static void refreshBomEntryCache(DynamicObject bom) {
        if (bom == null) {
            return;
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(BOM_ENTRY_CACHE_REGION);
        String entityName = bom.getDataEntityType().getName();
        // The entity list is dropped for every BOM, new or saved, so the picker reads the whole
        // entity again on its next list.
        cache.remove(entityName);
        Object pk = bom.getPkValue();
        // An unsaved object's pk reads as "0" and has no entry key of its own, so only the entity
        // list above is dropped for it.
        if (pk != null && !"0".equals(pk.toString())) {
            cache.remove(entityName + "_" + pk);
        }
    }
}
