// Stand-in for the manufacturing-base app's default "replace plan updates BOM" plug-in (no extensions registered); the real app is not here.
package kd.mmc.fmm.business.bom.ext;

import kd.mmc.fmm.business.bom.AbstractReplacePlanUpdateBomExtPlugin;

/** The default plug-in: leaves the added BOM entry as the business built it. */
public class ReplacePlanUpdateBomExtPlugin extends AbstractReplacePlanUpdateBomExtPlugin {
}
