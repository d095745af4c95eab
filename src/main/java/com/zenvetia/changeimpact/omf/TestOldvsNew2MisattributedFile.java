/*
 * Checks which files the new side's ServiceProviderService.wsdl is reported to use when the old
 * side holds the OMF old folder and the new side holds the OMF new2 folder. Each regular file goes
 * through add on its side, and the resulting sides are written back to the workset. The processor
 * then recomputes the old side and then the new one. The JSON of the second call is searched for
 * the match whose nue entry bears that name, which is printed, and its used list must not contain
 * OMSResourceInventoryReservation.xsd.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.web.JSONUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Similar to TestAllFilesAllTheWay, but here the OLD side is normal and the
 * NEW side is changed. Checks that ServiceProviderService.wsdl on the new side
 * does not list OMSResourceInventoryReservation.xsd as used.
 */
public class TestOldvsNew2MisattributedFile extends Base {

	public void testAll() throws Exception {

		String id = RandomUtils.tsid();
		FileUtils.getWorkDir(id);
		Workset ws = new Workset(id);
		Side oldSide = ws.getOldSide();
		Side newSide = ws.getNueSide();
		File from = new File("data/in-the-wild/OMF/old/");
		File[] files = from.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				UploadedFile uf = new UploadedFile(file, file.getName());
				oldSide = oldSide.add(uf);
			}
		}
		from = new File("data/in-the-wild/OMF/new2/");
		files = from.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				UploadedFile uf = new UploadedFile(file, file.getName());
				newSide = newSide.add(uf);
			}
		}
		// The Side values returned by add live only in local variables, so they are stored on the
		// workset before it is handed to the processor.
		ws.setOldSide(oldSide);
		ws.setNueSide(newSide);
		IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
		p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
		JSONObject process2 = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_NUE);
		JSONArray matches = (JSONArray) process2.get("matches");
		// Each match holds a nue object with a name and a used array of objects that have names;
		// if no match is named ServiceProviderService.wsdl, no assertion runs.
		for (int n = 0; n < matches.size(); n++) {
			JSONObject m = (JSONObject) matches.get(n);
			JSONObject nue = (JSONObject) m.get("nue");
			String name = (String) nue.get("name");
			if ("ServiceProviderService.wsdl".equals(name)) {
				String nicelyFormatted = JSONUtils.reformatJson(m.toJSONString());
				System.out.println("\n" + nicelyFormatted + "\n");
				JSONArray used = (JSONArray) nue.get("used");
				for (int u = 0; u < used.size(); u++) {
					JSONObject file = (JSONObject) used.get(u);
					String fileName = (String) file.get("name");
					assertFalse("OMSResourceInventoryReservation.xsd".equals(fileName));
				}
			}
		}
	}
}
