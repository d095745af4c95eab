/*
 * Orders WSDL message parts by where their local name appears in the given array. A name missing
 * from the array gets position order.length, so such parts sort after every listed part and tie
 * with one another.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;

import java.util.Comparator;

public class WSDLMessagePartOrderComparator implements Comparator<WSDLMessagePart> {
  private String[] order;

  public WSDLMessagePartOrderComparator(String[] order) {
	  this.order = order;
    }

  public int compare(WSDLMessagePart o1, WSDLMessagePart o2) {
	  int pos1 = findPosition(o1);
	  int pos2 = findPosition(o2);

	  // Positions lie in 0..order.length, so the subtraction cannot overflow. For example, with
	  // order {a,b}, part b gets 1 and an unlisted part x gets 2.
	  return pos1 - pos2;
  }

  private int findPosition(WSDLMessagePart o1) {
	 int pos = order.length;

	 String name = o1.getName().getName();

	 for (int i = 0; i < order.length; i++) {
	   if (StringUtils.isEqual(order[i], name)) {	 
	     pos = i;
	     break;
	   }
	 }
	 return pos;
  }
}
