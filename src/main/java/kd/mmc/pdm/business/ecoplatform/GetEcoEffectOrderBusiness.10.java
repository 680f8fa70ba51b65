package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {
	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);// 引入Log类
	/**
	 * 按原表物料分录id获取对应的BOM、变更单及精细表分录映射
	 * @param  ecoBomEntryIdSet
	 * @return bomIdMap、ecoIdMap、pentryIdMap
	 * */
	public Map<String,Map<Long,Long>> getEcoBomEntryRefMap(Set<Long> ecoBomEntryIdSet){
		// 原BomEntryId 对应的原BOM的BomId
	    if(ecoBomEntryIdSet == null || ecoBomEntryIdSet.isEmpty()){
	      // This map has none of the three keys, so callers must null-check each refMap.get
	      // result, as getSameKeys and getMapset do.
	      return new HashMap<>(16);
	    }
	    Map<Long,Long> bomIdMap = new HashMap<>(16);
	    Map<Long,Long> ecoIdMap = new HashMap<>(16);
	    Map<Long,Long> pentryIdMap = new HashMap<>(16);
	    SqlBuilder sb = new SqlBuilder();
	    sb.append(" select");
	    sb.append(" h.fid ");
	    sb.append(",d.fentryid as fpentryid "); //精细表的物料信息的分录id
	    sb.append(",d2.fentryid as fecobomentryid "); //原表的物料信息id
	    sb.append(",d.fbomid as fbomid ");  //原BOMid
	    sb.append(" from t_pdm_bom_eco h " );
	    sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
	    sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
	    sb.append(" where  ");
	    sb.appendIn("d2.fentryid", ecoBomEntryIdSet.toArray());
	    // Only bills in status 'C' and refined rows with version control 'A' are mapped; other
	    // entries get no BOM or bill id.
	    sb.append(" and h.fbillstatus = 'C' ");
	    sb.append(" and d.fentryversioncontrol = 'A'  ");
	    try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("getRefEcoBomEntryData"), scmDBRoute, sb);) {
	      for (Row row : ds) {
	    	Long ecobillid = row.getLong("fid"); //ecoId-订单Id
	        Long fbomid = row.getLong("fbomid"); //原BOMid
	        Long fecobomentryid = row.getLong("fecobomentryid"); //原表物料Id
	        Long fpentryid = row.getLong("fpentryid"); //精细表的物料信息id
	        // If one original entry matches several rows, the last row read wins in all three
	        // maps.
	        bomIdMap.put(fecobomentryid, fbomid);
	        ecoIdMap.put(fecobomentryid, ecobillid);  
	        pentryIdMap.put(fecobomentryid, fpentryid); 
	      }
	    }
	    Map<String,Map<Long,Long>> dataMap = new HashMap<>(16);
	    dataMap.put("bomIdMap", bomIdMap);
	    dataMap.put("ecoIdMap", ecoIdMap);
	    dataMap.put("pentryIdMap", pentryIdMap);
	    return dataMap;
	}

	private Map<String,Object> updateByAllData(Set<Long> ecoBomEntryIdSet,boolean isAll){
		Map<String,Set<Long>> allData = this.getEffectAllData(ecoBomEntryIdSet,isAll,false);
		if(allData == null || allData.isEmpty()){
			return new HashMap<>(16);
		}
		Set<Long> ecoBillIdSet = allData.get("ecoBillIdSet");
	    Set<Long> childBomIdSet = allData.get("childBomIdSet");
	    Set<Long> allEcoBomEntryIdSet = allData.get("allEcoBomEntryIdSet"); 
	    // With exactly one child BOM and one change bill, all entries go into a single generation
	    // call and the split and merge steps are skipped.
	    if(childBomIdSet.size() == 1 && ecoBillIdSet.size() == 1){
	    	return autoCreateStockChange(childBomIdSet,ecoBillIdSet,allEcoBomEntryIdSet, "updateByAllData");
	    }
	    List<List<Long>> splitList = this.splitEcoBomData(allEcoBomEntryIdSet);
	    Map<String,Map<Long,Long>> refMap = this.getEcoBomEntryRefMap(allEcoBomEntryIdSet);
	    
	    List<List<Long>> loopList = this.splitEcoBomDataMerge(splitList,refMap);
	    //多个执行该方法
	    int size = loopList.size();
	    Map<String,Object> allResultMap = new HashMap<>(16);
	    for(int i=0; i < size; i++){
	    	List<Long> batchList = loopList.get(i);
	    	// Passing 0L is harmless here: getMapset reads oneEcoBomEntryId only when the batch
	    	// list is empty.
	    	Map<String,Set<Long>> aMap = getMapset(batchList,0L,refMap);
	    	// The cast holds because getMapset always stores HashSet instances.
	    	childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	    	ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	    	ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	    	Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "updateByAllData");
	    	this.mergeMap(allResultMap,aResultMap);
	    }	    	    
		return allResultMap;
	}	
	
	private String getSameKeys(Long oneEcoBomEntryId,Map<String,Map<Long,Long>> refMap){
		Map<Long,Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		Map<Long,Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap"); 
		// When the map is empty both ids fall back to 0. When the map is filled but lacks this
		// entry, get returns null, so every unmatched entry gets the same key.
		Long bomId = bomIdMap == null || bomIdMap.isEmpty() ? Long.valueOf(0L) : bomIdMap.get(oneEcoBomEntryId);
	    Long ecoId = ecoIdMap == null || ecoIdMap.isEmpty() ? Long.valueOf(0L) : ecoIdMap.get(oneEcoBomEntryId); 
	    return PlatformUtils.getUnionString(ecoId, bomId);
	}	
	
	//获取每单en集合
	private Map<String,Set<Long>> getMapset(List<Long> batchList,Long oneEcoBomEntryId,Map<String,Map<Long,Long>> refMap){
		    Map<String,Set<Long>> aMap = new HashMap<>(16);
		    Set<Long> childBomIdSet = new HashSet<>(16);
		    Set<Long> ecoBillIdSet = new HashSet<>(16);
		    Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
		    Map<Long,Long> bomIdMap = refMap == null ? null : refMap.get("bomIdMap");
		    Map<Long,Long> ecoIdMap = refMap == null ? null : refMap.get("ecoIdMap");		    
		    if(!PlatformUtils.isNullList(batchList)){
		    	 for(int i = 0; i < batchList.size(); i++){
					 Long ecoBomEntryId = batchList.get(i);
					 Long bomId = 0L;
					 Long ecoId = 0L;
					 if(bomIdMap != null && !bomIdMap.isEmpty()){
					    // A lookup miss returns null rather than 0; isNullLong decides whether it
					    // is added.
					    bomId = bomIdMap.get(ecoBomEntryId);
					 }
					 if(ecoIdMap != null && !ecoIdMap.isEmpty()){
						 ecoId = ecoIdMap.get(ecoBomEntryId);
					 }
					 if(!PlatformUtils.isNullLong(ecoBomEntryId)){
				         ecoBomEntryIdSet.add(ecoBomEntryId);
				     }
					 if(!PlatformUtils.isNullLong(bomId)){
				         childBomIdSet.add(bomId);
				     }
					 if(!PlatformUtils.isNullLong(ecoId)){
				         ecoBillIdSet.add(ecoId);
				     }				
			     }	
		    	}else{
		    	    Long bomId = 0L;
					Long ecoId = 0L;
					if(bomIdMap != null && !bomIdMap.isEmpty()){
					    bomId = bomIdMap.get(oneEcoBomEntryId);
					}
					if(ecoIdMap != null && !ecoIdMap.isEmpty()){
						 ecoId = ecoIdMap.get(oneEcoBomEntryId);
					}	
					if(!PlatformUtils.isNullLong(oneEcoBomEntryId)){
				         ecoBomEntryIdSet.add(oneEcoBomEntryId);
				     }
					if(!PlatformUtils.isNullLong(bomId)){
				         childBomIdSet.add(bomId);
				     }
					if(!PlatformUtils.isNullLong(ecoId)){
				         ecoBillIdSet.add(ecoId);
				     }	
		    }
   	      aMap.put("childBomIdSet", childBomIdSet);
	      aMap.put("ecoBillIdSet", ecoBillIdSet);
	      aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		  return aMap;
	}
	/**
	 * 根据精细表的bom的pentry行id，批量找变更单 
     * @param  pentryIdSet
     * @return 合并后的生成结果
     */	
	public Map<String,Object> createStockChangeByPentryId(Set<Long> pentryIdSet){
		// A null set throws here; only an empty one returns an empty result.
		if (pentryIdSet.isEmpty()) {
		      return new HashMap<>(16);
		}
	    SqlBuilder sb = new SqlBuilder();
	    sb.append(" select");
	    sb.append(" h.fid "); 
	    sb.append(",d2.fentryid as fecobomentryid "); //原物料分录id
	    sb.append(",d.fbomid as fbomid ");  //原BOMid
	    sb.append(",h.fauditdate as fauditdate ");  //原订单审核时间
	    sb.append(",d2.facttime as facttime ");  //原物料行变更时间
	    sb.append(",d.fseq as fpseq ");  //精细表的物料序号
	    sb.append(" from t_pdm_bom_eco h " );
	    sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
	    sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
	    sb.append(" where  ");
	    sb.appendIn("d.fentryid", pentryIdSet.toArray());
	    // There is no bill status filter here, so rows from bills in any status are grouped.
	    sb.append(" and d.fentryversioncontrol = 'A'  ");
	    
	    Map<String,Map<String,Set<Long>>> splitMap = new HashMap<>(16);
	    List<String> sortKetList = new ArrayList<>(16);
	    // The order by change time, audit date, bill id and sequence fixes which child BOM is seen
	    // first, and therefore the order in which the groups are generated below.
	    try (DataSet ds = DB.queryDataSet(getAlgoxKeyString("createStockChangeByPentryId"), scmDBRoute, sb).orderBy(new String[] { "facttime", "fauditdate", "fid", "fpseq" });) {
	      for (Row row : ds) {
	    	Long ecobillid = row.getLong("fid"); //ecoId-订单Id
	        Long childBomId = row.getLong("fbomid");
	        Long fecobomentryid = row.getLong("fecobomentryid");
	        //按child将1个变更单拆分为多个变更单处理
	        String keyString = String.valueOf(childBomId);
	        Map<String,Set<Long>> aMap = splitMap.get(keyString);
	        if(aMap == null){
	        	aMap = new HashMap<>(16);
	        }
	        Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        childBomIdSet.add(childBomId);
	        ecoBillIdSet.add(ecobillid);
	        ecoBomEntryIdSet.add(fecobomentryid);
	        aMap.put("childBomIdSet", childBomIdSet);
	        aMap.put("ecoBillIdSet", ecoBillIdSet);
	        aMap.put("ecoBomEntryIdSet", ecoBomEntryIdSet);
		    splitMap.put(keyString, aMap);
		    // HashMap keeps no order, so this list records each child BOM key once, in query
		    // order; it drives the generation loop.
		    if(!sortKetList.contains(keyString)){
                sortKetList.add(keyString);
		    }
	      }
	    }
	    Map<String,Object> allResultMap = new HashMap<>(16);
	    for(int i=0; i<sortKetList.size(); i++){
	    	String keyString = sortKetList.get(i);
	    	Map<String,Set<Long>> aMap = splitMap.get(keyString);
	    	Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "createStockChangeByPentryId");
	        this.mergeMap(allResultMap,aResultMap);
	    }    
	    return allResultMap;
	}
	/**
	 * 根据原数据ID生成
     * @param  ecoBomEntryIdSet
     * @param  isAll
     * @return 合并后的生成结果
     */
	public Map<String,Object> createStockChangeByKey(Set<Long> ecoBomEntryIdSet,boolean isAll){
	    // A null set throws here. isAll is passed through to getEffectAllData.
	    if (ecoBomEntryIdSet.isEmpty()) {
	      return new HashMap<>(16);
	    }
	    return this.updateByAllData(ecoBomEntryIdSet,isAll);
	}
	/**
	 * 根据原bomEntryId，按变更单和BOM分组后逐组生成
     * @param  ecoBomEntryIdList
     * @return 合并后的生成结果
     */	
	public Map<String,Object> createStockChangeLoop(List<Long> ecoBomEntryIdList){
		if (ecoBomEntryIdList.isEmpty()) {
		      return new HashMap<>(16);
		}
		//按变更单和BOM分组，每组执行1次
		int size = ecoBomEntryIdList.size();
        Map<String,Object> allResultMap = new HashMap<>(16);
        Map<String,Map<Long,Long>> refMap = this.getEcoBomEntryRefMap(new HashSet<>(ecoBomEntryIdList));
        Map<String,List<Long>> groupMap = new HashMap<>(16);
        List<String> sortList = new ArrayList<>(16);
		// Groups keep the order in which their first entry appears. For example, entries
		// [11,12,13] with (bill 5, BOM 7), (5, 8), (5, 7) give two groups: [11,13] and then [12].
		for(int i=0; i < size; i++){
			 Long ecoBomEntryId = ecoBomEntryIdList.get(i);
			 String oneKeys = this.getSameKeys(ecoBomEntryId,refMap);
			 List<Long> gList = groupMap.get(oneKeys);
			 if(gList == null){
				 gList = new ArrayList<>(16);
			 }	
			 gList.add(ecoBomEntryId);
			 groupMap.put(oneKeys, gList);
			 if(!sortList.contains(oneKeys)){
				 sortList.add(oneKeys);
			 }
		}
		for(String oneKeys: sortList){
			List<Long> subList = groupMap.get(oneKeys);
			// Duplicate ids in a group collapse here, because getMapset collects them into sets.
			Map<String,Set<Long>> aMap = this.getMapset(subList,0L,refMap);
			Set<Long> childBomIdSet = aMap.get("childBomIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("childBomIdSet");
	        Set<Long> ecoBillIdSet = aMap.get("ecoBillIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBillIdSet");
	        Set<Long> ecoBomEntryIdSet = aMap.get("ecoBomEntryIdSet") == null ? new HashSet<>(16) : (HashSet<Long>)aMap.get("ecoBomEntryIdSet");
	        Map<String,Object> aResultMap = this.autoCreateStockChange(childBomIdSet,ecoBillIdSet,ecoBomEntryIdSet, "createStockChangeLoop");
	        this.mergeMap(allResultMap,aResultMap);
		}    
	    return allResultMap;
	}
	
	/**
	 * Only presence is tested, because initCharaRuleno only ever stores TRUE and leaves entries
	 * without a rule out of the map.
	 */
	private boolean isCharaRuleno(Map<Long,Boolean> cacheMap,Long bomentryId){
		return cacheMap.containsKey(bomentryId);
	}
	
	/**
	 * Fills cacheMap in place with the BOM entry ids that have a character rule id greater than 0.
	 * cacheMap and both sets must be non-null.
	 */
	private void initCharaRuleno(Set<Long> bomentryIdSet,Set<Long> bomIdSet,Map<Long,Boolean> cacheMap){
		//bomIdSet优先从bom直接更新
		if(!bomIdSet.isEmpty()){
			long startTime = System.currentTimeMillis();
		    SqlBuilder sb = new SqlBuilder();
		    sb.append(" select d.fentryid as fbomentryid ");
		    sb.append(" from t_pdm_mftbomentry d ");
		    sb.append(" where ");
		    sb.appendIn("d.fid",bomIdSet.toArray());
		    sb.append(" and exists(Select 1 from t_pdm_superbomchrulentry a where a.fentryid = d.fentryid and a.fchararuleid > 0) ");
		    try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb);) {
		      for (Row row : ds) {
		        cacheMap.put(row.getLong("fbomentryid"), Boolean.TRUE); 
		      }
		    }
		    long enddate = System.currentTimeMillis() - startTime;
		    log.info("initCharaRuleno1,cost:" + enddate + "ms,bomIdSet.size=" + bomIdSet.size());
		}
		//再按bomentryIdSet更新
		if(!bomentryIdSet.isEmpty()){
			long startTime = System.currentTimeMillis();
			SqlBuilder sb = new SqlBuilder();
		    sb.append(" select fentryid as fbomentryid ");
		    sb.append(" from t_pdm_superbomchrulentry ");
		    sb.append(" where ");
		    sb.appendIn(" fentryid",bomentryIdSet.toArray());
		    sb.append(" and fchararuleid > 0 ");
		    try (DataSet ds = DB.queryDataSet(this.getAlgoxKeyString("initCharaRuleno"), scmDBRoute, sb);) {
		      for (Row row : ds) {
		        cacheMap.put(row.getLong("fbomentryid"), Boolean.TRUE); 
		      }
		    }
		    long enddate = System.currentTimeMillis() - startTime;
		    log.info("initCharaRuleno2,cost:" + enddate + "ms,bomentryIdSet.size=" + bomentryIdSet.size());
	    }		
	}	
}
