/*
 * Computes the change for one Match as a Callable, filling in its change field in place and
 * returning the same Match.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import java.util.concurrent.Callable;

public class RunDiff implements Callable
{
  private Match m;
  
  public RunDiff(Match m)
  {
    this.m=m;
  }
  
  @Override
  public Object call() throws Exception
  {
    // A match that lacks either WSDL is returned untouched, with its change left as it was.
    if (m.old.wsdl!=null && m.nue.wsdl!=null) 
    {
      Log.info("Diffing "+m.old.wsdl.getTargetNamespace()+" vs "+m.nue.wsdl.getTargetNamespace());
      ChangeItem diff=WSDLDiff.diff(m.old.wsdl,m.nue.wsdl);
      Log.info(m.id+" OtoN "+diff.getImpactForInput());
      m.change=diff;
    }
    return m;
  }  
}
