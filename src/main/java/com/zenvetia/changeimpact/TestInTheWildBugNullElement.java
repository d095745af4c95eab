/*
 * Holds one test method with an empty body, so it checks nothing.
 */
package com.zenvetia.changeimpact;

public class TestInTheWildBugNullElement extends Base {

	public void testBasic() throws Exception {
	}
}
