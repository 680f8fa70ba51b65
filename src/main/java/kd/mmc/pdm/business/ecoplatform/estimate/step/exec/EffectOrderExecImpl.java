/*
 * Runs the effect-order step for a list of BOM entry ids and, when isCache is set, records the
 * outcome in shared cache entries. It initialises from the ExecutionEnv when one is given, and
 * that environment's parameters then replace envCacheMap. Otherwise it initialises from runLog. It
 * then calls GetEcoEffectOrderBusiness.createStockChangeLoop and returns that result map
 * unchanged.
 */
package kd.mmc.pdm.business.ecoplatform.estimate.step.exec;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.business.ecoplatform.estimate.step.EcoEstimateBaseStep;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 
 *
 *
 *影响单据设置
 * 
 */
public class EffectOrderExecImpl extends EcoEstimateBaseStep {

    private static final Log log = LogFactory.getLog(EffectOrderExecImpl.class);

    private static EffectOrderExecImpl impl = null;

    /**
     * Lazily creates one shared instance on the first call.
     */
    public static EffectOrderExecImpl getInstance() {
        if (impl == null) {
            impl = new EffectOrderExecImpl();
        }
        return impl;
    }
    
    
 
    
    public Map<String,Object> exec(ExecutionEnv env,DynamicObject runLog , Map<String, String> envCacheMap,List<Long> ecoBomEntryIdList,boolean isCache) {
    	
    	if(env!=null) {
    		//任务队列
    		init(env);
    		envCacheMap = env.getParams();
    	}else {
    		//BOS设置定时任务
    		init(runLog);
    	}
    	
    	Map<String,Object> resultMap= GetEcoEffectOrderBusiness.getInstance().createStockChangeLoop(ecoBomEntryIdList);
    	
    	if(isCache) {
    		
        	// Absent entries default to an empty message or 0. A present count such as "12" is
        	// parsed to 12, and a non-numeric one throws NumberFormatException.
        	String errormsg=resultMap.get("errormsg")==null?"":resultMap.get("errormsg").toString();
        	int allSize=resultMap.get("allSize")==null?0:Integer.parseInt(resultMap.get("allSize").toString());
        	int successSize=resultMap.get("successSize")==null?0:Integer.parseInt(resultMap.get("successSize").toString());
    		
    		int redisTimeLong = this.getRedisTimeLong();
    		String cache01=getEffectOrderMsgCacheString();
    		String cache02=getEffectOrderSucessCacheString();
    		String cache03=getEffectOrderAllSizeCacheString();
    		// Each value is passed on only when non-empty or positive, so a batch with no
    		// successes leaves the success entry untouched.
    		if(!StringUtils.isEmpty(errormsg)) {
        		getAndSetAddCacheValueLock(envCacheMap, cache01, errormsg, redisTimeLong);
    		}
    		if(successSize>0) {
        		getAndSetAddCacheValueLock(envCacheMap, cache02, successSize, redisTimeLong);
    		}
    		if(allSize>0) {
        		getAndSetAddCacheValueLock(envCacheMap, cache03, allSize, redisTimeLong);
    		}
        	
    	}
    	
    	return resultMap;
    }

    
    
}
