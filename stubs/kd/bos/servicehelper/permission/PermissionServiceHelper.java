// Stand-in for the platform's permission service: rights read from seeded "perm_userperm" records (the real platform is not here).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A right is a seeded "perm_userperm" record {user, entity, perm, org, app}: the user may do
 * permission item "perm" on "entity" in "org". An empty perm means every item, no org every org,
 * no app every app. Without a matching record the user has no right.
 */
public class PermissionServiceHelper {

    public static final String PERM_ENTITY = "perm_userperm";

    private static List<DynamicObject> rights(long userId, String appId, String entityNumber, String permItem) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rec : MemStore.all(PERM_ENTITY)) {
            if (Values.toLong(rec.get("user")) != userId || !entityNumber.equals(Values.text(rec.get("entity")))) {
                continue;
            }
            String perm = Values.text(rec.get("perm"));
            if (permItem != null && perm != null && !perm.isEmpty() && !perm.equals(permItem)) {
                continue;
            }
            String app = Values.text(rec.get("app"));
            if (app != null && !app.isEmpty() && appId != null && !app.equals(appId)) {
                continue;
            }
            result.add(rec);
        }
        return result;
    }

    /** Whether the user has any right on the entity. */
    public static boolean hasNewPermission(Long userId, String appId, String entityNumber) {
        return !rights(userId == null ? 0L : userId, appId, entityNumber, null).isEmpty();
    }

    /** The orgs where the user has the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entityNumber,
            String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject rec : rights(userId == null ? 0L : userId, appId, entityNumber, permItemId)) {
            long org = Values.toLong(rec.get("org"));
            if (org == 0) {
                return new HasPermOrgResult(true, orgs);
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
