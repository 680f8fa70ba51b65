/*
 * Declares one operation that writes an engineering change bill back and returns a String.
 */
package kd.mmc.pdm.business.ecoplatform.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface IECNUpdateService {

    /**
     * 工程变更单回写
     * @param ecnBill 工程变更单
     */
    public String execUpdate(DynamicObject ecnBill);
}
