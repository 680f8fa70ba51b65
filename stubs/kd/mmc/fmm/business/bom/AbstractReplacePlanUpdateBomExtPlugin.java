// Stand-in for the manufacturing-base app's base class of "replace plan updates BOM" plug-ins; the real app is not here.
package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.fmm.business.bom.ext.IReplacePlanUpdateBomExt;

/** A configured plug-in class extends this and overrides what it needs; by default nothing changes. */
public abstract class AbstractReplacePlanUpdateBomExtPlugin implements IReplacePlanUpdateBomExt {

    @Override
    public void afterUpdateBom(DynamicObject bom, DynamicObject bomEntry, DynamicObject mainBomEntry, DynamicObject replaceEntry) {
    }
}
