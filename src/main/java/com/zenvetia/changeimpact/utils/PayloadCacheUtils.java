/*
 * Caches generated XML payloads per workset, operation, old/new side and payload kind (request,
 * response or fault). getOrGeneratePayload looks in CacheWithAsyncDiskBacking under the workset id
 * plus payloadKey and submits to WorkerPool either a task that returns the cached JSONObject or a
 * GeneratePayloadTask. That task finds the match and operation in the workset's cached MATCHES
 * entry and generates the payload document. It writes the payload to two temp files, one with and
 * one without wsdldiff element ids, and stores the resulting JSONObject under the same key.
 * getCachedPayload reads those entries without generating anything and rejects any entry whose
 * temp files are gone.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.AJAXUtils;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.GetWsdlPayloadDiff;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;
import com.zenvetia.changeimpact.wsdldiffweb.process.pool.WorkerPool;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.minidev.json.JSONObject;

import org.w3c.dom.Document;

public class PayloadCacheUtils {
	// Temporary file holding the generated payload, including the wsdldiff element ids
	public static final String TMP_FILE_NAME = "tmpName";

	// Temporary file holding the generated payload with the wsdldiff element ids removed
	public static final String TMP_FILE_NAME_NO_IDS = "tmpNameNoIds";
	
	/**
	 * Keys of the cached JSONObject: HUMAN_NAME holds the sanitized download file name,
	 * PORT_BINDING_OP the port type and binding lookup result, and FOUND_OPERATION the ChangeItem
	 * that was found.
	 */
	public static final String HUMAN_NAME = "humanName";
	public static final String PORT_BINDING_OP = "portBindingOp";
	public static final String FOUND_OPERATION = "foundOperation";
	
	/**
	 * A leading "download-" on oldnew is dropped so downloads share the entry, e.g. ("op1",
	 * "request", "download-old") gives "Payload:op1:request:old".
	 */
	public static String payloadKey(String opid, String requestResponseFault, String oldnew) {
		if (oldnew.startsWith("download-")) {
			oldnew = oldnew.substring("download-".length());
		}
		return "Payload:" + opid + ":" + requestResponseFault + ":" + oldnew;
	}
	
	/**
	 * Returns null when either temp file path is absent or no longer names a regular file, so
	 * entries stored without files never count as hits; it checks both files and never schedules
	 * generation.
	 */
	public static JSONObject getCachedPayload(Workset workset, String key) {
		JSONObject jo = (JSONObject) CacheWithAsyncDiskBacking.get(workset.getId() + "." + key);
		
		if (jo != null) {
			String tmpName = (String) jo.get(TMP_FILE_NAME);
			String tmpNameNoIds = (String) jo.get(TMP_FILE_NAME_NO_IDS);
			
			if (tmpName == null || !new File(tmpName).isFile() ||
				tmpNameNoIds == null || !new File(tmpNameNoIds).isFile() 
			) {
				// One of the files is missing, the cached entry is unusable
				return null;
			}
		}
		return jo;
	}
	
	
	// Returns the cached payload if its temporary file still exists, otherwise schedules its generation.
	public static Future<JSONObject> getOrGeneratePayload(Workset workset, String id, String opid, String payload, String oldnew) throws Exception {
		// Strip the download- prefix so downloads share the cache entry
		oldnew = oldnew.replaceAll("download-", "");
		
		String payloadKey = payloadKey(opid, payload, oldnew);

		// -----------------------------------------------------------------------------------
		// Check cache
		// -----------------------------------------------------------------------------------
		JSONObject cached = (JSONObject) CacheWithAsyncDiskBacking.get(workset.getId() + "." + payloadKey);
		
		if (cached != null) {
			// Make sure the temporary file is still there
			String tmpName = (String) cached.get(TMP_FILE_NAME);
			// Only TMP_FILE_NAME is checked here, so an entry without files, or with a deleted
			// file, falls through to regeneration.
			if (tmpName != null && new File(tmpName).isFile()) {
				Log.info("Found " + opid + " for " + oldnew + " " + payload + " in cache");
				InstantReturnPayloadTask irpt = new InstantReturnPayloadTask(cached);
				// A cache hit is also submitted to WorkerPool under the same key, so both paths
				// hand the caller a Future.
				return WorkerPool.submit(payloadKey, irpt);
			}
		}

		// Submit this "intention" to worker, it will allocate time to it
		GeneratePayloadTask gpt = new GeneratePayloadTask(workset, id, opid, oldnew, payload, payloadKey);
		
		return WorkerPool.submit(payloadKey, gpt);
	}
	

	/**
	 * Callable that returns the JSONObject given to its constructor.
	 */
	public static class InstantReturnPayloadTask implements Callable<JSONObject> {
		private JSONObject ret;
		public InstantReturnPayloadTask(JSONObject ret) {
			this.ret = ret;
		}
		@Override
		public JSONObject call() throws Exception {
			return ret;
		}
	}
	
	/**
	 * call needs the workset's MATCHES entry to be cached already; otherwise foundOperation stays
	 * null and it throws.
	 */
	public static class GeneratePayloadTask implements Callable<JSONObject> {


		private Workset workset;
		private String id;
		private String opid;
		private String oldnew;
		private String payload;
		private String payloadKey;
		
		public GeneratePayloadTask( Workset workset, String id, String opid, String oldnew, String payload, String payloadKey) {

			this.workset = workset;
			this.id = id;
			this.opid = opid;
			this.oldnew = oldnew;
			this.payload = payload;
			this.payloadKey = payloadKey;
		}
		
		@Override
		public JSONObject call() throws Exception {

			Log.info("Not found " + opid + " for " + oldnew + " " + payload + " in cache, building it");

			Match foundMatch = null;
			ChangeItem foundOperation = null;
			_WSDLEntity oldBindingOp = null;
			_WSDLEntity newBindingOp = null;
			
			{
				// The first match whose id equals the requested id is used, and its operation is
				// looked up by opid.
				Matches matches = (Matches) CacheWithAsyncDiskBacking.get(workset.getId() + ".MATCHES");
				if (matches != null) {
					for(Match m : matches.matches) {
						if (StringUtils.isEqual(m.id, id)) {
							foundMatch = m; 

							foundOperation = AJAXUtils.scanForOpId(m.change, opid);
							oldBindingOp = foundOperation.oldEntity;
							newBindingOp = foundOperation.newEntity;
							break;
						}
					}
				}
	
			}
			
			// Reached when MATCHES is not cached or no match has the requested id.
			if (foundOperation == null) {
				throw new RuntimeException("Failed to find operation " + opid);
			}
				
			// Now we have foundOperation, look up its PortType and Binding
			GetWsdlPayloadDiff.PortTypeBindingOperation ptbo = "old".equals(oldnew) ?
					AJAXUtils.findPortTypeAndBinding(foundMatch.old.wsdl, (WSDLBindingOperation) oldBindingOp)
					:
					AJAXUtils.findPortTypeAndBinding(foundMatch.nue.wsdl, (WSDLBindingOperation) newBindingOp) 
					;
			// The entry is stored even when no binding operation is found; it then holds only
			// PORT_BINDING_OP and no file names.
			JSONObject cacheObject = new JSONObject();
			
			cacheObject.put(PORT_BINDING_OP, ptbo);
			
			
			if (ptbo.bindingOperation != null) {
				WSDL wsdl = "old".equals(oldnew) ? foundMatch.old.wsdl : foundMatch.nue.wsdl;
				Document retDoc = null;
				
				// Payload, file name
				String operationName = ptbo.bindingOperation.getName().getName();
				// For example, operation getQuote on the old side with payload request gives
				// getQuote-old-request.xml; any other payload kind leaves retDoc null, so no files
				// are written.
				String fileName = operationName;
				if ("old".equals(oldnew)) {
					fileName += "-old";
				} else {
					fileName += "-new";
				}
				
				
				if ("request".equals(payload)) {
					retDoc = AJAXUtils.generate(wsdl, ptbo.binding, ptbo.bindingOperation, "INPUT");

					fileName += "-request";
				}
				if ("response".equals(payload)) {
					retDoc = AJAXUtils.generate(wsdl, ptbo.binding, ptbo.bindingOperation, "OUTPUT");
					fileName += "-response";
				}
				if ("fault".equals(payload)) {
					retDoc = AJAXUtils.generate(wsdl, ptbo.binding, ptbo.bindingOperation, "FAULT");
					fileName += "-fault";
				}
				
				// Each run of characters other than letters, digits, underscore and hyphen becomes
				// one underscore, e.g. "a.b c" becomes "a_b_c".
				fileName = fileName.replaceAll("[^a-zA-Z0-9_-]+", "_"); // UI clean up
				fileName += ".xml";

				if (retDoc!=null) {
					// Both files are written as UTF-8; the second gets the same text after
					// DiffUtils.removeWsdldiffElementIds.
					String retXml = XMLUtils.formatXML(retDoc);
					
					// Save to cache
					File tmp;

					// NOTE: version with ids
					{
						tmp = FileUtils.tmpFile(); // Java temp file name, update map to indicate we have this payload
						
						try (FileWriter fw = new FileWriter(tmp, Charset.forName("UTF-8"))) {
							fw.write(retXml);
						}
						
						// Absolute paths are stored so that later cache lookups can test whether
						// the files still exist.
						cacheObject.put(TMP_FILE_NAME, tmp.getAbsolutePath());
						cacheObject.put(HUMAN_NAME, fileName);
						cacheObject.put(FOUND_OPERATION, foundOperation);
					}

					// NOTE: version without ids
					{
						String noxml = DiffUtils.removeWsdldiffElementIds(retXml);
						
						tmp = FileUtils.tmpFile(); // Java temp file name, update map to indicate we have this payload
						
						try (FileWriter fw = new FileWriter(tmp, Charset.forName("UTF-8"))) {
							fw.write(noxml);
						}
						
						cacheObject.put(TMP_FILE_NAME_NO_IDS, tmp.getAbsolutePath());
					}
				}
			}
			
			// Uses the same workset id + "." + payloadKey form that both lookups read.
			CacheWithAsyncDiskBacking.put(workset.getId() + "." + payloadKey, cacheObject); // no ".PAYLOAD." hints as it has a prefix payloadKey

			Log.info("Done building " + opid + " for " + oldnew + " " + payload);
			
			return cacheObject;
		}
		
	}
}
