// Stand-in for the platform's base data service: which records of a base data entity an org may use, and control strategies (the real platform is not here).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.bos.orm.impl.Values;
import kd.bos.orm.query.QFilter;

/**
 * Use range: a record of a base data entity may be used by an org when its "createorg", "useorg"
 * or "org" is that org, when its "ctrlstrategy" is "5" (shared by all orgs), or when it has none
 * of these org fields. Control strategies come from seeded "bd_ctrlstrategy" records
 * {entity, org, ctrlstrategy, defaultctrlstrategy}.
 */
public class BaseDataServiceHelper {

    public static final String CTRL_STRATEGY_ENTITY = "bd_ctrlstrategy";

    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    /** Filter "id in (ids the org may use)". */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("id", "in", getUsableIds(entityNumber, orgId == null ? 0L : orgId));
    }

    public static List<Object> getUsableIds(String entityNumber, long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : MemStore.all(entityNumber)) {
            if (isUsable(obj, orgId)) {
                ids.add(obj.getPkValue());
            }
        }
        return ids;
    }

    private static boolean isUsable(DynamicObject obj, long orgId) {
        if ("5".equals(Values.text(obj.get("ctrlstrategy")))) {
            return true;
        }
        boolean hasOrg = false;
        for (String field : ORG_FIELDS) {
            long org = Values.toLong(obj.get(field));
            if (org != 0) {
                hasOrg = true;
                if (org == orgId) {
                    return true;
                }
            }
        }
        return !hasOrg;
    }

    /** The control strategy set for the entity in that org, "" when none is set. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        for (DynamicObject rec : MemStore.all(CTRL_STRATEGY_ENTITY)) {
            if (entityNumber.equals(Values.text(rec.get("entity")))
                    && Values.toLong(rec.get("org")) != 0
                    && String.valueOf(Values.toLong(rec.get("org"))).equals(orgId)) {
                String s = Values.text(rec.get("ctrlstrategy"));
                return s == null ? "" : s;
            }
        }
        return "";
    }

    /** The entity's default control strategy record (with "defaultctrlstrategy"), null when none is seeded. */
    public static DynamicObject getDefaultCtrlStrtgy(String entityNumber) {
        for (DynamicObject rec : MemStore.all(CTRL_STRATEGY_ENTITY)) {
            String def = Values.text(rec.get("defaultctrlstrategy"));
            if (entityNumber.equals(Values.text(rec.get("entity"))) && def != null && !def.isEmpty()) {
                return rec;
            }
        }
        return null;
    }

    /** Drops cached use-range data of the entity for those orgs (none is cached: use ranges are worked out on each call). */
    public static void refreshBaseDataUseRange(String entityNumber, List<Long> orgIds) {
        if (orgIds == null) {
            return;
        }
        for (Long orgId : orgIds) {
            BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), entityNumber + orgId);
        }
    }
}
