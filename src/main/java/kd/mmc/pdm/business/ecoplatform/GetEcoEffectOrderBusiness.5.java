package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

    private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

    private Map<Long, Fraction> queryBomEntryQty(Set<Long> bomEntryIdSet) {
        // 按BOM子项id取子项用量分子/分母
        Map<Long, Fraction> entryQtyMap = new HashMap<Long, Fraction>(16);
        Map<Long, DynamicObject> bomEntryMap = getMftBomEntryData(bomEntryIdSet);
        for (Map.Entry<Long, DynamicObject> maps : bomEntryMap.entrySet()) {
            DynamicObject bomEntry = maps.getValue();
            entryQtyMap.put(bomEntry.getLong("entryid"),
                    new Fraction(bomEntry.getBigDecimal("entryqtynumerator"), bomEntry.getBigDecimal("entryqtydenominator")));
        }
        return entryQtyMap;
    }

    /**
     * With isDisable, the current quantity is negated and the denominator is kept, e.g. 3/2
     * becomes -3/2.
     */
    private Fraction getNextStockDiffQty(Map<String, Object> stockDataMap, boolean isParentZero, BigDecimal parentFz, BigDecimal parentFm, BigDecimal parentChangeQtyFz,
            BigDecimal parentChangeQtyFm, Map<Long, Fraction> bomEntryMap, boolean isDisable) {
        // qty有两个场景 1：受上级影响 2：自身变化 标准用量变化(不受上级影响)
        BigDecimal fz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
        BigDecimal fm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
        
        // 失效子项 用量取负
        if (isDisable) {
            log.info("---getNextStockDiffQty----parentFz = 0,childChangeQty = 0");
            return new Fraction(BigDecimal.ZERO.subtract(fz), fm);
        }
        
        BigDecimal unitDiffFz = BigDecimal.ZERO, unitDiffFm = BigDecimal.ONE;
        // Parent-driven: the row's per-unit quantity is scaled by the parent's change over the
        // parent's quantity. E.g. child 2/1, parent 4/1, change 2/1 gives 2*2*1/(1*1*4) = 1.
        if ((fz.compareTo(BigDecimal.ZERO) != 0 && !isParentZero) || (parentChangeQtyFz.compareTo(BigDecimal.ZERO) <= 0)) { // 受上级影响
            unitDiffFz = MMCUtils.multiply(parentChangeQtyFz, MMCUtils.multiply(fz, parentFm));
            unitDiffFm = MMCUtils.multiply(parentChangeQtyFm, MMCUtils.multiply(fm, parentFz));
        } else { // 自身变化
            // The row's bomentryid must be present in bomEntryMap, built by queryBomEntryQty from
            // getBomEntryIdSetFromStockList.
            Long bomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            Fraction bomEntryFraction = bomEntryMap.get(bomentryId);
            unitDiffFz = MMCUtils.multiply(parentChangeQtyFz, bomEntryFraction.getMole());
            unitDiffFm = MMCUtils.multiply(parentChangeQtyFm, bomEntryFraction.getDone());
        }
        return PlatformUtils.getDivideComQty(unitDiffFz, unitDiffFm);
    }

    private Set<Long> getBomEntryIdSetFromStockList(List<Map<String, Object>> stockDataList) {
        Set<Long> bomentryIdSet = new HashSet<Long>(16);
        for (Map<String, Object> stockDataMap : stockDataList) {
            bomentryIdSet.add(getLongValue(stockDataMap, "stockentry.bomentryid"));
        }
        return bomentryIdSet;
    }

    /**
     * Guarantees at least one workstation row so putAddStockDataMap still adds one line. Ids of 0
     * stand for no workstation, work center or entry.
     */
    private void genNullWsList(List<Map<String, Object>> wsList, DynamicObject bomentry) {
        // 没有工位数据时，按BOM子项用量插入一条默认数据
        if (wsList.isEmpty()) {
            Map<String, Object> wsMap = new HashMap<String, Object>(16);
            wsMap.put("fworkentryqtyfz", bomentry.getBigDecimal("entryqtynumerator"));
            wsMap.put("fworkentryqtyfm", bomentry.getBigDecimal("entryqtydenominator"));
            wsMap.put("fworkstation", 0L);
            wsMap.put("fworkcenter", 0L);
            wsMap.put("fentryid", 0L);
            wsList.add(wsMap);
        }

    }

    /**
     * Order type "A" maps to the pom stock entity; any other value, including null, maps to om.
     */
    private String getStockEntryEntityName(String orderType) {
        if("A".equals(orderType)) {
        	return "pom_mftstock.stockentry";
        }
    	return"om_mftstock.stockentry";
    }

    private List<Map<String, Object>> putAddStockDataMap(Map<String, Object> refStockDataMap, DynamicObject bomentry, List<Map<String, Object>> wsList,
            DynamicObject changeBill, DynamicObject ecoBomEntry, DynamicObject bom, BigDecimal parentQtyFz, BigDecimal parentQtyFm, List<Map<String, Object>> addStockDataList,
            Long sameBatchId, Set<String> existsSet, Long pStockEntryId) {
        genNullWsList(wsList, bomentry);
        List<Map<String, Object>> currentAddStockDataList = new ArrayList<Map<String, Object>>(16);
        
        Long childMaterialId = getLongId(bomentry, "entrymaterialid");
        for (int i = 0; i < wsList.size(); i++) {
            // 传入的参数，不能改值，否则其它地方便会出错
            Map<String, Object> dataMap = copyMap(refStockDataMap);
            Map<String, Object> wsMap = wsList.get(i);
            Long bomWorkCenter = getLongValue(wsMap, "fworkcenter");
            Long bomWorkStation = getLongValue(wsMap, "fworkstation");
            
            //-----新增前check 目标版本中同层级是否已经存在
            String orderType = getStringValue(dataMap, "ordertype");
            Long stockId = getLongValue(refStockDataMap, "id");
            String stockNo = getStringValue(dataMap, "billno");
            
            // The key depends only on the BOM entry, never on the workstation row, so when it
            // exists every workstation row of this entry is skipped.
            String existsKeySting = genExistsStockDataKeyString(orderType, stockId, bomentry.getLong("entryid"), childMaterialId);
            existsKeySting = getUnionString(existsKeySting, nullValue(pStockEntryId));
            if (existsSet.contains(existsKeySting)) {
                // 原有子项已经存在这个物料
            	log.info("getAddDataStock,putAddStockDataMap,existsSet.contains(existsKeySting),stockNo=" + stockNo + ",childMaterialId=" + childMaterialId + ",existsKeySting=" + existsKeySting);
            	if (isShowDetialLog()) {
            		LogUtils.genLogs13(logs, refStockDataMap, ecoBomEntry, childMaterialId);            		
            	}
                continue;
            }
            BigDecimal workEntryQtyFz = getBigDecimalValue(wsMap, "fworkentryqtyfz");
            BigDecimal orderQty = getBigDecimalValue(dataMap, "qty");//发料总量
            
            BigDecimal fm = bomentry.getBigDecimal("entryqtydenominator");
            // Per-parent quantity is parent quantity times the workstation numerator over the BOM
            // entry denominator. E.g. parent 2/1, workstation 3, denominator 4 gives 6/4, and an
            // order qty of 100 then gives a standard qty of 150.
            Fraction fraction = PlatformUtils.qtyMul(parentQtyFz, parentQtyFm, workEntryQtyFz, fm);
            BigDecimal fz = fraction.getMole();
            fm = fraction.getDone();
            
            BigDecimal standqty = MMCUtils.multiplyAndDivide(orderQty, fz, fm);// 标准用量
            
            dataMap.put("stockentry.oprworkcenter", bomWorkCenter);
            dataMap.put("stockentry.workstation", bomWorkStation);
            // 设置新增行的分子、分母、标准用量等字段
            setAddStockMapValue(dataMap, bomentry, fz, fm, standqty, bomentry.getString("entryqtytype"),
                    bomWorkCenter, bomWorkStation, sameBatchId);
            String remark = ResManager.loadKDString("新增组件数据", "GetEcoEffectOrderBusiness_03", "mmc-pdm-business");
            dataMap.put("remark", remark);
            dataMap.put("parentstockentryid", 0L);
            // The entry id is assigned now so that child rows added later can point to it through
            // pstockentryid.
            dataMap.put("stockentry", genLongId(orm, getStockEntryEntityName(orderType)));// 为了后面可以做树型设置
            dataMap.put("stockentry.pstockentryid", pStockEntryId);

            // Each row goes both into the caller's running list and into the list for this call
            // only.
            addStockDataList.add(dataMap);
            currentAddStockDataList.add(dataMap);
            log.info("getAddDataStock,stockNo=" + stockNo + ",childMaterialId=" + childMaterialId + ",workEntryQtyFz=" + (workEntryQtyFz == null ? "null" : workEntryQtyFz.toString()) + ",fz=" + (fz == null ? "null" : fz.toString()) + ",fm=" + (fm == null ? "null" : fm.toString()) + ",bomWorkStation=" + (bomWorkStation == null ? "null" : bomWorkStation.toString()));
        }
        return currentAddStockDataList;
    }

    /**
     * Returns 0 when the row should be disabled. 1 means demand is already fully issued, 2 means
     * the numerator is zero or negative, and 3 means the material was already deleted in the B
     * version.
     */
    private int chkIsDisabled(Map<String, Object> stockDataMap, Map<String, String> xstockMap) {
        
    	BigDecimal demandQty = getBigDecimalValue(stockDataMap, "stockentry.demandqty");
        BigDecimal actIssueQty = getBigDecimalValue(stockDataMap, "stockentry.actissueqty");
        
        if (demandQty.compareTo(actIssueQty) <= 0) {
            return 1;
        }
        
        BigDecimal fz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
        if (fz.compareTo(BigDecimal.ZERO) <= 0) {
            return 2;
        }
        
        // 物料已被全部删除的数据不再处理
        String stockEntryId = String.valueOf(getLongValue(stockDataMap, "stockentry"));
        String orderType = getStringValue(stockDataMap, "ordertype");
        String materialId = String.valueOf(getLongValue(stockDataMap, "stockentry.materielmasterid"));
        String xStockString = genXStockKeyString("B", stockEntryId, orderType, "", materialId);
        if (xstockMap.containsKey(xStockString)) {
            return 3;
        }
        return 0;
    }

    /**
     * 生成已经存在的子项组合键（发料类型、订单id、BOM子项id、物料、上级分录id）
     * 带下层
     */
    private Set<String> genExistsStockDataSet(List<Map<String, Object>> stockDataList, Long parentEntryId, Map<String, List<Map<String, Object>>> childStockListMap) {
        int size = stockDataList.size();
        Set<String> existsSet = new HashSet<String>(size);
        
        Set<Long> thisNextEntryIdSet = new HashSet<Long>(16);
        // Collects parentEntryId and all its descendants. Each pass adds children of ids already
        // collected and stops on a pass that adds nothing, or after at most 11 passes.
        if (!PlatformUtils.isNullLong(parentEntryId)) {
	        int loop = 0;
	        thisNextEntryIdSet.add(parentEntryId);
	        boolean isfind = false;
	        do {
	        	isfind = false;
	        	for (int i = 0; i < size; i++) {
		            Map<String, Object> stockDataMap = stockDataList.get(i);
		            Long stockEntryId = getLongValue(stockDataMap, "stockentry");
		            Long pstockEntryId = getLongValue(stockDataMap, "stockentry.pstockentryid");
		            if (thisNextEntryIdSet.contains(pstockEntryId)) {
		            	if (thisNextEntryIdSet.add(stockEntryId)) {
		                	isfind = true;
		            	}
		            }
		        }
	        	loop++;
	        } while(isfind && loop<=10);
	    }
        
        // 发料类型 生产订单id BOM id 物料
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String orderType = getStringValue(stockDataMap, "ordertype");
            Long stockId = getLongValue(stockDataMap, "id");
            Long bomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            Long materialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
            Long pstockEntryId = getLongValue(stockDataMap, "stockentry.pstockentryid");
            String keyString = genExistsStockDataKeyString(orderType, stockId, bomentryId, materialId);
            String keyStringFull = getUnionString(keyString, nullValue(pstockEntryId));
            
            // Only the first row with a given key is listed in childStockListMap; later duplicates
            // only confirm the key.
            if (existsSet.add(keyStringFull)) {
                addStockMapToList(childStockListMap, keyStringFull, stockDataMap);
            }
            
            // Descendants of parentEntryId are also keyed under parentEntryId itself, so a
            // material found anywhere below that entry counts as already present at that level.
            if (thisNextEntryIdSet.contains(pstockEntryId)) { // parentEntryId的下级也按parentEntryId生成一次
                keyStringFull = getUnionString(keyString, nullValue(parentEntryId));
                if (existsSet.add(keyStringFull)) {
                    addStockMapToList(childStockListMap, keyStringFull, stockDataMap);
                }
            }
        }
        return existsSet;
    }
    
    private void addStockMapToList(	Map<String, 
    		List<Map<String, Object>>> childStockListMap, 
    		String keyString, 
    		Map<String, Object> valueMap) {
    	// A null map means the caller only needs the key set.
    	if (childStockListMap == null) {
    		return;
    	}
        List<Map<String, Object>> list = childStockListMap.get(keyString);
        if (list == null) {
        	list = new ArrayList<Map<String, Object>>(16);
        }
        list.add(valueMap);
        childStockListMap.put(keyString, list);
    }    

    /**
     * Only rows whose stockentry.bomentryid equals the ECO entry's bomentry are examined. The row
     * maps are changed in place, so remark, parentstockentryid and samebatchid are also visible to
     * whoever else holds stockDataList.
     */
    private List<Map<String, Object>> getDisableDataStock(List<Map<String, Object>> stockDataList, DynamicObject bomEntry,
            DynamicObject ecoBomEntry, DynamicObject changeBill, Map<String, String> xstockMap,
            Long parentSameBatchId,
            DynamicObject filterObj) {
        Long bomentryId = ecoBomEntry.getLong("bomentry");
        List<Map<String, Object>> disableDataStockList = new ArrayList<Map<String, Object>>(16);
        String changeType = "B";//B版本
        Map<String, Long> bomentrySameBatchIdMap = new HashMap<String,Long>(16);
        for (int i = 0; i < stockDataList.size(); i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            Long stockBomentryId = getLongValue(stockDataMap, "stockentry.bomentryid");
            if (!stockBomentryId.equals(bomentryId)) {
                continue;
            }
            int isDisabledValue = chkIsDisabled(stockDataMap, xstockMap);
            if (isShowDetialLog()) {
        		LogUtils.genLogs31(logs, stockDataMap, bomEntry, ecoBomEntry, isDisabledValue, xstockMap);
            }
            
            if (isDisabledValue != 0) {
                log.info("getDisableDataStock,chkIsDisabled = true bomentryId=" + bomentryId.toString());
                continue;
            }
            Long stockId = getLongValue(stockDataMap, "id");
            
            // 获取同一个量(上级影响,自身变化)失效的子项
            String keys = PlatformUtils.getUnionString(stockId, bomentryId);
            // parentSameBatchId must be non-null: 0 means the change is the entry's own, and any
            // other value is the parent's batch, which the rows inherit.
            Long sameBatchId = parentSameBatchId;
            if (!parentSameBatchId.equals(0L)) {// 上级影响 赋值父的samebatchid
				initStockDataSameBatchId(stockDataMap, parentSameBatchId);
				sameBatchId = parentSameBatchId;
            } else {// 自身影响
            	 sameBatchId = initStockDataSameBatchId(stockDataMap, null);
            }
           
            // 处理后面失效的编码一样
            Long sameBatchId2 = bomentrySameBatchIdMap.get(keys);
            if(PlatformUtils.isNullLong(sameBatchId2)) {
            	bomentrySameBatchIdMap.put(keys, sameBatchId);
            } else {
            	sameBatchId = sameBatchId2;
            }
            
            // 01.设置samebatchid
            stockDataMap.put("samebatchid", sameBatchId);
            disableDataStockList.add(stockDataMap);
            
            // 失效数据remark和parentstockentryid要更新
            String remark = ResManager.loadKDString("失效组件数据", "GetEcoEffectOrderBusiness_05", "mmc-pdm-business");
            stockDataMap.put("remark", remark);
            stockDataMap.put("parentstockentryid", 0L);//为前台生成视图 先赋值
            stockDataMap.put("samebatchid", sameBatchId);
            
            
            // 02.isjumplevel的级联处理
            if (getBooleanValue(stockDataMap, "stockentry.isjumplevel")) {
            	log.info("getDisableDataStock,isjumplevel = true bomentryId=" + bomentryId.toString());
                stockId = getLongValue(stockDataMap, "id");
                String orderType = getStringValue(stockDataMap, "ordertype");
                Long topStockEntryId = getLongValue(stockDataMap, "stockentry");
                Long currentStockEntryId = topStockEntryId;
                if (isShowDetialLog()) {
                	LogUtils.genLogs32(logs, stockDataMap);                	
                }
                findNextStockData(stockDataList, stockId, orderType, currentStockEntryId, disableDataStockList, 0, sameBatchId, topStockEntryId);
            }   
        }
        List<Map<String, Object>> gridList = new ArrayList<Map<String, Object>>(disableDataStockList.size());
        for (int i = 0; i < disableDataStockList.size(); i++) {
            Map<String, Object> stockDataMap = disableDataStockList.get(i);
            Map<String, Object> gridMap = genGrideDataMap(stockDataMap, ecoBomEntry, null, changeBill, null, 
            		null, null, changeType,
                    getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
                    getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"),
                    getBigDecimalValue(stockDataMap, "stockentry.standqty"), 
                    filterObj);
            // 失效子项的分子、需求数量置为0，分母保持不变
            gridMap.put("qtynumerator", BigDecimal.ZERO);
            gridMap.put("demandqty", BigDecimal.ZERO);
            gridMap.put("entryqtynumerator2", BigDecimal.ZERO);
            gridList.add(gridMap);
        }
        
        // 失效行项的详细日志
        if (isShowDetialLog()) {
    		LogUtils.genLogs35(logs, gridList);  
        }
        return gridList;
    }
}
