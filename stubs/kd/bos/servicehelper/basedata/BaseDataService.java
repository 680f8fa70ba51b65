// Stand-in for the platform's base data service object (the real platform is not here).
package kd.bos.servicehelper.basedata;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;

public class BaseDataService {

    /** Drops the cached base data filter of the entity for the org (none is cached here). */
    public void clearBaseDataFilterCache(String entityNumber, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityNumber + orgId);
    }
}
