/*
 * Describes one side of a match: the parsed WSDL and the uploaded files recorded as used for it.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.wsdl.WSDL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MatchEntry implements Serializable
{
  public WSDL wsdl;
  public List<UploadedFile> used=new ArrayList<UploadedFile>();
}
