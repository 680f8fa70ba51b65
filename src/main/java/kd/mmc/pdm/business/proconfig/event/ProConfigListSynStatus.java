/*
 * Pushes a status change from sales order audit, unaudit and bizvalid events onto the product
 * configurations those orders reference. handleEvent turns the event's business keys into numeric
 * order ids and reads the configuration code on each order entry. It then loads every
 * pdm_productconfigure whose masterconfigcode is among those codes, sets status, and saves them
 * back. Audit and bizvalid set status C. Unaudit sets status A only when the BOM id on the
 * configuration's first tree row is not found in pdm_mftbom. Every return path hands back the
 * event's business keys unchanged.
 */
package kd.mmc.pdm.business.proconfig.event;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.log4j.Logger;

/**
 * 销售订单审核/反审核/生效，同步产品配置状态
 */
public class ProConfigListSynStatus implements IEventServicePlugin {
    private static final Logger logger = Logger.getLogger(ProConfigListSynStatus.class);
    @Override
    public Object handleEvent(KDBizEvent bizEvent) {
        // The cast assumes each delivered event is an EntityEvent; any other KDBizEvent subtype
        // throws ClassCastException here.
        EntityEvent entityEvent = (EntityEvent)bizEvent;
        String entityNumber = entityEvent.getEntityNumber();
        List<String> businessKeys = entityEvent.getBusinesskeys();
        // Both names stay empty unless the entity is one of the two sales order types, where they
        // combine into the query field billentry.configuredcode.
        String entryFiled = "";
        String configCodeField = "";
        if("audit".equals(entityEvent.getOperation())
                || "unaudit".equals(entityEvent.getOperation())
                || "bizvalid".equals(entityEvent.getOperation())){
            // 销售订单审核/反审核事件
            if("sm_salorder".equals(entityNumber) || "sm_xssalorder".equals(entityNumber)){
                entryFiled = "billentry";
                configCodeField = "configuredcode";
            }

        }else{
            // Any other operation ends handling before any query or save.
            return businessKeys;
        }
        logger.info("form_id："+ entityEvent.getOperation());
        List<Long> salorderPkList =  new ArrayList<>();
        businessKeys.stream().forEach(pkValueStr->{
            // Only non-empty, all-digit keys become ids: "123" is kept, while "12a" or "-5" is
            // skipped. The pattern alone would also accept an empty string, hence the emptiness
            // check.
            if(StringUtils.isNotEmpty(pkValueStr) && Pattern.matches("^[0-9]*$", pkValueStr)){
                salorderPkList.add(Long.parseLong(pkValueStr));
            }
        });
        // 获取销售订单上配置内码
        DynamicObjectCollection entryDOC = QueryServiceHelper.query(entityNumber,
                "id,"+entryFiled+"."+configCodeField,
                new QFilter[]{new QFilter("id","in",salorderPkList)});
        // 由分录标识和字段名组成
        String finalEntryFiled = entryFiled+"."+configCodeField;
        // 配置内码集合
        List<Long> confCodeList = new ArrayList<>(8);
        // The query result is flat, one row per order entry, so the dotted name
        // billentry.configuredcode is looked up as a column key; if it is absent, every row is
        // skipped.
        DataEntityPropertyCollection properties = entryDOC.getDynamicObjectType().getProperties();
        entryDOC.stream().forEach(entryDO->{
            // 判断字段是否存在
            if(properties.containsKey(finalEntryFiled)){
                long configCodePk = entryDO.getLong(finalEntryFiled);
                // Zero marks an entry with no configuration code. Repeated codes from several
                // entries are all added and simply repeat inside the IN filter.
                if(configCodePk > 0){
                    confCodeList.add(configCodePk);
                }
            }
        });
        // With no configuration codes there is nothing to load, so the method returns before the
        // load and save.
        if(confCodeList.isEmpty()){
            return businessKeys;
        }
        // 查询对应的产品配置
        DynamicObject[] proConfigures = BusinessDataServiceHelper.load("pdm_productconfigure",
                getProConfigureProp(),
                new QFilter[]{new QFilter("masterconfigcode","in",confCodeList)});
        // 更新产品配置状态
        if(proConfigures != null){
            for (int i = 0; i < proConfigures.length; i++) {
                DynamicObject proConfigure = proConfigures[i];
                if("audit".equals(entityEvent.getOperation())
                        || "bizvalid".equals(entityEvent.getOperation())) {
                    // 审核/生效销售订单，更新产品配置状态
                    proConfigure.set("status","C");
                }else if("unaudit".equals(entityEvent.getOperation())){
                    DynamicObjectCollection treeRows = proConfigure.getDynamicObjectCollection("treeentryentity");
                    // Only the first tree row's bomid is used; with no tree rows, 0 is passed to
                    // the existence check.
                    long saleOrderBomId = treeRows.isEmpty() ? 0L : treeRows.get(0).getLong("bomid");
                    // If the BOM still exists, the configuration keeps its current status.
                    if(!QueryServiceHelper.exists("pdm_mftbom",saleOrderBomId)){
                        // 反审核销售订单且对应BOM不存在时，更新产品配置状态
                        proConfigure.set("status","A");
                    }
                }
            }
        }
        if(proConfigures != null && proConfigures.length != 0){
            // Saves every loaded configuration, including unaudit ones whose status was left as it
            // was.
            SaveServiceHelper.update(proConfigures);
        }

        return businessKeys;
    }

    /**
     * 获取查询的产品配置字段
     * @return
     */
    private String getProConfigureProp(){
        // status is the field that gets set, and treeentryentity.bomid feeds the unaudit BOM
        // check.
        StringBuilder propBuilder = new StringBuilder();
        propBuilder.append("id,");
        propBuilder.append("masterconfigcode,");
        propBuilder.append("status,");
        propBuilder.append("treeentryentity.id,");
        propBuilder.append("treeentryentity.bomid");
        return propBuilder.toString();
    }
}
