/*
 * Removes uploaded files by display name from one side of a workset and then reruns processing for
 * that side. Side.remove returns a new side under a fresh id, so the result is written back with
 * the matching setter, which saves the workset, before the processor runs.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.util.Map;

import net.minidev.json.JSONObject;

public class RemoveFile
{
  public static JSONObject post(Workset workset, Map<String, Object> params) throws Exception
  {
    String generation=(String)params.get("generation");
    // The name must be non-null, because Side.remove calls isEmpty on it.
    String fileName=(String)params.get("name");
    Log.info("Removing "+fileName+" from workset "+workset.getId()+" side "+generation);

    Side side;
    WhatToDo whatToDo;
    // Only "nue" selects the new side; any other value, null included, targets the old side.
    if ("nue".equals(generation)) 
    {
      side=workset.getNueSide();
      whatToDo=WhatToDo.NEEDS_TO_RECOMPUTE_NUE;
    }
    else
    {
      side=workset.getOldSide();
      whatToDo=WhatToDo.NEEDS_TO_RECOMPUTE_OLD;
    }
       
    side=side.remove(fileName);
    
    if ("nue".equals(generation)) workset.setNueSide(side);
    else workset.setOldSide(side);

    // Maybe this should bubble up to the Servlet class?
    IWebProcessor p=IWebProcessor.getProcessorInstance(workset);
    return p.process(workset,whatToDo);
  } 
}
