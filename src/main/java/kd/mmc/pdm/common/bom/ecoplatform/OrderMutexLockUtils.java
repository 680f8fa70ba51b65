package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * Mutual-exclusion locks on the orders that an ECO change is about to alter, so that two change
 * runs never build effect orders for the same order at the same time.
 * <p>
 * A lock is held per lock type ("A": component lists of production/outsourcing orders, "B":
 * process plans), order type (the row's "ordertype" tag) and order id (the row's "id"). The locks
 * live in one map for the whole process; a run keeps what it took in its success map
 * (order type -> ids) and hands that map back to clearAllLocks when it ends.
 */
public final class OrderMutexLockUtils {

    /** lock key -> holder (thread name), for every lock currently held. */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>(64);

    private OrderMutexLockUtils() {
    }

    /**
     * Locks the orders of all rows. Rows without an order id are skipped, and so are orders this
     * run already holds: their "id_ordertype" key is in lockedKeys. Each order newly locked is
     * added to successIdMaps under its order type, also when another row fails, so that the
     * caller can release exactly what was taken.
     *
     * @param dataList rows with "id" (order id), "ordertype" and optionally "billno"
     * @param successIdMaps filled with order type -> ids locked by this call
     * @param lockedKeys "id_ordertype" keys of the locks the run already holds (may be null)
     * @param lockType "A" for component lists, "B" for process plans
     * @return "" when every order could be locked, else one message per order held elsewhere
     */
    public static String addAllLocks(List<Map<String, Object>> dataList, Map<String, Set<Long>> successIdMaps,
        Set<String> lockedKeys, String lockType) {
        if (dataList == null || dataList.isEmpty()) {
            return "";
        }
        // The holder is kept only as the map value; clearAllLocks removes a key without checking
        // who holds it.
        String holder = Thread.currentThread().getName();
        Set<String> errors = new LinkedHashSet<>(16);
        Set<String> handled = new HashSet<>(dataList.size());
        for (Map<String, Object> row : dataList) {
            Long orderId = PlatformUtils.getLongValue(row, "id");
            if (PlatformUtils.isNullLong(orderId)) {
                continue;
            }
            String orderType = PlatformUtils.getStringValue(row, "ordertype");
            // Same shape as the keys in lockedKeys: order 88 of order type "A" gives "88_A".
            String repeatKey = orderId + "_" + orderType;
            // Several rows (stock entries) belong to one order: each order is locked once.
            if (!handled.add(repeatKey) || (lockedKeys != null && lockedKeys.contains(repeatKey))) {
                continue;
            }
            String lockKey = getLockKey(lockType, orderType, orderId);
            // putIfAbsent is atomic on the ConcurrentHashMap, so when two runs race for one key
            // exactly one gets null back and owns the lock.
            if (LOCKS.putIfAbsent(lockKey, holder) == null) {
                if (successIdMaps != null) {
                    successIdMaps.computeIfAbsent(orderType, k -> new HashSet<>(16)).add(orderId);
                }
            } else {
                String billNo = PlatformUtils.getStringValue(row, "billno");
                errors.add(String.format(ResManager.loadKDString("订单“%1$s”正在被其他工程变更处理，请稍后再试。",
                    "OrderMutexLockUtils_0", "mmc-pdm-common"), PlatformUtils.isNullString(billNo) ? orderId : billNo));
            }
        }
        // Messages keep row order and repeats collapse, since errors is a LinkedHashSet.
        return String.join("\r\n", errors);
    }

    /**
     * Releases the locks of the given order type -> ids map (as filled by addAllLocks) for the
     * lock type. Ids that are not locked are ignored.
     */
    public static void clearAllLocks(Map<String, Set<Long>> idMaps, String lockType) {
        if (idMaps == null || idMaps.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : idMaps.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (Long orderId : entry.getValue()) {
                if (orderId != null) {
                    // Removal ignores the holder, so pass only ids this run locked, with the same
                    // lock type used in addAllLocks; another run's id would free that run's lock.
                    LOCKS.remove(getLockKey(lockType, entry.getKey(), orderId));
                }
            }
        }
    }

    /**
     * Lock type "A", order type "B" and order 88 give "pdm_ecoorderlock_A_B_88".
     */
    private static String getLockKey(String lockType, String orderType, Long orderId) {
        return "pdm_ecoorderlock_" + lockType + "_" + orderType + "_" + orderId;
    }
}
