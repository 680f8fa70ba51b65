/*
 * Converts the JSON result of a product configuration expansion into a DataSet whose columns
 * follow a report's RowMeta. The constructor builds fieldMap, which maps report column names
 * (mostly suffixed with the comparison number) to keys of each tree entry. parseToDataSetFromJson
 * walks the tree entries through that map and also rebuilds firstDataSet, which holds only the
 * rows whose parent is the root node. Call getFirstDataSet after parseToDataSetFromJson on the
 * same instance. setFieldMap swaps the mapping used by later parses.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 产品配置展开返回值转换
 * 
 *
 */
public class BOMReportFromProConfigBusiness {
    /**
     * 日志记录类
     */
    private static final Log logger = LogFactory.getLog(BOMReportFromProConfigBusiness.class);
    
    /**
     * 报表字段与程序字段的映射
     */
    private Map<String, String> fieldMap;
    
    /**
     * 返回数据的第一层
     */
    private DataSet firstDataSet;
    /**
     * 
     * 按比较序列号初始化字段映射
     *
     */
    public BOMReportFromProConfigBusiness( String no) {
        //这是为了处理报表展开时，列的字段对应问题
        initFieldOrm(no);
    }
    
    /**
     * 将展开返回的json转换成DataSet
     * @param rowMeta 报表列元数据
     * @param retObj 展开后的json语句
     * @return 数据
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject retObj, 
            long configCode){
        // Passes throwNotBomError as true, so every failed expansion throws, including the
        // no-usable-BOM case.
        return parseToDataSetFromJson(rowMeta, retObj, configCode, true);
    }
    
    /**
     * 将展开返回的json转换成DataSet
     * @param rowMeta 报表列元数据
     * @param retObj 展开后的json语句
     * @param throwNotBomError 当不存在bom时，是否抛异常
     * @return 数据
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject retObj, 
            long configCode, boolean throwNotBomError){
        Algo algo = Algo.create(this.getClass().getName());
        // The builder is bound to rowMeta, so each appended Object[] must be indexed in the same
        // order as the field names read below.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        
        String[] names = rowMeta.getFieldNames();
      //处理数据不符合标准情况
        JSONArray treeentryentity =  getTreeEntry(retObj, configCode, throwNotBomError);
        // getTreeEntry returns null for a null, failed or empty response, or for a no-usable-BOM
        // failure when throwNotBomError is false. firstDataSet is then reset to an empty DataSet
        // with the same columns, so the result of an earlier parse is not left behind.
        if(treeentryentity == null) {
            //如果没有数据时，就返回默认空值类型
            setFirstDataSet(null, rowMeta); 
            return builder.build();
        }
        
        // The root id is found in its own pass first, so children that come before the root in the
        // array are still matched.
        String firstLevelNodeId= getFirstLevelId(treeentryentity);
        List<Object[]> firstLevelData = new ArrayList<>();
        for(int i=0; i<treeentryentity.size(); i++) {
            JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
            // The root row (pid "0") is left out, so the result holds only its descendants.
            if ("0".equals(treeEntryObj.getString("pid"))){
                //此一级数据不再写入
                continue;
            }
            Object[] objArray = new Object[names.length];
            // level is reset for each row and filled only when the "level" column is handled.
            // randomId columns read it, so "level" has to come before them in rowMeta; otherwise
            // level is empty and the plain id is used.
            String level = "";
            //父节点id，用于组成临时id
            String pid = treeEntryObj.getString("pid");
            for(int k=0; k<names.length; k++) {
                String fieldName = names[k];
                // Columns with no mapping stay null in the row.
                if(fieldMap.get(fieldName) == null) 
                    continue;
                if("level".equals(fieldName)) {
                    //先处理层级问题
                    String levelSeq = treeEntryObj.getString(fieldMap.get(fieldName));
                    // For example, entryseq "1.1.1" becomes "--2".
                    level = getNewLevel(levelSeq);
                    objArray[k] = level;
                }else if(fieldName.startsWith("randomId")){
                    //设置临时id的问题
                    String id = treeEntryObj.getString("id");
                    //层级带"-"的下级数据，临时id由父节点id和id组成
                    if(level.indexOf('-') < 0) {
                        // Rows at depth 1 have no '-' in their level; for example, "1.1" becomes
                        // "1".
                        objArray[k] = id;
                    }else {
                        // Deeper rows join the parent and own ids, for example pid "10" and id
                        // "25" give "10-25".
                        objArray[k] = pid + "-" + id;
                    }
                }else {
                    objArray[k] = treeEntryObj.get(fieldMap.get(fieldName));
                }
            }
            //一级节点的直接下级数据，放入单独的一个DataSet(一级数据已经被排除了，这里就是二层数据）
            if(firstLevelNodeId != null && !"".equals(firstLevelNodeId) && firstLevelNodeId.equals(pid)) {
                firstLevelData.add(objArray);
            }
            
            builder.append(objArray);
        }
        
        //保存第一个DataSet（放在类中）
        setFirstDataSet(firstLevelData, rowMeta);
        return (AbstractDataSet)builder.build();
    }
    
    /**
     * 获取一层的Id号
     * @param treeentryentity
     * @return 一级层次的父项id
     */
    public String getFirstLevelId(JSONArray treeentryentity) {
        // If several entries have pid "0", the last one found wins.
        String firstLevelNodeId = null;
        for(int i=0; i<treeentryentity.size(); i++) {
            JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
            if ("0".equals(treeEntryObj.getString("pid"))){
                //此时记录一级Id值
                firstLevelNodeId = treeEntryObj.getString("id");
            }
        }
        //如果此值记录为null，则说明没有找到一级层次
        return firstLevelNodeId;
    }
    
    /**
     * 利用返回值安全获取树形表头数据
     * @param retObj 返回值结果
     * @return treeentryentity 
     */
    public JSONArray getTreeEntry(JSONObject retObj, long configCode, boolean throwNotBomError) {
      //1、返回值为空
        if(retObj == null) {
            return null;
        }
        //2、整个请求结果失败
        String status = retObj.getString("status");
        if("failed".equals(status)) {
            return null;
        }
        //3、返回数据为空
        JSONObject data = retObj.getJSONObject("data");
        if(data == null || data.isEmpty()) {
            return null;
        }
        //4、配置编码展开返回为空，也认为是取值为空
        JSONObject obj = data.getJSONObject(String.valueOf(configCode));
        if(obj == null) {
            return null;
        }
        //5、配置编码的展开状态
        String configCodeStatus = obj.getString("status");
        //当状态为failed时
        if("failed".equals(configCodeStatus)) {
            String errorMsg = obj.getString("errorMsg");
            if(!throwNotBomError) {
                // This applies only when throwNotBomError is false. A failure whose message
                // contains the localized no-usable-BOM text is treated as empty, and any other
                // failure falls through and throws.
                String msgTig = ResManager.loadKDString("不存在审核且可用的BOM", "BOMReportFromProConfigBusiness_01", "mmc-pdm-business", new Object[0]);
                //没有可用bom时不抛异常，返回空
                if(errorMsg.indexOf(msgTig) >= 0) {
                    return null;
                }
            }
            KDBizException e = new KDBizException(errorMsg);
            // The exception carries the StackTrace array from the response object instead of this
            // method's own frames.
            e.setStackTrace((StackTraceElement[])obj.get("StackTrace"));
            throw e;
        }
        return  obj.getJSONArray("treeentryentity");
    }
    
    /**
     * 获取新层级序号
     * <p><br/>
     * 将层级名称转化成报表可读取的方式 1.1, 变成 1
     * <pre>
     * 1.1.1, 变成   --2
     * 1.1.1.1 变成  ----3
     * </pre>
     * @param levelSeq 原层次号
     * @return 新层次号
     */
    public String getNewLevel(String levelSeq) {
        String retStr = "";
        if(levelSeq == null ||  "".equals(levelSeq)) {
            // A null or empty sequence is returned unchanged.
            return levelSeq;
        }
        // The dot is escaped as a character class because split takes a regex.
        String[] levelSeqArray = levelSeq.split("[.]");
        int length = levelSeqArray.length;
        StringBuilder sb = new StringBuilder();
        if(length > 2) {
          //长度大于2后，每多一层增加"--"
            for(int i=3; i<=length; i++) {
                sb.append("--");
            }
        }
        retStr = sb.append(String.valueOf(length-1)).toString();
        return retStr;
    }
    
    
    /**
     * 初始化字段与程序使用字段对应关系
     */
    public final void initFieldOrm(String no) {
        // Each call makes a new map, so re-initialising drops any mapping set through setFieldMap.
        fieldMap = new HashMap<>(100);
        //总序号和层次都依靠entryseq
        fieldMap.put("level", "entryseq");
        
        fieldMap.put("isauxbom", "isauxbom");// 是否辅助BOM
        // Several report columns share one JSON key: level and bomlevel both read entryseq, and
        // materialId, materialname and productMaterialId all read pmaterial.
        fieldMap.put("bomlevel"+no, "entryseq");// 层次
        fieldMap.put("materialId"+no, "pmaterial");//父项物料id
        fieldMap.put("materialname"+no, "pmaterial");//父项物料名称
        fieldMap.put("bomVer"+no, "pversion");//主表版本号
        fieldMap.put("auxproperty"+no, "pauxproperty");//父辅助属性
        fieldMap.put("entrymaterialId"+no, "entrymaterial_id");//子项物料
        fieldMap.put("entrymaterialname"+no, "entrymaterial_id");//子项物料
        fieldMap.put("entrymaterialattr"+no, "entrymaterialattr");//子项物料特征
        fieldMap.put("entryversion"+no, "entryversion");//子项版本
        fieldMap.put("entryConfigCode"+no, "configcode");//子项配置编码
        fieldMap.put("entryunit"+no, "entryunit");//子项单位
        fieldMap.put("entryqtynumerator"+no, "entryqtynumerator");//子项用量分子
        fieldMap.put("entryqtydenominator"+no, "entryqtydenominator");//子项用量分母
        fieldMap.put("entryunitqty"+no, "entryunitqty");//子项基本用量
        // The common-quantity column shows the child row's entryqty value.
        fieldMap.put("commonused"+no, "entryqty");// 常用用量，取entryqty的值
        
        fieldMap.put("convertrate"+no, "convertrate");//单位换算率
        fieldMap.put("entryqtytype"+no, "entryqtytype");//子项用量类型
        fieldMap.put("entryauxproperty"+no, "entryauxproperty");//子项辅助属性
        // A randomId column only has to be present in the map so it is not skipped; its value is
        // built from "id" and pid in parseToDataSetFromJson.
        fieldMap.put("randomId"+no, "id");//临时id
        fieldMap.put("entry_Id"+no, "superbomentryid");//子项分录id
        fieldMap.put("productMaterialId"+no, "pmaterial");//展开的父项物料id
        fieldMap.put("number"+no, "number");//编码
        
        fieldMap.put("entryinvaliddate"+no, "entryinvaliddate");//分录失效日期
        fieldMap.put("entryvaliddate"+no, "entryvaliddate");//分录生效日期
        fieldMap.put("entrytype"+no, "entrytype");//分录类型
        
        fieldMap.put("pcommonused"+no, "parentqty");//父项用量
        
        fieldMap.put("entryscraprate"+no, "entryscraprate");//损耗率
        fieldMap.put("entryfixscrap"+no, "entryfixscrap");//固定损耗
        fieldMap.put("entryisjumplevel"+no, "entryisjumplevel");//是否跳阶
        fieldMap.put("entryisreplace"+no, "entryisreplace");//是否替代
        fieldMap.put("entryreplaceplan"+no, "entryreplaceplan");//替代方案
        fieldMap.put("entryisreplaceplanmm"+no, "entryisreplaceplanmm");
        fieldMap.put("entryreplacegroup"+no, "entryreplacegroup");//替代组
        fieldMap.put("reppriority"+no, "reppriority");//替代优先级

        fieldMap.put("wbs"+no, "wbs");//WBS
    }
    /**
     * 默认获取的是DataSet的对象，这里还是提供了一个一级数据的DataSet
     * @return 一级节点下级数据的DataSet
     */
    public DataSet getFirstDataSet() {
        return firstDataSet;
    }

    /**
     * 根据对象集合生成DataSet
     * @param dataArray
     */
    public void setFirstDataSet(List<Object[]> dataArray, RowMeta rowMeta) {
        Algo algo = Algo.create(this.getClass().getName());
        // A new builder is made on each call, so firstDataSet is replaced as a whole and never
        // appended to.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        if(dataArray == null || dataArray.isEmpty()) {
            this.firstDataSet = builder.build();
            return; 
        }
        for(int i=0; i<dataArray.size(); i++) {
            Object[] objArray = dataArray.get(i);
            builder.append(objArray);
        }
        this.firstDataSet = builder.build();
    }
    
    /**
     * 设置此函数的作用是为了使用临时的属性映射方案
     * @param fieldMap
     */
    public void setFieldMap(Map<String, String> fieldMap) {
        // The given map is stored by reference, so later edits to it affect the following parses.
        this.fieldMap = fieldMap;
    }

    /**
     * 获取当前字段映射方案
     * @return 字段映射
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
    
}
