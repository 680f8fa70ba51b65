/*
 * Expands manufacturing BOMs top-down from a target material. Root BOM rows are queried, narrowed
 * by the expand configuration's priority rules and version, and given usage quantities.
 * getEntryDataSet then walks one layer per recursive call, running a DateSetTask per parent row on
 * a thread pool to find, size and filter that parent's child BOM rows. Every child row is appended
 * to one shared DataSetBuilder, and parents that yield no children are recorded as leaves; the
 * show type then decides whether the result is the whole tree, a per-material sum, or only the
 * leaves. Instance fields such as the quantity-configuration cache, the leaf lists, the target
 * material id and the first-call flag fill up during a query, so one instance serves one
 * getDataSet run.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.proconfig.proconfiglist.WorkStationSplitBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * 正查查询业务
 *
 */
public class BomForwardSearchBusiness {
    private static final Log logger = LogFactory.getLog(BomForwardSearchBusiness.class);
    /**
     * Holds, under the single key lastLevel2, a copy of the deepest child layer that
     * getEntryDataSet recursed into; getLastLevelSet reads it and unions it with the leaf rows in
     * lastDataSetList.
     */
    private Map<String, DataSet> lastDataSetMap = Collections.synchronizedMap(new Hashtable<>());//展开到非分录父节点的最底层，Map 一次查询只会有一个
    /**
     * Parent rows whose DateSetTask returned no children (no matching BOM, version not enabled, or
     * every candidate filtered out); tasks append to it from pool threads at the same time, so the
     * list is synchronized, and getLastLevelSet turns it into the leaf layer.
     */
    private List<Row> lastDataSetList = Collections.synchronizedList(new ArrayList<>()); //展开到非分录父节点的最底层，一次查询多次递归 List存储多个DataSet
    /**
     * Filled by getQtyEntry at each level and read by getQtyEntryCommonused inside pool tasks;
     * each value lists the batch-range rows of one entry in query order.
     */
    private Map<Long, List<JSONObject>> qtyEntrymap = Collections.synchronizedMap(new Hashtable<>());// 用量配置搜索条件：key为分录id，value为该分录的用量配置列表

    /**
     * Filled by getLastLevelSet with material id, entry version and auxiliary property joined
     * without separators, for example 12, 3 and 4 giving "1234"; read through getLastIds after a B
     * query with isshowlast.
     */
    private Set<String> lastLevelIds = new HashSet<String>();
    /**
     * Compared as a string: only "true" makes getDataSet keep root rows whose randomId column
     * equals 'leaf'; any other value, including null, keeps all root rows.
     */
    private String isLeaf = "false";
    /**
     * True until getEntryDataSet first runs; getSelectItems reads it, so the root query built in
     * getDataSet gets bomlevel "1.<seq>" and child-layer queries get "<seq>", which DateSetTask
     * then replaces.
     */
    private boolean isFisrt = true;
    /**
     * Written into the select list as a literal, so the SQL usage column is demandCount times
     * numerator over denominator; it is also the parent quantity for first-level quantity
     * configurations and the divisor in workCenterEntryFilter.
     */
    private BigDecimal demandCount = BigDecimal.ONE;//需求数量
    /**
     * When true, getDataSet keeps expanding in show types D and E even if no root entry is a
     * jump-level entry.
     */
    private boolean issuperbom = false;
    //控制拆件BOM是否可以被根节点筛选，true为可以被
    private boolean purExpand = true;
    //控制待展开节点不为末级且展开配置了跳层时是否需要继续展开，false为不展开
    private boolean jumplevelExpand = true;
    // 记录查询的用途
    private String purpose = "A";
    /**
     * Set only by the work-station constructor, which forces it false when either the work-center
     * set or the work-station map is null or empty.
     */
    private boolean isWorkStationSplit = false;    // 是否进行工序拆分，没传参数不进行拆分
    /**
     * Work centers a split child must belong to; together with workStationMap it drives
     * workCenterEntryFilter and the new-mode splitWorkStation call, and isWorkStationFilter is
     * false when either is null or empty.
     */
    private Set<Long> workCerterSet = new HashSet<>();   // 工作中心key
    // 存储组织工序信息 key-工作中心 value-工序
    private Map<Long, Set<Long>> workStationMap = new HashMap<>();
    /**
     * Column aliases shared by the t_fmm_bomworkstation query in getWorkEntryInfo and the map keys
     * that workCenterEntryFilter reads back.
     */
    private static final String FWORKCENTER = "fworkcenter";
    private static final String FWORKSTATION = "fworkstation";
    private static final String FWORKENTRYQTY = "fworkentryqty";
    private static final String FENTRYID = "fentryid";
    /**
     * Target material id copied from the materialid filter by getPrInfo and written into every
     * select as the literal proMatId column; it stays -1 when no such filter exists.
     */
    private Long proMatId = -1L;  // 目标必须明确
    //展开层级，默认为30
    private int levelCount = 30;
    // 存储展开优先级规则
    private Map<String, TreeMap<Integer, Object>> expandConfigMap;
    /**
     * Database route used by the raw SQL in getQtyEntry and getWorkEntryInfo.
     */
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    /**
     * Sets only the leaf flag, demand count and super-BOM flag; no expand configuration is loaded,
     * so expandConfigMap stays null.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
    }

    /**
     * Work-station variant: the split flag is turned off unless both the work-center set and the
     * work-station map have entries, and the default expand configuration id is loaded.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount, Set<Long> workCerterSet,
                                    boolean isWorkStationSplit, Map<Long, Set<Long>> workStationMap) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.isWorkStationSplit = isWorkStationSplit;
        this.workCerterSet = workCerterSet;
        this.workStationMap = workStationMap;
        if (this.workCerterSet == null || this.workCerterSet.isEmpty()
                || this.workStationMap == null || this.workStationMap.isEmpty()) {
            this.isWorkStationSplit = false;
        }
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(BOMExpandConfigBusiness.DEF_EXPANDCONFIGID);
    }

    /**
     * A null configuration object is passed on as id -1 to getBomExpandConfig.
     */
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom, DynamicObject bomExpandConfig) {
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    // 加入正查拆件的控制
    @Deprecated
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom, DynamicObject bomExpandConfig, boolean purexpand) {
        // purexpand false stops entries with material attribute 10040 from expanding at any level.
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    // 加入正查拆件的控制
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom, DynamicObject bomExpandConfig,
                                    boolean purexpand, String purpose) {
        // purpose picks the BOM type priority that firstLevelPriorityFilterByType applies to the
        // root rows; child layers derive their own purpose from each parent entry.
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    // 加入正查拆件的控制
    // 增加查询层级控制
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom, DynamicObject bomExpandConfig,
                                    boolean purexpand, String purpose, int levelCount) {
        // levelCount caps normal expansion depth; getEntryDataSet combines it with
        // jumplevelExpand.
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.levelCount = levelCount;
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    // 加入正查拆件的控制
    // 增加查询层级控制,未展开到分录节点的最后一级
    public BomForwardSearchBusiness(String isLeaf, BigDecimal demandCount,
                                    boolean issuperbom, DynamicObject bomExpandConfig,
                                    boolean purexpand, String purpose, int levelCount, boolean jumpLevelExpand) {
        // jumpLevelExpand decides whether, at or past levelCount, jump-level entries still expand
        // (true) or the recursion returns at once (false).
        this.demandCount = demandCount;
        this.isLeaf = isLeaf;
        this.issuperbom = issuperbom;
        this.purExpand = purexpand;
        this.purpose = purpose;
        this.levelCount = levelCount;
        this.jumplevelExpand = jumpLevelExpand;
        // 初始化展开优先级规则
        // 通过配置key获取此展开规则的列表
        expandConfigMap = BOMExpandConfigBusiness.getBomExpandConfig(bomExpandConfig == null ? -1L : bomExpandConfig.getLong("id"));
    }

    /**
     * 查询BOM只展开一层
     *
     * @param filter
     * @param demandCount
     * @return
     */
    public List<Map<String, Object>> getOneLevelSearch(QFilter[] filter, BigDecimal demandCount) {
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(100);
        // Runs a single query with no recursion; the usage columns are computed in SQL from the
        // demandCount field set by the constructor.
        String selectItems = getSelectItems("1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin", "pdm_mftbom", selectItems, filter, null);
        // sortseq is the entry sequence left-padded to seven digits, so string order matches
        // numeric order, for example 5 as "0000005" sorting before 12 as "0000012".
        DataSet ordSet = dataSet.orderBy(new String[]{"sortseq"});
        try {
            retList = MMCUtils.parseToList(ordSet);
        } catch (Exception e) {
            // Any parse failure is wrapped in a business exception with the localized query-error
            // message; the finally block closes both datasets either way.
            throw new KDBizException(e, new ErrorCode("bomSearchException", ResManager.loadKDString("查询BOM异常。", "BomForwardSearchBusiness_0", "mmc-pdm-business", new Object[0])), new Object[0]);
        } finally {
            dataSet.close();
            ordSet.close();
        }
        return retList;
    }

    /**
     * 默认情况下建议使用此方法。 输出一级数据的正查查询结果，展开整个分录。
     *
     * @param allDataFilter  查询BOM单据的条件
     * @param globalDataFilter 根据目标条件查询出来的目标BOM集合条件，用以获取最底层children时使用
     * @param showType         展开分录方式
     * @param isshowlast       是否展开到非分录父节点的底层，是则展开，否则不展开
     * @param searchDate       搜索日期
     * @param insteadObj       替换方案
     * @param rondomId    随机码
     * @param verConfig   版本配置
     * @param bomVerId
     * @param wbsId
     * @return
     */
    public List<Map<String, Object>> getBomLevelSearch(QFilter[] allDataFilter,
                                                       QFilter[] globalDataFilter,
                                                       String showType,
                                                       boolean isshowlast,
                                                       Date searchDate,
                                                       DynamicObject insteadObj,
                                                       String rondomId,
                                                       String verConfig,
                                                       long bomVerId,
                                                       long wbsId) {

        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(100);
        DataSet dataSet = null;
        try {
            // Runs the full expansion as a top-material query; the returned dataset is parsed to
            // maps and then closed in the finally block, also when the D branch returns early.
            dataSet = this.getDataSet(
                    allDataFilter,
                    globalDataFilter,
                    showType,
                    isshowlast,
                    searchDate,
                    insteadObj,
                    rondomId,
                    verConfig,
                    bomVerId,
                    wbsId,
                    true
            );
            retList = MMCUtils.parseToList(dataSet);
            // D-展开分录：过滤掉跳层的父节点
            if ("D".equals(showType)) {
                // 子节点数量变化
                int isize = retList.size();
                List<Map<String, Object>> retList2 = new ArrayList<Map<String, Object>>(isize);
                for (int i = 0; i < isize; i++) {
                    Map<String, Object> aMap = retList.get(i);
                    // 只有跳层标识才是父节点
                    if (!(boolean) aMap.get("entryisjumplevel")) {
                        retList2.add(aMap);
                    }
                }
                return retList2;
            }
        } catch (Exception e) {
            // Both the expansion and the parse failures end up here as one business exception with
            // the conversion-failure message.
            throw new KDBizException(e, new ErrorCode("bomSearchException", ResManager.loadKDString("DataSet转换List失败。", "BomForwardSearchBusiness_1", "mmc-pdm-business", new Object[0])), new Object[0]);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return retList;
    }

    public List<Map<String, Object>> getSumLevelSeach(QFilter[] filter, BigDecimal demandCount) {
        List<Map<String, Object>> retList = new ArrayList<>(100);

        return retList;

    }

    public DataSet getLeverDate(QFilter[] allDataFilter) {
        String formNum = "pdm_mftbom";
        ORM orm = ORM.create();
        // Each call draws a new id from the pdm_mftbom id sequence and prefixes it to the BOM
        // version as randomId; root rows get that value replaced in firstLevelCommonUsed and child
        // rows in setRandomId, while tmpver keeps the header version.
        long randomId = orm.genLongId(formNum);//获取主键id作为随机码
        String selectItems = getSelectItems("1");
        selectItems += ",concat('" + randomId + "',version) randomId,version tmpver";

        // The caller owns the returned ordered dataset and must close it.
        return QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",
                formNum,
                selectItems,
                allDataFilter,
                null).orderBy(new String[]{"sortseq"});
    }

    public Set<String> getLastIds() {
        // Filled only after getDataSet has run show type B with isshowlast, because
        // getLastLevelSet is the only place that adds to it.
        return this.lastLevelIds;
    }

    private void getPrInfo(QFilter[] globalDataFilter) {
        // Scans the filters in order and takes the first whose property is materialid, ignoring
        // case; its value is parsed as a long, and this must happen before getSelectItems builds
        // any select.
        int size = globalDataFilter.length;
        for (int i = 0; i < size; i++) {
            QFilter filter = globalDataFilter[i];
            String field = filter.getProperty();
            if ("materialid".equalsIgnoreCase(field)) {
                proMatId = Long.parseLong(filter.getValue().toString());
                break;
            }
        }

    }

    private Long getWbsId(QFilter[] globalDataFilter) {
        // Returns the first wbs filter value as a long, or 0 when there is none; 0 means no WBS
        // was chosen.
        int size = globalDataFilter.length;
        for (int i = 0; i < size; i++) {
            QFilter filter = globalDataFilter[i];
            String field = filter.getProperty();
            if ("wbs".equalsIgnoreCase(field)) {
                return Long.parseLong(filter.getValue().toString());
            }
        }
        return 0L;
    }

    public DataSet getDataSet(QFilter[] allDataFilter, QFilter[] globalDataFilter,
                              String showType, boolean isshowlast, Date searchDate, DynamicObject insteadObj, String rondomId, String verConfig, long bomVerId) throws Exception {
        // Derives the WBS from the target filters and treats the call as a top-material expansion.
        return this.getDataSet(allDataFilter, globalDataFilter, showType, isshowlast, searchDate, insteadObj, rondomId, verConfig,
                bomVerId, getWbsId(globalDataFilter), true);
    }

    /**
     * @param allDataFilter    用于根据条件查询BOM（如基本信息的过滤条件：取消的单据除外等）
     * @param globalDataFilter 用于根据查询目标找到目标对应BOM数据集合，以后面根据目标集合找到目标的叶子节点使用。
     * @param showType         展开分录方式：A-所有分录 B-递归展开 C-分层展开 D-展开分录 E-展开所有物料
     * @param isshowlast       是否显示末级
     * @param searchDate       搜索日期
     * @param insteadObj       替换方案
     * @param randomId         父节点随机码
     * @return
     */
    public DataSet getDataSet(QFilter[] allDataFilter,
                              QFilter[] globalDataFilter,
                              String showType,
                              boolean isshowlast,
                              Date searchDate,
                              DynamicObject insteadObj,
                              String randomId,
                              String verConfig,
                              long bomVerId,
                              Long wbsId,
                              boolean isTopMaterial)
            throws Exception {
        // Has to run first: getLeverDate below builds its select through getSelectItems, which
        // writes proMatId into every row.
        getPrInfo(globalDataFilter);
        DataSet retDataSet = null;
        // Only the replacement scheme id carried in this filter is used later, read by DateSetTask
        // as the preferred replacement number; it is 0 when no scheme is given.
        QFilter insteadNum = new QFilter("replaceno", "=", insteadObj == null ? 0 : insteadObj.get("id"));//销售订单BOM的替换方案编号
        // Roots are the BOMs matched by the target filters; the four extra null columns give them
        // the same row layout as child rows, which carry work-center split data and the material
        // path.
        DataSet globalTmpSetTmp = this.getLeverDate(globalDataFilter);
        DataSet globalTmpSet = globalTmpSetTmp.addNullField(new String[]{"workcenter", "workstation", "workentryqty", "longmaterialids"});
        globalTmpSetTmp.close();
        DataSet globalDataSet = null;
        try {
            if ("true".equals(isLeaf)) {
                globalDataSet = globalTmpSet.filter(" randomId = 'leaf' ");
            } else {
                // A copy is taken so globalTmpSet can be closed in the finally block on either
                // branch.
                globalDataSet = globalTmpSet.copy();
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        } finally {
            globalTmpSet.close();
        }

        /*
         * 先根据用量获得一级数据 globalDateSet 然后用globalDateSet递归获得整体BOM
         */

        List<Map<String, Object>> firstLevelList = MMCUtils.parseToList(globalDataSet);
        // 后续递归子层级时使用
        String repConfig = BOMExpandConfigBusiness.getExpandReplaceConfig(expandConfigMap);
        // 根据展开配置分录生效方案挑选BOM
        if (this.expandConfigMap != null) {
            // A WBS and a replacement number chosen by the caller are applied first; the flags
            // stop the same filters from running a second time with default values later in this
            // block.
            boolean isFilterByWbs = false;
            boolean isFilterByReplace = false;
            long replaceNo = insteadObj == null ? 0L : insteadObj.getLong("id");
            // wbs和替换方案优先使用前端选择
            if (wbsId != null && !wbsId.equals(0L)) {
                // 根据分录WBS优先级挑选
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList, this.expandConfigMap, wbsId, "");
                isFilterByWbs = true;
            }
            if (replaceNo != 0L) {
                // 根据分录替换方案编号优先级挑选
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList, this.expandConfigMap, replaceNo, "");
                isFilterByReplace = true;
            }
            // 根据分录BOM类型优先级挑选BOM
            firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByType(firstLevelList, this.expandConfigMap, this.purpose, "");
            if (!isFilterByWbs) {
                // 根据分录WBS优先级挑选
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(firstLevelList, this.expandConfigMap, wbsId, "");
            }
            // 如果版本选最高版本，那么需要取最高版本，否则过滤失效版本
            if ("B".equals(verConfig) && bomVerId == 0L) {
                long verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(firstLevelList, searchDate, "");
                if (verId != 0L && !BOMVersionFilterBusiness.isVerEnable(verId, searchDate, "")) {
                    verId = -1L;
                }
                firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, verId, searchDate, "");
            } else {
                // Otherwise an explicitly chosen version is checked the same way; 0 means no
                // version was chosen.
                if (bomVerId != 0L && !BOMVersionFilterBusiness.isVerEnable(bomVerId, searchDate, "")) {
                    bomVerId = -1L;
                }
                // 版本过滤
                firstLevelList = BOMVersionFilterBusiness.versionFilter(firstLevelList, bomVerId, searchDate, "");
            }
            if (!isFilterByReplace) {
                // 根据分录替换方案编号优先级挑选
                firstLevelList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(firstLevelList, this.expandConfigMap, replaceNo, "");
            }
            // 替换组挑选
            firstLevelList = BOMExpandConfigBusiness.replaceGroupFilter(firstLevelList, searchDate, "");
        }
        // 转换特征到物料
        firstLevelList = this.featureTypeToMat(firstLevelList);
        // Loads quantity configurations for entries of usage type C into qtyEntrymap, which
        // firstLevelCommonUsed reads next.
        getQtyEntry(firstLevelList);
        // Rebuilds the root dataset with usages and random ids, using the original row layout
        // including the added null columns.
        Map<String, Object> fmp = this.firstLevelCommonUsed(firstLevelList, globalDataSet.getRowMeta());
        globalDataSet = (DataSet) fmp.get("dataset");
        boolean hasjumplevel = (boolean) fmp.get("hasjumplevel");
        boolean hasdata = (boolean) fmp.get("hasdata");
        try {
            // An empty root layer is returned as is, with no expansion and no thread pool.
            if (!hasdata) {
                return globalDataSet;//不存在根节点的展开数据，直接返回根节点
            }

            // Show types D and E expand only jump-level entries, so when no root entry is
            // jump-level and issuperbom is false the root layer is the whole answer.
            if (!issuperbom && !hasjumplevel) {//是否包含跳层
                if ("D".equals(showType) || "E".equals(showType)) {//展开分录模式中不根据BOM类型展开

                    return globalDataSet;
                }
            }
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        }

        // One cached pool per query under a unique name; it is shut down in finally and awaited
        // for up to five minutes, though every task has already been waited on through
        // getThreadResult.
        ExecutorService exec = ThreadPools.newCachedExecutorService("bomPool_foward_" + UUID.randomUUID());
        Algo algo = Algo.create(this.getClass().getName());
        // builder gathers every descendant row from all layers, in the root layout; unionDataChild
        // appends to it batch by batch.
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
        int level = 0;
        try {
            // A copy is passed because getEntryDataSet closes its input, and globalDataSet is
            // still needed below for the final union or the roots-only fallback.
            builder = getEntryDataSet(allDataFilter, builder, globalDataSet.copy(), exec, level, searchDate, insteadNum, showType, verConfig, repConfig, wbsId);
        } catch (MoreLevleException e1) {
            throw new KDBizException(e1,
                    new ErrorCode("dead-cycle", ResManager.loadKDString("查询目标出现死循环。", "BomForwardSearchBusiness_7", "mmc-pdm-business", new Object[0])), new Object[0]);
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;

        } finally {
            try {
                exec.shutdown();
                exec.awaitTermination(5L, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                logger.info(e.toString());

            }
        }

        DataSet searchDataSet = builder.build();

        // An empty builder means no root entry produced children, so the roots alone are returned.
        if (searchDataSet.hasNext()) {
            // A, D and E return roots plus all descendants sorted by longnumber, a chain of entry
            // ids such as "5" for a root entry and "5-9" for its child entry 9, so each row
            // follows its ancestors' path.
            if ("A".equals(showType)//A所有分录
                    || "D".equals(showType) || "E".equals(showType))//D展开分录 E展开所有物料
            {
                retDataSet = getShowData(globalDataSet, searchDataSet, searchDate);
                // 版本选最后版本，子件将向上层同步生效版本
                if ("B".equals(verConfig)) {
                    retDataSet = syncParentBomVer(retDataSet);
                }
            } else if ("B".equals(showType)) {// 递归展开

                // B with isshowlast returns only the leaf layer, one row per combination of the
                // getShowTogeterItems columns with commonused summed; two leaves of the same
                // material, version and unit with usages 2 and 3 become one row with 5.
                if (isshowlast) {//末级显示
                    String showItems = getShowTogeterItems();
                    DataSet lastLevelDataSet = this.getLastLevelSet(globalDataSet);//展开到非分录父节点的最底层分录生成最底层DataSet
                    retDataSet = lastLevelDataSet.groupBy(showItems.split(",")).sum("commonused").finish();
                    lastLevelDataSet.close();
                } else {// 不显示末级
                    // B without isshowlast groups the whole tree the same way and then orders by
                    // child material id.
                    DataSet retDataSetTmp = this.getShowData(globalDataSet, searchDataSet, searchDate);//整体数据
                    // 版本选最后版本，子件将向上层同步生效版本
                    if ("B".equals(verConfig)) {
                        retDataSetTmp = this.syncParentBomVer(retDataSetTmp);
                    }
                    String showItems = getShowTogeterItems();
                    // 按汇总字段合计用量，再按子物料排序
                    retDataSet = retDataSetTmp.groupBy(showItems.split(",")).sum("commonused").finish().orderBy(new String[]{"entrymaterialId"});
                    retDataSetTmp.close();
                }

            }
        } else {
            retDataSet = globalDataSet.copy();
            globalDataSet.close();
        }
        // Grouped results have no sortseq column, so only the A, D and E results and the
        // roots-only fallback are re-sorted here, and this sort replaces the longnumber ordering.
        if (retDataSet != null) {
            if (retDataSet.getRowMeta().getField("sortseq", false) != null) {
                retDataSet = retDataSet.orderBy(new String[]{"sortseq"});
            }
        }
        return retDataSet;
    }

    /**
     * 查询子件节点的工作中心，将子件根据工作中心分裂
     *
     * @param childMap
     * @param workEntryList
     * @param pCommonused
     * @return 按工作中心、工序拆分后的子件列表
     */
    public List<Map<String, Object>> workCenterEntryFilter(
            Map<String, Object> childMap,
            List<Map<String, Object>> workEntryList,
            BigDecimal pCommonused) {
        // Returns null when the entry has no work-station rows or no work-center filter is set;
        // the caller then keeps the child unsplit with zero work center, station and quantity.
        if (workEntryList != null && !workEntryList.isEmpty()) {
            if (!isWorkStationFilter()) {
                return null;
            }
            int size = workEntryList.size();
            List<Map<String, Object>> retList = new ArrayList<>(size);
            // Each work-station row whose center is in workCerterSet and whose station is listed
            // for that center yields a shallow copy of the child carrying that center, station and
            // quantity; an empty result also makes the caller keep the unsplit child.
            for (int i = 0; i < size; i++) {
                Map<String, Object> workEntryObj = workEntryList.get(i);
                long workcenter = (long) workEntryObj.get(FWORKCENTER);
                long workstation = (long) workEntryObj.get(FWORKSTATION);
                BigDecimal workEntryqty = (BigDecimal) workEntryObj.get(FWORKENTRYQTY);
                if (workCerterSet.contains(workcenter)) {
                    Set<Long> workStationSet = workStationMap.get(workcenter);
                    if (workStationSet != null && workStationSet.contains(workstation)) {
                        // 工序用量*子分录用量/需求数量
                        workEntryqty = MMCUtils.multiplyAndDivide(workEntryqty, pCommonused, demandCount);
                        Map<String, Object> newMap = mapCopy(childMap);
                        if (newMap != null && !newMap.isEmpty()) {
                            newMap.put("workcenter", workcenter);
                            newMap.put("workstation", workstation);
                            newMap.put("workentryqty", workEntryqty);
                            retList.add(newMap);
                        }
                    }
                }
            }
            return retList;
        } else {
            return null;
        }
    }


    /**
     * 计算一级数据的用量，并转换为DataSet
     *
     * @param firstLevelList
     * @return
     */
    private Map<String, Object> firstLevelCommonUsed(
            List<Map<String, Object>> firstLevelList,
            RowMeta rowMeta) {
        List<Map<String, Object>> retList = new ArrayList<>();
        boolean hasJumpLevel = false;
        int size = firstLevelList.size();


        //获取随机主键id值
        ORM orm = ORM.create();
        // One id per root row is drawn in a single batch and becomes that row's randomId;
        // setRandomId builds each descendant's id as the parent's id plus "-" plus a new id, so a
        // descendant's id starts with its ancestor's.
        long[] randomIds = orm.genLongIds("pdm_mftbom", size);
        for (int i = 0; i < size; i++) {
            long randomId = randomIds[i];
            //引入用量配置
            Map<String, Object> firstLevelMap = firstLevelList.get(i);
            BigDecimal childEntryQtyNumerator = (BigDecimal) firstLevelMap.get("entryqtynumerator");
            BigDecimal childEntryQtyDenominator = (BigDecimal) firstLevelMap.get("entryqtydenominator");
            BigDecimal childEntryQtyFixscrap = (BigDecimal) firstLevelMap.get("entryfixscrap");
            BigDecimal childEntryQtyScraprate = (BigDecimal) firstLevelMap.get("entryscraprate");
            BigDecimal convertrate = (BigDecimal) firstLevelMap.get("convertrate");
            String issolid = (String) firstLevelMap.get("issolid");
            long childEntryId = (long) firstLevelMap.get("entry_Id");
            String entryqtytype = (String) firstLevelMap.get("entryqtytype");

            firstLevelMap.put("randomId", String.valueOf(randomId));//随机码，当前BOM在所有BOM中的唯一标识
            // In the new work-station mode the root's material path starts here; DateSetTask
            // appends "%" and each child entry's material id.
            if (MMCUtils.isNewWsMode()) {
                // 根节点的物料路径：父项物料%子项物料，子件在此基础上追加
                firstLevelMap.put("longmaterialids", WorkStationSplitBusiness.genLongMaterialIdsMftbom(null, firstLevelMap));
            }
            Object jumpObj = firstLevelMap.get("entryisjumplevel");
            // 统计Map中是否存在父节点
            if (jumpObj != null && (boolean) jumpObj) {
                hasJumpLevel = true;
            }
            BigDecimal childCommonused = BigDecimal.ZERO;
            // Usage type C looks up a quantity configuration with demandCount as the parent
            // quantity; the chosen numerator, denominator, scrap values and issolid flag replace
            // the row's own.
            if ("C".equals(entryqtytype)) {
                Map<String, Object> retQtyMap = this.getQtyEntryCommonused(childEntryId, demandCount, childEntryQtyNumerator, childEntryQtyDenominator);
                childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap");
                childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate");
                issolid = (String) retQtyMap.get("issolid");

                childCommonused = (BigDecimal) retQtyMap.get("childCommonused");
                // 子件用量按本行换算率进行调整
                childCommonused = MMCUtils.multiply(childCommonused, convertrate);
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("entryfixscrap", childEntryQtyFixscrap);
                firstLevelMap.put("entryscraprate", childEntryQtyScraprate);
                firstLevelMap.put("issolid", issolid);
                firstLevelMap.put("commonused", childCommonused);
                retList.add(firstLevelMap);
            } else if ("B".equals(entryqtytype)) {
                // 子件用量
                childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
                // 子件用量按本行换算率进行调整
                childCommonused = MMCUtils.multiply(childCommonused, convertrate);
                firstLevelMap.put("entryqtynumerator", childEntryQtyNumerator);
                firstLevelMap.put("entryqtydenominator", childEntryQtyDenominator);
                firstLevelMap.put("commonused", childCommonused);
                firstLevelMap.put("parentfxd", "1");
                retList.add(firstLevelMap);
            } else {
                // Other types keep the SQL usage demandCount × numerator / denominator, for
                // example 10 × 2 / 4 = 5, then scale it by the row's conversion rate.
                BigDecimal commonused = (BigDecimal) firstLevelMap.get("commonused");
                // 子件用量按本行换算率进行调整
                commonused = MMCUtils.multiply(commonused, convertrate);
                firstLevelMap.put("commonused", commonused);
                retList.add(firstLevelMap);
            }


        }
        // Every root row is kept; only usage fields, randomId and the material path change.
        DataSet ds = MMCUtils.parseToDataSet(this, retList, rowMeta);
        Map<String, Object> returnMap = new HashMap<String, Object>(4);
        returnMap.put("dataset", ds);
        returnMap.put("hasjumplevel", hasJumpLevel);
        returnMap.put("hasdata", retList.size() > 0);
        return returnMap;
    }

    public DataSet getShowData(DataSet globalDataSet, DataSet searchDataSet, Date searchDate) {
        // Closes both inputs and the union, so the caller must not use globalDataSet or
        // searchDataSet afterwards; only the sorted result stays open.
        DataSet retDataSetTmp = searchDataSet.union(globalDataSet);
        DataSet retDataSet = retDataSetTmp.orderBy(new String[]{"longnumber asc"});
        searchDataSet.close();
        globalDataSet.close();
        retDataSetTmp.close();
        return retDataSet;
    }

    /**
     * 根据父节点DateSet和当前查找BOM用量合集的条件查找末级节点的Bom分录和父节点的关系，查找到的子BOM合集中含有父节点的随机码
     *
     * @param allDataFilter    查询BOM单据的条件
     * @param builder          系统递归展开记录的每个BOM的父子节点的集合
     * @param globalDataSet    当前层的父节点数据
     * @param exec             并发管理
     * @param level            当前层级
     * @param searchDate       搜索日期
     * @param insteadNum       替换方案
     * @param showType         展开分录方式：A-所有分录 B-递归展开 C-分层展开 D-展开分录 E-展开所有物料
     * @param verConfig        版本配置
     * @param repConfig        替换配置
     * @param wbsId            WBS
     * @return
     * @throws Exception
     */
    public DataSetBuilder getEntryDataSet(QFilter[] allDataFilter,
                                          DataSetBuilder builder,
                                          DataSet globalDataSet,
                                          ExecutorService exec,
                                          int level,
                                          Date searchDate,
                                          QFilter insteadNum,
                                          String showType,
                                          String verConfig,
                                          String repConfig,
                                          Long wbsId)
            throws Exception {
        // Cleared at the first layer so later getSelectItems calls give bomlevel without the "1."
        // prefix.
        this.isFisrt = false;
        try {
            // Level is 1 for the first child layer; going past 30 is treated as a cycle whatever
            // levelCount is.
            ++level;//层级
            if (level > 30) {//递归寻找BOM的层级不大于30层
                throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomForwardSearchBusiness_8", "mmc-pdm-business", new Object[0]));
            }
            // 展开层级控制：到达展开层级且不继续展开跳层时停止
            if (level >= levelCount) {
                if (!jumplevelExpand) {
                    return builder;
                }
            }
            RowMeta rowMeta = globalDataSet.getRowMeta();

            List<FutureTask<List<Map<String, Object>>>> taskList = new ArrayList<>(32);
            // The first pass over a copy gathers the material ids of parents that will expand and
            // the versions set on their entries; the copy is closed in finally, so the second pass
            // takes a new one.
            DataSet tmpGLDataSet = globalDataSet.copy();
            Set<Long> mids = new HashSet<>(1024);
            // 存储分录版本Id值
            Set<Long> bomVersionIds = new HashSet<>(64);
            try {
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    // 长编码中出现重复分录则判定为死循环
                    if (this.isRepeatBom(tmpRow)) {
                        throw new MoreLevleException(ResManager.loadKDString("层级超过30层，判定为死循环。", "BomForwardSearchBusiness_8", "mmc-pdm-business", new Object[0]));
                    }
                    long entryMaterialId = tmpRow.getLong("entrymaterialId");
                    String entryType = tmpRow.getString("entrytype");
                    // A material entry (type A) without a material id cannot be expanded, so the
                    // query fails naming the BOM number.
                    if (entryMaterialId <= 0 && "A".equals(entryType)) {
                        String number = tmpRow.getString("number");
                        throw new KDBizException(ResManager.loadKDString("BOM“%s”分录对应子物料出现空值。", "BomForwardSearchBusiness_9", "mmc-pdm-business", new Object[]{number}));
                    }
                    Boolean entryisjumplevel = tmpRow.getBoolean("entryisjumplevel");

                    // 展开条件1：跳层分录，或非D/E展开方式且未到展开层级
                    if (("D".equals(showType) || "E".equals(showType)
                            || jumplevelExpand && level >= levelCount)
                            && !entryisjumplevel
                    ) {
                        continue;
                    }
                    // 展开条件2：不展开拆件时，物料属性为10040的分录不展开
                    if (!purExpand && "10040".equals(tmpRow.getString("entrymaterialattr"))) {
                        continue;
                    }
                    // 展开条件3：特征分录的空物料不展开
                    if (entryMaterialId > 0 || !"B".equals(entryType)) {
                        mids.add(entryMaterialId);
                        Long entryVserion = tmpRow.getLong("entryversion");
                        if (entryVserion != null && !entryVserion.equals(0L)) {
                            bomVersionIds.add(entryVserion);
                        }
                    }
                }
                // 没有可展开的物料则结束递归
                if (mids.isEmpty()) {
                    return builder;
                }
            } catch (Exception e) {
                logger.info("获取下层物料出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
            }

            // Children are BOMs whose header material is one of the parent entry materials, also
            // restricted by allDataFilter; the added null columns give them the parent layout.
            QFilter material = new QFilter("materialid", "in", mids);
            DataSet leverDataTmp = getLeverDate(ArrayUtils.add(allDataFilter, material));
            DataSet leverData = leverDataTmp.addNullField(new String[]{"workcenter", "workstation", "workentryqty", "longmaterialids"});
            leverDataTmp.close();
            Algo algo = Algo.create(this.getClass().getName());
            // childLeverData starts as an empty dataset in the parent layout and is replaced by a
            // union after each batch of tasks.
            DataSetBuilder childLeverBuild = algo.createDataSetBuilder(rowMeta);
            DataSet childLeverData = childLeverBuild.build();
            try {
                List<Map<String, Object>> childList = MMCUtils.parseToList(leverData);
                if (childList.isEmpty()) {
                    return builder;
                }
                Map<Long, List<Map<String, Object>>> workEntryMap = null;
                // The legacy work-station lookup runs only outside the new mode and only when a
                // work-center filter is set; otherwise workEntryMap stays null and tasks skip
                // splitting.
                if (!MMCUtils.isNewWsMode() && isWorkStationFilter()) {
                    workEntryMap = getWorkEntryInfo(childList);
                }
                childList = this.featureTypeToMat(childList);
                // Used as a batch size: after every threadCount submitted tasks the batch is
                // waited on and merged before more are submitted.
                int threadCount = PdmParamSetHelper.getIntParamValue("bomforwordsearch-thread-count");

                // Quantity configurations must be cached before the tasks that read them are
                // submitted.
                getQtyEntry(childList);
                // Groups candidate child BOM rows by header material, configuration code and
                // auxiliary property, and adds their non-zero header versions to bomVersionIds.
                Map<String, List<Map<String, Object>>> childDataMap = buildMap(childList, bomVersionIds);
                // 查询所有生效的版本
                Set<Long> enableVersionIds = BOMVersionFilterBusiness.getIsEnableVersionIdSet(bomVersionIds, searchDate);
                tmpGLDataSet = globalDataSet.copy();
                while (tmpGLDataSet.hasNext()) {
                    Row tmpRow = tmpGLDataSet.next();
                    if (tmpRow != null) {
                        // 展开条件1：跳层分录，或非D/E展开方式且未到展开层级
                        if (("D".equals(showType) || "E".equals(showType)
                                || jumplevelExpand && level >= levelCount)
                                && !tmpRow.getBoolean("entryisjumplevel")
                        ) {
                            continue;
                        }
                        // 展开条件2：不展开拆件时，物料属性为10040的分录不展开
                        if (!purExpand && "10040".equals(tmpRow.getString("entrymaterialattr"))) {
                            continue;
                        }

                        long entrymaterialId = tmpRow.getLong("entrymaterialId");
                        long entryConfigCode = tmpRow.getLong("entryConfigCode");
                        long entryauxproperty = tmpRow.getLong("entryauxproperty");
                        // Uses the same key format as buildMap, so the parent entry's material,
                        // configuration code and auxiliary property pick the BOMs that can expand
                        // it, for example "100_0_0".
                        String keyString = buildKeyString(entrymaterialId, entryConfigCode, entryauxproperty);
                        List<Map<String, Object>> newChildList = childDataMap.get(keyString);
                        // A parent with no candidate BOM still gets a task, which records it as a
                        // leaf and returns null.
                        if (newChildList == null) {
                            newChildList = new ArrayList<>(16);
                        }
                        FutureTask<List<Map<String, Object>>> ft = new FutureTask<>(new DateSetTask(newChildList.iterator(),
                                newChildList, tmpRow, level, insteadNum, workEntryMap, verConfig, repConfig, searchDate, enableVersionIds, wbsId));
                        taskList.add(ft);
                        exec.submit(ft);
                        // With threadCount 8, the batch is collected after the 8th, 16th and later
                        // submissions; the remainder is collected after the loop.
                        if (taskList.size() % threadCount == 0) {
                            DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
                            DataSet childLeverDataTmp = childLeverData.union(childTmpData);
                            taskList.clear();
                            childTmpData.close();
                            childLeverData.close();
                            childLeverData = childLeverDataTmp;
                        }
                    }
                }
            } catch (Exception e) {
                globalDataSet.close();
                logger.info("查询下层BOM出错：" + e.getMessage());
                throw e;
            } finally {
                tmpGLDataSet.close();
                leverData.close();
            }
            // Collects the last, partial batch.
            DataSet childTmpData = getThreadResult(taskList, rowMeta, builder);
            DataSet childLeverDataTmp = childLeverData.union(childTmpData);
            taskList.clear();
            childTmpData.close();
            childLeverData.close();
            childLeverData = childLeverDataTmp;
            // 如果有新的子件，那么进行递归
            if (childLeverData.hasNext()) {
                DataSet nextleverData = childLeverData.copy();
                if (childLeverData != null) {
                    childLeverData.close();
                }
                try {
                    boolean hasFinal = false;
                    DataSet finalLevelSet = this.lastDataSetMap.get("lastLevel2");
                    if (nextleverData != null && nextleverData.hasNext()) {
                        this.lastDataSetMap.put("lastLevel2", nextleverData.copy());
                        hasFinal = true;
                        // The recursive call closes nextleverData; the previously stored layer is
                        // closed only after that call returns.
                        builder = getEntryDataSet(allDataFilter, builder, nextleverData, exec, level, searchDate, insteadNum, showType, verConfig, repConfig, wbsId);
                    }

                    if (hasFinal && finalLevelSet != null) {
                        finalLevelSet.close();
                    }
                } catch (Exception e) {
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    logger.info("循环方法调用失败：" + Arrays.toString(stackTrace));

                    throw e;
                } finally {
                    if (childLeverData != null) {
                        childLeverData.close();
                    }
                }

                return builder;
            } else {
                return builder;
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw e;
        } finally {
            // The input dataset is closed here on every path, so callers hand over ownership of
            // it.
            globalDataSet.close();
        }
    }

    /**
     * 版本选最后版本，子件将向上层同步生效版本
     *
     * @param bomDataSet
     * @return
     */
    private DataSet syncParentBomVer(DataSet bomDataSet) {
        // An empty input is returned unchanged.
        if (bomDataSet.isEmpty()) {
            return bomDataSet;
        }
        List<Map<String, Object>> bomList = MMCUtils.parseToList(bomDataSet);
        List<Map<String, Object>> retBomList = new ArrayList<>(bomList.size());
        int size = bomList.size();
        Map<String, List<Map<String, Object>>> childMaxVersionMap = new HashMap<>(64);
        Set<String> repeatSet = new HashSet<>(64);
        // 获取子件的最大版本
        for (int k = 0; k < size; k++) {
            Map<String, Object> cBomMap = bomList.get(k);
            long cMatId = (long) cBomMap.get("materialId");
            long childVersionId = (long) cBomMap.get("bomVer");
            long cauxpId = (long) cBomMap.get("auxproperty");
            long cConfigCodeId = (long) cBomMap.get("configCode");
            String cRandom = (String) cBomMap.get("randomId");
            String dataKey = String.valueOf(cMatId) + "_" + String.valueOf(cauxpId) + "_" + String.valueOf(cConfigCodeId);
            if (repeatSet.add(dataKey + "_" + cRandom + "_" + childVersionId)) {
                List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
                if (childMaxVersionList == null) {
                    childMaxVersionList = new ArrayList<>(16);
                }
                childMaxVersionList.add(cBomMap);
                childMaxVersionMap.put(dataKey, childMaxVersionList);
            }
        }
        // For each row, the first indexed row whose header matches this row's entry and whose
        // randomId extends this row's randomId gives its BOM version to this row's entryversion;
        // parent randomId "77" matches child "77-81".
        for (int i = 0; i < bomList.size(); i++) {
            Map<String, Object> pBomMap = bomList.get(i);
            long pMatId = (long) pBomMap.get("entrymaterialId");
            long pauxpId = (long) pBomMap.get("entryauxproperty");
            long pConfigCodeId = (long) pBomMap.get("entryConfigCode");
            String pRandom = (String) pBomMap.get("randomId");
            String dataKey = String.valueOf(pMatId) + "_" + String.valueOf(pauxpId) + "_" + String.valueOf(pConfigCodeId);
            List<Map<String, Object>> childMaxVersionList = childMaxVersionMap.get(dataKey);
            if (childMaxVersionList != null && childMaxVersionList.size() > 0) {
                for (int k = 0; k < childMaxVersionList.size(); k++) {
                    Map<String, Object> cBomMap = childMaxVersionList.get(k);
                    long childVersionId = (long) cBomMap.get("bomVer");
                    String cRandom = (String) cBomMap.get("randomId");
                    if (cRandom.startsWith(pRandom) && pRandom.length() < cRandom.length()) {
                        pBomMap.put("entryversion", childVersionId);
                        break;
                    }
                }
            }
            retBomList.add(pBomMap);
        }
        // Rows keep their order; only entryversion may change.
        return MMCUtils.parseToDataSet(this.getClass(), retBomList, bomDataSet.getRowMeta());
    }

    private DataSet getThreadResult(List<FutureTask<List<Map<String, Object>>>> taskList,
                                    RowMeta rowMeta, DataSetBuilder builder) throws Exception {
        // Waits on the tasks in submission order; null results, from parents recorded as leaves,
        // add nothing, and a failed task rethrows its exception and ends the query.
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder curbuilder = algo.createDataSetBuilder(rowMeta);
        for (int i = 0; i < taskList.size(); i++) {
            FutureTask<List<Map<String, Object>>> futureTask = taskList.get(i);
            if (futureTask != null) {
                try {
                    List<Map<String, Object>> childList = futureTask.get();
                    if (childList != null) {
                        curbuilder = unionDataChild(childList, rowMeta, builder, curbuilder);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        // Returns only this batch's rows, while the same rows have also gone into the query-wide
        // builder.
        DataSet childLeverData = curbuilder.build();
        return childLeverData;
    }

    /**
     * 将查询的子节点合并到DataSet中
     *
     * @param childList
     * @param rowMeta
     * @param builder
     * @param curbuilder
     * @return
     */
    public DataSetBuilder unionDataChild(
            List<Map<String, Object>> childList,
            RowMeta rowMeta,
            DataSetBuilder builder, DataSetBuilder curbuilder) {
        // Each map becomes an array ordered by the layout's field names, with absent keys as null,
        // and the same array goes to both the query-wide builder and the batch builder.
        if (!childList.isEmpty()) {
            String[] names = rowMeta.getFieldNames();
            for (int i = 0; i < childList.size(); i++) {
                Map<String, Object> map = childList.get(i);
                Object[] objArray = new Object[names.length];
                for (int k = 0; k < names.length; k++) {
                    String fiedName = names[k];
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
     * Expands one parent row: it walks the candidate BOM rows for the parent's key, computes each
     * child's usage and path fields, narrows the set by the expand configuration, and returns the
     * children, or null after adding the parent to lastDataSetList. It runs on a pool thread and
     * reads the outer instance's quantity cache, expand configuration and work-center settings.
     */
    private class DateSetTask implements Callable<List<Map<String, Object>>> {

        private Row row = null;
        private Iterator<Map<String, Object>> childIterator = null;
        private int level = 0;
        private QFilter insteadNum = null;
        private Long wbsId = 0L;
        private Map<Long, List<Map<String, Object>>> workEntryMap;
        private String verConfig = null;
        private Date searchDate = null;
        private Set<Long> enableVersionIds;

        public DateSetTask(Iterator<Map<String, Object>> childIterator, List<Map<String, Object>> childList, Row row, int level, QFilter insteadNum,
                           Map<Long, List<Map<String, Object>>> workEntryMap, String verConfig, String repConfig, Date searchDate, Set<Long> enableVersionids, Long wbs) {
            this.childIterator = childIterator;
            this.row = row;
            this.level = level;
            this.insteadNum = insteadNum;
            this.workEntryMap = workEntryMap;
            this.verConfig = verConfig;
            this.searchDate = searchDate;
            this.wbsId = wbs;
            this.enableVersionIds = enableVersionids;
        }

        @Override
        public List<Map<String, Object>> call() throws Exception {
            // The display level is one more than the layer level, shown with two dashes per step:
            // a first-layer task gets level 2 and text "--2", next to the roots' '1'.
            level++;
            String levelStr = "";
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < level - 1; i++) {
                str.append("--");
            }
            levelStr = str.append(level).toString();
            long entrymaterialId = row.getLong("entrymaterialId");
            long entryversion = row.getLong("entryversion");
            long entryauxproperty = row.getLong("entryauxproperty");
            String bomlevel = String.valueOf(row.get("bomlevel"));
            String sortseq = String.valueOf(row.get("sortseq"));
            BigDecimal commonused = row.getBigDecimal("commonused");
            String longnumber = row.getString("longnumber");
            String randomId = row.getString("randomId");
            String entryconfigproperties = row.getString("entryconfigproperties");
            long bomType = row.getLong("type");
            long tmpver = row.getLong("tmpver");
            long entryConfigCode = row.getLong("entryConfigCode");
            // 根据父分录的配置属性和配置号确定子节点的用途
            String childPurpose = "A";
            if ("2".equals(entryconfigproperties) || "3".equals(entryconfigproperties)) {
                childPurpose = "B";
            }
            if (entryConfigCode != 0) {
                childPurpose = "C";
            }
            String parentLongMaterialIds = row.getString("longmaterialids");
            boolean isNewWsMode = MMCUtils.isNewWsMode();

            List<Map<String, Object>> retChildList = Collections.synchronizedList(new ArrayList<>());
            // 行上替换方案编号集合
            Set<Long> replacenoSet = new HashSet<>(16);
            // wbs集合
            Set<Long> wbsIdSet = new HashSet<>(16);
            // 版本集合
            Set<Long> bomVserionIdSet = new HashSet<>(16);
            // 替换组编码集合
            Set<String> replacegroupnoSet = new HashSet<>(16);
            // BOM类型Id集合
            Set<Long> bomTypeIdSet = new HashSet<>(16);
            // 展开配置中可展开的BOM类型
            Set<Long> expandConfigBomTypeIdSet = BOMExpandConfigBusiness.getBomType(expandConfigMap);
            // 0 when no replacement scheme was chosen.
            long replaceNo = Long.parseLong(String.valueOf(insteadNum.getValue()));
            while (childIterator.hasNext()) {
                Map<String, Object> childMap = childIterator.next();
                long childMaterialId = (long) childMap.get("materialId");
                long childBomType = (long) childMap.get("type");
                // 不在展开配置中的BOM类型不展开
                if (!expandConfigBomTypeIdSet.contains(childBomType)) {
                    continue;
                }
                long auxproperty = (long) childMap.get("auxproperty");
                long childConfigCode = (long) childMap.get("configCode");
                BigDecimal convertrate = (BigDecimal) childMap.get("convertrate");
                // 引入用量配置

                BigDecimal childEntryQtyNumerator = (BigDecimal) childMap.get("entryqtynumerator");
                BigDecimal childEntryQtyDenominator = (BigDecimal) childMap.get("entryqtydenominator");
                BigDecimal childEntryQtyFixscrap = (BigDecimal) childMap.get("entryfixscrap");
                BigDecimal childEntryQtyScraprate = (BigDecimal) childMap.get("entryscraprate");
                String issolid = (String) childMap.get("issolid");

                String childEntryId = (String) childMap.get("entryId");
                String childEntrySeq = childMap.get("entrySeq").toString();
                String childSortSeq = childMap.get("sortseq").toString();
                String entryqtytype = (String) childMap.get("entryqtytype");
                long entryId = (long) childMap.get("entry_Id");
                // Only candidates whose header material, configuration code and auxiliary property
                // equal the parent entry's values are used.
                if (entrymaterialId == childMaterialId
                        && entryConfigCode == childConfigCode
                        && entryauxproperty == auxproperty) {

                    // Candidate maps come from one list per key that several parent rows, and so
                    // several threads, share; each task writes into its own shallow copy.
                    childMap = new HashMap<>(childMap);

                    BigDecimal childCommonused = BigDecimal.ZERO;
                    //判断用量类型是固定用量还是配置用量
                    if ("C".equals(entryqtytype)) {
                        Map<String, Object> retQtyMap = getQtyEntryCommonused(entryId, commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                        childEntryQtyNumerator = (BigDecimal) retQtyMap.get("entryNumerator");
                        childEntryQtyDenominator = (BigDecimal) retQtyMap.get("entryDenominator");
                        childEntryQtyFixscrap = (BigDecimal) retQtyMap.get("entryfixscrap");
                        childEntryQtyScraprate = (BigDecimal) retQtyMap.get("entryscraprate");
                        issolid = (String) retQtyMap.get("issolid");

                        childCommonused = (BigDecimal) retQtyMap.get("childCommonused");

                        childMap.put("entryqtynumerator", childEntryQtyNumerator);
                        childMap.put("entryqtydenominator", childEntryQtyDenominator);
                        childMap.put("entryfixscrap", childEntryQtyFixscrap);
                        childMap.put("entryscraprate", childEntryQtyScraprate);
                        childMap.put("issolid", issolid);
                    } else if ("B".equals(entryqtytype)) {
                        childCommonused = MMCUtils.divide(childEntryQtyNumerator, childEntryQtyDenominator);
                    } else {
                        //计算其子件用量：父分录用量*子分录分子/分母
                        childCommonused = MMCUtils.multiplyAndDivide(commonused, childEntryQtyNumerator, childEntryQtyDenominator);
                    }

                    // 子件用量
                    childCommonused = MMCUtils.multiply(convertrate, childCommonused);
                    // Path fields extend the parent's: bomlevel "1.10" and entry sequence 2 give
                    // "1.10.2", longnumber gains "-<entry id>", and sortseq gains "." plus the
                    // padded sequence, so sorting by sortseq keeps children under their parents.
                    String childBomlevel = bomlevel + '.' + childEntrySeq;
                    String childLongNumber = longnumber + childEntryId;

                    childMap.put("commonused", childCommonused);
                    childMap.put("bomlevel", childBomlevel);
                    childMap.put("level", levelStr);
                    childMap.put("longnumber", childLongNumber);
                    setRandomId(childMap, randomId);
                    childMap.put("tmpver", tmpver);
                    // The parent's usage is kept as pcommonused.
                    childMap.put("pcommonused", commonused);
                    childMap.put("sortseq", sortseq + '.' + childSortSeq);

                    // These sets record which replacement numbers, WBS, replacement groups, BOM
                    // types and versions occur among the candidates, so each filter below runs
                    // only when it can change the result.
                    replacenoSet.add((Long) childMap.get("replaceno"));
                    wbsIdSet.add((Long) childMap.get("wbs"));
                    String replaceGroup = (String) childMap.get("entryreplacegroup");
                    if (!StringUtils.isEmpty(replaceGroup)) {
                        replacegroupnoSet.add(replaceGroup);
                    }
                    bomTypeIdSet.add((Long) childMap.get("type"));
                    bomVserionIdSet.add(BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer")));
                    // 固定用量标识赋值
                    if ("1".equals(row.getString("parentfxd"))) {//根据父分录和子分录的固定用量标识设置这一条的固定用量标识
                        childMap.put("parentfxd", "1");
                    } else if ("B".equals(entryqtytype)) {//是固定用量
                        childMap.put("parentfxd", "1");
                    }
                    // New mode extends the material path with the child entry's material, or keeps
                    // the parent's path when the entry has none; work-station splitting waits
                    // until after filtering.
                    if (isNewWsMode) {
                        // 记录从根节点到当前节点的物料路径
                        Long entryMaterialId = PlatformUtils.getLongValue(childMap, "entrymaterialId");
                        if (PlatformUtils.isNullLong(entryMaterialId)) {
                            childMap.put("longmaterialids", parentLongMaterialIds);
                        } else {
                            String currentLongMaterialIds = parentLongMaterialIds + "%" + entryMaterialId;
                            childMap.put("longmaterialids", currentLongMaterialIds);
                        }
                        retChildList.add(childMap);
                    } else {
                        boolean entryisjumplevel = (boolean) childMap.get("entryisjumplevel");
                        // Legacy mode splits non-jump-level children by matching work stations; an
                        // unmatched or unsplit child gets zero work center, station and quantity.
                        if (!entryisjumplevel && workEntryMap != null) {
                            List<Map<String, Object>> workEntryList = workEntryMap.get(entryId);
                            List<Map<String, Object>> workSplitList = workCenterEntryFilter(childMap, workEntryList, commonused);
                            if (workSplitList != null && !workSplitList.isEmpty()) {
                                retChildList.addAll(workSplitList);
                            } else {
                                childMap.put("workcenter", 0L);
                                childMap.put("workstation", 0L);
                                childMap.put("workentryqty", BigDecimal.ZERO);
                                retChildList.add(childMap);
                            }
                        } else {
                            childMap.put("workcenter", 0L);
                            childMap.put("workstation", 0L);
                            childMap.put("workentryqty", BigDecimal.ZERO);
                            retChildList.add(childMap);
                        }
                    }
                }
            }
            boolean isFilterByWbs = false;
            boolean isFilterByReplace = false;
            // wbs挑选
            if (wbsId != null && !wbsId.equals(0L)) {
                // 根据分录WBS优先级挑选
                retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList, expandConfigMap, wbsId, "");
                isFilterByWbs = true;
            }
            if (replaceNo != 0L) {
                // 根据分录替换方案编号优先级挑选
                retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByReplaceNo(retChildList, expandConfigMap, replaceNo, "");
                isFilterByReplace = true;
            }
            // Picks the BOM type for this parent from the configuration priorities and the child
            // purpose; without a configuration the parent row's own header type is used.
            if (expandConfigMap != null) {
                // 展开配置优先级规则的过滤。
                bomType = BOMExpandConfigBusiness.getPriorityBomType(retChildList, entrymaterialId, entryauxproperty, entryConfigCode, expandConfigMap, childPurpose, "");
            }
            // 过滤出BOM类型
            int bomTypeIdSize = bomTypeIdSet.size();
            // 统计子件多个BOM类型且和选中BOM类型不一致的子件
            if (bomTypeIdSize > 1 || (bomTypeIdSize == 1 && !(bomTypeIdSet.contains(bomType)))) {
                retChildList = BOMExpandConfigBusiness.bomTypeFilter(retChildList, bomType, "");
            }
            // wbs挑选
            if (!isFilterByWbs) {
                // An empty set counts as WBS 0, so with no chosen WBS and all candidates at 0 no
                // filtering happens.
                if (wbsIdSet.isEmpty()) {
                    wbsIdSet.add(0L);
                }
                int wbsSetSize = wbsIdSet.size();
                if (wbsSetSize > 1 || (wbsSetSize == 1 && !(wbsIdSet.contains(wbsId)))) {
                    // 根据分录WBS优先级挑选
                    retChildList = BOMExpandConfigBusiness.firstLevelPriorityFilterByWBS(retChildList, expandConfigMap, wbsId, "");
                }
            }

            // 当前行上指定的版本。
            long verId = entryversion;
            // With verConfig B the version comes from getTheLastVerOfMaterial over the candidates
            // and the enabled ids; a non-zero version outside the enabled set stops expansion and
            // makes the parent a leaf.
            if ("B".equals(verConfig)) {
                // 最大生效版本
                verId = BOMVersionFilterBusiness.getTheLastVerOfMaterial(retChildList, searchDate, "", enableVersionIds);
                // 版本未生效则不再展开此节点
                if (verId != 0 && !enableVersionIds.contains(verId)) {
                    lastDataSetList.add(row);
                    return null;
                }
                int bomVserionIdSize = bomVserionIdSet.size();
                if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !(bomVserionIdSet.contains(verId)))) {
                    retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, "");
                }
            } else {
                // Otherwise the parent entry's own version must be 0 or in the enabled set, or the
                // parent becomes a leaf.
                if (verId != 0 && !enableVersionIds.contains(verId)) {
                    lastDataSetList.add(row);
                    return null;
                }
                int bomVserionIdSize = bomVserionIdSet.size();
                if (bomVserionIdSize > 1 || (bomVserionIdSize == 1 && !(bomVserionIdSet.contains(verId)))) {
                    retChildList = BOMVersionFilterBusiness.versionFilter(retChildList, verId, searchDate, "");
                }
            }
            if (!isFilterByReplace) {
                // 根据分录替换方案编号优先级挑选
                if (replacenoSet.isEmpty()) {
                    replacenoSet.add(0L);
                }
                int replacenoSetSize = replacenoSet.size();
                if (replacenoSetSize > 1 || (replacenoSetSize == 1 && !(replacenoSet.contains(replaceNo)))) {
                    retChildList = BOMExpandConfigBusiness.replaceNoFilter(retChildList, expandConfigMap, replaceNo);
                }
            }
            // 替换组挑选
            if (!replacegroupnoSet.isEmpty()) {
                retChildList = BOMExpandConfigBusiness.replaceGroupFilter(retChildList, searchDate, "");
            }
            // New-mode work-station splitting runs on the final child list, using the parent's
            // usage.
            if (isNewWsMode && !retChildList.isEmpty()) {
                retChildList = WorkStationSplitBusiness.splitWorkStation(retChildList, workCerterSet, workStationMap, demandCount, commonused);
            }
            // Children that were all filtered out make the parent a leaf as well.
            if (retChildList.isEmpty()) {
                // 记录最底层节点
                lastDataSetList.add(row);
                return null;
            } else {
                return retChildList;
            }
        }
    }

    private void setRandomId(Map<String, Object> childMap, String randomId) {
        // Each child gets a new id appended to the parent's randomId, so "500" becomes "500-501";
        // one BOM reached through different paths gets distinct ids, and the prefix links
        // descendants to ancestors.
        ORM orm = ORM.create();
        long randomId2 = orm.genLongId("pdm_mftbom");
        String ChildRandomId = randomId + "-" + randomId2;
        //创建随机码，用以 层级唯一标识一个BOM
        childMap.put("randomId", ChildRandomId);
    }

    /*
     * @description 获取分录的用量配置用量
     * @param entryId
     * @param parentCommonused
     * @param entryNumerator
     * @param entryDenominator
     * @return
     */
    private Map<String, Object> getQtyEntryCommonused(long entryId,
                                                      BigDecimal parentCommonused,
                                                      BigDecimal entryNumerator,
                                                      BigDecimal entryDenominator) {
        // Without a cached configuration the usage is parent × numerator / denominator and only
        // the usage, numerator and denominator keys are set; the scrap and issolid keys are absent
        // from the map.
        BigDecimal childCommonused = BigDecimal.ONE;
        Map<String, Object> retMap = new HashMap<>(16);
        List<JSONObject> list = qtyEntrymap.get(entryId);
        if (list == null) {
            //无用量配置，计算其子件用量：父分录用量*子分录分子/分母
            childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        JSONObject bomQtyObj = null;
        int size = list.size();
        //遍历分录获取生效的分录配置
        for (int i = 0; i < size; i++) {
            JSONObject bomObj = list.get(i);
            BigDecimal startqty = bomObj.getBigDecimal("qtyentrybatchstartqty");
            BigDecimal endtqty = bomObj.getBigDecimal("qtyentrybatchendqty");
            //判断父节点用量是否在起始用量和结束用量之间
            if (startqty.compareTo(parentCommonused) <= 0 && endtqty.compareTo(parentCommonused) > 0) {
                bomQtyObj = bomObj;
                break;
            }
        }
        // No matching range falls back to the entry's own ratio, as when no configuration exists.
        if (bomQtyObj == null) {
            //不符合分录配置，使用原来的分子分母
            //计算其子件用量：父分录用量*子分录分子/分母
            childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, entryNumerator, entryDenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", entryNumerator);
            retMap.put("entryDenominator", entryDenominator);
            return retMap;
        }
        BigDecimal qtyentryqtynumerator = bomQtyObj.getBigDecimal("qtyentryqtynumerator");
        BigDecimal qtyentryqtydenominator = bomQtyObj.getBigDecimal("qtyentryqtydenominator");
        BigDecimal qtyentryfixscrap = bomQtyObj.getBigDecimal("qtyentryfixscrap");
        BigDecimal qtyentryscraprate = bomQtyObj.getBigDecimal("qtyentryscraprate");

        boolean isstepfix = bomQtyObj.getBoolean("qtyentryisstepfix");

        //是否阶梯递增，如果是就使用其配置分子分母作为子件用量，否则计算出子件用量
        if (isstepfix) {// 阶梯递增，直接取用量配置的分子分母的商
            childCommonused = MMCUtils.divide(qtyentryqtynumerator, qtyentryqtydenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);
            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);
            retMap.put("issolid", "true");
        } else {
            //计算其子件用量：父分录用量*用量配置分子/分母
            childCommonused = MMCUtils.multiplyAndDivide(parentCommonused, qtyentryqtynumerator, qtyentryqtydenominator);
            retMap.put("childCommonused", childCommonused);
            retMap.put("entryNumerator", qtyentryqtynumerator);
            retMap.put("entryDenominator", qtyentryqtydenominator);
            retMap.put("entryfixscrap", qtyentryfixscrap);
            retMap.put("entryscraprate", qtyentryscraprate);
            retMap.put("issolid", "false");
        }
        return retMap;
    }

    /*
     * @description 查找引入用量配置信息
     * @param levelList 一级数据
     */
    private void getQtyEntry(List<Map<String, Object>> levelList) {
        if (levelList == null) {
            return;
        }
        //需要查询的分录列表
        Set<Long> entryIdSet = new HashSet<>(16);
        // Only usage type C entries need a configuration; their ids go into one set so a single IN
        // query serves the whole layer.
        for (int i = 0; i < levelList.size(); i++) {
            Map<String, Object> childMap = levelList.get(i);
            String entryqtytype = String.valueOf(childMap.get("entryqtytype"));
            if ("C".equals(entryqtytype)) {
                long entryId = Long.parseLong(childMap.get("entry_Id").toString());
                entryIdSet.add(entryId);
            }
        }
        if (entryIdSet.isEmpty()) {
            return;
        }
        //SQL:查询条件的内容
        SqlBuilder sql = new SqlBuilder();
        //起始用量
        sql.append("select fbatchstartqty as qtyentrybatchstartqty ");
        //结束用量
        sql.append(",fbatchendqty as qtyentrybatchendqty");
        //是否阶梯递进
        sql.append(",fisstepfix as qtyentryisstepfix");
        //分子
        sql.append(",fqtynumerator as qtyentryqtynumerator");
        //分母
        sql.append(",fqtydenominator as qtyentryqtydenominator");
        //固定损耗
        sql.append(",ffixscrap as qtyentryfixscrap");
        //变动损耗率
        sql.append(",fscraprate as qtyentryscraprate");
        //分录id
        sql.append(",fentryid as entryId");
        sql.append(" from t_pdm_mftbomqtyentry ");
        //条件
        sql.append(" where ");
        // appendIn adds the collected entry ids as an IN condition on fentryid.
        sql.appendIn("fentryid", entryIdSet.toArray());
        DB.query(scmDBRoute, sql, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    long entryId = rs.getLong("entryId");
                    BigDecimal qtyentrybatchstartqty = rs.getBigDecimal("qtyentrybatchstartqty");
                    BigDecimal qtyentrybatchendqty = rs.getBigDecimal("qtyentrybatchendqty");
                    boolean qtyentryisstepfix = rs.getBoolean("qtyentryisstepfix");
                    BigDecimal qtyentryqtynumerator = rs.getBigDecimal("qtyentryqtynumerator");
                    BigDecimal qtyentryqtydenominator = rs.getBigDecimal("qtyentryqtydenominator");
                    BigDecimal qtyentryfixscrap = rs.getBigDecimal("qtyentryfixscrap");
                    BigDecimal qtyentryscraprate = rs.getBigDecimal("qtyentryscraprate");
                    //json形式存储
                    JSONObject json = new JSONObject();
                    json.put("qtyentrybatchstartqty", qtyentrybatchstartqty);
                    json.put("qtyentrybatchendqty", qtyentrybatchendqty);
                    json.put("qtyentryisstepfix", qtyentryisstepfix);
                    json.put("qtyentryqtynumerator", qtyentryqtynumerator);
                    json.put("qtyentryqtydenominator", qtyentryqtydenominator);
                    json.put("qtyentryfixscrap", qtyentryfixscrap);
                    json.put("qtyentryscraprate", qtyentryscraprate);
                    //缓存
                    List<JSONObject> list = qtyEntrymap.get(entryId);
                    if (list == null) {
                        list = new ArrayList<JSONObject>();
                    }
                    list.add(json);
                    qtyEntrymap.put(entryId, list);
                }
                rs.close();
                return null;
            }
        });
    }

    //判断长编码中是否出现重复分录（死循环）
    private boolean isRepeatBom(Row row) {
        boolean retFlag = false;
        // Looks for the row's own entry id earlier in its longnumber than its last occurrence; for
        // "12-7-12" and entry 12 the first index 0 is below the last index 5, so the path revisits
        // the entry.
        long entryId = row.getLong("entry_Id");
        String longnumber = row.getString("longnumber");
        String lastEntryId = String.valueOf(entryId);
        int lastEntryIndex = longnumber.lastIndexOf(lastEntryId);
        if (longnumber.indexOf(lastEntryId) < lastEntryIndex) {
            // A repeat is reported by looking up the header material's number and throwing a
            // business error naming it; if that material is not found the method returns false.
            QFilter filter = new QFilter("id", "=", row.getLong("materialId"));//过滤值为当前BOM的物料
            DataSet materialMtfDataSet = QueryServiceHelper.queryDataSet("BomFowordSearchReportTreePlugin",
                    "bd_material", "id,number", new QFilter[]{filter}, null);
            try {
                if (materialMtfDataSet.hasNext()) {
                    Row tmpRow = materialMtfDataSet.next();
                    String number = tmpRow.getString("number");
                    throw new KDBizException(String.format(ResManager.loadKDString("目标在节点“%s”处出现死循环。", "BomForwardSearchBusiness_6", "mmc-pdm-business", new Object[0]), number));
                }
            } catch (Exception e) {
                logger.info(e.toString());
                throw e;
            } finally {
                if (materialMtfDataSet != null) {
                    materialMtfDataSet.close();
                }
            }
        }
        return retFlag;
    }

    /**
     * Unchecked, so it passes out of getEntryDataSet's recursion and getDataSet turns it into the
     * dead-cycle error.
     */
    private static class MoreLevleException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public MoreLevleException(String msg) {
            super(msg);
        }

    }

    private DataSet getLastLevelSet(DataSet globalDataSet) {
        // Combines the deepest stored child layer with the leaf rows recorded by tasks into one
        // dataset in the root layout; the caller closes the result.
        DataSet lastLevelDataSet = this.lastDataSetMap.get("lastLevel2");
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(globalDataSet.getRowMeta());
        DataSet lastLevelSet = null;

        // Leaf rows are appended in the order tasks recorded them, which follows thread timing.
        for (int i = 0; i < this.lastDataSetList.size(); i++) { //拿到现在获得的最底层dataset
            Row row = this.lastDataSetList.get(i);
            builder.append(row);
        }
        lastLevelSet = builder.build();
        if(lastLevelDataSet == null){
            lastLevelDataSet = lastLevelSet.copy();
        }else if(lastLevelSet != null){
            DataSet lastLevelDataSetTmp = lastLevelDataSet.union(lastLevelSet);
            lastLevelDataSet.close();
            lastLevelDataSet = lastLevelDataSetTmp;
        }
        if (lastLevelSet != null) {
            lastLevelSet.close();
        }
        if (lastLevelDataSet == null) {
            lastLevelDataSet = globalDataSet.copy();
        }
        try {
            // Walks a copy so the returned dataset stays unread, adding one key per row to
            // lastLevelIds.
            DataSet tmpDataSet = lastLevelDataSet.copy();
            try {
                while (tmpDataSet.hasNext()) {
                    Row row = tmpDataSet.next();
                    long entrymaterialId = row.getLong("entrymaterialId");
                    long entryversion = row.getLong("entryversion");
                    long entryauxproperty = row.getLong("entryauxproperty");
                    String lastLevelId = Long.toString(entrymaterialId) + Long.toString(entryversion) + Long.toString(entryauxproperty);
                    lastLevelIds.add(lastLevelId);
                }
            } finally {
                if (tmpDataSet != null) {
                    tmpDataSet.close();
                }
            }
            return lastLevelDataSet;
        } catch (Exception e) {
            logger.info(e.toString());
            throw e;
        }
    }

    /*
    特征转换为对应物料，一个特征可复制出多个物料分录
     */
    private List<Map<String, Object>> featureTypeToMat(List<Map<String, Object>> dataMapList) {
        if (dataMapList == null) {
            return dataMapList;
        }
        // Collects the feature types and units of feature entries (type B) only; other rows pass
        // through unchanged.
        int size = dataMapList.size();
        Set<Long> featureTypeSet = new HashSet<>(size);
        Set<Long> unitSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataMapList.get(i);
            String entryType = String.valueOf(dataMap.get("entrytype"));
            if (!"B".equals(entryType)) {//如果不是特征
                continue;
            }
            Object featureTypeObj = dataMap.get("featuretype");
            long entryunit = BOMExpandConfigBusiness.getLongValue(dataMap.get("entryunit"));
            if (entryunit != 0L) {
                unitSet.add(entryunit);
            }
            long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
            // A feature type of 0 also goes into the set, but createFeatureTypeEntry drops such
            // rows later.
            featureTypeSet.add(featureTypeId);
        }
        Set<Long> matIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> map = new HashMap<>(size);
        if (!featureTypeSet.isEmpty()) {
            // Feature types map to materials through product configuration schemes with status C
            // and enable 1; one feature type can map to several materials.
            QFilter filter = new QFilter("featureinfo.featuretype", "in", featureTypeSet);
            QFilter statusQFilter = new QFilter("status", "=", "C");
            QFilter useQFilter = new QFilter("enable", "=", "1");
            DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",
                    "pdm_proconfigscheme",
                    "materielnum,featureinfo.featuretype featureTypeId",
                    new QFilter[]{filter.and(statusQFilter).and(useQFilter)},
                    null);
            try {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long material = row.getLong("materielnum");
                    long featureTypeId = row.getLong("featureTypeId");
                    Set<Long> set = map.get(featureTypeId);
                    if (set == null) {
                        set = new HashSet<>(16);
                    }
                    set.add(material);
                    map.put(featureTypeId, set);
                    matIdSet.add(material);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            Map<Long, Map<String, Object>> retMatMap = getFeatureTypeMaterial(matIdSet);
            return this.createFeatureTypeEntry(dataMapList, map, retMatMap, unitSet);
        } else {
            return dataMapList;
        }
    }

    private Map<Long, Map<String, Object>> getFeatureTypeMaterial(Set<Long> matIdSet) {
        // Empty input skips the query.
        if (matIdSet.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Map<String, Object>> retMatMap = new HashMap<>(matIdSet.size());
        // Only materials with status C and enable 1 come back, keyed by id with number and base
        // unit; scheme materials missing here are left out in createFeatureTypeEntry.
        QFilter filter = new QFilter("id", "in", matIdSet);
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter useQFilter = new QFilter("enable", "=", "1");
        DataSet dataSet = QueryServiceHelper.queryDataSet("BOMForwardSearchReportPlugin",
                "bd_material",
                "id,number,baseunit",
                new QFilter[]{filter.and(statusQFilter).and(useQFilter)},
                null);

        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long matId = row.getLong("id");
                String matNum = row.getString("number");
                long baseUnit = row.getLong("baseunit");
                Map<String, Object> matMap = new HashMap<>(16);
                matMap.put("number", matNum);
                matMap.put("baseunit", baseUnit);
                retMatMap.put(matId, matMap);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return retMatMap;
    }

    private Map<Long, List<Map<String, Object>>> getWorkEntryInfo(List<Map<String, Object>> childList) {
        if (childList != null && !childList.isEmpty()) {
            int size = childList.size();
            Map<Long, List<Map<String, Object>>> retMap = new HashMap<>(size);
            Set<Long> entryIdSet = new HashSet<>(size);
            // Jump-level entries are not split, so only the other entries' ids are queried.
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = childList.get(i);
                boolean entryisjumplevel = (boolean) dataMap.get("entryisjumplevel");
                if (!entryisjumplevel) {
                    long entryId = (long) dataMap.get("entry_Id");
                    entryIdSet.add(entryId);
                }
            }
            if (entryIdSet.isEmpty()) {
                return retMap;
            }
            SqlBuilder sb = new SqlBuilder();
            sb.append(" select");
            sb.append(" fworkcenter ").append(" as ").append(FWORKCENTER);
            sb.append(",fworkstation ").append(" as ").append(FWORKSTATION);
            sb.append(",fworkentryqty ").append(" as ").append(FWORKENTRYQTY);
            sb.append(",fentryid ").append(" as ").append(FENTRYID);
            sb.append(" from t_fmm_bomworkstation ");
            sb.append(" where  ");
            sb.appendIn(FENTRYID, entryIdSet.toArray());
            // Results are grouped by entry id into lists of center, station and quantity maps.
            DataSet ds = DB.queryDataSet(getAlgoxKeyString("getWorkStationEntryData"), scmDBRoute, sb);
            try {
                for (Row row : ds) {
                    Long fentryid = row.getLong(FENTRYID);
                    BigDecimal fworkentryqty = row.getBigDecimal(FWORKENTRYQTY);
                    Long fworkcenter = row.getLong(FWORKCENTER);
                    Long fworkstation = row.getLong(FWORKSTATION);
                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put(FWORKENTRYQTY, fworkentryqty);
                    dataMap.put(FWORKSTATION, fworkstation);
                    dataMap.put(FWORKCENTER, fworkcenter);
                    dataMap.put(FENTRYID, fentryid);
                    List<Map<String, Object>> dataList = retMap.get(fentryid);
                    if (dataList == null) {
                        dataList = new ArrayList<>(16);
                    }
                    dataList.add(dataMap);
                    retMap.put(fentryid, dataList);
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            return retMap;
        } else {
            return new HashMap<>(16);
        }
    }

    private String getAlgoxKeyString(String paramString) {
        // Produces a query tag made of the class name, an underscore and the given text.
        return BomForwardSearchBusiness.class.getName() + "_" + paramString;
    }


    /**
     * 组织子件的特征数据，一个特征会存在多个子件。
     *
     * @param dataMapList
     * @param proSchemeMap
     * @param matMap
     * @param unitSet
     * @return
     */
    private List<Map<String, Object>> createFeatureTypeEntry(
            List<Map<String, Object>> dataMapList,
            Map<Long, Set<Long>> proSchemeMap,
            Map<Long, Map<String, Object>> matMap,
            Set<Long> unitSet) {
        // Non-feature rows pass through; a feature row with type 0 is dropped, one without a
        // matching scheme is kept as is, and otherwise one row per resolved material replaces it.
        if (dataMapList != null && !dataMapList.isEmpty() && proSchemeMap != null) {
            Set<Long> allMatIdset = matMap.keySet();
            BomUnitConvertBusiness unitConvertImp = new BomUnitConvertBusiness();
            Map<String, DynamicObject> unitMap = new HashMap<>(allMatIdset.size());
            // Common unit rules for the feature entry units are loaded once for the whole list.
            Map<String, DynamicObject> allCommonUnitMap = unitConvertImp.getAllCommonConvertRule(unitSet);
            boolean isFirstLoad = true;
            int size = dataMapList.size();
            List<Map<String, Object>> retList = Collections.synchronizedList(new ArrayList<>(size));
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = dataMapList.get(i);
                String entryType = String.valueOf(dataMap.get("entrytype"));
                Object featureTypeObj = dataMap.get("featuretype");
                long entryunit = BOMExpandConfigBusiness.getLongValue(dataMap.get("entryunit"));
                BigDecimal convertrate = (BigDecimal) (dataMap.get("convertrate"));
                if (!"B".equals(entryType)) {
                    retList.add(dataMap);
                } else {
                    long featureTypeId = BOMExpandConfigBusiness.getLongValue(featureTypeObj);
                    if (featureTypeId == 0L && "B".equals(entryType)) {
                        continue;
                    }
                    Set<Long> matSet = proSchemeMap.get(featureTypeId);
                    if (matSet == null) {
                        retList.add(dataMap);
                    } else {
                        int matSize = matSet.size();
                        DynamicObject unitObj = null;

                        for (long entryMatId : matSet) {
                            Map<String, Object> matObj = matMap.get(entryMatId);
                            if (matObj == null) {
                                continue;
                            }
                            long baseUnit = BOMExpandConfigBusiness.getLongValue(matObj.get("baseunit"));
                            BigDecimal newConvertrate = convertrate;
                            // When the material's base unit differs from the entry unit the rate
                            // is converted: first by the common entry-to-base rule, then by a
                            // material-specific rule, then by the reverse common rule with
                            // isBackWard set.
                            if (baseUnit != entryunit) {
                                boolean isBackWard = false;
                                unitObj = allCommonUnitMap.get(entryunit + "-" + baseUnit);
                                if (unitObj == null) {
                                    // isFirstLoad is true only on the first material-specific
                                    // lookup, after which unitMap is reused.
                                    unitObj = unitConvertImp.getMultiTypeUnit(entryMatId + "-" + entryunit, isFirstLoad, unitMap, allMatIdset, unitSet);
                                    isFirstLoad = false;
                                }
                                if (unitObj == null) {
                                    isBackWard = true;
                                    unitObj = allCommonUnitMap.get(baseUnit + "-" + entryunit);
                                }
                                newConvertrate = unitConvertImp.convert(unitObj, convertrate, isBackWard);
                            }
                            // A single material reuses the original map; several materials each
                            // get a shallow copy so their fields don't overwrite each other.
                            Map<String, Object> newMap = matSize == 1 ? dataMap : mapCopy(dataMap);
                            newMap.put("entrymaterialId", entryMatId);
                            // The name column holds the material id, as entrymaterialname does in
                            // the select list.
                            newMap.put("entrymaterialname", entryMatId);
                            newMap.put("convertrate", newConvertrate);
                            newMap.put("entryunit", baseUnit);
                            retList.add(newMap);
                        }
                    }
                }
            }
            return retList;
        } else {
            return dataMapList;
        }
    }

    private Map<String, Object> mapCopy(Map<String, Object> dataMap) {
        // Shallow copy whose values are shared; null or empty input gives a new empty map, which
        // workCenterEntryFilter treats as nothing to add.
        if (dataMap != null && !dataMap.isEmpty()) {
            //克隆Map对象
            Map<String, Object> retMap = new HashMap<>(dataMap.size());
            Set<Map.Entry<String, Object>> set = dataMap.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                retMap.put(entry.getKey(), entry.getValue());
            }
            return retMap;
        } else {
            return new HashMap<>(16);
        }
    }

    public String getSelectItems(String bomLevel) {
        StringBuilder sb = new StringBuilder();
        // proMatId and demandCount are written as literals, so both must be set before this is
        // called.
        sb.append(proMatId);
        sb.append(" proMatId");
        sb.append(',');
        sb.append(demandCount);
        sb.append(" demandCount");
        sb.append(",entry.seq entrySeq");
        sb.append(",Right((concat('0000000',entry.seq)),7) sortseq");
        sb.append(",id ");//主键id
        sb.append(",createorg");//创建组织
        sb.append(",type ");//该BOM的类型
        sb.append(",number ");//bom单据编号
        sb.append(",material materialInfo");
        sb.append(",materialId materialId");//该BOM的物料id
        sb.append(",materialId materialname");
        sb.append(",configuredcode configCode ");//配置号
        sb.append(",version bomVer ");//版本
        sb.append(",auxproperty auxproperty ");//辅助属性
        sb.append(",replaceno ");//替换方案编号
        sb.append(",wbs ");
        // entryId carries a leading dash so DateSetTask can append it straight to the parent's
        // longnumber.
        sb.append(",concat('-',entry.id) entryId");//分录id
        sb.append(",entry.id entry_Id");//分录id
        sb.append(",entry.entrytype entrytype");//子件类型
        sb.append(",entry.featuretype featuretype");//特征类型
        sb.append(",entry.featuretype featuretypename");
        sb.append(",entry.entryversion entryversion");//分录子件版本
        sb.append(",entry.entryunit entryunit");//单位
        sb.append(",entry.entryqtynumerator entryqtynumerator");//分子
        sb.append(",entry.entryqtydenominator entryqtydenominator");//分母
        sb.append(",0.0 entryunitqty");
        sb.append(",entry.entryfixscrap entryfixscrap");//固定损耗
        sb.append(",entry.entryscraprate entryscraprate");//变动损耗率
        sb.append(",entry.entryqtytype entryqtytype");//用量类型
        sb.append(",\"false\" as issolid");
        sb.append(",entry.entryauxproperty entryauxproperty");//辅助属性id
        sb.append(",entry.entryvaliddate entryvaliddate");//生效日期
        sb.append(",entry.entryinvaliddate entryinvaliddate");//失效日期
        sb.append(",entry.entrymaterial entrymaterialInfo");

        sb.append(",entry.entrymaterialid entrymaterialId");//子物料id
        sb.append(",entry.entrymaterialid entrymaterialname");//子物料id

        sb.append(",entry.entryconfiguredcode entryConfigCode");
        sb.append(",entry.entrymaterialattr entrymaterialattr");//物料属性
        sb.append(",entry.entryisjumplevel entryisjumplevel");//是否跳层
        sb.append(",entry.entryownertype entryownertype");//货主类型
        sb.append(",entry.entryowner entryowner");//货主
        sb.append(",entry.entryissuemode entryissuemode");//发料方式
        sb.append(",entry.entryisbackflush entryisbackflush");//是否倒冲
        sb.append(",entry.entrysupplyorg entrysupplyorg");//供应组织
        sb.append(",entry.entryisstockalloc entryisstockalloc");//是否库存分配
        sb.append(",entry.entrywarehouse entrywarehouse");//仓库
        sb.append(",entry.entrylocation entrylocation");//仓位
        sb.append(",entry.entryoutorg entryoutorg");//调出组织
        sb.append(",entry.entryoutwarehouse entryoutwarehouse");//调出仓库
        sb.append(",entry.entryoutlocation entryoutlocation");//调出仓位
        sb.append(",entry.configproperties entryconfigproperties");//配置属性
        sb.append(",");
        sb.append(demandCount);
        // SQL-side usage demandCount × numerator / denominator, for example 10 × 2 / 4 = 5;
        // firstLevelCommonUsed keeps it only for usage types other than B and C.
        sb.append("*entry.entryqtynumerator/entry.entryqtydenominator commonused");//用量
        sb.append(",1.0 convertrate");//换算率
        sb.append(",");
        // The parent usage literal is written with 20 decimal places.
        sb.append(demandCount.setScale(20));
        sb.append(" pcommonused");//上层用量
        // The root query runs before getEntryDataSet clears isFisrt, so roots get bomlevel
        // "1.<seq>".
        if (isFisrt) {
            sb.append(",concat('1.',entry.seq) bomlevel");
        } else {
            sb.append(",concat('',entry.seq) bomlevel");
        }
        // Root rows show level '1'; DateSetTask writes the dashed level text for children.
        sb.append(",'1' level");
        sb.append(",concat('',entry.id) longnumber");
        sb.append(",'0'  parentfxd");//父节点固定用量状态
        sb.append(",'0'  isauxbom");
        // 分录的替换方案相关信息
        sb.append(",entry.entryisreplace as entryisreplace");          //是否可替换
        sb.append(",entry.entryreplaceplan as entryreplaceplan");      //替换方案
        sb.append(",entry.entryisreplaceplanmm as entryisreplaceplanmm");
        sb.append(",entry.entryreplacegroup as entryreplacegroup");    //替换组
        sb.append(",entry.reppriority as reppriority");                //替换优先级

        return sb.toString();
    }

    public String getShowTogeterItems() {
        // Grouping keys for show type B; rows that differ in any of these columns, including the
        // header version tmpver and the WBS, stay separate when commonused is summed.
        StringBuilder sb = new StringBuilder();
        sb.append("entrymaterialId");
        sb.append(",entrymaterialname");
        sb.append(",featuretype");
        sb.append(",featuretypename");
        sb.append(",entrymaterialattr");
        sb.append(",entryversion");//分录子件版本
        sb.append(",entryunit");
        sb.append(",entryqtytype");
        sb.append(",entryauxproperty");
        sb.append(",entryConfigCode");
        sb.append(",tmpver");
        sb.append(",wbs");
        return sb.toString();
    }

    private boolean isWorkStationFilter() {
        // True only when both the work-center set and the work-station map have entries.
        return workCerterSet != null && !workCerterSet.isEmpty()
                && workStationMap != null && !workStationMap.isEmpty();
    }

    private Map<String, List<Map<String, Object>>> buildMap(List<Map<String, Object>> childList, Set<Long> bomVersionIds) {
        // Also adds each candidate's non-zero header version to the caller's bomVersionIds.
        int size = childList.size();
        Map<String, List<Map<String, Object>>> dataMap = new HashMap<>(64);
        for (int i = 0; i < size; i++) {
            Map<String, Object> childMap = childList.get(i);
            long childMaterialId = (long) childMap.get("materialId");
            long childConfigCode = (long) childMap.get("configCode");
            long auxproperty = (long) childMap.get("auxproperty");
            String keyString = buildKeyString(childMaterialId, childConfigCode, auxproperty);
            List<Map<String, Object>> list = dataMap.get(keyString);
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(childMap);
            dataMap.put(keyString, list);
            long bomVerId = BOMExpandConfigBusiness.getLongValue(childMap.get("bomVer"));
            if (bomVerId != 0) {
                bomVersionIds.add(bomVerId);
            }
        }
        return dataMap;
    }

    private String buildKeyString(Long childMaterialId, Long childConfigCode, Long auxproperty) {
        // Joins with underscores, so 100, 0 and 7 give "100_0_7"; buildMap and getEntryDataSet
        // have to build keys the same way.
        return childMaterialId + "_" + childConfigCode + "_" + auxproperty;
    }


}
