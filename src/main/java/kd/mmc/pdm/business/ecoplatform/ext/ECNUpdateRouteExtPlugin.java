/*
 * Implements the routing extension hooks with empty bodies, so each of the four callbacks (before
 * and after saving added or edited routing bills) leaves its arguments untouched and changes
 * nothing.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNUpdateRouteExtPlugin implements IECNUpdateRouteExt {
    @Override
    public void beforeSubmitByAddRoute(DynamicObject ecnBill, List<DynamicObject> addRouteList) {

    }

    @Override
    public void afterAuditByAddRoute(DynamicObject ecnBill, List<DynamicObject> addRouteList) {

    }

    @Override
    public void beforeUpdateByEditRoute(DynamicObject ecnBill, DynamicObject[] editRoutes) {

    }

    @Override
    public void afterUpdateByEditRoute(DynamicObject ecnBill, DynamicObject[] editRoutes) {

    }
}
