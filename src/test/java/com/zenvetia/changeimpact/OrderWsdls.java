package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParserUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The old and new Orders test sets, parsed the way the program parses an uploaded side. */
public final class OrderWsdls {
	public static final String TYPES_NS = "http://example.com/orders/types";

	private OrderWsdls() {
	}

	/** The folder of one side: "old" or "nue". */
	public static File dir(String side) throws Exception {
		return new File(OrderWsdls.class.getResource("/wsdl/" + side + "/Orders.wsdl").toURI()).getParentFile();
	}

	/** Parses every file of the folder with WSDLParserUtils.parseAllFiles; exactly one top WSDL is expected. */
	public static WSDL parse(File dir) throws Exception {
		List<UploadedFile> files = new ArrayList<>();
		for (File f : dir.listFiles())
			files.add(new UploadedFile(f, f.getName()));
		Set<WSDL> top = WSDLParserUtils.parseAllFiles(files);
		assertEquals(1, top.size());
		return top.iterator().next();
	}

	public static WSDL parse(String side) throws Exception {
		return parse(dir(side));
	}

	/**
	 * One line per changed item, "where PATH old -> new [TYPES]", where "where" is the nearest
	 * enclosing ELEMENT (empty above the schema level).
	 */
	public static List<String> changes(ChangeItem ci) {
		List<String> out = new ArrayList<>();
		collect(ci, "", out);
		return out;
	}

	private static void collect(ChangeItem ci, String where, List<String> out) {
		if (ci.getChangeTypes()[0] != ChangeType.NO_CHANGE)
			out.add((where + " " + ci.getPath() + " " + ci.getOldValue() + " -> " + ci.getNewValue() + " "
					+ Arrays.toString(ci.getChangeTypes())).trim());
		String inner = "ELEMENT".equals(ci.getPath()) ? ci.getOldValue() : where;
		for (ChangeItem c : ci.getChildren())
			collect(c, inner, out);
	}
}
