package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Material rules.
 */
public final class MaterialUtil {

    private MaterialUtil() {
    }

    /** Whether the material is kept by auxiliary property (its flag "isuseauxpty"). */
    public static boolean isUseAuxpty(DynamicObject material) {
        // A missing material counts as not kept by auxiliary property.
        return material != null && material.getBoolean("isuseauxpty");
    }
}
