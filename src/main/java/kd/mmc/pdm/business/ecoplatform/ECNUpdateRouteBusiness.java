/*
 * Applies the route changes of a change notice to process routes. Each product entry is checked
 * first, and the change routes and routes it names are loaded. Then each process entry of each
 * change route adds, supersedes or disables an entry on an existing route, or goes into a new
 * route. New routes get batched ids and numbers, pass through the extension hooks, and are
 * submitted and audited. Edited routes get header and sequence fields copied, are resorted and
 * saved, then have their cache refreshed and cost synced. The change routes are saved last, and
 * the notice only when one of its product entries now points at a new route.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.route.ProcessRouteComparatorImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.route.RouteSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.ext.ECNUpdateRouteExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.IECNUpdateRouteExt;
import kd.mmc.pdm.business.ecoplatform.service.AbstractECNUpdateService;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

/**
 * 变更工艺路线单据中，执行变更的处理类.
 *
 */
public class ECNUpdateRouteBusiness extends AbstractECNUpdateService {

    private static final Log log = LogFactory.getLog(ECNUpdateRouteBusiness.class);

    /**
     * Extension number that genExtPluginxy registers the default extension plugin under, so
     * customer plugins can replace its before/after hooks.
     */
    public static final String EXT_PLGUIN_NUMBER = "PDM_ECN_UPDATEROUTE_EXT";

    private static ECNUpdateRouteBusiness impl;

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static ECNUpdateRouteBusiness getInstance() {
        if (impl == null) {
            impl = new ECNUpdateRouteBusiness();
        }
        return impl;
    }

    /**
     * Works in two passes over the product entries. The first pass validates every entry and
     * gathers ids. The second pass sorts the route changes into addRouteList or updateRouteList.
     * The add list and the update list are then persisted in that order, with the change routes
     * written last. Returns an empty string on success; any failure is raised as a KDBizException.
     */
    @Override
    public String execUpdate(DynamicObject ecnBill) {
        DynamicObjectCollection pentryColl = ecnBill.getDynamicObjectCollection("pentry");
        int psize = pentryColl.size();
        // 1.执行预校验，并收集涉及的变更工艺路线和工艺路线ID

        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        Set<Long> routeIdSet = new HashSet<>(16);
        for (int i = 0; i < psize; i++) {
            DynamicObject pentry = pentryColl.get(i);
            // 预校验数据
            String chkMsg = checkData(ecnBill, pentry);
            // The first entry that fails validation aborts the whole update, before any route is
            // loaded or changed.
            if (!StringUtils.isEmpty(chkMsg)) {
                throw new KDBizException(new ErrorCode("checkDataError", chkMsg));
            }
            Long ecnrouteid = pentry.getLong("ecorouteid");
            ecoRouteIdSet.add(ecnrouteid);

            DynamicObject pentryRoute = pentry.getDynamicObject("pentryroute");
            // A missing route maps to 0, which the isNullLong check keeps out of routeIdSet, so
            // only real ids are queried.
            Long routeId = pentryRoute == null ? 0L : pentryRoute.getLong("id");
            if (!PlatformUtils.isNullLong(routeId)) {
                routeIdSet.add(routeId);
            }
        }
        // Both maps are keyed by primary key. A product entry whose change route is not found here
        // is skipped in the second pass.
        Map<Long, DynamicObject> ecoRouteMap =
            queryDynamicObjectMap(ecoRouteIdSet, "pdm_ecoroute");
        Map<Long, DynamicObject> routeMap =
            queryDynamicObjectMap(routeIdSet, "pdm_route");
        List<DynamicObject> updateRouteList = new ArrayList<>(16);
        List<DynamicObject> addRouteList = new ArrayList<>(16);
        for (int i = 0; i < psize; i++) {
            DynamicObject pentry = pentryColl.get(i);
            DynamicObject pentryRoute = pentry.getDynamicObject("pentryroute");
            // Version control codes as checkData treats them: A and B need an existing route, B
            // also needs a new version, and D is an initial version that needs a product and a
            // route name.
            String entryversioncontrol = pentry.getString("entryversioncontrol");
            Long ecoRouteId = pentry.getLong("ecorouteid");
            DynamicObject newRtVersion = pentry.getDynamicObject("pentrynewrtversion");

            DynamicObject ecoRoute = ecoRouteMap.get(ecoRouteId);
            if (ecoRoute == null) {
                continue;
            }
            DynamicObjectCollection ecoRouteEntryColl = ecoRoute.getDynamicObjectCollection("processentry");
            if (PlatformUtils.isNullCollection(ecoRouteEntryColl)) {
                continue;
            }
            for (DynamicObject ecoRouteEntry : ecoRouteEntryColl) {
                // Add and change-after entries insert a new process entry. Disable entries close
                // an existing entry. Any other mode only copies the old entry id into
                // newprocessentryid, so every change-route entry ends up with a newprocessentryid.
                if (isAddMode(ecoRouteEntry, "entrymode")
                    || isChangeAfterMode(ecoRouteEntry, "entrymode")) {
                    // 新增模式\变更后模式

                    if ("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)) {
                        // 在原工艺路线上变更或者新增版本
                        DynamicObject route = routeMap.get(pentryRoute.getPkValue());
                        // For A and B, pentryRoute is non-null because checkData rejects A or B
                        // entries without a route.
                        addProcessEntry(route, ecnBill, ecoRoute, ecoRouteEntry);
                        if ("B".equals(entryversioncontrol)) {
                            // 新增模式
                            route.set("routeversion", newRtVersion);
                            route.set("version", null);
                            route.set("id", ecoRoute.getPkValue());
                            String rtNumber = route.getString("number");
                            // When the route has no number, the change-route id is used as its
                            // number. This keeps the number non-empty, so the add loop takes the
                            // clone path for this route.
                            if (StringUtils.isEmpty(rtNumber)) {
                                route.set("number", ecoRoute.getPkValue() + "");
                            }
                            PlatformUtils.addList(addRouteList, route);
                        } else {
                            // 更新原工艺路线
                            PlatformUtils.addList(updateRouteList, route);
                        }
                    } else if (isAddMode(ecoRouteEntry, "entrymode")) {
                        // 新增模式，必须是变更后新增
                        DynamicObject route = findFromList(addRouteList, (Long)ecoRoute.getPkValue());
                        if (route == null) {
                            // 说明新增的工艺路线还未增加，需要新创建一个工艺路线
                            route = addRouteHead(ecnBill, pentry, ecoRoute);
                        }
                        addProcessEntry(route, ecnBill, ecoRoute, ecoRouteEntry);
                        PlatformUtils.addList(addRouteList, route);
                    }
                } else if (isDisableMode(ecoRouteEntry, "entrymode")) {
                    // 注销模式
                    DynamicObject route = routeMap.get(pentryRoute.getPkValue());
                    // Disabling works only on an existing route. disableProcessEntry throws when
                    // the old entry cannot be found.
                    disableProcessEntry(route, ecnBill, ecoRoute, ecoRouteEntry);
                    if ("B".equals(entryversioncontrol)) {
                        // 新增模式
                        route.set("routeversion", newRtVersion);
                        route.set("version", null);
                        route.set("id", ecoRoute.getPkValue());
                        String rtNumber = route.getString("number");
                        if (StringUtils.isEmpty(rtNumber)) {
                            route.set("number", ecoRoute.getPkValue() + "");
                        }
                        PlatformUtils.addList(addRouteList, route);
                    } else {
                        // 更新原工艺路线
                        PlatformUtils.addList(updateRouteList, route);
                    }
                } else {
                    // 无变更操作
                    ecoRouteEntry.set("newprocessentryid", ecoRouteEntry.get("oldprocessentryid"));
                }
            }
        }

        // The extension proxy is created once and shared by the add hooks and the edit hooks
        // below.
        PluginProxy<IECNUpdateRouteExt> extPlugin = genExtPluginxy();

        boolean isUpdateEcnBill = Boolean.FALSE;
        if (!PlatformUtils.isNullList(addRouteList)) {
            int addSize = addRouteList.size();
            // 批量取工序路线ID
            long[] addIds = ORM.create().genLongIds("pdm_route", addSize);
            // 编码规则和分组控制
            DynamicObject routeA = addRouteList.get(0);
            // The org of the first new route drives the code-rule numbering and the control
            // strategy for every new route in this batch.
            String orgId = String.valueOf(routeA.getDynamicObject("org").getPkValue());
            // 批取生成工序路线编码
            String[] newNumbers = CodeRuleServiceHelper.getBatchNumber("pdm_route", routeA, orgId, addSize);
            List<DynamicObject> newAddRouteList = new ArrayList<>(addSize);
            long userId = RequestContext.get().getCurrUserId();
            Date currentDate = new Date();
            for (int i = 0; i < addSize; i++) {
                DynamicObject addRoute = addRouteList.get(i);
                // 此时ID还是变更工艺路线的ID
                Long ecoRouteId = addRoute.getLong("id");
                String oldNumber = addRoute.getString("number");
                String oldName = addRoute.getString("name");
                boolean isInitVersion = Boolean.TRUE;
                // 存在工艺路线记录，新版本，需要克隆
                if (!StringUtils.isEmpty(oldNumber)) {
                    // 克隆 但是需要先记录一下涉及的ID
                    Map<String, Long> cacheOldEntryIdMap = cacheOldEntryIdMap(addRoute);
                    addRoute =
                        (DynamicObject)OrmUtils.clone(addRoute, addRoute.getDataEntityType(), Boolean.FALSE, Boolean.TRUE);
                    isInitVersion = Boolean.FALSE;
                    // 重新设置主键
                    setPrimaryKey(addRoute);
                    // 把克隆后新分录的ID回写到变更工艺路线中
                    DynamicObject ecoRoute = ecoRouteMap.get(ecoRouteId);
                    reSetNewEntryIdByRef(ecoRoute, cacheOldEntryIdMap, addRoute);
                }

                // 批量取出工序路线ID，给主ID
                Long newRtid = addIds[i];
                // The number for the i-th route comes from the batch through getNewNumber, which
                // also receives the new id and the ECN_ prefix.
                String newNumber = getNewNumber(newNumbers, i, newRtid, "ECN_");
                // 新的ID要重新设置
                addRoute.set("id", newRtid);
                // masterid equals id, so each new route is its own master record.
                addRoute.set("masterid", newRtid);
                addRoute.set("number", newNumber);
                // The name is restored from the value read before any clone, so the clone and the
                // renumbering keep the original route name.
                addRoute.set("name", oldName);
                addRoute.set("enable", "1");
                addRoute.set("status", "A");
                addRoute.set("creator", userId);
                addRoute.set("modifier", userId);
                addRoute.set("auditor", userId);
                addRoute.set("createtime", currentDate);
                addRoute.set("modifytime", currentDate);
                // 重新给新的互斥值
                addRoute.set("ctrlstrategy", getDefaultCt("pdm_route", orgId));
                DynamicObjectCollection addColl = addRoute.getDynamicObjectCollection("processentry");
                // 重新设置变更单ID和单号
                for (DynamicObject addEntry : addColl) {
                    addEntry.set("entryecnid", ecnBill.getPkValue());
                    addEntry.set("entryecnno", ecnBill.getString("billno"));
                }
                newAddRouteList.add(addRoute);
                // Only initial versions rewrite the change route's routeid, number and name. They
                // also point each matching product entry at the new route, which makes the notice
                // itself need saving.
                if (isInitVersion) {
                    DynamicObject ecoRoute = ecoRouteMap.get(ecoRouteId);
                    ecoRoute.set("routeid", newRtid);
                    ecoRoute.set("number", newNumber);
                    ecoRoute.set("name", oldName);
                    // 还要同步变更单的产品分录，重新更新一下新数据ID
                    for (int j = 0; j < psize; j++) {
                        DynamicObject pentry = pentryColl.get(j);
                        Long ecnrouteid = pentry.getLong("ecorouteid");
                        // Compares against the change route's own id, the same id the product
                        // entry stores in ecorouteid.
                        if (ecnrouteid.equals(ecoRoute.getLong("id"))) {
                            pentry.set("pentryroute", addRoute);
                            pentry.set("pentryroutename", oldName);
                            isUpdateEcnBill = Boolean.TRUE;
                        }
                    }
                }
            }
            // 执行变更前扩展
            beforeSubmitByAddRoute(ecnBill, newAddRouteList, extPlugin);
            // 提交并审核新增的工艺路线
            submitAndAuditRoute(newAddRouteList, ecnBill.getString("billno"));
            // 回填编码和名称到变更工艺路线
            for (DynamicObject newRoute : newAddRouteList) {
                Long newPkId = newRoute.getLong("id");
                for (Map.Entry<Long, DynamicObject> entrys : ecoRouteMap.entrySet()) {
                    DynamicObject ecoRoute = entrys.getValue();
                    if (newPkId.equals(ecoRoute.getLong("routeid"))) {
                        ecoRoute.set("number", newRoute.getString("number"));
                        ecoRoute.set("name", newRoute.getString("name"));
                    }
                }
            }
            afterAuditByAddRoute(ecnBill, newAddRouteList, extPlugin);
        }
        if (!PlatformUtils.isNullList(updateRouteList)) {
            // For each edited route, the change route with the same routeid supplies the header
            // fields and the sequence name and remark.
            for (DynamicObject route : updateRouteList) {
                Long newPkId = route.getLong("id");
                for (Map.Entry<Long, DynamicObject> entrys : ecoRouteMap.entrySet()) {
                    DynamicObject ecoRoute = entrys.getValue();
                    if (newPkId.equals(ecoRoute.getLong("routeid"))) {
                        route.set("ismainprocess", ecoRoute.get("ismainprocess"));
                        route.set("routereplace", ecoRoute.get("routereplace"));
                        route.set("fremark", ecoRoute.get("fremark"));
                        DynamicObjectCollection ecoEntryentityColl = ecoRoute.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection routeEntryentityColl = route.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryEntity : routeEntryentityColl) {
                            // Sequence rows are matched by processseq. A route row with no
                            // counterpart in the change route keeps its current values.
                            DynamicObject ecoEntryEntity = getEntryEntity(entryEntity, ecoEntryentityColl);
                            if (ecoEntryEntity == null) {
                                continue;
                            }
                            entryEntity.set("processseqname", ecoEntryEntity.get("processseqname"));
                            entryEntity.set("processseqremark", ecoEntryEntity.get("processseqremark"));
                        }
                    }
                }
                DynamicObjectCollection updateColl = route.getDynamicObjectCollection("processentry");
                for (DynamicObject updateEntry : updateColl) {
                    Long srcOpEntryId = updateEntry.getLong("srcopentryid");
                    // An entry without a root id becomes its own root. Entries superseded later
                    // can then share that root through getSrcOpEntryId.
                    if (srcOpEntryId == null || srcOpEntryId.equals(0L)) {
                        updateEntry.set("srcopentryid", updateEntry.getPkValue());
                    }
                }
                // Resorted after entries were appended, so seq numbers follow the comparator order
                // again.
                sort(route);
            }
            // The same array goes to the before hook, the save and the after hook, so changes the
            // hook makes before saving are persisted.
            DynamicObject[] updateDatas = updateRouteList.toArray(new DynamicObject[updateRouteList.size()]);
            beforeUpdateByEditRoute(ecnBill, updateDatas, extPlugin);
            
            SaveServiceHelper.save(updateDatas);
            
            afterUpdateByEditRoute(ecnBill, updateDatas, extPlugin);
            // 更新缓存信息
            for(DynamicObject route : updateRouteList) {
            	// Runs only after the save, so the cache is rebuilt from the saved entries.
            	EcoRouteUtils.refreshRouteEntryCache(route);
            }
            // 同步成本
            RouteSyncCostUtils.syncCost(updateDatas, ecnBill.getString("billno"));
        }
        // Runs on every call, even when neither list was filled, because newprocessentryid,
        // routeid and numbers were written into the change routes above.
        saveEcoDynamicObject(ecoRouteMap);
        // The notice is saved only when an initial-version route replaced a product entry's route.
        if (isUpdateEcnBill) {
            // 执行更新变更单
            SaveServiceHelper.update(ecnBill);
        }
        return "";
    }

    /**
     * Submits and audits the new routes under the pdm_route entity and records the notice number.
     */
    public void submitAndAuditRoute(List<DynamicObject> addRouteList, String ecnBillNo) {
        submitAndAuditData(addRouteList, "pdm_route", ecnBillNo);
    }

    /**
     * 1.新增新的工序路线头
     */
    private DynamicObject addRouteHead(DynamicObject ecnBill, DynamicObject pentry, DynamicObject ecoRoute) {
        // 增加头 还有分录头字段
        DynamicObject newRoute = BusinessDataServiceHelper.newDynamicObject("pdm_route");
        // Copies the change route's header into a new pdm_route object, except ids, number,
        // routeid and the other fields in set C.
        EcoCommonHelper.putHeadProperties(ecoRoute, newRoute, getUnIncludeFieldSetC());
        // Falls back to the route name typed on the product entry when the change route has none.
        if (StringUtils.isEmpty(newRoute.getString("name"))) {
            newRoute.set("name", pentry.getString("pentryroutename"));
        }
        if (newRoute.getDynamicObject("version") == null) {
            newRoute.set("routeversion", pentry.get("pentrynewrtversion"));
        }
        // 删除版本值，新版本会重新取值
        newRoute.set("version", null);
        // 还原ECO中的id，主要是单据的缓存它后面还要用到
        newRoute.set("id", ecoRoute.getPkValue());
        // The empty number marks the route as an initial version, so execUpdate does not clone it.
        newRoute.set("number", "");
        return newRoute;
    }

    /**
     * 2.在工序路线新增新的工序分录
     */
    private void addProcessEntry(DynamicObject route, DynamicObject ecnBill, DynamicObject ecoRoute,
        DynamicObject ecoRouteEntry) {
        // 同步处理工序号序列的名称
        addEntryEntity(route, ecoRoute, ecoRouteEntry);

        DynamicObjectCollection routeProcessEntryColl = route.getDynamicObjectCollection("processentry");

        Set<String> unUpdateFieldSet = getUnIncludeFieldSetB();
        DynamicObject addEntry = routeProcessEntryColl.addNew();
        // Copies the change entry except ids, seq and the change-tracking fields in set B. Those
        // fields belong to the change route, not to the route.
        EcoCommonHelper.putAllProperties(ecoRouteEntry, addEntry, unUpdateFieldSet);
        // 生成新的工序分录ID
        Long id = ORM.create().genLongId("pdm_route.processentry");
        addEntry.set("id", id);
        ecoRouteEntry.set("newprocessentryid", id);
        Date acttime = ecoRouteEntry.getDate("acttime");
        // The action time becomes the new entry's valid date, and the invalid date is copied from
        // the change entry.
        addEntry.set("entryvaliddate", acttime);
        addEntry.set("entryecnid", ecnBill.getPkValue());
        addEntry.set("entryecnno", ecnBill.getString("billno"));
        // 校验生效失效日期
        validateRouteEntryDate(route, addEntry);
        // A change-after entry supersedes an old entry, which must still be on the route;
        // otherwise the whole update fails.
        if (isChangeAfterMode(ecoRouteEntry, "entrymode")) {
            // 变更操作，需要设置变更前记录的失效单据字段
            Long oldProcessEntryId = ecoRouteEntry.getLong("oldprocessentryid");
            DynamicObject changeBeforeEntry = getEntryById(routeProcessEntryColl, oldProcessEntryId);
            if (changeBeforeEntry == null) {
                String msg = String.format(
                    ResManager.loadKDString("工艺路线“%1$s”：无法找到对应的工序分录ID“%2$s”，对应的工序号为“%3$s”，可能已经被删除，请检查数据。",
                        "ECNUpdateRouteBusiness_6", "mmc-pdm-business", new Object[0]),
                    route.getString("number"), oldProcessEntryId, ecoRouteEntry.getString("operationno"));
                throw new KDBizException(new ErrorCode("validateRouteEntryData", msg));
            }
            // The old entry closes one second before the new one opens, so the two periods do not
            // overlap. For example, an action time of 10:00:00 gives the old entry an invalid date
            // of 09:59:59.
            changeBeforeEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
            changeBeforeEntry.set("entryecnid", ecnBill.getPkValue());
            changeBeforeEntry.set("entryecnno", ecnBill.getString("billno"));
            // The old entry and the new entry share one root id, which keeps the chain of versions
            // of one operation traceable.
            Long srcOpEntryId = getSrcOpEntryId(changeBeforeEntry);
            changeBeforeEntry.set("srcopentryid", srcOpEntryId);
            addEntry.set("srcopentryid", srcOpEntryId);
        }
    }

    /**
     * Returns the entry's stored root id, or its own primary key when it has none, so the first
     * entry of a chain is its own root.
     */
    private Long getSrcOpEntryId(DynamicObject changeBeforeEntry) {
        // 获得之前工序的根ID
        Long id = changeBeforeEntry.getLong("srcopentryid");
        if (PlatformUtils.isNullLong(id)) {
            id = (Long)changeBeforeEntry.getPkValue();
        }
        return id;
    }

    /**
     * Closes the old entry one second before the action time and stamps it with the notice. It
     * throws when the entry is missing, or when its valid date comes after the new invalid date.
     */
    private void disableProcessEntry(DynamicObject route, DynamicObject ecnBill, DynamicObject ecoRoute,
        DynamicObject ecoRouteEntry) {
        DynamicObjectCollection routeProcessEntryColl = route.getDynamicObjectCollection("processentry");
        Long oldProcessEntryId = ecoRouteEntry.getLong("oldprocessentryid");
        DynamicObject disableEntry = getEntryById(routeProcessEntryColl, oldProcessEntryId);
        if (disableEntry != null) {
            Date acttime = ecoRouteEntry.getDate("acttime");
            disableEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
            disableEntry.set("entryecnid", ecnBill.getPkValue());
            disableEntry.set("entryecnno", ecnBill.getString("billno"));
            ecoRouteEntry.set("newprocessentryid", disableEntry.getPkValue());
            validateRouteEntryDate(route, disableEntry);
        } else {
            String msg = String.format(
                ResManager.loadKDString("工艺路线“%1$s”：无法找到对应的工序分录ID“%2$s”，对应的工序号为“%3$s”，可能已经被删除，请检查数据。",
                    "ECNUpdateRouteBusiness_6", "mmc-pdm-business", new Object[0]),
                route.getString("number"), oldProcessEntryId, ecoRouteEntry.getString("operationno"));
            throw new KDBizException(new ErrorCode("validateRouteEntryData", msg));
        }
    }

    /**
     * Appends each change-route sequence row whose processseq is not yet on the route. Existing
     * rows are left as they are, so running it again for the same route adds no duplicates.
     */
    private void addEntryEntity(DynamicObject route, DynamicObject ecoRoute, DynamicObject ecoRouteEntry) {
        DynamicObjectCollection entryColl = route.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection srcEntryColl = ecoRoute.getDynamicObjectCollection("entryentity");
        if (PlatformUtils.isNullCollection(srcEntryColl)) {
            return;
        }
        Set<String> unUpdateFieldSet = getUnIncludeFieldSetA();
        for (DynamicObject srcEntry : srcEntryColl) {
            // 过滤掉已存在的分录
            if (checkIsExistsProcessSeq(entryColl, srcEntry)){
                continue;
            }
            DynamicObject addEntry = entryColl.addNew();
            // 复制除id和seq以外所有的数据
            EcoCommonHelper.putAllProperties(srcEntry, addEntry, unUpdateFieldSet);
        }
    }

    /**
     * 校验生效失效日期
     */
    private void validateRouteEntryDate(DynamicObject route, DynamicObject routeEntry) {
        // Equal dates pass the check; only a valid date strictly after the invalid date is
        // rejected.
        Date valideDate = routeEntry.getDate("entryvaliddate");
        Date inValideDate = routeEntry.getDate("entryinvaliddate");
        if (valideDate.compareTo(inValideDate) > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String msg = String.format(
                ResManager.loadKDString(
                    "工艺路线“%1$s”:工序序列“%2$s”、工序号“%3$s”的生效日期“%4$s”应小于等于失效日期“%5$s”。",
                    "ECNUpdateRouteBusiness_0", "mmc-pdm-business", new Object[0]),
                route.getString("number"), routeEntry.getString("parent"), routeEntry.getString("operationno"),
                sdf.format(valideDate), sdf.format(inValideDate));
            throw new KDBizException(new ErrorCode("validateRouteEntryDate", msg));
        }
    }

    /**
     * 复制工序序列分录时不复制的字段
     */
    private Set<String> getUnIncludeFieldSetA() {
        // Used for sequence rows: everything but id and seq is copied.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("seq");
        return fieldSet;
    }

    /**
     * 不记录不能复制的字段
     */
    private Set<String> getUnIncludeFieldSetB() {
        // Used for process entries: ids, seq and the change bookkeeping (mode, action times,
        // estimate fields, notice links) stay on the change route.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("seq");
        fieldSet.add("entryecnno");
        fieldSet.add("entryecnid");
        fieldSet.add("oldprocessentryid");
        fieldSet.add("newprocessentryid");
        fieldSet.add("entrymode");
        fieldSet.add("acttime");
        fieldSet.add("minacttime");
        fieldSet.add("estimatestatus");
        fieldSet.add("esremark");
        return fieldSet;
    }

    /**
     * 不记录不能复制的字段 新增工序路线
     */
    private Set<String> getUnIncludeFieldSetC() {
        // Used for new route heads: the identity, number and source-tracking fields are filled in
        // later or left empty.
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("masterid");
        fieldSet.add("number");
        fieldSet.add("pentryvaliddate");
        fieldSet.add("productno");
        fieldSet.add("routeid");
        fieldSet.add("sourcedata");
        fieldSet.add("bitindex");
        fieldSet.add("srcindex");
        return fieldSet;
    }

    /**
     * 检验是否存在
     */
    private boolean checkIsExistsProcessSeq(DynamicObjectCollection entryColl, DynamicObject srcEntry) {
        // Returns true on the first route row with the same processseq.
        String processSeq = srcEntry.getString("processseq");
        for (DynamicObject eEntry : entryColl) {
            if (processSeq.equals(eEntry.getString("processseq"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查数据
     */
    private String checkData(DynamicObject ecnBill, DynamicObject pentry) {
        // 1、检查头
        DynamicObject pentryRoute = pentry.getDynamicObject("pentryroute");
        // Returns the first error message found, or an empty string. The checks run in order:
        // change type, then D rules, then A/B rules, then the new-version rule.
        String entryversioncontrol = pentry.getString("entryversioncontrol");
        DynamicObject materialMaster = pentry.getDynamicObject("proentrymaterialid");
        int seq = pentry.getInt("seq");
        String billno = ecnBill.getString("billno");
        // Change type B marks a route change; any other type fails every entry.
        if (!"B".equals(ecnBill.getString("changetype"))) {
            return String.format(ResManager.loadKDString("变更单%1$s的变更对象不是工艺路线，无法执行变更操作。", "ECNUpdateRouteBusiness_1",
                "mmc-pdm-business", new Object[0]), billno, seq + 1);
        }
        if ("D".equals(entryversioncontrol)) {
            if (materialMaster == null) {
                return String.format(
                    ResManager.loadKDString("变更单%1$s的第%2$s行产品分录中，初始版本未录入“产品编码”。", "ECNUpdateRouteBusiness_2",
                        "mmc-pdm-business", new Object[0]),
                    billno, seq + 1);
            }
            if (StringUtils.isEmpty(pentry.getString("pentryroutename"))) {
                return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行分录中，初始版本未录入“工艺路线名称”。", "ECNUpdateRouteBusiness_3",
                    "mmc-pdm-business", new Object[0]), billno, seq + 1);
            }
        }
        if (("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)) && pentryRoute == null) {
            return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行分录中，初始版本未录入“工艺路线编码”。", "ECNUpdateRouteBusiness_4",
                "mmc-pdm-business", new Object[0]), billno, seq + 1);
        }
        // 需要新的版本，但未录入新版本
        if (pentry.getDynamicObject("pentrynewrtversion") == null
            && ("D".equals(entryversioncontrol) && BOMVersionUtil.isNeedVersion(Boolean.FALSE, ecnBill, pentry)
            || "B".equals(entryversioncontrol))) {

            return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，未录入新工艺路线版本。", "ECNUpdateRouteBusiness_5",
                "mmc-pdm-business", new Object[0]), billno, seq + 1);
        }
        return "";
    }

    private void sort(DynamicObject obj) {
        DynamicObjectCollection objCol = obj.getDynamicObjectCollection("processentry");
        // After sorting, seq is renumbered from 1, so the first entry in comparator order gets seq
        // 1.
        objCol.sort(new ProcessRouteComparatorImpl());
        for (int i = 0; i < objCol.size(); i++) {
            objCol.get(i).set("seq", i + 1);
        }
    }

    /**
     * Returns the first row of the collection whose processseq equals the given row's, or null
     * when none matches.
     */
    private DynamicObject getEntryEntity(DynamicObject obj, DynamicObjectCollection routeEntryentityColl) {
        for (DynamicObject eco : routeEntryentityColl) {
            if (eco.getString("processseq").equals(obj.getString("processseq"))) {
                return eco;
            }
        }
        return null;
    }
    
    /**
     * Each hook runs only when a proxy exists. callReplace lets a registered plugin stand in for
     * the default ECNUpdateRouteExtPlugin.
     */
    private void beforeSubmitByAddRoute(DynamicObject ecnBill, List<DynamicObject> addRouteList, PluginProxy<IECNUpdateRouteExt> pluginProxy) {
	    // 执行变更前扩展
		if (pluginProxy != null) {
		    pluginProxy.callReplace(ext -> {
		        ext.beforeSubmitByAddRoute(ecnBill, addRouteList);
		        return null;
		    });
		}
	}
    
	/**
	 * Receives the same list that was submitted and audited, now holding the final ids, numbers
	 * and names.
	 */
	private void afterAuditByAddRoute(DynamicObject ecnBill, List<DynamicObject> addRouteList, PluginProxy<IECNUpdateRouteExt> pluginProxy) {
	    // 执行变更后扩展
		if (pluginProxy != null) {
		    pluginProxy.callReplace(ext -> {
		        ext.afterAuditByAddRoute(ecnBill, addRouteList);
		        return null;
		    });
		}
	}
	
    /**
     * Receives the array that is then passed to the save, so edits made here are persisted.
     */
    private void beforeUpdateByEditRoute(DynamicObject ecnBill, DynamicObject[] editRoutes, PluginProxy<IECNUpdateRouteExt> pluginProxy) {
	    // 执行变更前扩展
		if (pluginProxy != null) {
		    pluginProxy.callReplace(ext -> {
		        ext.beforeUpdateByEditRoute(ecnBill, editRoutes);
		        return null;
		    });
		}
	}
    
    /**
     * Runs after the save and before the cache refresh and the cost sync.
     */
    private void afterUpdateByEditRoute(DynamicObject ecnBill, DynamicObject[] editRoutes, PluginProxy<IECNUpdateRouteExt> pluginProxy) {
        // 执行变更后扩展
    	if (pluginProxy != null) {
            pluginProxy.callReplace(ext -> {
                ext.afterUpdateByEditRoute(ecnBill, editRoutes);
                return null;
            });
        }
	}

    /**
     * Wraps the default plugin in a proxy under EXT_PLGUIN_NUMBER, so the hook helpers call
     * through the proxy.
     */
    private PluginProxy<IECNUpdateRouteExt> genExtPluginxy() {
        IECNUpdateRouteExt extPluginClass = new ECNUpdateRouteExtPlugin();
        return PluginProxy.create(extPluginClass, IECNUpdateRouteExt.class, EXT_PLGUIN_NUMBER, null);
    }

    
}
