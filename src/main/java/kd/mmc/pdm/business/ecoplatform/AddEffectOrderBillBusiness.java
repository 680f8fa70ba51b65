/*
 * Turns grid rows describing a BOM change or a routing change into effect-order records
 * (pdm_ecoeffectorderbill), then pushes those records to downstream bills and writes each outcome
 * back onto the records. addData makes two passes over the rows. The first pass collects IDs so
 * that stock lists, process plans, filters and order statuses are each fetched in one batch. The
 * second pass groups rows into heads by a computed key and adds an entry, an optional before-entry
 * and an after-entry for each row, and the heads are then saved together. genNextBillData reloads
 * saved records by ID, sorts them by target entity, pushes them through the conversion service in
 * batches, saves the targets and records a success ("B") or failure ("C") result on each
 * after-entry. deleteNextBillData takes the same ID list and removes records whose after-entries
 * all still hold the unprocessed result "A". No state is kept between calls; every cache map is
 * local to one call.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.EffectOrderConst;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 生成影响订单记录
 */
public class AddEffectOrderBillBusiness {
	private static final Log log = LogFactory.getLog(AddEffectOrderBillBusiness.class);

    /**
     * Batch limit for createNextBillByBotp: a push fires only once the pending list grows past
     * this value, so a full batch holds 15001 source bills.
     */
    private static final int MAXBOTPSIZE = 15000;
    /**
     * Route used only by the raw SQL in deleteNextBillData, which reads the effect-order tables
     * directly.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");
	
	/**
	 * 将要新增的影响订单记录保存到数据库，并返回新增数据ID列表
	 * @param gridDataList
	 * @param updateObject A-BOM变更B-路线变更
	 * @return 新增数据ID列表
	 */
	public List<Object> addData(List<Map<String, Object>> gridDataList, String updateObject) {
		// A list that PlatformUtils.isNullList flags returns null, not an empty list, so callers
		// must handle a null ID list.
		if(PlatformUtils.isNullList(gridDataList)) {
			return null;
		}
		
		// Only "B" selects the routing path; "A", null or any other value falls through to the BOM
		// path.
		if(isRouteChange(updateObject)) {
			return this.addDataByRouteChange(gridDataList);
		}
		
		return this.addDataByBomChange(gridDataList);
	}
	
	/**
	 * 由路线变更产生影响单
	 * @param gridDataList
	 * @return
	 */
	private List<Object> addDataByRouteChange(List<Map<String, Object>> gridDataList) {
		// Fixed to "B" so that every shared getter below reads the "...sfc" routing columns of the
		// grid row.
		String updateObject="B";
		int size=gridDataList.size();
		Map<String,DynamicObject> headMap=new HashMap<>(16);
		List<DynamicObject> saveList=new ArrayList<>(16);
		// These sets are filled in the first pass so that each lookup becomes a single IN query
		// instead of one query per row.
		Set<Long> sfcManftechEntryIdSet=new HashSet<>(16);		
		Set<Long> filterIdSet=new HashSet<>(16);
		Map<String,Set<Long>> orderEntryIdMap=new HashMap<>(16);
		
		for(int i=0;i<size;i++) {
			Map<String, Object> dataMap = gridDataList.get(i);
			Long sfcManftechEntryId=getSfcManfTechEntryId(dataMap);
			if(!PlatformUtils.isNullLong(sfcManftechEntryId)) {
				sfcManftechEntryIdSet.add(sfcManftechEntryId);
			}			
			
			// The filter ID is needed later for the transmit decision; duplicates collapse in the
			// set.
			Long ecoRequireFilterId=getEcoRequireFilterId(dataMap, updateObject);
			filterIdSet.add(ecoRequireFilterId);
			
			this.addOrderEntryIdToMap(dataMap, orderEntryIdMap, updateObject);
		}
		
		List<Map<String,Object>> sfcManftechDataList=null;
		// When no row carries a process-plan entry ID (for example, every change type is "A"), the
		// list stays null; addBeforeEntryDataB returns before it reads the list for such rows, so
		// null is never searched.
		if(!sfcManftechEntryIdSet.isEmpty()) {
		   QFilter qFilter=new QFilter("oprentryentity.id","in",sfcManftechEntryIdSet);
		   DataSet ds=this.getSfcManftechDataSet(qFilter);
		   sfcManftechDataList= MMCUtils.parseToList(ds);
		}
		
		Map<Object,DynamicObject> filterMap=this.getEcoFilterData(filterIdSet);
		// Keys have the form "<order entity>_<order entry id>", the same format rebuilt in the
		// loop below.
		Map<String,DynamicObject> orderStatusMap= this.queryOrderStatus(orderEntryIdMap);
		
		long startTime=System.currentTimeMillis();		
		// Code rules are cached per org for this call only. A null result is cached too, so an org
		// without a rule is looked up once.
		Map<Long,CodeRuleInfo> codeRuleInfoMap=new HashMap<>(16);
		ORM orm= ORM.create();
		// The second pass must follow the batched queries, because building each row needs the
		// status, filter and process-plan data already in memory.
		for(int i=0;i<size;i++) {
			Map<String, Object> dataMap = gridDataList.get(i);
			
			Long ecoRequireFilterId=getEcoRequireFilterId(dataMap, updateObject);
			String orderEntityName=getOrderEntityName(dataMap, updateObject);
			Long orderEntryId=this.getOrderEntryId(dataMap,updateObject);
			
			// Precondition: each row's order entry and filter must be found, because isTransmit
			// reads both objects without a null check.
			boolean isTransmit=isTransmit(orderStatusMap.get(orderEntityName+"_"+orderEntryId),filterMap.get(ecoRequireFilterId));
			DynamicObject head=this.buildHead(dataMap, headMap, codeRuleInfoMap, saveList,
					orm, updateObject,isTransmit);
			// The order of these calls matters. The entry is reused when the head already has one
			// for the same change entry, the before-entry is deduplicated per process-plan entry,
			// and a new after-entry is always appended for the row.
			DynamicObject entry = this.addEntryDataB(dataMap, head);
			this.addBeforeEntryDataB(dataMap, head, entry, sfcManftechDataList);
			this.addAfterEntryData(dataMap, head, entry,isTransmit);
		}
		
		long enddate=System.currentTimeMillis()-startTime;
		log.info(String.format("------AddEffectOrderBillBusiness.addDataByRouteChange route.size:%s,cost:%s,saveList.size:%s", size,enddate,saveList.size()));
		
		return this.saveResult(saveList);
	}
	
	private Long getOrgId(Map<String, Object> dataMap, String updateObject)
	{
		String fieldNumber="org";
		if(isRouteChange(updateObject)) {
			fieldNumber="orgsfc";
		}
		return this.getLongValue(dataMap, fieldNumber);
	}
	
	/**
	 * Returns the head shared by all rows with the same group key, creating it on first sight. A
	 * new head receives its ID, bill number and place in saveList here, so saveList keeps
	 * first-appearance order.
	 */
	private DynamicObject buildHead(Map<String, Object> dataMap, 
			Map<String,DynamicObject> headMap, 
			Map<Long,CodeRuleInfo> codeRuleInfoMap,
			List<DynamicObject> saveList, ORM orm, String updateObject,boolean isTransmit)
	{
		String groupHeadKeyStrinng=getHeadGroupKeyString(dataMap,updateObject,isTransmit);		
		DynamicObject head=headMap.get(groupHeadKeyStrinng);
		if(head==null) {
			head=this.addHeadData(dataMap, updateObject);
			// The ID is set before numbering so that both the code rule and the "AUTO-" fallback
			// can use the complete head.
			head.set("id",this.genLongId(orm, "pdm_ecoeffectorderbill"));
			// addHeadData always writes an empty billno, so this branch runs for every new head.
			if(StringUtils.isEmpty(head.getString("billno"))) {
				Long orgId = this.getOrgId(dataMap, updateObject);	
				CodeRuleInfo codeRuleInfo =  codeRuleInfoMap.get(orgId);
	        	// The containsKey check tells "never looked up" apart from "looked up and got
	        	// null", so an org with no rule is not queried again.
	        	if (codeRuleInfo == null && !codeRuleInfoMap.containsKey(orgId)) {
	                codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pdm_ecoeffectorderbill", head, String.valueOf(orgId));
	                codeRuleInfoMap.put(orgId, codeRuleInfo);
	            }
	            
	            // With no code rule the number is derived from the generated ID; for example, ID
	            // 1234567890 gives "AUTO-1234567890".
	            if(codeRuleInfo==null) {
	            	head.set("billno", "AUTO-"+head.getLong("id"));
	            }
	            else {
	               head.set("billno", this.getNumbers(codeRuleInfo, head));
	            }
	          }
			// The key is registered only after numbering succeeds, so a failure in
			// CodeRuleServiceHelper leaves no half-built head in the map.
			headMap.put(groupHeadKeyStrinng, head);
			saveList.add(head);
		}
		return head;
	}
	
	/**
	 * 由BOM变更产生影响单
	 * @param gridDataList
	 * @return 新增的ID列表
	 */
	private List<Object> addDataByBomChange(List<Map<String, Object>> gridDataList){
		// The BOM path fixes updateObject to "A" so that the shared getters read the non-suffixed
		// grid columns.
		int size=gridDataList.size();
		String updateObject="A";
		Map<String,DynamicObject> headMap=new HashMap<>(16);
		List<DynamicObject> saveList=new ArrayList<>(16);
		Set<Long> productMaterialMftIdSet=new HashSet<>(16);
		Set<Long> pomStockEntryIdSet=new HashSet<>(16);
		Set<Long> omStockEntryIdSet=new HashSet<>(16);
		Set<Long> filterIdSet=new HashSet<>(16);
		Map<String,Set<Long>> orderEntryIdMap=new HashMap<>(16);
		
		for(int i=0;i<size;i++) {
			Map<String, Object> dataMap = gridDataList.get(i);
			String orderType=this.getStringValue(dataMap, "ordertype");
			Long stockEntryId=this.getMftStockEntryId(dataMap);
			if(!PlatformUtils.isNullLong(stockEntryId)) {
				// Order type "A" sends the stock entry to the production-order stock query; every
				// other value, including null, goes to the outsourcing one. getStockEntryData uses
				// the same split later, so each row searches the list that was filled for it.
				if("A".equals(orderType)) {
					pomStockEntryIdSet.add(stockEntryId);
				}
				else {
					omStockEntryIdSet.add(stockEntryId);
				}
			}
			// Product material IDs are gathered so that their master IDs can be loaded in one
			// cached call for addEntryDataA.
			productMaterialMftIdSet.add(this.getLongValue(dataMap, "productmaterialmft"));
			Long ecoRequireFilterId=this.getEcoRequireFilterId(dataMap, updateObject);
			filterIdSet.add(ecoRequireFilterId);
			addOrderEntryIdToMap(dataMap, orderEntryIdMap, updateObject);			
		}
		
		// Presized and left empty when no IDs were gathered, so addEntryDataA always receives a
		// non-null map on this path.
		Map<Object,DynamicObject> mftMap=new HashMap<>(productMaterialMftIdSet.size());
		if(!productMaterialMftIdSet.isEmpty()) {
			mftMap=this.getMasterIdByMftId(productMaterialMftIdSet);
		}
		
		Map<Object,DynamicObject> filterMap=this.getEcoFilterData(filterIdSet);
		Map<String,DynamicObject> orderStatusMap= this.queryOrderStatus(orderEntryIdMap);
		
		// These lists stay null when no row of that order type has a stock entry ID; such rows
		// return early in addBeforeEntryDataA before any list is searched.
		List<Map<String,Object>> pomStockDataList=null;
		List<Map<String,Object>> omStockDataList=null;
		if(!pomStockEntryIdSet.isEmpty()) {
		   QFilter qFilter=new QFilter("stockentry.id","in",pomStockEntryIdSet);
		   DataSet ds=this.getPomMftStockDataSet(qFilter);
		   pomStockDataList= MMCUtils.parseToList(ds);
		}
		
		if(!omStockEntryIdSet.isEmpty()) {
		   QFilter qFilter=new QFilter("stockentry.id","in",omStockEntryIdSet);
		   DataSet ds=this.getOmMftStockDataSet(qFilter);
		   omStockDataList=MMCUtils.parseToList(ds);
		}
		
		long startTime=System.currentTimeMillis();		
		Map<Long,CodeRuleInfo> codeRuleInfoMap=new HashMap<>(16);
		ORM orm= ORM.create();
		for(int i=0;i<size;i++) {
			Map<String, Object> dataMap = gridDataList.get(i);
			Long ecoRequireFilterId=getEcoRequireFilterId(dataMap, updateObject);
			String orderEntityName=getOrderEntityName(dataMap, updateObject);
			Long orderEntryId=this.getOrderEntryId(dataMap,updateObject);						
			// Same transmit decision as on the routing path; the flag becomes part of the head
			// key, so one head never mixes transmitted and untransmitted rows.
			boolean isTransmit=isTransmit(orderStatusMap.get(orderEntityName+"_"+orderEntryId),filterMap.get(ecoRequireFilterId));
			DynamicObject head=this.buildHead(dataMap, headMap, codeRuleInfoMap, saveList,
					orm, updateObject,isTransmit);
			// Each entry is deduplicated by BOM change entry and material master, so several grid
			// rows for the same component add only extra after-entries.
			DynamicObject entry = this.addEntryDataA(dataMap, head,mftMap);
			this.addBeforeEntryDataA(dataMap, head, entry, pomStockDataList,omStockDataList);
			this.addAfterEntryData(dataMap, head, entry,isTransmit);
		}
		long enddate=System.currentTimeMillis()-startTime;
		log.info(String.format("------AddEffectOrderBillBusiness.addDataByBomChange bom.size:%s,cost:%s,saveList.size:%s", size,enddate,saveList.size()));
		return this.saveResult(saveList);
	}
	
	/**
	 * Groups order entry IDs by order entity so that queryOrderStatus issues one query per entity;
	 * a repeated ID collapses in the set.
	 */
	private void addOrderEntryIdToMap(Map<String, Object> dataMap, Map<String, Set<Long>> orderEntryIdMap,
			String updateObject)
	{
		String orderEntityName=getOrderEntityName(dataMap, updateObject);
		Set<Long> orderEntryIdSet=orderEntryIdMap.get(orderEntityName);
		if(orderEntryIdSet==null) {
			orderEntryIdSet=new HashSet<>(16);
		}
		
		orderEntryIdSet.add(getOrderEntryId(dataMap,updateObject));
		orderEntryIdMap.put(orderEntityName,orderEntryIdSet);
	}

	/**
	 * Only "A" reads the BOM column; every other value, null included, reads the routing column
	 * "orderentryidsfc".
	 */
	private Long getOrderEntryId(Map<String, Object> dataMap, String updateObject)
	{
		if("A".equals(updateObject)) {
			return this.getLongValue(dataMap, "orderentryid");
		}
		
		return this.getLongValue(dataMap, "orderentryidsfc");
	}

	/**
	 * Reads header billstatus and entry planstatus for the collected order entries, one query per
	 * order entity. Rows are keyed "<entity>_<entryid>", matching the lookups in both add paths;
	 * an entry the query does not return simply has no key.
	 */
	private Map<String,DynamicObject> queryOrderStatus(Map<String,Set<Long>> orderMap)
	{
		String selectProperties="id,billstatus,treeentryentity entryid,treeentryentity.planstatus planstatus";
		Map<String, DynamicObject> orderEntryStatusMap=new HashMap<>(64);
		for(Map.Entry<String, Set<Long>> entrys : orderMap.entrySet()) {
			String orderEntityName=entrys.getKey();
			Set<Long> orderEntryIdSet=entrys.getValue();
			
			DynamicObjectCollection coll= QueryServiceHelper.query(orderEntityName, selectProperties, 
					new QFilter[] {new QFilter("treeentryentity.id","in",orderEntryIdSet)});
		    for(DynamicObject order : coll) {
		    	orderEntryStatusMap.put(orderEntityName+"_"+order.getLong("entryid"), order);
		    }
		}
			
		return orderEntryStatusMap;
	}
	
	/**
	 * Saves all heads in one "save" operation with the options from getOperateOption. An empty
	 * list returns null without saving; a non-empty error text from PlatformUtils.getErrorMsg
	 * aborts with a KDBizException, so the caller either gets the success IDs or an exception.
	 */
	private List<Object> saveResult(List<DynamicObject> saveList)
	{
		List<Object> successDataList = null;
		if(!saveList.isEmpty()) {
	         OperateOption option=this.getOperateOption();
		   OperationResult saveResult=OperationServiceHelper.executeOperate("save", "pdm_ecoeffectorderbill",
					 saveList.toArray(new DynamicObject[saveList.size()]), option);
		   if (saveResult.getAllErrorOrValidateInfo()!= null) {
			   String errorString=PlatformUtils.getErrorMsg(saveResult);
			   if(!StringUtils.isEmpty(errorString)) {
				   String errorStr=String.format(ResManager.loadKDString("保存影响订单结果记录时发生错误：%1$s。",
					"AddEffectOrderBillBusiness_8", "mmc-pdm-business"), errorString);
					   throw new KDBizException(errorStr);
			   }
		   }
		   successDataList=saveResult.getSuccessPkIds();
		}
		return successDataList;
	}
	
	private boolean isRouteChange(String updateObject) {
		return "B".equals(updateObject);
	}

	/**
	 * 根据实体标识，生成并返回实体数据ID（长整型）
	 * @param orm
	 * @param entityname
	 * @return
	 */
	public Long genLongId(ORM orm,String entityname) {
		// IDs come from the ORM sequence for the named entity, so heads have IDs before they are
		// saved.
		return orm.genLongId(entityname);
	}

	/**
	 * 删除变更后分录均未处理的影响单
	 * @param successDataList 影响单的ID
	 */
	public void deleteNextBillData(List<Object> successDataList)
	{
		// Selects the listed heads that have no entry joined to an after-entry whose update result
		// differs from "A". A head qualifies when every after-entry is still "A" (unprocessed),
		// and also when it has no after-entries at all.
		SqlBuilder sb=new SqlBuilder();
		sb.append(" select ");
		sb.append(" h.fid ");
		sb.append(" from t_pdm_effectorderbill h ");
		sb.append(" where ");
		sb.appendIn("h.fid",successDataList);
		sb.append(" and not exists(select d.fentryid from t_pdm_effectorderentry d  ");
		sb.append(" inner join t_pdm_effectorderafter d1 on d.fentryid = d1.fentryid  ");
		sb.append(" where d.fid = h.fid  ");
		sb.append(" and  d1.fupdateresult <> 'A' ) ");

		List<Object> deleteIdList=new ArrayList<>(successDataList.size());
		// try-with-resources closes the DataSet even if reading a row throws.
		try(DataSet ds = DB.queryDataSet(AddEffectOrderBillBusiness.class.getName() + "deleteNextBillData", scmDBRoute, sb)){
			for(Row row : ds) {
				deleteIdList.add(row.getLong("fid"));
			}
		}

		// Deletion goes through DeleteServiceHelper rather than SQL, and it is skipped when
		// nothing qualified.
		if(!deleteIdList.isEmpty()) {
			QFilter qfilter=new QFilter("id","in", deleteIdList);
			DeleteServiceHelper.delete("pdm_ecoeffectorderbill", 
					new QFilter[] {qfilter});
		}
	}
	
	/**
	 * 1.生成下层单据；2.更新影响单数据记录表；3.返回处理结果信息
	 * @param successDataList
	 * @param changeType
	 * @return 返回失败时，错误信息，及保存成功的下层对象ID
	 */
	public Map<String,Object> genNextBillData(List<Object> successDataList, String changeType) {
		// The same "B" test as addData picks the routing path; every other value builds stock-list
		// targets.
		if(isRouteChange(changeType)) {
			return this.genNextBillDataByRouteChange(successDataList);
		}
		
		return this.genNextBillDataByBomChange(successDataList);
	}
	
	private Map<String,Object> genNextBillDataByBomChange(List<Object> successDataList) {
		// All result keys are preset so that callers find every key even on an early return; a
		// null ID list means that no target type was processed.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("errormsg", "");
		resultMap.put("xstockids_pom", null);
		resultMap.put("xstockids_om", null);
		resultMap.put("stockids_pom", null);
		resultMap.put("stockids_om", null);
		
		if(PlatformUtils.isNullList(successDataList)) {
			return resultMap;
		}
		
		// 批量加载
		DynamicObject[] orderDatas = BusinessDataServiceHelper.load(successDataList.toArray(),
				EntityMetadataCache.getDataEntityType("pdm_ecoeffectorderbill"));
		if(orderDatas == null || orderDatas.length < 1) {
			return resultMap;
		}
		
		// For a bill whose order bill type is one of the two stock types, exactly one of these
		// four lists can accept it: the bill type picks pom or om, and isXStock picks the split
		// variant or the standard one.
		List<DynamicObject> xPomMftStockList = this.dealGroupType(orderDatas,
				"pom_xmftstock");// 拆件（采购生产订单）
		List<DynamicObject> xOmMftStockList = this.dealGroupType(orderDatas,
				"om_xmftstock");// 拆件（委外订单）
		List<DynamicObject> pomMftStockList = this.dealGroupType(orderDatas,
				"pom_mftstock");// 生产组件清单（采购生产订单）
		List<DynamicObject> omMftStockList = this.dealGroupType(orderDatas,
				"om_mftstock"); // 委外组件清单（委外订单）
		
		Map<String,Object> subResultMap=null;
		StringBuilder sb=new StringBuilder();
		String msg=null;
		List<Object> successfulPkIds=null;
		if(!PlatformUtils.isNullList(xPomMftStockList)) {
			// 采购生产订单（拆件）			
			subResultMap = this.createNextBillByBotp(xPomMftStockList, "pom_xmftstock");
			// Each block repeats the same pattern: push, read the error text, append it, prepend
			// it to the combined message, and store the IDs saved for that target type under its
			// own key.
			msg=subResultMap.get("errormsg")==null? "" : subResultMap.get("errormsg").toString();
			successfulPkIds= PlatformUtils.getPkIdsFromMap(subResultMap,"successpkids");
			addString(msg,sb);
			genUnionMsg(msg, resultMap);
			resultMap.put("xstockids_pom", successfulPkIds);
		}
		
		if(!PlatformUtils.isNullList(xOmMftStockList)) {
			// 委外订单（拆件）			
			subResultMap = this.createNextBillByBotp(xOmMftStockList, "om_xmftstock");
			msg=subResultMap.get("errormsg")==null? "" : subResultMap.get("errormsg").toString();
			successfulPkIds= PlatformUtils.getPkIdsFromMap(subResultMap,"successpkids");
			addString(msg,sb);
			genUnionMsg(msg, resultMap);
			resultMap.put("xstockids_om", successfulPkIds);
		}
		
		if(!PlatformUtils.isNullList(pomMftStockList)) {
			// 生产组件清单（采购生产订单）(标准单据)
			subResultMap = this.createNextBillByBotp(pomMftStockList,"pom_mftstock"); // 采购生产生产组件清单
			msg = subResultMap.get("errormsg")==null? "" : subResultMap.get("errormsg").toString();
			successfulPkIds= PlatformUtils.getPkIdsFromMap(subResultMap,"successpkids");
			addString(msg,sb);
			genUnionMsg(msg, resultMap);
			resultMap.put("stockids_pom", successfulPkIds);
		}
		
		if(!PlatformUtils.isNullList(omMftStockList)) {
			// 生产组件清单（委外订单） (标准单据)
			subResultMap = this.createNextBillByBotp(omMftStockList,"om_mftstock");               
			msg = subResultMap.get("errormsg")==null? "" : subResultMap.get("errormsg").toString();
			successfulPkIds= PlatformUtils.getPkIdsFromMap(subResultMap,"successpkids");
			addString(msg,sb);
			genUnionMsg(msg, resultMap);
			resultMap.put("stockids_om", successfulPkIds);
		}
		
		// All four lists are non-null here (dealGroupType always returns a list), so size() is
		// safe in the log line.
		log.info(String.format("------AddEffectOrderBillBusiness.genNextBillDataByBomChange successDataList.size:%s,xPomMftStockList.size:%s,xOmMftStockList.size:%s,pomMftStockList.size:%s,ENTITY_OMMFTSTOCK.size:%s",
				successDataList.size(),xPomMftStockList.size(),xOmMftStockList.size(),pomMftStockList.size(),omMftStockList.size()));
		return resultMap;
	}
	
	private Map<String,Object> genNextBillDataByRouteChange(List<Object> successDataList) {
		// The routing path has one possible target, so only one ID key is preset.
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("errormsg", "");
		resultMap.put("xsfcmanftechids_sfc", null);
		
		if(PlatformUtils.isNullList(successDataList)) {
			return resultMap;
		}
		
		// 批量加载
		DynamicObject[] orderDatas = BusinessDataServiceHelper.load(successDataList.toArray(),
				EntityMetadataCache.getDataEntityType("pdm_ecoeffectorderbill"));
		if(orderDatas == null || orderDatas.length < 1) {
			return resultMap;
		}
		
		// For the routing target, dealGroupType drops only records whose filter mode is "A" and
		// keeps every other record.
		List<DynamicObject> xSfcManfTechList = this.dealGroupType(orderDatas,
				"sfc_xmanftech");// 拆件（工艺计划变更单）
		
		Map<String,Object> subResultMap=null;
		StringBuilder sb=new StringBuilder();
		String msg=null;
		List<Object> successfulPkIds=null;
		if(!PlatformUtils.isNullList(xSfcManfTechList)) {
			// 工艺计划（拆件）			
			subResultMap = this.createNextBillByBotp(xSfcManfTechList, "sfc_xmanftech");
			msg=subResultMap.get("errormsg")==null? "" : subResultMap.get("errormsg").toString();
			successfulPkIds= PlatformUtils.getPkIdsFromMap(subResultMap,"successpkids");
			addString(msg,sb);
			genUnionMsg(msg, resultMap);
			resultMap.put("xsfcmanftechids_sfc", successfulPkIds);
		}
		
		log.info(String.format("------AddEffectOrderBillBusiness.genNextBillDataByRouteChange,successDataList.size:%s,xSfcManfTechList.size:%s",
				successDataList.size(),xSfcManfTechList.size()));
		return resultMap;
	}
	
	/**
	 * Prepends the new message to the existing one with a space between them. With an existing ""
	 * and msg "E1" the result is "E1 "; adding "E2" then gives "E2 E1 ". An empty msg leaves the
	 * map unchanged.
	 */
	public void genUnionMsg(String msg, Map<String, Object> resultMap)
	{
		if(StringUtils.isNotEmpty(msg)) {
			msg = msg+" "+(resultMap.get("errormsg")==null? "" : resultMap.get("errormsg").toString());	
			resultMap.put("errormsg", msg);
		}
	}

	/**
	 * The first non-empty message is appended bare, and later ones are each followed by CRLF: "a",
	 * "b", "c" give "ab\r\nc\r\n". Empty messages are skipped.
	 */
	public void addString(String msg, StringBuilder sb)
	{
		if(!StringUtils.isEmpty(msg)) {
			if(sb.length()<1) {
				sb.append(msg);
			}
			else {
				sb.append(msg).append("\r\n");
			}
		}
	}

	// 通过BOTP创建下层单据
	public Map<String,Object> createNextBillByBotp(List<DynamicObject> sourceBillList, String nextBillEntityName) {
		// On null or empty input both values stay null. Otherwise errormsg is the joined batch
		// text, possibly "", and successpkids is a list, possibly empty.
		Map<String,Object> resultMap=new HashMap<>(16);
				
		resultMap.put("errormsg", null);
		resultMap.put("successpkids",null);
		if(sourceBillList==null || sourceBillList.isEmpty()) {
			return resultMap;
		}
		
        // May be null when no rule qualifies; genPushArgs then leaves the rule ID unset.
        String botpId = getDefaultBotpId(nextBillEntityName);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        StringBuilder sb=new StringBuilder();
        String msg=null;
    	List<Object> allSuccessfulIdList=new ArrayList<>(16);
        // Builds selected rows one per source bill and flushes when the pending count passes
        // MAXBOTPSIZE. Every batch receives the full sourceBillList, because the write-back scans
        // all source bills for matching after-entries.
        for (int i = 0; i < sourceBillList.size(); i++) {
        	DynamicObject head=sourceBillList.get(i);
            ListSelectedRow srcBil = new ListSelectedRow(head.getPkValue());
            needPushRows.add(srcBil);

            if (needPushRows.size() > MAXBOTPSIZE) {
            	 msg = this.push(needPushRows, botpId, nextBillEntityName, sourceBillList,
				    		allSuccessfulIdList);
            	needPushRows.clear();
            	this.addString(msg, sb);
            }
        }

        // Pushes the remainder; for fewer than 15001 bills this is the only push.
        if (!needPushRows.isEmpty()) {
        	msg = this.push(needPushRows, botpId, nextBillEntityName, sourceBillList,
			    		allSuccessfulIdList);
            this.addString(msg, sb);
        }
        
        resultMap.put("errormsg", sb.toString());
        resultMap.put("successpkids",allSuccessfulIdList);
        return resultMap;
	}

	/**
	 * The three split targets share a save-and-write-back path keyed by source IDs; the two
	 * standard stock targets use a save path keyed by target ID.
	 */
	private boolean isXBill(String nextBillEntityName)
	{
		return "om_xmftstock".equals(nextBillEntityName)||
			"pom_xmftstock".equals(nextBillEntityName)||
			"sfc_xmanftech".equals(nextBillEntityName);
	}
	
	/**
	 * Pushes one batch and saves the targets, then writes results onto the source records. It
	 * returns "" when there are no errors, a localized count message when errors occurred, null
	 * when the push produced no targets, and the exception message for any exception; the last
	 * includes the push failure thrown below and caught at the end.
	 */
	private String push(List<ListSelectedRow> needPushRows, String botpId,
			String nextBillEntityName, List<DynamicObject> sourceBillList,
			List<Object> allSuccessfulIdList)
	{
		PushArgs pushArgs = this.genPushArgs("pdm_ecoeffectorderbill",nextBillEntityName,botpId);        
		try {
			pushArgs.setSelectedRows(needPushRows);
			ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(nextBillEntityName);
			// A failed push is raised as an exception only so that the catch below turns it into
			// the returned message; nothing propagates to the caller.
			if (!pushResult.isSuccess()) {
			    String errors =this.getErrByRes(pushResult);
			    log.info("----------AddEffectOrderBillBusiness.push,pushResult is failed :"+errors);
			    throw new KDBizException(new ErrorCode("createNextBill", errors));
			}
			
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);  
			if (targetBillObjs.isEmpty()) {
				log.info("----------AddEffectOrderBillBusiness.push,pushResult is failed : targetBillObjs.isEmpty()");
				return null;
			}
			
			Set<Long> stockIdSet=new HashSet<>(16);
			List<DynamicObject> stockList=new ArrayList<>(16);
			// Split targets with a null or zero ID are given one from the ORM sequence before
			// saving.
			if(this.isXBill(nextBillEntityName)) {
				ORM orm=ORM.create();
				for (int i = 0; i < targetBillObjs.size(); i++) {
					DynamicObject tragetBill = targetBillObjs.get(i);
					Long billId = tragetBill.getLong("id");
					if (billId == null || billId.equals(0L)) {
						billId=this.genLongId(orm, nextBillEntityName);
						tragetBill.set("id", billId);
					}					
					log.info("----------AddEffectOrderBillBusiness.createNextBill,tragetBill :"+tragetBill.get("billno")+"-"+tragetBill.get("id"));
				} 
			}
			else {
				// Standard targets are deduplicated by ID, keeping the first object for each ID;
				// the ID set doubles as the success list below.
				for (int i = 0; i < targetBillObjs.size(); i++) {
					DynamicObject tragetBill = targetBillObjs.get(i);
					Long billId = tragetBill.getLong("id");
					if(stockIdSet.add(billId)){
							stockList.add(tragetBill);
					}
				}
			}
			
			OperationResult saveOperate = null;
			int errorCount=0;
			if (this.isXBill(nextBillEntityName)) {
		    	// Same flags as getOperateOption but without needlog; saving in batches of 50 lets
		    	// one bill fail without stopping the rest.
		    	OperateOption create = OperateOption.create();
				create.setVariableValue("ishasright", "true");
				create.setVariableValue("ignorewarn", "true");
				create.setVariableValue("ignoreinteraction","true");
				create.setVariableValue("batchop_batchsize","50");
				saveOperate = SaveServiceHelper.saveOperate(nextBillEntityName, targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]),create);
				log.info("----------AddEffectOrderBillBusiness.createNextBill,saveOperate :"+saveOperate.toString());
				// The write-back runs before the success IDs are collected, and it persists the
				// source records itself.
				errorCount=this.writeXBillInfo(saveOperate, sourceBillList, nextBillEntityName,targetBillObjs);
				List<Object> successPkIds = saveOperate.getSuccessPkIds();
				if(successPkIds!=null && !successPkIds.isEmpty()) {
					allSuccessfulIdList.addAll(successPkIds);
				}
				 if(errorCount>0) {
					  String errorStr=String.format(ResManager.loadKDString("更新下游组件清单变更单时出现%1$s条错误，请前往“工程变更影响订单记录”列表查看分析。",
						        "AddEffectOrderBillBusiness_9", "mmc-pdm-business"), errorCount);
					  // The routing target gets its own wording; both messages carry the error
					  // count, which counts failed after-entries, not bills.
					  if(this.isXTech(nextBillEntityName)) {
						  errorStr=String.format(ResManager.loadKDString("更新下游工序计划变更单时出现%1$s条错误，请在[工程变更影响记录]列表进行查看分析。",
							        "AddEffectOrderBillBusiness_13", "mmc-pdm-business"), errorCount);
					  }
					  return errorStr;
				 }
				 return "";		
			}
			 
			 // A plain save returns no per-bill result, so a synthetic OperationResult is built in
			 // which every deduplicated ID counts as saved; if the save throws, the catch returns
			 // the message and nothing is written back.
			 SaveServiceHelper.save(stockList.toArray(new DynamicObject[stockList.size()]));
			 saveOperate = new OperationResult();
			 saveOperate.setSuccessPkIds(new ArrayList<Object>(stockIdSet));
			 errorCount=this.writeBillInfo(saveOperate, sourceBillList, nextBillEntityName,stockList);
			 if(saveOperate.getSuccessPkIds()!=null && !saveOperate.getSuccessPkIds().isEmpty()) {
					allSuccessfulIdList.addAll(saveOperate.getSuccessPkIds());
				} 
			 if(errorCount>0) {
			   return String.format(ResManager.loadKDString("更新下游组件清单时出现%1$s条错误。请在“工程变更影响订单记录”列表中查看分析。",
				"AddEffectOrderBillBusiness_10", "mmc-pdm-business"), errorCount);
			 }	
			 return "";
		} catch (Exception e) {
			return e.getMessage();
		}
		
	}
	
	/**
	 * Matches after-entries to targets by afterstockid. A saved ID marks the after-entry "B" and
	 * copies the stock number and ID as the next bill. An ID found among the errors marks it "C"
	 * with the reason. An ID in neither set leaves the after-entry untouched. The return value
	 * counts after-entries marked "C".
	 */
	private int writeBillInfo(OperationResult saveOperate, List<DynamicObject> sourceBillList, String nextBillEntityName,List<DynamicObject> targetBillObjs)
	{
		Set<Object> saveSuccessIds=new HashSet<>(saveOperate.getSuccessPkIds());
		Map<Long, Map<String, Object>> errorDataMap=this.getStockErrorStrMap(saveOperate, targetBillObjs);
		int errorCount=0;
		Date currentDate=new Date();
		for(int i=0;i<sourceBillList.size();i++) {
			DynamicObject head=sourceBillList.get(i);
			DynamicObjectCollection entryColl=head.getDynamicObjectCollection("entryentity");
			for(int j=0;j<entryColl.size();j++) {
				DynamicObject entry = entryColl.get(j);
				DynamicObjectCollection afterColl=entry.getDynamicObjectCollection("subentryentityafter");
				 for(int k=0;k<afterColl.size();k++) {
					 DynamicObject afterentry=afterColl.get(k);
					 Long stockId = afterentry.getLong("afterstockid");
					 if(saveSuccessIds.contains(stockId)) {
						 afterentry.set("updateresult","B");
							afterentry.set("updatetime",currentDate);
							afterentry.set("errorreason","");
						
						    afterentry.set("nextbillno",afterentry.get("afterstockno"));
						    afterentry.set("nextbillid",afterentry.get("afterstockid"));
						    afterentry.set("nextbillentityname",nextBillEntityName);
					 }
					 else {
						 if(errorDataMap.containsKey(stockId)) {
							 Map<String, Object> errDataMap = errorDataMap.get(stockId);		
							 afterentry.set("updateresult","C");
							 afterentry.set("updatetime",currentDate);
							 afterentry.set("errorreason",errDataMap.get("errorString"));
							 
							 afterentry.set("nextbillno","");
							 afterentry.set("nextbillid",0L);
							 afterentry.set("nextbillentityname",nextBillEntityName);
							 errorCount++;
						 }
					 }
				 }
			}
		}
		 
		 // Persists the updated results for every source bill in the batch, whether or not any of
		 // its after-entries changed.
		 SaveServiceHelper.update(sourceBillList.toArray(new DynamicObject[sourceBillList.size()]));
		 return errorCount;
	}
	
	/**
	 * 单个保存下游单据
	 * @param nextBillEntityName
	 * @param stock 下游单据
	 * @return 失败信息，成功时为空
	 */
	public String saveStockData(String nextBillEntityName, DynamicObject stock)
	{
		String saveResult="";
		try {
			SaveServiceHelper.save(new DynamicObject[]{stock});			
		} catch (Exception e) {
			log.error(e);
			saveResult=this.getExceptionString(e);
		}
		return saveResult;
	}
	
	/**
	 * Falls back to PlatformUtils text when the message is null, empty or the literal "null". The
	 * detail is cut to 240 characters before the localized template wraps it, so the final string
	 * can be longer than 240.
	 */
	private String getExceptionString(Exception ex)
	{
		String msg=ex.getMessage();
		if(msg==null || "".equals(msg) || "null".equals(msg)) {
			msg=PlatformUtils.getExceptionString(ex);
		}
		int Len=240;
		if(msg!=null && msg.length()>Len) {
			msg=msg.substring(0,Len);
		}
		return String.format(ResManager.loadKDString("失败:%1$s。",
				"AddEffectOrderBillBusiness_11", "mmc-pdm-business"), msg);
	}
	
	/**
	 * After-entries are matched by (effect-order head ID, after-entry ID), and a lookup hits only
	 * when a target entry carries those two values as its source bill and source entry IDs. A
	 * success match takes precedence over an error match for the same key, and an after-entry
	 * matching neither is left unchanged.
	 */
	private int writeXBillInfo(OperationResult saveOperate, List<DynamicObject> sourceBillList, String nextBillEntityName,List<DynamicObject> targetBillObjs)
	{
		Set<Object> saveSuccessIds=new HashSet<>(saveOperate.getSuccessPkIds());
		Map<String, Map<String, Object>> successDataMap=new HashMap<>(16);
		if(!saveSuccessIds.isEmpty()) {
		   // Successful targets are re-read from the database to obtain the bill numbers assigned
		   // during save; the routing target stores its source links under different field names.
		   if(this.isXTech(nextBillEntityName)) {
			  successDataMap = this.queryXTechData(saveSuccessIds, nextBillEntityName);
		   }
		   else {
			  successDataMap=this.queryXStockData(saveSuccessIds, nextBillEntityName);
		   }
		   
		}
		// Called only when targets exist, since push returns earlier on an empty list; the error
		// map reads field names from the first target.
		Map<String, Map<String, Object>> errorDataMap=this.getXStockErrorStrMap(saveOperate, targetBillObjs);
		
		Date currentDate=new Date();
		log.info(String.format("----------AddEffectOrderBillBusiness.writeXBillInfo successDataMap:%s,errorDataMap:%s",
				successDataMap.toString(),errorDataMap.toString()));
		int errorCount=0;
		for(int i=0;i<sourceBillList.size();i++) {
			DynamicObject head=sourceBillList.get(i);
			DynamicObjectCollection entryColl=head.getDynamicObjectCollection("entryentity");
			for(int j=0;j<entryColl.size();j++) {
				DynamicObject entry = entryColl.get(j);
				DynamicObjectCollection afterColl=entry.getDynamicObjectCollection("subentryentityafter");
				 for(int k=0;k<afterColl.size();k++) {
					 DynamicObject afterentry=afterColl.get(k);
					 Long afterEntryId = afterentry.getLong("id");

					 String keyString=PlatformUtils.getUnionString(head.getPkValue(),afterEntryId);
					 Map<String, Object> nextDataMap = successDataMap.get(keyString);
					 Map<String, Object> errDataMap = errorDataMap.get(keyString);			 
									
					if(nextDataMap!=null) {
						 	afterentry.set("updateresult","B");
							afterentry.set("updatetime",currentDate);
							afterentry.set("errorreason","");
						
						    afterentry.set("nextbillno",nextDataMap.get("nextBillNo"));
						    afterentry.set("nextbillid",nextDataMap.get("nextBillId"));
						    afterentry.set("nextbillentityname",nextDataMap.get("nextBillEntityName"));
					 }
					 else {
						if(errDataMap!=null) {
							 afterentry.set("updateresult","C");
							 afterentry.set("updatetime",currentDate);
							 afterentry.set("errorreason",errDataMap.get("errorString"));
							 
							 afterentry.set("nextbillno","");
							 afterentry.set("nextbillid",0L);
							 afterentry.set("nextbillentityname",nextBillEntityName);
							 errorCount++;
						 }
					 }
				 }
			}
		}
		 
		 SaveServiceHelper.update(sourceBillList.toArray(new DynamicObject[sourceBillList.size()]));
		 return errorCount;
	}
	
	private boolean isXTech(String nextBillEntityName)
	{
		return "sfc_xmanftech".equals(nextBillEntityName);
	}
	
	/**
	 * Builds the source-keyed error map for split targets: every entry of a failed target bill is
	 * marked with that bill's message. An empty message falls back to the whole-result text,
	 * messages are cut to 254 characters, and a later error for the same key overwrites an earlier
	 * one.
	 */
	private Map<String, Map<String, Object>> getXStockErrorStrMap(OperationResult saveOperate,List<DynamicObject> targetBillObjs){
		String allErrorString=PlatformUtils.getErrorMsg(saveOperate);
  		Map<String, Map<String, Object>> errorDataMap = new HashMap<>(16);
		String errorString=null;
		// All targets in one push belong to the same entity, so the first target's type decides
		// the field names for all of them.
		String entryEntityName=this.getEntryEntity(targetBillObjs.get(0));
		String srcBillIdName=this.getSrcBillId(targetBillObjs.get(0));
		String srcBillEntryIdName=this.getSrcBillEntryId(targetBillObjs.get(0));
		
		for(IOperateInfo errInfo : saveOperate.getAllErrorOrValidateInfo()) {
			errorString = errInfo.getMessage();
			if(StringUtils.isEmpty(errorString)) {
				errorString=allErrorString;
			}
			if(errorString.length()>254) {
				errorString=errorString.substring(0,254);
			}
			for(int i=0;i<targetBillObjs.size();i++) {
				DynamicObject targetBillObj=targetBillObjs.get(i);
			    //单据ID相同时
				if(targetBillObj.getPkValue().equals(errInfo.getPkValue())) {
					DynamicObjectCollection  coll=targetBillObj.getDynamicObjectCollection(entryEntityName);
					for(int j=0;j<coll.size();j++) {
						DynamicObject entry=coll.get(j);
						Long srcBillId = entry.getLong(srcBillIdName);
						Long srcbillentryid = entry.getLong(srcBillEntryIdName);
						
						Map<String, Object> dataMap=new HashMap<>(16);
						dataMap.put("errorString", errorString);
						errorDataMap.put(PlatformUtils.getUnionString(srcBillId, srcbillentryid), dataMap);
					}
				}
		   }
		}
		
		return errorDataMap;
	}
	
	/**
	 * The routing target keeps its entries and source links under "opr"-prefixed names; these
	 * three helpers choose the names from the bill's entity type.
	 */
	private String getEntryEntity(DynamicObject targetBillObj) {
		if(this.isXTech(targetBillObj.getDataEntityType().getName())) {
			return "oprentryentity";
		}
		
		return "stockentry";
	}
	
	private String getSrcBillId(DynamicObject targetBillObj) {
		if(this.isXTech(targetBillObj.getDataEntityType().getName())) {
			return "oprsrcbillid";
		}
		
		return "srcbillid";
	}
	
	private String getSrcBillEntryId(DynamicObject targetBillObj) {
		if(this.isXTech(targetBillObj.getDataEntityType().getName())) {
			return "oprsrcbillentryid";
		}
		
		return "srcbillentryid";
	}
	
	/**
	 * Keys errors by target bill ID, the same key writeBillInfo reads from afterstockid. The pk
	 * value is cast to Long, so it must hold a Long.
	 */
	private Map<Long, Map<String, Object>> getStockErrorStrMap(OperationResult saveOperate,List<DynamicObject> targetBillObjs){
		String allErrorString=PlatformUtils.getErrorMsg(saveOperate);
  		Map<Long, Map<String, Object>> errorDataMap = new HashMap<>(16);
		String errorString=null;
		for(IOperateInfo errInfo : saveOperate.getAllErrorOrValidateInfo()) {
			errorString = errInfo.getMessage();
			if(StringUtils.isEmpty(errorString)) {
				errorString=allErrorString;
			}
			if(errorString.length()>254) {
				errorString=errorString.substring(0,254);
			}
			for(int i=0;i<targetBillObjs.size();i++) {
				DynamicObject targetBillObj=targetBillObjs.get(i);
			    //单据ID相同时
				if(targetBillObj.getPkValue().equals(errInfo.getPkValue())) {
					Map<String, Object> dataMap=new HashMap<>(16);
					dataMap.put("errorString", errorString);
					errorDataMap.put((Long)errInfo.getPkValue(), dataMap);
				}
		   }
		}
		
		return errorDataMap;
	}
	
	/**
	 * Returns one map per target entry, keyed by the entry's source bill and source entry IDs.
	 * When two entries share a key, the later row wins.
	 */
	private Map<String, Map<String, Object>> queryXStockData(Set<Object> saveSuccessIds,String nextBillEntityName)
	{
		String selectFields="id,billno,stockentry.id entryid,stockentry.srcbillid srcbillid,stockentry.srcbillentryid srcbillentryid ";
		Map<String, Map<String, Object>> xstockDataMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(AddEffectOrderBillBusiness.class.getName() + "_queryXStockData", nextBillEntityName, 
				selectFields, new QFilter[] {new QFilter("id", "in", saveSuccessIds)}, "");) {
			while(ds.hasNext()) {
				Row arow = ds.next();
				String nextBillNo = arow.getString("billno");
				Long nextBillId = arow.getLong("id");
				Long srcbillid = arow.getLong("srcbillid");
				Long srcbillentryid = arow.getLong("srcbillentryid");
				
				Map<String, Object> dataMap=new HashMap<>(16);
				dataMap.put("nextBillNo", nextBillNo);
				dataMap.put("nextBillId", nextBillId);
				dataMap.put("nextBillEntityName", nextBillEntityName);
								
				xstockDataMap.put(PlatformUtils.getUnionString(srcbillid, srcbillentryid), dataMap);
			}
		}
		
		return xstockDataMap;
	}
	
	private Map<String, Map<String, Object>> queryXTechData(Set<Object> saveSuccessIds,String nextBillEntityName)
	{
		// The routing fields are aliased to the same names as in queryXStockData, so the
		// row-reading loop is identical.
		String selectFields="id,billno,oprentryentity.id entryid,oprentryentity.oprsrcbillid srcbillid,"
				+ "oprentryentity.oprsrcbillentryid srcbillentryid ";
		Map<String, Map<String, Object>> xstockDataMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(AddEffectOrderBillBusiness.class.getName() + "_queryXTechData", nextBillEntityName, 
				selectFields, new QFilter[] {new QFilter("id", "in", saveSuccessIds)}, "");) {
			while(ds.hasNext()) {
				Row arow = ds.next();
				String nextBillNo = arow.getString("billno");
				Long nextBillId = arow.getLong("id");
				Long srcbillid = arow.getLong("srcbillid");
				Long srcbillentryid = arow.getLong("srcbillentryid");
				
				Map<String, Object> dataMap=new HashMap<>(16);
				dataMap.put("nextBillNo", nextBillNo);
				dataMap.put("nextBillId", nextBillId);
				dataMap.put("nextBillEntityName", nextBillEntityName);
								
				xstockDataMap.put(PlatformUtils.getUnionString(srcbillid, srcbillentryid), dataMap);
			}
		}
		
		return xstockDataMap;
	}
	
	/**
	 * Concatenates the overall message with the fail message of every source report that was not
	 * fully successful, with no separator between them.
	 */
	public String getErrByRes(ConvertOperationResult pushResult) {
		StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
	    for (SourceBillReport billReport : pushResult.getBillReports()) {
	    	if (!billReport.isFullSuccess()) {  
	    		errMessage.append(billReport.getFailMessage());
	      }
        }
        return errMessage.toString();
      }

	/**
	 * An enabled default rule is returned as soon as it is found. Otherwise a single enabled rule
	 * is used, and zero or several enabled non-default rules give null; for example, two enabled
	 * non-default rules give null.
	 */
	private String getDefaultBotpId(String nextBillEntityName) {
		List<ConvertRuleElement> rules = ConvertRuleCache.loadRules("pdm_ecoeffectorderbill", nextBillEntityName);
	    List<String> ruleIdList = new ArrayList<>(16);
	    
	    for (ConvertRuleElement rule : rules) {
	    	if (rule.isEnabled()) {
	    		if (rule.isDefRule()) {
	    			return rule.getId();
	    		}
	    		ruleIdList.add(rule.getId());
	    	}
	    }
	    
	    if (ruleIdList.size() == 1) {
	    	return ruleIdList.get(0);
	    }

	    return null;
	}
	
	/**
	 * An empty or "0" rule ID leaves the rule unset. The conversion report is requested so that
	 * getErrByRes has per-bill reports to read.
	 */
	private PushArgs genPushArgs(String sourceEntity, String targetEntity, String botpID) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourceEntity);
		pushArgs.setTargetEntityNumber(targetEntity);
		pushArgs.setHasRight(false);

		if (!(StringUtils.isEmpty(botpID) || "0".equals(botpID))){
			pushArgs.setRuleId(botpID);
		}

		pushArgs.setBuildConvReport(true);
		return pushArgs;
	}
	
	/**
	 * 按单据类型与数据状态分组
	 * @param orderDatas
	 * @param nextBillEntityName
	 * @return
	 */
	private List<DynamicObject> dealGroupType(DynamicObject[] orderDatas,
			String nextBillEntityName) {
		List<DynamicObject> groupList=new ArrayList<>(16);
		for(int i=0; i<orderDatas.length;i++){
			DynamicObject orderData = orderDatas[i];
			// Requires orderbilltype and ecorequirefilter to be set on every loaded record,
			// because both are dereferenced without a check.
			Long orderBillTypeId = orderData.getDynamicObject("orderbilltype").getLong("id");
			boolean isUnTransmit = this.isunTransmitData(orderData);
			DynamicObject filter = orderData.getDynamicObject("ecorequirefilter");
			String unTransmitDealMode=filter.getString("untransmitdealmode");

			if(isUnTransmit && "A".equals(unTransmitDealMode))
			{
				//untransmitdealmode:不变更
				continue;
			}
			
			if(this.isXTech(nextBillEntityName))
			{
				groupList.add(orderData);
				continue;
			}
			
			// Looked up only for stock targets, and once per record for each of the four calls,
			// each through the cache.
			boolean isXStock = this.isXStock(orderData);
			if(isUnTransmit && "B".equals(unTransmitDealMode)) {//untransmitdealmode:不拆件
				 isXStock=false;
			}
			
			if(nextBillEntityName.equals("pom_xmftstock")) {
					if(isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_POMMFTSTOCK)) {
					  groupList.add(orderData);
				  }
			}
			else if(nextBillEntityName.equals("om_xmftstock")) {
				if(isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_OMMFTSTOCK)) {
					 groupList.add(orderData);
				 }
			}
			else if(nextBillEntityName.equals("pom_mftstock")) {
				if(!isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_POMMFTSTOCK)) {
					 groupList.add(orderData);
				 }
			}
			else if(nextBillEntityName.equals("om_mftstock")) {
				if(!isXStock && orderBillTypeId.equals(EffectOrderConst.BILLTYPEID_OMMFTSTOCK)) {
					 groupList.add(orderData);
				}
			}
		}
		return groupList;
	}
	
	/**
	 * 第一行变更后分录的事务类型是否为组件清单变更
	 * @param orderData
	 * @return
	 */
	public boolean isXStock(DynamicObject orderData) {
		// Reads only the first after-entry's transaction type. Zero (including "no entries") means
		// no stock change; otherwise the isstockchange flag is loaded from the cached
		// mpdm_transactproduct record.
		Long transactionTypeId=this.getTransactionTypeId(orderData);
		if(transactionTypeId.equals(0L)) {
			return false;
		}
	    String selectProperties="isstockchange";
	    DynamicObject trans=BusinessDataServiceHelper.loadSingleFromCache(transactionTypeId, 
	    		"mpdm_transactproduct", selectProperties);
	   return trans.getBoolean("isstockchange");
	}
	
	/**
	 * Only the first after-entry is consulted; the head key includes the transmit flag, so every
	 * row of one head shares this value. No entries or no after-entries gives false.
	 */
	public boolean isunTransmitData(DynamicObject orderData) {
		DynamicObjectCollection entryColl = orderData.getDynamicObjectCollection("entryentity");
		if(entryColl!=null && !entryColl.isEmpty()) {
		   DynamicObjectCollection afterColl =
				     entryColl.get(0).getDynamicObjectCollection("subentryentityafter");
		   if(afterColl!=null && !afterColl.isEmpty()) {
			   return afterColl.get(0).getBoolean("isuntransmit");
		   }
		   else {
			   return false;
		   }
		}
		else {
			return false;
		}
	}

	/**
	 * 获取第一行afterentry的事务类型
	 * @param orderData
	 * @return
	 */
	public Long getTransactionTypeId(DynamicObject orderData)
	{
		DynamicObjectCollection entryColl = orderData.getDynamicObjectCollection("entryentity");
		if(entryColl!=null && !entryColl.isEmpty()) {
		   DynamicObjectCollection afterColl =
				     entryColl.get(0).getDynamicObjectCollection("subentryentityafter");
		   if(afterColl!=null && !afterColl.isEmpty()) {
			   Object trans = afterColl.get(0).get("aftertransactiontype");
			   if(trans instanceof Long){
					return (Long)trans;
			   }
			   else if(trans instanceof DynamicObject) {
				   return ((DynamicObject)trans).getLong("id");
			   }
			   else {
			     return 0L;
			   }
		   }
		   else {
			   return 0L;
		   }
		}
		else {
			return 0L;
		}
	}
	
	/**
     * 获取影响单的单据编号
     */
    private String getNumbers(CodeRuleInfo codeRule, DynamicObject data)        {
        return CodeRuleServiceHelper.getNumber(codeRule, data);
    }
    
    /**
     * This helper and the next three pick the BOM column or its "sfc" routing counterpart from
     * updateObject; the field names are used as spelled in the grid data.
     */
    private Long getEcoPEntryId(Map<String, Object> dataMap, String updateObject) {
    	String fieldNumber = "ecopentyrid";
    	if(isRouteChange(updateObject)) {
    		fieldNumber = "ecopentyridsfc";
    	}
    	
    	return this.getLongValue(dataMap, fieldNumber);
    }
    
    private String getOrderType(Map<String, Object> dataMap, String updateObject) {
    	String fieldNumber = "ordertype";
    	if(isRouteChange(updateObject)) {
    		fieldNumber = "ordertypesfc";
    	}
    	
    	return this.getStringValue(dataMap, fieldNumber);
    }
    
    
    private Long getTransactionTypeId(Map<String, Object> dataMap, String updateObject) {
    	String fieldNumber = "transactiontype";
    	if(isRouteChange(updateObject)) {
    		fieldNumber = "transactiontypesfc";
    	}
    	
    	return this.getLongValue(dataMap, fieldNumber);
    }
    
    private Long getEcoRequireFilterId(Map<String, Object> dataMap, String updateObject) {
    	String fieldNumber = "ecorequirefilter";
    	if(isRouteChange(updateObject)) {
    		fieldNumber = "ecorequirefiltersfc";
    	}
    	
    	return this.getLongValue(dataMap, fieldNumber);
    }
    
	/**
	 * Builds the head key from org, order type, transaction type, filter and the transmit flag
	 * ("1" or "0"). Routing stops there. BOM appends the reference number when present; otherwise,
	 * when a group number is present, it appends the change entry ID and the group number. For
	 * example, refNo "R1" groups rows by "R1" whatever their group number.
	 */
	private String getHeadGroupKeyString(Map<String, Object> dataMap, String updateObject, boolean isTransmit)
	{
		Long ecoPEntryId = getEcoPEntryId(dataMap, updateObject);	
		String orderType = getOrderType(dataMap, updateObject);//订单类型
		Long orgId = getOrgId(dataMap, updateObject);//工厂
		Long transactionTypeId = getTransactionTypeId(dataMap, updateObject);//事务类型 
		Long ecoRequireFilterId = getEcoRequireFilterId(dataMap, updateObject);//需求
		String groupKeyString = PlatformUtils.getUnionString(orgId, orderType, transactionTypeId,
					ecoRequireFilterId);
		
		groupKeyString = PlatformUtils.getUnionString(groupKeyString, isTransmit ? "1" : "0");
		if(isRouteChange(updateObject)) {
			return groupKeyString;
		}
		else {
			String groupNo = getStringValue(dataMap, "entrygroupno");//变更分录组号
			String refNo = getStringValue(dataMap, "entryrefno");//变更分录参考号
			if(StringUtils.isEmpty(refNo))
			{
				if(StringUtils.isEmpty(groupNo))
				{
					return groupKeyString;
				}
				
				return PlatformUtils.getUnionString(groupKeyString, ecoPEntryId,groupNo,"");
			}
			
			return PlatformUtils.getUnionString(groupKeyString, refNo);
		}
	}
    
    /**
     * Routing always maps to the process-plan bill type; for BOM, order type "A" maps to the
     * production stock type and every other value to the outsourcing one.
     */
    private Long getOrderBillTypeId(Map<String, Object> dataMap, String updateObject) {
    	if(isRouteChange(updateObject)) {
    		return EffectOrderConst.BILLTYPEID_SFCMANFTECH;
    	}
    	
    	String orderType=this.getStringValue(dataMap, "ordertype");
		return "A".equals(orderType)?EffectOrderConst.BILLTYPEID_POMMFTSTOCK:
    		EffectOrderConst.BILLTYPEID_OMMFTSTOCK;
    }
    
    /**
     * Names the order entity that queryOrderStatus searches; routing changes always use the
     * production order.
     */
    private String getOrderEntityName(Map<String, Object> dataMap, String updateObject) {
    	if(isRouteChange(updateObject)) {
    		return "pom_mftorder";
    	}
    	
    	String orderType=this.getStringValue(dataMap, "ordertype");
		return "A".equals(orderType)?"pom_mftorder":
    		"om_mftorder";
    }
	
	/**
	 * Creates an unsaved head in status "A" owned by the current user. billno is left empty for
	 * buildHead to fill, and routing heads get an empty reference number.
	 */
	private DynamicObject addHeadData(Map<String, Object> dataMap, String updateObject) {
		DynamicObject head= BusinessDataServiceHelper.
				newDynamicObject("pdm_ecoeffectorderbill");

		head.set("org",this.getOrgId(dataMap, updateObject));
		head.set("billno","");
		head.set("billstatus","A");
		head.set("updateobject",updateObject);
		head.set("billtype",EffectOrderConst.BILLTYPEID_ECOEFFECTORDERBILL);
		head.set("orderbilltype",this.getOrderBillTypeId(dataMap, updateObject));
		head.set("creator",Long.valueOf(RequestContext.get().getCurrUserId()));
		head.set("createtime",new Date());
		head.set("refno",isRouteChange(updateObject)?"":this.getStringValue(dataMap, "entryrefno"));
		head.set("ecorequirefilter",this.getEcoRequireFilterId(dataMap, updateObject));
		return head;
	}
	
	/**
	 * A repeated change entry and material pair reuses the existing entry, so the fields below are
	 * set only once per entry.
	 */
	private DynamicObject addEntryDataA(Map<String, Object> dataMap, DynamicObject head,
			Map<Object, DynamicObject> mftMap)
	{
		DynamicObject entry=this.getExistEntryObject(dataMap, head, "A");
		if(entry!=null)
		{
			return entry;
		}
		
		entry= buildNewEntryObject(head);
		
		entry.set("ecoid", this.getLongValue(dataMap, "ecoid"));
		entry.set("ecobillno", this.getStringValue(dataMap, "ecochangebillno"));
        entry.set("ecopentyrid",this.getLongValue(dataMap, "ecopentyrid"));
        entry.set("ecobomentryid",this.getLongValue(dataMap, "ecobomentryid"));
        entry.set("afterecobomentryid",this.getLongValue(dataMap, "afterecobomentryid"));
        entry.set("entrymode",this.getStringValue(dataMap, "entrymode"));
        entry.set("acttime",dataMap.get("acttime"));
        entry.set("changeqtynumerator",this.getBigDecimalValue(dataMap, "changeqtynumerator"));
        entry.set("changeqtydenominator",this.getBigDecimalValue(dataMap, "changeqtydenominator"));
        entry.set("productmaterial",this.getLongValue(dataMap, "productmaterialmft"));
        // Defaults to 0, then is replaced with the master reference when the product material was
        // found in mftMap.
        entry.set("productmaterialid",0L);
        if(mftMap!=null) {         
        	DynamicObject materialMft = mftMap.get(this.getLongValue(dataMap, "productmaterialmft"));
        	if(materialMft!=null) {
        	   entry.set("productmaterialid", materialMft.getDynamicObject("masterid"));
        	}
        }
        entry.set("material", this.getLongValue(dataMap, "material"));
        entry.set("materialmasterid", this.getLongValue(dataMap, "materialmasterid"));
        entry.set("productunit", this.getLongValue(dataMap, "productunit"));
	    entry.set("unit", this.getLongValue(dataMap, "unit"));
	    entry.set("fixscrap", this.getBigDecimalValue(dataMap, "fixscrap"));
	    entry.set("scraprate", this.getBigDecimalValue(dataMap, "scraprate"));
	    entry.set("childbomid", this.getLongValue(dataMap, "childbomid"));
        entry.set("bomworkcenter", this.getLongValue(dataMap, "bomworkcenter"));
        entry.set("bomworkstation", this.getLongValue(dataMap, "bomworkstation"));
        entry.set("isjumplevel", this.getBooleanValue(dataMap, "isjumplevel"));
        entry.set("configuredcode", this.getLongValue(dataMap, "configuredcode"));
        entry.set("entryqtytype", this.getStringValue(dataMap, "entryqtytype"));
        entry.set("bomentryid", this.getLongValue(dataMap, "bomentryid"));
        entry.set("oldbomentryid", this.getLongValue(dataMap, "oldbomentryid"));
		entry.set("auxproperties", this.getLongValue(dataMap, "auxproperties"));
        entry.set("bomversion", this.getLongValue(dataMap, "bomchildversion"));
        entry.set("entrygroupno", this.getStringValue(dataMap, "entrygroupno"));
        entry.set("entryreplaceplan", this.getLongValue(dataMap, "afterreplaceplan"));
        entry.set("entryisreplaceplanmm", this.getBooleanValue(dataMap, "afterisreplaceplanmm"));
        entry.set("reppriority", this.getIntValue(dataMap, "afterreppriority"));   
        entry.set("featuretype", this.getLongValue(dataMap, "featuretype"));
        
		return entry;
	}
	
	/**
	 * Together with the getters below, supplies the pair used to match existing entries: the BOM
	 * or route change entry ID and, for BOM only, the material master. Routing returns 0 for the
	 * material on both sides, so routing matches on the route entry alone.
	 */
	private Long getEcoEntryIdByMap(Map<String, Object> dataMap, String updateObject) {
		if(isRouteChange(updateObject)) {
			return this.getLongValue(dataMap, "ecorouteentryidsfc");
		}
		
		return this.getLongValue(dataMap, "ecobomentryid");
	}
    
    private Long getEcoEntryIdByDynamicObject(DynamicObject entryRow, String updateObject) {
		if(isRouteChange(updateObject)) {
			return entryRow.getLong("ecorouteentryid");
		}
		
		return entryRow.getLong("ecobomentryid");
	}
    
    private Long getEcoMaterialIdByMap(Map<String, Object> dataMap, String updateObject) {
    	if(isRouteChange(updateObject)) {
			return 0L;
		}
		
		return this.getLongValue(dataMap, "materialmasterid");
	}
    
    private Long getEcoMaterialIdByDynamicObject(DynamicObject entryRow, String updateObject) {
    	if(isRouteChange(updateObject)) {
			return 0L;
		}
		
		return entryRow.getLong("materialmasterid");
	}
	
	/**
	 * Linear scan over the head's entries; returns null when no entry has both the same change
	 * entry ID and the same material.
	 */
	private DynamicObject getExistEntryObject(Map<String, Object> dataMap, DynamicObject head, String updateObject) {
		DynamicObjectCollection coll=head.getDynamicObjectCollection("entryentity");
		if(!PlatformUtils.isNullCollection(coll)) {
			Long ecoEntryId = getEcoEntryIdByMap(dataMap, updateObject);
			Long materialId = getEcoMaterialIdByMap(dataMap, updateObject);
			for(DynamicObject entryRow : coll)
			{
				Long ecoEntryIdRow=getEcoEntryIdByDynamicObject(entryRow, updateObject);
				Long materialIdRow = getEcoMaterialIdByDynamicObject(entryRow, updateObject);
				if(ecoEntryIdRow.equals(ecoEntryId) && materialIdRow.equals(materialId)) {
					return entryRow;
				}
			}
		}
		
		return null;
	}
	
	private DynamicObject buildNewEntryObject(DynamicObject head) {
		DynamicObjectCollection coll=head.getDynamicObjectCollection("entryentity");
		return coll.addNew();
	}
	
	/**
	 * 构建路线变更的分录
	 * @param dataMap
	 * @param head
	 * @return
	 */
	private DynamicObject addEntryDataB(Map<String, Object> dataMap, DynamicObject head) {
		// Reuses an entry for the same route change entry. For a new one, entry mode "E" with a
		// change type other than "A" copies the before-change operation fields, and any other
		// combination copies the after-change ones; for example, mode "E" with type "B" uses the
		// before values and mode "E" with type "A" uses the after values.
		DynamicObject entry=this.getExistEntryObject(dataMap, head, "B");
		if(entry!=null)
		{
			return entry;
		}
		
		entry= buildNewEntryObject(head);
		
		boolean isDisableData= "E".equals(this.getStringValue(dataMap, "entrymodesfc"));
		String changeType=PlatformUtils.getStringValue(dataMap,"changetypesfc");
		
		//构建工程变更信息
		entry.set("ecoid", this.getLongValue(dataMap, "ecoidsfc"));
		entry.set("ecobillno", this.getStringValue(dataMap, "ecochangebillnosfc"));
		entry.set("ecopentyrid",this.getLongValue(dataMap, "ecopentyridsfc"));
		entry.set("ecorouteentryid",this.getLongValue(dataMap, "ecorouteentryidsfc"));
		entry.set("afterecorouteentryid",this.getLongValue(dataMap, "afterecorouteentryidsfc"));
		entry.set("entrymode",this.getStringValue(dataMap, "entrymodesfc"));
		entry.set("acttime",dataMap.get("acttimesfc"));
		entry.set("productmaterialid",this.getLongValue(dataMap, "productmaterialsfc"));
		entry.set("productunit", this.getLongValue(dataMap, "productunitsfc"));	    
		entry.set("routeentryid", this.getLongValue(dataMap, "oprsourceentryidsfc"));
        entry.set("oldrouteentryid", this.getLongValue(dataMap, "oldoprsourceentryidsfc"));
        entry.set("routeid", this.getLongValue(dataMap, "processroutesfc"));
        
        if(isDisableData && !"A".equals(changeType)) {
        	//失效分录取变更前的工序数据
        	entry.set("oprparent", this.getStringValue(dataMap, "beforeoprparentsfc"));
			entry.set("oproperationno", this.getStringValue(dataMap, "beforeoprnosfc"));
			entry.set("oproperation", this.getLongValue(dataMap, "beforeoproperationsfc"));
			entry.set("operationdesc", this.getStringValue(dataMap, "beforeopdescsfc"));
        }
        else {
        	//取变更后的工序数据
       	    entry.set("oprparent", this.getStringValue(dataMap, "afteroprparentsfc"));
            entry.set("oproperationno", this.getStringValue(dataMap, "afteroprnosfc"));
            entry.set("oproperation", this.getLongValue(dataMap, "afteroproperationsfc"));
            entry.set("operationdesc", this.getStringValue(dataMap, "afteropdescsfc"));        	
        }
		
		return entry;
	}
	
	private DynamicObject buildNewBeforeEntryObject(DynamicObject entry) {
		DynamicObjectCollection coll=entry.getDynamicObjectCollection("subentryentitybefore");
		return coll.addNew();
	}
	
	/**
	 * Before-entries are identified by the stock-list entry for BOM and by the process-plan entry
	 * for routing.
	 */
	private Long getBeforeEntryId(DynamicObject entryRow, String updateObject) {
		
		if(this.isRouteChange(updateObject)) {
			return entryRow.getLong("beforetechentryid");
		}
		
		return entryRow.getLong("beforestockentryid");
	}
	
	/**
	 * Prevents two rows that point at the same stock or process-plan entry from adding duplicate
	 * before-entries under one entry.
	 */
	private DynamicObject getExistBeforeEntryObject(Map<String, Object> dataMap, DynamicObject entry, String updateObject) {
		DynamicObjectCollection coll=entry.getDynamicObjectCollection("subentryentitybefore");
		if(!PlatformUtils.isNullCollection(coll)) {
			Long entryId = this.isRouteChange(updateObject)?this.getSfcManfTechEntryId(dataMap):this.getMftStockEntryId(dataMap);
			for(DynamicObject entryRow : coll)
			{
				Long entryIdRow=getBeforeEntryId(entryRow, updateObject);
				if(entryIdRow.equals(entryId)) {
					return entryRow;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 增加工程变更前分录（BOM变更）
	 * @param dataMap
	 * @param head
	 * @param entry
	 * @return
	 */
	public DynamicObject addBeforeEntryDataA(Map<String, Object> dataMap, DynamicObject head, DynamicObject entry, 
			List<Map<String,Object>> pomStockDataList, List<Map<String,Object>> omStockDataList)
	{
		Long stockEntryId=this.getMftStockEntryId(dataMap);
		if(PlatformUtils.isNullLong(stockEntryId)) {
			return null;
		}
		
		DynamicObject beforeEntry = this.getExistBeforeEntryObject(dataMap, entry, "A");
		if(beforeEntry!=null) {
			return beforeEntry;
		}
		
		String orderType=this.getStringValue(dataMap, "ordertype");
		//pom_mftstock  生产组件清单（采购生产订单）
		//om_mftstock 委外组件清单（委外订单）
		Map<String,Object> stockEntryData=this.getStockEntryData(orderType,stockEntryId,pomStockDataList, omStockDataList);
		if(stockEntryData==null) {
			String billTypeName=ResManager.loadKDString("生产组件清单",
					"AddEffectOrderBillBusiness_06", "mmc-pdm-business");
			// The message names the outsourcing list only for order type "B"; every other type is
			// reported as the production component list.
			if("B".equals(orderType)) {
				billTypeName=ResManager.loadKDString("委外组件清单",
						"AddEffectOrderBillBusiness_07", "mmc-pdm-business");
			}
			
			throw new KDBizException(new ErrorCode("addBeforeEntryData", String.format(ResManager.loadKDString("无法找到分录ID为“%1$s”的组件清单，单据类型为“%2$s”，无法产生影响工单记录表数据，请联系管理员处理。",
					"AddEffectOrderBillBusiness_12", "mmc-pdm-business"), stockEntryId,billTypeName)));
		}
		
		beforeEntry = this.buildNewBeforeEntryObject(entry);
		beforeEntry.set("beforeorderbillno", this.getStringValue(stockEntryData, "orderno"));
		beforeEntry.set("beforestockno", this.getStringValue(stockEntryData, "billno"));
		beforeEntry.set("beforestockentryid", this.getLongValue(stockEntryData, "stockentry"));
		beforeEntry.set("beforestockid", this.getLongValue(stockEntryData, "id"));
		beforeEntry.set("beforematerialid", this.getLongValue(stockEntryData, "stockentry.materielmasterid"));
		beforeEntry.set("beforematerial", this.getLongValue(stockEntryData, "stockentry.materialid"));
		beforeEntry.set("beforeunit", this.getLongValue(stockEntryData, "unitid"));
		beforeEntry.set("beforeqtynumerator", this.getBigDecimalValue(stockEntryData, "stockentry.qtynumerator"));
		beforeEntry.set("beforeqtydenominator", this.getBigDecimalValue(stockEntryData, "stockentry.qtydenominator"));
		beforeEntry.set("beforedemandqty", this.getBigDecimalValue(stockEntryData, "stockentry.demandqty"));
		beforeEntry.set("beforefixscrap", this.getBigDecimalValue(stockEntryData, "stockentry.fixscrap"));
		beforeEntry.set("beforescraprate", this.getBigDecimalValue(stockEntryData, "stockentry.scraprate"));
		beforeEntry.set("beforeorderqty", this.getBigDecimalValue(stockEntryData, "qty"));
		beforeEntry.set("beforebomentryid", this.getLongValue(stockEntryData, "stockentry.bomentryid"));
		beforeEntry.set("beforebomversion", this.getLongValue(stockEntryData, "stockentry.bomreversion"));
		beforeEntry.set("beforeconfiguredcode", this.getLongValue(stockEntryData, "stockentry.entryconfiguredcode"));
		beforeEntry.set("beforeworkcenter", this.getLongValue(stockEntryData, "stockentry.oprworkcenter"));
		beforeEntry.set("beforeworkstation", this.getLongValue(stockEntryData, "stockentry.workstation"));
		beforeEntry.set("beforeparentmaterial", this.getLongValue(stockEntryData, "stockentry.parentmaterial"));
		beforeEntry.set("beforejumplevel", this.getBooleanValue(stockEntryData, "stockentry.isjumplevel"));
		beforeEntry.set("beforestockseq", this.getIntValue(stockEntryData, "stockentry.seq"));
		beforeEntry.set("beforedemanddate", stockEntryData.get("stockentry.demanddate"));
		beforeEntry.set("beforereplaceplan", this.getLongValue(stockEntryData, "stockentry.replaceplan"));
		beforeEntry.set("beforeisreplaceplanmm", this.getBooleanValue(stockEntryData, "stockentry.ismainreplace"));
		beforeEntry.set("beforereppriority", this.getIntValue(stockEntryData, "stockentry.priority"));
		
		return beforeEntry;
	}

	/**
	 * 增加工程变更前分录（路线变更）
	 * @param dataMap
	 * @param head
	 * @param entry
	 * @return 变更前分录
	 */
	public DynamicObject addBeforeEntryDataB(Map<String, Object> dataMap, DynamicObject head, DynamicObject entry,
			List<Map<String,Object>> sfcManftechDataList)
	{
		Long sfcManftechEntryId=this.getSfcManfTechEntryId(dataMap);
		if(PlatformUtils.isNullLong(sfcManftechEntryId)) {
			return null;
		}
		
		DynamicObject beforeEntry = this.getExistBeforeEntryObject(dataMap, entry, "B");
		if(beforeEntry!=null) {
			return beforeEntry;
		}
		
		Map<String,Object> sfcManftechEntryData=this.getSfcManftechEntryData(sfcManftechEntryId, sfcManftechDataList);
		if(sfcManftechEntryData==null) {
			throw new KDBizException(new ErrorCode("addBeforeEntryDataB",
					String.format(ResManager.loadKDString("无法找到分录ID为[%1$s]的工序计划数据，无法产生影响记录表数据，请联系系统管理员进行分析处理。",
							"AddEffectOrderBillBusiness_14", "mmc-pdm-business"), sfcManftechEntryId)));
		}
		
		beforeEntry = this.buildNewBeforeEntryObject(entry);
		
		beforeEntry.set("beforeorderbillno", 
				this.getStringValue(sfcManftechEntryData, "mftentryseq.headbillno"));
		beforeEntry.set("beforetechno", 
				this.getStringValue(sfcManftechEntryData, "billno"));
		beforeEntry.set("beforetechentryid", 
				this.getLongValue(sfcManftechEntryData, "oprentryentity"));
		beforeEntry.set("beforetechid", 
				this.getLongValue(sfcManftechEntryData, "id"));
		beforeEntry.set("beforeorderqty",
				this.getBigDecimalValue(sfcManftechEntryData, "qty"));
		beforeEntry.set("beforeworkcenter",
				this.getLongValue(sfcManftechEntryData, "oprentryentity.oprworkcenter"));
		beforeEntry.set("beforerouteentryid",
				this.getRouteEntryId(sfcManftechEntryData));
		beforeEntry.set("beforeoprparent",
				this.getStringValue(sfcManftechEntryData, "oprentryentity.oprparent"));
		beforeEntry.set("beforeoperationno",
				this.getStringValue(sfcManftechEntryData, "oprentryentity.oprno"));
		beforeEntry.set("beforeoperation",
				this.getLongValue(sfcManftechEntryData, "oprentryentity.oproperation"));
		beforeEntry.set("beforeoprctrlstrategy",
				this.getLongValue(sfcManftechEntryData, "oprentryentity.oprctrlstrategy"));
		beforeEntry.set("beforemachiningtype",
				this.getStringValue(sfcManftechEntryData, "oprentryentity.machiningtype"));
		beforeEntry.set("beforeproductionorg",
				this.getLongValue(sfcManftechEntryData, "oprentryentity.oprorg"));
		beforeEntry.set("beforeoperationunit", 
				this.getLongValue(sfcManftechEntryData, "oprentryentity.oprunit"));
		beforeEntry.set("beforeheadunit", 
				this.getLongValue(sfcManftechEntryData, "oprentryentity.headunit"));
		beforeEntry.set("beforeheadqty", 
				this.getBigDecimalValue(sfcManftechEntryData, "oprentryentity.headqty"));
		beforeEntry.set("beforeoperationqty", 
				this.getBigDecimalValue(sfcManftechEntryData, "oprentryentity.operationqty"));
		beforeEntry.set("beforeoprqty", 
				this.getBigDecimalValue(sfcManftechEntryData, "oprentryentity.oprqty"));
		beforeEntry.set("beforebasebatchqty", 
				this.getBigDecimalValue(sfcManftechEntryData, "oprentryentity.basebatchqty"));
		beforeEntry.set("beforecollaborative", 
				this.getBooleanValue(sfcManftechEntryData, "oprentryentity.collaborative"));
		beforeEntry.set("beforeismilestoneprocess", 
				this.getBooleanValue(sfcManftechEntryData, "oprentryentity.ismilestoneprocess"));
		beforeEntry.set("beforestoragepoint", 
				this.getBooleanValue(sfcManftechEntryData, "oprentryentity.storagepoint"));
		
		return beforeEntry;
	}
	
	/**
	 * 之前的工序计划数据
	 * @param techData
	 * @return 关联的工艺路线分录ID
	 */
	public Long getRouteEntryId(Map<String,Object> techData)
	{
		Long routeEntryId=0L;
		String routeEntryIds=this.getStringValue(techData, "oprentryentity.oprsourceentryid");
		if(routeEntryIds!=null && !"".equals(routeEntryIds)) {
			routeEntryId=Long.parseLong(routeEntryIds);
		}
		return routeEntryId;
	}
	
	private Map<String,Object> getStockEntryData(String orderType, Long stockEntryId, List<Map<String,Object>> pomStockDataList,
			List<Map<String,Object>> omStockDataList)
	{
		if("A".equals(orderType)) {
			//pom_mftstock  生产组件清单（采购生产订单）
			return this.getStockEntryDataById(stockEntryId,pomStockDataList);
		}
		
		//om_mftstock 委外组件清单（委外订单）
		return this.getStockEntryDataById(stockEntryId, omStockDataList);
	}
	
	/**
	 * Linear search by stock entry ID; null when not found, which makes the caller throw.
	 */
	private Map<String,Object> getStockEntryDataById(Long stockEntryId, List<Map<String,Object>> stockDataList ) {
		for(int i=0;i<stockDataList.size();i++)
		{
			Map<String,Object> stockDataMap = stockDataList.get(i);
			Long stockEntryIdRow=this.getLongValue(stockDataMap, "stockentry");
			if(stockEntryIdRow.equals(stockEntryId)) {
				return stockDataMap;
			}
		}
		
		return null;
	}
	
	private Map<String,Object> getSfcManftechEntryData(Long sfcManftechEntryId, List<Map<String,Object>> sfcManftechDataList ) {
		return this.getSfcManftechEntryDataById(sfcManftechEntryId,sfcManftechDataList);
	}
	
	private Map<String,Object> getSfcManftechEntryDataById(Long sfcManftechEntryId, List<Map<String,Object>> sfcManftechDataList ) {
		for(int i=0;i<sfcManftechDataList.size();i++)
		{
			Map<String,Object> techDataMap = sfcManftechDataList.get(i);
			Long techEntryIdRow=this.getLongValue(techDataMap, "oprentryentity");
			if(techEntryIdRow.equals(sfcManftechEntryId)) {
				return techDataMap;
			}
		}
		
		return null;
	}
	
	/**
	 * Change type "C" yields 0, so such rows are never collected for the stock query and never get
	 * a before-entry.
	 */
	private Long getMftStockEntryId(Map<String, Object> dataMap) {
		String changeType=PlatformUtils.getStringValue(dataMap, "changetype");
		if("C".equals(changeType)) {
			//该变更类型不取组件清单分录ID
			return 0L;
		}
		
		return this.getLongValue(dataMap, "stockentryid");
	}
	
	/**
	 * Routing change type "A" yields 0, so those rows get no process-plan before-entry and record
	 * 0 as aftertechentryid.
	 */
	private Long getSfcManfTechEntryId(Map<String, Object> dataMap) {
		String changeType=PlatformUtils.getStringValue(dataMap, "changetypesfc");
		if("A".equals(changeType)) {
			//该变更类型不取工序计划分录ID
			return 0L;
		}
		
		return this.getLongValue(dataMap, "techentryidsfc");
	}
	
	/**
	 * 增加工程变更后分录
	 * @param dataMap 源数据对象
	 * @param head 影响单头
	 * @param entry 影响单分录
	 * @return 变更后分录
	 */
	private DynamicObject addAfterEntryData(Map<String, Object> dataMap, DynamicObject head, DynamicObject entry,boolean isTransmit)
	{
		DynamicObject afterEntry = this.buildNewAfterEntry(entry);
		boolean isRouteChange=this.isRouteChange(head.getString("updateobject"));
		afterEntry.set("updatetype","A");
		if(isRouteChange) {
			boolean isDisableData= "E".equals(this.getStringValue(dataMap, "entrymodesfc"));
			String changeType=PlatformUtils.getStringValue(dataMap,"changetypesfc");
			
			afterEntry.set("afterorderbillno",this.getStringValue(dataMap, "orderbillnosfc"));
			afterEntry.set("afterorderid",this.getLongValue(dataMap, "orderidsfc"));
			afterEntry.set("afterorderentryid",this.getLongValue(dataMap, "orderentryidsfc"));
			afterEntry.set("afterorderqty",this.getBigDecimalValue(dataMap, "orderqtysfc"));
			afterEntry.set("oprchangetype",this.getStringValue(dataMap, "changetypesfc"));
			afterEntry.set("aftertechno",this.getStringValue(dataMap, "technosfc"));
			afterEntry.set("aftertechid",this.getLongValue(dataMap, "techidsfc"));
			afterEntry.set("aftertechentryid",this.getSfcManfTechEntryId(dataMap));
			afterEntry.set("afterrouteentryid",this.getLongValue(dataMap, "oprsourceentryidsfc"));
			
			afterEntry.set("afteroperationunit",this.getLongValue(dataMap, "oprunitsfc"));
			afterEntry.set("afterheadunit",this.getLongValue(dataMap, "headunitsfc"));
			afterEntry.set("afterheadqty",this.getBigDecimalValue(dataMap, "headqtysfc"));
			afterEntry.set("afteroperationqty",this.getBigDecimalValue(dataMap, "operationqtysfc"));
			afterEntry.set("afterbasebatchqty",this.getBigDecimalValue(dataMap, "basebatchqtysfc"));
			afterEntry.set("afteroprqty",this.getBigDecimalValue(dataMap, "oprqtysfc"));
			afterEntry.set("afterplanbegintime",dataMap.get("oprplanbegintimesfc"));
			afterEntry.set("afterplanfinishtime",dataMap.get("oprplanfinishtimesfc"));
			afterEntry.set("afteroprstatus",this.getStringValue(dataMap,"oprstatussfc"));
			afterEntry.set("afterworkcenter",this.getLongValue(dataMap,"afteroprworkcentersfc"));
			afterEntry.set("changeremark",this.getStringValue(dataMap,"remarksfc"));
			afterEntry.set("aftertransactiontype",this.getLongValue(dataMap,"transactiontypesfc"));
			afterEntry.set("afterprocessentry",this.getLongValue(dataMap,"oprsourceentryidsfc"));
			
			// Uses the same before/after choice as addEntryDataB, so the entry and its after-entry
			// describe the same operation version.
			if(isDisableData && !"A".equals(changeType)) {
				afterEntry.set("afteroprparent", this.getStringValue(dataMap, "beforeoprparentsfc"));
				afterEntry.set("afteroperationno", this.getStringValue(dataMap, "beforeoprnosfc"));
				afterEntry.set("afteroperation", this.getLongValue(dataMap, "beforeoproperationsfc"));
				afterEntry.set("afteroprctrlstrategy", this.getLongValue(dataMap, "beforeoprctrlstrategysfc"));
				afterEntry.set("aftermachiningtype", this.getStringValue(dataMap, "beforemachiningtypesfc"));
				afterEntry.set("afterproductionorg",this.getLongValue(dataMap, "beforeoprorgsfc"));
				afterEntry.set("afterstoragepoint",this.getBooleanValue(dataMap, "beforestoragepointsfc"));
				afterEntry.set("aftercollaborative",this.getBooleanValue(dataMap, "beforecollaborativesfc"));
				afterEntry.set("afterismilestoneprocess",this.getBooleanValue(dataMap, "beforeismilestonesfc"));
			}
			else {
				afterEntry.set("afteroprparent",this.getStringValue(dataMap, "afteroprparentsfc"));
				afterEntry.set("afteroperationno",this.getStringValue(dataMap, "afteroprnosfc"));
				afterEntry.set("afteroperation",this.getLongValue(dataMap, "afteroproperationsfc"));
				afterEntry.set("afteroprctrlstrategy",this.getLongValue(dataMap, "afteroprctrlstrategysfc"));
				afterEntry.set("aftermachiningtype",this.getStringValue(dataMap, "aftermachiningtypesfc"));
				afterEntry.set("afterproductionorg",this.getLongValue(dataMap, "afteroprorgsfc"));
				afterEntry.set("afterstoragepoint",this.getBooleanValue(dataMap, "afterstoragepointsfc"));
				afterEntry.set("aftercollaborative",this.getBooleanValue(dataMap, "aftercollaborativesfc"));
				afterEntry.set("afterismilestoneprocess",this.getBooleanValue(dataMap, "afterismilestonesfc"));
			}
		}
		else {
			afterEntry.set("afterorderbillno",this.getStringValue(dataMap, "orderbillno"));
			afterEntry.set("afterorderid",this.getLongValue(dataMap, "orderid"));
			afterEntry.set("afterorderentryid",this.getLongValue(dataMap, "orderentryid"));
			afterEntry.set("afterorderqty",this.getBigDecimalValue(dataMap, "orderqty"));
			afterEntry.set("afterstockid",this.getLongValue(dataMap, "stockid"));
			afterEntry.set("afterstockentryid",this.getLongValue(dataMap, "stockentryid"));
			afterEntry.set("aftermaterialid",this.getLongValue(dataMap, "materialmasterid"));
			afterEntry.set("aftermaterial",this.getLongValue(dataMap, "material"));
			afterEntry.set("afterunit",this.getLongValue(dataMap, "unit"));
			afterEntry.set("afterworkcenter",this.getLongValue(dataMap, "bomworkcenter"));
			afterEntry.set("afterworkstation",this.getLongValue(dataMap,"bomworkstation"));
			afterEntry.set("afterconfiguredcode",this.getLongValue(dataMap,"configuredcode"));
			afterEntry.set("afterauxproperties",this.getLongValue(dataMap,"auxproperties"));
			afterEntry.set("afterbomversion",this.getLongValue(dataMap,"bomchildversion"));
			afterEntry.set("afterbomentryid",this.getLongValue(dataMap,"bomentryid"));
			afterEntry.set("afterstockseq",this.getIntValue(dataMap,"stockseq"));
			afterEntry.set("afterstockno",this.getStringValue(dataMap, "stockno"));
			afterEntry.set("aftertransactiontype",this.getLongValue(dataMap, "transactiontype"));
			afterEntry.set("afterparentmaterial",this.getLongValue(dataMap, "parentmaterial")); //bd_material
			afterEntry.set("changetype",this.getStringValue(dataMap, "changetype"));
			afterEntry.set("afterqtynumerator",this.getBigDecimalValue(dataMap, "qtynumerator")); //decimal
			afterEntry.set("afterqtydenominator",this.getBigDecimalValue(dataMap, "qtydenominator")); //decimal
			afterEntry.set("afterdemandqty",this.getBigDecimalValue(dataMap, "demandqty")); //decimal
			afterEntry.set("afterfixscrap",this.getBigDecimalValue(dataMap, "fixscrap")); //decimal
			afterEntry.set("afterscraprate",this.getBigDecimalValue(dataMap, "scraprate")); //decimal
			
			// A row with a parent stock entry ID is marked update type "B"; every other row keeps
			// "A".
			if(!PlatformUtils.isNullLong(this.getLongValue(dataMap, "parentstockentryid")))
			{
				afterEntry.set("updatetype","B");
			}
			
			afterEntry.set("samebatchid",this.getLongValue(dataMap, "samebatchid"));
			afterEntry.set("afterqtytype",this.getStringValue(dataMap, "entryqtytype"));
			afterEntry.set("afterisjumplevel",this.getBooleanValue(dataMap, "isjumplevel")); //boolean
			afterEntry.set("afterchildbom",this.getLongValue(dataMap, "childbomid"));
			afterEntry.set("afterreplaceplan",this.getLongValue(dataMap, "afterreplaceplan"));
			afterEntry.set("afterisreplaceplanmm",this.getBooleanValue(dataMap, "afterisreplaceplanmm"));
			afterEntry.set("afterreppriority",this.getIntValue(dataMap, "afterreppriority"));
			afterEntry.set("parentstockentryid",this.getLongValue(dataMap, "pstockentryid"));
			afterEntry.set("changeremark",this.getStringValue(dataMap, "remark"));
		}

		// Every after-entry starts as "A" with no next bill; genNextBillData later moves it to "B"
		// or "C", and deleteNextBillData removes heads where it stays "A".
		afterEntry.set("updateresult","A"); // 未处理
		afterEntry.set("updatetime",null);
		afterEntry.set("errorreason","");
		if(!"B".equals(afterEntry.getString("updatetype"))) {
			afterEntry.set("updatetype","A"); // 主工单组件
		}

		afterEntry.set("nextbillno","");
		afterEntry.set("nextbillid",0L);
		afterEntry.set("nextbillentityname","");
		afterEntry.set("isuntransmit",!isTransmit);
		return afterEntry;
	}
	
	/**
	 * Filter range "A" treats the order as transmitted only when the entry's plan status is "C",
	 * range "B" only when the header bill status is "C", and any other range always transmits. For
	 * example, range "B" with bill status "B" gives false.
	 */
	private boolean isTransmit(DynamicObject orderStatus,DynamicObject filter) {
		String untransmitrange=filter.getString("untransmitrange");
		if("A".equals(untransmitrange)) {
			String planStatus=orderStatus.getString("planstatus");
			return "C".equals(planStatus);
		}
		else if("B".equals(untransmitrange)) {
			String billStatus=orderStatus.getString("billstatus");
			return "C".equals(billStatus);
		}
		else {
			return true;
		}
	}
	
	/**
	 * Loads only untransmitrange, the single filter field that isTransmit reads; the result is
	 * keyed by filter ID.
	 */
	private Map<Object, DynamicObject> getEcoFilterData(Set<Long> filterIdSet)
	{
		return BusinessDataServiceHelper.loadFromCache("pdm_ecorequirefilter", "untransmitrange", 
				new QFilter[] {new QFilter("id", "in", filterIdSet)});
	}
	
	private DynamicObject buildNewAfterEntry(DynamicObject entry) {
		DynamicObjectCollection coll=entry.getDynamicObjectCollection("subentryentityafter");
		return coll.addNew();
	}
	
	/**
	 * 获取单据保存操作参数
	 * @return
	 */
	public OperateOption getOperateOption() {
		// Save options for the head save in saveResult: permission already granted, warnings and
		// interactions skipped, batches of 50, and operation logging enabled.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));
		return option;
	}
	
	//=========================取值工具=========================
	private Long getLongValue(Map<String,Object> data, String field)
	{
		return PlatformUtils.getLongValue(data,field);
	}
	
	private int getIntValue(Map<String,Object> data, String field)
	{
		return PlatformUtils.getIntValue(data,field);
	}
	
	private BigDecimal getBigDecimalValue(Map<String,Object> data, String field)
	{
		return PlatformUtils.getBigDecimalValue(data,field);
	}
	
	private String getStringValue(Map<String,Object> data, String field)
	{
		return PlatformUtils.getStringValue(data,field);
	}
	
	private boolean getBooleanValue(Map<String,Object> data, String field)
	{
		return PlatformUtils.getBooleanValue(data,field);
	}
	
	/**
	 * Keyed by material manufacturing-info ID; addEntryDataA reads masterid from each value.
	 */
	private Map<Object, DynamicObject> getMasterIdByMftId(Set<Long> mftIdSet){
		return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "masterid",
				new QFilter[] {new QFilter("id", "in", mftIdSet)});
	}
	
	
	/**
	 * 获取采购/生产订单的组件清单
	 */
	public DataSet getPomMftStockDataSet(QFilter qFilter){
		// Appends a constant ordertype column "A" so that rows from this query carry the same
		// order-type code used by the grid data.
		long startTime=System.currentTimeMillis();
		String selectProperties = GetEcoEffectOrderBusiness.getStockSelectProperties("pom_mftstock", null);
        DataSet pomMftStockDataSet = QueryServiceHelper.queryDataSet(this.getAlgoxKeyString("getPomMftStockDataSet") , "pom_mftstock",selectProperties,
        		new QFilter[]{qFilter}, "id");
        pomMftStockDataSet =pomMftStockDataSet.addField("'A'","ordertype");//生产订单
        long enddate=System.currentTimeMillis()-startTime;
   	    log.info("getPomMftStockDataSet,cost:"+enddate+"ms,qFilter="+qFilter.toString());
        return pomMftStockDataSet;
    }
	
	/**
	 * 获取生产工序计划的工序
	 */
	public DataSet getSfcManftechDataSet(QFilter qFilter){
		long startTime=System.currentTimeMillis();
		// Rows are later matched by their "oprentryentity" value in getSfcManftechEntryDataById;
		// the constant ordertype column is "A" here as well.
		String selectProperties = GetEcoEffectManuftechBusiness.getTechSelectProperties("sfc_manftech", null);
        DataSet sfcManftechDataSet = QueryServiceHelper.queryDataSet(this.getAlgoxKeyString("getSfcManftechDataSet") , "sfc_manftech",selectProperties,
        		new QFilter[]{qFilter}, "id");
        sfcManftechDataSet =sfcManftechDataSet.addField("'A'","ordertype");//生产订单
        long enddate=System.currentTimeMillis()-startTime;
   	    log.info("getSfcManftechDataSet,cost:"+enddate+"ms,qFilter="+qFilter.toString());
        return sfcManftechDataSet;
    }
    
	/**
	 * 获取委外订单的组件清单
	 */
	private DataSet getOmMftStockDataSet(QFilter qFilter){
		long startTime=System.currentTimeMillis();
		String selectProperties = GetEcoEffectOrderBusiness.getStockSelectProperties("om_mftstock", null);
        DataSet omMftstockDataSet = QueryServiceHelper.queryDataSet(this.getAlgoxKeyString("getOmMftStockDataSet") , "om_mftstock",selectProperties,
        		new QFilter[]{qFilter }, "id");
        // Outsourcing stock rows are tagged "B", the counterpart of the "A" tag on production
        // rows.
        omMftstockDataSet =omMftstockDataSet.addField("'B'","ordertype");//委外订单
        long enddate=System.currentTimeMillis()-startTime;
   	    log.info("getOmMftStockDataSet,cost:"+enddate+"ms,qFilter="+qFilter.toString());
        return omMftstockDataSet;
    }
	
	/**
	 * Prefixes the class name so that each query's algo key identifies this class and method.
	 */
	public String getAlgoxKeyString(String paramString) {
	    return AddEffectOrderBillBusiness.class.getName() + "_"+paramString;
	  }
	
}
