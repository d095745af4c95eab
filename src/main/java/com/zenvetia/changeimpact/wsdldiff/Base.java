/*
 * Subclass of the shared Base class that adds only an empty testDummy method.
 */
package com.zenvetia.changeimpact.wsdldiff;

public class Base extends com.zenvetia.changeimpact.Base {
        
/** Dummy test */
public void testDummy() {
  }

}
