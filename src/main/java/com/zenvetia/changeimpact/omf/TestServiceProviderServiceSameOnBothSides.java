/*
 * Runs the ServiceProviderService comparison with the same six OMF old files on both sides, so the
 * processor sees no difference between them. Files pass through addToSide into each side, the
 * sides are stored on the workset, and the old side is recomputed before the new one. The first
 * JSON match must be rated 0-OK with no impactNtoO, and the first cached Match must pass
 * assertAllOtherNoChange.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.web.JSONUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Match;
import com.zenvetia.changeimpact.wsdldiffweb.process.Matches;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.util.Iterator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TestServiceProviderServiceSameOnBothSides extends Base {

	public void testAll() throws Exception {

		Workset ws = new Workset(RandomUtils.tsid());
		Side side = ws.getOldSide();
		side = addToSide(side, "data/in-the-wild/OMF/old/ServiceProviderService.wsdl");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonRequest.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonResponse.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSCommonTypes.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSFault.xsd");
		side = addToSide(side, "data/in-the-wild/OMF/old/OMSServiceProvider.xsd");

		Side side2 = ws.getNueSide();
		// These are the same paths as on the old side, so each file here has the same digest as
		// its old-side twin, and cloneFile receives the same name for both.
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/ServiceProviderService.wsdl");
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/OMSCommonRequest.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/OMSCommonResponse.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/OMSCommonTypes.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/OMSFault.xsd");
		side2 = addToSide(side2, "data/in-the-wild/OMF/old/OMSServiceProvider.xsd");

		// Written back because the Side values returned by add are held in the locals, not in the
		// workset.
		ws.setOldSide(side);
		ws.setNueSide(side2);

		IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
		p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
		JSONObject process2 = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_NUE);

		String nicelyFormatted = JSONUtils.reformatJson(process2.toJSONString());
		System.out.println("\n" + nicelyFormatted + "\n");

		JSONArray ma = (JSONArray) process2.get("matches");
		// Only index 0 is checked, and get(0) throws if the array is empty.
		JSONObject m0 = (JSONObject) ma.get(0);
		String impact = (String) m0.get("impact");
		assertEquals("0-OK", impact); // ok because no change
		String impactNtoO = (String) m0.get("impactNtoO");
		assertNull(impactNtoO);

		// now the matches list has been updated/reprocessed; only the first match is checked
		Matches matches = (Matches) CacheWithAsyncDiskBacking.get(ws.getId() + ".MATCHES");
		// The Matches object is read after the new-side recompute, under the workset id plus
		// .MATCHES; if it holds no Match, the final assertion is skipped.
		Iterator<Match> iterator = matches.matches.iterator();
		if (iterator.hasNext()) {
			Match match = iterator.next();
			ChangeItem change = match.change;
			assertAllOtherNoChange(change);
		}
	}

	/**
	 * Copies the file into the global temp directory under its MD5 and adds
	 * the copy to the side under the original file name.
	 */
	private Side addToSide(Side side, String fileName) throws Exception {
		File srcFile = new File(fileName);
		String md5 = HashUtils.md5(srcFile);
		File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), md5, srcFile);
		// The side sees the original base name, so the old and new entries share names such as
		// OMSFault.xsd.
		UploadedFile uf = uploadedFileFromFile(clonedFile, srcFile.getName());
		return side.add(uf);
	}

}
