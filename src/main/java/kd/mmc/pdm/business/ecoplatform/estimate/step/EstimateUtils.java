/*
 * Static helpers for the estimate steps. They read field mappings from a bill field transfer
 * record, build per-run cache keys from a log id, and read cache parameters, with a default
 * lifetime.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

public class EstimateUtils {
	public static final String REDIS_PATCH = "mmc-pdm-ecoestimate";
	
	public static List<String> getSRFields(Long bftransferId,boolean isfrom) {
		// An id rejected by isNullLong yields an empty list without loading anything.
		if(PlatformUtils.isNullLong(bftransferId)) {
			return new ArrayList<>(16);
		}
		DynamicObject fs = BusinessDataServiceHelper.loadSingleFromCache(bftransferId, "mrp_billfieldtransfer");
		DynamicObjectCollection relations = fs.getDynamicObjectCollection("entryentity");
		//isfrom为true取源字段标识，否则取目标字段标识
		String fromKey = "sourcefieldflag";
		String toKey = "destfieldflag";
		List<String> ret = new ArrayList<>();
		// Returns one flag per mapping row, in row order: the source flag when isfrom is true,
		// otherwise the target flag.
		for(DynamicObject relation:relations) {
			if(isfrom) {
				ret.add(relation.getString(fromKey));
			}else {
				ret.add(relation.getString(toKey));
			}
		}
		return ret;
	}
	
	public static String genRedisEcoBomEntryIdKey(Long logId) {
		// Each key suffixes a fixed prefix with the log id, so runs never share keys. For example,
		// log id 42 gives ecneffectrange_ecobomentryids_42.
		return "ecneffectrange_ecobomentryids_"+String.valueOf(logId);
	}
	
	//成品、外购件的生效关联ECN的明细
	public static String genRedisEcoBomCopEntryIdKey(Long logId) {
		return "ecneffectrange_ecobomcopentryids_"+String.valueOf(logId);
	}
	
	public static String genRedisEcnPEntryIdKey(Long logId) {
		return "ecneffectrange_ecnpentryids_"+String.valueOf(logId);
	}
	
	public static String genRedisIsParentQueryKey(Long logId) {
		return "ecneffectrange_parentquery_"+String.valueOf(logId);
	}
	
	public static boolean getRedisByteMode() {//redis的存储模式，true:byte  false:string
		return PdmParamSetHelper.getBooleanParamValue("ECN_RedisByteMode");
	}
	
	public static int getRedisTimeLong() {//redis的存储时间，单位：s
		int paramValue = PdmParamSetHelper.getIntParamValue("ECNEstimate_RedisTimeOutLong");
		// A zero or negative setting falls back to 1200 seconds, which is 20 minutes.
		if(paramValue <=0)
			paramValue = 20*60;
		return paramValue;
	}
}
