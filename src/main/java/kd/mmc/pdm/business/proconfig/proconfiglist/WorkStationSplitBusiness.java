/*
 * Static helpers for BOM child rows. splitWorkStation resets each child's workcenter and
 * workstation to 0 and its workentryqty to zero, changing the list in place. The two
 * genLongMaterialIds variants build a material path joined by '%'; they differ only in which map
 * keys hold the parent and child material.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.log4j.Logger;

/**
 *
 * 工作站拆分业务类
 */
public class WorkStationSplitBusiness {
    private static final DBRoute scmDBRoute = new DBRoute("scm");
    private static final String FIELD_FWORKCENTER = "fworkcenter";// 工作中心
    private static final String FIELD_FWORKSTATION = "fworkstation";// 工作站
    private static final String FIELD_FWORKENTRYQTY = "fworkentryqty";
    private static final String FIELD_FENTRYID = "fentryid";
    private static final String FIELD_FCHILDMATERIALID = "fchildMaterialId";// 子项物料id
    private static final String FIELD_FTOPMATERIALID = "ftopMaterialId";// 最顶阶物料
    private static final String FIELD_FSECONDMATERIALID = "fsecondMaterialId";
    private static final String FIELD_FPARENTMATERIALID = "fparentMaterialId";// 父项id

    private static Logger logger = Logger.getLogger(WorkStationSplitBusiness.class);

    private WorkStationSplitBusiness() {}

    public static List<Map<String, Object>> splitWorkStation(List<Map<String, Object>> retChildBomList,
        Set<Long> workCenterSet, Map<Long, Set<Long>> workStationMap, BigDecimal demandCount,
        BigDecimal pCommonused) {
        // A null or empty input gives a new empty list; otherwise the same list object is returned
        // after its rows are changed.
        if (null == retChildBomList || retChildBomList.isEmpty()) {
            return new ArrayList<>(16);
        }

        // 每个子项的工作中心、工作站置空，数量置零
        for (int i = 0; i < retChildBomList.size(); i++) {
            Map<String, Object> childMap = retChildBomList.get(i);
            childMap.put("workcenter", 0L);
            childMap.put("workstation", 0L);
            childMap.put("workentryqty", BigDecimal.ZERO);
        }

        return retChildBomList;
    }

    /**
     * Example: with no parent path, pmaterial 100 and entrymaterial_id 200 give "100%200"; a later
     * call with parent "100%200" and child 300 gives "100%200%300".
     */
    public static String genLongMaterialIds(String parentLongMaterialIds, Map<String, Object> map) {
        String childMaterial = PlatformUtils.getStringValue(map, "entrymaterial_id");
        if (StringUtils.isEmpty(parentLongMaterialIds)) {
            String parentMaterial = PlatformUtils.getStringValue(map, "pmaterial");
            return parentMaterial + "%" + childMaterial;
        } else {
            return parentLongMaterialIds + "%" + childMaterial;
        }
    }

    /**
     * Builds the same path as genLongMaterialIds, but reads the keys materialId and
     * entrymaterialId.
     */
    public static String genLongMaterialIdsMftbom(String parentLongMaterialIds, Map<String, Object> map) {
        String childMaterial = PlatformUtils.getStringValue(map, "entrymaterialId");
        if (StringUtils.isEmpty(parentLongMaterialIds)) {
            String parentMaterial = PlatformUtils.getStringValue(map, "materialId");
            return parentMaterial + "%" + childMaterial;
        } else {
            return parentLongMaterialIds + "%" + childMaterial;
        }
    }
}
