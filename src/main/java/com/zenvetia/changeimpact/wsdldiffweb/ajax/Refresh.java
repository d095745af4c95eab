/*
 * Recomputes the workset's view on request by asking IWebProcessor for the processor matching the
 * workset and running it in JUST_UPDATE mode, returning its JSON unchanged.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.util.Map;

import net.minidev.json.JSONObject;

public class Refresh {

    public static JSONObject get(Workset workset, Map<String, Object> params) throws Exception {
        IWebProcessor p = IWebProcessor.getProcessorInstance(workset);
        return p.process(workset, WhatToDo.JUST_UPDATE);
    }
}
