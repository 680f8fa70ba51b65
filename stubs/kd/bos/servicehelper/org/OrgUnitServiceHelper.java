// Stand-in for the platform's org service: the root org from seeded "bos_org" records (the real platform is not here).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;

public class OrgUnitServiceHelper {

    /** The seeded org without a "parent" (the lowest id if several); 0 when no org is seeded. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : MemStore.all("bos_org")) {
            long id = Values.toLong(org.getPkValue());
            if (Values.toLong(org.get("parent")) == 0 && id != 0 && (root == 0 || id < root)) {
                root = id;
            }
        }
        return root;
    }
}
