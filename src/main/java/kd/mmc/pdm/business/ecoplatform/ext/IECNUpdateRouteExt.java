package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Hooks called around creating and updating routes from an engineering change bill, in the same
 * before and after pairs as the BOM hooks.
 */
public interface IECNUpdateRouteExt {

    /**
     * 工艺路线新增单 保存前三方扩展
     *
     * @param ecnBill
     * @param addRouteList
     */
    public void beforeSubmitByAddRoute(DynamicObject ecnBill, List<DynamicObject> addRouteList);

    /**
     * 工艺路线新增单 保存并审核后三方扩展
     * @param addRouteList
     * @param ecnBill
     */
    public void afterAuditByAddRoute(DynamicObject ecnBill,List<DynamicObject> addRouteList);

    /**
     * 工艺路线编辑单 保存前三方扩展
     *
     * @param ecnBill
     * @param updateRoutes
     */
    public void beforeUpdateByEditRoute(DynamicObject ecnBill,DynamicObject[] updateRoutes);

    /**
     * 工艺路线编辑单 保存并审核后三方扩展
     *
     * @param ecnBill
     * @param updateRoutes
     */
    public void afterUpdateByEditRoute(DynamicObject ecnBill,DynamicObject[] updateRoutes);

}
