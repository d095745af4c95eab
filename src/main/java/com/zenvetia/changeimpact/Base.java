/*
 * Shared JUnit helpers for WSDL diff tests: they load WSDL and schema files, parse them, diff two
 * parsed WSDLs into a tree of ChangeItem nodes, and assert on that tree. Each assertDetectedChange
 * call walks the tree through countChange and adds every matching item to the marked set.
 * assertAllOtherNoChange then fails on any unmarked item whose first change type is neither
 * NO_CHANGE nor JUST_FOR_YOUR_INFORMATION. Because of that, every expected-change assertion must
 * run before assertAllOtherNoChange on the same instance. assertSerialized serializes a parsed
 * WSDL, parses it again and diffs the two copies to show that nothing was lost.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.changeitem.ImpactType;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.SchemaUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;
import com.zenvetia.changeimpact.wsdl.parser.WSDLSerializer;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiff.WSDLDiff;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.junit.Ignore;
import org.w3c.dom.Document;

@Ignore
public class Base extends TestCase
{
	/**
	 * Items already claimed by a detection assertion. Nothing in this class ever clears the set,
	 * so marks pile up for the lifetime of the instance.
	 */
	private Set<ChangeItem> marked = new HashSet<ChangeItem>();

	/**
	 * Holds the last item countChange matched. Only the single-match assertDetectedChange resets
	 * it, and only that overload returns it.
	 */
	private ChangeItem latestFound = null;

	protected void assertAllOtherNoChange(ChangeItem wd)
	{
		assertAllOtherNoChange(wd, new String[]{});
	}

	/**
	 * On failure, prints up to 100 assertDetectedChange lines for the whole tree, ready to paste,
	 * then rethrows. It catches Error because JUnit assertion failures are Errors.
	 */
	protected void assertAllOtherNoChange(ChangeItem wd, String[] pathsToIgnore)
	{
		try {
			assertAllOtherNoChange(wd, wd.getPath(), pathsToIgnore);
		} catch (Error ex) {
			toStringAsserts(wd, 100);
			throw ex;
		}
	}

	/**
	 * path builds a space-separated chain of item paths from the root, used only in the failure
	 * message. Children are visited even when their parent is marked, so a marked parent never
	 * excuses an unexpected child. getChangeTypes() must be non-empty, because only index 0 is
	 * read.
	 */
	private void assertAllOtherNoChange(ChangeItem wd, String path, String[] pathsToIgnore)
	{
		if (!isMarked(wd)) {
			String wdPath = wd.getPath();
			boolean isPathToIgnore = StringUtils.isIn(wdPath, pathsToIgnore);
			ChangeType ct = wd.getChangeTypes()[0];
			boolean isNoChange = ct.equals(ChangeType.NO_CHANGE);
			boolean isJFYI = ct.equals(ChangeType.JUST_FOR_YOUR_INFORMATION);
			if (!isPathToIgnore && !isNoChange && !isJFYI)
				fail("Found more changes [" + path + "] " + wd.getOldValue() + " " + wd.getNewValue() + " " + Arrays.toString(wd.getChangeTypes()));
		}
		for (ChangeItem cc : wd.getChildren()) {
			assertAllOtherNoChange(cc, path + " " + cc.getPath(), pathsToIgnore);
		}
	}

	private boolean isMarked(ChangeItem wd)
	{
		return marked.contains(wd);
	}

	/**
	 * Counts down from the expected number exact, once per matching item, in pre-order. A result
	 * of 0 means exactly that many matched, a positive result means too few, and a negative one
	 * means too many. An item matches on equal path, null-aware equal old and new values, the same
	 * number of change types, and at least one shared type. For example, types [X, Y] match ct [X,
	 * Z].
	 */
	protected int countChange(int exact, ChangeItem wd, String path, String oldValue, String newValue, ChangeType... ct)
	{
		if (wd == null)
			return exact;
		if (wd.getPath().equals(path) && isEqual(wd.getOldValue(), oldValue) && isEqual(wd.getNewValue(), newValue)) {
			// Returning here skips this item's children, so a path and value match with a
			// different type count hides anything below it.
			if (ct.length != wd.getChangeTypes().length)
				return exact;
			boolean found = false;
			for (ChangeType c : ct)
				for (ChangeType cict : wd.getChangeTypes())
					if (cict.equals(c))
						found = true;
			if (found) {
				marked.add(wd);
				latestFound = wd;
				exact--;
			}
		}
		for (ChangeItem cc : wd.getChildren())
			exact = countChange(exact, cc, path, oldValue, newValue, ct);
		return exact;
	}

	/**
	 * Depth-first pre-order search that returns the first item with this exact path, or null if
	 * there is none.
	 */
	protected ChangeItem findChange(ChangeItem wd, String name)
	{
		if (wd.getPath().equals(name))
			return wd;
		for (ChangeItem cc : wd.getChildren()) {
			ChangeItem found = findChange(cc, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Same search as above, but the item's old value must also equal val.
	 */
	protected ChangeItem findChange(ChangeItem wd, String name, String val)
	{
		if (wd.getPath().equals(name) && StringUtils.isEqual(wd.getOldValue(), val))
			return wd;
		for (ChangeItem cc : wd.getChildren()) {
			ChangeItem found = findChange(cc, name, val);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Expects exactly one match. If two items match, countChange returns -1 and the message reads
	 * "Found 2". The method returns the last item matched.
	 */
	protected ChangeItem assertDetectedChange(ChangeItem wd, String path, String oldValue, String newValue, ChangeType... ct) throws Exception
	{
		latestFound = null;
		// Only path is trimmed; item paths are compared as they are.
		int actualFound = countChange(1, wd, path.trim(), oldValue, newValue, ct);
		if (actualFound != 0) {
			System.out.println("SEARCH SCOPE:\n" + (wd == null ? null : wd.toStringOnlyChanges()));
			fail("Found " + (1 - actualFound) + " " + path + " " + oldValue + " " + newValue + " " + Arrays.toString(ct));
		}
		return latestFound;
	}
	
	/**
	 * Expects exactly n matches. With n = 2 and a single match, unfound is 1 and the message reads
	 * "Found 1". latestFound is not reset here.
	 */
	protected void assertDetectedChange(int n, ChangeItem wd, String path, String oldValue, String newValue, ChangeType... ct) throws Exception
	{
		int unfound = countChange(n, wd, path.trim(), oldValue, newValue, ct);
		if (unfound != 0) {
			System.out.println("SEARCH SCOPE:\n" + (wd == null ? null : wd.toStringOnlyChanges()));
			fail("Found " + (n - unfound) + " " + path + " " + oldValue + " " + newValue + " " + Arrays.toString(ct));
		}
	}

	/**
	 * A call with one ChangeType followed by an ImpactType resolves to this overload rather than
	 * the varargs one.
	 */
	protected void assertDetectedChange(int n, ChangeItem wd, String path, String oldValue, String newValue, ChangeType ct, ImpactType it) throws Exception
	{	
		int unfound = countChange(n, wd, path.trim(), oldValue, newValue, ct, it);
		if (unfound != 0) {
			System.out.println("SEARCH SCOPE:\n" + (wd == null ? null : wd.toStringOnlyChanges()));
			fail("Found " + (n - unfound) + " " + path + " " + oldValue + " " + newValue + " " + ct + " " + it);
		}
	}

	/**
	 * There is no type-count check here: the item only needs to contain ct among its types. it
	 * must be non-null, and it matches if it equals either the item's own input impact or its own
	 * output impact.
	 */
	private int countChange(int exact, ChangeItem wd, String path, String oldValue, String newValue, ChangeType ct, ImpactType it)
	{
		if (wd == null)
			return exact;
		if (wd.getPath().equals(path) && isEqual(wd.getOldValue(), oldValue) && isEqual(wd.getNewValue(), newValue)) {
			boolean foundCT = false;
			for (ChangeType cict : wd.getChangeTypes())
				if (cict.equals(ct))
					foundCT = true;
			ImpactType ownOtonForInput = wd.getOwnImpactForInput();
			ImpactType ownOtonForOutput = wd.getOwnImpactForOutput();
			boolean foundIT = it.equals(ownOtonForInput) || it.equals(ownOtonForOutput);
			if (foundCT && foundIT) {
				marked.add(wd);
				latestFound = wd;
				exact--;
			}
		}
		for (ChangeItem cc : wd.getChildren())
			exact = countChange(exact, cc, path, oldValue, newValue, ct, it);
		return exact;
	}

	/**
	 * Prints an assertDetectedChange source line for each changed item, depth-first. It returns
	 * the remaining budget so that siblings share one limit of max lines. Items whose first type
	 * is NO_CHANGE print nothing, but their children are still walked.
	 */
	protected int toStringAsserts(ChangeItem diff, int max)
	{
		if (max <= 0)
			return max;
		if (!ChangeType.NO_CHANGE.equals(diff.getChangeTypes()[0])) {
			String ov = diff.getOldValue();
			String nv = diff.getNewValue();
			String q = "\""; 
			// As a regex replacement this yields a backslash followed by a quote, so each quote in
			// a value is printed escaped inside a Java string literal.
			String r = "\\\\\"";
			if (ov != null)
				ov = ov.replaceAll(q, r);
			if (nv != null)
				nv = nv.replaceAll(q, r);
			// Only the first change type is printed, except that two types starting with
			// OLD_TO_NEW_BREAKS print as ChangeType.breaking().
			System.out.println("assertDetectedChange(diff,\"" + diff.getPath() + "\"," + (diff.getOldValue() == null ? "null" : ("\"" + ov + "\""))
					+ "," + (diff.getNewValue() == null ? "null" : ("\"" + nv + "\""))
					+ "," + ((diff.getChangeTypes().length == 2 && diff.getChangeTypes()[0] == ChangeType.OLD_TO_NEW_BREAKS) ? "ChangeType.breaking()" : ("ChangeType." + diff.getChangeTypes()[0].toString())) + ");");
			max--;
		}
		if (max > 0) {
			for (ChangeItem cc : diff.getChildren()) {
				max = toStringAsserts(cc, max);
				if (max <= 0) {
					System.out.println("... Too many differences ...");
					break;
				}
			}
		}
		return max;
	}

	protected void assertSerialized(WSDL parsed1) throws Exception {
		assertSerialized(parsed1, new String[]{});
	}

	/**
	 * Serializes the WSDL into a single document, rebuilds and parses a WSDL from it, diffs the
	 * original against the copy, and requires no changes outside pathsToIgnore. The finally block
	 * saves a second temp copy and prints its location whether the check passes or fails.
	 */
	protected void assertSerialized(WSDL parsed1, String[] pathsToIgnore) throws Exception {
		WSDLSerializer ws = new WSDLSerializer(parsed1);
		String singleWsdl = ws.serialize();
		System.out.println(singleWsdl);
		// A file is written because UploadedFile wraps a File, while the XML itself is parsed from
		// the string.
		File tf = File.createTempFile("SingleWSDL-", ".wsdl");
		try (FileWriter fw = new FileWriter(tf)) {
			fw.write(singleWsdl);
		}
		Document xml = XMLUtils.parseXML(singleWsdl, null);
		UploadedFile wf = uploadedFileFromFile(tf);
		WSDL wsdl = new WSDL(wf, XMLUtils.getFirstElementChild(xml));
		WSDLParser p2 = new WSDLParser(wsdl);
		p2.parse();
		
		ChangeItem wd = WSDLDiff.diff(parsed1, wsdl);
		try {
			assertAllOtherNoChange(wd, pathsToIgnore);
		} catch (Throwable ex) {
			throw ex;
		} finally {
			if (singleWsdl != null) {
				File tmp = File.createTempFile("WSDL", ".wsdl");
				try (FileWriter fw = new FileWriter(tmp)) {
					fw.write(singleWsdl);
					System.out.println("Saved as " + tmp.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Null-aware equality: two nulls are equal, and a null never equals a non-null value.
	 */
	private static boolean isEqual(String s1, String s2)
	{
		if (s1 != null)
			return s1.equals(s2);
		else if (s2 != null)
			return s2.equals(s1);
		return true;
	}

	/**
	 * Keeps only the lines that the regex mask matches in full, because String.matches needs the
	 * entire line to match. Each kept line ends with a newline; for example, the mask ".*BREAKS.*"
	 * keeps any line containing BREAKS.
	 */
	protected static String filter(String changes, String mask) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		LineNumberReader r = new LineNumberReader(new StringReader(changes));
		while (true) {
			String line = r.readLine();
			if (line == null)
				break;
			if (line.matches(mask))
				sb.append(line).append("\n");
		}
		return sb.toString();
	}

    /**
     * Wraps the file in an UploadedFile under the given display name.
     */
    protected static UploadedFile uploadedFileFromFile(File f, String name) throws Exception {
		FileUtils.loadFileIntoString(f);
        return new UploadedFile(f,name);
    }
    
    protected static UploadedFile uploadedFileFromFile(File f) throws Exception {
        return uploadedFileFromFile(f,f.getName());
    }
    
	protected static WSDLSchema fromFile(String s) throws Exception {
		File f = new File(s);
		UploadedFile uf = new UploadedFile(f,f.getName());
		return SchemaUtils.parseFromFile(f, uf, null);
	}
	/**
	 * Builds an unparsed WSDL from the document's first element child. A WSDLParser has to call
	 * parse() before the model is filled.
	 */
	protected static WSDL wsdlFromFile(String fileName) throws Exception {
		File f = new File(fileName);
		UploadedFile uf = new UploadedFile(f,f.getName());
		String content = FileUtils.loadFileIntoString(f);
		Document xml = XMLUtils.parseXML(content, null);
		return new WSDL(uf,XMLUtils.getFirstElementChild(xml));
	}

	protected static WSDLSchema fromFile(File path, String name) throws Exception {
		UploadedFile uf = new UploadedFile(path,name);
		return SchemaUtils.parseFromFile(path, uf, null);
	}

	protected static WSDLSchema fromFile(String path, String name) throws Exception {
		return fromFile(new File(path), name);
	}
	
	/**
	 * The caller must still parse, usually through parse(p).
	 */
	protected static WSDLParser parserFromFile(String fileName) throws Exception {
		return new WSDLParser(wsdlFromFile(fileName));
	}
    
    /**
     * Finds an OPERATION item by its old value only, so an operation present only in the new
     * version (old value null) is not found. name must be non-null.
     */
    public static ChangeItem findOperation(ChangeItem wd, String name) {
    	if ("OPERATION".equals(wd.getPath()) && name.equals(wd.getOldValue()))
    		return wd;
    	for (ChangeItem ci : wd.getChildren()) {
    		ChangeItem found = findOperation(ci, name);
    		if (found != null)
    			return found;
    	}
    	return null;
    }
    
	/**
	 * Same search as findOperation, but it compares through StringUtils.isEqual and tolerates a
	 * null child list.
	 */
	public static ChangeItem scanForOp(ChangeItem change, String opName)
	{
		if (StringUtils.isEqual(opName, change.getOldValue()) && change.getPath().equals("OPERATION"))
			return change;
		List<ChangeItem> children = change.getChildren();
		if (children != null) {
			for (ChangeItem c : children) {
				ChangeItem found = scanForOp(c, opName);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * TestBasic expects a second parse() on the same parser to throw, so each parser goes through
	 * this once.
	 */
	protected WSDL parse(WSDLParser p) throws Exception
	{
		p.parse();
		return p.getWsdl();
    }
}
