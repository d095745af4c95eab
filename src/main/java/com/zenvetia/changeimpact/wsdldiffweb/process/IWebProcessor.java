package com.zenvetia.changeimpact.wsdldiffweb.process;

import net.minidev.json.JSONObject;

public interface IWebProcessor
{
  public JSONObject process(Workset workset,WhatToDo thingToDo) throws Exception;
  
  public static IWebProcessor getProcessorInstance(Workset workset)
  {
    // Always handles the workset as a WSDL
    return new WsdlWebProcessor();
  }
}
