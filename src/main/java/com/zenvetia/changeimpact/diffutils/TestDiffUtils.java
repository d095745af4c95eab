/*
 * Exercises the payload diff helpers, mostly by printing the rows they return for a person to
 * read. It calls DiffUtils.diff with string arrays, single strings and lists, runs the library's
 * DiffRowGenerator directly for comparison, and calls DiffUtils.diffPayloads on PayloadLine lists
 * built by hand. Only the two tests on attribute names assert anything: an inline diff must mark
 * the changed text content but leave the element names alone. Tests that read files need the
 * tests/ directory under the working directory.
 */
package com.zenvetia.changeimpact.diffutils;

import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.zenvetia.changeimpact.utils.DiffUtils;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.PayloadLineDiff;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.PayloadLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import junit.framework.TestCase;

public class TestDiffUtils extends TestCase {

    private static String[] oldText =  { "Line 1", "Line 2", "Line 3", "Line 4" };
    private static String[] newText =  { "Line 11", "Line", "Line 3", "", "FOO" };
	
	public void testSeparateLines() {
		System.out.println("\n\nBY LINE\n");
		
        // With inline diffs turned off, each row holds whole old and new lines plus a tag, which
        // gives a line-level baseline to compare with the inline output of testInlineLines.
        DiffRowGenerator generator = DiffRowGenerator.create()
                .showInlineDiffs(false)
                .inlineDiffByWord(false)
                .build();
        
        List<String> oldList = Arrays.asList(oldText);
        List<String> newList = Arrays.asList(newText);
        List<DiffRow> rows = generator.generateDiffRows(oldList, newList);
        
        for (DiffRow dr : rows) {
        	System.out.println("TG: " + dr.getTag().name());
        	System.out.println("OL: " + dr.getOldLine());
        	System.out.println("NL: " + dr.getNewLine());
        }
	}
	
	public void testInlineLines() {
		System.out.println("\n\nINLINE\n");
		List<DiffRow> rows = DiffUtils.diff(oldText, newText);
        
        for (DiffRow dr : rows) {
        	System.out.println("TG: " + dr.getTag().name());
        	System.out.println("OL: " + dr.getOldLine());
        	System.out.println("NL: " + dr.getNewLine());
        }
	}

	public void testSoapCore() {
		String old = "</d46:CreateSequenceRequestResult> <!--[0,1]-->";
		String nue = "<d46:SequenceId>52mdtcvg2u</d46:SequenceId>";
		// Only the tag and old line are printed, since the assertion in
		// testWhySuddenlyElementNameIsDiffed shows DiffUtils.diff places the merged markup in the
		// old line.
		List<DiffRow> rows = DiffUtils.diff(old, nue);
        
        for (DiffRow dr : rows) {
        	System.out.println("TG: " + dr.getTag().name());
        	System.out.println("OL: " + dr.getOldLine());
        }
	}

	public void testBrokenDiff() {
		// The old and new lines differ in namespace prefix on every row, and an empty old line
		// lines up against a comment line in the new text.
		String[] old =  {
				"<c61:BankId>xmud5sx8fq</c61:BankId> <!--[0,1]-->",
				"",
				"<c61:BankReference>08 dhoi wu</c61:BankReference> <!--[0,1]-->",
		};
		String[] nue =  {
				"<fad:BankId>xmud5sx8fq</fad:BankId> <!--[0,1]-->",
				"<!--One more choice is possible here: http://www.integration.example/is/xml/integration/model/thirdparty::BicCode-->",
				"<fad:BankReference>08 dhoi wu</fad:BankReference> <!--[0,1]-->",
		};
		List<DiffRow> rows = DiffUtils.diff(old, nue);
		
        for (DiffRow dr : rows) {
        	System.out.println();
        	System.out.println("TG: " + dr.getTag().name());
        	System.out.println("OL: " + dr.getOldLine());
        	System.out.println("NL: " + dr.getNewLine());
        }
	}
	
	public void testWhySuddenlyElementNameIsDiffed() {
		// The two inputs differ only in the text between the tags, so a correct diff must leave
		// both tag names unmarked.
		String s1 = ("<bdb:attributeName>accessBandCode</bdb:attributeName>");
		String s2 = ("<bdb:attributeName>taxAssessmentCode</bdb:attributeName>");
		List<DiffRow> rows = DiffUtils.diff(s1, s2);
		// check to see if we got the diff we expected
		// (we shouldn't be diffing element names)
        for (DiffRow dr : rows) {
        	System.out.println("TG: " + dr.getTag().name());
        	System.out.println("OL: " + dr.getOldLine());
        	System.out.println("NL: " + dr.getNewLine());
        }
        // The expected string shows the output shape: angle brackets escaped as &lt; and &gt;,
        // removed text wrapped in -~-~- markers and inserted text wrapped in +~+~+ markers, all
        // merged into the old line.
        assertEquals("&lt;bdb:attributeName&gt;-~-~-accessBandCode-~-~-+~+~+taxAssessmentCode+~+~+&lt;/bdb:attributeName&gt;", rows.get(0).getOldLine());
	}
	
	public void testWhySuddenlyElementNameIsDiffed_LMS() throws Exception {
		String s1;
		String s2;
		s1 = FileUtils.loadFileIntoString(new File("tests/com/zenvetia/changeimpact/bugs/LMS-diff-is-weird/_ca_bell_oms_autotype_locationmanagement_getAddressInfo-old-response.xml"));
		s2 = FileUtils.loadFileIntoString(new File("tests/com/zenvetia/changeimpact/bugs/LMS-diff-is-weird/_ca_bell_oms_autotype_locationmanagement_getAddressInfo-updated-response.xml"));
		
		// Splitting on "\\n" leaves any "\r" on the end of each line of a CRLF file, and
		// String.split drops trailing empty strings.
		String[] oldPayloadLines = s1.split("\\n");
		List<String> oldPayloadLinesList = Arrays.asList(oldPayloadLines);
		String[] nuePayloadLines = s2.split("\\n");
		List<String> nuePayloadLinesList = Arrays.asList(nuePayloadLines);
		
		List<DiffRow> rows = DiffUtils.diff(oldPayloadLinesList, nuePayloadLinesList);
		// check to see if we got the diff we expected
		// (we shouldn't be diffing element names)
		boolean found = false;
        for (DiffRow dr : rows) {
        	String l = dr.getOldLine();

        	// Prints only rows that carry diff markers, so the changed lines of a large file are
        	// easy to read.
        	if (l.contains("~")) {
            	System.out.println(dr.getOldLine());
        	}
        	
        	
        	// The same marked attributeName line as in testWhySuddenlyElementNameIsDiffed must
        	// show up in at least one row when the whole files are diffed.
        	if (l.contains("&lt;bdb:attributeName&gt;-~-~-accessBandCode-~-~-+~+~+taxAssessmentCode+~+~+&lt;/bdb:attributeName&gt;")) {
        		found = true;
        	}
        }
        
        assertTrue(found);
	}

	public void testPosition() {
		// The inputs change a letter on the first line, add spaces and drop a tab on the second,
		// and put DDD in the new text while FFF is gone, which gives a mix of change, insert and
		// delete rows.
		String s1 = "AAA \nBBB    \t\nCCC\nFFF\n";
		String s2 = "AAB  \nBBB      \nDDD\nCCC\n";
		
		List<DiffRow> rows = DiffUtils.diff(s1, s2);
        for (DiffRow dr : rows) {
        	System.out.println("TG: " + String.valueOf(dr.getTag()));
        	System.out.println("OL: " + dr.getOldLine());
        	System.out.println("NL: " + dr.getNewLine());
        }
	}
	
	/**
	 * Equality and hash use only text, so two entries with the same text but different pos are
	 * equal and land in the same hash bucket.
	 */
	private static class Entry {
		public String pos;
		public String text;
		
		@Override
		public int hashCode() {
			return Objects.hash(this.text);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Entry other = (Entry) obj;
			return Objects.equals(text, other.text);
		}
		
		@Override
		public String toString() {
			return "[pos=" + pos + ", text=" + text + "]";
		}
	}

	public void testObjects() throws Exception {
		String s1 = FileUtils.loadFileIntoString(new File("tests/com/zenvetia/changeimpact/bugs/LMS-diff-is-weird/_ca_bell_oms_autotype_locationmanagement_getAddressInfo-old-response.xml"));
		String s2 = FileUtils.loadFileIntoString(new File("tests/com/zenvetia/changeimpact/bugs/LMS-diff-is-weird/_ca_bell_oms_autotype_locationmanagement_getAddressInfo-updated-response.xml"));
		
		// Numbering starts at 1 and is reset before the second list, so each list counts its own
		// lines from 1; each line also gets its own id from RandomUtils.tsid.
		int lineNumber = 1;
		List<PayloadLine> l1 = new ArrayList<PayloadLine>();
		String[] oldPayloadLines = s1.split("\\n");
		for (int n=0; n < oldPayloadLines.length; n++) {
			PayloadLine line = new PayloadLine();
			line.lineNumber = lineNumber++;
			line.text = oldPayloadLines[n];
			line.id = RandomUtils.tsid();
			l1.add(line);
		}
		
		lineNumber = 1;
		List<PayloadLine> l2 = new ArrayList<PayloadLine>();
		String[] newPayloadLines = s2.split("\\n");
		for (int n=0; n < newPayloadLines.length; n++) {
			PayloadLine line = new PayloadLine();
			line.lineNumber = lineNumber++;
			line.text = newPayloadLines[n];
			line.id = RandomUtils.tsid();
			l2.add(line);
		}
		
		List<PayloadLineDiff> diff = DiffUtils.diffPayloads(l1, l2);
		for (PayloadLineDiff ad : diff) {
			System.out.printf("%10s %3d %s\n", ad.type, ad.oldLineNumber, ad.text);
		}
	}
}
