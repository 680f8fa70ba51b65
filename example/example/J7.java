package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;
import kd.mmc.pdm.business.proconfig.event.ProConfigListSynStatus;

/**
 * J7 sales order status -> product configuration status: for each event the host hands an
 * EntityEvent (entity, operation, bill keys) to ProConfigListSynStatus.handleEvent; after each
 * event the status of every product configuration is shown.
 * args: {"events": [{"entity": "sm_salorder", "operation": "audit", "keys": ["1"]}]}
 */
public class J7 {

    public static Object run(JSONObject args) {
        List<Object> out = new ArrayList<>();
        JSONArray events = args.getJSONArray("events");
        for (int i = 0; i < events.size(); i++) {
            JSONObject ev = events.getJSONObject(i);
            // Keys are converted to strings, so a numeric key 1 in the seed reaches the event as
            // "1"; an event without "keys" throws here.
            EntityEvent event = new EntityEvent(ev.getString("entity"), ev.getString("operation"),
                ev.getJSONArray("keys").toJavaList(String.class));
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("event", ev.getString("entity") + " " + ev.getString("operation") + " " + ev.getJSONArray("keys"));
            step.put("returned", new ProConfigListSynStatus().handleEvent(event));
            // TreeMap orders the snapshot by configuration number, so the output is stable
            // whatever order MemStore.all returns.
            Map<String, Object> status = new TreeMap<>();
            // The snapshot is taken after every event, so each step shows the combined effect of
            // all events up to it.
            for (DynamicObject conf : MemStore.all("pdm_productconfigure")) {
                status.put(conf.getString("number"), conf.getString("status"));
            }
            step.put("status", status);
            out.add(step);
        }
        return out;
    }
}
