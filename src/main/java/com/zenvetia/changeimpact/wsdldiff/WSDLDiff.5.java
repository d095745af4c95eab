package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.schema.WSDLAnyAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaExtension;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import java.util.List;

/**
 * Compares two versions of a WSDL into a tree of ChangeItems. Each Context carries the state of
 * one version and is overwritten as the walk goes down, so each compare method reads the fields
 * its caller set just before the call.
 */
public class WSDLDiff {

	/**
	 * Compare two lists of XSD attributes, matching them by their (possibly referenced) names.
	 *
	 * @param top
	 *            The item to attach the results to
	 * @param c1
	 *            The contextual info of web service version 1
	 * @param c2
	 *            The contextual info of web service version 2
	 * @param attrs1
	 *            The attributes of version 1
	 * @param attrs2
	 *            The attributes of version 2
	 */
	private void compareXSDAttributes(final ChangeItem top, final Context c1, final Context c2,

	final List<WSDLSchemaAttribute> attrs1, final List<WSDLSchemaAttribute> attrs2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		for (final WSDLSchemaAttribute attr1 : attrs1) {
			WSDLNamespaceAndName name1 = attr1.getNamespaceAndName();
			// An attribute with no name of its own is named by its ref. If the ref does not
			// resolve, the attribute takes no part in matching and is never reported from this
			// method.
			if (name1 == null) {
				name1 = resolveAttributeNameFromName(w1, attr1);
				if (name1 == null) {
					continue;
				}
			}
			WSDLSchemaAttribute found = null;
			for (final WSDLSchemaAttribute attr2 : attrs2) {
				WSDLNamespaceAndName name2 = attr2.getNamespaceAndName();
				if (name2 == null) {
					name2 = resolveAttributeNameFromName(w2, attr2);
					if (name2 == null) {
						continue;
					}
				}
				if (Utils.isEqual(name1, name2)) {
					found = attr2;
					break;
				}
			}
			// The callee reads the pair from the contexts, so both fields must be set on every
			// pass. A null in c2.attr means the attribute was removed.
			c1.attr = attr1;
			c2.attr = found;
			compareXSDAttribute(top, c1, c2);
		}
		for (final WSDLSchemaAttribute attr2 : attrs2) {
			WSDLNamespaceAndName name2 = attr2.getNamespaceAndName();
			if (name2 == null) {
				name2 = resolveAttributeNameFromName(w2, attr2);
				if (name2 == null) {
					continue;
				}
			}
			WSDLSchemaAttribute found = null;
			for (final WSDLSchemaAttribute attr1 : attrs1) {
				WSDLNamespaceAndName name1 = attr1.getNamespaceAndName();
				if (name1 == null) {
					name1 = resolveAttributeNameFromName(w1, attr1);
					if (name1 == null) {
						continue;
					}
				}
				if (Utils.isEqual(name1, name2)) {
					found = attr1;
					break;
				}
			}
			// Pairs that matched were already compared in the first loop, so only attributes found
			// in version 2 alone are reported here. This avoids reporting a pair twice.
			if (found == null) {
				c1.attr = found;
				c2.attr = attr2;
				compareXSDAttribute(top, c1, c2);
			}
		}
	}

	/**
	 * Returns the name of the declaration that the ref points to. Returns null when there is no
	 * ref or the ref does not resolve.
	 */
	private WSDLNamespaceAndName resolveAttributeNameFromName(final WSDL w1, final WSDLSchemaAttribute attr1) {
		if (attr1.getRef() == null) {
			return null;
		} else {
			final String ref1 = attr1.getRef();
			final WSDLSchemaAttribute found1 = w1.findAttribute(ref1);
			if (found1 == null) {
				return null;
			} else {
				return found1.getNamespaceAndName();
			}
		}
	}

	/**
	 * Reports presence of simpleContent. Restriction and extension are compared only when both
	 * versions have it.
	 */
	private void compareXSDSimpleContent(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		final WSDLSchemaSimpleContent sc1 = c1.simpleContent;
		final WSDLSchemaSimpleContent sc2 = c2.simpleContent;
		final ChangeItem cc =
				ChangeItemUtils.check("SIMPLE-CONTENT", sc1 != null, sc2 != null, Explanation.SIMPLE_CONTENT_MISMATCH,
						ChangeType.breaking());
		top.add(cc);
		if (sc1 != null && sc2 != null) {
			c1.restriction = sc1.getRestriction();
			c2.restriction = sc2.getRestriction();
			compareXSDRestriction(cc, c1, c2);
			c1.extension = sc1.getExtension();
			c2.extension = sc2.getExtension();
			compareXSDExtension(cc, c1, c2);
		}
	}

	/**
	 * Compares the attribute of version 1 with its counterpart of version 2; either one may be null when the
	 * attribute exists in one version only.
	 */
	private void compareXSDAttribute(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		WSDLSchemaAttribute attr1 = c1.attr;
		WSDLSchemaAttribute attr2 = c2.attr;
		WSDLNamespaceAndName attr1Name = null, attr2Name = null;
		if (attr1 != null) {
			attr1Name = attr1.getNamespaceAndName();
			if (attr1Name == null) {
				attr1Name = resolveAttributeNameFromName(w1, attr1);
			}
		}
		if (attr2 != null) {
			attr2Name = attr2.getNamespaceAndName();
			if (attr2Name == null) {
				attr2Name = resolveAttributeNameFromName(w2, attr2);
			}
		}
		if (attr1 != null && attr2 == null) {
			String use1 = attr1.getUse();
			// A missing use counts as "optional", the XSD default.
			if (use1 == null) {
				use1 = "optional";
			}
			// Removing an optional attribute breaks only old documents read by the new version.
			// Removing a prohibited one breaks nothing. Removing a required one breaks both
			// directions.
			if (Utils.isEqual("optional", use1)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else if (Utils.isEqual("prohibited", use1)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.NOT_BREAKING));
			} else {
				top.add(ChangeItemUtils.check("ATTRIBUTE", attr1Name, null,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
			return;
		} else if (attr1 == null && attr2 != null) {
			String use2 = attr2.getUse();
			if (use2 == null) {
				use2 = "optional";
			}
			if (Utils.isEqual("optional", use2)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH_USE, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("prohibited", use2)) {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH_USE, ChangeType.NOT_BREAKING));
			} else {
				top.add(ChangeItemUtils.check("ATTRIBUTE", null, attr2Name,
						Explanation.ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
			return;
		}
		// Called from compareXSDAttributes, at least one side is set, so past the branches above
		// both are present.
		if (attr1.getRef() != null) {
			WSDLSchemaAttribute referencedAttr1 = w1.findAttribute(attr1.getRef());
			if (referencedAttr1 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ATTR-REF", attr1.getRef(), null,
						Explanation.ATTRIBUTE_REF_NOT_RESOLVED, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
				return;
			}
			// From here on, default, fixed, form, use and type are read from the referenced global
			// declaration. The names worked out above are kept.
			attr1 = referencedAttr1;
		}
		if (attr2.getRef() != null) {
			WSDLSchemaAttribute referencedAttr2 = w2.findAttribute(attr2.getRef());
			if (referencedAttr2 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ATTR-REF", null, attr2.getRef(),
						Explanation.ATTRIBUTE_REF_NOT_RESOLVED, ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
				return;
			}
			attr2 = referencedAttr2;
		}
		final ChangeItem aci =
				ChangeItemUtils.check("ATTRIBUTE", attr1Name, attr2Name, Explanation.ATTRIBUTE_MISMATCH,
						ChangeType.breaking());
		top.add(aci);
		final String def1 = attr1.getDefaultValue();
		final String def2 = attr2.getDefaultValue();
		final String fix1 = attr1.getFixedValue();
		final String fix2 = attr2.getFixedValue();
		// A default turned into a fixed value with the same text, e.g. default="1" becoming
		// fixed="1", is reported as one switch rather than two separate mismatches. Old documents
		// may still send other values.
		if (def1 != null && def2 == null && fix1 == null && fix2 != null && def1.equals(fix2)) {
			aci.add(ChangeItemUtils.check("DEFAULT", def1, def2,
					Explanation.ATTRIBUTE_DEFAULT_SWITCHED_TO_FIXED, ChangeType.OLD_TO_NEW_BREAKS));
			aci.add(ChangeItemUtils.check("FIXED", fix1, fix2,
					Explanation.ATTRIBUTE_DEFAULT_SWITCHED_TO_FIXED, ChangeType.OLD_TO_NEW_BREAKS));
		} else if (def1 == null && def2 != null && fix1 != null && fix2 == null && def2.equals(fix1)) {
			aci.add(ChangeItemUtils.check("DEFAULT", def1, def2,
					Explanation.ATTRIBUTE_FIXED_SWITCHED_TO_DEFAULT, ChangeType.NEW_TO_OLD_BREAKS));
			aci.add(ChangeItemUtils.check("FIXED", fix1, fix2,
					Explanation.ATTRIBUTE_FIXED_SWITCHED_TO_DEFAULT, ChangeType.NEW_TO_OLD_BREAKS));
		} else {
			aci.add(ChangeItemUtils.check("DEFAULT", attr1.getDefaultValue(), attr2.getDefaultValue(),
					Explanation.ATTRIBUTE_DEFAULT_MISMATCH, ChangeType.breaking()));
			aci.add(ChangeItemUtils.check("FIXED", attr1.getFixedValue(), attr2.getFixedValue(),
					Explanation.ATTRIBUTE_FIXED_MISMATCH, ChangeType.breaking()));
		}
		aci.add(ChangeItemUtils.check("FORM", attr1.getForm(), attr2.getForm(),
				Explanation.ATTRIBUTE_FORM_MISMATCH, ChangeType.breaking()));
		String use1 = attr1.getUse();
		String use2 = attr2.getUse();
		// Use matrix: optional to required or prohibited breaks old to new, required to optional
		// breaks new to old, and required to or from prohibited breaks both.
		if (Utils.isEqual(use1, use2)) {
			aci.add(ChangeItemUtils.check("USE", use1, use2));
		} else if (Utils.isEqual("optional", use1)) {
			if (Utils.isEqual("optional", use2)) {
				// nothing to report
			} else if (Utils.isEqual("required", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else { // prohibited
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			}
		} else if (Utils.isEqual("required", use1)) {
			if (Utils.isEqual("optional", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("required", use2)) {
				// nothing to report
			} else { // prohibited
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.BREAKING));
			}
		} else { // prohibited
			if (Utils.isEqual("optional", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if (Utils.isEqual("required", use2)) {
				aci.add(ChangeItemUtils.check("USE", use1, use2,
						Explanation.ATTRIBUTE_USE_MISMATCH, ChangeType.BREAKING));
			}
		}
		final String type1 = attr1.getType();
		final String type2 = attr2.getType();
		final WSDLSchemaSimpleType st1 = attr1.getSimpleType();
		final WSDLSchemaSimpleType st2 = attr2.getSimpleType();
		// The type may be an inline simpleType or a named type reference. Both forms are passed so
		// that compareXSDType can handle either.
		compareXSDType(aci, c1, c2, st1, st2,
				namespaceAndNameOrNull(type1),
				namespaceAndNameOrNull(type2));
	}

	/**
	 * Keeps null as null, so an absent type stays absent instead of becoming a name.
	 */
	private WSDLNamespaceAndName namespaceAndNameOrNull(final String type1) {
		if (type1 == null) {
			return null;
		} else {
			return new WSDLNamespaceAndName(type1);
		}
	}

	/**
	 * Reports presence of complexContent. Mixed, extension and restriction are compared only when
	 * both versions have it. The order of the calls below sets the order of the child items.
	 */
	private void compareXSDComplexContent(final ChangeItem top, final Context c1, final Context c2) {
		final WSDLSchemaComplexContent cc1 = c1.complexContent;
		final WSDLSchemaComplexContent cc2 = c2.complexContent;
		final ChangeItem cc =
				ChangeItemUtils.check("COMPLEX-CONTENT", cc1 != null, cc2 != null,
						Explanation.COMPLEX_CONTENT_MISMATCH, ChangeType.breaking());
		top.add(cc);
		if (cc1 != null && cc2 != null) {
			boolean mixed1 = cc1.isMixed();
			boolean mixed2 = cc2.isMixed();
			// Turning mixed on lets new documents carry text that old readers reject (new to old).
			// Turning it off does the reverse.
			if (Utils.isEqual(mixed1, mixed2)) {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2));
			} else if (Utils.isEqual(false, mixed1)) {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2,
						Explanation.COMPLEX_CONTENT_MIXED_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else {
				cc.add(ChangeItemUtils.check("MIXED", mixed1, mixed2,
						Explanation.COMPLEX_CONTENT_MIXED_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			}
			c1.extension = cc1.getExtension();
			c2.extension = cc2.getExtension();
			compareXSDExtension(cc, c1, c2);
			c1.restriction = cc1.getRestriction();
			c2.restriction = cc2.getRestriction();
			compareXSDRestriction(cc, c1, c2);
		}
	}

	private void compareXSDExtension(final ChangeItem top, final Context c1, final Context c2) {
		final WSDL w1 = c1.wsdl;
		final WSDL w2 = c2.wsdl;
		final WSDLSchemaExtension ext1 = c1.extension;
		final WSDLSchemaExtension ext2 = c2.extension;
		final ChangeItem ext =
				ChangeItemUtils.check("EXTENSION", ext1 != null, ext2 != null, Explanation.EXTENSION_MISMATCH,
						ChangeType.breaking());
		top.add(ext);
		if (ext1 != null && ext2 != null) {
			final String base1 = ext1.getBase();
			final String base2 = ext2.getBase();
			final ChangeItem baseCi =
					ChangeItemUtils.check("BASE", base1, base2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
			ext.add(baseCi);
			compareXSDType(baseCi, c1, c2, null, null,
					namespaceAndNameOrNull(base1),
					namespaceAndNameOrNull(base2));
			c1.sequence = ext1.getSequence();
			c2.sequence = ext2.getSequence();
			compareXSDSequence(ext, c1, c2);
			c1.choice = ext1.getChoice();
			c2.choice = ext2.getChoice();
			compareXSDChoice(ext, c1, c2);
			final List<WSDLSchemaAttribute> attrs1 = ext1.getAttributes();
			final List<WSDLSchemaAttributeGroup> ags1 = ext1.getAttributeGroups();
			final List<WSDLSchemaAttribute> attrs2 = ext2.getAttributes();
			final List<WSDLSchemaAttributeGroup> ags2 = ext2.getAttributeGroups();
			compareXSDAttributes(ext, c1, c2, attrs1, attrs2, ags1, ags2);
			// AnyAttribute - can be member or in attributeGroup
			WSDLAnyAttribute anyAttr1 = ext1.getAnyAttribute();
			if (anyAttr1 == null) {
				anyAttr1 = hasAnyAttributeInAttributeGroups(w1, ags1);
			}
			WSDLAnyAttribute anyAttr2 = ext2.getAnyAttribute();
			if (anyAttr2 == null) {
				anyAttr2 = hasAnyAttributeInAttributeGroups(w2, ags2);
			}
			compareXSDAnyAttribute(ext, anyAttr1, anyAttr2);
			c1.group = ext1.getGroup();
			c2.group = ext2.getGroup();
			compareXSDGroup(ext, c1, c2);
		}
	}

	/**
	 * Reports adding or removing anyAttribute and, when both versions have one, changes in its
	 * processContents.
	 */
	private void compareXSDAnyAttribute(final ChangeItem ext, final WSDLAnyAttribute anyAttr1,
			final WSDLAnyAttribute anyAttr2) {
		// Dropping anyAttribute makes old documents with extra attributes invalid for the new
		// version. Adding one does the reverse.
		if (anyAttr1 != null && anyAttr2 == null) {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
		} else if (anyAttr1 == null && anyAttr2 != null) {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
		} else {
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.breaking()));
		}
		if (anyAttr1 != null && anyAttr2 != null) {
			String ns1 = anyAttr1.getNamespace();
			String ns2 = anyAttr2.getNamespace();
			ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-NS", anyAttr1, anyAttr2,
					Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.breaking()));
			// processContents: lax, skip, strict
			String pc1 = anyAttr1.getProcessContents();
			String pc2 = anyAttr2.getProcessContents();
			// Strictness goes strict, then lax, then skip. If version 1 validates the extra
			// attributes more strictly than version 2, new documents may fail under the old
			// version.
			if ("strict".equals(pc1) && !("strict".equals(pc2))) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			} else if ("lax".equals(pc1) && "skip".equals(pc2)) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.NEW_TO_OLD_BREAKS));
			}
			// NOTE: other way around
			if ("strict".equals(pc2) && !("strict".equals(pc1))) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else if ("lax".equals(pc2) && "skip".equals(pc1)) {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.OLD_TO_NEW_BREAKS));
			} else {
				ext.add(ChangeItemUtils.check("ANY-ATTRIBUTE-PROCESSCONTENTS", anyAttr1, anyAttr2,
						Explanation.ANY_ATTRIBUTE_MISMATCH, ChangeType.BREAKING));
			}
		}
	}

}
