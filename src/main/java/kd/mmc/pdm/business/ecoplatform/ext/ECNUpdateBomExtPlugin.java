/*
 * Implements the BOM extension hooks with empty bodies, so each of the four callbacks (before and
 * after saving added or edited BOM bills) changes nothing when called.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNUpdateBomExtPlugin implements IECNUpdateBomExt {
    @Override
    public void beforeSubmitByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList) {

    }

    @Override
    public void afterAuditByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList) {

    }

    @Override
    public void beforeUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms) {

    }

    @Override
    public void afterUpdateByEditBom(DynamicObject ecnBill, DynamicObject[] editBoms) {

    }
}
