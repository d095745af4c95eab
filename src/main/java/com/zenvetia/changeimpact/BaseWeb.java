/*
 * JUnit 3 base for web tests that holds a Workset; testDummy gives the class a runnable test.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import junit.framework.TestCase;

public class BaseWeb extends TestCase
{
	protected Workset workset;

	public BaseWeb()
	{
	}

	public void testDummy() {}

}
