/*
 * Answers the client's periodic ping: records liveness with LastSeenAliveHandler, then returns
 * status "alive" plus whatever UIEvents reports as completed, copied into a JSON array.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.utils.LastSeenAliveHandler;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;
import com.zenvetia.changeimpact.wsdldiffweb.process.pool.UIEvents;

import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class Heartbeat {
    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        LastSeenAliveHandler.heartBeat();

        JSONArray ca = new JSONArray();
        // Entries are added in list order; an empty list yields an empty "completed" array.
        List<JSONObject> completed = UIEvents.getCompleted();
        completed.forEach(json -> ca.add(json));

        JSONObject ret = new JSONObject();
        ret.put("status", "alive");
        ret.put("completed", ca);
        return ret;
    }
}
