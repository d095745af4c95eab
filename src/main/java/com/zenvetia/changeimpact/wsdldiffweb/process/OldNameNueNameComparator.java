package com.zenvetia.changeimpact.wsdldiffweb.process;

import java.util.Comparator;

import net.minidev.json.JSONObject;

/**
 * Orders port and operation JSON objects by "oldName", then "nueName", ignoring case. A missing
 * or null name sorts last, so added entries (no old name) follow the others, ordered by their new
 * name.
 */
public class OldNameNueNameComparator implements Comparator<Object>
{
  private static final Comparator<String> NAME=Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

  @Override
  public int compare(Object o1, Object o2)
  {
    JSONObject j1=(JSONObject)o1;
    JSONObject j2=(JSONObject)o2;
    int ret=NAME.compare((String)j1.get("oldName"),(String)j2.get("oldName"));
    if (ret!=0) return ret;
    return NAME.compare((String)j1.get("nueName"),(String)j2.get("nueName"));
  }
}
