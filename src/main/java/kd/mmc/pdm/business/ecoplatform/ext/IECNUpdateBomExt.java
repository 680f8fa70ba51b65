package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Hooks called around creating and updating BOMs from an engineering change bill: before submit
 * and after audit for new BOMs, before and after update for edited ones.
 */
public interface IECNUpdateBomExt {
    /**
     * BOM 新增单保存前扩展
     *
     * @param ecnBill  变更单
     * @param addBomList 平台根据变更单中的数据构造出来的BOM新增单集合
     */
    public void beforeSubmitByAddBom(DynamicObject ecnBill, List<DynamicObject> addBomList);

    /**
     * BOM 新增单保存并审核后扩展
     * @param addBomList 生成的BOM新增单集合，可以在此做额外数据的组装等操作
     * @param ecnBill 变更单
     */
    public void afterAuditByAddBom(DynamicObject ecnBill,List<DynamicObject> addBomList);

    /**
     * BOM 编辑单保存前扩展
     *
     * @param ecnBill 变更单
     * @param editBoms 平台根据变更单中的数据构造出来的BOM编辑单集合
     */
    public void beforeUpdateByEditBom(DynamicObject ecnBill,DynamicObject[] editBoms);

    /**
     * BOM 编辑单保存并审核后扩展
     *
     * @param ecnBill 变更单
     * @param editBoms 生成的BOM编辑单集合，可以在此做额外数据的组装等操作
     */
    public void afterUpdateByEditBom(DynamicObject ecnBill,DynamicObject[] editBoms);

}
