package com.zenvetia.changeimpact.wsdldiffweb;

import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import net.minidev.json.JSONObject;

/**
 * The base of the processors that turn a workset into the JSON that the page shows.
 */
public abstract class AbstractWebProcessor implements IWebProcessor {

  @Override
  public abstract JSONObject process(Workset workset, WhatToDo whatToDo) throws Exception;
}
