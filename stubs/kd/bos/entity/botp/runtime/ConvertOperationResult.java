// Stand-in for the platform's push (bill conversion) result: the target bills made plus reports (the real platform is not here).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public void addTargetDataObject(DynamicObject target) {
        targetDataObjects.add(target);
    }

    /** The target bills made by the push, after the reference loader has filled their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> referenceLoader,
            MainEntityType targetType) {
        List<DynamicObject> list = new ArrayList<>(targetDataObjects);
        if (referenceLoader != null && !list.isEmpty()) {
            referenceLoader.accept(list.toArray(), targetType);
        }
        return list;
    }
}
