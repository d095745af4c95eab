/*
 * Passes every regular file in the OMF old folder to add on the workset's old side, then reads the
 * same folder again for its new side, so both sides start from identical inputs. The processor
 * then recomputes the old side and the new side, in that order, and the JSON from the second call
 * is printed reformatted. Nothing is asserted, so the run fails only if an exception escapes.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.web.JSONUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;

import net.minidev.json.JSONObject;

/**
 * Feeds every file of the OMF "old" folder to both sides of a workset and
 * prints the processed result.
 */
public class TestAllFilesAllTheWay extends Base {

	public void testAll() throws Exception {

		Workset ws = new Workset(RandomUtils.tsid());
		Side side = ws.getOldSide();
		File from = new File("data/in-the-wild/OMF/old/");
		// listFiles returns null when the relative path is missing or is not a directory, and the
		// loop would then throw NullPointerException.
		File[] files = from.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				UploadedFile uf = new UploadedFile(file, file.getName());
				side = side.add(uf);
			}
		}
		side = ws.getNueSide();
		from = new File("data/in-the-wild/OMF/old/");
		files = from.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				UploadedFile uf = new UploadedFile(file, file.getName());
				side = side.add(uf);
			}
		}
		IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
		p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
		JSONObject process2 = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_NUE);

		String nicelyFormatted = JSONUtils.reformatJson(process2.toJSONString());
		System.out.println("\n" + nicelyFormatted + "\n");
	}
}
