// Stand-in for the manufacturing-base app's extension point of "replace plan updates BOM"; the real app is not here.
package kd.mmc.fmm.business.bom.ext;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReplacePlanUpdateBomExt {

    /** Called after a replacement entry was added to the BOM from a replace plan row. */
    void afterUpdateBom(DynamicObject bom, DynamicObject bomEntry, DynamicObject mainBomEntry, DynamicObject replaceEntry);
}
