/*
 * Pairs an old and a new entry with the change computed between them; each match gets its own id
 * from IDUtils.tsid when it is created.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.IDUtils;

import java.io.Serializable;

public class Match implements Serializable
{
  public String id=IDUtils.tsid();
  public MatchEntry old;
  public MatchEntry nue;
  public ChangeItem change;  
}
