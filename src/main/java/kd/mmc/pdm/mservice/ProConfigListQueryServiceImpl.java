package kd.mmc.pdm.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.mmc.pdm.business.proconfig.proconfiglist.ProConfigSearchForWorkOrderBuniesss;

/**
 * The module's product-configuration list service, called as DispatchServiceHelper.invokeBizService("mmc",
 * "pdm", "proConfigListQueryService", "getConfigBomForWorkOrder", paramsJson): the configured BOM of work
 * orders, {status, msg, data: {configCodeId: {status, treeentryentity: [...]}}}.
 */
public class ProConfigListQueryServiceImpl {

    public JSONObject getConfigBomForWorkOrder(String params) {
        // The params text is passed on unparsed, and the business instance's reply is returned as
        // is.
        return ProConfigSearchForWorkOrderBuniesss.getInstance().getConfigBomForWorkOrder(params);
    }
}
