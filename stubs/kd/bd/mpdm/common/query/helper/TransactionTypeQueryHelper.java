// Stand-in for the master-data app's production transaction type (mpdm_transactproduct) lookup helper; the real app is not here.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {

    public static final String ENTITY = "mpdm_transactproduct";

    /** The transaction type with this id from the store (with bomexpandconfig, bomtypes ...), or null. */
    public static DynamicObject getDataCacheByID(Object transactionTypeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, ENTITY);
    }
}
