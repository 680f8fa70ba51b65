// Stand-in for the master-data app's configuration-BOM-to-component-list helper; the real app is not here.
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;

public class ConfigBomToStockUtils {

    /**
     * One row of a configuration-BOM expansion ("treeentryentity": superbomentryid,
     * entrymaterial_id, entryqtynumerator/denominator, entryqtytype, entryisjumplevel, workcenter,
     * workstation, configcode). The parent material is set by the caller via getMaterialMftId.
     */
    public static BomBaseData getBomBaseData(JSONObject row, Long productOrgId) {
        BomBaseData bbd = new BomBaseData();
        bbd.setBomEntryId(CreateStockByBomUtils.toLong(CreateStockByBomUtils.first(row, "superbomentryid", "entry_Id")));
        bbd.setMaterilID(CreateStockByBomUtils.toLong(CreateStockByBomUtils.first(row, "entrymaterial_id", "entrymaterialId")));
        bbd.setPMaterial(CreateStockByBomUtils.toLong(CreateStockByBomUtils.first(row, "pmaterialmftifoid", "pmaterialmftinfo")));
        CreateStockByBomUtils.fillQty(bbd, row);
        bbd.setConfigedCodeId(CreateStockByBomUtils.toLong(CreateStockByBomUtils.first(row, "configcode", "entryConfigCode")));
        return bbd;
    }

    /**
     * Production-info id of the row's parent material: the row's own value when it has one, else
     * the production info of the parent master ("pmaterial") in the production org (from the
     * caller's map, then from the store; added to the map). 0 when there is none.
     */
    public static Long getMaterialMftId(JSONObject row, Long productOrgId, Map<Object, DynamicObject> mftCacheMap) {
        Long mftId = CreateStockByBomUtils.toLong(CreateStockByBomUtils.first(row, "pmaterialmftifoid", "pmaterialmftinfo"));
        if (mftId != 0L) {
            return mftId;
        }
        Long masterId = CreateStockByBomUtils.toLong(row.get("pmaterial"));
        if (masterId == 0L) {
            return 0L;
        }
        DynamicObject mft = mftCacheMap == null ? null : mftCacheMap.get(masterId);
        if (mft == null) {
            mft = MaterialMftQueryHelper.getDataCacheByMaterialSet(Collections.singleton(masterId), productOrgId).get(masterId);
            if (mft != null && mftCacheMap != null) {
                mftCacheMap.put(masterId, mft);
            }
        }
        return mft == null ? 0L : CreateStockByBomUtils.toLong(mft.getPkValue());
    }
}
