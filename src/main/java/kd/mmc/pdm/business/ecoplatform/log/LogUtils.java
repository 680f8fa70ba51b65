/*
 * Builds localized, human-readable trace text for an analysis that matches engineering change
 * lines on BOM and routing entries against component lists and operation plans. Each public
 * genLogs method appends to a StringBuilder owned by the caller and returns nothing; most begin
 * with the current time as yyyy-MM-dd HH:mm:ss and a space, then write messages each ended by
 * SPLITCHAR. Message templates come from ResManager keys under APPNUMBER and are filled by
 * String.format with values that the lookup helpers read from the cache or database, which turn
 * ids into numbers or codes. No static mutable state exists, so the text reads in the order the
 * caller invokes the methods, with genLogs0 and genLogs100 writing opening and closing banners.
 */
package kd.mmc.pdm.business.ecoplatform.log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Only static helpers and two constants, with no mutable fields, so all output state lives in the
 * StringBuilder the caller passes in.
 */
public class LogUtils {
	/**
	 * CR LF pair written after each message; callers that split the finished text into lines must
	 * split on this pair, or a stray CR stays at the end of each line.
	 */
	public static final String SPLITCHAR = "\r\n";
	/**
	 * Application number passed with every resource key to ResManager.loadKDString, so all message
	 * keys used here resolve within this one application's resources.
	 */
	public static final String APPNUMBER = "mmc-pdm-business";
	

	
	/**
	 * Writes the input summary for a BOM change analysis: the ECO BOM entry ids, BOM entry ids and
	 * component material ids, each printed through Set.toString (for example [101, 102]), the
	 * minimum and maximum implementation times, and a description of every ECO BOM entry in the
	 * map. All four id arguments and the map are read without null checks except the map, which
	 * getEcoBomEntryMaps guards.
	 */
	public static void genLogs1(StringBuilder sf,Map<Long,DynamicObject> ecobomEntryMap,Set<Long> ecoBomEntryIdSet,Set<Long> bomentryIdSet,
			Set<Long> childMaterialIdSet,Date minActTime,Date maxActTime,Date hisMinDate) {
		long startTime = System.currentTimeMillis();
		// A new formatter on every call because SimpleDateFormat keeps internal parsing state; a
		// local instance is never shared between concurrent analyses. The same pattern repeats in
		// every timestamped method below.
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The timestamp is taken once at entry, so all lines written by this call share one time
		// prefix.
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc00(ecoBomEntryIdSet.toString())).append(SPLITCHAR);
		sf.append(getDesc01(bomentryIdSet.toString())).append(SPLITCHAR);
		sf.append(getDesc02(childMaterialIdSet.toString())).append(SPLITCHAR);
		// A null bound prints as an empty value instead of making format throw.
		sf.append(getDesc03(minActTime==null?"":sdf.format(minActTime))).append(SPLITCHAR);
		sf.append(getDesc04(maxActTime==null?"":sdf.format(maxActTime))).append(SPLITCHAR);
		// This step issues two lookups per map entry through getEcoBomEntryStr, so its cost grows
		// with the number of ECO BOM entries.
		sf.append(getDesc05(getEcoBomEntryMaps(ecobomEntryMap))).append(SPLITCHAR);
		
	}
	
	/**
	 * Each getDescNN helper fills one localized template: the key picks the text and the %1$s slot
	 * receives params through toString; a null argument prints as the word null under
	 * String.format.
	 */
	private static String getDesc00(Object params) {
    	return String.format(ResManager.loadKDString("传入参数：工程变更单的EcoBom分录ID：%1$s", "LogUtils_0", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc01(Object params) {
		return String.format(ResManager.loadKDString("对应的BOM分录ID数据：%1$s", "LogUtils_1", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc02(Object params) {
		return String.format(ResManager.loadKDString("对应的BOM组件物料ID数据：%1$s", "LogUtils_2", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc03(Object params) {
		return String.format(ResManager.loadKDString("对应的最小实施时间：%1$s", "LogUtils_3", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc04(Object params) {
		return String.format(ResManager.loadKDString("对应的最大实施时间：%1$s", "LogUtils_4", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc05(Object params) {
		return String.format(ResManager.loadKDString("本次待分析的EcoBom数据情况：%1$s", "LogUtils_5", APPNUMBER, new Object[0]), params);
	}
	
	/**
	 * Message for a component-list row dropped because two-sided matching on a dimension failed;
	 * the row is rendered by getStockDatas as bill number, sequence and material code, and the
	 * dimension by its number and name fields, so filterObj must carry both.
	 */
	private static String getDesc06(Map<String, Object> stockDataMap,DynamicObject filterObj) {
		return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s %3$s 进行双边匹配时无法满足匹配条件，自动过滤掉。", "LogUtils_149", 
				APPNUMBER, new Object[0]), getStockDatas(stockDataMap),filterObj.getString("number"),filterObj.getString("name"));
	}
	
	/**
	 * Same shape as getDesc06 but for a row dropped by time matching; it uses its own resource key
	 * so the two reasons stay distinguishable in the log.
	 */
	private static String getDesc07(Map<String, Object> stockDataMap,DynamicObject filterObj) {
		return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s %3$s 进行时间匹配时无法满足匹配条件，自动过滤掉。", "LogUtils_205", 
				APPNUMBER, new Object[0]), getStockDatas(stockDataMap),filterObj.getString("number"),filterObj.getString("name"));
	}
	
	
	/**
	 * A null or empty map returns the localized word for empty rather than an empty string, so the
	 * log shows the input was checked. Otherwise each value is described in map iteration order
	 * and keys are ignored. getEcoBomEntryStr already ends with SPLITCHAR and another is added
	 * here, so consecutive entries are separated by a blank line.
	 */
	public static String getEcoBomEntryMaps(Map<Long,DynamicObject> ecobomEntryMap) {
		if(ecobomEntryMap==null||ecobomEntryMap.isEmpty()) {
			return ResManager.loadKDString("空", "LogUtils_6", APPNUMBER, new Object[0]);
		}
		StringBuilder sb=new StringBuilder();
		Iterator<Entry<Long, DynamicObject>> it=ecobomEntryMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<Long, DynamicObject> entrys = it.next();
			DynamicObject ecoBomEntry=entrys.getValue();
			sb.append(getEcoBomEntryStr(ecoBomEntry)).append(SPLITCHAR);
		}
		return sb.toString();
	}
	
	/**
	 * Wraps the single ECO BOM header id in a set for EcoUtils.getEcoChangeBillData and reads
	 * billno from the first element; at least one bill must come back, otherwise indexing the
	 * empty array throws.
	 */
	private static String getECNBillNo(Long ecobomid) {
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		ecoBomIdSet.add(ecobomid);
		DynamicObject[] ecoBillNo = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
		return ecoBillNo[0].getString("billno");
	}
	
	/**
	 * Maps the entry mode code: A gives the added label, B the before-change label, C the
	 * after-change label; any other value, null included, falls through to the disabled label.
	 * Example: C prints after-change, while D or null prints disabled.
	 */
	private static String getEntryMode(String entryMode) {
		return "A".equals(entryMode)?ResManager.loadKDString("新增", "LogUtils_7", APPNUMBER, new Object[0]):"B".equals(entryMode)?ResManager
				.loadKDString("修改前", "LogUtils_8", APPNUMBER, new Object[0]):"C".equals(entryMode)?ResManager.loadKDString("修改后", 
						"LogUtils_9", APPNUMBER, new Object[0]):ResManager.loadKDString("失效", "LogUtils_10", APPNUMBER, new Object[0]);
	}
	
	/**
	 * Queries the pdm_ecobom_entryf7 entity for the material number and feature type number of one
	 * ECO BOM entry; get(0) requires the id to match a row. When the material number is null or
	 * empty, the feature type number is returned, e.g. material empty and feature FT01 gives FT01.
	 */
	private static String getMaterialNumberByEcoBomEntryId(Long ecoBomEntryId) {
		String selectFields="entrymaterial.number materialnumber,featuretype.number featuretypenumber ";
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7",selectFields,new QFilter[] {new QFilter("id","=",ecoBomEntryId)});
		DynamicObject dy=coll.get(0);
		String materialNumber=dy.getString("materialnumber");
		String featuretypenumber=dy.getString("featuretypenumber");
		return StringUtils.isEmpty(materialNumber)?featuretypenumber:materialNumber;
	}
	
	/**
	 * One line per ECO BOM entry reading change bill number, mode label and component code, built
	 * from the entryid, entrymode and ecobomid fields. The bill and component lookups both run on
	 * every call.
	 */
	public static String getEcoBomEntryStr(DynamicObject ecoBomEntry) {
		StringBuilder sb=new StringBuilder();
		Long ecoBomEntryId=ecoBomEntry.getLong("entryid");
		String entrymode=ecoBomEntry.getString("entrymode");
		Long ecobomid=ecoBomEntry.getLong("ecobomid");
		sb.append(getDesc11(getECNBillNo(ecobomid), getEntryMode(entrymode), getMaterialNumberByEcoBomEntryId(ecoBomEntryId))).append(SPLITCHAR);
		return sb.toString();
	}
	
	private static String getDesc11(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("工程变更单号：%1$s，%2$s，组件编码：%3$s", "LogUtils_11", APPNUMBER, new Object[0]), param1, param2, param3);
    }
	
	/**
	 * Loads only the number field of a manufacturing BOM from cache; a BOM that is not found gives
	 * an empty string, so callers can print the result directly.
	 */
	private static String getBomNuber(Long bomId) {
		DynamicObject bom=BusinessDataServiceHelper.loadSingleFromCache(bomId,"pdm_mftbom", "number");
	    return bom==null?"":bom.getString("number");
	}
	
	/**
	 * Chooses the source of the component code. When PlatformUtils.isNullLong reports no component
	 * material, the entry itself is queried so a feature entry still yields a code; otherwise the
	 * material id is resolved directly through getMaterialNumberById.
	 */
	public static String getMaterialNumberByBomEntry(DynamicObject bomEntry) {
		Long entryid=bomEntry.getLong("entryid");
		Long  childMaterialId=bomEntry.getLong("entrymaterialid");
		if(PlatformUtils.isNullLong(childMaterialId)){
			//无组件物料时按分录查询编码（物料或特征）
			return getNumberByBomEntryId(entryid);
		}
		return getMaterialNumberById(childMaterialId);
	}
	
	/**
	 * Queries the BOM entry and returns on its first row; no row gives an empty string. When the
	 * material number is empty, the feature type code is wrapped in the feature-code template so
	 * readers can tell features from materials, e.g. feature F1 prints as that template filled
	 * with F1.
	 */
	private static String getNumberByBomEntryId(Long bomEntryId) {
		String selectFields="entrymaterialid.number materialnumber,featuretype.number featuretypenumber ";
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbomentry",selectFields,new QFilter[] {new QFilter("id","=",bomEntryId)});
		for(int i=0;i<coll.size();i++) {
			DynamicObject dy=coll.get(i);
			String materialNumber=dy.getString("materialnumber");
			String featuretypenumber=dy.getString("featuretypenumber");
			return StringUtils.isEmpty(materialNumber)?String.format(ResManager.loadKDString("特征编码 %1$s", "LogUtils_14", APPNUMBER, new Object[0]),featuretypenumber):materialNumber;
		}
		return "";
	}
	
	/**
	 * Joins the BOM number, which is empty when the BOM is missing, with the component code; no
	 * SPLITCHAR is added, so callers decide the line break.
	 */
	public static String getMftBomEntryStr(DynamicObject bomEntry) {
		StringBuilder sb=new StringBuilder();
		Long bomid=bomEntry.getLong("bomid");
		sb.append(getDesc15(getBomNuber(bomid), getMaterialNumberByBomEntry(bomEntry)));
		return sb.toString();
	}
	
	private static String getDesc15(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("BOM编码：%1$s，组件编码：%2$s", "LogUtils_15", APPNUMBER, new Object[0]), param1, param2);
    }
	
	
	/**
	 * Logs the component-list query made by BOM header id: the filter text, which list entity was
	 * searched, then the rows found. pom_mftstock matched case-insensitively selects the
	 * production label; any other entity number, null included, selects the outsourcing label.
	 */
	public static void genLogs2(StringBuilder sf,List<Map<String, Object>> stockDataList, QFilter qFilter,String stockEntityNumber) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc17(qFilter.toString())).append(SPLITCHAR);
		if("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
			sf.append(getDesc18(stockEntityNumber)).append(SPLITCHAR);
		}else {
			sf.append(getDesc19(stockEntityNumber)).append(SPLITCHAR);
		}
		String stocks = getStockDatas(stockDataList);
		// getStockDatas returns an empty string for a null or empty list, so this substitution is
		// what makes an empty result visible as the localized word for none.
		if(stocks==null||"".equals(stocks)) {
			stocks=ResManager.loadKDString("无", "LogUtils_20", APPNUMBER, new Object[0]);
		}
		sf.append(getDesc21(stocks)).append(SPLITCHAR);
	}
	
	private static String getDesc17(Object params) {
		return String.format(ResManager.loadKDString("按Bom表头Id过滤组件清单的条件：%1$s", "LogUtils_17", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc18(Object params) {
		return String.format(ResManager.loadKDString("查询的组件清单对象：生产组件清单：%1$s", "LogUtils_18", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc19(Object params) {
		return String.format(ResManager.loadKDString("按查询的组件清单对象：委外组件清单：%1$s", "LogUtils_19", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc21(Object params) {
		return String.format(ResManager.loadKDString("查询到的组件清单数据：%1$s", "LogUtils_21", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Resolves a material id to its number. Null and ids that PlatformUtils.isNullLong treats as
	 * empty return localized error texts instead of throwing, so log building continues. Otherwise
	 * the argument must be a Long at runtime for the cast, and the number is read from the
	 * bd_material record loaded from cache.
	 */
	public static String getMaterialNumberById(Object materialId) {
		if(materialId==null) {
			return ResManager.loadKDString("发生错误，物料ID为空", "LogUtils_22", APPNUMBER, new Object[0]);
		}
		Long materialIds=(Long)materialId;
		if (PlatformUtils.isNullLong(materialIds)) {
			return ResManager.loadKDString("发生错误，物料ID为0，无法获取物料信息", "LogUtils_23", APPNUMBER, new Object[0]);
		}
		DynamicObject material=BusinessDataServiceHelper.loadSingleFromCache(materialIds,"bd_material", "number");
		return material.getString("number");
	}
	
	/**
	 * Takes a material production-info id, not a material id: null or 0 returns a notice text,
	 * otherwise the cached production record is read and the number of its masterid material is
	 * returned.
	 */
	public static String getMaterialNumberByMftId(Long mftId) {
		if(mftId==null||mftId.equals(0L)) {
			return ResManager.loadKDString("物料生产信息ID为空", "LogUtils_24", APPNUMBER, new Object[0]);
		}
		DynamicObject mft=MaterialMftQueryHelper.getDataCacheByID(mftId);
		return mft.getDynamicObject("masterid").getString("number");
	}
	
	/**
	 * The argument is cast to Long and handed straight to the cache lookup for mpdm_featuretype,
	 * so callers must pass a non-null Long id of an existing feature type.
	 */
	public static String getFeatureTypeNumberById(Object featureTypeId) {
		DynamicObject featuretype=BusinessDataServiceHelper.loadSingleFromCache((Long)featureTypeId,"mpdm_featuretype", "number");
		return featuretype.getString("number");
	}
	
	/**
	 * Concatenates one description per row with nothing between them, so two rows appear back to
	 * back on one line; a null or empty list gives an empty string and callers choose what to
	 * print instead.
	 */
	public static String getStockDatas(List<Map<String, Object>> stockDataList) {
		if(stockDataList==null||stockDataList.isEmpty()) {
			return "";
		}
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<stockDataList.size();i++) {
			Map<String, Object> stocks=stockDataList.get(i);
			sb.append(getStockDatas(stocks));
		}
		return sb.toString();
	}
	
	/**
	 * Describes one row from the flat query keys billno, stockentry.seq and
	 * stockentry.materielmasterid; a missing material id yields the error text from
	 * getMaterialNumberById rather than an exception.
	 */
	public static String getStockDatas(Map<String, Object> stocks) {
		StringBuilder sb=new StringBuilder();
		sb.append(getDesc25(stocks.get("billno"), stocks.get("stockentry.seq"), getMaterialNumberById(stocks.get("stockentry.materielmasterid"))));
		return sb.toString();
	}
	
	private static String getDesc25(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("组件清单号：%1$s，组件序号：%2$s，组件编码：%3$s", "LogUtils_25", APPNUMBER, new Object[0]), param1, param2, param3);
    }
	
	/**
	 * Only the bill number, followed by SPLITCHAR; callers that embed this inside a longer message
	 * therefore get a line break in the middle of that message.
	 */
	public static String getStockNo(Map<String, Object> stocks) {
		StringBuilder sb=new StringBuilder();
		sb.append(getDesc26(stocks.get("billno"))).append(SPLITCHAR);
		return sb.toString();

	}
	
	private static String getDesc26(Object params) {
		return String.format(ResManager.loadKDString("组件清单号：%1$s", "LogUtils_26", APPNUMBER, new Object[0]), params);
    }
	
	
	/**
	 * Same structure as genLogs2 for the query made by BOM entry id, but blank lines surround the
	 * entity line and an empty result prints an empty value instead of the word for none.
	 */
	public static void genLogs3(StringBuilder sf,List<Map<String, Object>> stockDataList,QFilter qFilter,String stockEntityNumber) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc27(qFilter.toString())).append(SPLITCHAR).append(SPLITCHAR);
		if("pom_mftstock".equalsIgnoreCase(stockEntityNumber)) {
			sf.append(getDesc18(stockEntityNumber)).append(SPLITCHAR);
		}else {
			sf.append(getDesc19(stockEntityNumber)).append(SPLITCHAR);
		}
		sf.append(SPLITCHAR);
		sf.append(getDesc21(getStockDatas(stockDataList))).append(SPLITCHAR);
	}
	
	private static String getDesc27(Object params) {
    	return String.format(ResManager.loadKDString("按Bom分录Id过滤组件清单的条件：%1$s", "LogUtils_27", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Logs the add action for one BOM entry: entry id, component material number, and the
	 * component-list row used as reference. The line stating that the component already exists and
	 * no add will run is written only when isExistsData is true.
	 */
	public static void genLogs4(StringBuilder sf,Map<String, Object> stockDataMap, DynamicObject bomentry,boolean isExistsData) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Long childMaterialId=bomentry.getLong("entrymaterialid");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc28(bomentry.getLong("entryid"))).append(SPLITCHAR);
		// An empty component material id makes getMaterialNumberById return its error text, so
		// feature entries still produce a line.
		sf.append(getDesc29(getMaterialNumberById(childMaterialId))).append(SPLITCHAR);
		sf.append(getDesc30(getStockDatas(stockDataMap))).append(SPLITCHAR);
		if(isExistsData) {
			sf.append(ResManager.loadKDString("该BOM组件已存在于组件清单中,本次不执行新增操作!","LogUtils_31", APPNUMBER, new Object[0])).append(SPLITCHAR);
		}
	}
	
	private static String getDesc28(Object params) {
    	return String.format(ResManager.loadKDString("对BOM分录执行新增操作:分录ID：%1$s", "LogUtils_28", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc29(Object params) {
    	return String.format(ResManager.loadKDString("BOM分录物料信息：%1$s", "LogUtils_29", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc30(Object params) {
    	return String.format(ResManager.loadKDString("本次执行参考的组件清单信息：%1$s", "LogUtils_30", APPNUMBER, new Object[0]), params);
	}
	
	/**
	 * Records that an add was not carried out because the BOM entry already has component-list
	 * change bill xBillNo; the entry is shown as BOM number plus component code.
	 */
	public static void genLogs5(StringBuilder sf,DynamicObject bomentry,String xBillNo) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc32(getMftBomEntryStr(bomentry), xBillNo)).append(SPLITCHAR);
	}
	
	private static String getDesc32(Object param1, Object param2) {
    	return String.format(ResManager.loadKDString("BOM分录：%1$s 已存在组件清单变更单%2$s数据，本次新增不执行。", "LogUtils_32", APPNUMBER, new Object[0]), param1, param2);
    }
	
	/**
	 * Logs inputs and result of a configured BOM expansion. Configured code, transaction type,
	 * route and organization ids that are null or 0 print empty, while material ids print
	 * getMaterialNumberById error texts. The first three messages are joined without SPLITCHAR.
	 * expandBomDate is formatted unguarded and must be non-null. The size prints 0 for a null
	 * list, then each BomBaseData follows with a number.
	 */
	public static void genLogs6(StringBuilder sf,Long configeCodeId,Long productMaterialMasterId,Long transactionType,
			BigDecimal qty,Long routingId,List<BomBaseData> bbdList,Long productOrgId,Long pMaterialMasterId,boolean includeParent,
			Date expandBomDate) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		// Each id is turned into its number before formatting, so every call performs up to four
		// cache lookups for this one message.
		sf.append(getDesc35(getConfiguredCodeNumberById(configeCodeId), getMaterialNumberById(productMaterialMasterId), 
				getTransactionTypeNumberById(transactionType)));
		sf.append(getDesc36(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId)));
		sf.append(getDesc37(getMaterialNumberById(pMaterialMasterId), includeParent)).append(SPLITCHAR);
		sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
		sf.append(getDesc44(bbdList==null?0:bbdList.size()));
		sf.append("bbdList=");
		if(!PlatformUtils.isNullList(bbdList)) {
			// Pre-increment starts numbering at 1: a two-entry list prints numbers 1 and 2.
			int i=0;
			for(BomBaseData bd:bbdList) {
				sf.append(getDesc260(++i, getBBDDesc(bd))).append(SPLITCHAR);
			}
		}
		
	}
	
	private static String getDesc35(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("进行配置BOM展开，配置号：%1$s，工单产品物料：%2$s，事务类型：%3$s", "LogUtils_35", APPNUMBER, new Object[0]), param1, param2, param3);
	}
	
	/**
	 * Product quantity is printed through BigDecimal.toString, so a value such as 2.500 keeps its
	 * scale in the log.
	 */
	private static String getDesc36(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("产品数量：%1$s，工艺路线号：%2$s，生产组织：%3$s", "LogUtils_36", APPNUMBER, new Object[0]), param1, param2, param3);
	}
	
	private static String getDesc37(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("下层产品物料：%1$s，是否包含下层产品物料本身：%2$s", "LogUtils_37", APPNUMBER, new Object[0]), param1, param2);
	}
	
	/**
	 * Single template that carries the five values getDesc36 and getDesc37 print separately, used
	 * by genLogs17 to keep them in one message.
	 */
	private static String getDesc38(Object param1, Object param2, Object param3, Object param4, Object param5) {
		return String.format(ResManager.loadKDString("产品数量：%1$s，工艺路线号： %2$s，生产组织：%3$s，下层产品物料 ：%4$s，是否包含下层产品物料本身： %5$s", "LogUtils_38", APPNUMBER, new Object[0]), param1, param2, param3, param4, param5);
	}
	
	private static String getDesc43(Object param1) {
		return String.format(ResManager.loadKDString("BOM展开时间：%1$s", "LogUtils_43", APPNUMBER, new Object[0]), param1);
	}
	
	private static String getDesc44(Object params) {
		return String.format(ResManager.loadKDString("配置BOM展开结果：bbdList.size：%1$s", "LogUtils_44", APPNUMBER, new Object[0]), params);
	}
	
	
	/**
	 * Manufacturing BOM expansion counterpart of genLogs6: the BOM number, transaction type,
	 * quantity and route number, the expansion time, the result count and the numbered entries. It
	 * ends with an extra SPLITCHAR, leaving a blank line after the list.
	 */
	public static void genLogs7(StringBuilder sf,Long expandBomId,BigDecimal qty,Long transactionType,Long routingId
			,List<BomBaseData> bbdList,Date expandBomDate) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc46(getBomNuber(expandBomId), getTransactionTypeNumberById(transactionType), qty, getRouteNumberById(routingId)))
				.append(SPLITCHAR);
		sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
		sf.append(getDesc49(bbdList==null?0:bbdList.size()));
		sf.append("bbdList=");
		if(!PlatformUtils.isNullList(bbdList)) {
			int i=0;
			for(BomBaseData bd:bbdList) {
				sf.append(getDesc260(++i, getBBDDesc(bd))).append(SPLITCHAR);
			}
		}
		sf.append(SPLITCHAR);
	}
	
	private static String getDesc46(Object param1, Object param2, Object param3, Object param4) {
		return String.format(ResManager.loadKDString("进行制造BOM展开：制造BOMID：%1$s，事务类型：%2$s，产品数量：%3$s，工艺路线号：%4$s", "LogUtils_46", APPNUMBER, new Object[0]), param1, param2, param3, param4);
	}
	
	private static String getDesc49(Object params) {
		return String.format(ResManager.loadKDString("制造BOM展开结果：bbdList.size：%1$s", "LogUtils_49", APPNUMBER, new Object[0]), params);
	}
	
	
	/**
	 * Logs that a child found after BOM expansion already exists in the component list, so no add
	 * runs. getStockNo ends with SPLITCHAR, so the message breaks after the bill number; work
	 * centre and station ids of 0 or null print as empty.
	 */
	public static void genLogs8(StringBuilder sf,Map<String, Object> stockDataMap,DynamicObject bomentry,Long bomWorkCenter,Long bomWorkStation) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc50(getMftBomEntryStr(bomentry), getStockNo(stockDataMap))).append(SPLITCHAR);
		sf.append(getDesc53(getWorkcenterNumberById(bomWorkCenter), getWorkStationNumberById(bomWorkStation))).append(SPLITCHAR);
		
	
	}
	
	private static String getDesc50(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("BOM展开后的下层子件信息：%1$s在对应的组件清单：%2$s中已经存在，本次不执行新增操作。", "LogUtils_50", APPNUMBER, new Object[0]), param1, param2);
	}
	
	private static String getDesc53(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("工作中心：%1$s，工位：%2$s", "LogUtils_53", APPNUMBER, new Object[0]), param1, param2);
	}
	
	

	/**
	 * Reports an order whose BOM expansion method does not allow configured expansion; orderno is
	 * read from the reference row and prints as null when absent.
	 */
	public static void genLogs9(StringBuilder sf,Map<String, Object> refStockDataMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc55(refStockDataMap.get("orderno"))).append(SPLITCHAR);
	}
	
	private static String getDesc55(Object params) {
		return String.format(ResManager.loadKDString("工单%1$s存在错误：其BOM展开方式不符合配置BOM展开条件，无法获取特征选项物料数据。", "LogUtils_55", APPNUMBER, new Object[0]), params);
	}	
	
	/**
	 * Lists the materials matched after feature expansion of one BOM entry, joined by single
	 * spaces: numbers M1, M2 and M3 give M1 M2 M3, and the count printed is the list size.
	 * bomentryList must be non-null because isEmpty and size are called on it directly.
	 */
	public static void genLogs10(StringBuilder sf,List<DynamicObject> bomentryList,DynamicObject bomentry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		String materialNumber="";
		if(!bomentryList.isEmpty()) {
			for(int i=0;i<bomentryList.size();i++) {
				DynamicObject dy=bomentryList.get(i);
				Long materialId=dy.getLong("entrymaterialid");
				String mno=getMaterialNumberById(materialId);
				// The empty check lets the first number go in without a leading space; if the
				// joined text so far is still empty because an earlier number was empty, the next
				// number replaces it instead of being appended.
				if(materialNumber==null||"".equals(materialNumber)) {
					materialNumber=mno;
				}else {
					materialNumber+=" "+mno;
				}
			}
		}
		sf.append(getDesc57(bomentry.getLong("entryid"), bomentryList.size(), materialNumber)).append(SPLITCHAR);
	}
	
	private static String getDesc57(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("BOM分录：%1$s进行特征物料展开后匹配到物料数为%2$s个。物料编码为：%3$s", "LogUtils_57", APPNUMBER, new Object[0]), param1, param2, param3);
	}
	
	
	/**
	 * Logs that an add was skipped because the implementation time lies outside the BOM entry
	 * validity window entryvaliddate to entryinvaliddate. The expansion date and both entry dates
	 * are formatted unguarded, so none may be null.
	 */
	public static void genLogs11(StringBuilder sf,Date expandBomDate,DynamicObject bomentry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc60(sdf.format(expandBomDate))).append(SPLITCHAR);
		Date validDate=bomentry.getDate("entryvaliddate");
		Date inValidDate=bomentry.getDate("entryinvaliddate");
		sf.append(getDesc61(sdf.format(validDate), sdf.format(inValidDate), getMftBomEntryStr(bomentry))).append(SPLITCHAR);
	}
	
	private static String getDesc60(Object params) {
    	return String.format(ResManager.loadKDString("获取本次新增变更的实施时间为：%1$s", "LogUtils_60", APPNUMBER, new Object[0]), params);
	}
    	
   private static String getDesc61(Object param1, Object param2, Object param3) {
    	return String.format(ResManager.loadKDString("实施时间在BOM的生效时间%1$s~%2$s外,故不执行本次新增操作。%3$s", "LogUtils_61", APPNUMBER, new Object[0]), param1, param2, param3);
   }
	
    /**
     * Logs that an add was skipped because the numerator under the parent product in the reference
     * component list is zero. remark is printed first as a code-location tag, followed by three
     * spaces instead of SPLITCHAR, then the main message on the same line.
     */
    public static void genLogs12(StringBuilder sf,Long materialMatserId,Long bomVersionId,Long auxPropertyId,
    		Map<String, Object> refStockDataMap,DynamicObject bomentry,String remark) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		String materialNumber=getMaterialNumberByBomEntry(bomentry);
		String parentMaterialNumber=getMaterialNumberById(materialMatserId);
		// getStockNo ends with SPLITCHAR, so the bill number inside the message is followed by a
		// line break before the rest of the sentence.
		String orderNo=getStockNo(refStockDataMap);
		sf.append(getDesc63(remark)).append("   ");
		sf.append(getDesc64(materialNumber, parentMaterialNumber, orderNo)).append(SPLITCHAR);
	}
	
	private static String getDesc64(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("BOM子项物料：%1$s在进行新增操作时，查询到对应的BOM产品编码 %2$s 在组件清单 %3$s下的分子为0，本次不执行新增操作。", "LogUtils_64", APPNUMBER, new Object[0]), param1, param2, param3);
	}
	
    /**
     * Logs that a child material already exists in the component list at the same station, work
     * centre and BOM entry, so no add happens; only the child material number and the list bill
     * number are printed.
     */
    public static void genLogs13(StringBuilder sf,Map<String, Object> refStockDataMap,DynamicObject bomentry,Long childMaterialId) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		String materialNumber = getMaterialNumberById(childMaterialId);
		String orderNo = getStockNo(refStockDataMap);
		sf.append(getDesc66(materialNumber, orderNo)).append(SPLITCHAR);
	}
	
	private static String getDesc66(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("BOM子项物料：%1$s在组件清单%2$s中已经存在(同一工位、工作中心、BOMentryID等)，本次不执行新增操作。", "LogUtils_66", APPNUMBER, new Object[0]), param1, param2);
	}
	
	
	

	/**
	 * Code-location tag used by genLogs12 and genLogs55 to show which branch wrote the entry.
	 */
	private static String getDesc63(Object params) {
		return String.format(ResManager.loadKDString("代码位置：%1$s", "LogUtils_63", APPNUMBER, new Object[0]), params);
	}
	
	
	
	/**
	 * Skip-add log for a jump-level parent whose child row already has change bill xBillNo; the
	 * row is shown through getStockDatas as bill, sequence and material.
	 */
	public static void genLogs14(StringBuilder sf,Map<String, Object> refStockDataMap,String xBillNo) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc70(getStockDatas(refStockDataMap), xBillNo)).append(SPLITCHAR);
	}
	
	private static String getDesc70(Object param1, Object param2) {
		return String.format(ResManager.loadKDString("组件清单：%1$s已存在组件清单变更单 %2$s数据，本次新增不执行（父项为跳层件新增，但子项存在未审核的组件清单变更单）。", "LogUtils_70", APPNUMBER, new Object[0]), param1, param2);
	}
	
	
	/**
	 * Logs that a jump-level expansion child already exists with a quantity difference, so a
	 * modify runs instead of an add. diffFraction.getMole() supplies the numerator of the
	 * difference and childStockEntryList.size() the number of matching rows; both arguments must
	 * be non-null.
	 */
	public static void genLogs15(StringBuilder sf,Map<String, Object> refStockDataMap,List<Map<String, Object>> childStockEntryList,
			Long materialMasterId,Fraction diffFraction) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		String materialNumber = getMaterialNumberById(materialMasterId);
		String orderNo = getStockNo(refStockDataMap);
		sf.append(getDesc71(materialNumber, orderNo, diffFraction.getMole(), childStockEntryList.size())).append(SPLITCHAR);
	}
	
	private static String getDesc71(Object param1, Object param2, Object param3, Object param4) {
		return String.format(ResManager.loadKDString("跳层件进行BOM展开后的下层子项物料：%1$s，在组件清单 %2$s 中已经存在（同一工位、工作中心、BOMentryID等），且差异数量存在（差异分子= %3$s） ，对应的组件清单分录行共 %4$s行），本次将执行修改操作操作。", "LogUtils_71", APPNUMBER, new Object[0]), param1, param2, param3, param4);
	}
	
	/**
	 * Logs that the modify of a jump-level child was not carried out because its row already has
	 * change bill xBillNo; shares layout with genLogs14 but uses its own resource key for the
	 * modify case.
	 */
	public static void genLogs16(StringBuilder sf,Map<String, Object> refStockDataMap,String xBillNo) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc69(getStockDatas(refStockDataMap), xBillNo)).append(SPLITCHAR);
	}

	private static String getDesc69(Object param1, Object param2) {
    	return String.format(ResManager.loadKDString("组件清单：%1$s已存在组件清单变更单 %2$s数据，本次修改不执行（父项为跳层件新增，子项也为跳层件新增，但子项已存在于组件清单中，进行修改操作数量时，校验该子项是否已存在组件清单变更单）。", "LogUtils_69", APPNUMBER, new Object[0]), param1, param2);
    }
	
	/**
	 * Multi-type expansion log that prefixes the manufacturing BOM number to the
	 * configured-expansion inputs. getDesc77 and getDesc38 are joined without SPLITCHAR, and the
	 * expansion time line carries the formatted value followed by Date.toString of the same date.
	 */
	public static void genLogs17(StringBuilder sf,Long configeCodeId,Long productMaterialMasterId,Long transactionType,
			BigDecimal qty,Long routingId,List<BomBaseData> bbdList,Long productOrgId,Long pMaterialMasterId,boolean includeParent,
			Date expandBomDate,Long expandBomId) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc77(getBomNuber(expandBomId),
				getConfiguredCodeNumberById(configeCodeId), 
				getMaterialNumberById(productMaterialMasterId), 
				getTransactionTypeNumberById(transactionType)));
		sf.append(getDesc38(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId), 
				getMaterialNumberById(pMaterialMasterId), includeParent)).append(SPLITCHAR);
		sf.append(getDesc43(sdf.format(expandBomDate))).append(expandBomDate).append(SPLITCHAR);
		sf.append(getDesc79(bbdList==null?0:bbdList.size()));
		sf.append("bbdList=");
		if(!PlatformUtils.isNullList(bbdList)) {
			int i=0;
			for(BomBaseData bd:bbdList) {
				sf.append(getDesc260(++i, getBBDDesc(bd))).append(SPLITCHAR);
			}
		}
	}
	
	private static String getDesc77(Object param1, Object param2, Object param3, Object param4) {
		return String.format(ResManager.loadKDString("进行BOM多类型展开，制造BOMID：%1$s，配置号： %2$s，工单产品物料 ：%3$s，事务类型： %4$s", "LogUtils_77", APPNUMBER, new Object[0]), param1, param2, param3, param4);
	}
	
	private static String getDesc79(Object param1) {
		return String.format(ResManager.loadKDString("多类型BOM展开结果：bbdList.size：%1$s", "LogUtils_79", APPNUMBER, new Object[0]), param1);
	}
	
	/**
	 * Null or 0 returns an empty string so optional work centres print as blank; otherwise the
	 * number field is read from the cached mpdm_workcentre record.
	 */
	public static String getWorkcenterNumberById(Long wcId) {
		if(wcId==null||wcId.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(wcId,"mpdm_workcentre", "number");
		return obj.getString("number");
	}
	
	/**
	 * Same null-or-zero rule as getWorkcenterNumberById, for organizations held in bos_org.
	 */
	public static String getOrgNumberById(Long orgId) {
		if(orgId==null||orgId.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org", "number");
		return obj.getString("number");
	}
	
	/**
	 * Same null-or-zero rule, reading configured codes from bd_configuredcode.
	 */
	public static String getConfiguredCodeNumberById(Long cId) {
		if(cId==null||cId.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(cId,"bd_configuredcode", "number");
		return obj.getString("number");
	}
	
	/**
	 * Same null-or-zero rule, reading stations from mpdm_workstation.
	 */
	public static String getWorkStationNumberById(Long wsid) {
		if(wsid==null||wsid.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(wsid,"mpdm_workstation", "number");
		return obj.getString("number"); 
	}
	
	/**
	 * Same null-or-zero rule, reading transaction types from mpdm_transactproduct.
	 */
	public static String getTransactionTypeNumberById(Long tid) {
		if(tid==null||tid.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(tid,"mpdm_transactproduct", "number");
		return obj.getString("number");
	}
	
	/**
	 * Same null-or-zero rule, reading routes from pdm_route; getRouteEntryStr also relies on it
	 * for route numbers.
	 */
	public static String getRouteNumberById(Long rtid) {
		if(rtid==null||rtid.equals(0L)) {
			return "";
		}
		DynamicObject obj=BusinessDataServiceHelper.loadSingleFromCache(rtid,"pdm_route", "number");
		return obj.getString("number");
	}
	
	/**
	 * Maps component-list change codes: A is quantity increase, B quantity decrease, C new
	 * material; any other value, null included, gives the other-adjustment label.
	 */
	public static String getChangeTypeName(String changeType) {
		if("A".equals(changeType)) {
			return ResManager.loadKDString("增加数量", "LogUtils_80", APPNUMBER, new Object[0]);
		}else if("B".equals(changeType)) {
			return ResManager.loadKDString("减少数量", "LogUtils_81", APPNUMBER, new Object[0]);
		}else if("C".equals(changeType)) {
			return ResManager.loadKDString("新增物料", "LogUtils_82", APPNUMBER, new Object[0]);
		}else {
			return ResManager.loadKDString("其它调整", "LogUtils_83", APPNUMBER, new Object[0]);
		}
	}
	
	/**
	 * Operation-plan change codes use the same letters with different meanings: A is new
	 * operation, B modified operation, C invalidated operation, and anything else the
	 * other-adjustment label, so the two mappings must not be swapped.
	 */
	public static String getRouteChangeTypeName(String changeType) {
		if("A".equals(changeType)) {
			return ResManager.loadKDString("新增工序", "LogUtils_84", APPNUMBER, new Object[0]);
		}else if("B".equals(changeType)) {
			return ResManager.loadKDString("修改工序", "LogUtils_85", APPNUMBER, new Object[0]);
		}else if("C".equals(changeType)) {
			return ResManager.loadKDString("失效工序", "LogUtils_86", APPNUMBER, new Object[0]);
		}else {
			return ResManager.loadKDString("其它调整", "LogUtils_83", APPNUMBER, new Object[0]);
		}
	}
	
	/**
	 * Renders one result row over four lines: change bill number, change-type label, numerator
	 * change, and component-list bill, sequence and material. changetype must be present because
	 * toString is called on it, and each part ends with SPLITCHAR.
	 */
	public static String getResltDatas(Map<String, Object> dataMap) {
		StringBuilder sb=new StringBuilder();
		Object materialId=dataMap.get("materialmasterid");
		sb.append(getDesc87(dataMap.get("ecochangebillno"))).append(SPLITCHAR);
		sb.append(getDesc88(getChangeTypeName(dataMap.get("changetype").toString()))).append(SPLITCHAR);
		sb.append(getDesc89(dataMap.get("changeqtynumerator"))).append(SPLITCHAR);
		sb.append(getDesc25(dataMap.get("stockno"), dataMap.get("stockseq"), getMaterialNumberById(materialId))).append(SPLITCHAR);
		return sb.toString();
	}
	
	private static String getDesc89(Object params) {
    	return String.format(ResManager.loadKDString("变动分子：%1$s", "LogUtils_89", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Overload for result rows produced by an add change: a leading blank line, timestamp and row
	 * count, then each row numbered from 1 by getDesc204. Rows already end in SPLITCHAR, so the
	 * extra one here leaves a blank line between rows; gridList must be non-null.
	 */
	public static void genLogs9(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc91(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getResltDatas(dataMap)));
			sf.append(SPLITCHAR);
		}
		
	}
	
	
	//获取组件清单主键
	private static String genXStockKeyString(String queryType, String stockId, String orderType, String bomentryId,
			String materialId) {
		// Lookup key for change bills per component-list entry; callers pass B, the entry id,
		// order type, an empty BOM entry id and the material id, and the key must be built exactly
		// as the map keys were or the lookup returns null.
		return getUnionString(queryType, stockId, orderType, bomentryId, materialId);
	}
	
	
	//获取工序计划主键
	private static String genXTechKeyString(String queryType, String techId, String orderType, String routeEntryId) {
		// Four-part key for operation-plan entries built directly by PlatformUtils.getUnionString,
		// with no material segment.
		return PlatformUtils.getUnionString(queryType, techId, orderType, routeEntryId);
	}
	
	public static String getUnionString(Object obj1,Object obj2,Object obj3,Object obj4,Object obj5) {
		// Five values are joined by first joining four with PlatformUtils.getUnionString and then
		// joining that result with the fifth, so the five-part key extends the four-part one by
		// one segment.
		return PlatformUtils.getUnionString(PlatformUtils.getUnionString(obj1, obj2, obj3, obj4), obj5);
	}
	
	/**
	 * Logs a disable attempt for one BOM entry against a component-list row. isDisabledValue picks
	 * the reason the row is already disabled: 1 means demand quantity at or below issued quantity,
	 * 2 a zero numerator, 3 an unaudited change bill whose number is read from xstockMap; 0 or any
	 * other value adds no reason line.
	 */
	public static void genLogs31(StringBuilder sf,Map<String, Object> stockDataMap, DynamicObject bomentry,DynamicObject ecoBomEntry,int isDisabledValue,
			Map<String,String> xstockMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc283(bomentry.getLong("entryid"))).append(SPLITCHAR);
        sf.append(getDesc29(getMftBomEntryStr(bomentry))).append(SPLITCHAR);
        sf.append(getDesc282(getStockDatas(stockDataMap))).append(SPLITCHAR);
        if(isDisabledValue!=0) {
        	if(isDisabledValue==1) {
        		sf.append(getDesc281()).append(SPLITCHAR);
        	}else if(isDisabledValue==2) {
        		sf.append(getDesc280()).append(SPLITCHAR);
        	}else if(isDisabledValue==3) {
				// String.valueOf turns a missing map value into the text null, which then becomes
				// part of the key; a key that is not in xstockMap makes the bill number print as
				// null.
				String stockEntryId=String.valueOf(stockDataMap.get("stockentry"));
				String orderType=String.valueOf(stockDataMap.get("ordertype"));
				String materialId=String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
				String xStockString=genXStockKeyString("B", stockEntryId, orderType,"",materialId);
				String xChangeBillNo = xstockMap.get(xStockString);
        		sf.append(getDesc97(xChangeBillNo)).append(SPLITCHAR);
        	}
        }
	}
	
	private static String getDesc283(Object s){
		return ResManager.loadKDString("对BOM分录执行失效操作：分录ID：%s","LogUtils_93", APPNUMBER, new Object[]{s});
	}
	
	private static String getDesc282(Object s){
		return ResManager.loadKDString("本次待失效的组件清单信息：%s", "LogUtils_94", APPNUMBER, new Object[]{s});
	}
	
	private static String getDesc281(){
		return ResManager.loadKDString("该组件在组件清单中已经失效(原因：需求数量<=实发数量 )，本次不执行失效操作。", "LogUtils_95", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc280(){
		return ResManager.loadKDString("该组件在组件清单中已经失效(原因：组件清单的分子=0 )，本次不执行失效操作。", "LogUtils_96", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc97(Object params) {
		return String.format(ResManager.loadKDString("该组件在组件清单中已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。", "LogUtils_97", APPNUMBER, new Object[0]), params);
	}

	
	/**
	 * Logs that the row being disabled is a jump-level component whose child rows will be disabled
	 * too: bill number, parent sequence and entry id, then the parent material number, all joined
	 * on one line without separators.
	 */
	public static void genLogs32(StringBuilder sf,Map<String, Object> stockDataMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
        Object seq=stockDataMap.get("stockentry.seq");
        Object parentStockEntryId=stockDataMap.get("stockentry");
        sf.append(getDesc26(stockDataMap.get("billno")));
        sf.append(getDesc279(seq, parentStockEntryId));
        sf.append(getDesc264(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))).append(SPLITCHAR);
	}
	
	private static String getDesc279(Object seq,Object parentStockEntryId) {
		return String.format(ResManager.loadKDString("失效的组件物料为跳层件，将对其子层的组件同时执行失效操作。父组件序号为：%1$s，父组件分录ID：%2$s", 
				"LogUtils_100", APPNUMBER, new Object[0]), seq, parentStockEntryId);
	}
	
	/**
	 * Logs the child lookup for a jump-level parent: bill number, parent entry id and the number
	 * of children found, 0 for a null list. When children exist they follow numbered as 1:, 2: and
	 * so on, all on one line.
	 */
	public static void genLogs33(StringBuilder sf,String billno,String orderType,Long pStockEntryId,List<Map<String, Object>> nextStockDataList) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		int size=nextStockDataList==null?0:nextStockDataList.size();
		sf.append(getDesc278(billno, pStockEntryId))
		.append(getDesc277(size,pStockEntryId)).append(SPLITCHAR);
		if(size>0) {
			sf.append(getDesc276());
			for(int i=0;i<size;i++) {
				Map<String, Object> dataMap = nextStockDataList.get(i);
				sf.append(i+1).append(":").append(getStockDatas(dataMap));
			}
			sf.append(SPLITCHAR);
		}
	}
	
	/**
	 * The second slot receives the parent entry id that genLogs33 passes in pStockEntryId.
	 */
	private static String getDesc278(Object billno,Object parentMaterialNumber) {
		return String.format(ResManager.loadKDString("依据组件清单号%1$s，父组件分录ID：%2$s", "LogUtils_101", APPNUMBER, new Object[0]), billno, parentMaterialNumber);
	}
	
	private static String getDesc277(int size,Long parentStockEntryId) {//根据组件清单分录的父项分录ID(pstockentryid)
		return String.format(ResManager.loadKDString("进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，父项组件分录ID(pstockentryid)等于%2$s的数据。", "LogUtils_105", APPNUMBER, new Object[0]), size,parentStockEntryId);
	}
	
	private static String getDesc276() {
		return ResManager.loadKDString("子层数据如下：", "LogUtils_107", APPNUMBER, new Object[0]);
	}
	
	/**
	 * Child-row counterpart of the reason block in genLogs31: it describes the child row and then
	 * adds the reason for codes 1, 2 or 3, with the same key rule for the unaudited change bill
	 * lookup.
	 */
	public static void genLogs34(StringBuilder sf,int isDisabledValue,Map<String, String> xstockMap,Map<String, Object> stockDataMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc275(getStockDatas(stockDataMap)));
		if(isDisabledValue!=0) {
        	if(isDisabledValue==1) {
        		sf.append(getDesc274()).append(SPLITCHAR);
        	}else if(isDisabledValue==2) {
        		sf.append(getDesc273()).append(SPLITCHAR);
        	}else if(isDisabledValue==3) {
        		String stockEntryId=String.valueOf(stockDataMap.get("stockentry"));
        		String orderType=String.valueOf(stockDataMap.get("ordertype"));
        		String materialId=String.valueOf(stockDataMap.get("stockentry.materielmasterid"));
        		String xStockString=genXStockKeyString("B", stockEntryId, orderType,"",materialId);
        		String xChangeBillNo = xstockMap.get(xStockString);
        		sf.append(getDesc111(xChangeBillNo)).append(SPLITCHAR);
        	}
        }
	}
	
	
	private static String getDesc275(Object params) {
		return ResManager.loadKDString("子层组件清单：%s", "LogUtils_108", APPNUMBER, new Object[]{params});
	}
	
	private static String getDesc274() {
		return ResManager.loadKDString("已经失效（原因：需求数量<=实发数量 ），本次不执行失效操作。", "LogUtils_109", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc273() {
		return ResManager.loadKDString("已经失效（原因：组件清单的分子=0 ），本次不执行失效操作。", "LogUtils_110", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc111(Object params) {
		return String.format(ResManager.loadKDString("已经失效（原因：存在未审核的组件清单变更单：%1$s），本次不执行失效操作。", "LogUtils_111", APPNUMBER, new Object[0]), params);
	}
	
	/**
	 * Summary of rows produced by a disable change, numbered from 1 with a blank line between rows
	 * because getResltDatas already ends each part with SPLITCHAR.
	 */
	public static void genLogs35(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc112(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getResltDatas(dataMap))).append(SPLITCHAR);
		}
		
	}
	
	/**
	 * Logs that a disable was skipped because the implementation time lies inside the BOM entry
	 * validity window; expandBomDate, entryvaliddate and entryinvaliddate are formatted unguarded
	 * and must all be non-null.
	 */
	public static void genLogs36(StringBuilder sf,Map<String, Object> stockDataMap,DynamicObject bomentry,DynamicObject ecoBomEntry,
			Date expandBomDate) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc272(sdf.format(expandBomDate))).append(SPLITCHAR);
		
		
		
		sf.append(getDesc272(sdf.format(expandBomDate))).append(SPLITCHAR);
		Date validDate=bomentry.getDate("entryvaliddate");
		Date inValidDate=bomentry.getDate("entryinvaliddate");
		sf.append(getDesc271(sdf.format(validDate), sdf.format(inValidDate), getMftBomEntryStr(bomentry))).append(SPLITCHAR);
		
		
		
		sf.append(getDesc271(sdf.format(validDate), sdf.format(inValidDate), getMftBomEntryStr(bomentry))).append(SPLITCHAR);
	}
	
	private static String getDesc272(Object paramsa){
		return ResManager.loadKDString("获取本次变更的实施时间为：%s", "LogUtils_90", APPNUMBER, new Object[]{paramsa});
	}
	
	private static String getDesc271(Object param1, Object param2, Object param3) {
		return String.format(ResManager.loadKDString("实施时间在BOM的生效时间%1$s~%2$s内,故本次不执行失效操作。%3$s", "LogUtils_120", APPNUMBER, new Object[0]), param1, param2, param3);
    }
	
	
	/**
	 * Logs a BOM entry modify whose material changed, which is carried out as a disable of the old
	 * entry and an add of the new. childBom supplies the BOM number; before and after codes come
	 * from getMaterialNumberByBomEntry, so feature entries show feature codes.
	 */
	public static void genLogs51(StringBuilder sf,DynamicObject bomEntryBefore,DynamicObject bomEntryAfter, DynamicObject childBom) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc270(childBom.getString("number")));
		sf.append(getDesc269()).append(SPLITCHAR);
		sf.append(getDesc268(getMaterialNumberByBomEntry(bomEntryBefore))).append(SPLITCHAR);
		sf.append(getDesc267(getMaterialNumberByBomEntry(bomEntryAfter))).append(SPLITCHAR);
		
	}
	
	
	
	private static String getDesc270(Object material){
		return ResManager.loadKDString("对BOM分录执行修改操作:BOM编码：%s，", "LogUtils_113", APPNUMBER, new Object[]{material});
	}
	
	private static String getDesc269(){
		return ResManager.loadKDString("变更前物料与变更后物料不一致，分别进行失效与新增操作。", "LogUtils_114", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc268(Object material){
		return ResManager.loadKDString("修改前物料编码：%s", "LogUtils_115", APPNUMBER, new Object[]{material});
	}
	
	private static String getDesc267(Object material){
		return ResManager.loadKDString("修改后物料编码：%s", "LogUtils_116", APPNUMBER, new Object[]{material});
	}
	
	/**
	 * Summary of rows produced by a modify change, same layout as genLogs35 but with the modify
	 * count template.
	 */
	public static void genLogs52(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc117(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getResltDatas(dataMap))).append(SPLITCHAR);
		}
		
	}
	
	/**
	 * Modify counterpart of genLogs32: a leading blank line, then bill number, parent sequence and
	 * entry id, and parent material number for a jump-level row whose children will also be
	 * modified.
	 */
	public static void genLogs53(StringBuilder sf,Map<String, Object> stockDataMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
        Object seq=stockDataMap.get("stockentry.seq");
        Object parentStockEntryId=stockDataMap.get("stockentry");
        sf.append(getDesc266(stockDataMap.get("billno")));
        sf.append(getDesc265(seq, parentStockEntryId));
        sf.append(getDesc264(getMaterialNumberById(stockDataMap.get("stockentry.materielmasterid")))).append(SPLITCHAR);
	}
	
	private static String getDesc266(Object material){
		return ResManager.loadKDString("组件清单号%s", "LogUtils_99", APPNUMBER, new Object[]{material});
	}
	
	private static String getDesc265(Object seq,Object parentStockEntryId) {
		return String.format(ResManager.loadKDString("本次修改的组件物料为跳层件，将对其子层的组件同时执行修改操作。父组件序号为：%1$s，父组件分录ID：%2$s", 
				"LogUtils_118", APPNUMBER, new Object[0]), seq, parentStockEntryId);
	}
	
	
	private static String getDesc264(Object material){
		return ResManager.loadKDString("父物料编码%s", "LogUtils_102", APPNUMBER, new Object[]{material});
	}
	
	/**
	 * Modify counterpart of genLogs33 that prints the parent material number, resolved through
	 * getMaterialNumberById, instead of repeating the parent entry id in the first message.
	 */
	public static void genLogs54(StringBuilder sf,String billno,String orderType,Long parentStockEntryId,Long parentMaterialId,List<Map<String, Object>> nextStockDataList) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		int size=nextStockDataList==null?0:nextStockDataList.size();
		String parentMaterialNumber=getMaterialNumberById(parentMaterialId);
		sf.append(getDesc263(billno, parentMaterialNumber))
		.append(getDesc262(size,parentStockEntryId)).append(SPLITCHAR);
		if(size>0) {
			sf.append(getDesc261());
			for(int i=0;i<size;i++) {
				Map<String, Object> dataMap = nextStockDataList.get(i);
				sf.append(i+1).append(":").append(getStockDatas(dataMap));
			}
			sf.append(SPLITCHAR);
		}
	}
	
	private static String getDesc263(String billno,String parentMaterialNumber) {
		return String.format(ResManager.loadKDString("依据组件清单号%1$s,父项组件编码：%2$s", "LogUtils_103", APPNUMBER, new Object[0]), billno, parentMaterialNumber);
	}
	
	private static String getDesc262(int size,Long parentStockEntryId) {//根据组件清单分录的父项分录ID(pstockentryid)
		return String.format(ResManager.loadKDString("进行下层组件分录查找时的结果为%1$s条，查找方式为：同一组件清单内，父项组件分录ID等于%2$s的数据。", "LogUtils_104", APPNUMBER, new Object[0]), size,parentStockEntryId);
	}

	private static String getDesc261() {
		return ResManager.loadKDString("子层数据如下：", "LogUtils_107", APPNUMBER, new Object[0]);
	}
	
	/**
	 * Configured-expansion log preceded by a code-location line from otherRemark. Unlike genLogs6
	 * the quantity line and the size line each end with SPLITCHAR, and the list is tested with a
	 * direct null and size check before numbering.
	 */
	public static void genLogs55(StringBuilder sf,Long configeCodeId,Long productMaterialMasterId,Long transactionType,
			BigDecimal qty,Long routingId,List<BomBaseData> bbdList,Long productOrgId
			,Date expandBomDate,String otherRemark) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc63(otherRemark)).append(SPLITCHAR);
		sf.append(getDesc35(getConfiguredCodeNumberById(configeCodeId), 
				getMaterialNumberById(productMaterialMasterId), 
				getTransactionTypeNumberById(transactionType)));
		sf.append(getDesc36(qty, getRouteNumberById(routingId), getOrgNumberById(productOrgId))).append(SPLITCHAR);
		sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
		sf.append(getDesc44(bbdList==null?0:bbdList.size())).append(SPLITCHAR);
		sf.append("bbdList=");
		if(bbdList!=null&&bbdList.size()>0) {
			int i=0;
			for(BomBaseData bd:bbdList) {
				sf.append(getDesc260(++i, getBBDDesc(bd))).append(SPLITCHAR);
			}
		}
	}
	
	/**
	 * Manufacturing expansion log with the same content as genLogs7 except the trailing blank line
	 * after the entry list.
	 */
	public static void genLogs56(StringBuilder sf,Long expandBomId,BigDecimal qty,
			Long transactionType,Long routingId,List<BomBaseData> bbdList,Date expandBomDate) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc46(getBomNuber(expandBomId), getTransactionTypeNumberById(transactionType), qty, 
				getRouteNumberById(routingId))).append(SPLITCHAR);
		sf.append(getDesc43(sdf.format(expandBomDate))).append(SPLITCHAR);
		sf.append(getDesc49(bbdList==null?0:bbdList.size()));
		sf.append("bbdList=");
		if(bbdList!=null&&bbdList.size()>0) {
			int i=0;
			for(BomBaseData bd:bbdList) {
				sf.append(getDesc260(++i, getBBDDesc(bd))).append(SPLITCHAR);
			}
		}
	}
	
	/**
	 * Prefixes an entry description with the number supplied by the caller; callers pre-increment
	 * so numbering starts at 1.
	 */
	private static String getDesc260(int i,Object bd) {
		return String.format(ResManager.loadKDString("序号：%1$s:%2$s", "LogUtils_124", APPNUMBER, new Object[0]), i,bd);
	}
	
	/**
	 * Describes one expansion result: BOM entry id, numerator, jump flag as yes or no, component
	 * material number and parent material number. getPMaterialid is resolved as a production-info
	 * id through getMaterialNumberByMftId, while getMaterilID goes through the plain material
	 * lookup, so the two ids are not interchangeable.
	 */
	public static String getBBDDesc(BomBaseData bbd) {
		StringBuilder sf=new StringBuilder();
		Long bomEntryId=bbd.getBomEntryId();
		Long materialMasterId=bbd.getMaterilID();
		Object  fz=bbd.getQtynumerator();
		boolean isJumpLevel=bbd.getIsJump();
		Long pmaterialid=bbd.getPMaterialid();
		sf.append(getDesc259(bomEntryId));
		sf.append(getDesc258(fz));
		sf.append(getDesc257(isJumpLevel));
		sf.append(getDesc256(getMaterialNumberById(materialMasterId)));
		sf.append(getDesc255(getMaterialNumberByMftId(pmaterialid)));
		return sf.toString();
		
	}
	
	private static String getDesc259(Object bomEntryId) {
		return ResManager.loadKDString("BOM分录的ID=%s,", "LogUtils_125", APPNUMBER, new Object[]{bomEntryId});
	}
	
	private static String getDesc258(Object fz) {
		return ResManager.loadKDString("分子=%s,", "LogUtils_126", APPNUMBER, new Object[]{fz});
	}
	
	private static  String getDesc257(boolean isJumpLevel) {
		return ResManager.loadKDString("跳层=%s,", "LogUtils_127", APPNUMBER, new Object[]{getDesc285(isJumpLevel)});
	}
	
	private static  String getDesc285(boolean isJumpLevel) {
		return isJumpLevel?ResManager.loadKDString("是", "LogUtils_128", APPNUMBER, new Object[0]):ResManager.loadKDString("否", "LogUtils_129", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc256(String pmaterialid) {
		return ResManager.loadKDString("组件编码=%s,", "LogUtils_139", APPNUMBER, new Object[]{pmaterialid});
	}
	
	private static String getDesc255(String pmaterialid) {
		return ResManager.loadKDString("父项物料编码=%s。", "LogUtils_133", APPNUMBER, new Object[]{pmaterialid});
	}
	
	/**
	 * Records row counts before and after deduplication, printed as given, e.g. 12 and 9 show that
	 * three duplicates were removed, followed by a fixed line naming the dedup dimensions.
	 */
	public static void genLogs91(StringBuilder sf,int beforeSize,int afterSize) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc254(beforeSize, afterSize)).append(SPLITCHAR);
		sf.append(getDesc253()).append(SPLITCHAR);
		
	}
	
	private static String getDesc254(int beforeSize,int afterSize){
		return String.format(ResManager.loadKDString("全部分析完成后，对数据进行去重操作，去重前数据条数：%1$s，去重后数据条数：%2$s", "LogUtils_132", APPNUMBER, new Object[0]), beforeSize,afterSize);
	}
	
	private static String getDesc253(){
		return ResManager.loadKDString("去重依据：同一组件清单、组件物料编码、变更单产品分录、BOM分录ID，工位、工作中心等维度数据。", "LogUtils_134", APPNUMBER, new Object[0]);
	}
	
	
	/**
	 * Single timestamped line stating that no audited, usable matching-dimension data was found,
	 * so order impact analysis does not run.
	 */
	public static void genLogs92(StringBuilder sf) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc252()).append(SPLITCHAR);
	}
	
	private static String getDesc252(){
		return ResManager.loadKDString("未找到审核可用的工程变更匹配维度数据，不进行影响订单业务分析。", "LogUtils_135", APPNUMBER, new Object[0]);
	}
	
	/**
	 * Logs the component-list query for one matching dimension: its number and name, the entity
	 * and forward flag as yes or no, filters for add rows and for modify or disable rows, then the
	 * header-id set with the add row count and the entry-id set with the edit row count. Null row
	 * lists count as 0, but both id sets must be non-null.
	 */
	public static void genLogs93(StringBuilder sf,DynamicObject filterObj,String stockEntityNumber,boolean isForward,
			QFilter addOtherFilter,QFilter editOtherFilter,Set<Long> queryDbBomIdSet,Set<Long> queryDbBomEntryIdSet,
			List<Map<String, Object>> addStockList,List<Map<String, Object>> editStockList) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc251(filterObj)).append(SPLITCHAR);
		sf.append(getDesc250(stockEntityNumber, isForward)).append(SPLITCHAR);
		sf.append(getDesc223(addOtherFilter)).append(SPLITCHAR);
		sf.append(getDesc222(editOtherFilter)).append(SPLITCHAR);
		sf.append(getDesc249(queryDbBomIdSet, addStockList)).append(SPLITCHAR);
		sf.append(getDesc248(queryDbBomEntryIdSet, editStockList)).append(SPLITCHAR);
	}
	
	private static String getDesc251(DynamicObject filterObj){
		return String.format(ResManager.loadKDString("依据工程变更匹配维度%1$s %2$s进行组件清单数据查询:", "LogUtils_137", APPNUMBER, new Object[0]), 
				filterObj.getString("number"),filterObj.getString("name"));
	}
	
	private static String getDesc250(String stockEntityNumber,boolean isForward) {
		return String.format(ResManager.loadKDString("组件清单实体：%1$s，正向标识：%2$s。", "LogUtils_138", APPNUMBER, new Object[0]), 
				stockEntityNumber,isForward?ResManager.loadKDString("是", "LogUtils_128", APPNUMBER, new Object[0]):
					ResManager.loadKDString("否", "LogUtils_129", APPNUMBER, new Object[0]));
	}
	
	
	private static String getDesc249(Set<Long> queryDbBomIdSet,List<Map<String, Object>> addStockList){
		return String.format(ResManager.loadKDString("依据BOM表头ID进行查询的数据情况：queryDbBomIdSet=%1$s，查询出来的组件清单的数据量=%2$s条。", "LogUtils_142", APPNUMBER, new Object[0]), 
				queryDbBomIdSet.toString(),addStockList==null?0:addStockList.size());
	}
	
	private static String getDesc248(Set<Long> queryDbBomEntryIdSet,List<Map<String, Object>> editStockList){
		return String.format(ResManager.loadKDString("依据BOM分录ID进行查询的数据情况：queryDbBomEntryIdSet=%1$s，查询出来的组件清单的数据量=%2$s条。", "LogUtils_145", APPNUMBER, new Object[0]), 
				queryDbBomEntryIdSet.toString(),editStockList==null?0:editStockList.size());
	}
	
	/**
	 * Time-match failure log: the filtered row and dimension, then the ECO BOM entry description
	 * followed directly on the same line by its implementation time from the acttime field, which
	 * must be non-null.
	 */
	public static void genLogs94(StringBuilder sf,DynamicObject filterObj,Map<String, Object> stockDataMap, 
			DynamicObject ecoBomEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc07(stockDataMap, filterObj)).append(SPLITCHAR);

		sf.append(getBomDesc217(ecoBomEntry));
		
		sf.append(getDesc219(sdf, ecoBomEntry)).append(SPLITCHAR);
	}
	
	/**
	 * Two-sided match failure log: the dropped row with the dimension number and name, then the
	 * ECO BOM entry description with its bracketed mode label.
	 */
	public static void genLogs95(StringBuilder sf,DynamicObject filterObj,Map<String, Object> stockDataMap, 
		DynamicObject ecoBomEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");

		sf.append(getDesc06(stockDataMap, filterObj)).append(SPLITCHAR);
		sf.append(getBomDesc217(ecoBomEntry)).append(SPLITCHAR);
	}
	
	
	
	/**
	 * Opening banner for one data source, written without a timestamp so it visually frames the
	 * timestamped lines of that section.
	 */
	public static void genLogs96(StringBuilder sf,DynamicObject filterObj) {
		sf.append(getDesc247(filterObj)).append(SPLITCHAR);
	}
	
	private static String getDesc247(DynamicObject filterObj){
		return String.format(ResManager.loadKDString("-------------------------开始对数据源[%1$s %2$s]进行日志分析-------------------------", "LogUtils_152", APPNUMBER, new Object[0]), filterObj.getString("number"),filterObj.getString("name"));
	}
	
	/**
	 * Closing banner matching genLogs96 for the same data source.
	 */
	public static void genLogs97(StringBuilder sf,DynamicObject filterObj) {
		sf.append(getDesc246(filterObj)).append(SPLITCHAR);
	}
	
	private static String getDesc246(DynamicObject filterObj){
		return String.format(ResManager.loadKDString("-------------------------完成对数据源[%1$s %2$s]的日志分析-------------------------", "LogUtils_154", APPNUMBER, new Object[0]), filterObj.getString("number"),filterObj.getString("name"));
	}
	
	
	/**
	 * Logs a row dropped because its stockentry.childbomid differs from the change bill BOM id,
	 * printing the row and that id, then the ECO BOM entry description.
	 */
	public static void genLogs98(StringBuilder sf,DynamicObject filterObj,Map<String, Object> stockDataMap, 
			DynamicObject ecoBomEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc245(stockDataMap)).append(SPLITCHAR);
		sf.append(getBomDesc217(ecoBomEntry)).append(SPLITCHAR);
	}
	
	private static String getDesc245(Map<String, Object> stockDataMap) {
		return String.format(ResManager.loadKDString("%1$s的childBomId(%2$s)与变更单的BOM的ID不一致，自动过滤掉。", "LogUtils_156", APPNUMBER, new Object[0]), 
				getStockDatas(stockDataMap),stockDataMap.get("stockentry.childbomid"));
	}

	/**
	 * Timestamped banner that opens the whole trace; genLogs100 writes the matching closing
	 * banner.
	 */
	public static void genLogs0(StringBuilder sf) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc244()).append(SPLITCHAR);
	}
	
	private static String getDesc244(){
		return ResManager.loadKDString("-------------------------开始分析日志-------------------------", "LogUtils_158", APPNUMBER, new Object[0]);
	}
	
	public static void genLogs100(StringBuilder sf) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc243()).append(SPLITCHAR);
	}
	
	private static String getDesc243(){
		return ResManager.loadKDString("-------------------------日志全部分析完成-------------------------", "LogUtils_159", APPNUMBER, new Object[0]);
	}
	
	//工艺路线变更
	public static void genLogs101(StringBuilder sf,Map<Long, DynamicObject> ecoRouteEntryMap,Set<Long> ecoRouteEntryIdSet,Set<Long> routeEntryIdSet,Date minActTime,Date maxActTime,Date hisMinDate) {
		// Routing counterpart of genLogs1: ECO route entry ids, route entry ids, minimum and
		// maximum implementation times with null printed as empty, and a description of each ECO
		// route entry in the map.
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc242(ecoRouteEntryIdSet)).append(SPLITCHAR);
		sf.append(getDesc241(routeEntryIdSet)).append(SPLITCHAR);
		sf.append(getDesc03(minActTime==null?"":sdf.format(minActTime))).append(SPLITCHAR);
		sf.append(getDesc04(maxActTime==null?"":sdf.format(maxActTime))).append(SPLITCHAR);
		sf.append(getDesc240(ecoRouteEntryMap)).append(SPLITCHAR);
	}
	
	
	private static String getDesc242(Set<Long> ecoRouteEntryIdSet){
		return ResManager.loadKDString("传入参数：工程变更单的EcoRoute分录ID：%s", "LogUtils_160", APPNUMBER, new Object[]{ecoRouteEntryIdSet.toString()});
	}
	
	private static String getDesc241(Set<Long> routeEntryIdSet){
		return ResManager.loadKDString("对应的工艺路线分录ID数据：%s", "LogUtils_161", APPNUMBER, new Object[]{routeEntryIdSet.toString()});
	}
	
	private static String getDesc240(Map<Long, DynamicObject> ecoRouteEntryMap){
		return ResManager.loadKDString("本次待分析的EcoRoute数据情况：%s", "LogUtils_162", APPNUMBER, new Object[]{getEcoRouteEntryMaps(ecoRouteEntryMap)});
	}
	
	/**
	 * Same rule as getEcoBomEntryMaps: null or empty gives the word for empty, otherwise each
	 * value in iteration order with a blank line between entries because getEcoRouteEntryStr
	 * already ends with SPLITCHAR.
	 */
	public static String getEcoRouteEntryMaps(Map<Long, DynamicObject> ecoRouteEntryMap) {
		String msgInfo="";
		if(ecoRouteEntryMap==null||ecoRouteEntryMap.isEmpty()) {
			msgInfo=ResManager.loadKDString("空", "LogUtils_6", APPNUMBER, new Object[0]);
			return msgInfo;
		}
		StringBuilder sb=new StringBuilder();
		Iterator<Entry<Long, DynamicObject>> it=ecoRouteEntryMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<Long, DynamicObject> entrys = it.next();
			DynamicObject ecoRouteEntry=entrys.getValue();
			sb.append(getEcoRouteEntryStr(ecoRouteEntry)).append(SPLITCHAR);
		}
		return sb.toString();
	}
	
	/**
	 * Builds one line with change bill number, mode label, operation sequence from parent,
	 * operation number and description, each followed by a space; one query per call fetches the
	 * bill number.
	 */
	public static String getEcoRouteEntryStr(DynamicObject ecoRouteEntry) {
		StringBuilder sb=new StringBuilder();
		String entrymode=ecoRouteEntry.getString("entrymode");
		Long ecoRouteid=ecoRouteEntry.getLong("ecorouteid");
		sb.append(getDesc239());
		sb.append(getECNBillNoByEcoRouteId(ecoRouteid)).append(" ");
		sb.append(getEntryMode(entrymode)).append(" ");
		sb.append(getDesc238());
		sb.append(ecoRouteEntry.getString("parent")).append(" ");
		sb.append(getDesc237());
		sb.append(ecoRouteEntry.getString("operationno")).append(" ");
		sb.append(getDesc236());
		sb.append(ecoRouteEntry.getString("operationdesc")).append(" ").append(SPLITCHAR);
		return sb.toString();
		
	}
	
	private static String getDesc239(){
		return ResManager.loadKDString("工程变更单号：", "LogUtils_189", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc238(){
		return ResManager.loadKDString(" 工序序列：", "LogUtils_163", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc237(){
		return ResManager.loadKDString(" 工序号：", "LogUtils_164", APPNUMBER, new Object[0]);
	}
	
	private static String getDesc236(){
		return ResManager.loadKDString(" 工序说明：", "LogUtils_165", APPNUMBER, new Object[0]);
	}

	/**
	 * Same pattern as getECNBillNo but through EcoRouteUtils; at least one bill must come back or
	 * indexing the array throws.
	 */
	private static String getECNBillNoByEcoRouteId(Long ecorouteid) {
		Set<Long> ecoRouteIdSet = new HashSet<Long>(16);
		ecoRouteIdSet.add(ecorouteid);
		DynamicObject[] ecoBillNo = EcoRouteUtils.getEcoChangeBillData(ecoRouteIdSet);
		return ecoBillNo[0].getString("billno");
	}
	
	
	//根据表头查询
	public static void genLogs102(StringBuilder sf,List<Map<String, Object>> techDataList, QFilter qFilter,String techEntityNumber) {
		// Logs the operation-plan query made by route header id. sfc_manftech matched
		// case-insensitively selects the production label; any other entity number selects the
		// outsourcing label, and an empty result prints the word for none.
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc235(qFilter)).append(SPLITCHAR);
		if("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
			sf.append(getDesc228(techEntityNumber)).append(SPLITCHAR);
		}else {
			sf.append(getDesc227(techEntityNumber)).append(SPLITCHAR);
		}
		String techs = getTechDatas(techDataList);
		if(techs==null||"".equals(techs)) {
			techs=ResManager.loadKDString("无", "LogUtils_20", APPNUMBER, new Object[0]);
		}
		sf.append(getDesc226(techs)).append(SPLITCHAR);
	}
	
	private static String getDesc235(QFilter qFilter){
		return ResManager.loadKDString("按工艺路线表头Id过滤工序计划的条件：%s", "LogUtils_166", APPNUMBER, new Object[]{qFilter.toString()});
	}
	
	/**
	 * Unlike the list form of getStockDatas, each row ends with SPLITCHAR, so operation-plan rows
	 * appear one per line; null or empty input gives an empty string.
	 */
	public static String getTechDatas(List<Map<String, Object>> techDataList) {
		if(techDataList==null||techDataList.isEmpty()) {
			return "";
		}
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<techDataList.size();i++) {
			Map<String, Object> techs=techDataList.get(i);
			sb.append(getTechDatas(techs)).append(SPLITCHAR);
		}
		return sb.toString();
	}
	
	
	/**
	 * Concatenates bill number, entry sequence, operation number and description from the flat
	 * keys billno, oprentryentity.seq, oprentryentity.oprno and oprentryentity.oprdescription with
	 * no separators; missing keys print as null.
	 */
	public static String getTechDatas(Map<String, Object> techs) {
		StringBuilder sb=new StringBuilder();
		sb.append(getDesc234(techs));
		sb.append(getDesc233(techs));
		sb.append(getDesc232(techs));
		sb.append(getDesc231(techs));
		return sb.toString();
		
	}
	
	private static String getDesc234(Map<String, Object> techs) {
		return String.format(ResManager.loadKDString("工序计划单号：%1$s", "LogUtils_170", APPNUMBER, new Object[0]), techs.get("billno"));
    }
	
	private static String getDesc233(Map<String, Object> techs) {
		return String.format(ResManager.loadKDString("工序计划分录序号：%1$s", "LogUtils_171", APPNUMBER, new Object[0]), techs.get("oprentryentity.seq"));
    }
	
	private static String getDesc232(Map<String, Object> techs) {
		return String.format(ResManager.loadKDString("工序号：%1$s", "LogUtils_172", APPNUMBER, new Object[0]), techs.get("oprentryentity.oprno"));
    }
	
	private static String getDesc231(Map<String, Object> techs) {
		return String.format(ResManager.loadKDString("工序说明：%1$s", "LogUtils_173", APPNUMBER, new Object[0]), techs.get("oprentryentity.oprdescription"));
    }
	
	/**
	 * Bill number of one operation-plan row followed by SPLITCHAR.
	 */
	public static String getTechNo(Map<String, Object> techs) {
		StringBuilder sb=new StringBuilder();
		sb.append(getDesc230(techs)).append(SPLITCHAR);
		return sb.toString();
	}
	
	private static String getDesc228(String techEntityNumber) {
		return ResManager.loadKDString("查询的工序计划对象：生产工序计划 %s", "LogUtils_167", APPNUMBER, new Object[]{techEntityNumber});
	}
	
	private static String getDesc227(String techEntityNumber) {
		return ResManager.loadKDString("查询的工序计划对象：委外工序计划 %s", "LogUtils_168", APPNUMBER, new Object[]{techEntityNumber});
	}
	
	private static String getDesc226(String techDataList) {
		return ResManager.loadKDString("查询到的工序计划数据：%s", "LogUtils_169", APPNUMBER, new Object[]{techDataList});
    }
	
	private static String getDesc230(Map<String, Object> techs) {
		return String.format(ResManager.loadKDString("工序计划单号：%1$s", "LogUtils_170", APPNUMBER, new Object[0]), techs.get("billno"));
    }
	
	//根据工艺路线分录ID查询
	public static void genLogs103(StringBuilder sf,List<Map<String, Object>> techDataList, QFilter qFilter,String techEntityNumber) {
		// Same as genLogs102 for the query made by route entry id, with blank lines around the
		// entity line and an empty result printed as an empty value.
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc229(qFilter)).append(SPLITCHAR);
		sf.append(SPLITCHAR);
		if("sfc_manftech".equalsIgnoreCase(techEntityNumber)) {
			sf.append(getDesc228(techEntityNumber)).append(SPLITCHAR);
		}else {
			sf.append(getDesc227(techEntityNumber)).append(SPLITCHAR);
		}
		sf.append(SPLITCHAR);
		sf.append(getDesc226(getTechDatas(techDataList))).append(SPLITCHAR);
	}
	
	private static String getDesc229(QFilter qFilter){
		return ResManager.loadKDString("按工艺路线分录Id过滤工序计划的条件：%s", "LogUtils_174", APPNUMBER, new Object[]{qFilter.toString()});
	}
	
	/**
	 * Routing counterpart of genLogs93: dimension, entity and forward flag, add and edit filters,
	 * and the route header-id and route entry-id sets with their row counts, where null row lists
	 * count as 0.
	 */
	public static void genLogs193(StringBuilder sf,DynamicObject filterObj,String techEntityNumber,boolean isForward,
			QFilter addOtherFilter,QFilter editOtherFilter,Set<Long> queryDbRouteIdSet,Set<Long> queryDbRouteEntryIdSet,
			List<Map<String, Object>> addTechList,List<Map<String, Object>> editTechList) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc225(filterObj)).append(SPLITCHAR);
		sf.append(getDesc224(techEntityNumber, isForward)).append(SPLITCHAR);
		sf.append(getDesc223(addOtherFilter)).append(SPLITCHAR);
		sf.append(getDesc222(editOtherFilter)).append(SPLITCHAR);
		sf.append(getDesc221(queryDbRouteIdSet, addTechList)).append(SPLITCHAR);
		sf.append(getDesc220(queryDbRouteEntryIdSet, editTechList)).append(SPLITCHAR);
	}
	
	private static String getDesc225(DynamicObject filterObj){
		return String.format(ResManager.loadKDString("依据工程变更匹配维度%1$s %2$s进行工序计划数据查询:", "LogUtils_136", APPNUMBER, new Object[0]), 
				filterObj.getString("number"),filterObj.getString("name"));
	}
	
	private static String getDesc224(String techEntityNumber,boolean isForward) {
		return String.format(ResManager.loadKDString("工序计划实体：%1$s，正向标识：%2$s。", "LogUtils_176", APPNUMBER, new Object[0]), 
				techEntityNumber,isForward?ResManager.loadKDString("是", "LogUtils_128", APPNUMBER, new Object[0]):
					ResManager.loadKDString("否", "LogUtils_129", APPNUMBER, new Object[0]));
	}
	
	private static String getDesc223(QFilter addOtherFilter) {
		return ResManager.loadKDString("行标识为新增时的过滤条件：%s", "LogUtils_140", APPNUMBER, new Object[]{addOtherFilter});
	}
	
	private static String getDesc222(QFilter editOtherFilter) {
		return ResManager.loadKDString("行标识为修改/失效时的过滤条件：%s", "LogUtils_141", APPNUMBER, new Object[]{editOtherFilter});
	}
	
	private static String getDesc221(Set<Long> queryDbRouteIdSet,List<Map<String, Object>> addTechList){
		return String.format(ResManager.loadKDString("依据工艺路线表头ID进行查询的数据情况：queryDbRouteIdSet=%1$s，查询出来的工序计划的数据量=%2$s条。", "LogUtils_177", APPNUMBER, new Object[0]), 
				queryDbRouteIdSet.toString(),addTechList==null?0:addTechList.size());
	}
	
	private static String getDesc220(Set<Long> queryDbRouteEntryIdSet,List<Map<String, Object>> editTechList){
		return String.format(ResManager.loadKDString("依据工艺路线分录ID进行查询的数据情况：queryDbRouteEntryIdSet=%1$s，查询出来的工序计划的数据量=%2$s条。", "LogUtils_179", APPNUMBER, new Object[0]), 
				queryDbRouteEntryIdSet.toString(),editTechList==null?0:editTechList.size());
	}
	
	
	/**
	 * Logs an operation-plan row dropped because its entry is already released and the change is a
	 * forward delete or reverse add, then the ECO route entry description followed directly by its
	 * implementation time.
	 */
	public static void genLogs194(StringBuilder sf,DynamicObject filterObj,Map<String, Object> techData, 
			DynamicObject ecoRouteEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc216(filterObj, techData)).append(SPLITCHAR);

		sf.append(getRouteDesc217(ecoRouteEntry));
		
		sf.append(getDesc219(sdf, ecoRouteEntry)).append(SPLITCHAR);
	}
	
	/**
	 * Shared by BOM and route logs: reads acttime from whichever entry is passed and formats it
	 * unguarded, so that field must be non-null.
	 */
	private static String getDesc219(SimpleDateFormat sdf, DynamicObject ecoRouteEntry){
		return ResManager.loadKDString("实施时间为：%s", "LogUtils_150", APPNUMBER, new Object[]{sdf.format(ecoRouteEntry.getDate("acttime"))});
	}
	
	public static void genLogs195(StringBuilder sf,DynamicObject filterObj,Map<String, Object> techDataMap, 
		DynamicObject ecoRouteEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc218(techDataMap, filterObj)).append(SPLITCHAR);

		sf.append(getRouteDesc217(ecoRouteEntry)).append(SPLITCHAR);
	}
	
	private static String getDesc218(Map<String, Object> techDataMap,DynamicObject filterObj) {
		return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s %3$s 进行双边匹配时无法满足匹配条件，自动过滤掉。", "LogUtils_149", 
				APPNUMBER, new Object[0]), getTechDatas(techDataMap),filterObj.getString("number"),filterObj.getString("name"));
	}
	
	/**
	 * Wraps the route entry description, which already contains the mode label, with the mode
	 * label again in brackets.
	 */
	private static String getRouteDesc217(DynamicObject ecoRouteEntry) {
		return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】", "LogUtils_148", APPNUMBER, new Object[0]), 
				getEcoRouteEntryStr(ecoRouteEntry),getEntryMode(ecoRouteEntry.getString("entrymode")));
	}
	
	//BOM变更
	private static String getBomDesc217(DynamicObject ecoBomEntry) {
		// BOM counterpart of getRouteDesc217, built from getEcoBomEntryStr, so it also costs two
		// lookups per call.
		return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】", "LogUtils_148", APPNUMBER, new Object[0]), 
				getEcoBomEntryStr(ecoBomEntry),getEntryMode(ecoBomEntry.getString("entrymode")));
	}
	
	
	/**
	 * Writes only the released-entry drop message of genLogs194, without the ECO route entry
	 * lines.
	 */
	public static void genLogs196(StringBuilder sf,DynamicObject filterObj,Map<String, Object> techData, 
			DynamicObject ecoRouteEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc216(filterObj, techData)).append(SPLITCHAR);
	}
	
	/**
	 * Logs a row dropped on a reverse disable because the operation-plan change bill has no
	 * matching delete line.
	 */
	public static void genLogs197(StringBuilder sf,DynamicObject filterObj,Map<String, Object> techData, 
			DynamicObject ecoRouteEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc217(filterObj, techData)).append(SPLITCHAR);
	}
	
	private static String getDesc216(DynamicObject filterObj,Map<String, Object> techData) {
		return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s %3$s进行匹配时，由于工序分录状态已下达，且本次为正向删除或反向新增，自动过滤掉。", "LogUtils_146", 
				APPNUMBER, new Object[0]), getTechDatas(techData),filterObj.getString("number"),filterObj.getString("name"));
	}
	
	private static String getDesc217(DynamicObject filterObj,Map<String, Object> techData) {
		return String.format(ResManager.loadKDString("%1$s在依据匹配维度：%2$s %3$s进行匹配时，本次为失效的反向操作，但在工序计划变更单中无对应的删除行的变更，自动过滤掉。", "LogUtils_204", 
				APPNUMBER, new Object[0]), getTechDatas(techData),filterObj.getString("number"),filterObj.getString("name"));
	}
	
	/**
	 * Logs a row dropped because its processroute differs from the change bill route id, then the
	 * ECO route entry description.
	 */
	public static void genLogs198(StringBuilder sf,DynamicObject filterObj,Map<String, Object> techDataMap, 
		DynamicObject ecoRouteEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc215(techDataMap)).append(SPLITCHAR);
		sf.append(getDesc214(ecoRouteEntry)).append(SPLITCHAR);
	}
	
	private static String getDesc215(Map<String, Object> techDataMap) {
		return String.format(ResManager.loadKDString("%1$s的RouteId( %2$s )与变更单的工艺路线的ID不一致，自动过滤掉。", "LogUtils_181", 
				APPNUMBER, new Object[0]), getTechDatas(techDataMap),techDataMap.get("processroute"));
	}
	
	private static String getDesc214(DynamicObject ecoRouteEntry) {
		return String.format(ResManager.loadKDString("其中%1$s，行标识为【%2$s】", "LogUtils_148", APPNUMBER, new Object[0]), 
				getEcoRouteEntryStr(ecoRouteEntry),getEntryMode(ecoRouteEntry.getString("entrymode")));
	}
	
	
	
	
	/**
	 * Logs the add action for one route entry: entry id, operation number and description, and the
	 * reference operation-plan row; the already-exists line is written only when isExistsData is
	 * true.
	 */
	public static void genLogs104(StringBuilder sf,Map<String, Object> techDataMap, DynamicObject routeEntry,boolean isExistsData) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc213(routeEntry)).append(SPLITCHAR);
		sf.append(getDesc212(routeEntry)).append(SPLITCHAR);
		sf.append(getDesc211(techDataMap)).append(SPLITCHAR);
		if(isExistsData) {
			sf.append(getDesc210()).append(SPLITCHAR);
		}
	}
	
	private static String getDesc213(DynamicObject routeEntry){
    	return ResManager.loadKDString("对工艺路线分录执行新增操作:分录ID：%s", "LogUtils_183", APPNUMBER, new Object[]{routeEntry.getLong("entryid")});
    }
	
	private static String getDesc212(DynamicObject routeEntry) {
		return String.format(ResManager.loadKDString("工艺路线分录工序号：%1$s ,工序说明：%2$s", "LogUtils_184", APPNUMBER, new Object[0]), routeEntry.get("operationno"), routeEntry.get("operationdesc"));
    }
	
	private static String getDesc211(Map<String, Object> techDataMap){
    	return ResManager.loadKDString("本次执行参考的工序计划信息:%s", "LogUtils_186", APPNUMBER, new Object[]{getTechDatas(techDataMap)});
	}
	
	private static String getDesc210(){
    	return ResManager.loadKDString("该工艺路线的工序分录已存在于工序计划中,本次不执行新增操作!", "LogUtils_187", APPNUMBER, new Object[0]);
	}
	
	
	public static void genLogs105(StringBuilder sf,DynamicObject routeEntry,String xBillNo) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is placed inside the localized template as its first slot rather than
        // written in front, so the template decides where it appears.
        sf.append(getDesc209(sdf, startTime, routeEntry, xBillNo));
        sf.append(SPLITCHAR);
	}
	
	private static String getDesc209(SimpleDateFormat sdf,long startTime,DynamicObject routeEntry,String xBillNo) {
		return String.format(ResManager.loadKDString("%1$s 工序分录：%2$s 已存在工序计划变更单 %3$s 数据，本次新增不执行。", "LogUtils_188", 
				APPNUMBER, new Object[0]), sdf.format(new Date(startTime)),getRouteEntryStr(routeEntry),xBillNo);
	}
	
	
	
	/**
	 * Route number resolved from routeid (empty when null or 0) followed by operation number and
	 * description; no trailing separator.
	 */
	public static String getRouteEntryStr(DynamicObject routeEntry) {
		StringBuilder sb=new StringBuilder();
		Long routeid=routeEntry.getLong("routeid");
		sb.append(ResManager.loadKDString("工艺路线编码:", "LogUtils_190", APPNUMBER, new Object[0]));
		sb.append(getRouteNumberById(routeid)).append(" ");
		sb.append(getDesc207(routeEntry));
		sb.append(getDesc208(routeEntry));
		return sb.toString();
		
	}
	
	private static String getDesc207(DynamicObject routeEntry){
		return ResManager.loadKDString(" 工序号:%s", "LogUtils_191", APPNUMBER, new Object[]{routeEntry.get("operationno")});
	}
	
	private static String getDesc208(DynamicObject routeEntry){
		return ResManager.loadKDString(" 工序说明:%s", "LogUtils_192", APPNUMBER, new Object[]{routeEntry.get("operationdesc")});
	}
	
	
	/**
	 * Logs that an add was skipped because the planned start lies outside the route entry validity
	 * window; planStartTime, entryvaliddate and entryinvaliddate must all be non-null.
	 */
	public static void genLogs111(StringBuilder sf,Date planStartTime, DynamicObject routeEntry) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc206(sdf, planStartTime)).append(SPLITCHAR);
		Date validDate=routeEntry.getDate("entryvaliddate");
		Date inValidDate=routeEntry.getDate("entryinvaliddate");
		sf.append(getDesc205(sdf, validDate, inValidDate, routeEntry)).append(SPLITCHAR);
	}
	
	private static String getDesc206(SimpleDateFormat sdf,Date planStartTime){
    	return ResManager.loadKDString("获取本次新增变更的计划开工时间为：%s", "LogUtils_193", APPNUMBER, new Object[]{sdf.format(planStartTime)});
	}
	
	private static String getDesc205(SimpleDateFormat sdf,Date validDate,Date inValidDate,DynamicObject routeEntry) {
    	return String.format(ResManager.loadKDString("计划开始时间在工艺路线工序分录的生效时间 %1$s ~ %2$s 外,故不执行本次新增操作。%3$s", "LogUtils_194", 
    			APPNUMBER, new Object[0]), sdf.format(validDate),sdf.format(inValidDate),getRouteEntryStr(routeEntry));
	}
	
	
	
	
	/**
	 * Renders one operation-plan result over six lines from the keys ending in sfc; changetypesfc
	 * must be present because toString is called on it.
	 */
	public static String getRouteResltDatas(Map<String, Object> dataMap) {
		StringBuilder sb=new StringBuilder();
		sb.append(getDesc87(dataMap.get("ecochangebillnosfc"))).append(SPLITCHAR);
		sb.append(getDesc88(getRouteChangeTypeName(dataMap.get("changetypesfc").toString()))).append(SPLITCHAR);
		sb.append(getDesc170(dataMap.get("technosfc"))).append(SPLITCHAR);
		sb.append(getDesc195(dataMap.get("afteroprparentsfc"))).append(SPLITCHAR);
		sb.append(getDesc172(dataMap.get("afteroprnosfc"))).append(SPLITCHAR);
		sb.append(getDesc173(dataMap.get("afteropdescsfc"))).append(SPLITCHAR);
		
		return sb.toString();
		
	}
	
	
	

	private static String getDesc87(Object params) {
    	return String.format(ResManager.loadKDString("变更单号：%1$s", "LogUtils_87", APPNUMBER, new Object[0]), params);
    }

    private static String getDesc88(Object params) {
    	return String.format(ResManager.loadKDString("变动类型：%1$s", "LogUtils_88", APPNUMBER, new Object[0]), params);
    }
    
    private static String getDesc170(Object params) {//工序计划
		return String.format(ResManager.loadKDString("工序计划单号：%1$s", "LogUtils_170", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc195(Object params) {//工序序列
		return String.format(ResManager.loadKDString("工序序列：%1$s", "LogUtils_195", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc172(Object params) {//工序号
		return String.format(ResManager.loadKDString("工序号：%1$s", "LogUtils_172", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc173(Object params) {//说明
		return String.format(ResManager.loadKDString("工序说明：%1$s", "LogUtils_173", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Route counterpart of the add summary in genLogs9: count line, then rows numbered from 1 with
	 * a blank line between rows.
	 */
	public static void genLogs109(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc91(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getRouteResltDatas(dataMap)));
			sf.append(SPLITCHAR);
		}
		
	}
	
	private static String getDesc91(Object params) {
    	return String.format(ResManager.loadKDString("本次新增变更后产生：%1$s条数据。", "LogUtils_91", APPNUMBER, new Object[0]), params);
    }
	
	
	/**
	 * Logs a disable attempt for a route entry. isDisabledValue 1 means the operation is already
	 * voided; 2 means an unaudited change bill, whose number is read from xTechMap with a
	 * four-part key; 0 or any other value adds no reason line.
	 */
	public static void genLogs131(StringBuilder sf,Map<String, Object> techDataMap, DynamicObject routeEntry,int isDisabledValue,
			Map<String,String> xTechMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc196(routeEntry.getLong("entryid"))).append(SPLITCHAR);
        sf.append(getDesc197(getRouteEntryStr(routeEntry))).append(SPLITCHAR);
        sf.append(getDesc198(getTechDatas(techDataMap))).append(SPLITCHAR);
        if(isDisabledValue!=0) {
        	if(isDisabledValue==1) {
        		sf.append(ResManager.loadKDString("该工序计划工序已经处于作废状态，本次不执行失效操作。", "LogUtils_199", APPNUMBER, new Object[0])).append(SPLITCHAR);
        	}else if(isDisabledValue==2) {
				String techEntryId=String.valueOf(techDataMap.get("oprentryentity"));
				String orderType=String.valueOf(techDataMap.get("ordertype"));
				// The route entry segment is passed empty, so the key must match one built from
				// entry id and order type alone.
				String xTechString=genXTechKeyString("B", techEntryId, orderType,"");
				String xChangeBillNo = xTechMap.get(xTechString);
				sf.append(getDesc200(xChangeBillNo)).append(SPLITCHAR);
        	}
        }
        
	}
	
	private static String getDesc200(Object params) {
		return String.format(ResManager.loadKDString("该工序计划的工序已经失效（原因：存在未审核的工序计划变更单：%1$s，本次不执行失效操作）。", 
				"LogUtils_200", APPNUMBER, new Object[0]), params);
	}
	
	private static String getDesc196(Object params) {
		return String.format(ResManager.loadKDString("对工艺路线分录执行失效操作：分录ID：%1$s", "LogUtils_196", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc198(Object params) {
		return String.format(ResManager.loadKDString("本次待失效的工序计划信息：%1$s", "LogUtils_198", APPNUMBER, new Object[0]), params);
    }
	
	
	/**
	 * Route disable summary: count line and rows numbered from 1 via getRouteResltDatas.
	 */
	public static void genLogs135(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc112(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getRouteResltDatas(dataMap))).append(SPLITCHAR);
		}
		
	}
	
	private static String getDesc112(Object params) {
		return String.format(ResManager.loadKDString("本次失效变更后产生：%1$s条数据。", "LogUtils_112", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Route modify summary with the same layout as genLogs135 but the modify count template.
	 */
	public static void genLogs152(StringBuilder sf,List<Map<String, Object>> gridList) {
    	long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(SPLITCHAR).append(sdf.format(new Date(startTime))).append(" ");
		sf.append(getDesc117(gridList.size()))
		.append(SPLITCHAR);
		for(int i=0;i<gridList.size();i++) {
			Map<String, Object> dataMap=gridList.get(i);
			sf.append(getDesc204(i, getRouteResltDatas(dataMap))).append(SPLITCHAR);
		}
		
	}
	
	/**
	 * i is zero-based and printed as i+1, so index 0 shows as 1.
	 */
	private static String getDesc204(int i,String dataMap) {
		return String.format(ResManager.loadKDString("序号：%1$s %2$s", "LogUtils_45", APPNUMBER, new Object[0]), i+1,dataMap);
	}
	
	private static String getDesc117(Object params) {
		return String.format(ResManager.loadKDString("本次修改变更后产生：%1$s条数据。", "LogUtils_117", APPNUMBER, new Object[0]), params);
    }
	
	/**
	 * Logs a modify attempt for a route entry against an operation-plan row. Unlike genLogs131
	 * there is no reason code: the change bill lookup always runs, and a key missing from xTechMap
	 * prints as null.
	 */
	public static void genLogs136(StringBuilder sf,Map<String, Object> techDataMap, DynamicObject routeEntry,Map<String,String> xTechMap) {
		long startTime = System.currentTimeMillis();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.append(sdf.format(new Date(startTime))).append(" ");
        sf.append(getDesc201(routeEntry.getLong("entryid"))).append(SPLITCHAR);
        sf.append(getDesc197(getRouteEntryStr(routeEntry))).append(SPLITCHAR);
        sf.append(getDesc202(getTechDatas(techDataMap))).append(SPLITCHAR);
        
        String techEntryId=String.valueOf(techDataMap.get("oprentryentity"));
		String orderType=String.valueOf(techDataMap.get("ordertype"));
		String xTechString=genXTechKeyString("B", techEntryId, orderType,"");
		String xChangeBillNo = xTechMap.get(xTechString);
		sf.append(getDesc203(xChangeBillNo)).append(SPLITCHAR);
	}
	
	private static String getDesc201(Object params) {
		return String.format(ResManager.loadKDString("对工艺路线分录执行修改操作：分录ID：%1$s", "LogUtils_201", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc197(Object params) {
		return String.format(ResManager.loadKDString("工序信息：%1$s", "LogUtils_197", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc202(Object params) {
		return String.format(ResManager.loadKDString("本次待修改的工序计划信息：%1$s", "LogUtils_202", APPNUMBER, new Object[0]), params);
    }
	
	private static String getDesc203(Object params) {
		return String.format(ResManager.loadKDString("该工序计划的工序存在未审核的工序计划变更单：%1$s，本次不执行修改操作。", "LogUtils_203", APPNUMBER, new Object[0]), params);
    }

}
