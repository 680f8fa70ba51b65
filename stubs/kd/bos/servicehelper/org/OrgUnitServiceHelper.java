// Stand-in for the platform's org service: the root org from seeded "bos_org" records (the real platform is not here).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.DataValues;

public class OrgUnitServiceHelper {

    /** The seeded org without a "parent" (the lowest id if several); 0 when no org is seeded. */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : DataValues.records("bos_org")) {
            long id = DataValues.longId(org.getPkValue());
            if (DataValues.longId(org.get("parent")) == 0 && id != 0 && (root == 0 || id < root)) {
                root = id;
            }
        }
        return root;
    }
}
