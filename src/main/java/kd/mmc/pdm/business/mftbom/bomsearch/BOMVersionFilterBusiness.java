/*
 * Selects and checks BOM versions against a query time, reading version ids from row maps keyed by
 * field name plus the comparison suffix no, and querying bd_bomversion_new. A row's version id
 * comes from "pversion"+no when the map has that key, and otherwise from "bomVer"+no, read through
 * BOMExpandConfigBusiness.getLongValue. A version counts as valid when its status is C, enable is
 * 1, and effectdate <= searchTime < invaliddate. The two getTheLastVerOfMaterial overloads pick
 * the valid version whose effect date is closest before the query time. The second overload takes
 * a set computed beforehand by getIsEnableVersionIdSet, so the validity query can be shared across
 * calls.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料清单版本过滤器
 * 
 *
 */
public class BOMVersionFilterBusiness {

    /**
     * 按版本过滤数据
     * @param dataList
     * @param verId
     * @return 过滤后的集合，只保留指定版本的记录
     */
    public static List<Map<String, Object>> versionFilter(List<Map<String, Object>> dataList, long verId,
            Date searchTime, String no){
        if(dataList == null || dataList.isEmpty()) {
            // Null or empty input gives a new empty list, never null.
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> retList = new ArrayList<>(dataList.size());
        int size =  dataList.size();
        for(int i=0; i<size; i++) {
            Map<String, Object> dataMap = dataList.get(i);
            //存在配置展开的父项版本时优先使用
            Long bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get("bomVer"+ no));
            String configBomVersion = "pversion"+ no;
            // The "pversion" key takes priority whenever it is present, even when "bomVer" is also
            // filled.
            if(dataMap.containsKey(configBomVersion)) {
                bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get(configBomVersion));
            }
            // The Long is unboxed for this comparison, so the match is by value.
            if(bomVerId == verId) {
                retList.add(dataMap);
            }
        }
        
        return retList;
    }
    
    /**
     * 判断物料版本是否生效
     * @param dataList 比较的数据
     * @param searchTime 查询时间
     * @return 是否生效验证集合  <版本Id, 是否生效>
     */
    public static Map<Long, Boolean> isVerEnable(final List<Map<String, Object>> dataList,
            final Date searchTime, final String no){
        if(dataList == null || dataList.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, Boolean> retMap = new HashMap<>(dataList.size());
        Set<Long> bomVerSet = new HashSet<>(dataList.size());
        for(int i=0; i<dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            // A missing entry version counts as 0 and is skipped, so only real ids are queried.
            long entryVerId = dataMap.get("entryversion"+no) == null ? 0:
                Long.parseLong(dataMap.get("entryversion"+no).toString());
            if(entryVerId != 0) {
                bomVerSet.add(entryVerId);
            }
        }
        
        // Versions that fail the status or enable filter are missing from the returned map, not
        // mapped to false. Callers have to treat a missing key as not valid.
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        String fields = "id,effectdate,invaliddate";
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[] { idFilter, status, enable });
        for(DynamicObject bomVer :  bomVerCol) {
            long id = bomVer.getLong("id");
            Date effectdate = bomVer.getDate("effectdate");
            Date invaliddate = bomVer.getDate("invaliddate");
            // Same bounds as the other checks (effectdate <= t <
            // invaliddate), so a version that takes effect exactly at searchTime is true. A null
            // date throws.
            if(searchTime.before(invaliddate) && !searchTime.before(effectdate)) {
                retMap.put(id, true);
            }else {
                retMap.put(id, false);
            }
        }

        return retMap;
    }

    /**
     * 判断一个版本是否有效
     * 
     * @param bomVerId 版本ID
     * @return 版本在查询时间是否生效
     */
    public static boolean isVerEnable(long bomVerId, Date searchTime, String no) {
        // A single exists query tests all conditions at once, using the same date bounds as the
        // other checks.
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "=", bomVerId);
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        if (QueryServiceHelper.exists("bd_bomversion_new",
                new QFilter[] { idFilter, status, enable, startTime, endTime })) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 寻找对应时间生效的物料的最近版本（找不到则返回0）
     * @param dataList 查询数据
     * @param searchTime 查询时间
     * @param no 第几个集合要展开
     * @return 生效日期离查询时间最近的有效版本
     */
    public static long getTheLastVerOfMaterial(final List<Map<String, Object>> dataList,
            final Date searchTime, final String no) {
        // 存在多个生效版本时，保留生效日期离查询时间最近的一个版本
        long retVerId = 0;
        
        // The helper has already dropped zero ids and merged duplicates, so an empty set means
        // there is nothing to query.
        Set<Long> bomVerSet = getBomVsrsionIdSet(dataList, no);
        if (bomVerSet.isEmpty()) {
            return retVerId;
        }
        long longSearchTime = searchTime.getTime();
        long timeTmp = 0;
        
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        // Because only versions in effect at searchTime are returned, betweenTime below is never
        // negative.
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        String fields = "id,effectdate,invaliddate";
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[] { idFilter, startTime, endTime, status, enable });
        for(DynamicObject bomVer :  bomVerCol) {
            long id = bomVer.getLong("id");
            Date effectdate = bomVer.getDate("effectdate");
            long longEffectTime = effectdate.getTime();  
            long betweenTime = longSearchTime - longEffectTime;
            //retVerId为0表示尚未记录版本
            if (retVerId != 0 && timeTmp < betweenTime) {
                // 继续查找更近的版本
                continue;
            }else {
                timeTmp = betweenTime;
                retVerId = id;
            }
            
        }
        
        return retVerId;
    }
    
    /**
     * 获取在查询时间生效的版本
     * @param bomVerIdSet 版本id集合
     * @param searchTime 时间
     * @return 生效的版本id集合
     */
    
    public static Set<Long> getIsEnableVersionIdSet(Set<Long> bomVerIdSet, Date searchTime) {
        // Null or empty input is returned as it is, so null stays null.
        if (bomVerIdSet != null && !bomVerIdSet.isEmpty()) {
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            QFilter idFilter = new QFilter("id", "in", bomVerIdSet);
            QFilter startTime = new QFilter("effectdate", "<=", searchTime);
            QFilter endTime = new QFilter("invaliddate", ">", searchTime);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id",
                    new QFilter[] { idFilter, status, enable, startTime, endTime });
            // A new set of only the ids that pass every filter is returned.
            return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        }
        return bomVerIdSet;
    }

    /**
     * 寻找对应时间生效的物料的最近版本（找不到则返回0）
     * 
     * @param dataList 查询数据
     * @param searchTime 查询时间
     * @param no 第几个集合要展开
     * @param enableVersionIds 生效的版本id集合
     * @return 生效日期离查询时间最近的有效版本
     */
    public static long getTheLastVerOfMaterial(final List<Map<String, Object>> dataList, final Date searchTime,
            final String no, Set<Long> enableVersionIds) {
        long retVerId = 0;
        Set<Long> bomVerSet = getBomVsrsionIdSet(dataList, no);
        if (bomVerSet.isEmpty()) {
            return retVerId;
        }
        long longSearchTime = searchTime.getTime();
        long timeTmp = 0;
        QFilter idFilter = new QFilter("id", "in", bomVerSet);
        String fields = "id,effectdate,invaliddate";
        // This query filters only by id; validity comes from enableVersionIds, which should be
        // built for the same searchTime.
        DynamicObjectCollection bomVerCol = QueryServiceHelper.query("bd_bomversion_new", fields,
                new QFilter[] { idFilter });
        for (DynamicObject bomVer : bomVerCol) {
            long id = bomVer.getLong("id");
            if (!enableVersionIds.contains(id)) {
                continue;
            }
            Date effectdate = bomVer.getDate("effectdate");
            long longEffectTime = effectdate.getTime();
            // Without a date filter, versions that take effect after searchTime are excluded only
            // through enableVersionIds. If such an id is in the set, the gap here would be
            // negative.
            long betweenTime = longSearchTime - longEffectTime;
            // retVerId为0表示尚未记录版本
            if (retVerId != 0 && timeTmp < betweenTime) {
                continue;
            } else {
                timeTmp = betweenTime;
                retVerId = id;
            }

        }

        return retVerId;
    }

    /**
     * Collects the distinct non-zero version ids using the same pversion-over-bomVer rule as
     * versionFilter. Null or empty input gives an empty set.
     */
    private static Set<Long> getBomVsrsionIdSet(List<Map<String, Object>> dataList, String no) {
        if (dataList == null || dataList.isEmpty()) {
            return new HashSet<>(16);
        }
        int size = dataList.size();
        Set<Long> bomVerSet = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> dataMap = dataList.get(i);

            String configBomVersion = "pversion" + no;
            long bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get("bomVer" + no));
            if (dataMap.containsKey(configBomVersion)) {
                bomVerId = BOMExpandConfigBusiness.getLongValue(dataMap.get(configBomVersion));
            }
            // 版本为空则跳过
            if (bomVerId == 0) {
                continue;
            } else {
                bomVerSet.add(bomVerId);
            }
        }
        return bomVerSet;
    }

    /**
     * 获取所有版本生效信息
     * 
     * @param bomVerIdSet
     * @param searchTime
     * @return <物料id, 版本id列表>
     */
    public static Map<Long, List<Long>> getNewBomVersionIdList(Set<Long> bomVerIdSet, Date searchTime) {
        Map<Long, List<Long>> matVersionMap = new HashMap<>(16);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter idFilter = new QFilter("id", "in", bomVerIdSet);
        QFilter startTime = new QFilter("effectdate", "<=", searchTime);
        QFilter endTime = new QFilter("invaliddate", ">", searchTime);
        // The sort puts each material's versions newest-effective first, so element 0 of each list
        // is the one closest before searchTime.
        String orderBy = "material asc,effectdate desc";
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_bomversion_new", "id,material,effectdate",
                new QFilter[] { idFilter, status, enable, startTime, endTime }, orderBy);
        for (DynamicObject version : coll) {
            Long materialId = version.getLong("material");
            Long versionId = version.getLong("id");
            List<Long> versionIdList = matVersionMap.get(materialId);
            // A new list is made the first time a material appears; putting it back on every row
            // is harmless because the key maps to the same list.
            if (versionIdList == null) {
                versionIdList = new ArrayList<>(16);
            }
            versionIdList.add(versionId);
            matVersionMap.put(materialId, versionIdList);
        }
        return matVersionMap;
    }

}
