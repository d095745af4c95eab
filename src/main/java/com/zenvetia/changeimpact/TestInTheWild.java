/*
 * Diffs real-world WSDL pairs and writes the changed-only text to files under data, plus the full
 * text in one case. No specific change is asserted, and each test ends with serialization checks
 * on both parsed inputs.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;

import java.io.File;
import java.io.FileWriter;

public class TestInTheWild extends Base {

	public void testAmss0vs2() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/amss/2/ImplWSInterface.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd02 = WSDLDiff.diff(parsed0, parsed2);
		// The same pair is also diffed in the other direction, because swapping old and new
		// changes what is reported, and each direction goes to its own file.
		ChangeItem wd20 = WSDLDiff.diff(parsed2, parsed0);
		// Paths are relative to the working directory, and each run overwrites the file. The
		// output is meant for reading and is not compared against anything.
		FileWriter fw = new FileWriter(new File("data/in-the-wild/amss/0-to-2.txt"));
		fw.write(wd02.toStringOnlyChanges());
		fw.close();
		fw = new FileWriter(new File("data/in-the-wild/amss/2-to-0.txt"));
		fw.write(wd20.toStringOnlyChanges());
		fw.close();

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}

	public void testAmss0vs9() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/amss/old/ImplWSInterface.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/amss/new/ImplWSInterface.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		FileWriter fw = new FileWriter(new File("data/in-the-wild/amss/0-to-9.txt"));
		fw.write(wd.toStringOnlyChanges());
		fw.close();

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}

	public void testProffer() throws Exception {
		final WSDLParser p0 = parserFromFile("data/in-the-wild/Proffer/old/ServiceLayerAPI.wsdl");
		WSDL parsed0 = parse(p0);

		final WSDLParser p2 = parserFromFile("data/in-the-wild/Proffer/new/ServiceLayerAPI.wsdl");
		WSDL parsed2 = parse(p2);

		ChangeItem wd = WSDLDiff.diff(parsed0, parsed2);
		System.out.println(wd.toStringOnlyChanges());

		FileWriter fw = new FileWriter(new File("data/in-the-wild/Proffer/changes.txt"));
		fw.write(wd.toStringOnlyChanges());
		fw.close();
		fw = new FileWriter(new File("data/in-the-wild/Proffer/full.txt"));
		// Writes wd.toString() instead of toStringOnlyChanges, so full.txt holds the unfiltered
		// rendering, while changes.txt holds only the changes.
		fw.write(wd.toString());
		fw.close();

		assertSerialized(parsed0);
		assertSerialized(parsed2);
	}
}
