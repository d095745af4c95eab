/*
 * Uploads every regular file from the old-side sample directory and checks how processing splits
 * them into used and unused files, before and after one file is removed. The side is built file by
 * file, stored on the workset and processed once. After "Message.xsd" is removed and the side is
 * reprocessed, the unused count must fall by one while the used count stays the same.
 */
package com.zenvetia.changeimpact.web;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TestBugUploadRemoveDuplicateWSDLs extends Base {

    public void testDuplicates() throws Exception {
        Workset ws = new Workset(RandomUtils.tsid());
        Side side = ws.getOldSide();
        
        File srcDir = new File("data/in-the-wild/OMF/old");
        // Subdirectories are skipped by the isFile check below, so only top-level files are
        // uploaded.
        File[] files = srcDir.listFiles();
        for (File fn : files) {
            if (fn.isFile()) {
                File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), fn);
                UploadedFile uf = uploadedFileFromFile(clonedFile);
                side = side.add(uf);
            }
        }
        ws.setOldSide(side);
        
        IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
        
        JSONObject process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
        JSONObject oldFiles = (JSONObject)process.get("old");
        
        JSONArray ja = (JSONArray)oldFiles.get("unused");
        // These counts depend on the exact contents of the sample directory; adding or removing a
        // file there changes them.
        assertEquals(7, ja.size());
        ja = (JSONArray)oldFiles.get("used");
        assertEquals(46, ja.size());

        // Unused drops from 7 to 6 while used stays at 46, so this file must be one of the unused
        // ones.
        side = side.remove("Message.xsd");
        ws.setOldSide(side);
        
        p = IWebProcessor.getProcessorInstance(ws);
        process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
        oldFiles = (JSONObject)process.get("old");
        ja = (JSONArray)oldFiles.get("unused");
        assertEquals(6, ja.size());
        ja = (JSONArray)oldFiles.get("used");
        assertEquals(46, ja.size());
    }
}
