/*
 * Returns one matched change as formatted JSON: get() loads the workset's cached Matches under
 * "<worksetId>.MATCHES", picks the first Match whose id equals the id parameter, and formats its
 * change with the formatter chosen for the opid parameter. The reply holds either "data" or an
 * "error" string naming the opid.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.FormatChangeItemToJSON;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.util.Map;

import net.minidev.json.JSONObject;

public class GetWsdlMatch {

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        JSONObject ret = new JSONObject();

        String id = (String) params.get("id");
        String opid = (String) params.get("opid");
        Matches matches = (Matches) CacheWithAsyncDiskBacking.get(workset.getId() + ".MATCHES");
        // A missing cache entry is treated like an unknown id and falls through to the error
        // reply.
        if (matches != null) {
            for (Match m : matches.matches) {
                if (StringUtils.isEqual(m.id, id)) {
                    ChangeItem change = m.change;
                    FormatChangeItemToJSON fmt = FormatChangeItemToJSON.getFormatterForOperation(change, opid);
                    JSONObject formatted = fmt.format(change);
                    ret.put("data", formatted);
                    return ret;
                }
            }
        }
        // Reached when the cache is empty or no Match has the requested id; the message names the
        // opid even though the search was by id.
        ret.put("error", "Can't find this operation: " + opid);
        return ret;
    }
}
