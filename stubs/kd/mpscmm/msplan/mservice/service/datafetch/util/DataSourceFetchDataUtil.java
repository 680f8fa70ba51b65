// Stand-in for the planning app's data source fetch helper (the real planning app is not here).
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the rows of one data source model. A model is a "mrp_resource_dataconfig" record whose
 * "billfieldtransfer" names a "mrp_billfieldtransfer" record: "srcbill" is the source entity and
 * each "entryentity" row maps a source field path ("sourcefieldflag") to a column name of the
 * result ("destfieldflag"). The source entity is queried with the given filter, limited to the
 * given materials through the field mapped to "material".
 */
public class DataSourceFetchDataUtil {

    private static final String DATACONFIG_ENTITY = "mrp_resource_dataconfig";

    private static final String TRANSFER_ENTITY = "mrp_billfieldtransfer";

    public static DataSet getDataSetByModel(Long modelId, Set<Long> materialIds, QFilter filter) {
        if (modelId == null) {
            return null;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(modelId, DATACONFIG_ENTITY);
        if (config == null) {
            return null;
        }
        DynamicObject transfer = getTransfer(config);
        if (transfer == null) {
            return null;
        }
        String srcEntity = getSrcEntity(transfer);
        if (srcEntity == null || srcEntity.isEmpty()) {
            return null;
        }
        // destination column -> source field path, in mapping order
        Map<String, String> fieldMap = new LinkedHashMap<>(16);
        for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
            String src = row.getString("sourcefieldflag");
            String dest = row.getString("destfieldflag");
            if (src == null || src.isEmpty() || dest == null || dest.isEmpty() || fieldMap.containsKey(dest)) {
                continue;
            }
            fieldMap.put(dest, src);
        }
        if (fieldMap.isEmpty()) {
            return null;
        }
        StringBuilder select = new StringBuilder();
        for (Map.Entry<String, String> e : fieldMap.entrySet()) {
            if (select.length() > 0) {
                select.append(",");
            }
            select.append(e.getValue()).append(" ").append(e.getKey());
        }
        // the filters of the array all apply; the caller's filter is not changed
        List<QFilter> filters = new ArrayList<>(2);
        if (filter != null) {
            filters.add(filter);
        }
        String materialField = fieldMap.get("material");
        if (materialIds != null && materialField != null) {
            filters.add(new QFilter(materialField, "in", materialIds));
        }
        return QueryServiceHelper.queryDataSet(DataSourceFetchDataUtil.class.getName() + "_" + modelId, srcEntity,
                select.toString(), filters.toArray(new QFilter[0]), null);
    }

    private static DynamicObject getTransfer(DynamicObject config) {
        Object ref = config.get("billfieldtransfer");
        Object pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(pk, TRANSFER_ENTITY);
    }

    private static String getSrcEntity(DynamicObject transfer) {
        Object srcBill = transfer.get("srcbill");
        if (srcBill instanceof DynamicObject) {
            DynamicObject entityObject = (DynamicObject) srcBill;
            String number = entityObject.getString("number");
            return number != null ? number : String.valueOf(entityObject.getPkValue());
        }
        return srcBill == null ? null : srcBill.toString();
    }
}
