/*
 * Keeps one status message per workset id, so background work can publish progress through
 * status() and clients can poll it with get().
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

public class Progress {

    /**
     * ConcurrentHashMap lets status() and get() run on different threads; it rejects null keys, so
     * status() needs a non-null workset id.
     */
    private static Map<String, String> statuses = new ConcurrentHashMap<>();

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        String worksetId = (String) params.get("workset");

        JSONObject ret = new JSONObject();
        ret.put("status", "ok");
        // The id comes from the "workset" parameter rather than the workset argument, and "msg" is
        // left out when no non-empty message is stored.
        String st = worksetId != null ? statuses.get(worksetId) : null;
        if (StringUtils.isNotNullOrEmpty(st)) {
            ret.put("msg", st);
        }
        return ret;
    }

    /**
     * A null or empty status removes the entry instead of storing it.
     */
    public static void status(String worksetId, String status) {
        if (StringUtils.isNotNullOrEmpty(status)) {
            statuses.put(worksetId, status);
        } else {
            statuses.remove(worksetId);
        }
    }
}
