/*
 * Holds the full matching result: every paired match plus, for each side, which uploaded files
 * were used and which were not.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Matches implements Serializable
{
  public List<Match> matches=new ArrayList<Match>();
  public UsedUnused old=new UsedUnused();
  public UsedUnused nue=new UsedUnused();
}
