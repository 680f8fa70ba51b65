/*
 * Writes estimate-ended records: addEsEndRecord takes change-bill entry IDs and queries the
 * matching pdm_ecobom rows whose entry estimate status is "C". For each row it finds the
 * pdm_bom_eco bill whose pentry references that row, builds one pdm_ecnesendrecord, and saves all
 * records in a single batch. It returns without writing anything when the input is empty, when the
 * "ECNEsEndAddRecord" parameter is false, or when either query finds nothing. A save error is
 * raised as a KDBizException.
 */
package kd.mmc.pdm.business.ecoplatform.ext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class EcoEstimateStatusUpdateUtils {
    /**
     * 新增评估状态为已结束的记录
     * @param esEndOldRefList BOM变更单分录ID集合
     */
    public static void addEsEndRecord(Set<Long> esEndOldRefList) {

        // Empty or null input returns before any query is made.
        if (esEndOldRefList == null || esEndOldRefList.isEmpty()) {
            return;

        } else if (!PdmParamSetHelper.getBooleanParamValue("ECNEsEndAddRecord")) {
            // The feature is switched by a boolean parameter; when it is false, no records are
            // written.
            return;

        }

        // The query returns one row per matching entry, so a bill with several status "C" entries
        // gives several rows with the same id; the aliases let later code read the entry and
        // parent material numbers by short names.
        String selectFields = "id," +
                "entry.estimatestatus estimatestatus," +
                "entry.acttime acttime," +
                "entry.entrymaterialid.number materialnumber," +
                "materialid.number parentmaterialnumber ";
        QFilter filter = new QFilter("entry.id", "in", esEndOldRefList);
        // Only entries whose estimate status is "C" are kept; IDs in the input set whose entries
        // have another status drop out here.
        filter.and(new QFilter("entry.estimatestatus", "=", "C"));

        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObjectCollection ecoBomColl = QueryServiceHelper.query("pdm_ecobom", selectFields, qFilters);
        if(ecoBomColl == null || ecoBomColl.isEmpty()) {
            return;
        }
        //BOM变更单ID集合
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        // The HashSet collapses the repeated bill ids that come from multi-entry rows before they
        // are used as the next filter.
        for(int i = 0; i < ecoBomColl.size(); i++) {
            DynamicObject ecoBom = ecoBomColl.get(i);
            ecoBomIdSet.add(ecoBom.getLong("id"));
        }
        if(ecoBomIdSet.isEmpty()) {
            return;
        }
        selectFields = "id,billno,pentry.ecobomid ecobomid";
        filter = new QFilter("pentry.ecobomid", "in", ecoBomIdSet);
        qFilters = new QFilter[]{filter};
        // The second query links each BOM change bill to its engineering change bill through the
        // pentry.ecobomid reference.
        DynamicObjectCollection ecoColl = QueryServiceHelper.query("pdm_bom_eco", selectFields, qFilters);
        if(ecoColl == null || ecoColl.isEmpty()) {
            return;
        }
        // The user and time are read once, so every record in the batch gets the same creator and
        // create time.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        List<DynamicObject> addList = new ArrayList<>(ecoBomColl.size());

        //找到所属变更单，并构造对象
        for(int i = 0; i < ecoBomColl.size(); i++) {
            DynamicObject ecoBom = ecoBomColl.get(i);
            Long ecoBomId = ecoBom.getLong("id");
            DynamicObject eco = null;
            // A linear search takes the first change bill that references this row's id; rows with
            // no match are skipped and produce no record.
            for(int j = 0; j < ecoColl.size(); j++) {
                if(ecoBomId.equals(ecoColl.get(j).getLong("ecobomid"))) {
                    eco = ecoColl.get(j);
                    break;
                }
            }
            if(eco != null) {
                DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject("pdm_ecnesendrecord");
                recordBill.set("billno", eco.getString("billno"));
                // New records start with bill status "A" and deal status "A"; the other values are
                // copied from the query rows.
                recordBill.set("billstatus", "A");
                recordBill.set("creator", Long.valueOf(currentUserId));
                recordBill.set("createtime", date);
                recordBill.set("parentmaterialnumber", ecoBom.getString("parentmaterialnumber"));
                recordBill.set("materialnumber", ecoBom.getString("materialnumber"));
                recordBill.set("acttime", ecoBom.getDate("acttime"));
                recordBill.set("estimatestatus", ecoBom.getString("estimatestatus"));
                recordBill.set("dealstatus", "A");
                addList.add(recordBill);
            }
        }

        if(!addList.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            // Warnings and interactive prompts are skipped and strict validation is on, so the
            // save runs without user input.
            operateOption.setVariableValue("ignorewarn", String.valueOf(true));
            operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            operateOption.setVariableValue("strictvalidation", String.valueOf(true));

            OperationResult operationResult = SaveServiceHelper.saveOperate("pdm_ecnesendrecord", addList.toArray(new DynamicObject[addList.size()]), operateOption);

            // Any non-empty error text from the save result aborts with a localized KDBizException
            // that wraps that text.
            String errorMsg = PlatformUtils.getErrorMsg(operationResult);
            if(errorMsg != null && !"".equals(errorMsg)) {
                throw new KDBizException(new ErrorCode("addEsEndRecord", String.format(ResManager.loadKDString("生成工程变更单评估状态记录时发生错误：%1$s。","EcoEstimateStatusUpdateUtils_01", "mmc-pdm-business", new Object[0]), errorMsg)), new Object[0]);
            }
        }
    }
}
