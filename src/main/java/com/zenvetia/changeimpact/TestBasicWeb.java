/*
 * Placeholder web test with an empty method, run on BaseWeb.
 */
package com.zenvetia.changeimpact;

public class TestBasicWeb extends BaseWeb
{
	public void testFoo() {}

}
