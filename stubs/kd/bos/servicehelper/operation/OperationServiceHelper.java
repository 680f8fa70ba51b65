// Stand-in for the platform's operation helper: save, delete, submit (B), audit (C), unaudit (A) of "billstatus" (base data: "status") on the in-memory store (the real platform is not here).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.impl.MemStore;

/**
 * Applies the operation directly to the in-memory store, as a fixed status step (submit A or empty
 * to B, audit B to C, unaudit C to A) or a removal, and ignores the option argument; unlike the
 * platform, which runs the entity's configured operation with its validators and plugins, no other
 * check or plugin takes part here.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult(operationKey);
        for (DynamicObject obj : dataEntities) {
            apply(operationKey, entityName, obj, result, errors);
        }
        finish(result, errors);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult(operationKey);
        for (Object pk : pks) {
            DynamicObject obj = MemStore.get(entityName, pk);
            if (obj == null) {
                errors.addErrorInfo(new OperateErrorInfo("no " + entityName + " with id " + pk, pk));
                continue;
            }
            apply(operationKey, entityName, obj, result, errors);
        }
        finish(result, errors);
        return result;
    }

    private static void apply(String op, String entityName, DynamicObject obj, OperationResult result,
            ValidateResult errors) {
        // a bill keeps its status in "billstatus", base data (BOM, route, ...) in "status"
        String statusField = !obj.values().containsKey("billstatus") && obj.values().containsKey("status") ? "status" : "billstatus";
        String status = obj.getString(statusField);
        String newStatus = null;
        switch (op) {
            case "save":
                break;
            case "delete":
                MemStore.remove(entityName, obj.getPkValue());
                result.getSuccessPkIds().add(obj.getPkValue());
                return;
            case "submit":
                newStatus = "B";
                if (!(status == null || status.isEmpty() || "A".equals(status))) {
                    newStatus = fail(op, obj, status, errors);
                }
                break;
            case "audit":
                newStatus = "B".equals(status) ? "C" : fail(op, obj, status, errors);
                break;
            case "unaudit":
                newStatus = "C".equals(status) ? "A" : fail(op, obj, status, errors);
                break;
            default:
                errors.addErrorInfo(new OperateErrorInfo("operation not known: " + op, obj.getPkValue()));
                return;
        }
        if (!"save".equals(op) && newStatus == null) {
            return;
        }
        if (newStatus != null) {
            obj.set(statusField, newStatus);
        }
        MemStore.put(obj);
        result.getSuccessPkIds().add(obj.getPkValue());
    }

    private static String fail(String op, DynamicObject obj, String status, ValidateResult errors) {
        errors.addErrorInfo(new OperateErrorInfo(
                op + " not allowed for bill status " + status + " (id " + obj.getPkValue() + ")", obj.getPkValue()));
        return null;
    }

    private static void finish(OperationResult result, ValidateResult errors) {
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(errors);
            result.setSuccess(false);
            result.setMessage(errors.getAllErrorInfo().get(0).getMessage());
        }
    }
}
