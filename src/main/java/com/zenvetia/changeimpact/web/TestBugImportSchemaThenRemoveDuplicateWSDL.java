/*
 * Checks that a service description stays grouped as one match when its imported schema files are
 * removed from the old side and then uploaded again. One WSDL and eleven XSD files are copied into
 * the global temp directory and uploaded. A first processing run must report all twelve as used
 * and none as unused. Each XSD is then removed in turn, and afterwards each is re-added. The side
 * is reprocessed after every change, and every run must still report exactly one match.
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

public class TestBugImportSchemaThenRemoveDuplicateWSDL extends Base {

    /**
     * See what happens when you remove and re-add the schema files of a WSDL.
     * @throws Exception
     */
    public void testImportSchemaFromWSDL() throws Exception {
        // The Workset is created with an id from RandomUtils.tsid().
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
        for (String fn : fileNames) {
            // Uploads a copy made in the global temp directory rather than the file under data.
            File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), new File(fn));
            UploadedFile uf = uploadedFileFromFile(clonedFile);
            // add returns a Side that must be assigned back; nothing reaches the workset until
            // setOldSide stores it.
            side = side.add(uf);
        }
        ws.setOldSide(side);
        
        // A processor is fetched for the workset again before every process call in this test,
        // each time after setOldSide.
        IWebProcessor p = IWebProcessor.getProcessorInstance(ws);
        
        JSONObject process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);
        JSONObject of = (JSONObject)process.get("old");
        
        JSONArray ja = (JSONArray)of.get("used");
        System.out.println(ja);
        // Twelve means every listed file, the WSDL and all eleven schemas, is used.
        assertEquals(12, ja.size());
        ja = (JSONArray)of.get("unused");
        System.out.println(ja);
        assertEquals(0, ja.size());
        
        int files = 0;
        for (String fn : fileNames) {
            // The WSDL stays on the side for the whole test, so there is always something to
            // match.
            if (!fn.endsWith(".wsdl")) {
                // not a WSDL file
                
                // remove the file
                int n = fn.lastIndexOf('/');
                // Removal is by bare file name, so "data/in-the-wild/OMF/old/LOBIdentifier.xsd"
                // becomes "LOBIdentifier.xsd".
                fn = fn.substring(n+1);
                System.out.println("Removing "+fn);
                // Removals accumulate: by the last XSD, only the WSDL remains on the old side.
                side = side.remove(fn);
                ws.setOldSide(side);
                
                p = IWebProcessor.getProcessorInstance(ws);
                process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);

                // check if WSDLs are organized as they should be
                ja = (JSONArray)process.get("matches");
                JSONObject m1 = (JSONObject)ja.get(0);
                JSONObject wo = (JSONObject)m1.get("old");
                JSONArray wou = (JSONArray)wo.get("used");

                assertEquals(1, ja.size());
            }
        }
        
        // read files back
        for (String fn : fileNames) {
            if (!fn.endsWith(".wsdl")) {
                // not a WSDL file
                
                System.out.println("Re-adding "+fn);
                // Each schema is cloned again from its data path, since only its file name was
                // kept on removal.
                File clonedFile = FileUtils.cloneFile(FileUtils.getGlobalTempDirectory(), new File(fn));
                UploadedFile uf = uploadedFileFromFile(clonedFile);
                side = side.add(uf);
                ws.setOldSide(side);
                
                p = IWebProcessor.getProcessorInstance(ws);
                process = p.process(ws, WhatToDo.NEEDS_TO_RECOMPUTE_OLD);

                ja = (JSONArray)process.get("matches");
                JSONObject m1 = (JSONObject)ja.get(0);
                JSONObject wo = (JSONObject)m1.get("old");
                JSONArray wou = (JSONArray)wo.get("used");

                assertEquals(1, ja.size());
            }
        }
    }
}
