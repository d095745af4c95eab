/*
 * Serves a payload diff for one operation without computing it twice: get() normalizes the request
 * parameters into a cache key, returns the workset's cached JSON when present, reports elapsed
 * time when a job with that key is already running in WorkerPool, and otherwise submits a
 * BuildPayloadAndExplanationJson job, registers it with UIEvents and waits for its result. The
 * nested types are plain holders for the diff's inputs and results.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;
import com.zenvetia.changeimpact.wsdldiffweb.process.pool.UIEvents;
import com.zenvetia.changeimpact.wsdldiffweb.process.pool.WorkerPool;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Future;

import net.minidev.json.JSONObject;

public class GetWsdlPayloadDiff {

    public static class PortTypeBindingOperation implements Serializable {

        public WSDLPortType portType;
        public WSDLPortTypeOperation portTypeOperation;
        public WSDLBinding binding;
        public WSDLBindingOperation bindingOperation;
    }

    static class ExplanationAndImpact {

        public String explanation;
        public ImpactType impact;

        /**
         * Renders as the impact followed by the explanation, separated by one space.
         */
        @Override
        public String toString() {
            return impact + " " + explanation;
        }
    }

    enum DIFF_FORMAT {
        FULL, ONLYCHANGES, BREAKING
    }

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        String id = (String) params.get("id");
        String opid = (String) params.get("opid");
        String payload = (String) params.get("payload");
        String soc = (String) params.get("showonlychanges");

        // "true" selects ONLYCHANGES, "false" FULL and "breaking" BREAKING; any other value,
        // including a missing one, falls back to ONLYCHANGES.
        DIFF_FORMAT showonlychanges = StringUtils.isEqual(soc, "true")
                ? DIFF_FORMAT.ONLYCHANGES
                : StringUtils.isEqual(soc, "false")
                        ? DIFF_FORMAT.FULL
                        : StringUtils.isEqual(soc, "breaking")
                                ? DIFF_FORMAT.BREAKING
                                : DIFF_FORMAT.ONLYCHANGES;

        if ("true".equals(payload)) {
            payload = "request";
        }

        // For opid "op7", payload "request" and the default mode the key is
        // "GetWsdlPayloadDiff:op7-request-ONLYCHANGES"; the cache lookup puts the workset id in
        // front, while WorkerPool is asked with the bare key.
        String cacheKey = "GetWsdlPayloadDiff:" + opid + "-" + payload + "-" + showonlychanges.name();
        JSONObject jo = (JSONObject) CacheWithAsyncDiskBacking.get(workset.getId() + "." + cacheKey);
        if (jo != null) {
            return jo;
        }
        Long runsSince = WorkerPool.runsSince(cacheKey);
        if (runsSince != null) {
            JSONObject ret = new JSONObject();
            JSONObject progress = new JSONObject();
            ret.put("progress", progress);
            // runsSince is a start time in milliseconds and integer division truncates, so a job
            // started 12,500 ms ago reports "Running for 12s" for both the payload and tree panes.
            String s = "Running for " + (System.currentTimeMillis() - runsSince) / 1000 + "s";
            progress.put("payload", s);
            progress.put("tree", s);
            return ret;
        }

        BuildPayloadAndExplanationJson bp = new BuildPayloadAndExplanationJson(workset, id,
                opid, payload, showonlychanges, cacheKey);
        Future submit = WorkerPool.submit(cacheKey, bp);
        // The future is registered with UIEvents before this thread blocks on it; Heartbeat later
        // reports what UIEvents lists as completed.
        UIEvents.add(submit);
        return (JSONObject) submit.get();
    }
}
