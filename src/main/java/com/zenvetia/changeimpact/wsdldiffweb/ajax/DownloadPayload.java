/*
 * Turns a request for a generated payload into a download descriptor: get() reads id, opid,
 * payload and oldnew from the parameters, waits for PayloadCacheUtils to produce or return a
 * cached descriptor, and hands its display name and temp file path to makeReturnObject. When the
 * descriptor carries no file, an empty temporary file takes its place so the download still has
 * something to serve.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.PayloadCacheUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Future;

import net.minidev.json.JSONObject;

public class DownloadPayload {

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        String id = (String) params.get("id");
        String opid = (String) params.get("opid");
        String payload = (String) params.get("payload");
        String oldnew = (String) params.get("oldnew");

        Future<JSONObject> payloadDescriptorFuture = PayloadCacheUtils.getOrGeneratePayload(workset, id, opid, payload, oldnew);
        // Blocks the request thread until payload generation finishes; a failure inside the job
        // surfaces here as an exception from Future.get.
        JSONObject payloadDescriptor = payloadDescriptorFuture.get();
        String humanName = (String) payloadDescriptor.get("humanName");
        String tmpFileName = (String) payloadDescriptor.get("tmpNameNoIds");

        if (tmpFileName == null) {
            // The placeholder file is created empty on disk, so the client receives a zero-length
            // file under this name instead of an error reply.
            humanName = "payload-doesnt-exist.txt";
            File tmpFile = FileUtils.tmpFile();
            tmpFile.createNewFile();
            tmpFileName = tmpFile.getAbsolutePath();
        }

        return makeReturnObject(humanName, new File(tmpFileName));
    }

    /**
     * The three prefixed keys describe a download rather than data: a fixed XML content type, the
     * file name offered to the browser, and the absolute server path of the file to stream.
     */
    private static JSONObject makeReturnObject(String fileName, File tmp) {
        JSONObject joret = new JSONObject();
        joret.put("___zenvetia_download_file_type", "text/xml; charset=utf-8");
        joret.put("___zenvetia_download_disposition_name", fileName);
        joret.put("___zenvetia_download_file_name", tmp.getAbsolutePath());
        return joret;
    }

}
