package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

    @SuppressWarnings("unchecked")
    public void resetRemark(List<Map<String, Object>> stockDataList, String addRemark) {
        int size = stockDataList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> stockDataMap = stockDataList.get(i);
            String remark = getStringValue(stockDataMap, "remark");
            // The prefix and a space are added in place on each call, so calling this twice stacks
            // the prefix.
            stockDataMap.put("remark", addRemark + " " + remark);
        }
    }

    private DataSet getSortEcoBomData(Set<Long> ecoBomEntryIdSet) {
        SqlBuilder sb = new SqlBuilder();
        sb.append(" select");
        sb.append(" h.fid ");
        sb.append(",d.fid as fpentryid ");
        sb.append(",d2.fentryid as fecobomentryid ");
        sb.append(",d.fbomid as fbomid ");
        sb.append(",h.fauditdate as fauditdate ");
        sb.append(",d2.facttime as facttime ");
        sb.append(",d.fseq as fpseq ");
        sb.append(" from t_pdm_bom_eco h ");
        sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
        sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
        sb.append(" where  ");
        sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
        // The sort by act time, then audit date, header id and parent sequence decides the order
        // in which ids are appended to each group list in splitEcoBomData.
        return DB.queryDataSet(getAlgoxKeyString("splitEcoBomData"), scmDBRoute, sb)
        		.orderBy(new String[]{"facttime","fauditdate","fid","fpseq"});
    }

    /**
    * 功能描述: 将变更单，根据变更单审核 + 父项独立拆分
    * @param: @param ecoBomEntryIdSet
    * @param: @return
    * @return: List<List<Long>>
    */
    public List<List<Long>> splitEcoBomData(Set<Long> ecoBomEntryIdSet) {
        List<List<Long>> splitList = new ArrayList<List<Long>>(16);
        if (ecoBomEntryIdSet.isEmpty()) {
            return splitList;
        }
        boolean effectOrderLoopMode = PdmParamSetHelper.getBooleanParamValue("ECN_EffectOrderLoopMode");
        //只有1条时，不需要拆分，或者外部不是循环模式，非循环调用，也直接全部返回即可
        if (!effectOrderLoopMode || ecoBomEntryIdSet.size() == 1) {
        	splitList.add(new ArrayList<Long>(ecoBomEntryIdSet));
        	return splitList;
        }
        Map<String, Object> bomMap = getBomIdSetByEco(ecoBomEntryIdSet);
        Set<Long> childBomIdSet = (HashSet<Long>)bomMap.get("bomidset");
        if (log.isInfoEnabled()) {
            log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------ecoBomEntryIdSet.size:" + ecoBomEntryIdSet.size() + ",childBomIdSet.size =" + childBomIdSet.size());
        }
        //父项仅1个时，不需要拆分，直接全部返回即可
    	if (childBomIdSet.size() == 1) {
			List<Long> sortEcoBomEntryIdList = (ArrayList<Long>)bomMap.get("sortecobomentryidlist");
    		splitList.add(sortEcoBomEntryIdList);
    		return splitList;
    	}

        Map<Object, DynamicObject> filterMap = getEcoFilterMap("A");
        // Without a filter scheme of type "A", the result is an empty list even though ids were
        // passed in. Callers then get no groups to process.
        if (null == filterMap || filterMap.isEmpty()) {
            return splitList;
        }
        Map<Long, Set<Long>> childMap = new HashMap<Long, Set<Long>>(16);
        for (Entry<Object, DynamicObject> filters : filterMap.entrySet()) {
            DynamicObject filterObj = filters.getValue();
            //获取选定的子项下的父项集合Map
        	getChilidBomMap(childBomIdSet, null, filterObj, childMap);
        }
        if (log.isInfoEnabled()) {
        	log.info("----GetEcoEffectOrderBusiness-----splitEcoBomData--------childMap.size:" + childMap.size());
        }

        //整理父项分组，key是BOM id，value是分组标识
        Map<Long, Integer> bomKeyMap = initBomSetGroup(childMap);

        Map<Integer, List<Long>> splitMap = new HashMap<Integer, List<Long>>(16);
        DataSet ds = this.getSortEcoBomData(ecoBomEntryIdSet);
        try {
        	for (Row row : ds) {
	            Long childBomId = row.getLong("fbomid");
	            Long fecobomentryid = row.getLong("fecobomentryid");
	            // A value of 0 means the BOM found no shared parent group in childMap. Each such
	            // BOM then gets its own list, keyed by the string hash of its id, so it is not
	            // merged with other ungrouped BOMs.
	            int keyHashCode = bomKeyMap.get(childBomId);
	            if (keyHashCode == 0) {
	            	//说明没在childMap中找到相同的父项，用BOM id的hashcode做为key
	            	keyHashCode = String.valueOf(childBomId).hashCode();
	            }
	            List<Long> aList = splitMap.get(keyHashCode);
	            if (aList == null) {
	            	aList = new ArrayList<Long>(16);
	            }
	            aList.add(fecobomentryid);
	            splitMap.put(keyHashCode, aList);
	        }
        } finally {
        	if (ds != null) {
        		ds.close();
        	}
        }

        // Groups come out in HashMap order, so the order between groups is not defined. Within
        // each group, the sorted row order is kept.
        for (Map.Entry<Integer, List<Long>> entrys : splitMap.entrySet()) {
            splitList.add(entrys.getValue());
        }
        return splitList;
    }

    /**
    * 功能描述: 如果变更单到变更前子项 1:n 变更后子项时，则将对应的子项合并到相同的Id集合中
    * @param: @param splitList
    * @param: @param refMap
    * @param: @return
    * @return: List<List<Long>>
    */
    public List<List<Long>> splitEcoBomDataMerge(List<List<Long>> splitList, Map<String, Map<Long, Long>> refMap) {
        if (PlatformUtils.isNullList(splitList)) {
            return splitList;
        }
        int size=splitList.size();
        List<List<Long>> mergeList = new ArrayList<List<Long>>(size);
        List<Long> oneMergeList = new ArrayList<Long>(size);
        Map<String, List<Long>> groupMap = new HashMap<String, List<Long>>(16);
        for (int i = 0; i < size; i++) {
            List<Long> oneList = splitList.get(i);
            if (PlatformUtils.isNullList(oneList)) {
                continue;
            }
            if (oneList.size() == 1) {
                //只有1个，不用处理
            	oneMergeList.addAll(oneList);
                continue;
            }
            // The map is reset for each input list, so ids from different input lists never share
            // a group.
            groupMap = new HashMap<String, List<Long>>(16);
            for (int j = 0; j < oneList.size(); j++) {
                Long id = oneList.get(j);
                // Ids in one input list that produce the same key from refMap are merged into one
                // group.
                String oneKeys = getSameKeys(id, refMap);
                List<Long> gList = groupMap.get(oneKeys);
                if (gList == null) {
                    gList = new ArrayList<Long>(16);
                }
                gList.add(id);
                groupMap.put(oneKeys, gList);
            }

            for (Map.Entry<String, List<Long>> es : groupMap.entrySet()) {
                mergeList.add(es.getValue());
            }
        }
        // The list of single-id groups is always appended last, even when it is empty. So a
        // non-empty input always yields at least one trailing list.
        mergeList.add(oneMergeList);
        return mergeList;
    }

    /**
    * 功能描述: 拷贝新的数据集，如果超过100行，则每100行，新增一个集合
    * @param: @param lists
    * @param: @return
    * @return: List<List<Map<String,Object>>>
    */
    public List<List<Map<String, Object>>> splitEffectOrderData(List<Map<String, Object>> lists) {
        List<List<Map<String, Object>>> splitList = new ArrayList<List<Map<String, Object>>>(16);
        //lists按 订单类型 + 订单id + 变更单id + 相同批次号 作为key，进行相同的key的集合分组
        int size = lists.size();
        // At 100 rows or fewer, the input list itself is returned as the single chunk, not a copy.
        if (size <= 100) {
            splitList.add(lists);
            return splitList;
        }
    	
        //如果超过100行，则每100行，新增一个集合
        Map<String, List<Map<String, Object>>> groupMap = new HashMap<String, List<Map<String, Object>>>(16);
        for (int i = 0; i < size; i++) {
            Map<String, Object> datas = lists.get(i);
            Long stockId = getLongValue(datas, "stockid");
            Long ecoBomEntryId = getLongValue(datas, "ecobomentryid");
            Long sameBatchId = getLongValue(datas, "samebatchid");
            String orderType = getStringValue(datas, "ordertype");
            // Rows that share order type, stock id, change-bill component row and batch id always
            // stay in the same chunk.
            String keyString = orderType + "_" + stockId + "_" + ecoBomEntryId + "_" + sameBatchId;

        	List<Map<String, Object>> groupList = groupMap.get(keyString);
        	if (groupList == null) {
        		groupList = new ArrayList<Map<String, Object>>(16);
        	}
        	groupList.add(datas);
        	groupMap.put(keyString, groupList);
        }
        
        //每改为100行
        List<Map<String, Object>> mergeList = new ArrayList<Map<String, Object>>(100);
        for (Entry<String, List<Map<String, Object>>> entrys : groupMap.entrySet()) {
        	List<Map<String, Object>> childList = entrys.getValue();
            mergeList.addAll(childList);
            int childSize = mergeList.size();
            // A chunk is closed only after a whole key group has been added, so groups are never
            // split. A chunk can exceed 100 rows; for example, 90 rows plus a group of 30 gives
            // 120.
            if (childSize >= 100) {
            	splitList.add(mergeList);
            	mergeList = new ArrayList<Map<String, Object>>(100);
            }
        }
        if (mergeList.size() > 0) {
            splitList.add(mergeList);
        }
        log.info("-----------splitEffectOrderData------splitList.size=" + splitList.size() + ",lists.size = " + lists.size());
        return splitList;
    }

    /**
    * 功能描述: 判断当前日期，在组件的生效&失效时间内，才数据走执行
    * @param: @param expandBomDate
    * @param: @param bomentry
    * @param: @return
    * @return: boolean
    */
    public boolean isValidDate(Date expandBomDate, DynamicObject bomentry) {
        Date validDate = bomentry.getDate("entryvaliddate");
        Date inValidDate = bomentry.getDate("entryinvaliddate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String expandBomDates = sdf.format(expandBomDate);
        String validDates = sdf.format(validDate);
        String inValidDates = sdf.format(inValidDate);
        // The strings are fixed-width "yyyy-MM-dd HH:mm:ss", so string order matches time order at
        // second precision. Milliseconds are ignored. Both bounds are inclusive. All three dates
        // must be non-null, or format throws.
        if (expandBomDates.compareTo(validDates) >=0 && expandBomDates.compareTo(inValidDates) <= 0) {
            return true;
        }
        return false;
    }

    /**
    * 功能描述: 获取 订单需求的开始日期查询过滤条件
    * @param: @param maxActTime
    * @param: @param minActTime
    * @param: @param hisMinActTime
    * @param: @param filterObj
    * @param: @param isAdd
    * @param: @return
    * @return: QFilter
    */
    private QFilter genDateQueryFilter(Date maxActTime, Date minActTime, Date hisMinActTime,
	DynamicObject filterObj, boolean isAdd) {
        QFilter otherFilter = null;
        // Add mode "A" filters on planned begin time of the order entry, while edit mode "A"
        // filters on demand date. Mode "A" with no minActTime, or any unlisted mode, returns null,
        // meaning no date condition.
        if (isAdd) {
            String addMode = filterObj.getString("datematchadd");
            if ("A".equals(addMode)) {//变更单生效时间，替换-启用日期
                if (minActTime != null) {
                    otherFilter = new QFilter("orderentryid.planbegintime", ">=", minActTime);
                }
            } else if ("B".equals(addMode) || "C".equals(addMode)) {
                // Modes "B" and "C" both use the delayed minimum date derived from hisMinActTime.
                otherFilter = new QFilter("stockentry.demanddate", ">=", getMinDateByDelay(filterObj, hisMinActTime));
            }
        } else {
        	String editMode = filterObj.getString("datematchedit");
            if ("A".equals(editMode)) {
                if (minActTime != null) {
                    otherFilter = new QFilter("stockentry.demanddate", ">=", minActTime);
                } 
            } else if ("B".equals(editMode) || "C".equals(editMode)) {
                otherFilter = new QFilter("stockentry.demanddate", ">=", getMinDateByDelay(filterObj, hisMinActTime));
            }
        }
        return otherFilter;
    }

    /**
    * 功能描述: 保存原分子分母，并将gridmap中的分子分母 放入stockdataMap
    * @param: @param stockDataMap
    * @param: @param gridmap
    * @return: void
    */
    @SuppressWarnings("unchecked")
	private void setQtyValue(Map<String, Object> stockDataMap, Map<String, Object> gridMap) {
        // The old numerator and denominator must be saved before they are overwritten by the new
        // ones below.
        stockDataMap.put("oldqtynumerator", stockDataMap.get("stockentry.qtynumerator"));
        stockDataMap.put("oldqtydenominator", stockDataMap.get("stockentry.qtydenominator"));
        stockDataMap.put("stockentry.qtynumerator", gridMap.get("qtynumerator"));
        stockDataMap.put("stockentry.qtydenominator", gridMap.get("qtydenominator"));
    }

    /**
    * 功能描述: 差量分子分母计算 所有子项汇总后的分子分母 - newfraction
    * @param: @param stockDataMapList
    * @param: @param newfraction
    * @param: @return
    * @return: Fraction
    */
    @SuppressWarnings("unchecked")
	private Fraction getDiffFractionByList(List<Map<String, Object>> stockDataMapList, Fraction newfraction) {
        //汇总初始值为0，分母为1
        BigDecimal oldMole = BigDecimal.ZERO;
        BigDecimal oldDone = BigDecimal.ONE;

        if (!PlatformUtils.isNullList(stockDataMapList)) {
            for (Map<String, Object> stockDataMap : stockDataMapList) {
                BigDecimal stockfz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
                BigDecimal stockfm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
                // The running total starts at 0/1. For example, rows of 1/2 and 1/4 against a new
                // fraction of 1/2 give a difference equal to 1/4. An empty list gives the negative
                // of the new fraction.
                Fraction sumFraction = PlatformUtils.qtyAdd(oldMole, oldDone, stockfz, stockfm);
                oldMole = sumFraction.getMole();
                oldDone = sumFraction.getDone();
            }
        }
        BigDecimal newMole = newfraction.getMole();
        BigDecimal newDone = newfraction.getDone();
        return PlatformUtils.qtySub(oldMole, oldDone, newMole, newDone);
    }

    /**
    * 功能描述: 父项为跳层件时，将子项的差量单位用量按订单行依次分配，生成修改记录
    * @param: @param sameBatchId 相同批次号
    * @param: @param updateStockList 需要更新的订单明细集合
    * @param: @param ecoBomEntryAfter 变更后的变更单组件行
    * @param: @param changeBill 变更单
    * @param: @param filterObj 过滤方案
    * @param: @param totalDiffFraction 差量单位用量
    * @param: @param parentStockEntryId 父项订单明细id
    * @param: @return
    * @return: List<Map<String,Object>>
    */
    private List<Map<String, Object>> updateChildStockDataQty(Long sameBatchId, List<Map<String, Object>> updateStockList,
        DynamicObject ecoBomEntryAfter, DynamicObject changeBill, DynamicObject filterObj,
        Fraction totalDiffFraction, Long parentStockEntryId) {
        BigDecimal diffQtyFz = totalDiffFraction.getMole();
        BigDecimal diffQtyFm = totalDiffFraction.getDone();
        log.info("mmc-pdm-updateChildStockDataQty,stockData is Exists ,this addQty,diffQtyFz=" + diffQtyFz + ",diffQtyFm=" + diffQtyFm
        	+ ",filterObj = " + filterObj.getString("number"));

		//已存在于导入模版列表中的订单分录行，不执行更新
		Map<String, String> xStockMap = getXStockDataMap(updateStockList);

		// The fractional difference is turned into a per-unit decimal. Its sign decides whether
		// rows are increased or reduced.
		BigDecimal diffFzQty = MMCUtils.divide(diffQtyFz, diffQtyFm);
        List<Map<String, Object>> gridList = new ArrayList<Map<String, Object>>(16);        
        for (int j = 0; j < updateStockList.size(); j++) {
	        Map<String, Object> stockDataMap = updateStockList.get(j);
	        Long stockEntryId = getLongValue(stockDataMap, "stockentry");
			String orderType = getStringValue(stockDataMap, "ordertype");
			Long materialId = getLongValue(stockDataMap, "stockentry.materielmasterid");
			String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "", String.valueOf(materialId));
			//如果已经存在导入模版列表中，则不执行更新。
			if (xStockMap.containsKey(xStockString)) {
				//差量置为0，后续行不再变更
				diffFzQty = BigDecimal.ZERO;
				log.info("getEditDataStock,updateChildStockDataQty,xstockMap.containsKey(xStockString) ,xStockString = " + xStockString);
				if (isShowDetialLog()) {
					LogUtils.genLogs16(logs, stockDataMap, xStockMap.get(xStockString));
				}
	            continue;
	        }

	        BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
	        if (diffFzQty.compareTo(BigDecimal.ZERO) > 0) {
	            //加数量
	            String changeType = "A";
	            //正数，直接使用差量
	            BigDecimal changeUnitFz = diffFzQty;
	            // Standard quantity change equals unit change times order quantity. For example,
	            // 0.25 × 40 gives 10.
	            BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);

	            //父项物料是跳层件，子项同步变更
	            Map<String, Object> dataMap = this.copyMap(stockDataMap);

				dataMap.put("samebatchid", sameBatchId);
				dataMap.put("parentstockentryid", parentStockEntryId);

	            String remark = String.format(ResManager.loadKDString("父项为跳层件新增物料，子项同步增加时，由于已存在于组件清单中，本次执行修改操作，增加单位数量“%1$s”。", "GetEcoEffectOrderBusiness_30", "mmc-pdm-business", new Object[0]),
	            		changeUnitFz);
	            dataMap.put("remark", remark);
	            Map<String, Object> gridMap = this.genGrideDataMap(dataMap, ecoBomEntryAfter, ecoBomEntryAfter,
	                changeBill, null, null, null, changeType, diffQtyFz, diffQtyFm, changeStandQty, filterObj);
	            

	            gridList.add(gridMap);
	            // A positive difference goes entirely to the first eligible row. Later rows are
	            // left unchanged.
	            diffFzQty = BigDecimal.ZERO;
	            //同步记录更新
	            this.setQtyValue(stockDataMap, gridMap);
	        } else if (diffFzQty.compareTo(BigDecimal.ZERO) < 0) {
	            //减数量
	            String changeType = "B";
	            //需要考虑减少的数量，是否超过了原本数量。如果超过了数量，则只能按原数量减完，剩余差量由后面的行继续扣减
	            BigDecimal stockFz = MMCUtils.divide(getBigDecimalValue(stockDataMap, "stockentry.qtynumerator"),
	        		getBigDecimalValue(stockDataMap, "stockentry.qtydenominator"));
	            BigDecimal changeUnitFz = stockFz;
	            BigDecimal changeFz = getBigDecimalValue(stockDataMap, "stockentry.qtynumerator");
	            BigDecimal changeFm = getBigDecimalValue(stockDataMap, "stockentry.qtydenominator");
	            // If the remaining reduction is at least this row's unit quantity, the row is
	            // taken down by its whole current fraction and the rest carries to later rows. For
	            // example, a difference of -0.5 against rows of 0.3 and 0.5 gives -0.3 on the
	            // first row and -0.2 on the second.
	            if (diffFzQty.abs().compareTo(stockFz) >= 0) {
	                //剩余值扣出本行，负数
	            	diffFzQty = diffFzQty.add(stockFz);
	            } else {
	                //剩余值已经够当前额度了
	            	changeUnitFz = diffFzQty.abs();
	                //分摊完，剩余值为0
	            	diffFzQty = BigDecimal.ZERO;
	                //剩余值不够时，填多少，减少多少，转为单位值的分子分母
	                Fraction changeFraction = PlatformUtils.convertToFraction(changeUnitFz);
	                changeFz = changeFraction.getMole();
	                changeFm = changeFraction.getDone();
	            }
	            //用本行扣减的单位用量乘以数量
	            BigDecimal changeStandQty = MMCUtils.multiply(changeUnitFz, orderQty);

	            //父项物料是跳层件，子项同步变更
	            Map<String, Object> dataMap = this.copyMap(stockDataMap);

				dataMap.put("samebatchid", sameBatchId);
				dataMap.put("parentstockentryid", parentStockEntryId);

	            String remark = String.format(ResManager.loadKDString("父项为跳层件新增物料，子项同步增加时，由于已存在于组件清单中，本次执行修改操作，减少单位数量“%1$s”。", "GetEcoEffectOrderBusiness_31", "mmc-pdm-business", new Object[0]),
	            		changeUnitFz);
	            dataMap.put("remark", remark);
	            Map<String, Object> gridMap = this.genGrideDataMap(dataMap, ecoBomEntryAfter, ecoBomEntryAfter,
	                changeBill, null, null, null, changeType, changeFz, changeFm, changeStandQty, filterObj);
	            

	            gridList.add(gridMap);
	            //同步记录更新
	            this.setQtyValue(stockDataMap, gridMap);
	        }
        }
        return gridList;
    }

    @Override
    public int getIdBatchMaxSize() {
        return 50000;
    }
    
    private void initUnAuditEntrys(Map<Long, DynamicObject> ecobomEntryMap,
    	Map<Long, DynamicObject> mftBomEntryMap, Map<Long, DynamicObject> changeBillMap) {
        for (Entry<Long, DynamicObject> ecoEntryMaps : ecobomEntryMap.entrySet()) {
            DynamicObject ecoBomEntry = ecoEntryMaps.getValue();
            Long bomentryId = ecoBomEntry.getLong("bomentry");
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");

            DynamicObject changeBill = changeBillMap.get(ecoBomId);
            boolean isAuditChangeBill = this.isAuditStatus(changeBill);
            //已审核状态的，不回写
            if (isAuditChangeBill) {
                continue;
            }
            DynamicObject bomEntry = mftBomEntryMap.get(bomentryId);
            //BOM行已存在时，不再新建
            if (bomEntry != null) {
                continue;
            }

            // bomEntry is always null at this point, so the BOM id has to come from the change
            // bill or ecoBomId.
            Long bomId = this.getBomId(changeBill, bomEntry, ecoBomId);

            bomEntry = this.buildBomEntry(ecoBomEntry, bomId);
            bomentryId = bomEntry.getLong("entryid");
            mftBomEntryMap.put(bomentryId, bomEntry);
            // The new entry id is written back to the change-bill row, so later lookups through
            // mftBomEntryMap find the built row.
            ecoBomEntry.set("bomentry", bomentryId);
        }
    }

    /**
    * 功能描述: 根据变更单组件行构建制造BOM组件行
    * @param: @param ecoBomEntry
    * @param: @param bomId
    * @param: @return
    * @return: DynamicObject
    */
    public DynamicObject buildBomEntry(DynamicObject ecoBomEntry, Long bomId) {
        DynamicObject bomEntry = BusinessDataServiceHelper.newDynamicObject("pdm_mftbomentry");
        Long entryID = ID.genLongId();
        // id and entryid share one generated value.
        bomEntry.set("id", entryID);
        bomEntry.set("entryid", entryID);
        bomEntry.set("entryseq", 0);//序号给0
        bomEntry.set("entryvaliddate", ecoBomEntry.get("entryvaliddate"));
        bomEntry.set("entryinvaliddate", ecoBomEntry.get("entryinvaliddate"));
        bomEntry.set("entrymaterialattr", ecoBomEntry.get("entrymaterialattr"));
        // The BOM material takes entrymaterialmft, while entrymaterialid takes entrymaterial. The
        // two sources differ on purpose and must not be swapped.
        bomEntry.set("entrymaterial", ecoBomEntry.get("entrymaterialmft"));
        bomEntry.set("entryunit", ecoBomEntry.get("entryunit"));
        bomEntry.set("entryqtytype", ecoBomEntry.get("entryqtytype"));
        bomEntry.set("entryqtynumerator", ecoBomEntry.get("entryqtynumerator"));
        bomEntry.set("entryqtydenominator", ecoBomEntry.get("entryqtydenominator"));
        bomEntry.set("entryisjumplevel", ecoBomEntry.get("entryisjumplevel"));
        bomEntry.set("bomid", bomId);
        bomEntry.set("entryconfiguredcode", ecoBomEntry.get("entryconfiguredcode"));
        bomEntry.set("entrymaterialid", ecoBomEntry.get("entrymaterial"));
        bomEntry.set("entryversion", ecoBomEntry.get("entryversion"));
        bomEntry.set("auxpropertyid", ecoBomEntry.get("entryauxproperty"));
        bomEntry.set("entryfixscrap", ecoBomEntry.get("entryfixscrap"));
        bomEntry.set("entryscraprate", ecoBomEntry.get("entryscraprate"));
        bomEntry.set("entrytype", ecoBomEntry.get("entrytype"));
        bomEntry.set("entryisreplace", ecoBomEntry.get("entryisreplace"));
        bomEntry.set("entryreplaceplan", ecoBomEntry.get("entryreplaceplan"));
        bomEntry.set("entryisreplaceplanmm", ecoBomEntry.get("entryisreplaceplanmm"));
        bomEntry.set("reppriority", ecoBomEntry.get("reppriority"));
        bomEntry.set("featuretype", ecoBomEntry.get("featuretype"));
        return bomEntry;
    }
}
