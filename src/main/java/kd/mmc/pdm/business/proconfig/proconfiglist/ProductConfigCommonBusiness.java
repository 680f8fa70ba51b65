/*
 * Expands product configuration lists into BOM tree rows and caches the results.
 * Configuration-list rows go to initProConfigData, which collects list ids and groups header
 * materials by creating org. The ids drive the feature-definition and feature-value queries.
 * getProComfigFeature groups the value rows by list id, and getSelectedFeatureVal regroups them by
 * feature definition, while the org-to-material map drives getCofigPlan. matchEntryRetVal turns
 * each BOM tree row into a JSON node with the fields named by getRetField, rescaling quantities to
 * the material's base unit through getConvertrate. Batch settings come from PDM parameters, and
 * cacheRedisValue stores each configuration's JSON in a distributed cache under a key built from
 * the request parameters.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.mmc.business.query.helper.MmcCommonHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.mftbom.bomsearch.BomUnitConvertBusiness;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class ProductConfigCommonBusiness {
    private static final Log logger = LogFactory.getLog(ProductConfigCommonBusiness.class);
    /**
     * Database route for the raw SQL feature queries that getFeatureDataSet and
     * getFeatureValueDataSet build with SqlBuilder.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
    /** 批量展开 - 队列名称 */
    public static final String PARAM_CONSUMERQUEUE = "configBomExpand_ConsumerQueue";
    /** 批量展开 - 是否批量计算参数配置 */
    public static final String PARAM_ISBATCHCOMPUTE = "configBomExpand_IsBatchCompute";
    /** 批量展开 -单次计算配置单数 */
    public static final String PARAM_ONEBATCHCOUNT = "configBomExpand_OneBatchCount";
    /** 批量展开 -redis缓存路由 */
    public static final String PARAM_REDISPATH = "configBomExpand_RedisPath";
    /** 批量展开 -redis有效时长 */
    public static final String PARAM_REDISTIMELONG = "configBomExpand_RedisTimeOutLong";
    
    /**
     * 获取配置单特征值
     * @param dataSet
     * @return
     */
    public Map<Long,List<Map<String,Object>>> getProComfigFeature(DataSet dataSet){
        // Column names are read once from the row metadata, and each row's values are copied under
        // these names, so every column the query selects except id becomes a key in the entry
        // maps.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Map<Long,List<Map<String,Object>>> retMap = new HashMap<Long,List<Map<String,Object>>>(16);
        try{
            // Rows that share a list id append to the same list, so each key maps to all feature
            // values of one configuration list, in dataset order.
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                long id = row.getLong("id");
                List<Map<String, Object>> entryList = retMap.get(id);
                if(entryList==null){
                    entryList = new ArrayList<Map<String,Object>>(10);
                }
                Map<String,Object> entryMap = new HashMap<String,Object>(10);
                for(int i=0;i<fieldNames.length;i++){
                    String fieldName = fieldNames[i];
                    // Known column names are rewritten to their lowercase spelling so map keys
                    // such as featuredefno, which getSelectedFeatureVal reads, do not depend on
                    // the case the dataset reports; other names pass through unchanged.
                    if(fieldName.equalsIgnoreCase("featuredefno")){
                        fieldName = "featuredefno";
                    }else if(fieldName.equalsIgnoreCase("id")){
                        fieldName = "id";
                    }else if(fieldName.equalsIgnoreCase("featuredefnum")){
                        fieldName = "featuredefnum";
                    }else if(fieldName.equalsIgnoreCase("entryvalue")){
                        fieldName = "entryvalue";
                    }else if(fieldName.equalsIgnoreCase("entryvaluename")){
                        fieldName = "entryvaluename";
                    }
                    // The id is already the map key, so it is left out of each entry.
                    if(!"id".equalsIgnoreCase(fieldName)){
                        entryMap.put(fieldName, row.get(fieldName));
                    }
                }
                entryList.add(entryMap);
                // The put runs on every row because a newly created list is not yet in the map.
                retMap.put(id, entryList);
            }
        }catch(Exception e){
            // Errors are logged and rethrown. The finally block closes the dataset on both paths,
            // so the caller cannot read it again afterwards.
            logger.error(e);
            throw e;
        }finally{
            dataSet.close();
        }
        return retMap;
    }
    
    /**
     * 创建所有层结构的数据
     * @param treeEntryDataSet
     * @param proConfigRow
     * @param featureMatAttrMap
     * @param purchaseExpand
     * @param proMatId
     * @param num
     * @param matIdSet
     * @param unitSet
     * @return
     */
    public JSONArray createEntryRetVal(DataSet treeEntryDataSet,Row proConfigRow,Map<String,String> featureMatAttrMap,boolean purchaseExpand,long proMatId,BigDecimal num,Set<Long> matIdSet,Set<Long> unitSet){
        //返回字段集合，取前台VO定义的字段
        return matchEntryRetVal(treeEntryDataSet,proConfigRow,featureMatAttrMap, proMatId,num,matIdSet,unitSet);
    }
    
    /**
     * 构建前台展开VO对应的字段值，构建树形结构
     * @param treeEntryDataSet
     * @param proConfigRow
     * @param featureMatAttrMap
     * @param prodMatId
     * @param num
     * @param matIdSet
     * @param unitSet
     * @return
     */
    public JSONArray matchEntryRetVal(DataSet treeEntryDataSet,Row proConfigRow,Map<String,String> featureMatAttrMap,long prodMatId,BigDecimal num,Set<Long> matIdSet,Set<Long> unitSet){
        // Every name in this list is fetched from each tree row, so the tree dataset is expected
        // to carry all of these columns.
        List<String> fieldList = getRetField();
        JSONArray treeArray = new JSONArray();
        // Only audited, enabled materials are returned, so an entry material that is not found
        // here gets a baseUnit of 0 and keeps its own unit and quantities.
        Map<Long,Map<String,Object>> matMap = this.getFeatureTypeMaterial(matIdSet);
        BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
        // Material-level unit rules that BomUnitConvertBusiness fills as it converts, shared
        // across all rows of this call.
        Map<String, DynamicObject> unitMap = new HashMap<String, DynamicObject>(matIdSet.size());
        // 计算全局一层换算率
        Map<String, DynamicObject> allCommonUnitMap = unitConvertImp.getAllCommonConvertRule(unitSet);
        // Passed as true to getConvertrate only until the first conversion in this call; every
        // later row sees false.
        boolean isFirstLoad = true;//判断是否第一次加载某一物料的计量单位
        // A product material id of 0 or -1 means none was given, so the configuration list's
        // header material is used instead.
        if(prodMatId==0 || prodMatId==-1){
            prodMatId = proConfigRow.getLong("materielno");
        }
        int fieldSize = fieldList.size();
        while(treeEntryDataSet.hasNext()){
            Row row = treeEntryDataSet.next();
            String configproperties = row.getString("configproperties");
            String entrytype = row.getString("entrytype");
            String createorg = row.getString("createorg");
            long entryMatLongId = row.getLong("entrymaterial_id");
            Map<String,Object> matObj = matMap.get(entryMatLongId);
            long baseUnit = 0l;
            // Base-unit conversion applies only to entry type B rows whose material was found. For
            // every other row baseUnit stays 0, and the unit branches below fall through to
            // copying raw values.
            if(matObj!=null && "B".equals(entrytype)){
                baseUnit = (matObj.get("baseunit")==null)?0L:Long.parseLong(matObj.get("baseunit").toString());
            }
            JSONObject treeEntryObj = new JSONObject();
            for(int i=0;i<fieldSize;i++){
                String fieldName = fieldList.get(i);
                Object valObj = row.get(fieldName);
                // These key fields are stored as long, with null becoming 0. A value that is not
                // numeric makes Long.parseLong throw NumberFormatException.
                if("pid".equals(fieldName) || "id".equals(fieldName)||"routeId".equals(fieldName)){
                    treeEntryObj.put(fieldName, (valObj==null)?0L:Long.parseLong(valObj.toString()));
                }
                //---计量单位开始---
                //计算子件数量
                else if("entryunitqty".equals(fieldName)){
                    // The demand quantity is derived for every row. For rows that are converted,
                    // it is then multiplied by the rate from the row's unit to the base unit.
                    BigDecimal entryunitqty = calculateNumerator(row, num);
                    if("B".equals(entrytype) && baseUnit!=0){
                        BigDecimal convertrate = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet, unitSet);
                        isFirstLoad = false;
                        entryunitqty = MMCUtils.multiply(entryunitqty, convertrate);
                    }
                    treeEntryObj.put(fieldName,entryunitqty);
                }else if("entryunit".equals(fieldName) && "B".equals(entrytype) && baseUnit!=0){
                    treeEntryObj.put(fieldName,baseUnit);
                }else if("convertrate".equals(fieldName) && "B".equals(entrytype) && baseUnit!=0){
                    BigDecimal convertrate = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet, unitSet);
                    isFirstLoad = false;
                    treeEntryObj.put(fieldName,convertrate);
                }else if("entryqty".equals(fieldName) && "B".equals(entrytype) && baseUnit!=0){
                    BigDecimal convertrate = getConvertrate(unitConvertImp, row, baseUnit, unitMap, allCommonUnitMap, isFirstLoad,matIdSet, unitSet);
                    isFirstLoad = false;
                    // Standard usage is rescaled with the same rate. The cast assumes that the
                    // entryqty column holds a BigDecimal.
                    BigDecimal entryQty = (BigDecimal)row.get(fieldName);
                    entryQty = MMCUtils.multiply(entryQty, convertrate);
                    treeEntryObj.put(fieldName,entryQty);
                }
                //---计量单位结束---
                else{
                    treeEntryObj.put(fieldName,row.get(fieldName));
                }
            }
            String entryMatId = row.getString("entrymaterial_id");
            // Feature material attributes are keyed as createorg-material id; for example, org 7
            // and material 100 give "7-100". For type B rows only, the value overwrites the raw
            // entrymaterialattr copied above.
            String keyStr = createorg+"-"+entryMatId;
            String entryFeatureMatAttr = featureMatAttrMap.get(keyStr);
            if("B".equals(entrytype)){
                treeEntryObj.put("entrymaterialattr", entryFeatureMatAttr);
            }
            // A configuration property of 2 or 3 ties the row to the list's master config code;
            // every other value, including null, gets 0.
            if(("2".equals(configproperties) || "3".equals(configproperties))){
                treeEntryObj.put("configcode", proConfigRow.getLong("masterconfigcode"));
            }else{
                treeEntryObj.put("configcode", 0L);
            }
            //构建树形结构
            treeEntryObj.put("configlistid", proConfigRow.getLong("id"));
            // Each node is stamped with its owning list, the production org, the resolved product
            // material and the demand quantity, which pid and id alone do not carry.
            treeEntryObj.put("prodorgid", proConfigRow.getLong("prodorgid"));
            treeEntryObj.put("prodMatId", prodMatId);
            treeEntryObj.put("num", num);
            treeArray.add(treeEntryObj);
        }
        return treeArray;
    }
    
    /**
     * Returns 1 when the row's unit already equals the base unit. Otherwise it tries three rules
     * in order: the global rule keyed entryunit-baseunit, the material rule keyed
     * material-entryunit, and the reverse global rule keyed baseunit-entryunit, which it flags as
     * backward for convert. For entryunit 5, base unit 9 and material 100, the keys tried are
     * "5-9", "100-5" and "9-5".
     */
    public BigDecimal getConvertrate(BomUnitConvertBusiness bomUnitConvertBusiness,Row row,long baseUnit,Map<String, DynamicObject> unitMap,Map<String, DynamicObject> allCommonUnitMap,boolean isFirstLoad,Set<Long> allMatIdset,Set<Long> unitSet){
        long entryMatId = row.getLong("entrymaterial_id");
        long entryunit = row.getLong("entryunit");
        BigDecimal newConvertrate = BigDecimal.ONE;
        DynamicObject unitObj = null;
        if(baseUnit!=entryunit){
            boolean isBackWard = false;
            //全局多计量单位换算
            unitObj = allCommonUnitMap.get(entryunit+"-"+baseUnit);
            if(unitObj==null){
                //物料级多计量单位换算
                unitObj = bomUnitConvertBusiness.getMultiTypeUnit(entryMatId+"-"+entryunit,isFirstLoad,unitMap,allMatIdset,unitSet);
                isFirstLoad = false;
            }
            if(unitObj==null){
                isBackWard = true;
                //查询反向的全局多计量单位换算
                unitObj = allCommonUnitMap.get(baseUnit+"-"+entryunit);
            }
            newConvertrate = bomUnitConvertBusiness.convert(unitObj,newConvertrate,isBackWard);
        }
        return newConvertrate;
    }
    
    /**
     * 获取物料特征值
     * @param matIdSet
     * @return
     */
    public Map<Long,Map<String,Object>> getFeatureTypeMaterial(Set<Long> matIdSet){
        // An empty id set returns an empty map without running any query.
        if(matIdSet.isEmpty()){
            return new HashMap<>(1);
        }
        Map<Long,Map<String,Object>> retMatMap = new HashMap<Long,Map<String,Object>>(matIdSet.size());
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter useQFilter = new QFilter("enable", "=", "1");
        // Only materials with status C and enable 1 are returned, each with its number and base
        // unit.
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "bd_material", "id,number,baseunit", new QFilter[]{filter.and(statusQFilter).and(useQFilter)}, null);
        try{
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String,Object> matMap = new HashMap<String,Object>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                retMatMap.put(matId, matMap);
            }
        }finally{
            if(dataSet!=null){
                dataSet.close();
            }
        }
        return retMatMap;
    }
    
    /**
     * 计算单子需求数量
     */
    private BigDecimal calculateNumerator(Row row,BigDecimal demandCount){
        String parentfxd = row.getString("parentfxd");
        BigDecimal entryqtydenominator = row.getBigDecimal("entryqtydenominator");
        String entryqtytype = row.getString("entryqtytype");
        BigDecimal commonused = row.getBigDecimal("entryqty");
        BigDecimal oneNumberator = null;
        // A parentfxd of "1" or an entryqtytype of "B" makes the result ignore demandCount, giving
        // entryqty times entryqtydenominator. Otherwise demandCount also enters through
        // MMCUtils.multiplyAndDivide.
        if("1".equals(parentfxd) || "B".equals(entryqtytype)){
            oneNumberator=MMCUtils.multiply(commonused, entryqtydenominator);
        }else{
            //子件数量/父件数量*父件需求数量
            oneNumberator=MMCUtils.multiplyAndDivide(commonused, entryqtydenominator, demandCount);
        }
        return oneNumberator;
    }
    
    /**
     * 获取整理之后的特征值
     * @param proConfigListRow
     * @param featureValMap
     * @return
     */
    public Map<String,List<Map<String,Object>>> getSelectedFeatureVal(Row proConfigListRow,Map<Long,List<Map<String,Object>>> featureValMap){
        // Groups one configuration list's feature values by the string form of their feature
        // definition id; entries without a featuredefno are skipped.
        Map<String,List<Map<String,Object>>> newFeatureDefAndValueColls = new HashMap<String, List<Map<String,Object>>>();
        // A null or empty input map, or no values for this list id, gives an empty map.
        if(featureValMap==null || featureValMap.isEmpty()){
            return newFeatureDefAndValueColls;
        }
        long proConfigListId = proConfigListRow.getLong("id");
        List<Map<String, Object>> featureValList = featureValMap.get(proConfigListId);
        if(featureValList==null || featureValList.isEmpty()){
            return newFeatureDefAndValueColls;
        }
        int size = featureValList.size();
        for(int i=0;i<size;i++){
            Map<String, Object> entryMap = featureValList.get(i);
            Object featureObj = entryMap.get("featuredefno");
            if(featureObj==null){
                continue;
            }
            String featureDefId = featureObj.toString();
            // Each definition is collected only once, and getTheSameFeatureValOfFeatureDef then
            // scans the whole list for it, so the cost grows with the square of the list size.
            // Values inside a group keep their input order.
            if(!newFeatureDefAndValueColls.containsKey(featureDefId)){
                List<Map<String,Object>> col = getTheSameFeatureValOfFeatureDef(featureValList,featureDefId);
                newFeatureDefAndValueColls.put(featureDefId, col);
            }
        }
        return newFeatureDefAndValueColls;
    }
    
    /**
     * 取出特征定义一样的特征值
     * @param featureValList
     * @param id
     * @return
     */
    public List<Map<String,Object>> getTheSameFeatureValOfFeatureDef(List<Map<String, Object>> featureValList,String id) {
        // Matching uses the string form of featuredefno, so a Long id and its decimal string
        // compare as equal.
        List<Map<String, Object>> featureValMap = new ArrayList<Map<String,Object>>(10);
        int size = featureValList.size();
        for(int i=0;i<size;i++){
            Map<String,Object> entryMap = featureValList.get(i);
            Object featureObj = entryMap.get("featuredefno");
            if(featureObj==null){
                continue;
            }
            String featureDefId = featureObj.toString();
            if(featureDefId!=null && featureDefId.equals(id)){
                featureValMap.add(entryMap);
            }
        }
        return featureValMap;
    }
    
    /**
     * 获取配置单特征定义查询字段，以逗号隔开
     * @return
     */
    public String getFeatureFields(){
        // ORM field list for a list's feature definitions; the aliases expose featureid and
        // itemselector as flat column names, the same as the SQL in getFeatureDataSet.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",entryentity.featureid as featureid");
        sb.append(",entryentity.itemselector as itemselector");
        return sb.toString();
    }
    
    /**
     * 获取配置单特征值查询字段，以逗号隔开
     * @return
     */
    public String getFeatureValFields(){
        // These aliases are the names that getProComfigFeature normalises and
        // getSelectedFeatureVal reads, so featuredefno must keep this alias for grouping to work.
        StringBuilder sb = new StringBuilder("id");
        sb.append(",featuretreeentryentity.featuredefno.id as featuredefno");
        sb.append(",featuretreeentryentity.featuredefno.number as featuredefnum");
        sb.append(",featuretreeentryentity.entryvalue as entryvalue");
        sb.append(",featuretreeentryentity.entryvaluename as entryvaluename");
        return sb.toString();
    }
    
    /**
     * 获取展开结果要返回给前端的字段
     * @return
     */
    public List<String> getRetField(){
        // matchEntryRetVal reads each of these names from every tree row and writes it into the
        // JSON node. pid, id, routeId, entryunitqty, entryunit, convertrate and entryqty get
        // special handling there.
        List<String> fieldList = new ArrayList<String>(64);
        fieldList.add("pid");
        fieldList.add("id");
        fieldList.add("createorg");
        fieldList.add("pmaterial");
        fieldList.add("pmaterialmftinfo");
        fieldList.add("pversion");
        fieldList.add("superbomid");
        fieldList.add("number");
        fieldList.add("entryseq");
        fieldList.add("entrytype");
        fieldList.add("superbomentryid");
        fieldList.add("entrymaterial");
        fieldList.add("entrymaterial_id");
        fieldList.add("entryversion");
        fieldList.add("entrymaterialattr");
        fieldList.add("entryunit");
        fieldList.add("entryqtytype");
        fieldList.add("entryauxproperty");
        fieldList.add("entryvaliddate");
        fieldList.add("entryinvaliddate");
        fieldList.add("entryscraprate");//子件损耗率
        fieldList.add("entryfixscrap");//子件固定损耗
        fieldList.add("entryqtynumerator");//子件子件数量分子
        fieldList.add("entryqtydenominator");//子件子件数量分母
        fieldList.add("entryunitqty");//子项标准用量
        fieldList.add("parentqty");//父项标准用量
        fieldList.add("entryqty");//标准用量
        fieldList.add("convertrate");
        fieldList.add("entryisjumplevel");
        fieldList.add("issolid");
        fieldList.add("workentryqty");
        fieldList.add("workcenter");
        fieldList.add("workstation");
        fieldList.add("routeId");
        fieldList.add("isauxbom");
        fieldList.add("entryisreplace");
        fieldList.add("entryreplaceplan");
        fieldList.add("entryisreplaceplanmm");
        fieldList.add("entryreplacegroup");
        fieldList.add("reppriority");
        return fieldList;
    }
    
    /**
     * 初始化配置单数据
     * @param proConfigListDataSet
     * @param idSet
     * @param materialMap 
     */
    public void initProConfigData(DataSet proConfigListDataSet,Set<Long> idSet, Map<Long, Set<Long>> materialMap){
        // Adds every list id to idSet and groups header materials by creating org in materialMap,
        // merging with whatever the caller's maps already hold; because both hold sets, duplicate
        // ids collapse.
        while(proConfigListDataSet.hasNext()){
            Row row = proConfigListDataSet.next();
            Long id = row.getLong("id");
            idSet.add(id);
            long headMaterialId = row.getLong("materielno");
            long createOrgId = row.getLong("createorg");
            Set<Long> materialIdSet = materialMap.get(createOrgId);
            if(materialIdSet==null){
                materialIdSet = new HashSet<Long>(16);
            }
            materialIdSet.add(headMaterialId);
            materialMap.put(createOrgId, materialIdSet);
        }
        // Closes the dataset after the loop, so it cannot be iterated again.
        proConfigListDataSet.close();
    }
    
     /**
     * 获取替换组号
     * @param superBom
     * @return 主替代件上的替换组号
     */
    public long getReplaceNo(DataSet superBom){
        // Returns 0 when no dataset is given or it has no rows; otherwise it returns the replaceno
        // of the first row only.
        long retReplaceNo = 0L;
        if(superBom==null){
            return retReplaceNo;
        }
        // Reads from a copy so the caller's dataset is not consumed and can still be iterated.
        DataSet bomSet = superBom.copy();
        try{
            if(bomSet.hasNext()){
                Row row = bomSet.next();
                retReplaceNo = row.getLong("replaceno");
            }
        }finally{
            if (bomSet != null) {
                bomSet.close();
            }
        }
        return retReplaceNo;
    }
    
    public DataSet getSuperBom(String orgIdStr,String bomIdStr,long matId,Row proConfigRow,String bomVer,Set<Long> bomTypeSet,BigDecimal num,long replaceNo){
        long headMaterialId = proConfigRow.getLong("materielno");
        // A matId of -1 selects the configuration list's header material.
        if(matId==-1L){
            matId = headMaterialId;
        }
        long orgId = -1;
        // A null or empty org id leaves -1 for the base data filter. A null, empty or "0" BOM id
        // leaves -1, which means no specific BOM.
        if(orgIdStr!=null && !"".equals(orgIdStr)){
            orgId = Long.parseLong(orgIdStr);
        }
        long bomId=-1;
        if(bomIdStr!=null && !"".equals(bomIdStr) && !"0".equals(bomIdStr)){
            bomId = Long.parseLong(bomIdStr);
        }
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter material = new QFilter("materialid", "=", matId);
        QFilter superBomIds = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId);
        QFilter auxPropFilter = new QFilter("auxproperty", "=", 0L);
        QFilter configCeode = new QFilter("configuredcode", "=", 0L);
        QFilter bomTypeFilter = new QFilter("type", "in", bomTypeSet);
        QFilter[] superBomFilter = {material,superBomIds,status,enable,auxPropFilter,bomTypeFilter,configCeode};
        //如果传入了bomID则根据bomID查询
        if(bomId!=-1L){
            // A specific BOM id replaces the whole filter array. In that case the status, enable,
            // material, org, type, aux property and config code conditions are all dropped.
            QFilter bomIdFilter = new QFilter("id", "=", bomId);
            superBomFilter = new QFilter[]{bomIdFilter};
        }
        // Results are sorted by id, and ParseFeatureListToMatListBusiness chooses the selected
        // columns from num.
        DataSet superBomSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_mftbom", ParseFeatureListToMatListBusiness.getPropertiesWithQuerySuperBom(num), superBomFilter, "id");
        return superBomSet;
    }
    
    private DynamicObject getMaterial(long matId) {
        return QueryServiceHelper.queryOne("bd_material", "id,isenablematerialversion", new QFilter[] { new QFilter("id", "=", Long.valueOf(matId)) });
    }
    
    /**
     * Joins material and org with an underscore; for example, material 100 and org 7 give "100_7".
     * getCofigPlan uses this as its map key.
     */
    public static String getKeyString(long materialId,long createOrgId){
        return materialId + "_" + createOrgId;
    }
    
    /**
     * 获取配置单组织范围内所有物料的产品配置方案(key:物料_组织)
     * @param matId
     * @param materialOrgMap 
     * @return
     */
    public Map<String, Map<String, Object>> getCofigPlan(long matId,Map<Long,Set<Long>> materialOrgMap){
        Map<String, Map<String, Object>> dataMap = new HashMap<String,Map<String, Object>>(16);
        long startTime = System.currentTimeMillis();
        // A null map yields an empty result. Otherwise one query runs per creating org, limited to
        // that org's base data scope and its material ids.
        if(materialOrgMap!=null){
            for(Map.Entry<Long, Set<Long>> entrys:materialOrgMap.entrySet()){
                Set<Long> materialIdSet = entrys.getValue();
                long createOrgId = entrys.getKey().longValue();
                QFilter schemeIds = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", createOrgId);
                QFilter materialnum = new QFilter("materielnum", "in", materialIdSet);
                QFilter status = new QFilter("status", "=", "C");
                QFilter enable = new QFilter("enable", "=", "1");
                String fields = "id,bomexpandconfig,materielnum,configtype";
                DataSet proConfigSchemeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme", fields,
                        new QFilter[]{schemeIds,materialnum,status,enable}, null);
                try{
                    while(proConfigSchemeDataSet.hasNext()){
                        Row row=proConfigSchemeDataSet.next();
                        long materialId = row.getLong("materielnum");
                        long id = row.getLong("id");
                        long bomExpandConfig = row.getLong("bomexpandconfig");
                        String configtype = row.getString("configtype");
                        // When several audited, enabled schemes share a material and org, the last
                        // row read overwrites the earlier ones.
                        String keyString = getKeyString(materialId, createOrgId);
                        Map<String, Object> aMap = new HashMap<>(16);
                        aMap.put("id", id);
                        aMap.put("bomExpandConfig", bomExpandConfig);
                        aMap.put("configtype", configtype);
                        dataMap.put(keyString, aMap);
                    }
                }finally{
                    if(proConfigSchemeDataSet!=null){
                        proConfigSchemeDataSet.close();
                    }
                }
            }
        }
        // The elapsed time covers all per-org queries and is logged at info level.
        long elapsedTime = System.currentTimeMillis()-startTime;
        logger.info("mmc-pdm-queryProconfigschemeData,cost:"+elapsedTime+"ms");
        return dataMap;
    }
    
    /**
     * 获取特征定义数据
     * @param proConfigListIdSet
     * @return
     */
    public DataSet getFeatureDataSet(Set<Long> proConfigListIdSet){
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" fid as ").append("id");
        sb.append(",ffeatureid as featureid");
        sb.append(",fitemselector as itemselector");
        sb.append(" from t_pdm_prodconffeaturedef ");
        sb.append(" where  ");
        // Selects definition rows by configuration list id, aliasing the columns to the same names
        // that getFeatureFields uses.
        sb.appendIn("fid", proConfigListIdSet.toArray());
        return DB.queryDataSet(this.getAlgoxKeyString("getFeatureDataSet"), scmDBRoute, sb);
    }
    
    private String getAlgoxKeyString(String paramString){
        // Tags a query with the class name and a suffix such as _getFeatureDataSet.
        return (ProductConfigCommonBusiness.class.getName() + "_" + paramString);
    }
    
    /**
     * 获取特征值数据
     * @param proConfigListIdSet
     * @return
     */
    public DataSet getFeatureValueDataSet(Set<Long> proConfigListIdSet){
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" a.fid as ").append("id");
        sb.append(",a.ffeaturedefnoid as ").append("featuredefno");
        sb.append(",b.fnumber as ").append("featuredefnum");
        sb.append(",a.fentryvalue as ").append("entryvalue");
        sb.append(",a.fentryvaluename as entryvaluename");
        sb.append(" from t_pdm_prodconffeatureval a ");
        // The inner join drops values that have no matching feature definition row and adds the
        // definition number as featuredefnum. The aliases match getFeatureValFields, so
        // getProComfigFeature can group either result.
        sb.append(" inner join  t_pdm_featuredefinition b on a.ffeaturedefnoid = b.fid ");
        sb.append(" where  ");
        sb.appendIn("a.fid", proConfigListIdSet.toArray());
        return DB.queryDataSet(this.getAlgoxKeyString("getFeatureValueDataSet"), scmDBRoute, sb);
    }
    
    /**
     * 是否批量计算
     * @return
     */
    public boolean getIsBatchCompute() {
        return PdmParamSetHelper.getBooleanParamValue(PARAM_ISBATCHCOMPUTE);
    }
    
    /**
     * 单次可处理配置单数
     * @return
     */
    public int getOneBatchCount() {
        return PdmParamSetHelper.getIntParamValue(PARAM_ONEBATCHCOUNT);
    }
    
    /**
     * 获取消费队列
     * @return
     */
    public String getExpandQueue() {
        return PdmParamSetHelper.getStringParamValue(PARAM_CONSUMERQUEUE);
    }
    
    /**
     * 获取redis路由
     * @return
     */
    public String getRedisPath() {
        String defValue = PdmParamSetHelper.getStringParamValue(PARAM_REDISPATH);
        // An unset or empty parameter falls back to a fixed cache region name.
        if(StringUtils.isEmpty(defValue)) {
            defValue = "mmc-pdm-configbomsearch";
        }
        return defValue;
    }
    
    /**
     * 获取reids缓存时长
     * @return
     */
    public int getRedisTimeOutLong() {
        return PdmParamSetHelper.getIntParamValue(PARAM_REDISTIMELONG);
    }
    
    /**
     * 将数据缓存到redis
     * @param dealJsonData
     * @param paramsJson
     */
    public List<String> cacheRedisValue(JSONObject dealJsonData,JSONObject paramsJson){
        String cacheRedisPath = getRedisPath();
        // Each top-level key of dealJsonData is treated as a configuration id, and its value is
        // read as a JSON object.
        Set<String> configIdStrSet = dealJsonData.keySet();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRedisPath);
        int timeOutLong = getRedisTimeOutLong();
        // Built once, so every configuration in this call shares the same parameter suffix.
        // Building it also adds searchTime to paramsJson if that key is absent.
        String keyString = getParamKeyString(paramsJson);
        List<String> configKeyStringList = new ArrayList<>(configIdStrSet.size());
        for(String configIdStr:configIdStrSet){
            JSONObject jsObj = dealJsonData.getJSONObject(configIdStr);
            // The key is the configuration id, an underscore, then the parameter string. The
            // returned list lets callers fetch each entry later.
            String configKeyString = configIdStr+"_"+keyString;
            setCache(cache,configKeyString,jsObj,timeOutLong);
            configKeyStringList.add(configKeyString);
        }
        return configKeyStringList;
    }
    
    private void setCache(DistributeSessionlessCache cache,String configKeyString,JSONObject jsObj,int timeOutLong){
        // Stored as JSON text with the timeout taken from the PDM parameter.
        cache.put(configKeyString, jsObj.toJSONString(), timeOutLong);
    }
    
    /**
     * 获得参数拼接字符串
     * @param paramsJson
     * @return
     */
    public String getParamKeyString(JSONObject paramsJson){
        // A missing searchTime is set to now and written back into paramsJson, so later keys built
        // from the same object get the same time component.
        Date dateTime = paramsJson.getDate("searchTime");
        if(dateTime ==null){
            dateTime = new Date();
            paramsJson.put("searchTime", dateTime);
        }
        // isNeedProRoute must be present: getBoolean returns a Boolean that is unboxed here, and a
        // null would throw NullPointerException.
        boolean isNeedProRoute = paramsJson.getBoolean("isNeedProRoute");
        String model = paramsJson.getString("model");
        String matIdStr = paramsJson.getString("matId");
        String bomVer = paramsJson.getString("bomVer");
        BigDecimal num = paramsJson.getBigDecimal("num");
        String workCenter = paramsJson.getString("workCenter");
        // purchaseExpand defaults to true and uuid to 0 when their keys are absent.
        boolean purchaseExpand=true;
        if (paramsJson.containsKey("purchaseExpand"))
            purchaseExpand = paramsJson.getBoolean("purchaseExpand");
        Long uuid = 0L;
        if (paramsJson.containsKey("uuid"))
            uuid = paramsJson.getLong("uuid");
        StringBuilder sb = new StringBuilder();
        sb.append(uuid).append('_');
        boolean isBomExpandTime = MmcCommonHelper.IsBomExpandTime();
        if (!isBomExpandTime) {
            // 按天拼接，同一天的请求共用缓存
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sb.append(sdf.format(dateTime));
        } else {
            // Otherwise the millisecond timestamp is used, so only requests with the same
            // searchTime share cache entries.
            sb.append(dateTime.getTime());
        }
        // A null model or num prints as "null", while a null matId, bomVer or workCenter becomes
        // empty. For example, uuid 0, isNeedProRoute true, model A, matId 12, no bomVer, num 1, no
        // workCenter and no purchaseExpand give the key 0_<time>_true_A_12__1__true.
        sb.append('_').append(isNeedProRoute);
        sb.append('_').append(model);
        sb.append('_').append((matIdStr == null) ? "" : matIdStr);
        sb.append('_').append((bomVer == null) ? "" : bomVer);
        sb.append('_').append(num);
        sb.append('_').append((workCenter == null) ? "" : workCenter);
        sb.append('_').append(purchaseExpand);
        return sb.toString();
    }
}
