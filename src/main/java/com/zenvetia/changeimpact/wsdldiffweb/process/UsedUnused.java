/*
 * Splits one side's uploaded files into those recorded as used and those recorded as unused.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UsedUnused implements Serializable
{
  public List<UploadedFile> used=new ArrayList<UploadedFile>();
  public List<UploadedFile> unused=new ArrayList<UploadedFile>();
}
