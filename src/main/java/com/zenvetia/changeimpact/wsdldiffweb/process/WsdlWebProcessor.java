/*
 * Turns a workset of old and new uploaded WSDL files into the JSON the web layer returns, and
 * turns WSDL change trees into nested JSON. process reparses whichever side the request names and
 * drops that workset's cached ".MATCHES" and ".JSON" entries. It then serves the JSON from
 * CacheWithAsyncDiskBacking, or builds it with FormatToJSONUtils.worksetToJson and caches it under
 * the workset id. The static helpers pair old and new WSDLs by user-facing file name, gather the
 * files each WSDL pulls in, and describe a WSDL with its used files and deduplicated errors.
 * changeToJSON walks a ChangeItem tree from ports to bindings to operations, sorting lists with
 * OldNameNueNameComparator and attaching impact data at each level.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.errors.ErrorRecord;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.FormatChangeItemToJSON;
import com.zenvetia.changeimpact.utils.FormatToJSONUtils;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiffweb.AbstractWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.Progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class WsdlWebProcessor extends AbstractWebProcessor {

	/**
	 * The two recompute checks are separate ifs, so a request value reparses only the side it
	 * names. Any other value goes straight to the cache lookup and, on a hit, returns the stored
	 * JSON without touching either side.
	 */
	@Override
	public JSONObject process(Workset workset, WhatToDo whatToDo)
			throws Exception {

		try {

			if (WhatToDo.NEEDS_TO_RECOMPUTE_OLD.equals(whatToDo)) {
				Side side = workset.getOldSide();
				Progress.status(workset.getId(), "Parsing the old files");
				// parse returns a Side, and the result is stored back on the workset so the JSON
				// build below sees the freshly parsed WSDLs.
				side = side.parse();
				workset.setOldSide(side);
				// Clearing both cached entries for this workset after a re-parse forces the lookup below to
				// rebuild the JSON; otherwise the result of the previous parse would be returned.
				CacheWithAsyncDiskBacking.put(workset.getId() + ".MATCHES", null);
				CacheWithAsyncDiskBacking.put(workset.getId() + ".JSON", null);
			}

			if (WhatToDo.NEEDS_TO_RECOMPUTE_NUE.equals(whatToDo)) {
				Side side = workset.getNueSide();
				Progress.status(workset.getId(), "Parsing the new files");
				side = side.parse();
				workset.setNueSide(side);
				CacheWithAsyncDiskBacking.put(workset.getId() + ".MATCHES", null);
				CacheWithAsyncDiskBacking.put(workset.getId() + ".JSON", null);
			}

			// A null from the cache, whether the key was never set or was cleared above, triggers
			// a rebuild. A stored value that is not a JSONObject would fail this cast with a
			// ClassCastException.
			JSONObject jo = (JSONObject) CacheWithAsyncDiskBacking.get(workset.getId() + ".JSON");
			if (jo == null) {
				Progress.status(workset.getId(), "Matching the old and the new files");
				jo = FormatToJSONUtils.worksetToJson(workset);
				CacheWithAsyncDiskBacking.put(workset.getId() + ".JSON", jo);
			}

			return jo;
			
		} catch (Throwable ex) {
			// Running out of memory ends the whole JVM with status 1 instead of propagating. Every
			// other Throwable, checked or not, is wrapped in a RuntimeException.
			if (ex instanceof OutOfMemoryError) {
				Log.warning("Out of memory, exiting", ex);
				System.exit(1);
			}
			// rethrow 
			throw new RuntimeException(ex);
		} finally {
			// Runs on success and failure alike, so the workset's progress status is set to null
			// once processing ends.
			Progress.status(workset.getId(), null);
		}

	}

	/**
	 * Build a match of an old and a new WSDL, collecting the files each of them uses.
	 *
	 * @param ow the old WSDL, may be null
	 * @param nw the new WSDL, may be null
	 * @param usedOldFiles collects the files used on the old side
	 * @param usedNueFiles collects the files used on the new side
	 * @return the match
	 */
	public static Match makeMatchEntry(WSDL ow, WSDL nw, Set<UploadedFile> usedOldFiles, Set<UploadedFile> usedNueFiles) {
		// A null WSDL still gets a MatchEntry whose wsdl is null, so the returned Match always has
		// both an old and a nue entry. Files from used WSDLs come first, then schema files, and a
		// source shared by several imports enters an entry's used collection once. The WSDL's own
		// file goes only into the side's set, not into its entry. Example: an old WSDL using
		// b.wsdl and a.xsd twice gives used [b.wsdl, a.xsd]; usedOldFiles gets those two plus the
		// WSDL's own file.
		Match match = new Match();

		MatchEntry ome = new MatchEntry();
		ome.wsdl = ow;
		if (ow != null) {
			ow.getUsedWsdls().forEach(u -> {
				if (!ome.used.contains(u.getSource())) {
					ome.used.add(u.getSource());
					usedOldFiles.add(u.getSource());
				}
			});
			ow.getUsedSchemas().forEach(u -> {
				if (!ome.used.contains(u.getSource())) {
					ome.used.add(u.getSource());
					usedOldFiles.add(u.getSource());
				}
			});
			if (!usedOldFiles.contains(ow.getSource())) {
				usedOldFiles.add(ow.getSource());
			}
		}

		MatchEntry nme = new MatchEntry();
		nme.wsdl = nw;
		if (nw != null) {
			nw.getUsedWsdls().forEach(u -> {
				if (!nme.used.contains(u.getSource())) {
					nme.used.add(u.getSource());
					usedNueFiles.add(u.getSource());
				}
			});
			nw.getUsedSchemas().forEach(u -> {
				if (!nme.used.contains(u.getSource())) {
					nme.used.add(u.getSource());
					usedNueFiles.add(u.getSource());
				}
			});
			if (!usedNueFiles.contains(nw.getSource())) {
				usedNueFiles.add(nw.getSource());
			}
		}

		match.old = ome;
		match.nue = nme;
		return match;
	}

	static private Matches formatMatches(Side oldSide, Side nueSide) {

		Matches ret = new Matches();
		
		Set<String> wns = new HashSet<>();
		List<WSDL> ows = oldSide.getParsedWsdls();
		ows.stream().forEach(w -> wns.add(w.getSource().getFileNameForUser()));
		
		List<WSDL> nws = nueSide.getParsedWsdls();
		nws.stream().forEach(w -> wns.add(w.getSource().getFileNameForUser()));
		
		// Names from both sides are merged in a set and sorted, so each distinct user-facing name
		// is visited once, in alphabetical order, even when it appears on both sides.
		List<String> wsdlNames = new ArrayList<>(wns);
		Collections.sort(wsdlNames);
		
		HashSet<UploadedFile> usedOldFiles = new HashSet<>();
		HashSet<UploadedFile> usedNueFiles = new HashSet<>();

		wsdlNames.stream().forEach(wn -> {
			
			// Linear search for the first old WSDL with exactly this name; oldPos ending equal to
			// ows.size() means none was found.
			int oldPos = 0;
			for (; oldPos < ows.size(); ++oldPos) {
				String fnfu = ows.get(oldPos).getSource().getFileNameForUser();
				if (fnfu.equals(wn))
					break;
			}
			
			int nuePos = 0;
			for (; nuePos < nws.size(); ++nuePos) {
				String fnfu = nws.get(nuePos).getSource().getFileNameForUser();
				if (fnfu.equals(wn))
					break;
			}
			
			WSDL ow = null;
			WSDL nw = null;
			
			// An old WSDL is paired through the case-insensitive findMatch. The exact-name
			// new-side position is used only when no old WSDL carries this name.
			if (oldPos < ows.size()) {
				ow = ows.get(oldPos);
				// see if we can find a match
				nw = findMatch(ow, nws);
			} else	if (nuePos < nws.size()) { 
				nw = nws.get(nuePos);
			}
			
			if (ow != null) {
				usedOldFiles.add(ow.getSource());
			}
			
			if (nw != null) {
				usedNueFiles.add(nw.getSource());
			}
			
			if (ow != null || nw != null) {
				// there is something here for the old or the nue or both
				
				MatchEntry ome = new MatchEntry();
				ome.wsdl = ow;
				if (ow != null) { 
					ow.getUsedWsdls().forEach(u -> { 
						ome.used.add(u.getSource());
						usedOldFiles.add(u.getSource());
					});
					ow.getUsedSchemas().forEach(u -> {
						ome.used.add(u.getSource());
						usedOldFiles.add(u.getSource());
					});
				}
				
			}	
			
		});
		
		return ret;

	}
	/**
	 * Make a JSONObject for a given uploaded File
	 *   
	 * @param uf to turn into a JSON object
	 * @return the object
	 */
	static private JSONObject formatOneFile(UploadedFile uf) {
		// Size is the on-disk length formatted with the default locale's grouping separator and
		// stored as a string: 1234567 bytes become "1,234,567" in an English locale.
		JSONObject jo2 = new JSONObject();
		jo2.put("name", uf.getFileNameForUser());
			
		String sz2 = String.format("%,d", uf.getFileOnDisk().length());
		jo2.put("size", sz2);
			
		return jo2;
	}
	
	/**
	 * Find the new WSDL whose file name for user matches the old one, ignoring case
	 * 
	 * @param ow the oldWSDL
	 * @param nws the new WSDs
	 * @return null, or the match based on file name for user
	 */
	static private WSDL findMatch(WSDL ow, List<WSDL> nws) {
		
		// ow must be non-null, since its source is read at once. With several new WSDLs matching
		// ignoring case, the first in list order wins.
		String fnfu = ow.getSource().getFileNameForUser();
		for (WSDL nw : nws) {
			String nfnfu = nw.getSource().getFileNameForUser();
			if (nfnfu.equalsIgnoreCase(fnfu)) {
				return nw;
			}
		}
		
		
		// didn't find it
		return null;
	}
	
	/**
	 * Adds the WSDL's own file and each listed used file to usedFiles while building the entry, so
	 * the caller's list grows as a side effect. Duplicates can enter it because it is a List.
	 */
	static private JSONObject formatWsdlEntry(WSDL ow, List<UploadedFile> usedFiles) {
		JSONObject old = new JSONObject();
		UploadedFile wuf = ow.getSource();
		old.put("name", wuf.getFileNameForUser());

		String sz = String.format("%,d", wuf.getFileOnDisk().length());
		old.put("size", sz);

		old.put("type", "WSDL");
		usedFiles.add(wuf);

		JSONArray used = new JSONArray();
		Set<WSDL> usedWsdls = ow.getUsedWsdls();

		for (WSDL uw : usedWsdls) {
			JSONObject jo2 = new JSONObject();
			UploadedFile wuf2 = uw.getSource();
			jo2.put("name", wuf2.getFileNameForUser());

			String sz2 = String.format("%,d", wuf2.getFileOnDisk().length());
			jo2.put("size", sz2);
			jo2.put("type", "WSDL");
			used.add(jo2);
			usedFiles.add(wuf2);
		}

		Set<WSDLSchema> usedSchemas = ow.getUsedSchemas();
		for (WSDLSchema us : usedSchemas) {
			JSONObject jo2 = new JSONObject();

			UploadedFile suf2 = us.getSource();
			// Embedded schemas are left out of both the used array and usedFiles.
			if (suf2.isEmbedded())
				continue;
			
			jo2.put("name", suf2.getFileNameForUser());
			String sz2 = String.format("%,d", suf2.getFileOnDisk().length());
			jo2.put("size", sz2);
			jo2.put("type", "XSD");
			used.add(jo2);
			usedFiles.add(suf2);
		}
		
		// The raw cast lets the JSONArray be sorted with a JSONObject comparator. This holds
		// because every element added above is a JSONObject with a String name. Comparison ignores
		// case, so "b.xsd" sorts before "C.wsdl", and WSDL and XSD entries end up interleaved by
		// name.
		Collections.sort((List) used, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				String s1 = (String) o1.get("name");
				String s2 = (String) o2.get("name");
				return s1.compareToIgnoreCase(s2);
			}
			
		});

		old.put("used", used);

		JSONArray jae = new JSONArray();
		IErrorReporter er = ow.getErrorReporter();
		List<ErrorRecord> errors = er.getErrors();

		// dedupe by equality of error
		Set<ErrorRecord> seen = new HashSet<>();
		// Depends on ErrorRecord's equals and hashCode. The first occurrence keeps its place, so
		// the output follows reporter order with repeats removed.
		for (ErrorRecord e : errors) {
			if (seen.contains(e)) continue;
			JSONObject je = new JSONObject();
			je.put("type", e.type.toString());
			je.put("path", e.path);
			je.put("message", e.message);
			jae.add(je);
			seen.add(e);
		}
		old.put("errors", jae);

		return old;
	}

	private static JSONArray formatWsdls(Workset workset) {
		Side oldSide = workset.getOldSide();
		List<UploadedFile> ufs = oldSide.getUploadedFiles();
		List<UploadedFile> oldWsdls = new ArrayList<>();
		for (UploadedFile file : ufs) {
		}

		Side nueSide = workset.getNueSide();
		ufs = nueSide.getUploadedFiles();
		List<UploadedFile> nueWsdls = new ArrayList<>();
		for (UploadedFile file : ufs) {
		}

		JSONArray ret = new JSONArray();

		HashSet<UploadedFile> matchedNue = new HashSet<>();

		for (int i = 0; i < oldWsdls.size(); ++i) {
			UploadedFile opwsdl = oldWsdls.get(i);
			UploadedFile npwsdl = findParsedWsdlMatch(opwsdl, nueWsdls);

			JSONObject opwa = new JSONObject();

			if (opwsdl != null) {
				JSONObject jo = new JSONObject();
				jo.put("name", opwsdl.getFileNameForUser());
				opwa.put("old", jo);
			} else {
				opwa.put("old", null);
			}

			if (npwsdl != null) {
				JSONObject jo = new JSONObject();
				jo.put("name", npwsdl.getFileNameForUser());
				opwa.put("nue", jo);
				matchedNue.add(npwsdl);
			} else {
				opwa.put("nue", null);
			}
			ret.add(opwa);
		}

		for (int i = 0; i < nueWsdls.size(); ++i) {
			UploadedFile npwsdl = nueWsdls.get(i);
			if (matchedNue.contains(npwsdl))
				continue;

			JSONObject opwa = new JSONObject();

			JSONObject jo = new JSONObject();
			jo.put("name", npwsdl.getFileNameForUser());
			opwa.put("nue", jo);
			opwa.put("old", null);
			ret.add(opwa);
		}

		for (Iterator<Object> it = ret.iterator(); it.hasNext();) {
			JSONObject jo = (JSONObject) it.next();
			if (jo.get("old") == null && jo.get("nue") == null) {
				it.remove();
			}
		}

		return ret;

	}

	public static UploadedFile findParsedWsdlMatch(UploadedFile opwsdl, List<UploadedFile> wsdls) {
		
		return null;
		
	}
	

	/**
	 * Only direct children whose path is PORT or TARGET_NAMESPACE are read, though setImpactToJson
	 * still receives the whole diff. ports is always present, possibly empty. tnsOld and tnsNue
	 * are absent when there is no TARGET_NAMESPACE child.
	 */
	public static JSONObject changeToJSON(ChangeItem diff) {
		JSONObject ret = new JSONObject();
		
		JSONArray ports = new JSONArray();
		ret.put("ports", ports);
		
		for (ChangeItem ci : diff.getChildren()) {
			
			if ("PORT".equals(ci.getPath())) {
				JSONObject port = portChangeToJSON(ci);
				ports.add(port);
			} else if ("TARGET_NAMESPACE".equals(ci.getPath())) {
				ret.put("tnsOld", ci.getOldValue());
				ret.put("tnsNue", ci.getNewValue());
			}
			
		}
		
		// ports is already attached to ret, so sorting it in place after all ports are added is
		// what the caller sees.
		Collections.sort(ports, new OldNameNueNameComparator());
		
		FormatChangeItemToJSON.setImpactToJson(ret, diff);
		
		return ret;
	}

	/**
	 * The port's names travel in the item's old and new values. If more than one BINDING child
	 * exists, the last one wins, since put replaces the key; the same holds for LOCATION.
	 */
	private static JSONObject portChangeToJSON(ChangeItem me) {
		JSONObject port = new JSONObject();
		
		port.put("uuid", me.getUuid());
		port.put("oldName", me.getOldValue());
		port.put("nueName", me.getNewValue());

		for (ChangeItem ci : me.getChildren()) {
			if ("BINDING".equals(ci.getPath())) {
				JSONObject binding = bindingChangeToJSON(ci);
				port.put("binding", binding);
			} 
			
			if ("LOCATION".equals(ci.getPath())) {
				port.put("locationOld", ci.getOldValue());
				port.put("locationNue", ci.getNewValue());
			} 

		}
		
		FormatChangeItemToJSON.setImpactToJson(port, me);

		
		return port;
	}

	/**
	 * Children split into OPERATION items, which are converted and sorted, and all others. Each
	 * other child becomes a property named by its path, with old and new values and its own
	 * impact, kept in child order. Both arrays are attached before filling, so they appear even
	 * when empty.
	 */
	private static JSONObject bindingChangeToJSON(ChangeItem me) {
		JSONObject binding = new JSONObject();
		
		binding.put("uuid", me.getUuid());
		binding.put("oldName", me.getOldValue());
		binding.put("nueName", me.getNewValue());

		JSONArray operations = new JSONArray();
		binding.put("operations", operations);
		
		JSONArray properties = new JSONArray();
		binding.put("properties", properties);

		for (ChangeItem ci : me.getChildren()) {
			if ("OPERATION".equals(ci.getPath())) {
				JSONObject op = bindingOperationChangeToJSON(ci);
				operations.add(op);
			} else { 
				
				JSONObject jo = new JSONObject();
				jo.put("uuid",  ci.getUuid());
				jo.put("name", ci.getPath());
				jo.put("oldValue", ci.getOldValue());
				jo.put("nueValue", ci.getNewValue());
				
				FormatChangeItemToJSON.setImpactToJson(jo, ci);
				properties.add(jo);
			}
		}
		
		Collections.sort(operations, new OldNameNueNameComparator());

		FormatChangeItemToJSON.setImpactToJson(binding, me);

		
		return binding;
	}

	/**
	 * Leaf of the conversion: the operation's own children are not visited; only its uuid, names
	 * and impact are emitted.
	 */
	private static JSONObject bindingOperationChangeToJSON(ChangeItem me) {
		JSONObject op = new JSONObject();
		
		op.put("uuid", me.getUuid());
		op.put("oldName", me.getOldValue());
		op.put("nueName", me.getNewValue());

		FormatChangeItemToJSON.setImpactToJson(op, me);

		return op;
	}

}
