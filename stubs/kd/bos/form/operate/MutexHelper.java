// Stand-in for the platform's data mutex (one holder per entity, object and operation) kept in memory (the real platform is not here).
package kd.bos.form.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * A mutex is held on (entity, object id, operation) by the user who required it. A second require
 * of a held mutex fails with a message; release frees it.
 */
public class MutexHelper {

    private static final Map<String, Long> HELD = new ConcurrentHashMap<>();

    private static String key(String entityKey, String objectId, String operationKey) {
        return entityKey + "|" + objectId + "|" + operationKey;
    }

    /**
     * Takes the mutex; false (and a message appended to errInfo) when it is already held. With
     * isStrict false the user who holds it may take it again.
     */
    public static boolean require(String entityKey, String objectId, String operationKey, boolean isStrict,
            StringBuilder errInfo) {
        long user = RequestContext.get().getCurrUserId();
        Long holder = HELD.putIfAbsent(key(entityKey, objectId, operationKey), user);
        if (holder == null || (!isStrict && holder.longValue() == user)) {
            return true;
        }
        if (errInfo != null) {
            errInfo.append(String.format("The data %s of %s is locked by user %s for operation %s.", objectId, entityKey,
                    holder, operationKey));
        }
        return false;
    }

    /** Frees the mutex; false when it was not held. */
    public static boolean release(String entityKey, String operationKey, String objectId) {
        return HELD.remove(key(entityKey, objectId, operationKey)) != null;
    }
}
