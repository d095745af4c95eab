/*
 * Produces word-level text diffs and line-aligned diffs of XML payloads for display. The three
 * diff overloads share one DiffRowGenerator that merges old and new text into a single line with
 * marker strings around removed and added words, then XML-escape the rows. splitPayload turns a
 * payload into PayloadLine records, pulling out wsdldiff-element-id values, and diffPayloads
 * aligns two such lists with a Myers diff and renders each line through the string diff.
 * diffParticles runs the same Myers diff over Particle lists.
 */
package com.zenvetia.changeimpact.utils;

import com.github.difflib.algorithm.myers.MyersDiffWithLinearSpace;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.zenvetia.changeimpact.wsdldiff.particles.Particle;
import com.zenvetia.changeimpact.wsdldiffweb.ajax.PayloadLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DiffUtils {

	/**
	 * Shared by every diff overload, each of which holds its lock while generating rows. The
	 * identity normalizer leaves text unescaped until escapeHTML runs, and the -~-~- and +~+~+
	 * markers contain no XML-special characters, so they survive that escaping for later
	 * rendering.
	 */
	private static DiffRowGenerator inlineDiff =
			DiffRowGenerator.create()
			.showInlineDiffs(true)
			.inlineDiffByWord(true)
			.mergeOriginalRevised(true)
			.lineNormalizer(f->f)
			.oldTag(f->"-~-~-")
			.newTag(f->"+~+~+")
			.build();
	
	/**
	 * Do diff between strings and return a list that has side-by-side difference rows.
	 * @param old
	 * @param nue
	 * @return list of difference rows
	 */
	public static List<DiffRow> diff(String old, String nue) {
		// A non-null string becomes a one-line list, so the generator normally returns a single
		// merged row; null compares as no lines at all.
		List<String> oldList = old == null ? Collections.EMPTY_LIST : Arrays.asList(new String[] {old});
		List<String> newList = nue == null ? Collections.EMPTY_LIST : Arrays.asList(new String[] {nue});
		
		synchronized ( inlineDiff ) {
			return escapeHTML(inlineDiff.generateDiffRows(oldList, newList));
		}
	}
	
	/**
	 * Do diff between lists of strings and return a list that has side-by-side difference rows.
	 * @param old
	 * @param nue
	 * @return list of difference rows
	 */
	public static List<DiffRow> diff(List<String> old, List<String> nue) {
		synchronized ( inlineDiff ) {
			return escapeHTML(inlineDiff.generateDiffRows(
					old != null ? old : Collections.EMPTY_LIST, 
					nue != null ? nue : Collections.EMPTY_LIST));
		}
	}
	
	public static List<DiffRow> diff(String[] old, String[] nue) {
		
		// An empty array is treated the same as null, as an empty list.
		List<String> oldList = old == null || old.length == 0 ? 
				Collections.EMPTY_LIST : Arrays.asList(old);
		List<String> newList = nue == null || nue.length == 0 ? 
				Collections.EMPTY_LIST : Arrays.asList(nue);
		
		synchronized (inlineDiff) {
			return escapeHTML(inlineDiff.generateDiffRows(oldList, newList));
		}
	}
	
	private static List<DiffRow> escapeHTML(List<DiffRow> diffRows) {
		List<DiffRow> ret = new ArrayList<DiffRow>();
		for ( DiffRow row : diffRows ) {
			String ol = row.getOldLine();
			String nl = row.getNewLine();
			ol = StringUtils.escapeXML(ol);
			nl = StringUtils.escapeXML(nl);
			DiffRow dr = new DiffRow(row.getTag(), ol, nl);
			ret.add(dr);
		}
		return ret;
	}
	
	/**
	 * Rows are emitted in order of delta position. For each 1-based line, every delta that starts
	 * at position line - 1 contributes its lines. Every delta is keyed by its target position.
	 */
	public static List<PayloadLineDiff> diffPayloads(List<PayloadLine> oldPayloadLinesList, List<PayloadLine> nuePayloadLinesList) {
		
		// With includeEqualParts true the patch also carries EQUAL deltas, so unchanged lines are
		// emitted too; lines are matched by PayloadLine's equals.
		MyersDiffWithLinearSpace<PayloadLine> algo = new MyersDiffWithLinearSpace<PayloadLine>();
		Patch<PayloadLine> diff = com.github.difflib.DiffUtils.diff(oldPayloadLinesList, nuePayloadLinesList, algo, null, true);
		
		List<AbstractDelta<PayloadLine>> deltas = diff.getDeltas();
		List<PayloadLineDiff> ret = new ArrayList<PayloadLineDiff>();
		
		// maxLines is raised to cover every delta's position plus one, so the line loop below
		// reaches each delta's target position; a delta whose tp + 1 lay beyond the loop would
		// never be emitted.
		int maxLines = Math.max(oldPayloadLinesList.size(), nuePayloadLinesList.size());
		
		for ( AbstractDelta<PayloadLine> ad : deltas ) {
			int sp = ad.getSource().getPosition();
			if ( sp + 1 > maxLines ) {
				maxLines = sp + 1;
			}
			int tp = ad.getTarget().getPosition();
			if ( tp + 1 > maxLines ) {
				maxLines = tp + 1;
			}
		}
		
		// For each line, the deltas whose target position is line - 1 are emitted in patch order,
		// so deltas sharing a target position come out in the order they appear in the patch; the
		// nested scan costs lines times deltas.
		for ( int line = 1; line <= maxLines; line++ ) {
			
			for ( AbstractDelta<PayloadLine> ad : deltas ) {
				
				DeltaType type = ad.getType();
				if ( type.equals(DeltaType.EQUAL) ) {
					Chunk<PayloadLine> source = ad.getSource();
					int spos = source.getPosition();
					Chunk<PayloadLine> target = ad.getTarget();
					int tpos = target.getPosition();
					
					if ( tpos == line - 1 ) {
						// Add the old and new lines, it is equal
						List<PayloadLine> slines = source.getLines();
						List<PayloadLine> lines = target.getLines();
						
						for ( int i = 0; i < lines.size(); i++ ) {
							PayloadLine spl = slines.get(i);
							PayloadLine pl = lines.get(i);
							PayloadLineDiff pld = new PayloadLineDiff();
							pld.type = "EQUAL";
							pld.oldLineNumber = spl.lineNumber;
							pld.newLineNumber = pl.lineNumber;
							pld.oldId = spl.id;
							pld.newId = pl.id;
							
							// Lines matched as equal may still differ in text; show those as changed
							if ( !StringUtils.isEqual(spl.text, pl.text) ) {
								// Example: old '  <a x=1>' and new '    <a x=2>' give lsc 4; the
								// trimmed texts are word-diffed and the merged old line, markers
								// included, is placed after four spaces.
								int lsc = leadSpacesCount(spl.text, pl.text);
								pld.type = "CHANGE";
								List<DiffRow> drl = diff(spl.text.trim(), pl.text.trim());
								// Keep indentation, but replace the rest
								pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
							} else {
								pld.text = StringUtils.escapeXML(pl.text);
							}
							
							ret.add(pld);
						}
					}
				}
				
				if ( type.equals(DeltaType.INSERT) ) {
					Chunk<PayloadLine> target = ad.getTarget();
					int pos = target.getPosition();
					if ( pos == line - 1 ) {
						// Add this line
						List<PayloadLine> lines = target.getLines();
						for ( PayloadLine pl : lines ) {
							PayloadLineDiff pld = new PayloadLineDiff();
							pld.type = "INSERT";
							// Inserted lines take the loop's line as both old and new number
							// instead of the PayloadLine's own lineNumber, so every line of one
							// chunk carries the same number.
							pld.oldLineNumber = line;
							pld.newLineNumber = line;
							pld.oldId = null;
							pld.newId = pl.id;
							int lsc = leadSpacesCount(null, pl.text);
							List<DiffRow> drl = diff("", pl.text);
							pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
							ret.add(pld);
						}
					}
				}
				
				if ( type.equals(DeltaType.CHANGE) ) {
					Chunk<PayloadLine> source = ad.getSource();
					int spos = source.getPosition();
					Chunk<PayloadLine> target = ad.getTarget();
					int tpos = target.getPosition();
					
					if ( tpos == line - 1 ) {
						// Add the old and new lines, they are changed
						List<PayloadLine> slines = source.getLines();
						List<PayloadLine> tlines = target.getLines();
						// Source and target lines are paired by index; surplus source lines fall
						// to the delete branch and surplus target lines to the insert branch.
						// Example: 3 source and 1 target line give one CHANGE and two DELETE rows.
						int max = Math.max(slines.size(), tlines.size());
						
						for ( int i = 0; i < max; i++ ) {	
							PayloadLine s = i < slines.size() ? slines.get(i) : null;
							PayloadLine t = i < tlines.size() ? tlines.get(i) : null;
							
							if ( s != null && t != null ) {
								// -------------------------------------------------------------------
								// Change
								// -------------------------------------------------------------------
								PayloadLineDiff pld = new PayloadLineDiff();
								pld.type = "CHANGE";
								pld.oldLineNumber = s.lineNumber;
								pld.newLineNumber = t.lineNumber;
								pld.oldId = s.id;
								pld.newId = t.id;
								int lsc = leadSpacesCount(s.text, t.text);
								List<DiffRow> drl = diff(s.text.trim(), t.text.trim());
								pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
								ret.add(pld);
							} else if ( s != null ) {
								// -------------------------------------------------------------------
								// Delete
								// -------------------------------------------------------------------
								PayloadLineDiff pld = new PayloadLineDiff();
								pld.type = "DELETE";
								pld.oldLineNumber = line;
								pld.newLineNumber = line;
								pld.oldId = null;
								// As in the DELETE delta branch, the removed line's id is stored
								// in newId with oldId null.
								pld.newId = s.id;
								int lsc = leadSpacesCount(s.text, null);
								List<DiffRow> drl = diff(s.text, "");
								pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
								ret.add(pld);
							} else if ( t != null ) {
								// -------------------------------------------------------------------
								// Add
								// -------------------------------------------------------------------
								PayloadLineDiff pld = new PayloadLineDiff();
								pld.type = "INSERT";
								pld.oldLineNumber = line;
								pld.newLineNumber = line;
								pld.oldId = null;
								pld.newId = t.id;
								int lsc = leadSpacesCount(null, t.text);
								List<DiffRow> drl = diff("", t.text);
								// Keep indentation, but replace the rest
								pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
								ret.add(pld);
							}
						}
					}
				}
				
				if ( type.equals(DeltaType.DELETE) ) {
					Chunk<PayloadLine> source = ad.getSource();
					int spos = source.getPosition();
					Chunk<PayloadLine> target = ad.getTarget();
					int tpos = target.getPosition();
					
					// A DELETE delta is keyed by its target position, the point in the new list
					// where the removed lines would sit, and each removed line is numbered with
					// the loop's line.
					if ( tpos == line - 1 ) {
						// Delete this line
						List<PayloadLine> lines = source.getLines();
						for ( PayloadLine pl : lines ) {
							PayloadLineDiff pld = new PayloadLineDiff();
							pld.type = "DELETE";
							pld.oldLineNumber = line;
							pld.newLineNumber = line;
							pld.oldId = null;
							pld.newId = pl.id;
							int lsc = leadSpacesCount(pl.text, null);
							List<DiffRow> drl = diff(pl.text, "");
							pld.text = StringUtils.repeat(" ", lsc) + drl.get(0).getOldLine();
							ret.add(pld);
						}
					}
				}
				
			}
			
		}
		
		return ret;
	}
	
	private static int leadSpacesCount(String text1, String text2) {
		// The larger of the two indentations is used, so a line whose indentation changed is shown
		// at the deeper one.
		int c1 = StringUtils.countLeadSpaces(text1);
		int c2 = StringUtils.countLeadSpaces(text2);
		return Math.max(c1, c2);
	}
	
	/**
	 * Removes "wsdldiff-element-id="XYZ"" element ids
	 * @param txt
	 * @return
	 */
	public static String removeWsdldiffElementIds(String txt) {
		
		if ( txt == null ) {
			return null;
		}
		
		// Each attribute is removed with its leading space and quoted value; the search restarts
		// at n because the text after the cut has shifted left. Example: '<a
		// wsdldiff-element-id="7" b="1">' becomes '<a b="1">'.
		String pfx = " wsdldiff-element-id=\"";
		int startPos = 0;
		while ( true ) {
			int n = txt.indexOf(pfx, startPos);
			if ( n < 0 ) {
				return txt;
			}
			int m = txt.indexOf("\"", n + pfx.length());
			txt = txt.substring(0, n) + txt.substring(m + 1);
			startPos = n; 
		}
	}

	public static List<PayloadLine> splitPayload(String payload) {
		
		List<PayloadLine> ret = new ArrayList<PayloadLine>();
		// Line numbers count output records, not input lines: each split-off piece takes the next
		// number, so all later lines shift up by one.
		String[] payloadLines = payload.split("\\n");
		int lineNumber = 1;
		for ( String line : payloadLines ) {
			// Special case: two XML elements on same line
			// Split those lines into two
			while ( true ) {
				int leftMost = line.indexOf('<');
				int second = line.indexOf('<', leftMost + 1);
				// A line is cut before its second '<' unless that '<' is the last character or
				// starts a closing tag or a '<!' construct, so '<b>x</b>' stays whole while
				// '<a><b>x</b>' becomes '<a>' and '<b>x</b>'.
				if ( second > 0 ) {
					if ( line.length() <= second + 1 ) {
						break;
					}
					if ( line.charAt(second + 1) == '/' || line.charAt(second + 1) == '!' ) {
						break;
					}
					String line1 = line.substring(0, second);
					PayloadLine pl = makePayloadLine(line1, lineNumber);
					ret.add(pl);
					
					lineNumber++;
					line = line.substring(second);
					// Fix indentation, second line has indentation of the first line
					for ( int sp = 0; sp < second/2; sp++ ) {
						line = " " + line;
					}
				} else {
					break;
				}
			}
			PayloadLine pl = makePayloadLine(line, lineNumber);
			ret.add(pl);
			lineNumber++;
		}
		return ret;
	}

	private static PayloadLine makePayloadLine(String line, int lineNumber) {
		PayloadLine pl = new PayloadLine();
		pl.lineNumber = lineNumber;
		
		String pfx = " wsdldiff-element-id=\"";
		
		// Only the first id attribute is taken out; its value goes to pl.id and the attribute is
		// removed from the stored text.
		int n = line.indexOf(pfx);
		
		if ( n >= 0 ) {
			int m = line.indexOf("\"", n + pfx.length());
			String id = line.substring(n + pfx.length(), m);
			
			line = line.substring(0, n) + line.substring(m + 1);
			
			pl.id = id;
		}
		
		// Extract element name
		pl.elementName = "";
		// The element name runs from the first '<' to whichever of the next space or '>' comes
		// first, e.g. 'ns:item' from '<ns:item a="b">' and '/b' from '</b>'; with neither after
		// the '<' it stays empty.
		int s = line.indexOf('<');
		if ( s >= 0 ) {
			int sp = line.indexOf(' ', s + 1);
			int ra = line.indexOf('>', s + 1);
			if ( sp > 0 && ((ra > 0 && sp < ra) || ra < 0) ) {
				// <elem att="x">
				pl.elementName = line.substring(s + 1, sp);
			} else if ( ra > 0 ) {
				// <elem>
				pl.elementName = line.substring(s + 1, ra);
			}
		}
		
		pl.text = line;
		
		return pl;
	}

	/**
	 * Returns every delta, EQUAL ones included since includeEqualParts is true, with particles
	 * compared by their equals.
	 */
	public static List<AbstractDelta<Particle>> diffParticles(List<Particle> elements1, List<Particle> elements2) {
		// Solve listing the differences
		MyersDiffWithLinearSpace<Particle> algo = new MyersDiffWithLinearSpace<Particle>();
		Patch<Particle> diff = com.github.difflib.DiffUtils.diff(elements1, elements2, algo, null, true);
		return diff.getDeltas();
	}
}
