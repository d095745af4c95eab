/*
 * Uploads the same twelve files (one WSDL and eleven XSDs) into the old side twice and checks that
 * the second upload does not duplicate anything. Each round adds the files to the side, stores it
 * on the workset and processes it. The round then asserts zero unused files, twelve used files,
 * and twelve used files on the first match's old side. The second round starts from the side the
 * first round stored, so its counts show whether adding a file with an existing name replaces it
 * or adds a copy.
 */
package com.zenvetia.changeimpact.web;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class TestBugUploadTwice extends Base {

    /**
     * Upload the same set of files into the old side twice.
     * @throws Exception
     */
    public void testDuplicates() throws Exception {
        Workset ws = new Workset(RandomUtils.tsid());
        Side side = ws.getOldSide();
        
        String[] fileNames = new String[]{
                "data/in-the-wild/OMF/old/AccessService_InitProductConfig.wsdl",
                "data/in-the-wild/OMF/old/InitializeProductConfigurationRequest.xsd",
                "data/in-the-wild/OMF/old/InitializeProductConfigurationResponse.xsd",
                "data/in-the-wild/OMF/old/LOBIdentifier.xsd",
                "data/in-the-wild/OMF/old/MessagesType.xsd",
                "data/in-the-wild/OMF/old/MessageType.xsd",
                "data/in-the-wild/OMF/old/OMSCommonRequest.xsd",
                "data/in-the-wild/OMF/old/OMSCommonResponse.xsd",
                "data/in-the-wild/OMF/old/OMSCommonTypes.xsd",
                "data/in-the-wild/OMF/old/OMSGetCustomerProfile.xsd",
                "data/in-the-wild/OMF/old/OMSOrderRetrieve.xsd",
                "data/in-the-wild/OMF/old/OMSProductConfiguration.xsd",
        };
        
        side = ws.getOldSide();
        uploadAndProcess(ws, side, fileNames);
        
        // Re-reads the stored side so that this round adds to the twelve files from the first
        // round instead of starting empty.
        side = ws.getOldSide();
        uploadAndProcess(ws, side, fileNames);
        
    }

    /**
     * The side parameter is reassigned locally; the caller sees the result only through
     * ws.setOldSide.
     */
    private void uploadAndProcess(Workset ws, Side side, String[] fileNames) throws Exception {
        for (String fn : fileNames) {
            // Unlike the other upload tests, this uploads the data files directly, without cloning
            // them to the temp directory.
            UploadedFile uf = uploadedFileFromFile(new File(fn));
            side = side.add(uf);
        }
        ws.setOldSide(side);
        
        IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
        
        JSONObject process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
        JSONObject oldFiles = (JSONObject)process.get("old");
        System.out.println(oldFiles);
        
        JSONArray ja = (JSONArray)oldFiles.get("unused");
        // A count above twelve in either list after the second round would mean the files were
        // stored twice.
        assertEquals(0, ja.size());
        ja = (JSONArray)oldFiles.get("used");
        assertEquals(12, ja.size());
        
        // The first match's old side must list the same twelve files as the side's own used list.
        JSONArray ma = (JSONArray)process.get("matches");
        JSONObject m1 = (JSONObject) ma.get(0);
        JSONObject wo = (JSONObject)m1.get("old");
        System.out.println(wo);
        ja = (JSONArray)wo.get("used");
        assertEquals(12, ja.size());
    }
}
