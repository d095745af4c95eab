/*
 * Parses the same WSDL file twice and diffs the two results, so assertAllOtherNoChange runs on a
 * diff between identical inputs. Both parses are then checked with assertSerialized.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildAttachmentServiceReceiver extends Base {

	public void testOldVsOld() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/AttachmentService-Receiver/old/AttachmentService-Receiver.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/AttachmentService-Receiver/old/AttachmentService-Receiver.wsdl");
		WSDL parsed2 = parse(p2);

		// The two sides come from separate parse runs of one file, so differences can only come
		// from parsing, not from the content.
		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertAllOtherNoChange(wd);
		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}
}
