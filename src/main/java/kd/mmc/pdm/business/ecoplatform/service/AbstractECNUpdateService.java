/*
 * Serves as the base for engineering change write-back services: execUpdate returns null here, and
 * the public helpers load entities by ID, test entry mode codes, assign sequence primary keys,
 * build numbers, save change bills, and submit then audit batches. Saving entities by
 * submit-then-audit deletes whatever was already submitted when either step fails.
 * cacheOldEntryIdMap stores entry IDs under keys made from the entry name and its 1-based
 * position. reSetNewEntryIdByRef pairs those cached IDs with the IDs at the same positions in
 * another bill, so both bills must list their entries in the same order.
 */
package kd.mmc.pdm.business.ecoplatform.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class AbstractECNUpdateService implements IECNUpdateService {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(AbstractECNUpdateService.class);

    /**
     * 工程变更单回写
     * @param ecnBill 工程变更单
     * @return
     */
    @Override
    public String execUpdate(DynamicObject ecnBill) {
        // This base implementation does no write-back and returns null.
        return null;
    }

    /**
     * 默认批量操作参数
     * @return
     */
    public OperateOption getOperateOption() {
        // A new option object is built on each call, so a caller can change one without affecting
        // others. Warnings and prompts are skipped, strict validation is on, and needlog asks the
        // operation to write its log.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));

        //记录日志
        operateOption.setVariableValue("needlog", String.valueOf(true));
        return operateOption;
    }

    /**
     * 获取控制策略
     * @param entityNumber
     * @param orgId
     * @return
     */
    public String getDefaultCt(String entityNumber, String orgId) {
        // The org-specific control strategy is tried first; if it is empty, the entity's default
        // strategy object supplies its defaultctrlstrategy field. If no default object exists, "5"
        // is used.
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityNumber, orgId);

        if(StringUtils.isEmpty(ctrlStrategy)) {
            DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityNumber);
            if (defCtrlStrDO == null) {
                ctrlStrategy = "5";
            } else {
                ctrlStrategy = DynamicObjDataUtil
                        .getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
            }
        }

        return ctrlStrategy;
    }

    /**
     * 根据id集合加载指定实体的数据
     * @param idSet
     * @param entityNumber
     * @return
     */
    public Map<Long, DynamicObject> queryDynamicObjectMap(Set<Long> idSet, String entityNumber) {
        // When PlatformUtils.isNullSet reports the set as empty, an empty mutable map is returned
        // without loading anything.
        Map<Long, DynamicObject> maps = new HashMap<>(16);
        //ID集合为空,返回空集合
        if (PlatformUtils.isNullSet(idSet)) {
            return maps;
        } else {
            // A blank object is created only to get the entity's dynamic type, which load needs;
            // the map holds just the objects load returns, keyed by their own id.
            DynamicObject ecoRoute = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            DynamicObject[] ecoRoutes = BusinessDataServiceHelper.load(idSet.toArray(), ecoRoute.getDynamicObjectType());
            for (DynamicObject dy : ecoRoutes) {
                maps.put(dy.getLong("id"), dy);
            }
            return maps;
        }
    }

    /**
     * 判断是否是新增状态
     * @param ecoEntry
     * @param entryModeField
     * @return
     */
    public boolean isAddMode(DynamicObject ecoEntry, String entryModeField) {
        //新增分录
        return "A".equals(ecoEntry.getString(entryModeField));
    }

    /**
     * 判断是否为失效状态
     * @param ecoEntry
     * @param entryModeField
     * @return
     */
    public boolean isDisableMode(DynamicObject ecoEntry, String entryModeField) {
        // Calling equals on the literal makes a null mode yield false instead of throwing; the
        // same holds for the "A" and "C" checks.
        return "E".equals(ecoEntry.getString(entryModeField));
    }

    /**
     * 判断是否是变更后状态
     * @param ecoEntry
     * @param entryModeField
     * @return
     */
    public boolean isChangeAfterMode(DynamicObject ecoEntry,String entryModeField) {
        return "C".equals(ecoEntry.getString(entryModeField));
    }

    /**
     * 根据id获取实体
     * @param entryColl
     * @param oldEntryId
     * @return
     */
    public DynamicObject getEntryById(DynamicObjectCollection entryColl, Long oldEntryId) {
        // Linear scan by primary key; returns null when no entry matches, including when
        // oldEntryId is null.
        for(DynamicObject entry : entryColl) {
            Long entryId = (Long)entry.getPkValue();
            if(entryId.equals(oldEntryId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 根据主键从保存集合中找出数据包
     * @param addList
     * @param pkId
     * @return
     */
    public DynamicObject findFromList(List<DynamicObject> addList, Long pkId) {
        // pkId must be non-null because equals is called on it; returns the first match or null.
        for(DynamicObject rt : addList) {
            if(pkId.equals(rt.getLong("id"))) {
                return rt;
            }
        }

        return null;
    }

    /**
     * 保存变更单数据
     * @param ecoDynamicObjectMap
     */
    public void saveEcoDynamicObject(Map<Long, DynamicObject> ecoDynamicObjectMap) {
        // Map keys are ignored; all values are batch-updated in one call, and an empty map
        // triggers no update.
        List<DynamicObject> updateList = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> entrys : ecoDynamicObjectMap.entrySet()) {
            updateList.add(entrys.getValue());
        }
        if (!PlatformUtils.isNullList(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * 指定序列生成主键规则
     * @param bill
     */
    public void setPrimaryKey(DynamicObject bill) {
        // A primary key is drawn from the sequence on the entity's DB route now, so the bill's ID
        // is known before it is saved.
        IDataEntityType type = bill.getDataEntityType();
        DBRoute rt = new DBRoute(type.getDBRouteKey());
        SequenceReader seqReader = new SequenceReader(rt);
        seqReader.autoSetPrimaryKey(new Object[]{bill}, type);
    }

    /**
     * 生成正式BOM或工艺路线时,调整分录里面的引用关系
     */
    public void reSetNewEntryIdByRef(DynamicObject ecoBom, Map<String, Long> oldCacheMap, DynamicObject newBill) {
        // pdm_mftbom bills remap both entry and copentry; any other entity is treated as having
        // processentry.
        if("pdm_mftbom".equals(newBill.getDataEntityType().getName())) {
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill,"entry");
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill,"copentry");

        } else {
            setNewEntryIdRefByEntry(ecoBom, oldCacheMap, newBill,"processentry");
        }
    }

    private void setNewEntryIdRefByEntry(DynamicObject ecoBom, Map<String, Long> oldCacheMap, DynamicObject newBill, String entityEntry) {

        //旧分录ID与新分录ID的对应关系
        Map<Long, Long> oldAndNewMap = new HashMap<>(64);
        DynamicObjectCollection coll = newBill.getDynamicObjectCollection(entityEntry);
        for (int i = 0; i < coll.size(); i++) {
            // Keys use the same format as cacheOldEntryIdMap, for example "entry3". If the cached
            // "entry3" is 1001 and the new bill's third entry has id 2005, the map gets 1001→2005.
            String keys = entityEntry + (i + 1);
            Long newEntryId = (Long) coll.get(i).getPkValue();

            //根据关键字,找到老的单据体ID
            Long oldEntryId = oldCacheMap.get(keys);
            // Positions with no cached ID or a cached 0 are skipped and create no mapping.
            if (oldEntryId == null || oldEntryId.equals(0L)) {
                continue;
            }

            oldAndNewMap.put(oldEntryId, newEntryId);
        }

        DynamicObjectCollection ecoColl = ecoBom.getDynamicObjectCollection(entityEntry);

        // The change entry's reference field is bomentry or newcopentryid on pdm_ecobom, and
        // newprocessentryid for processentry on other entities.
        String field = getNewEntryIdFieldByEntity(ecoBom, entityEntry);
        for (int i = 0; i < ecoColl.size(); i++) {
            DynamicObject ecoEntry = ecoColl.get(i);
            Long oldEntryId = ecoEntry.getLong(field);

            // A change entry whose stored ID has no mapping, or maps to 0, keeps its value;
            // otherwise 1001 is rewritten to 2005 in the example above.
            Long newEntryId = oldAndNewMap.get(oldEntryId);
            if (newEntryId == null || newEntryId.equals(0L)) {
                continue;
            }

            ecoEntry.set(field, newEntryId);
        }
    }

    private String getNewEntryIdFieldByEntity(DynamicObject ecoBom, String entityEntry) {
        if ("pdm_ecobom".equals(ecoBom.getDataEntityType().getName())) {
            if ("entry".equals(entityEntry)) {
                return "bomentry";
            } else if ("copentry".equals(entityEntry)) {
                return "newcopentryid";
            }
        } else {
            if ("processentry".equals(entityEntry)) {
                return "newprocessentryid";
            }
        }

        // Any other entity and entry pair returns an empty field name.
        return "";
    }

    /**
     * 缓存单据体原始的分录ID
     * @param bill
     * @return
     */
    public Map<String, Long> cacheOldEntryIdMap(DynamicObject bill) {
        // Uses the same entity-to-collection choice as reSetNewEntryIdByRef, so the keys written
        // here are the ones it reads back.
        Map<String, Long> cacheMap = new HashMap<>(64);
        if("pdm_mftbom".equals(bill.getDataEntityType().getName())) {
            cacheOldEntryIdMap(bill,"entry", cacheMap);
            cacheOldEntryIdMap(bill,"copentry", cacheMap);

        } else {
            cacheOldEntryIdMap(bill,"processentry", cacheMap);
        }


        return cacheMap;
    }

    public void cacheOldEntryIdMap(DynamicObject bill, String entityEntry, Map<String, Long> cacheMap) {
        DynamicObjectCollection coll = bill.getDynamicObjectCollection(entityEntry);
        for (int i = 0; i < coll.size(); i++) {
            // Keys are positional, so calling again with the same entry name overwrites earlier
            // values at the same positions.
            String keys = entityEntry + (i + 1);

            cacheMap.put(keys,(Long)coll.get(i).getPkValue());
        }
    }

    public String getNewNumber(String[] newNumbers, int seq, Long newid,String beforeChart) {
        // newNumbers[seq] is used only when the array has that index and the value there is
        // non-empty; otherwise the number is beforeChart plus newid. For example, {"B-1", ""} with
        // seq 1, prefix "X" and id 123 gives "X123".
        int size = newNumbers == null ? 0 : newNumbers.length;
        String number = "";
        if(newNumbers != null && (seq+1) <= size) {
            number = newNumbers[seq];
        }
        if(StringUtils.isEmpty(number)) {
            number = beforeChart + String.valueOf(newid);
        }

        return number;
    }

    public void submitAndAuditData(List<DynamicObject> addList, String entityNumber, String ecnBillNo) {
        //保存并提交数据包
        OperationResult operationResult = SaveServiceHelper.saveOperate("submit", entityNumber,
                addList.toArray(new DynamicObject[addList.size()]), getOperateOption());

        // Flow: submit the whole batch, and on any error delete the rows that did get submitted,
        // then throw. Otherwise audit the submitted rows, and if the audit reports an error,
        // delete them too and throw.
        String errorMsg = PlatformUtils.getErrorMsg(operationResult);
        List<Object> submitSuccessPkList = operationResult.getSuccessPkIds();
        if (!StringUtils.isEmpty(errorMsg)) {
            //如果有提交成功的数据，那么需要删除
            if(!PlatformUtils.isNullList(submitSuccessPkList)) {
                // TX.requiresNew runs the delete in its own new transaction, separate from any
                // transaction the caller holds.
                try(TXHandle h = TX.requiresNew()) {
                    DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", submitSuccessPkList)});
                }
            }
            throw new KDBizException(new ErrorCode("submitAndAuditData", genMsg(ecnBillNo, errorMsg)));
        } else {
            //对提交成功的单据执行审核
            if(submitSuccessPkList != null && !submitSuccessPkList.isEmpty()) {
                // Only the primary keys that submitted successfully are audited.
                operationResult = OperationServiceHelper.executeOperate("audit", entityNumber,
                        submitSuccessPkList.toArray(), getOperateOption());
                errorMsg = PlatformUtils.getErrorMsg(operationResult);
                if (!StringUtils.isEmpty(errorMsg)) {
                    //审核失败，删除提交成功的数据
                    try(TXHandle h = TX.requiresNew()) {
                        DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", submitSuccessPkList)});
                    }
                    throw new KDBizException(new ErrorCode("submitAndAuditData", genMsg(ecnBillNo, errorMsg)));
                }
            }
        }
    }

    /**
     * 生成错误提示信息
     * @param ecnBillNo
     * @param msg
     * @return
     */
    public String genMsg(String ecnBillNo, String msg) {
        // The bill number and message are put into a localized template; for example, "ECN001" and
        // "x" give "工程变更单[ECN001]:x".
        return String.format(ResManager.loadKDString("工程变更单[%1$s]:%2$s", "AbstractECNUpdateService_1", "mmc-pdm-business", new Object[0]), ecnBillNo, msg);
    }
}
