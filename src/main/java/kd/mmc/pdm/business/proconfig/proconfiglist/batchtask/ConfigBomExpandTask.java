/*
 * Expands product config lists for a batch of config ids, either on one node or split across
 * broadcast shards. The broadcast execute keeps this shard's slice of the ids, stores it back in
 * the map, then calls the single-node execute. That method merges the ids into the JSON params and
 * passes them to the product config list business.
 */
package kd.mmc.pdm.business.proconfig.proconfiglist.batchtask;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.pdm.business.proconfig.proconfiglist.ProductConifgListBusiness;

public class ConfigBomExpandTask extends AbstractTask implements BroadcastTask {

    protected static final Log log = LogFactory.getLog(ConfigBomExpandTask.class);


    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // Expects params to be a JSON object string, configList a list of ids and batch to be
        // present; a missing batch or configList throws NullPointerException.
        String params = (String) paramMap.get("params");
        List<Long> configList = (ArrayList<Long>) paramMap.get("configList");
        String executeBatch = paramMap.get("batch").toString();
        log.info("configBomExpand-ConfigBomExpandTask-executeBatch="+executeBatch+",configList="+configList.toString());
        ProductConifgListBusiness op = new ProductConifgListBusiness();
        String paramJson = initJsonParam(params,configList);
        op.getProdConfigListByFeature(paramJson);
    }

    /**
     * Overwrites any existing configCodeList and cacheRedis keys with the given id list and true.
     */
    private String initJsonParam(String paramJsonString, List<Long> subConfigIdList) {
        JSONObject paramsJson = JSONObject.parseObject(paramJsonString);
        paramsJson.put("configCodeList", subConfigIdList);
        paramsJson.put("cacheRedis",true);
        return paramsJson.toJSONString();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException {
        int index = broadcastVO.getIndex();
        int total = broadcastVO.getTotal();
        // A total of zero or less is raised to 1 so the modulo below cannot divide by zero; with
        // one shard, this node keeps every id.
        total = Math.max(total, 1);
        // Writes shard position and this node's share of configList into the caller's map,
        // then runs the single-node path with it.
        params.put("total", total);
        params.put("index", index);
        List<?> configList = (List<?>) params.get("configList");
        List<Object> shardConfigList = new ArrayList<>();
        for (int i = 0; i < configList.size(); i++) {
            // Round-robin split: with total 3 and index 1, the ids at positions 1, 4 and 7 are
            // kept.
            if (i % total == index % total) {
                shardConfigList.add(configList.get(i));
            }
        }
        params.put("configList", shardConfigList);
        execute(requestContext, params);
    }
}
