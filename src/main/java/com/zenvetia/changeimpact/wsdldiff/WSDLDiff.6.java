package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAny;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaChoice;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSequence;
import java.util.List;

public class WSDLDiff {

	/**
	 * Compares two group particles, the old side in c1 and the new in c2, and adds findings under
	 * top. The c1 and c2 fields are overwritten as the walk descends and are not restored, so each
	 * step sets the field it needs right before its call.
	 */
	private void compareXSDGroup(ChangeItem top, Context c1, Context c2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		WSDLSchemaGroup group1 = c1.group;
		WSDLSchemaGroup group2 = c2.group;
		String name1 = group1 != null ? group1.getName() : null;
		String name2 = group2 != null ? group2.getName() : null;
		String ref1 = group1 != null ? group1.getRef() : null;
		String ref2 = group2 != null ? group2.getRef() : null;
		// Special case: having a L1 group name of null and having a ref
		if (name1 == null && name2 == null && (ref1 != null || ref2 != null)) {
			// Compare ref and continue down, name not important
			ChangeItem refci = null;
			if (ref1 != null && ref2 != null) {
				refci = ChangeItemUtils.check("GROUP-REF", ref1, ref2,
						Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
				top.add(refci);
				ChangeItemUtils.checkMinOccurs(refci, group1.getMinOccurs(), group2.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(refci, group1.getMaxOccurs(), group2.getMaxOccurs());
				if (ref1 != null && ref2 != null) {
					c1.group = w1.findGroup(ref1);
					c2.group = w2.findGroup(ref2);
					compareXSDGroup(refci, c1, c2);
				}
			} else if (ref1 == null || ref2 == null) {
				refci = ChangeItemUtils.check("GROUP-REF", ref1, ref2, Explanation.PARTICLE_MISMATCH,
						ChangeType.breaking());
				top.add(refci);
			}
			// Done here
			return;
		}

		ChangeItem grpci = ChangeItemUtils.check("GROUP", group1 != null, group2 != null,
				Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
		top.add(grpci);
		ChangeItem nameci = ChangeItemUtils.check("NAME", group1 != null ? group1.getName() : null,
				group2 != null ? group2.getName() : null, Explanation.NOT_WIRE_FORMAT,
				ChangeType.NOT_BREAKING);
		grpci.add(nameci);
		ChangeItem refci = ChangeItemUtils.check("REF", ref1, ref2, Explanation.NOT_WIRE_FORMAT,
				ChangeType.NOT_BREAKING);
		grpci.add(refci);
		if (ref1 != null && ref2 != null) {
			c1.group = w1.findGroup(ref1);
			c2.group = w2.findGroup(ref2);
			compareXSDGroup(refci, c1, c2);
		}
		if (group1 != null && group2 != null) {
			ChangeItemUtils.checkMinOccurs(grpci, group1.getMinOccurs(), group2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(grpci, group1.getMaxOccurs(), group2.getMaxOccurs());

			// Special sub-structure for all
			c1.all = group1.getAll();
			c2.all = group2.getAll();
			compareXSDAll(grpci, c1, c2);

			c1.choice = group1.getChoice();
			c2.choice = group2.getChoice();
			compareXSDChoice(grpci, c1, c2);

			c1.sequence = group1.getSequence();
			c2.sequence = group2.getSequence();
			compareXSDSequence(grpci, c1, c2);
		}
	}

	private void compareXSDChoice(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaChoice cho1 = c1.choice;
		WSDLSchemaChoice cho2 = c2.choice;
		
		// Special: Can new add an empty choice if minOccurs = 0
		if (cho1 == null && cho2 != null && Utils.isEqual("0", cho2.getMinOccurs())) { // Allowed to add empty minOccurs = 0
			ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
					Explanation.CHOICE_MISMATCH_MINOCCURS0, ChangeType.NEW_TO_OLD_BREAKS);
			top.add(cho);
			return;
		}
		// Special: Can old add an empty choice if minOccurs = 0
		if (cho1 != null && cho2 == null && Utils.isEqual("0", cho1.getMinOccurs())) { // Allowed to add empty minOccurs = 0
			ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
					Explanation.CHOICE_MISMATCH_MINOCCURS0, ChangeType.OLD_TO_NEW_BREAKS);
			top.add(cho);
			return;
		}
		
		ChangeItem cho = ChangeItemUtils.check("CHOICE", cho1 != null, cho2 != null,
				Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
		top.add(cho);
		if (cho1 != null && cho2 != null) {
			ChangeItemUtils.checkMinOccurs(cho, cho1.getMinOccurs(), cho2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(cho, cho1.getMaxOccurs(), cho2.getMaxOccurs());
			List<WSDLSchemaElement> els1 = cho1.getElements();
			List<WSDLSchemaElement> els2 = cho2.getElements();
			// This is slightly different from a sequence
			compareXSDElementsByName(cho, c1, c2, els1, els2);
			List<WSDLSchemaSequence> seq1 = cho1.getSequences();
			List<WSDLSchemaSequence> seq2 = cho2.getSequences();
			// Nested sequences, choices and groups are paired by index. Surplus entries on the
			// longer side are compared against null.
			for (int i = 0; i < Math.max(seq1.size(), seq2.size()); ++i) {
				c1.sequence = i < seq1.size() ? seq1.get(i) : null;
				c2.sequence = i < seq2.size() ? seq2.get(i) : null;
				compareXSDSequence(cho, c1, c2);
			}
			List<WSDLSchemaChoice> choices1 = cho1.getChoices();
			List<WSDLSchemaChoice> choices2 = cho2.getChoices();
			for (int i = 0; i < Math.max(choices1.size(), choices2.size()); ++i) {
				c1.choice = i < choices1.size() ? choices1.get(i) : null;
				c2.choice = i < choices2.size() ? choices2.get(i) : null;
				compareXSDChoice(cho, c1, c2);
			}
			List<WSDLSchemaGroup> groups1 = cho1.getGroups();
			List<WSDLSchemaGroup> groups2 = cho2.getGroups();
			for (int i = 0; i < Math.max(groups1.size(), groups2.size()); ++i) {
				c1.group = i < groups1.size() ? groups1.get(i) : null;
				c2.group = i < groups2.size() ? groups2.get(i) : null;
				compareXSDGroup(cho, c1, c2);
			}
			c1.any = cho1.getAny();
			c2.any = cho2.getAny();
			compareXSDAny(cho, c1, c2);
		}
	}

	private void compareXSDElementsByName(ChangeItem cho, Context c1, Context c2,
			List<WSDLSchemaElement> els1, List<WSDLSchemaElement> els2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;

		// Check stuff and ctx from old to new
		for (int i = 0; i < els1.size(); ++i) {
			WSDLSchemaElement el1 = els1.get(i);
			WSDLSchemaElement el1Ref = null;
			if (el1.getRef() != null) {
				el1Ref = w1.findElement(new WSDLNamespaceAndName(el1.getRef()));
			}
			WSDLSchemaElement found = null;
			// Search new doc
			for (int j = 0; j < els2.size(); ++j) {
				WSDLSchemaElement el2 = els2.get(j);
				WSDLSchemaElement el2Ref = null;
				if (el2.getRef() != null) {
					el2Ref = w2.findElement(new WSDLNamespaceAndName(el2.getRef()));
				}
				String name1 = el1Ref != null ? el1Ref.getName() : el1.getName();
				String name2 = el2Ref != null ? el2Ref.getName() : el2.getName();
				if (Utils.isEqual(name1, name2)) {
					found = el2;
					break;
				}
			}
			c1.element = el1;
			c2.element = found;
			compareXSDElement(cho, c1, c2);
		}
		// Check stuff and ctx from new to old
		for (int i = 0; i < els2.size(); ++i) {
			WSDLSchemaElement el2 = els2.get(i);
			WSDLSchemaElement el2Ref = null;
			if (el2.getRef() != null) {
				el2Ref = w2.findElement(new WSDLNamespaceAndName(el2.getRef()));
			}
			WSDLSchemaElement found = null;
			// Search old doc
			for (int j = 0; j < els1.size(); ++j) {
				WSDLSchemaElement el1 = els1.get(j);
				WSDLSchemaElement el1Ref = null;
				if (el1.getRef() != null) {
					el1Ref = w1.findElement(new WSDLNamespaceAndName(el1.getRef()));
				}
				String name1 = el1Ref != null ? el1Ref.getName() : el1.getName();
				String name2 = el2Ref != null ? el2Ref.getName() : el2.getName();
				if (Utils.isEqual(name1, name2)) {
					found = el1;
					break;
				}
			}
			// Only new elements with no old partner are reported here, so a matched pair is not
			// compared twice.
			if (found == null) {
				c1.element = null;
				c2.element = el2;
				compareXSDElement(cho, c1, c2);
			} // else, found already in preloop
		}
	}

	private void compareXSDAny(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaAny any1 = c1.any;
		WSDLSchemaAny any2 = c2.any;
		ChangeItem aci = ChangeItemUtils.check("ANY", any1 != null, any2 != null,
				Explanation.ANY_MISMATCH, ChangeType.breaking());
		top.add(aci);
		if (any1 != null && any2 != null) {
			ChangeItemUtils.checkMinOccurs(aci, any1.getMinOccurs(), any2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(aci, any1.getMaxOccurs(), any2.getMaxOccurs());
			aci.add(ChangeItemUtils.check("PROCESS-CONTENT", any1.getProcessContent(),
					any2.getProcessContent(), Explanation.ANY_PROCESS_CONTENT_MISMATCH,
					ChangeType.breaking()));
			String ns1 = any1.getNamespace();
			String ns2 = any2.getNamespace();
			// Null namespaces count as empty, and the space-separated tokens are sorted, so "a b"
			// and "b a" compare as equal.
			ns1 = ns1 != null ? ns1 : "";
			ns1 = Utils.sortSpaceSeparateString(ns1);
			ns2 = ns2 != null ? ns2 : "";
			ns2 = Utils.sortSpaceSeparateString(ns2);
			aci.add(ChangeItemUtils.check("NAMESPACE", ns1, ns2,
					Explanation.ANY_NAMESPACE_MISMATCH, ChangeType.breaking()));
		}
	}

	private void compareXSDSequence(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaSequence seq1 = c1.sequence;
		WSDLSchemaSequence seq2 = c2.sequence;
		
		// One-sided presence is reported as a particle mismatch and stops here. When both are
		// null, the SEQUENCE item is still added.
		if (seq1 != null && seq2 == null || seq1 == null && seq2 != null) {
			ChangeItem seq = ChangeItemUtils.check("SEQUENCE", seq1 != null, seq2 != null,
					Explanation.PARTICLE_MISMATCH, ChangeType.breaking());
			top.add(seq);
			return;
		}
		
		ChangeItem seq = ChangeItemUtils.check("SEQUENCE", seq1 != null, seq2 != null,
				Explanation.SEQUENCE_MISMATCH, ChangeType.breaking());
		top.add(seq);
		if (seq1 != null && seq2 != null) {
			ChangeItemUtils.checkMinOccurs(seq, seq1.getMinOccurs(), seq2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(seq, seq1.getMaxOccurs(), seq2.getMaxOccurs());
			List<Object> entries1 = seq1.getEntries();
			List<Object> entries2 = seq2.getEntries();

			// Note difference from choice.
			// Strict sequence order
			// For min maxOccurs refs special processing is needed
			int pos1 = 0;
			int pos2 = 0;
			// Two cursors walk the entries in strict order. Each pass advances at least one
			// cursor, because when both labels differ the non-null side is consumed, so the loop
			// ends once both lists are used up.
			while (pos1 < entries1.size() || pos2 < entries2.size()) {
				Object object1 = pos1 < entries1.size() ? entries1.get(pos1) : null;
				Object object2 = pos2 < entries2.size() ? entries2.get(pos2) : null;
				String entryType1 = objectToLabel(object1);
				String entryType2 = objectToLabel(object2);
				if (Utils.isEqual("<ELEMENT>", entryType1)) {
					WSDLSchemaElement p1 = (WSDLSchemaElement) object1;
					if (Utils.isEqual("<ELEMENT>", entryType2)) {
						WSDLSchemaElement p2 = (WSDLSchemaElement) object2;
						String name1 = p1.getName();
						String ref1 = p1.getRef();
						// A ref is reduced to its local name without looking up the referenced
						// element. This differs from compareXSDElementsByName, which resolves refs
						// through the WSDL.
						if (ref1 != null) {
							WSDLNamespaceAndName wnn1 = new WSDLNamespaceAndName(ref1);
							name1 = wnn1.getName();
						}
						String name2 = p2.getName();
						String ref2 = p2.getRef();
						if (ref2 != null) {
							WSDLNamespaceAndName wnn2 = new WSDLNamespaceAndName(ref2);
							name2 = wnn2.getName();
						}
						if (Utils.isEqual(name1, name2)) {
							c1.element = p1;
							c2.element = p2;
							compareXSDElement(seq, c1, c2);
							++pos1;
							++pos2;
							continue;
						} else {
							// XXX This is a bit unsatisfatory as it might not distinguish the right
							// elements, but cannot think of a better way to do sub-matching.
							int depth1 = findElementDepthInSequence(name1, entries2, pos2);
							int depth2 = findElementDepthInSequence(name2, entries1, pos1);
							// On a name mismatch, the side whose element reappears sooner on the
							// other side is kept for a later pair, and the other side is reported
							// alone. For old [a,b] and new [x,a,b], depth1 is 1 (a is one step
							// ahead in new) and depth2 is MAX_VALUE (x is not in old), so x is
							// reported as added and a then pairs with a. Ties, including both
							// absent, report the new element first.
							if (depth1 > depth2) {
								// Match with missing, from old to new
								c1.element = p1;
								c2.element = null;
								compareXSDElement(seq, c1, c2);
								++pos1;
								continue;
							} else {
								// Match with missing, from new to old
								c1.element = null;
								c2.element = p2;
								compareXSDElement(seq, c1, c2);
								++pos2;
								continue;
							}
						}
					} else {
						// Match with missing, from old to new
						c1.element = p1;
						c2.element = null;
						compareXSDElement(seq, c1, c2);
						++pos1;
						continue;
					}
				} else {
					// Since all elements are handled 1-to-1, a mixed list is considered wrong (without
					// having to match the order)
					if (Utils.isEqual(entryType1, entryType2)) {
						// Same
						compareXSDSequenceEntries(seq, c1, c2, object1, object2);
						++pos1;
						++pos2;
						continue;
					} else {
						// Different, make matches at least one is not null
						if (object1 != null) {
							compareXSDSequenceEntries(seq, c1, c2, object1, null);
							++pos1;
							continue;
						} else if (object2 != null) {
							compareXSDSequenceEntries(seq, c1, c2, null, object2);
							++pos2;
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the offset of the first element named name at or after pos2, counting from pos2, or
	 * Integer.MAX_VALUE if none follows. Only element entries are considered.
	 */
	private int findElementDepthInSequence(String name, List<Object> entries2, int pos2) {
		int ret = Integer.MAX_VALUE;
		for (int i = pos2; i < entries2.size(); ++i) {
			Object object1 = entries2.get(i);
			String entryType1 = objectToLabel(object1);
			if (Utils.isEqual("<ELEMENT>", entryType1)) {
				WSDLSchemaElement p1 = (WSDLSchemaElement) object1;
				if (Utils.isEqual(name, p1.getName())) {
					// XXX Scoring is the depth also at the moment (not weighted)
					return i - pos2;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null for null and for any unrecognized type, so two unknown entries get equal
	 * labels.
	 */
	private String objectToLabel(Object object1) {
		String entryType1 = object1 instanceof WSDLSchemaSequence ? "<SEQUENCE>"
				: object1 instanceof WSDLSchemaChoice ? "<CHOICE>"
				: object1 instanceof WSDLSchemaElement ? "<ELEMENT>"
				: object1 instanceof WSDLSchemaGroup ? "<GROUP>"
				: object1 instanceof WSDLSchemaAny ? "<ANY>" : null;
		return entryType1;
	}

	private void compareXSDSequenceEntries(ChangeItem seq, Context c1, Context c2, Object object1,
			Object object2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		// Element-against-null is handled before the paired cases so that a removed or added
		// element still gets a full element comparison.
		if (object1 instanceof WSDLSchemaElement && object2 == null) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object2 instanceof WSDLSchemaElement && object1 == null) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaSequence && object2 instanceof WSDLSchemaSequence) {
			c1.sequence = (WSDLSchemaSequence) object1;
			c2.sequence = (WSDLSchemaSequence) object2;
			compareXSDSequence(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaChoice && object2 instanceof WSDLSchemaChoice) {
			c1.choice = (WSDLSchemaChoice) object1;
			c2.choice = (WSDLSchemaChoice) object2;
			compareXSDChoice(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaElement && object2 instanceof WSDLSchemaElement) {
			c1.element = (WSDLSchemaElement) object1;
			c2.element = (WSDLSchemaElement) object2;
			compareXSDElement(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaAny && object2 instanceof WSDLSchemaAny) {
			c1.any = (WSDLSchemaAny) object1;
			c2.any = (WSDLSchemaAny) object2;
			compareXSDAny(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaGroup && object2 instanceof WSDLSchemaGroup) {
			c1.group = (WSDLSchemaGroup) object1;
			c2.group = (WSDLSchemaGroup) object2;
			compareXSDGroup(seq, c1, c2);
		} else if (object1 instanceof WSDLSchemaGroup && object2 == null) {
			c1.group = (WSDLSchemaGroup) object1;
			c2.group = null;
			compareXSDGroup(seq, c1, c2);
		} else if (object1 == null && object2 instanceof WSDLSchemaGroup) {
			c1.group = null;
			c2.group = (WSDLSchemaGroup) object2;
			compareXSDGroup(seq, c1, c2);
		} else {
			String entryType1 = objectToLabel(object1);
			String entryType2 = objectToLabel(object2);
			if (!Utils.isEqual(entryType1, entryType2)) {
				ChangeItem wrong = ChangeItemUtils.check("SUBTYPE", entryType1, entryType2,
						Explanation.SEQUENCE_SUBTYPE_MISMATCH, ChangeType.breaking());
				seq.add(wrong);
			}
		}
	}

} // end class
