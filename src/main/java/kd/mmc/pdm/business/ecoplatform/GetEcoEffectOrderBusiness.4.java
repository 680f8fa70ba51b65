package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);
    
    /**
     * 获取编辑数据
     */
    private List<Map<String, Object>> getEditDataStock(List<Map<String, Object>> stockDataList,
		Map<Long, DynamicObject> mftBomEntryMap,DynamicObject ecoBomEntry,DynamicObject ecoBomEntryAfter,DynamicObject changeBill,
		Map<Object, DynamicObject> mftBomMap,Map<String, String> xstockMap,Map<String, String> bomResultCacheMap,Map<Long, List<Map<String, Object>>> wsMap,
		Map<String, Set<Long>> dataCacheMap,Map<Long, Boolean> charaRuleMap,Map<String, List<Map<String, Object>>> pmaterialCacheMap,DynamicObject filterObj)
	{
		//物料清单分录ID
		Long beforeBomentryId = ecoBomEntry.getLong("bomentry");
		DynamicObject bomEntryBefore = mftBomEntryMap.get(beforeBomentryId); //变更前BOM分录
		this.valideBomEntryExists(bomEntryBefore, beforeBomentryId, changeBill, getLongId(ecoBomEntry, "entrymaterial"), 
								  getLongId(ecoBomEntry, "featuretype"));
		Long bomId = bomEntryBefore.getLong("bomid");
		DynamicObject childBom = mftBomMap.get(bomId);	//子层结构 BOM
		
		//生效后
		Long afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
		DynamicObject bomEntryAfter = mftBomEntryMap.get(afterBomentryId); //变更后BOM分录
		
		//分录是否为同一BOM分录ID
		boolean isSameEcoBomEntry = beforeBomentryId.equals(afterBomentryId);
		if (isSameEcoBomEntry == false) 
		{//分录ID不相同，校验变更后的BOM分录
			this.valideBomEntryExists(bomEntryAfter, afterBomentryId, changeBill, getLongId(ecoBomEntryAfter, "entrymaterial"), 
				   getLongId(ecoBomEntry, "featuretype"));
		}
		else
		{
			//变更前分子数量为0时,初始化变更前BOM分录
			if (ecoBomEntry.getBigDecimal("entryqtynumerator").compareTo(BigDecimal.ZERO) == 0) {
				// This applies only when before and after point at the same BOM entry and the
				// before numerator is zero. Later comparisons then use the initialized entry
				// instead of the stored one.
				bomEntryBefore = this.initBomEntry(bomEntryBefore);
			}
		}
		
		List<Map<String, Object>> gridList = new ArrayList<>(128);
		Map<String,List<DynamicObject>> bomEntryXXMap = new HashMap<>(16); //下层展开BOM的缓存
		// Built once and shared by every stock list, so lower-level rows added for one stock are
		// seen when later stocks are expanded.
		Set<String> existsSet = genExistsStockDataSet(stockDataList,0L,null);
		// When the material changes, the old rows are disabled and new rows added under one shared
		// batch id. The method then returns without any per-stock processing.
		if (isSameMaterial(bomEntryBefore, bomEntryAfter) == false) 
		{//变更前后不是同一种物料,先禁用
			log.info("getEditDataStock,isSameMaterial = false");
			if(this.isShowDetialLog()) {
				LogUtils.genLogs51(logs,bomEntryBefore, bomEntryAfter, childBom);
			}

			Long sameBatchId = ID.genLongId(); 
			gridList.addAll(getDisableDataStock(stockDataList, bomEntryBefore,ecoBomEntry,changeBill,xstockMap,sameBatchId,filterObj));	

			gridList.addAll(getAddDataStock(stockDataList,mftBomEntryMap,ecoBomEntryAfter,changeBill,mftBomMap,xstockMap
					                        ,bomResultCacheMap,sameBatchId,wsMap,dataCacheMap,charaRuleMap,pmaterialCacheMap
							                , 0L,filterObj));
			
			return gridList;
		}
		
		Set<String> stockIdSet = this.getStockIdSet(stockDataList);
		Long materialMasterId = this.getLongId(childBom, "materialid");
		Long versionId 		  = this.getLongId(childBom, "version");
		Long auxpropertyId    = this.getLongId(childBom, "auxproperty");
		boolean isFroward = this.isForward(filterObj);

		//是否变更前的物料为跳层件，变更后不为跳层件
		boolean isConverToUnXN = isConvertUnXN(ecoBomEntry, ecoBomEntryAfter);
		boolean needExpandBom  = needExpandBom(bomEntryBefore,bomEntryAfter,charaRuleMap);
		String convertXNRemark = ResManager.loadKDString("变更后的组件为跳层件,需进行BOM下层展开.", "GetEcoEffectOrderBusiness_21", "mmc-pdm-business");
        for (String stockIdStr:stockIdSet) 
        {
        	Set<Long> materialIdSet = new HashSet<>(16);
        	List<Map<String,Object>> beforeStockList = getStocDataByBomEntryId(stockDataList,beforeBomentryId,stockIdStr,materialIdSet);
        	if (PlatformUtils.isNullList(beforeStockList))
        	{
        		log.info("getEditDataStock,stockIdStr = "+stockIdStr+",beforeStockList is null"
        				  +",beforeBomentryId="+beforeBomentryId);
        		continue;
        	}
        	
        	List<Map<String,Object>> afterStockList = new ArrayList<>(16);
        	// When both sides use the same entry, the after list stays empty, so filtering by
        	// material also returns an empty list.
        	if (isSameEcoBomEntry == false) //分录不一致,按变更后BOM分录取数据
        	{
        		afterStockList = getStocDataByBomEntryId(stockDataList,afterBomentryId,stockIdStr,null);
        	}
        	
            log.info("getEditDataStock,stockIdStr = "+stockIdStr+",afterStockList="+(afterStockList == null?"null":afterStockList.toString()));
            // Falls back to the after entry's material when the before rows gave none. If there is
            // still no material, the stock is skipped.
            if (materialIdSet.isEmpty()) {
            	Long materialId = this.getLongId(bomEntryAfter, "entrymaterialid");
            	if (PlatformUtils.isNullLong(materialId) == false) {
            		materialIdSet.add(materialId);
            	}
            }

            if(materialIdSet.isEmpty()){
                continue;
            }
        	
        	// Each stock list gets its own batch id, shared by all its edit, lower-level and added
        	// rows.
        	Long sameBatchId = ID.genLongId(); 

        	boolean isConfigBom = this.isConfigBom(beforeStockList.get(0));
        	List<Map<String,Object>> editList = null;
        	// With more than one material, the before and after rows are filtered down to the
        	// current material.
        	boolean isMulMaterial = materialIdSet.size() > 1; //是否存在多种物料
            Set<Long> addNewMaterialIdSet = new HashSet<Long>(16);
            for (Long materialId : materialIdSet) 
            {
                    List<Map<String,Object>> newBeforeStockList = this.filterStockListByMaterial(beforeStockList,materialId,isMulMaterial);
                    List<Map<String,Object>> newAfterStockList  = this.filterStockListByMaterial(afterStockList,materialId,isMulMaterial);

                    if(newBeforeStockList.isEmpty()){
                        continue;
                    }
        	        Set<Long> pstockEntryIdSet = this.getPStockEntryIdSet(newBeforeStockList);
        	        
        	        Map<String,Object> firstMap = newBeforeStockList.get(0);
        	        Long stockId = getLongValue(firstMap, "id");
                    String orderType = getStringValue(firstMap, "ordertype");
        	        BigDecimal parentQtyFz = BigDecimal.ONE;
        	        BigDecimal parentQtyFm = BigDecimal.ONE;
           
        	        Map<String,BigDecimal> parentMap;
        	        List<Map<String,Object>> beforeWsList = new ArrayList<>(16);	//变更前批量替换分录
        	        List<Map<String,Object>> afterWsList  = new ArrayList<>(16);    //变更后批量替换分录
        	        
        	        //获取父层级的需求数量
        	        parentMap = this.getparentQty(materialMasterId, versionId, auxpropertyId, 
        					                       newBeforeStockList, firstMap,
        					                       bomResultCacheMap, pmaterialCacheMap, pstockEntryIdSet);
        	        // Both keys are expected in the map, and they replace the default of one.
        	        parentQtyFz = parentMap.get("stockentry.qtynumerator");
        	        parentQtyFm = parentMap.get("stockentry.qtydenominator");

        	        
        	        boolean isNullWs = PlatformUtils.isNullList(beforeWsList) && PlatformUtils.isNullList(afterWsList);
        	        BigDecimal totalDiffQty = getDiffQty(bomEntryBefore,bomEntryAfter,beforeWsList,afterWsList);
        	        boolean isWsDiff = this.chkWsHasDiff(beforeWsList,afterWsList);
        	        log.info("getEditDataStock,stockIdStr = "+stockIdStr+",totalDiffQty="
        	        		+totalDiffQty.toString()+",isWsDiff="+String.valueOf(isWsDiff));

                    boolean isDisable = false;
                    Set<Long> bomMaterialIdSet = new HashSet<>(16);
                    if (isFroward)
                    {//正向变更,判断预计成品部件清单里是否有当前物料
                        List<DynamicObject> bomEntryList = new ArrayList<>(16);
                        if (needExpandBom) 
                        {
                            Date expandBomDate = this.getExpandBomDate(ecoBomEntryAfter,newBeforeStockList.get(0));
                            bomEntryList = this.getFeatureMaterialBomEntryList(bomEntryXXMap,bomEntryAfter,newBeforeStockList.get(0)
                                                                        ,bomResultCacheMap,expandBomDate,childBom,charaRuleMap,bomEntryBefore,0L);
                        }
                        else
                        {
                            bomEntryList.add(bomEntryAfter);
                        }
                        
                        bomMaterialIdSet = getBomEntryFeatureMaterialSet(bomEntryList);
                        // In a forward change, a material is disabled when it is not among the
                        // materials of the after-side entry or its expanded feature entries.
                        isDisable = !bomMaterialIdSet.contains(materialId);
                        if(isDisable) {
                            log.info("getEditDataStock,stockIdStr = "+stockIdStr+",isDisable=true,isDisable="+isDisable);
                            // A zero parent numerator makes the edit rows and the lower-level
                            // change built from parentQtyFz zero. The lower-level update still
                            // receives isDisable.
                            parentQtyFz = BigDecimal.ZERO;
                        }
                    }

            		editList = genStockEditDiffData(bomEntryBefore,bomEntryAfter,beforeWsList,afterWsList
            	        								,newBeforeStockList,newAfterStockList,parentQtyFz
                                                        ,parentQtyFm,ecoBomEntry,ecoBomEntryAfter,changeBill
                                                        ,childBom,orderType,xstockMap,sameBatchId,materialId,isDisable,filterObj);
            		if (editList.isEmpty() == false) {
            			gridList.addAll(editList);
            		}

                    // Lower levels are only revisited when there is no batch replacement on either
                    // side and the edit produced rows.
                    if (isNullWs && PlatformUtils.isNullList(editList) == false && PlatformUtils.isNullList(newBeforeStockList) == false) {
                        //批量替换变更前和变更后都没有,此时需要往底下层递归
                        for (int i = 0; i < newBeforeStockList.size(); i++) 
                        {

                            Map<String, Object> stockDataMap = newBeforeStockList.get(i);
                            Long stockEntryId = this.getLongValue(stockDataMap, "stockentry");
                            String xStockString = genXStockKeyString("B", String.valueOf(stockEntryId), orderType, "" , String.valueOf(materialId));
                            // Entries already recorded under a "B" key for this material are
                            // skipped, so they are not processed twice.
                            if (xstockMap.containsKey(xStockString)) 
                            {
                            	continue;
                            }
                            boolean isConverToXN = this.isConvertXN(stockDataMap, ecoBomEntry, ecoBomEntryAfter);
                            // Only in a forward change that turns the component into a jump-level
                            // part: the after BOM is expanded below this row, and its components
                            // are added as new rows with the expansion remark.
                            if (isConverToXN && isFroward) {
                            	Long pMaterialMasterId = materialId;
                                Date expandBomDate = this.getExpandBomDate(ecoBomEntryAfter,stockDataMap);
                            	
                            	List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom,stockDataMap,expandBomDate,
                            			      					  bomResultCacheMap,bomEntryAfter,pMaterialMasterId,false);
                                if (PlatformUtils.isNullList(bbdList) == false) {
                                	List<Map<String,Object>> addStockDataList = new ArrayList<>(bbdList.size());
                                	this.addBomNextResultToStock(stockDataMap, bbdList, addStockDataList, stockDataMap
                                			         ,sameBatchId, existsSet,ecoBomEntryAfter, changeBill,filterObj,gridList);
                                	if (addStockDataList.isEmpty() == false) {
                                		this.resetRemark(addStockDataList, convertXNRemark);
                                		gridList.addAll(this.convertAddData(addStockDataList, ecoBomEntryAfter, changeBill,filterObj));
                                	}
                                }
                            }

                            // Once a row yields a nonzero difference, totalDiffQty keeps that
                            // value for every later row in this loop. Only a zero difference is
                            // recomputed from one side: forward uses the after entry alone,
                            // otherwise the before entry alone.
                            if (totalDiffQty.compareTo(BigDecimal.ZERO) == 0) {
                                if (isFroward) {
                                    totalDiffQty = this.getDiffQty(null,bomEntryAfter,beforeWsList,afterWsList);
                                } else{
                                    totalDiffQty = this.getDiffQty(bomEntryBefore,null,beforeWsList,afterWsList);
                                }
                            }

                            if (isConverToUnXN || isDisable || totalDiffQty.compareTo(BigDecimal.ZERO) != 0) 
                            {
                                stockId = this.getLongValue(stockDataMap, "id");
                                log.info("getEditDataStock,isjumplevel ,begin update nextdata,stockId = "+stockId+",stockDataMap="
                    						   +stockDataMap.toString());
                                if(isShowDetialLog()) {
                                	LogUtils.genLogs53(logs,stockDataMap);
                                }
       
                    			// The parent change is totalDiffQty scaled by the parent
                    			// numerator, over the parent denominator. A difference of 2 with
                    			// parent quantity 3/4 passes 6 over 4. Recursion starts at level
                    			// 1.
                    			updateStockNextData(sameBatchId, MMCUtils.multiply(totalDiffQty,parentQtyFz), parentQtyFm
                    								  ,stockId, orderType,stockDataMap, gridList, 1
                    							      ,ecoBomEntry,ecoBomEntryAfter, changeBill,isConverToUnXN,isDisable,filterObj);

                            }
                        }
                    }

                    // Materials from the expanded after BOM that are not already on this stock are
                    // collected once per stock. The set removes duplicates across materials.
                    if (bomMaterialIdSet.isEmpty() == false) {
                        for (Long bomMaterialId : bomMaterialIdSet) {
                            if (materialIdSet.contains(bomMaterialId)) {
                                continue;
                            }

                            addNewMaterialIdSet.add(bomMaterialId);
                        }
                    }
            }
            
            if (addNewMaterialIdSet.isEmpty() == false) {
                //此部分需要新增新物料
                Map<Object, DynamicObject> addMaterial = BusinessDataServiceHelper.loadFromCache("bd_material", "number",
                                new QFilter[] {new QFilter("id","in" ,addNewMaterialIdSet)});
                // 新增特征物料后进行下层展开时增加
                for (Long material : addNewMaterialIdSet) 
                {
                    String addFeatureMaterialRemark =String.format(
                                    ResManager.loadKDString("新增特征物料“%1$s”后进行下层展开时增加。", "GetEcoEffectOrderBusiness_22",
                                                    "mmc-pdm-business"),addMaterial.get(material).getString("number"));
                    // New feature materials are added from this stock's before rows only, and use
                    // this stock's batch id.
                    List<Map<String,Object>> addStockDataList = this.getAddDataStock(beforeStockList,mftBomEntryMap,ecoBomEntryAfter,changeBill
                                ,mftBomMap,xstockMap,bomResultCacheMap,sameBatchId,wsMap,dataCacheMap
                                ,charaRuleMap,pmaterialCacheMap,material,filterObj);
                    if (addStockDataList.isEmpty() == false) {
                        this.resetRemark(addStockDataList, addFeatureMaterialRemark);
                    	gridList.addAll(addStockDataList);
                    }
                }

            }
        }

        if(this.isShowDetialLog()) {
        	LogUtils.genLogs52(logs,gridList);
        }
		return gridList;
	}

	/**
	 * 更新上一行数据变化的下一行数据内容
	 * @param level					递归层级,递归深度大于15时抛出异常,防止死循环
	 */
	private void updateStockNextData(Long sameBatchId, BigDecimal parentChangeQtyFz, BigDecimal parentChangeQtyFm,
			Long stockId, String orderType, Map<String, Object> parentStockMap,List<Map<String, Object>> gridList
			,int level,DynamicObject ecoBomEntryBefore,DynamicObject ecoBomEntryAfter,DynamicObject changeBill
			,boolean isConvertToUnXN,boolean isDisable,DynamicObject filterObj)
	{
		log.info("mmc-pdm-updateStockNextData:level ="+level+",stockId="
				 +stockId+",orderType="+orderType+",parentStockMap="+parentStockMap.toString()
				 +",isConvertToUnXN = "+isConvertToUnXN+",isDisable = "+isDisable+",filterObj = "+filterObj.getString("number"));
		// The check runs before the increment. Calls with levels 1 through 15 proceed, and the
		// sixteenth nested call throws, naming the bill and sequence of the parent row.
		if(level > 15)
		{
			String billno = getStringValue(parentStockMap,"billno");
			int parentseq = getIntValue(parentStockMap,"stockentry.seq");
			
			String errorString = String.format(ResManager.loadKDString("组件清单“%1$s”在进行下层序号“%2$s”查找时存在死循环，请检查。", "GetEcoEffectOrderBusiness_25", 
					"mmc-pdm-business", new Object[0]),billno,parentseq);								
			throw new KDBizException(errorString);
		}
		level = level + 1;
		Long stockEntryId = this.getLongValue(parentStockMap,"stockentry");
		//根据上一层获取数据
		List<Map<String, Object>> stockDataList = getMftStockDataByParent(stockId,orderType,stockEntryId);
		log.info("mmc-pdm-updateStockNextData:parentStockEntryId ="+stockEntryId+",stockId="
				 +stockId+",orderType="+orderType+",stockDataList="+stockDataList.toString());
		if (this.isShowDetialLog()) {
			String billno = getStringValue(parentStockMap,"billno");
			Long parentMaterialMasterId = this.getLongValue(parentStockMap, "stockentry.materielmasterid"); 
			LogUtils.genLogs54(logs,billno,orderType,stockEntryId,parentMaterialMasterId,stockDataList);
		}
		
		if (PlatformUtils.isNullList(stockDataList)) 
		{//没有数据,直接退出
			return;
		}

		BigDecimal oldParentFz = getBigDecimalValue(parentStockMap, "oldqtynumerator");		
		BigDecimal oldParentFm = getBigDecimalValue(parentStockMap, "oldqtydenominator");
		BigDecimal newParentFz = getBigDecimalValue(parentStockMap, "stockentry.qtynumerator");

		Long parentStockEntryId = this.getParentStockEntryId(parentStockMap);
		Set<Long> bomEntryIdSet = this.getBomEntryIdSetFromStockList(stockDataList);
		Map<Long,Fraction> bomEntryMap = this.queryBomEntryQty(bomEntryIdSet);
		// Decided by the parent's new numerator, not its old one.
		boolean isParentZero = newParentFz.compareTo(BigDecimal.ZERO) == 0;
		for (int i=0;i<stockDataList.size();i++) 
		{
			Map<String, Object> stockDataMap = stockDataList.get(i);
			// The fetched child map itself is stamped with the shared batch id before it is
			// copied, so the copy and any recursion carry it too.
			stockDataMap.put("samebatchid", sameBatchId); //同步批次相同
			BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
			
			// The disable and convert-to-non-jump-level cases are passed as one combined flag.
			Fraction totalDiffFraction = this.getNextStockDiffQty(stockDataMap,isParentZero
					                                             , oldParentFz, oldParentFm, parentChangeQtyFz
					                                             , parentChangeQtyFm,bomEntryMap,isDisable || isConvertToUnXN);
			
			
			BigDecimal totalDiffFz = totalDiffFraction.getMole();
			BigDecimal totalDiffFm = totalDiffFraction.getDone();
			
			log.info("mmc-pdm-updateStockNextData:i ="+i+",totalDiffFz="
				+totalDiffFz.toString()+",totalDiffFm="+totalDiffFm.toString()+",oldParentFz="
				+oldParentFz.toString()+",oldParentFm="+oldParentFm.toString()+",parentChangeQtyFz="
				+parentChangeQtyFz.toString()+",parentChangeQtyFm="+parentChangeQtyFm.toString()
				+",stockDataMap="+(stockDataMap == null ?"null":stockDataMap.toString()));
			
			// Rows with a zero difference produce no grid row and never recurse, even when they
			// are jump-level.
			if (totalDiffFz.compareTo(BigDecimal.ZERO) != 0) 
			{
				// The sign of the difference becomes the change type: "A" when positive, "B" when
				// negative. The quantity is stored as an absolute value. A difference of -1/2 on
				// an order quantity of 10 gives type "B", numerator 1, denominator 2 and standard
				// quantity 5.
				String changeType = totalDiffFz.compareTo(BigDecimal.ZERO) > 0 ? "A" : "B";
				BigDecimal changeFz = totalDiffFz.abs();
				BigDecimal changeFm = totalDiffFm;
                BigDecimal changeStandQty = MMCUtils.multiplyAndDivide(changeFz,orderQty,changeFm);
				Map<String,Object> dataMap = copyMap(stockDataMap);
				String remark = String.format(
						ResManager.loadKDString("上层为跳层件，子层增加分子数量“%1$s”。",
								"GetEcoEffectOrderBusiness_26", "mmc-pdm-business"),
								changeFz);
				if (totalDiffFz.compareTo(BigDecimal.ZERO) < 0) {
					remark = String.format(
							ResManager.loadKDString("上层为跳层件，子层分子数量减少了“%1$s”。",
									"GetEcoEffectOrderBusiness_27", "mmc-pdm-business"),
									changeFz);
				}					

                // Remark precedence is isDisable first, then isConvertToUnXN, then the sign-based
                // text, because each later assignment overwrites the earlier one.
                if (isConvertToUnXN) {
                    remark = String.format(ResManager.loadKDString(
                            "上层物料从跳层件变更为非跳层件，将子层数据进行失效操作，减少分子数量[%1$s]",
                            "GetEcoEffectOrderBusiness_18", "mmc-pdm-business"),
                            changeFz);
                }

                if (isDisable) {
                    remark = String.format(ResManager.loadKDString(
                            "上层物料不存在于BOM展开清单中，将子层数据进行失效操作，减少分子数量[%1$s]",
                            "GetEcoEffectOrderBusiness_20", "mmc-pdm-business"),
                            changeFz);
                }

				dataMap.put("remark", remark);
				dataMap.put("parentstockentryid", parentStockEntryId);
				Map<String,Object> gridMap = this.genGrideDataMap(dataMap,ecoBomEntryBefore,ecoBomEntryAfter,changeBill
						                       ,null,null,null,changeType, changeFz, changeFm, changeStandQty,filterObj);
				gridList.add(gridMap);
				// Only jump-level children recurse. This child's signed difference becomes the
				// next level's parent change, and stockId and orderType stay the same.
				if (this.getBooleanValue(stockDataMap, "stockentry.isjumplevel")) {
					this.updateStockNextData(sameBatchId,totalDiffFz,totalDiffFm,stockId
								,orderType,stockDataMap,gridList,level,ecoBomEntryBefore
								,ecoBomEntryAfter,changeBill,isConvertToUnXN,isDisable,filterObj);
				}
			}
		}
	}

}
