/*
 * Walks BOM structures upward. It starts from BOM entries that use the requested materials or
 * feature types, then repeatedly queries the BOMs whose entries consume the parent materials found
 * so far, computing each path's usage level by level. getDataSet builds and prices the first
 * level, then getEntryDataSet recurses: it runs one DateSetTask per current row on a thread pool
 * and appends every produced row to one shared DataSetBuilder. Batch quantity configs are loaded
 * into qtyEntrymap before any task reads them, and rows with no further parent are collected for
 * the summary view. showType selects all rows, the first level only, or totals of the last level.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * An instance holds the state of one search: lastDataSetList, lastDataSetMap, qtyEntrymap and
 * lastLevelIds are only added to inside this class, never cleared.
 */
public class BomBackwardSearchBusiness {
	private static final Log logger = LogFactory.getLog(BomBackwardSearchBusiness.class);
    /**
     * Only the key "lastLevel2" is used. It is overwritten at each recursion level with that
     * level's rows, so after the search it holds the deepest level that produced rows;
     * getLastLevelSet reads it.
     */
    private  Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<>());
    /**
     * Rows whose DateSetTask found no BOM using their parent material, i.e. the tops of their
     * paths; tasks add to it from pool threads, hence the synchronized list.
     */
    private  List<Row> lastDataSetList=Collections.synchronizedList(new ArrayList<>());
    /**
     * Batch quantity configs keyed by BOM entry id. getQtyEntry fills it on the calling thread
     * before the tasks of a level are submitted, and getQtyEntryCommonused reads it inside tasks.
     */
    private Map<Long,List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<>());
    /**
     * Material id plus version strings of last-level rows, filled by getLastLevelSet and returned
     * by getLastIds.
     */
    private Set<String> lastLevelIds= new HashSet<>();
    /**
     * Compared with the literal "true" in getDataSet; any other value keeps every first-level row.
     */
    private String isLeaf="false";
    /**
     * Starting quantity: written into the commonused expression of getSelectItems and used as the
     * parent quantity for batch entries in firstLevelCommonUsed.
     */
    private BigDecimal demandCount =BigDecimal.ONE;
    private boolean isTreeInit = false;
    /**
     * Depth at which getEntryDataSet stops expanding; only a value above 30, or below 1, lets the
     * depth guard throw MoreLevleException.
     */
    private int levelCount=30;
    /**
     * Expansion config used to filter rows and to choose the version mode; it stays null with the
     * first two constructors.
     */
    private Map<String,TreeMap<Integer,Object>> expandConfigMap;
    public BomBackwardSearchBusiness(String isLeaf ,BigDecimal demandCount) {
        this.demandCount=demandCount;
        this.isLeaf=isLeaf;
    }
    public BomBackwardSearchBusiness(String isLeaf ,BigDecimal demandCount,boolean isTreeInit) {
        this.demandCount=demandCount;
        this.isLeaf=isLeaf;
        this.isTreeInit = isTreeInit;
    }
    public BomBackwardSearchBusiness(String isLeaf ,BigDecimal demandCount,boolean isTreeInit,int levelCount) {
        this.demandCount=demandCount;
        this.isLeaf=isLeaf;
        this.isTreeInit = isTreeInit;
        this.levelCount=levelCount;
        // Unlike the two shorter constructors, this one loads the default expansion config.
        this.expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(BOMExpandConfigBusiness.DEF_EXPANDCONFIGID);
    }
    
    public BomBackwardSearchBusiness(String isLeaf ,BigDecimal demandCount,boolean isTreeInit
    		,int levelCount,DynamicObject bomExpandConfig) {
        this.demandCount=demandCount;
        this.isLeaf=isLeaf;
        this.isTreeInit = isTreeInit;
        this.levelCount=levelCount;
        // A null config object is passed to the loader as id -1.
        this.expandConfigMap = BOMExpandConfigBusiness
        		.getBomExpandConfig(bomExpandConfig == null? -1L : bomExpandConfig.getLong("id"));
    }
    /**
     * Runs getDataSet and converts its rows to maps. The DataSet is closed on every path, and any
     * failure, including the business errors raised during expansion, is logged and rewrapped as a
     * bomSearchException KDBizException.
     */
    public List<Map<String,Object>> getBomLevelSearch(QFilter[] allDataFilter,QFilter[] globalDataFilter
    				,QFilter[] featureDataFilter,String showType,boolean isshowlast
    				,Date searchDate,DynamicObject insteadObj
    				,String rondomId,boolean isConvent,Set<Long> matIdSet,long bomVerId,Long wbsId) {
    	List<Map<String, Object>> retList=new ArrayList<>(100);
    	DataSet dataSet = null;
    	try {
        	dataSet = getDataSet(allDataFilter,globalDataFilter,featureDataFilter
        			,showType,isshowlast,searchDate,insteadObj,rondomId,isConvent,matIdSet,bomVerId,wbsId);
        	retList = MMCUtils.parseToList(dataSet);
        	
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e, new ErrorCode("bomSearchException"
					,ResManager.loadKDString("DataSet转换List失败。", "BomBackwardSearchBusiness_0", 
							"mmc-pdm-business", new Object[0])));
		}finally {
			if(dataSet != null) {
				dataSet.close();
			}
		}
    	return retList;
    }
    
    /**
     * Queries pdm_mftbom entry rows matching the filters with the columns of getSelectItems, plus
     * a literal randomId (the UUID with dashes removed), tmpver from the entry version and isFixed
     * '0', sorted by entry sequence. Callers pass one UUID for both queries of a level, so both
     * results carry the same randomId.
     */
    public DataSet getLeverDate(QFilter[] allDataFilter,UUID uuid) {

    	String formNum="pdm_mftbom";
    	String randomId=uuid.toString().replace("-", "");
    	String selectItems=getSelectItems("1");
    	String isFixed="0";    
    	selectItems+=",'"+randomId+"' randomId,entry.entryversion tmpver,'"+isFixed+"' isFixed";
    	return QueryServiceHelper.queryDataSet("BOMBackForwardSearchReportPlugin", formNum, selectItems, allDataFilter, null).orderBy(new String[]{"entrySeq"});
    }

    /**
     * Returns the first level from the material filter, the feature filter, or both unioned; a
     * null filter array skips its query. When both are null it still queries, with entry id -1, so
     * the caller always gets a DataSet with the usual columns.
     */
    public DataSet getFirstLevelData(QFilter[] globalDataFilter,QFilter[] featureDataFilter){
    	 UUID uuid = UUID.randomUUID();
    	 DataSet matDataSet=null;
         DataSet featureSet=null;
    	 if(globalDataFilter != null) {
         	 //根据物料ID获取第一层BOM明细信息
        	 matDataSet = getLeverDate(globalDataFilter,uuid);
         }
         //根据特征ID获取第一层BOM明细信息
         if(featureDataFilter !=null) {
        	 featureSet = getLeverDate(featureDataFilter,uuid);
         }
         if(matDataSet==null && featureSet==null) {
        	 QFilter material = new QFilter("entry.id","=", -1L);
        	 globalDataFilter=new QFilter[] {material};
        	 return getLeverDate(globalDataFilter,uuid);
         }else if(matDataSet==null) {
        	 return featureSet;
         }else if(featureSet==null) {
        	 return matDataSet;
         }else {
        	 // The union is taken before its two inputs are closed.
        	 DataSet ds = matDataSet.union(featureSet);
        	 matDataSet.close();
        	 featureSet.close();
        	 return ds;
         }
    }
    
    /**
     * Builds the first level, expands it upward and shapes the result by showType. If the first
     * level has no rows, the first-level DataSet is returned whatever the showType; with rows and
     * a showType other than A, B or C the result is null.
     */
    public DataSet getDataSet(QFilter[] allDataFilter,QFilter[] globalDataFilter,QFilter[] featureDataFilter
    		,String showType,boolean isshowlast,Date searchDate,DynamicObject insteadObj,String rondomId,boolean isConvent
    		,Set<Long> matIdSet,long bomVerId,Long wbsId) throws Exception {
    	DataSet retDataSet=null;
    	// Without an instead object the replace number filter carries 0, and DateSetTask later
    	// prefers entries with replace number 0.
    	Long insteadId = insteadObj ==null? 0L : insteadObj.getLong("id");
    	QFilter insteadNum=new QFilter("replaceno","=",insteadId);
        //第一层明细结构
        DataSet globalTmpSet= getFirstLevelData(globalDataFilter,featureDataFilter);
        
        //根据表达式过滤数据
        globalTmpSet = BOMExpandConfigBusiness.backFilterByExpandConfig(globalTmpSet,searchDate,insteadId,wbsId
        		,expandConfigMap);
        
        DataSet globalDataSet=null;		//第一层的数据
        // The filter or copy below reads its own copy, because both globalTmpSet and this copy are
        // closed in the finally block.
        DataSet globalTmpSet1=globalTmpSet.copy();
        try {
        	// With isLeaf "true" only rows whose randomId column equals 'leaf' are kept.
        	if("true".equals(isLeaf)) {
        		globalDataSet=globalTmpSet1.filter(" randomId = 'leaf' ");
            }else {
            	globalDataSet=globalTmpSet1.copy();
            }
        	
		} catch (Exception e) {
			logger.info(e.toString());
			throw e;
		}finally {
			globalTmpSet.close();
			globalTmpSet1.close();
		}
        
        // The row layout is taken before parsing so that rebuilt and expanded rows share the
        // query's columns.
        RowMeta rowMeta=globalDataSet.getRowMeta();
        List<Map<String,Object>> firstLevelList=MMCUtils.parseToList(globalDataSet);
        //判断是否需要按特征类型扩展BOM
        if(isConvent) {
        	firstLevelList=featureTypeToMat(firstLevelList,matIdSet);     	
        }  
        //第一层单位用量，以及分录行用量是否固定
        getQtyEntry(firstLevelList);
        globalDataSet=firstLevelCommonUsed(firstLevelList,rowMeta);
        
        if(firstLevelList !=null && !firstLevelList.isEmpty()) {
        	// A new cached pool per search; the finally block shuts it down and waits up to five
        	// minutes, logging instead of throwing if the wait fails.
        	ExecutorService exec =ThreadPools.newCachedExecutorService("bomPool_foward"+"_" + UUID.randomUUID());
            Algo algo = Algo.create(getClass().getName());
            // builder collects every row produced at every level of the recursion and is built
            // only after getEntryDataSet returns.
            DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);;
            try {
            	// Starts at level 0. getEntryDataSet closes the copy it receives, which leaves
            	// globalDataSet open for the show step.
            	builder=getEntryDataSet(allDataFilter,builder,globalDataSet.copy(),exec
            			,0,searchDate,insteadNum,bomVerId,wbsId);
			} catch (MoreLevleException e) {
				logger.info(e.toString());
				ErrorCode errorCode = new ErrorCode("mmc.pdm.searchDeadCycle",
						ResManager.loadKDString("查询目标出现死循环。", "BomBackwardSearchBusiness_1", "mmc-pdm-business", new Object[0]));
				throw new KDBizException(e, errorCode, new Object[] { e.getMessage() });
			} catch (Exception e) {
				logger.info(e.toString());
				throw e;
			}finally {
				try {
            	exec.shutdown();
                exec.awaitTermination(5L, TimeUnit.MINUTES);
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
           

            DataSet searchDataSet=builder.build();
            
              //判断显示数据建
            if("A".equals(showType)){
            	//显示所有
            	retDataSet=getShowData(globalDataSet,searchDataSet, searchDate); 	
            }
            else if("B".equals(showType)){
            	// B returns only the first level and discards the expansion built above.
            	retDataSet=globalDataSet.copy();
            	globalDataSet.close();
            }
            else if("C".equals(showType)){
            	//显示汇总
            	String showItems=getShowTogeterItems();
            	//汇总展开数据中层次是底层的数据
            	DataSet lastLevelDataSet=getLastLevelSet(globalDataSet);
            	// Rows equal in every getShowTogeterItems column are merged: two last-level rows
            	// for material 100 with commonused 2 and 3 give one row with 5.
            	retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[]{"materialId"});
            }                
        }else{
            retDataSet=globalDataSet;
        }
        
        return retDataSet;
    }
    //第一层数据按用量类型计算用量

    public DataSet firstLevelCommonUsed(List<Map<String,Object>> firstLevelList,RowMeta rowMeta) {
    	 List<Map<String,Object>> retList= new ArrayList<>();
    	 int size=firstLevelList.size();
    	 for(int i=0;i<size;i++) {
    		 UUID uuid = UUID.randomUUID();
             String randomId=uuid.toString().replace("-", "");
    		 Map<String, Object> firstLevelMap = firstLevelList.get(i);
    		 //分录中的数量
    		 BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator");
             //分录中的用量
             BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator");
             //固定损耗
             BigDecimal childEntryQtyFixscrap = (BigDecimal) firstLevelMap.get("entryfixscrap");
             //损耗率
             BigDecimal childEntryQtyScraprate = (BigDecimal) firstLevelMap.get("entryscraprate");
             //下层是否可展
             String issolid=(String) firstLevelMap.get("issolid");
             //明细Id，获取批量配置，判断用量是否从配置中进行获取
             long childEntryId= (Long) firstLevelMap.get("entry_Id");
             //用量类型
             String entryqtytype = (String)firstLevelMap.get("entryqtytype");
             // Each first-level row gets a new randomId, which DateSetTask extends into a
             // parent-child chain.
             firstLevelMap.put("randomId", randomId);
             //默认为零，根据用量维护的来处理
             BigDecimal childCommonused=BigDecimal.ZERO;
             
             if("C".equals(entryqtytype)) {
            	 Map<String, Object> retQtyMap = getQtyEntryCommonused(childEntryId
                		,demandCount,childEntryQtyNumerator,childEntryQtyDenominator);
            	 childEntryQtyNumerator=(BigDecimal) retQtyMap.get("entryNumerator");    
                 childEntryQtyDenominator=(BigDecimal) retQtyMap.get("entryDenominator"); 
                 childEntryQtyFixscrap=(BigDecimal) retQtyMap.get("entryfixscrap");
                 childEntryQtyScraprate=(BigDecimal) retQtyMap.get("entryscraprate");
                 issolid=(String) retQtyMap.get("issolid");
                 childCommonused=(BigDecimal) retQtyMap.get("childCommonused");
                 firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                 firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                 firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
                 firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
                 firstLevelMap.put("issolid", issolid);
                 firstLevelMap.put("commonused",childCommonused);
                 firstLevelMap.put("isFixed","0");
                 retList.add(firstLevelMap);            	 
             }else if("B".equals(entryqtytype)) {
            	 childCommonused=MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
            	 firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                 firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
				 //固定用量，标记为固定
            	 firstLevelMap.put("commonused", childCommonused);
            	 firstLevelMap.put("isFixed","1");
            	 retList.add(firstLevelMap);
             }
             else {
            	 // Other types keep the commonused and isFixed computed in the query.
            	 retList.add(firstLevelMap);
            }
    	 }    	 
        // The maps are turned back into a DataSet with the original columns, so getEntryDataSet
        // and the show step see the recomputed usage.
        return MMCUtils.parseToDataSet(this, retList, rowMeta);
    }
    
    /**
     * Unions expanded and first-level rows, closes both inputs and sorts by orderNo ascending.
     */
    public  DataSet getShowData(DataSet globalDataSet,DataSet searchDataSet,Date searchDate) {
        //全部结果集全部行数据（扩展到所有中间层的数据+所有路径的底层物料）
        DataSet retDataSet=searchDataSet.union(globalDataSet);  

        searchDataSet.close();
        globalDataSet.close();
        
        //排序
        retDataSet=retDataSet.orderBy(new String[]{"orderNo asc"});
        return retDataSet;
    }


    /**
     * Expands one level upward from globalDataSet and recurses on the produced rows until a level
     * yields nothing or levelCount is reached. The parents of the current rows become the child
     * materials searched for; candidate entries are grouped by child key, and each current row
     * gets a DateSetTask with its matching entries. Produced rows go into builder and into this
     * level's DataSet, which seeds the next call; globalDataSet is closed on exit.
     */
    public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter,DataSetBuilder builder,DataSet globalDataSet,ExecutorService exec,int level
    		,Date searchDate,QFilter insteadNum,long bomVerId,Long wbsId) throws Exception {
    	try {
        	 // level is 1 on the first call. With the default levelCount of 30 the equality check
        	 // below returns at level 30 before this guard can fire.
        	 if((++level )>30) {
            	throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_5", "mmc-pdm-business", new Object[0]));
            }
            
             // levelCount 1 returns on the first call, so nothing is expanded; levelCount 3 allows
             // two expansions.
             if(level==levelCount) {
            	return builder;
             }
            
            RowMeta rowMeta = globalDataSet.getRowMeta();
            List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(50);
            DataSet tmpGLDataSet=globalDataSet.copy();
            
            //通过物料扩展
            Set<Long> mids =new HashSet<>(1024);
    		try {
			// Collects the parent material of every current row; these are the child materials
			// searched for one level up.
			while(tmpGLDataSet.hasNext()) {
				Row tmpRow = tmpGLDataSet.next();
				if(tmpRow == null) {
					continue;
				}				
                long materialId = tmpRow.getLong("materialId");
                // A non-positive parent material stops the search with an error naming the BOM
                // number.
                if(materialId <=0) {
                	String number = tmpRow.getString("number");
                	throw new KDBizException(ResManager.loadKDString("BOM“%s”对应主物料出现空值。", "BomBackwardSearchBusiness_3", "mmc-pdm-business", new Object[] {number} ));
                }
                mids.add(materialId);                
            }            
            // An empty current level ends the recursion; the finally block still closes the copy.
            if(mids.size()<=0) {
            	return builder;
            }
             
		} catch (Exception e) {
			logger.info("查询失败："+e.getMessage());
			throw e;
		}finally {
			tmpGLDataSet.close();
		}
            UUID uuid = UUID.randomUUID();
            QFilter material = new QFilter("entry.entrymaterialid","in",mids);
            // Entries whose child material is one of the current parents, i.e. the BOMs one level
            // further up; both queries of this level share one UUID.
            DataSet leverDataOfMat=getLeverDate((QFilter[])ArrayUtils.add(allDataFilter, material),uuid);
            DataSet leverData=leverDataOfMat;
            
            //① 获取与查询物料相同的特征
            Set<Long> featureIds = getFeatureTypeByMat(mids);
            if(!featureIds.isEmpty()) {
            	QFilter featureType =new QFilter("entry.featuretype","in",featureIds);
            	// 通过特征类型查询BOM
            	DataSet leverDataOfType=getLeverDate((QFilter[])ArrayUtils.add(allDataFilter, featureType),uuid);
            	leverData=leverDataOfMat.union(leverDataOfType);
            	leverDataOfType.close();
            	leverDataOfMat.close();
            }
            //叔子项按照表达式进行过滤
            leverData=BOMExpandConfigBusiness.backFilterByExpandConfig(
            		leverData,searchDate,Long.parseLong(insteadNum.getValue()+""),wbsId,expandConfigMap);
			
        	// An empty DataSet with the level's columns, onto which each batch of task results is
        	// unioned.
        	Algo algo = Algo.create(getClass().getName());
			//底层数据列表
        	DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
            DataSet childLeverData = childLeverBuild.build();
            
            //从参数配置中查询多线程的个数
            int threadCount = PdmParamSetHelper.getIntParamValue("bombacksearch-thread-count");
            try{
            	List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
            	if(childList.isEmpty()) {
            		// Returning here submits no task, so none of the current rows is added to
            		// lastDataSetList.
            		return builder;
            	}
            	//判断是否依据特征类型扩展
            	childList=featureTypeToMat(childList,mids);
            	// Loads batch configs for these candidates before any task of this level reads
            	// qtyEntrymap.
            	getQtyEntry(childList);

            	boolean isNewVsersionMode = isNewVersionMode();
            	// Groups candidates by child material, config code, auxiliary property and
            	// version, the key under which each current row's parent is looked up.
            	Map<String, List<Map<String, Object>>> childDataMap = buildMap(childList);
            	
            	tmpGLDataSet=globalDataSet.copy();
                while(tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    // 去环比较
                    if(isRepeatBom(tmpRow)) {
                    	throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomBackwardSearchBusiness_5", "mmc-pdm-business", new Object[0]));
                    }              
                    long entrymaterialId = tmpRow.getLong("materialId");
                    long entryConfigCode=tmpRow.getLong("pconfigCode");
                    //辅助属性
                    long entryauxproperty=tmpRow.getLong("auxproperty");
                    long entryversion=tmpRow.getLong("version");        
                    if(isNewVsersionMode) {
                    	// buildMap zeroes the child version in the same mode, so version drops out
                    	// of the match on both sides.
                    	entryversion = 0L;
                    }
					// Built from the row's parent material, parent config code, auxiliary property
					// and BOM version to match candidates' child fields: material 100, config 0,
					// aux 0, version 5 gives "100_0_0_5", or "100_0_0_0" in the new version mode.
					String keyString = buildKeyString(entrymaterialId, entryConfigCode, entryauxproperty, entryversion);
					List<Map<String, Object>> newChildList = childDataMap.get(keyString);
					// A row without matches still gets a task with an empty list, so the task
					// records it as a path top.
					if(newChildList == null) {
						newChildList =new ArrayList<>(16);
					}

                    FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new DateSetTask(
                    		newChildList, tmpRow,level,insteadNum,wbsId)); // a thread

                    taskList.add(ft);
                    exec.submit(ft); // 执行
                    
                    // 任务数达到线程数的整数倍时获取一次结果，余下的数据放到最后获取
                    if(taskList.size()%threadCount== 0) {
                    	DataSet childTmpData=getThreadResult(taskList,rowMeta,builder);
                    	// The batch is unioned onto this level's DataSet and both older DataSets
                    	// are closed; unionDataChild has already put the same rows into builder.
                    	DataSet childLeverDataTmp = childLeverData.union(childTmpData);
                    	// 每一次获取完结果之后删除当前的大数据列表数据
                    	taskList.clear();
                    	childTmpData.close();
                    	childLeverData.close();
                        childLeverData = childLeverDataTmp;
                    }
                }

			} catch (Exception e) {
				logger.info("查询失败："+e.getMessage());
				throw e;
			}finally {
				tmpGLDataSet.close();
				leverData.close();
			}
			//将余下的数据再取一次
        	DataSet childTmpData=getThreadResult(taskList,rowMeta,builder);
        	DataSet childLeverDataTmp = childLeverData.union(childTmpData);
        	// 每一次获取完结果之后删除当前的大数据列表数据
        	taskList.clear();
        	childTmpData.close();
        	childLeverData.close();
            childLeverData = childLeverDataTmp;
            
            // A level that produced no row ends the recursion.
            if(!childLeverData.hasNext()) {
            	return builder;
            }
    		DataSet nextleverData = childLeverData.copy();
    		if (childLeverData != null) {
    			childLeverData.close();
    		}
    		if (nextleverData != null && nextleverData.hasNext()) {
    			try {
    				DataSet nextLevelDataSet=nextleverData.copy();
    				// Overwritten at each level, so after recursion it holds the rows of the
    				// deepest level that produced anything; getLastLevelSet uses it for the
    				// summary.
    				lastDataSetMap.put("lastLevel2", nextLevelDataSet);
    				//使用下层不为空的数据集进行递归
    				builder=getEntryDataSet(allDataFilter, builder,nextLevelDataSet.copy(), exec,level,searchDate,insteadNum,bomVerId,wbsId);
    			} catch (Exception e) {
    				logger.info("查询失败："+e.getMessage());
    				throw e;
    			}finally {
    				nextleverData.close();
    			}
    		}
    		return builder;
    		
    	} catch (Exception e) {
    		logger.info("查询失败："+e.getMessage());
    		throw e;
		}finally {
			// Closes the DataSet this call received, on every path.
			globalDataSet.close();
		}
    }
    
    /**
     * Waits for the tasks in submission order, appends their rows to the overall builder and to a
     * per-batch builder, and returns the batch as a DataSet. A task that returned null, because
     * its row has no parent BOM, adds nothing; a failed task aborts the search with its exception.
     */
    private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList,RowMeta rowMeta,DataSetBuilder builder) throws Exception {
    	Algo algo = Algo.create(getClass().getName());
		//底层数据列表
    	DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
    	for (int i = 0; i < taskList.size(); i++) {
			FutureTask<List<Map<String, Object>>> futureTask = taskList.get(i);
			if(futureTask != null) {	
				List<Map<String, Object>> childList;
				try {
					childList = futureTask.get();//获取线程返回值
					if(childList != null) {//合并后的数据直接放到builder当中
	                	curbuilder =unionDataChild(childList,rowMeta,builder,curbuilder);	
	                }
				} catch (Exception e) {
					logger.error(e);
					throw e;
				}
				
			}
		}
    	DataSet childLeverData = curbuilder.build();

    	return childLeverData;
    }
    //取并集
    public  DataSetBuilder unionDataChild(List<Map<String, Object>> childList,RowMeta rowMeta,DataSetBuilder builder,DataSetBuilder curbuilder) {
		if(!childList.isEmpty()) {
			String[] names = rowMeta.getFieldNames();
			for (int i = 0;i<childList.size();i++) {		
				Map<String, Object> map =childList.get(i);
                Object[] objArray = new Object[names.length];
                for(int k=0;k<names.length;k++) {    	
                	String fiedName=names[k];      	
    				Object value = map.get(fiedName);
                    objArray[k] = value;
                }
                builder.append(objArray);
                curbuilder.append(objArray);
			}				
		}
		return curbuilder;
	}    
    

	/**
	 * For one current row, derives the rows one level up: each candidate entry whose child matches
	 * the row's parent is copied with usage, path fields and level taken from the row. WBS and
	 * replace number then choose among the copies. When there are no candidates it adds the row to
	 * lastDataSetList and returns null.
	 */
	private class DateSetTask implements Callable<List<Map<String, Object>>> {
		// 当前数据行
		private Row row = null; 
		private List<Map<String, Object>> childList = null;
		private int level = 0; 
		private QFilter insteadNum = null;
		private Long wbsId =0L;

		// 定义构造器，获取参数传递值
		public DateSetTask(List<Map<String, Object>> childList, Row row, int level,QFilter insteadNum,Long wbs) {
			this.childList = childList;
			this.row = row;
			this.level = level;
			this.insteadNum=insteadNum;
			this.wbsId = wbs;
		}

		@Override
		public List<Map<String, Object>> call() throws Exception {
			// level arrives already incremented and is raised again, so the first expansion labels
			// rows "--2", one dash pair per level above 1 followed by the number; the next gives
			// "----3".
			++level;
			String levelStr = "";
			StringBuilder str = new StringBuilder();
			for(int i=0;i<level -1;i++) {
				 str.append("--");
			}
			levelStr = str.append(level).toString();
			
			long bomId = row.getLong("materialId"); //物料ID
			long version = row.getLong("version");// BOM版本
			long auxproperty = row.getLong("auxproperty");//辅助属性
			long materialId = row.getLong("entrymaterialId");// 子项物料ID
			String entryversion = String.valueOf(row.get("entryversion")); //分录中版本用于展开
			String bomlevel=String.valueOf(row.get("bomlevel"));//上层层级信息
			// The quantity carried up the path, taken from the current row.
			BigDecimal count =row.getBigDecimal("commonused");	//上层用量
			
			String longnumber = row.getString("longnumber");
			String orderNo = row.getString("orderNo");
			String randomId=row.getString("randomId");
			long tmpver=row.getLong("tmpver");
			String isFixed=row.getString("isFixed");		
			long pconfigCode= row.getLong("pconfigCode");
			// 数据集中存放的是顶级BOM的所有下级数据，所以，每一次需要查找每一个bomId对应的下级数据
			List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
			// Replace numbers and WBS ids of all candidates drive the two selection passes after
			// the loop.
			Set<Long> replacenoSet = new HashSet<>(16);
			Set<Long> wbsIdSet = new HashSet<>(16);
			for (int i = 0; i < childList.size(); i++) {
				Map<String, Object> childMap = childList.get(i);
				long childMaterialId = (Long) childMap.get("entrymaterialId");//子项物料ID
                long childVer = (Long) childMap.get("entryversion");//子项存在版本
                long childAuxProperty = (Long) childMap.get("entryauxproperty");//子项辅助属性
                long childEntryConfigCode = (Long) childMap.get("entryConfigCode");// 子级配置编码
                //分录中的数量
                BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator");
                //分录中的用量
                BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator");
              //固定损耗
                BigDecimal childEntryQtyFixscrap = (BigDecimal) childMap.get("entryfixscrap");
                //损耗率
                BigDecimal childEntryQtyScraprate = (BigDecimal) childMap.get("entryscraprate");
                //下层是否可展
                String issolid=(String) childMap.get("issolid");
                
                String parentId = (String) childMap.get("id");//父级BOM ID
                String seq = (String) childMap.get("seq");//分录行号
                String childEntrySeq = (String) childMap.get("entrySeq");//分录行序号              
                String entryqtytype = (String)childMap.get("entryqtytype");
                String parentFixed="0";
                
                long entryId= (Long) childMap.get("entry_Id");
                // 复制数据，修改当前子项中相应的上层层级，上层用量，上层orderNO均改为当前行的值
                childMap=MMCUtils.mapCopy(childMap);
                
                BigDecimal parentCommonused = BigDecimal.ZERO;
                
                // 依据批量配置
                Map<String, Object> retQtyMap = null;  
                // Type C takes numerator, denominator, scrap and issolid from the batch config
                // matched against count; without a matched config it keeps its own fraction and
                // gets null scrap and issolid.
                if("C".equals(entryqtytype)) {
                	retQtyMap = getQtyEntryCommonused(entryId
                    		,count,childEntryQtyNumerator,childEntryQtyDenominator);
                	childEntryQtyNumerator=(BigDecimal) retQtyMap.get("entryNumerator");    
                    childEntryQtyDenominator=(BigDecimal) retQtyMap.get("entryDenominator"); 
                    childEntryQtyFixscrap=(BigDecimal) retQtyMap.get("entryfixscrap");
                    childEntryQtyScraprate=(BigDecimal) retQtyMap.get("entryscraprate");
                    issolid=(String) retQtyMap.get("issolid");
                    parentCommonused=(BigDecimal) retQtyMap.get("childCommonused");
                    childMap.put("entryqtynumerator", childEntryQtyNumerator);
                    childMap.put("entryqtydenominator", childEntryQtyDenominator);
                    childMap.put("entryfixscrap", childEntryQtyFixscrap);
                    childMap.put("entryscraprate", childEntryQtyScraprate);
                    childMap.put("issolid", issolid);
                }else if("B".equals(entryqtytype)) {
                	// Type B is a fixed quantity, numerator over denominator whatever count is,
                	// and marks the produced row fixed.
                	parentCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
                	parentFixed="1";
                }
                else {
                	// Other types scale count by the entry fraction: count 1.5, numerator 2,
                	// denominator 1 gives 3.
                	parentCommonused = MMCUtils.multiplyAndDivide(count, childEntryQtyNumerator, childEntryQtyDenominator);
                }
                
				UUID uuid = UUID.randomUUID();
				String randomId2 = uuid.toString().replace("-", "");
				// Paths extend the row's own: bomlevel "1" with entry sequence "3" becomes "1-3";
				// longnumber "500" with parent id "-700" becomes "500-700"; orderNo "5001" with
				// sequence "2" becomes "5001-7002".
				String parentBomlevel = bomlevel + "-" + childEntrySeq; // BOM层级（展开后的父级）
				String parentLongNumber = longnumber + parentId; //多级ID（展开后的父级）
				String parentOrderNo = orderNo + parentId + seq; //ORDERNO (展开后的父级+父级BOM ID+分录行号)    
				// The randomId chain records the descent, e.g. "a1" then "a1-b2".
				String childRandomId = randomId + "-" + randomId2;
				//子项数量：父级数量*分录数量/分母。

				// 当前行用量已固定时，沿用当前行的用量，不再按上层计算
                if("0".equals(isFixed)) {
                	childMap.put("commonused", parentCommonused);	
                }else {
                	childMap.put("commonused", count);	
                	parentFixed="1";
                }
                // pcommonused keeps the quantity of the row below.
                childMap.put("pcommonused", count);	
				childMap.put("bomlevel", parentBomlevel); //更新当前子项BOM层级
				childMap.put("level", levelStr);//更新当前子项层级
				childMap.put("longnumber", parentLongNumber); //更新当前子项多级ID
				childMap.put("orderNo",parentOrderNo); //更新当前子项orderNo		
				childMap.put("randomId", childRandomId);
				childMap.put("tmpver", tmpver);
				childMap.put("isFixed", parentFixed);
				//收集替代号与WBS
				
				replacenoSet.add((Long) childMap.get("replaceno"));
				wbsIdSet.add((Long) childMap.get("wbs"));
				
				retChildList.add(childMap);//  childMap代表一个子级的列表数据
				
			}
			// No candidate means no BOM uses this row's parent, so the row is a path top.
			if(retChildList.isEmpty()) {
            	lastDataSetList.add(row);
            	return null;	
			}else {
				//按WBS筛选
	            if(wbsIdSet.isEmpty()) {
	            	wbsIdSet.add(0L);
	            }
	            int wbsSetSize = wbsIdSet.size();
	            // If the only WBS among the candidates is the requested one, all are kept.
	            // Otherwise candidates with the requested WBS win, then those with WBS 0: wbsId 7
	            // with {7, 0} keeps the 7s, with {3, 0} keeps the 0s, with {3} keeps none.
	            if(wbsSetSize > 1 ||
	            		(wbsSetSize == 1 && !wbsIdSet.contains(wbsId))) {
	            	int size = retChildList.size();
	            	List<Map<String, Object>> tmpChildList1 = new ArrayList<>(size);
	            	List<Map<String, Object>> tmpChildList2 = new ArrayList<>(size);
	            	
	            	for(int i = 0 ; i < size ; i++) {
	            		Map<String, Object> childMap = retChildList.get(i);
	            		long childWBS =(Long) childMap.get("wbs");
	            		if(wbsId == childWBS) {
	            			tmpChildList1.add(childMap);
	            		}
	            		if(childWBS ==0) {
	            			tmpChildList2.add(childMap);
	            		}
	            	}
	            	if(!tmpChildList1.isEmpty()) {
	            		retChildList = Collections.synchronizedList(tmpChildList1); 
	            	}else {
	            		retChildList = Collections.synchronizedList(tmpChildList2); 
	            	}
	            	
	            }
	            
				if(replacenoSet.isEmpty()) {
					replacenoSet.add(0L);
				}
				
				//replacenoSet中多个替代：优先选取指定替代号的数据，否则选取不替代的数据
				int replacenoSetSize = replacenoSet.size();
				long replaceno = Long.parseLong(insteadNum.getValue()+"");
				// Same choice for replace numbers against the one set in getDataSet: chosen 0 with
				// candidates {0, 2} keeps the 0s; chosen 2 with {0, 2} keeps the 2s.
				if(replacenoSetSize > 1
						|| (replacenoSetSize == 1 && !replacenoSet.contains(replaceno))) {
	            	int size = retChildList.size();
	            	List<Map<String, Object>> tmpChildList1 = new ArrayList<>(size);
	            	List<Map<String, Object>> tmpChildList2 = new ArrayList<>(size);
	            	
	            	for(int i = 0 ; i < size ; i++) {
	            		Map<String, Object> childMap = retChildList.get(i);
	            		long childReplaceNo =(Long) childMap.get("replaceno");
	            		if(replaceno == childReplaceNo) {
	            			tmpChildList1.add(childMap);
	            		}
	            		if(childReplaceNo ==0) {
	            			tmpChildList2.add(childMap);
	            		}
	            	}
	            	if(!tmpChildList1.isEmpty()) {
	            		retChildList = Collections.synchronizedList(tmpChildList1); 
	            	}else {
	            		retChildList = Collections.synchronizedList(tmpChildList2); 
	            	}       	
	            }				
			}
			// A list emptied by the two selections is returned as is, so that row neither expands
			// further nor enters lastDataSetList.
			return retChildList;
		}
	}
	    //主要用于处理批量配置方案中，获取当前母项的批量配置，以及分录行用量（固定，批量，公式）
    public  Map<String, Object> getQtyEntryCommonused(long entryId,BigDecimal parentCommonused,BigDecimal entryNumerator,BigDecimal entryDenominator ) {
    	// This is for entries whose quantity type is batch ("C"). If no batch config was loaded
    	// for the entry, usage is the parent usage times the entry's fraction and the map has no
    	// scrap or issolid keys, so callers store null for those fields.
    	BigDecimal childCommonused=BigDecimal.ONE;
    	Map<String, Object> retMap=new HashMap<>(100);
    	// A missing list means getQtyEntry found no batch rows for this entry.
    	List<JSONObject> list = qtyEntrymap.get(entryId);
    	if(list == null) {
    		childCommonused=MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
    		retMap.put("childCommonused", childCommonused);
    		retMap.put("entryNumerator", entryNumerator);         
            retMap.put("entryDenominator", entryDenominator);  
            return retMap;
    	}
    	   
    	JSONObject bomQtyObj=null;
    	// 取第一个满足批量区间的配置，未考虑批量配置存在重复数据
    	for(int i=0;i<list.size();i++) {
    		JSONObject bomObj=list.get(i);
    		BigDecimal startqty= bomObj.getBigDecimal("qtyentrybatchstartqty");
    		BigDecimal endtqty= bomObj.getBigDecimal("qtyentrybatchendqty");
    		// The first config whose range holds the parent quantity wins, start inclusive and end
    		// exclusive: start 0, end 100 covers 0 and 50 but not 100.
    		if(startqty.compareTo(parentCommonused) <=0
    				&& endtqty.compareTo(parentCommonused)>0) {
    			bomQtyObj=bomObj;
    			break;
    		}
    	}
    	
    	//在批量配置中没有设置批量值，直接按照物料自己设置的值进行计算，批量数量，分子，分母不进行赋值，保持物料中的值
    	if(bomQtyObj ==null) {
    		childCommonused=MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
    		retMap.put("childCommonused",childCommonused);
    		retMap.put("entryNumerator", entryNumerator);         
            retMap.put("entryDenominator", entryDenominator);  
    		return retMap;
    	}
    	
    	BigDecimal qtyentryqtynumerator=bomQtyObj.getBigDecimal("qtyentryqtynumerator");
    	BigDecimal qtyentryqtydenominator=bomQtyObj.getBigDecimal("qtyentryqtydenominator");
    	BigDecimal qtyentryfixscrap=bomQtyObj.getBigDecimal("qtyentryfixscrap");
    	BigDecimal qtyentryscraprate=bomQtyObj.getBigDecimal("qtyentryscraprate");
    	//用量是否固定
    	boolean isstepfix=bomQtyObj.getBoolean("qtyentryisstepfix");
    	// 固定的时候直接使用配置的值计算用量
    	if(isstepfix) {
    		// Step-fixed configs ignore the parent quantity: numerator 10, denominator 2 gives 5
    		// for any parent quantity, with issolid "true".
    		childCommonused=MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);
			retMap.put("childCommonused", childCommonused);
    		retMap.put("entryNumerator", qtyentryqtynumerator);         
            retMap.put("entryDenominator", qtyentryqtydenominator);  
            retMap.put("entryfixscrap",qtyentryfixscrap);
            retMap.put("entryscraprate",qtyentryscraprate);
            retMap.put("issolid","true");
            return retMap;
    	}
    	// Otherwise the config fraction scales the parent quantity, e.g. parent 50 with 3/2 gives
    	// 75, with issolid "false".
    	childCommonused=MMCUtils.multiplyAndDivide(parentCommonused, qtyentryqtynumerator, qtyentryqtydenominator);
		retMap.put("childCommonused", childCommonused);
		retMap.put("entryNumerator", qtyentryqtynumerator);         
        retMap.put("entryDenominator", qtyentryqtydenominator);  
        retMap.put("entryfixscrap",qtyentryfixscrap);
        retMap.put("entryscraprate",qtyentryscraprate);
        retMap.put("issolid","false");
        return retMap;
    }
    
    //加载用量类型为批量的分录行的批量配置
    public  void getQtyEntry(List<Map<String, Object>> levelList) {
    	// Collects entry ids of quantity type C, reads their batch rows from t_pdm_mftbomqtyentry
    	// on the scm route and appends one JSON object per row to that entry's list in
    	// qtyEntrymap, in the order the query returns them. A null list, or one without type C
    	// entries, does nothing.
    	if(levelList == null) {
    		return ;
    	}
    	Set<Long> entryIdSet =new HashSet<>(100);
    	for(int i=0;i<levelList.size();i++) {
    		Map<String, Object> childMap=levelList.get(i);
    		String entryqtytype=String.valueOf(childMap.get("entryqtytype"));
    		// entry_Id is parsed from its text, so any numeric type in the map works.
    		long entryId=Long.parseLong(childMap.get("entry_Id").toString());
    		if("C".equals(entryqtytype)) {
    			entryIdSet.add(entryId);
    		}
    	}
        if(entryIdSet.isEmpty()) {
        	return ;
        }
    	// The set's text form becomes the SQL id list: [101, 205] turns into (101, 205).
    	String  entryIdSetStr = entryIdSet.toString();
    	entryIdSetStr = entryIdSetStr.replace('[', '(');
		entryIdSetStr = entryIdSetStr.replace(']', ')');
		StringBuilder sql=new StringBuilder("select fbatchstartqty as qtyentrybatchstartqty ");
		sql.append(",fbatchendqty as qtyentrybatchendqty"); 
		sql.append(",fisstepfix as qtyentryisstepfix"); 
		sql.append(",fqtynumerator as qtyentryqtynumerator");
		sql.append(",fqtydenominator as qtyentryqtydenominator");
		sql.append(",ffixscrap as qtyentryfixscrap");
		sql.append(",fscraprate as qtyentryscraprate");
		sql.append(",fentryid as entryId"); 
		sql.append(" from t_pdm_mftbomqtyentry "); 
		sql.append(" where fentryid in "); 
		sql.append(entryIdSetStr);
    	// The handler's return value is not used; rows reach qtyEntrymap as a side effect.
    	DB.query(new DBRoute("scm"),sql.toString(),	new ResultSetHandler<List<Long>>() {
	      	  @Override
	          public List<Long> handle(ResultSet rs) throws Exception {	
	          	while(rs.next()) {
	          		long entryId=rs.getLong("entryId");
	          		BigDecimal qtyentrybatchstartqty= rs.getBigDecimal("qtyentrybatchstartqty");
	          		BigDecimal qtyentrybatchendqty= rs.getBigDecimal("qtyentrybatchendqty");
	          		
	          		boolean qtyentryisstepfix= rs.getBoolean("qtyentryisstepfix");
	          		BigDecimal qtyentryqtynumerator= rs.getBigDecimal("qtyentryqtynumerator");
	          		BigDecimal qtyentryqtydenominator= rs.getBigDecimal("qtyentryqtydenominator");
	          		BigDecimal qtyentryfixscrap= rs.getBigDecimal("qtyentryfixscrap");
	          		BigDecimal qtyentryscraprate= rs.getBigDecimal("qtyentryscraprate");
	          		JSONObject json=new JSONObject();
	          		json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
	          		json.put("qtyentrybatchendqty", qtyentrybatchendqty);
	          		json.put("qtyentryisstepfix", qtyentryisstepfix);
	          		json.put("qtyentryqtynumerator", qtyentryqtynumerator);
	          		json.put("qtyentryqtydenominator", qtyentryqtydenominator);
	          		json.put("qtyentryfixscrap", qtyentryfixscrap);
	          		json.put("qtyentryscraprate", qtyentryscraprate);
	          		List<JSONObject> list = qtyEntrymap.get(entryId);
	          		if(list == null) {
	          			 list=new ArrayList<>();
	          		}	          		
	          		// One entry can have several batch ranges, so each row is appended to its
	          		// entry's list.
	          		list.add(json);
	          		qtyEntrymap.put(entryId, list);
	          		
	          	}
	          	rs.close();
	          	return null;
	          }
	      });
    }

    // 判断是否需要特征类型转换为物料
    public List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList,Set<Long> matIdSet) {
    	// Entries of entrytype B name a feature type instead of a material. Their feature types
    	// are looked up in pdm_proconfigscheme; each scheme material that is in matIdSet becomes a
    	// replacement, and createFeatureTypeEntry swaps each B entry for one copy per such
    	// material. With a null matIdSet no material is kept, so B entries are dropped.
    	if(dataMapList == null || dataMapList.isEmpty()) {
             return dataMapList;
         }
    	Set<Long> featureTypeSet = new HashSet<>(16);
    	int size = dataMapList.size();
    	for(int i =0 ;i<size;i++) {
    		Map<String, Object> dataMap = dataMapList.get(i);
    		String entryType=String.valueOf(dataMap.get("entrytype"));
    		if("B".equals(entryType)) {
    			Object featureTypeObj = dataMap.get("featuretype");
    			long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
        		featureTypeSet.add(featureTypeId);
    		}	
    	}
    	if(featureTypeSet.isEmpty()) {
    		return dataMapList;
    	}
    	// 按特征类型查询关联的物料
    	Set<Long> featureMatIdSet = new HashSet<>(16);
    	Map<Long,Set<Long>> map=new HashMap<>(4);
    	QFilter filter=new QFilter("featureinfo.featuretype", "in", featureTypeSet);
    	try (DataSet dataSet =QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin"
    			, "pdm_proconfigscheme", "materielnum,featureinfo.featuretype featureTypeId", new QFilter[] {filter}, null)
    			){
    		while(dataSet.hasNext()) {
        		Row row=dataSet.next();
        		long material=row.getLong("materielnum");
        		long featureTypeId=row.getLong("featureTypeId");
        		Set<Long> set = map.get(featureTypeId);
        		if(set == null) {
        			set=new HashSet<>(16);
        		}
        		// The feature type is recorded even when none of its materials qualifies, which
        		// later drops that B entry instead of keeping it.
        		if(matIdSet != null && matIdSet.contains(material)) {
        			set.add(material);
        		}       		
        		map.put(featureTypeId, set);
        		// Every scheme material is looked up for number and unit, including those not
        		// kept.
        		featureMatIdSet.add(material);
        	}
    	}
        Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(featureMatIdSet);		//查询物料编码、基本计量单位的信息。
        return createFeatureTypeEntry(dataMapList, map, retMatMap);	
    }
    
    /**
     * Maps material id to number and base unit for materials with status C and enable 1; other
     * materials stay absent, and loadFeatureType skips them.
     */
    private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
		if(matIdSet.isEmpty()) {
    		return new HashMap<>(1);
    	}

		Map<Long, Map<String, Object>> retMatMap= new HashMap<>(matIdSet.size());
		QFilter filter=new QFilter("id", "in", matIdSet);
		QFilter statusQFilter = new QFilter("status", "=","C");
		QFilter useQFilter = new QFilter("enable", "=","1");
    	try (
    		DataSet dataSet=QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin"
    				, "bd_material", "id,number,baseunit", new QFilter[] {filter.and(statusQFilter).and(useQFilter)}, null);	
    			){
    		while(dataSet.hasNext()) {
        		Row row=dataSet.next();
        		long matId=row.getLong("id");
        		String matNum=row.getString("number");
        		long baseUnit=row.getLong("baseunit");
        		Map<String, Object> matMap = new HashMap<>(16);
        		matMap.put("number", matNum);
        		matMap.put("baseunit", baseUnit);
        		retMatMap.put(matId, matMap);
        	}
		}
    	return retMatMap;
   }
    
    /**
     * Non-B entries pass through; a B entry is dropped when its feature type is 0 or has no
     * scheme, and otherwise replaced by the copies loadFeatureType adds, which may be none.
     */
    private List<Map<String, Object>> createFeatureTypeEntry(List<Map<String, Object>> dataMapList,Map<Long,Set<Long>> map,
    		Map<Long, Map<String, Object>> matMap) {
    	List<Map<String, Object>> retLiist  =Collections.synchronizedList(new ArrayList<>(100));
    	
    	if(dataMapList == null || map == null) {
    		return dataMapList;
    	}
    	for(int i=0 ; i< dataMapList.size() ;i++) {
    		Map<String, Object> dataMap = dataMapList.get(i);
    		String entryType=String.valueOf(dataMap.get("entrytype"));
    		Object featureTypeObj = dataMap.get("featuretype");
    		if(!"B".equals(entryType)) {
    			retLiist.add(dataMap);
    		}else {
    			long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
    			if(featureTypeId == 0L && "B".equals(entryType)) {
    				//当物料类型是按特征时，特征属性值设为0时，忽略该子项。
    			}else {
    				// 设置特征类型的物料编码，名称
    				Set<Long> matSet=map.get(featureTypeId);
    				if(matSet != null) {
    					loadFeatureType(retLiist,matSet,dataMap,matMap);
    				}
    			}
    		}			
    	}
    	return retLiist;
    }
    
    /**
     * Reserves one new pdm_mftbom.entry id per material up front and consumes one only for each
     * material actually added. Each copy gets the material as child, its base unit, the new id as
     * entry_Id, and the orderNo part built from bomId and sequence swapped for the new id: orderNo
     * "5001" for bomId 500 and seq "1" becomes "90001" with new id 9000.
     */
    private void loadFeatureType(List<Map<String, Object>> retLiist,Set<Long> matSet,Map<String, Object> dataMap,
    		Map<Long, Map<String, Object>> matMap) {
		ORM orm = ORM.create();
		long[] newEntryIds = orm.genLongIds("pdm_mftbom.entry", matSet.size());
		int i=0;
		for(long entryMatId:matSet) {
			Map<String, Object> matObj = matMap.get(entryMatId);
			if(matObj == null) {
				continue;
			}
			Object baseUnit=matObj.get("baseunit");
			Map<String, Object> newMap = MMCUtils.mapCopy(dataMap);
			if(newMap == null || newMap.isEmpty()) {
				continue;
			}
			long newEntryId = newEntryIds[i++];
		    newMap.put("entrymaterialId",entryMatId);    
		    newMap.put("entrymaterialname", entryMatId);
		    String orderNo = String.valueOf(newMap.get("orderNo").toString()); 
		    String entryId = String.valueOf(newMap.get("bomId").toString());
		    String seq = String.valueOf(newMap.get("seq").toString());
		    //父级原ID
		    String olderOrderNo = entryId+seq;
		    String newOrderNo = newEntryId+seq; 
		    orderNo = orderNo.replace(olderOrderNo, newOrderNo); 
		    newMap.put("orderNo", orderNo);
		    newMap.put("entry_Id", newEntryId);
		    newMap.put("unit", baseUnit);
		    retLiist.add(newMap);		
		}
    }
    
    //判断是否出现死循环
    public boolean isRepeatBom(Row row) {
        // A cycle is assumed when the text of the row's id occurs twice in its longnumber path,
        // first index before last. It then throws KDBizException naming the material of
        // entrymaterialId, or an empty name if that material is not found; the catch logs and
        // rethrows it. Otherwise it returns false.
        boolean retFlag=false;
        
        String longnumber = row.getString("longnumber");
        
        long parentId = row.getLong("id");
        String lastEntryId = String.valueOf(parentId);
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
        int firstEntryIdex = longnumber.indexOf(lastEntryId);
        if(firstEntryIdex < lastEntryIndex) {
            QFilter filter = new QFilter("id","=",row.getLong("entrymaterialId"));

            try (
            		DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin", 
                            "bd_material", "id,number",
                            new QFilter[] { filter }, null)     
            		){
                if(materialMtfDataSet.hasNext()) {
                    Row tmpRow = materialMtfDataSet.next();
                    String number = tmpRow.getString("number");//物料编码值
                    throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", 
                            "BomBackwardSearchBusiness_4", "mmc-pdm-business", new Object[0]), number));
                }
                throw new KDBizException(String.format(
                        ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomBackwardSearchBusiness_4", "mmc-pdm-business", new Object[0]), ""));

            }catch(Exception e) {

                logger.info("数据出现死循环或者查询报错", e);
                throw e;
            }
           
        }
        return retFlag;
    }

	/**
	 * 通过物料获取物料关联的特征类型
	 * 
	 * @param matIdSet
	 * @return
	 */
	public Set<Long> getFeatureTypeByMat(Set<Long> matIdSet) {
		// Feature types configured for any of the given materials in pdm_proconfigscheme, skipping
		// feature type 0.
		Set<Long> featureTypeSet = new HashSet<>(16);
		QFilter matFilter = new QFilter("materielnum", "in", matIdSet);
		DataSet  dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme",
				"id,featureinfo.id as entryid,featureinfo.featuretype as featuretype", new QFilter[] { matFilter },
				null);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			long featuretype = row.getLong("featuretype");
			if (featuretype == 0) {
				continue;
			}
			featureTypeSet.add(featuretype);
		}
		return featureTypeSet;
	}

    /**
     * Returns the material ids of configuration schemes that include the given feature type, the
     * reverse direction of the overload above.
     */
    public Set<Long> getFeatureTypeByMat(long featureTypeId){
    	Set<Long> matIdSet = new HashSet<>(64);
    	QFilter typeFilter = new QFilter("featureinfo.featuretype", "=", featureTypeId);
    	DataSet  dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pdm_proconfigscheme",
				"id,materielnum", new QFilter[] { typeFilter }, null);
    	while(dataSet.hasNext()) {
    		Row row = dataSet.next();
    		long matId = row.getLong("materielnum");
    		matIdSet.add(matId);
    	}
    	return matIdSet;
    }
    /**
     * Builds the select list for every entry query and seeds first-level path values: bomlevel is
     * the entry sequence, level '1', longnumber the BOM id, orderNo the BOM id followed by the
     * sequence, commonused demandCount times the entry fraction and pcommonused demandCount at
     * scale 20. The id column is the BOM id prefixed with "-", which DateSetTask appends to the
     * paths.
     */
    public String getSelectItems(String bomLevel){
        StringBuilder sb = new StringBuilder();
        sb.append(" concat('',entry.seq) entrySeq");//分录行的序号
        sb.append(",concat('-',id) id");//父级id
        sb.append(",id as bomId ");
        sb.append(",number ");
        sb.append(",version version");
        sb.append(",type");
        sb.append(",auxproperty auxproperty ");//辅助属性
        //物料替代信息
        sb.append(",replaceno ");//替换组
        sb.append(",wbs ");
        sb.append(",concat('-',entry.id) entryId");//分录id
        sb.append(",entry.id entry_Id");//分录id 非展开状态下
        sb.append(",material materialInfo");
        sb.append(",materialid materialId");//物料id
        sb.append(",materialid materialname");
        sb.append(",material.materialattr materialattr");//物料属性
        sb.append(",configuredcode pconfigCode ");// 父级配置编码
        sb.append(",entry.entrytype entrytype");
        sb.append(",entry.featuretype featuretype");
        sb.append(",entry.featuretype featuretypename");//特征类型名称
        sb.append(",entry.entrymaterial entrymaterialInfo");
        sb.append(",entry.entrymaterialid entrymaterialId");//子项物料id
        sb.append(",entry.entrymaterialid entrymaterialname");
        sb.append(",entry.entrymaterialattr entrymaterialattr");//子项属性
        sb.append(",entry.entryconfiguredcode entryConfigCode");// 子级配置编码
        sb.append(",entry.entryunit unit");
        sb.append(",entry.entryversion entryversion");//子项版本
        sb.append(",entry.entryqtynumerator entryqtynumerator");//子项计算公式 分子
        sb.append(",entry.entryqtydenominator entryqtydenominator");//子项计算公式 分母
		sb.append(",entry.entryfixscrap entryfixscrap");// 子项固定损耗
		sb.append(",entry.entryscraprate entryscraprate");//子项损耗率
		sb.append(",entry.entryqtytype entryqtytype");//用量类型
		sb.append(",\"false\" as issolid");//是否可继续展开
		sb.append(",entry.entryauxproperty entryauxproperty");//子项辅助属性
		sb.append(",entry.entryvaliddate entryvaliddate");
        sb.append(",entry.entryinvaliddate entryinvaliddate");
        sb.append(',');
        sb.append(demandCount);
        // demandCount is written into the expression as text: 2 gives
        // "2*entry.entryqtynumerator/entry.entryqtydenominator".
        sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");//用量
        sb.append(',');
        sb.append(demandCount.setScale(20));
        sb.append(" pcommonused");//父级用量初始值
        sb.append(",concat('',entry.seq) bomlevel");//BOM层级ID
        sb.append(",'1' level");
        sb.append(",concat('',id) longnumber");//多级ID
        sb.append(",concat(concat('',id),entry.seq) orderNo");//orderNo
        sb.append(",concat('',entry.seq) seq");
        sb.append(",entry.entryisreplace as entryisreplace");
        sb.append(",entry.entryreplaceplan as entryreplaceplan");//新换件计划
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm");//是否换型计划
        sb.append(",entry.entryreplacegroup as entryreplacegroup");//替代组
        sb.append(",entry.reppriority as reppriority");//替代优先级
        return sb.toString();
    }

    /**
     * Group-by columns for summary view C; commonused is summed over rows equal in all of them.
     */
    public String getShowTogeterItems(){
        StringBuilder sb = new StringBuilder();
        sb.append("materialId");
        sb.append(",materialname");
        sb.append(",featuretype");
        sb.append(",materialattr");
        sb.append(",version");
        sb.append(",auxproperty");
        sb.append(",entryqtytype");
        sb.append(",entryauxproperty");
        sb.append(",tmpver");
        sb.append(",wbs");
     return  sb.toString();
    }
    
    /**
     * Unchecked signal for excessive depth; getDataSet turns it into a dead-cycle business error.
     */
    private static class MoreLevleException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MoreLevleException(String msg) {
            super(msg);
        }
    }
    
    /**
     * Returns ids of bd_materialmftinfo records whose masterid is the given material's id; a null
     * material gives an empty list.
     */
    public List<Object> getMaterialInfo(DynamicObject material) {
       List<Object> ids = new ArrayList<>();
       if(material == null) {
    	   return ids;
       }
       long matetialId = material.getLong("id");
       QFilter matetial = new QFilter("masterid", "=", matetialId);
       DynamicObjectCollection materialInfoCol = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[] {matetial});
       for(DynamicObject materialInfo : materialInfoCol) {
           ids.add(materialInfo.get("id"));
       }
       return ids;
   }
    
    /**
     * Builds the summary input: the rows stored under lastLevel2 plus the rows recorded in
     * lastDataSetList, or a copy of globalDataSet when both are absent or empty. It relies on the
     * expansion having already run on this instance.
     */
    public DataSet getLastLevelSet(DataSet globalDataSet) {
    	DataSet lastLevelDataSet=lastDataSetMap.get("lastLevel2");
    	Algo algo = Algo.create(getClass().getName());
    	DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
    	for(int i=0;i<lastDataSetList.size();i++) {
			Row row=lastDataSetList.get(i);
			// Rows recorded by tasks are appended with globalDataSet's columns.
			builder.append(row);
		}
    	DataSet lastLevelSet=builder.build(); 
    	if(lastLevelDataSet==null) {
    		lastLevelDataSet=lastLevelSet;
    	}else {
    		if(lastLevelSet!=null) {
    			lastLevelDataSet=lastLevelDataSet.union(lastLevelSet);    			
    		}
    	}
    	if(lastLevelDataSet==null || lastLevelDataSet.isEmpty()) {
				lastLevelDataSet=globalDataSet.copy();			
		}
    	DataSet tmpDataSet=lastLevelDataSet.copy();
    	while(tmpDataSet.hasNext()) {
    		Row row= tmpDataSet.next();
    		long materialId = row.getLong("materialId");
    		long version=row.getLong("version");
    		// Material id and version are joined without a separator: material 100, version 7
    		// gives "1007".
    		String lastLevelId=Long.toString(materialId)+Long.toString(version);
    		lastLevelIds.add(lastLevelId);	
    	}
    	return lastLevelDataSet;
    }
    
    /**
     * Returns the field itself, filled only once getLastLevelSet has run.
     */
    public Set<String> getLastIds(){
    	return lastLevelIds;
    }
    //判断是否是新模式按照物料展开模式
    private boolean isNewVersionMode() {
    	// Version-free matching applies only when an expansion config is loaded and its version
    	// setting is "B".
    	if(expandConfigMap != null) {
			String verConfig = BOMExpandConfigBusiness.getExpandVerConfig(expandConfigMap);
			return "B".equals(verConfig);
		}
		return false;
    }
    
    /**
     * Groups candidate entries by child material, child config code, child auxiliary property and
     * child version (zeroed in the new version mode), keeping list order within each group.
     */
    private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList) {
    	int size= childList.size();
    	Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(64);
        boolean isNewVsersionMode = isNewVersionMode();
        for(int i = 0 ; i < size ; i++) {
        	Map<String, Object> childMap = childList.get(i);

			long childMaterialId = (Long) childMap.get("entrymaterialId");// 子项物料ID
			long childConfigCode = (Long) childMap.get("entryConfigCode");// 子级配置编码
	        long auxproperty = (Long) childMap.get("entryauxproperty");//子项辅助属性
            long versionid = (Long) childMap.get("entryversion");
			if (isNewVsersionMode) {
				versionid = 0L;
			}
			
			String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty, versionid);
			List<Map<String, Object>> list = dataMap.get(keyString);
			if(list == null) {
				list = new ArrayList<>(16);
			}
			list.add(childMap);
			dataMap.put(keyString, list);
        }
        return dataMap;
    }
    
    /**
     * Joins the four values with underscores; a null value appears as "null".
     */
    private String buildKeyString(Long childMaterialId,Long childConfigCode,Long auxproperty,Long childVersionId) {
         return childMaterialId +"_" +  childConfigCode+"_" + auxproperty+"_"+childVersionId;
    }
}
