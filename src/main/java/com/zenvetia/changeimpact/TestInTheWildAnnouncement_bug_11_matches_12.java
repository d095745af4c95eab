/*
 * Diffs a staging WSDL of a service against the production WSDL and asserts the expected port
 * removals, location changes, binding reference removals, binding and port type renames and one
 * verb change. Some assertions take a leading count of 3. The test's own comment ties this count
 * to one staging LOCATION that matches three identical production ones.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

public class TestInTheWildAnnouncement_bug_11_matches_12 extends Base {

	public void testBasic() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/Announcement/old/STAGING_Announcement.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/Announcement/new/PRO_Announcement.WSDL");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		assertDetectedChange(
		// We have a set with the STAGING_ one having 3 identical PROs.
		3, wd, "LOCATION",
				"http://staging.school.example:8080//webapps/ws/services/Announcement.WS",
				"http://school.example:80/webapps/ws/services/Announcement.WS", ChangeType.NOT_BREAKING);
		// Four ports have a null new value and are each expected as OLD_TO_NEW_BREAKS, a
		// directional type rather than plain BREAKING.
		assertDetectedChange(wd, "PORT",
				"{http://announcement.ws.blackboard/}Announcement.WSSOAP11port_https1", null,
				ChangeType.OLD_TO_NEW_BREAKS);
		assertDetectedChange(wd, "PORT",
				"{http://announcement.ws.blackboard/}Announcement.WSSOAP12port_https1", null,
				ChangeType.OLD_TO_NEW_BREAKS);
		assertDetectedChange(wd, "PORT", "{http://announcement.ws.blackboard/}Announcement.WSHttpport1",
				null, ChangeType.OLD_TO_NEW_BREAKS);
		assertDetectedChange(wd, "PORT", "{http://announcement.ws.blackboard/}Zyxel", null,
				ChangeType.OLD_TO_NEW_BREAKS);

		// Uses the same arguments as the first counted LOCATION assertion, including the count of
		// 3.
		assertDetectedChange(3, wd, "LOCATION",
				"http://staging.school.example:8080//webapps/ws/services/Announcement.WS",
				"http://school.example:80/webapps/ws/services/Announcement.WS", ChangeType.NOT_BREAKING);
		assertDetectedChange(3, wd, "LOCATION",
				"http://staging.school.example:8080//webapps/ws/services/Announcement.WS",
				"http://school.example:80/webapps/ws/services/Announcement.WS", ChangeType.NOT_BREAKING);
		assertDetectedChange(3, wd, "LOCATION",
				"http://staging.school.example:8080//webapps/ws/services/Announcement.WS",
				"http://school.example:80/webapps/ws/services/Announcement.WS", ChangeType.NOT_BREAKING);

		// Binding references with a null new value are expected as NOT_BREAKING, unlike the port
		// removals above, which are OLD_TO_NEW_BREAKS.
		assertDetectedChange(wd, "BINDING_REF",
				"{http://announcement.ws.blackboard/}Announcement.WSSOAP11Binding", null, ChangeType.NOT_BREAKING);
		// This LOCATION has an https staging address and a null new value; it is also counted as 3
		// and non-breaking.
		assertDetectedChange(3, wd, "LOCATION",
				"https://staging.school.example:443//webapps/ws/services/Announcement.WS", null, ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "BINDING_REF",
				"{http://announcement.ws.blackboard/}Announcement.WSSOAP11Binding", null, ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "BINDING_REF",
				"{http://announcement.ws.blackboard/}Announcement.WSSOAP12Binding", null, ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "BINDING_REF",
				"{http://announcement.ws.blackboard/}Announcement.WSHttpBinding", null, ChangeType.NOT_BREAKING);
		assertDetectedChange(wd, "BINDING_REF", "{http://announcement.ws.blackboard/}Zyxel", null,
				ChangeType.NOT_BREAKING);

		assertDetectedChange(wd, "LOCATION", "https://zyxel", null, ChangeType.NOT_BREAKING);

		// The binding and the port type are each expected as a rename from an old name to a new
		// one, classified as non-breaking.
		assertDetectedChange(wd, "BINDING", "{http://announcement.ws.blackboard/}Zyxel",
				"{http://announcement.ws.blackboard/}Dummy", ChangeType.NOT_BREAKING);

		assertDetectedChange(wd, "PORT_TYPE", "{http://announcement.ws.blackboard/}ZyxelPT",
				"{http://announcement.ws.blackboard/}DummyPortType", ChangeType.NOT_BREAKING);

		// The only plain BREAKING expectation in this test is the verb changing from GET to POST.
		assertDetectedChange(wd, "VERB", "GET", "POST", ChangeType.BREAKING);

		// Runs after all the specific expectations, followed by serialization checks on both
		// inputs.
		assertAllOtherNoChange(wd);
		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}
}
