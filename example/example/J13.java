package example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.mftbom.bomsearch.BomBackwardSearchBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * J13 backward (where-used) BOM search, as the where-used report calls it: for the chosen child
 * material its feature types come from getFeatureTypeByMat(Set) (for a chosen feature type, its
 * materials from getFeatureTypeByMat(long)); the BOM entries holding the material (entry version as
 * chosen) or one of those feature types are the first level; then for each show type a new
 * BomBackwardSearchBusiness(isLeaf "false", demand, false, levelCount, expandConfig).getDataSet(
 * allDataFilter, matDataFilter, featureDataFilter, showType, false, searchDate, replaceNo, "", true,
 * materials, bomVersionId, wbsId) gives the rows. getMaterialInfo(material) lists the material's
 * manufacturing info records.
 * args: {"materialid" or "featuretypeid", "demandcount", "searchdate", "bomexpandconfigid",
 * "showtypes": ["A", "B", "C"], "levelcount", "insteadnumid", "bomversionid", "fields": [...]}
 * Result: featuretypes, materials, materialinfo, and show type -> rows.
 */
public class J13 {

    public static Object run(JSONObject args) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        BomBackwardSearchBusiness business = newBusiness(args);
        Set<Long> matIds = new HashSet<>();
        Set<Long> featureTypes = new HashSet<>();
        // The sets are filled here only for the output. search() repeats the lookup with fresh
        // sets for every show type.
        lookUp(business, args, matIds, featureTypes);
        out.put("featuretypes", featureTypes);
        out.put("materials", matIds);
        // Loaded by "materialid" even when the search was made by feature type.
        DynamicObject material = BusinessDataServiceHelper.loadSingle(args.getLongValue("materialid"), "bd_material");
        out.put("materialinfo", business.getMaterialInfo(material));
        JSONArray showTypes = args.getJSONArray("showtypes");
        for (int i = 0; i < showTypes.size(); i++) {
            String showType = showTypes.getString(i);
            out.put(showType, J12.rows(search(args, showType), args.getJSONArray("fields")));
        }
        return out;
    }

    private static BomBackwardSearchBusiness newBusiness(JSONObject args) {
        BigDecimal demand = args.containsKey("demandcount") ? args.getBigDecimal("demandcount") : BigDecimal.ONE;
        int levelCount = args.containsKey("levelcount") ? args.getIntValue("levelcount") : 30;
        DynamicObject expandConfig = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig");
        expandConfig.set("id", args.getLongValue("bomexpandconfigid"));
        return new BomBackwardSearchBusiness("false", demand, false, levelCount, expandConfig);
    }

    /** The report's first step: the chosen material's feature types, or the chosen feature type's materials. */
    private static QFilter lookUp(BomBackwardSearchBusiness business, JSONObject args, Set<Long> matIds,
            Set<Long> featureTypes) {
        long materialId = args.getLongValue("materialid");
        long featureTypeId = args.getLongValue("featuretypeid");
        // A chosen material wins over a chosen feature type when both are given.
        if (materialId != 0L) {
            matIds.add(materialId);
            featureTypes.addAll(business.getFeatureTypeByMat(matIds));
            return new QFilter("entry.entrymaterialid", "in", matIds);
        }
        // With neither given, both sets stay empty.
        if (featureTypeId != 0L) {
            matIds.addAll(business.getFeatureTypeByMat(featureTypeId));
            featureTypes.add(featureTypeId);
        }
        // With no material chosen, the material filter asks for id -1, so the feature-type filter
        // supplies the first level.
        return new QFilter("entry.entrymaterialid", "=", -1L);
    }

    /** One where-used search with the given show type. */
    public static DataSet search(JSONObject args, String showType) throws Exception {
        BomBackwardSearchBusiness business = newBusiness(args);
        Set<Long> matIds = new HashSet<>();
        Set<Long> featureTypes = new HashSet<>();
        QFilter material = lookUp(business, args, matIds, featureTypes);
        long bomVersionId = args.getLongValue("bomversionid");
        Date searchDate = PlatformUtils.getDateValue(args, "searchdate");
        DynamicObject insteadObj = J12.replaceNo(args);
        QFilter[] allDataFilter = J12.allDataFilter(searchDate);
        // The entry version is matched as given, and 0 is also matched when no version is chosen.
        QFilter[] matDataFilter = ArrayUtils.add(ArrayUtils.add(allDataFilter,
            new QFilter("entry.entryversion", "=", bomVersionId)), material);
        // Built from a copy of the shared filters, so it does not share an array with the material
        // filter.
        QFilter[] featureDataFilter = ArrayUtils.add(allDataFilter.clone(), new QFilter("entry.featuretype", "in", featureTypes));
        // isshowlast is always false here. The materials found by the lookup go to the search as
        // well.
        return business.getDataSet(allDataFilter, matDataFilter, featureDataFilter, showType, false, searchDate,
            insteadObj, "", true, matIds, bomVersionId, args.getLongValue("wbsid"));
    }
}
