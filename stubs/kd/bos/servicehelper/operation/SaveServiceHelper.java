// Stand-in for the platform's save helper: writes into the in-memory store (the real platform is not here).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.MemStore;

public class SaveServiceHelper {
    /** Saves each object (ids given where 0 or unset) and returns the same objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            MemStore.put(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }
}
