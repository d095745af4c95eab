package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.changeitem.ChangeItem;
import com.zenvetia.changeimpact.changeitem.ChangeItemUtils;
import com.zenvetia.changeimpact.changeitem.ChangeType;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAll;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleTypeList;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnique;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUniqueField;
import java.util.List;

/**
 * Each compare method takes the base version's side first (c1, w1, ...1) and the new version's
 * second (c2, w2, ...2), and appends its ChangeItems under the parent item passed in.
 */
public class WSDLDiff {

	/**
	 * Element refs are followed to their definitions. The referring elements el1/el2 supply
	 * minOccurs, maxOccurs, substitution group and the declared type name. The resolved d1/d2
	 * supply name, namespace, nillable, fixed, default, form and uniques.
	 */
	private void compareXSDElement(ChangeItem top, Context c1, Context c2) {
		String ref1 = null;
		String ref2 = null;

		try {
			WSDL w1 = c1.wsdl;
			WSDL w2 = c2.wsdl;
			WSDLSchemaElement el1 = c1.element;
			WSDLSchemaElement el2 = c2.element;

			// Element exists only in the base version.
			if (el1 != null && el2 == null) {
				ref1 = el1.getRef();
				ChangeItem el = null;
				// An optional element that is dropped only breaks one direction. A required one
				// that is dropped is reported as breaking in general.
				if (Utils.isEqual("0", el1.getMinOccurs())) {
					el = ChangeItemUtils.check("ELEMENT", ref1 == null ? Utils.toQName(el1.getNamespace(), el1.getName()) : ref1, null,
							Explanation.ELEMENT_MISMATCH_MINOCCURS0,
							ChangeType.OLD_TO_NEW_BREAKS);
				} else {
					el = ChangeItemUtils
							.check("ELEMENT", ref1 == null ? Utils.toQName(el1.getNamespace(), el1.getName()) : ref1, null, Explanation.ELEMENT_REMOVED,
									ChangeType.breaking());
				}
				el.setIds(el1 != null ? el1.getId() : null, el2 != null ? el2.getId() : null);
				top.add(el);
				// Only one side exists, so its own occurrence values are passed as both arguments.
				ChangeItemUtils.checkMinOccurs(el, el1.getMinOccurs(), el1.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(el, el1.getMaxOccurs(), el1.getMaxOccurs());
				return;
			}
			// Element exists only in the new version.
			if (el1 == null && el2 != null) {
				ref2 = el2.getRef();
				ChangeItem el = null;
				if (Utils.isEqual("0", el2.getMinOccurs())) {
					el = ChangeItemUtils.check("ELEMENT", null, ref2 == null ? Utils.toQName(el2.getNamespace(), el2.getName()) : ref2,
							Explanation.ELEMENT_MISMATCH_MINOCCURS0,
							ChangeType.NEW_TO_OLD_BREAKS);
				} else {
					el = ChangeItemUtils.check("ELEMENT", null, ref2 == null ? Utils.toQName(el2.getNamespace(), el2.getName()) : ref2, Explanation.ELEMENT_ADDED,
							ChangeType.breaking());
				}
				el.setIds(el1 != null ? el1.getId() : null, el2 != null ? el2.getId() : null);
				top.add(el);
				ChangeItemUtils.checkMinOccurs(el, el2.getMinOccurs(), el2.getMinOccurs());
				ChangeItemUtils.checkMaxOccurs(el, el2.getMaxOccurs(), el2.getMaxOccurs());
				return;
			}

			WSDLSchemaElement d1 = el1;
			ref1 = el1.getRef();
			WSDLSchemaElement d2 = el2;
			ref2 = el2.getRef();

			// Guard against endless recursion through element refs that are
			// already being compared further up.
			if (ref1 != null && c1.seenElements.contains(ref1)) {
				return;
			}
			if (ref2 != null && c2.seenElements.contains(ref2)) {
				return;
			}

			// Refs are marked as in progress before resolution so nested comparisons reaching the
			// same ref stop at the guard above. The finally block unmarks them on every exit.
			if (ref1 != null) {
				c1.seenElements.add(ref1);
			}
			if (ref2 != null) {
				c2.seenElements.add(ref2);
			}

			// Resolve refs to the referenced elements.
			if (ref1 != null) {
				// A ref to xs:schema is not looked up. The referring element is kept, with its
				// type set to the ref name itself.
				if (ref1.equals("{http://www.w3.org/2001/XMLSchema}schema")) {
					d1.setType(new WSDLNamespaceAndName(ref1));
				} else {
					d1 = w1.findElement(namespaceAndNameOrNull(ref1));
				}
			}
			if (ref2 != null) {
				if (ref2.equals("{http://www.w3.org/2001/XMLSchema}schema")) {
					d2.setType(new WSDLNamespaceAndName(ref2));
				} else {
					d2 = w2.findElement(namespaceAndNameOrNull(ref2));
				}
			}
			// When the refs differ, each unresolved side is reported on its own below and the
			// comparison stops.
			if (d1 == null && d2 == null && StringUtils.isEqual(ref1, ref2)) {
				// The same ref is unresolved in both versions, nothing to
				// compare.
				return;
			}
			if (d1 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ELEMENT-REF", el1.getRef(), null, Explanation.ELEMENT_REF_NOT_FOUND,
						ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
			}
			if (d2 == null) {
				top.add(ChangeItemUtils.check("UNRESOLVED-ELEMENT-REF", null, el2.getRef(), Explanation.ELEMENT_REF_NOT_FOUND,
						ChangeType.MAYBE_BREAKING_NOT_ENOUGH_INFO));
			}
			if (d1 == null || d2 == null) {
				return;
			}

			ChangeItem elci = null;
			String q11 = Utils.toQName(d1.getNamespace(), d1.getName());
			String q22 = Utils.toQName(d2.getNamespace(), d2.getName());
			// Same local name in a different namespace. Any other pairing, including an identical
			// one, goes to ELEMENT_MISMATCH.
			if (StringUtils.isEqual(d1.getName(), d2.getName()) && !StringUtils.isEqual(d1.getNamespace(), d2.getNamespace())) {
				// A namespace change does not break unqualified elements.
				if (StringUtils.isEqual(d1.getForm(), "unqualified") && StringUtils.isEqual(d2.getForm(), "unqualified")) {
					elci = ChangeItemUtils.check("ELEMENT", q11, q22,
							Explanation.ELEMENT_NAMESPACE_MISMATCH_BUT_UNQUALIFED,
							ChangeType.NOT_BREAKING);
				} else {
					elci = ChangeItemUtils.check("ELEMENT", q11, q22, Explanation.ELEMENT_NAMESPACE_MISMATCH, ChangeType.breaking());
				}

			} else {
				elci = ChangeItemUtils.check("ELEMENT", q11, q22, Explanation.ELEMENT_MISMATCH, ChangeType.breaking());
			}
			elci.setIds(d1 != null ? d1.getId() : null, d2 != null ? d2.getId() : null);
			top.add(elci);
			elci.add(ChangeItemUtils.check("REF", el1.getRef(), el2.getRef(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));
			// Occurrence constraints are taken from the referring elements.
			ChangeItemUtils.checkMinOccurs(elci, el1.getMinOccurs(), el2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(elci, el1.getMaxOccurs(), el2.getMaxOccurs());

			String nil1 = d1.getNillable();
			String nil2 = d2.getNillable();
			if (Utils.isEqual(nil1, nil2)) {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable()));
			} else if (Utils.isEqual("false", nil1)) {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable(), Explanation.ELEMENT_NILLABLE_MISMATCH,
						ChangeType.NEW_TO_OLD_BREAKS));
			} else {
				elci.add(ChangeItemUtils.check("NILLABLE", d1.getNillable(), d2.getNillable(), Explanation.ELEMENT_NILLABLE_MISMATCH,
						ChangeType.OLD_TO_NEW_BREAKS));
			}

			ChangeItem fix = ChangeItemUtils.check("FIXED", d1.getFixedValue(), d2.getFixedValue(), Explanation.ELEMENT_FIXED_MISMATCH,
					ChangeType.breaking());
			elci.add(fix);
			ChangeItem def = ChangeItemUtils.check("DEFAULT", d1.getDefaultValue(), d2.getDefaultValue(),
					Explanation.ELEMENT_DEFAULT_MISMATCH,
					ChangeType.breaking());
			elci.add(def);
			elci.add(ChangeItemUtils.check("BLOCK", d1.getBlock(), d2.getBlock(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
			elci.add(ChangeItemUtils.check("FINAL", d1.getFinal(), d2.getFinal(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));
			elci.add(ChangeItemUtils.check("ABSTRACT", d1.isAbstract(), d2.isAbstract(), Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

			String form1 = d1.getForm();
			String form2 = d2.getForm();
			// Only an explicit switch between "qualified" and "unqualified" is reported. A change
			// from or to an absent form adds no item.
			if ("unqualified".equals(form1) && "qualified".equals(form2)) {
				elci.add(ChangeItemUtils.check("FORM", form1, form2, Explanation.ELEMENT_FORM_CHANGED_TO_QUALIFIED,
						ChangeType.NEW_TO_OLD_BREAKS));
			} else if ("qualified".equals(form1) && "unqualified".equals(form2)) {
				elci.add(ChangeItemUtils.check("FORM", form1, form2, Explanation.ELEMENT_FORM_CHANGED_TO_UNQUALIFIED,
						ChangeType.OLD_TO_NEW_BREAKS));
			}

			// Substitution groups are read from the referring elements.
			String substitutionGroup1 = el1.getSubstitutionGroup();
			String substitutionGroup2 = el2.getSubstitutionGroup();
			elci.add(ChangeItemUtils.check("SUBSTITUTION-GROUP", substitutionGroup1, substitutionGroup2,
					Explanation.NOT_SMART_ENOUGH,
					ChangeType.MAYBE_BREAKING_IAM_NOT_SMART_ENOUGH));

			List<WSDLSchemaUnique> un1 = d1.getUniques();
			List<WSDLSchemaUnique> un2 = d2.getUniques();
			compareXSDUniques(elci, w1, w2, un1, un2);

			// Types come from the resolved definitions. The type names passed alongside come from
			// the referring elements.
			WSDLSchemaType type1 = resolveElementToType(w1, d1);
			WSDLSchemaType type2 = resolveElementToType(w2, d2);

			compareXSDType(elci, c1, c2, type1, type2, el1.getType(), el2.getType());
		} finally {
			if (ref1 != null) {
				c1.seenElements.remove(ref1);
			}
			if (ref2 != null) {
				c2.seenElements.remove(ref2);
			}
		}
	}

	private void compareXSDUniques(ChangeItem top, WSDL w1, WSDL w2, List<WSDLSchemaUnique> un1, List<WSDLSchemaUnique> un2) {
		// This parent item records only whether each side has uniques. Per-constraint items hang
		// below it.
		ChangeItem all = ChangeItemUtils.check("UNIQUE", un1 != null, un2 != null, Explanation.UNIQUE_MISMATCH, ChangeType.breaking());
		top.add(all);
		if (un1 != null && un2 != null) {
			// Constraints are paired by name, and the first match in the new list wins. Base
			// constraints with no match are passed with a null new side and reported as removed.
			for (int i = 0; i < un1.size(); i++) {
				WSDLSchemaUnique u1 = un1.get(i);
				String name1 = u1.getName();
				WSDLSchemaUnique found = null;
				for (int j = 0; j < un2.size(); j++) {
					WSDLSchemaUnique u2 = un2.get(j);
					String name2 = u2.getName();
					if (Utils.isEqual(name1, name2)) {
						found = u2;
						break;
					}
				}
				compareXSDUnique(all, w1, w2, u1, found);
			}
			// Uniques only present in the new version.
			for (int i = 0; i < un2.size(); i++) {
				WSDLSchemaUnique u2 = un2.get(i);
				String name2 = u2.getName();
				WSDLSchemaUnique found = null;
				for (int j = 0; j < un1.size(); j++) {
					WSDLSchemaUnique u1 = un1.get(j);
					String name1 = u1.getName();
					if (Utils.isEqual(name1, name2)) {
						found = u1;
						break;
					}
				}
				// Names matched above were already compared, so only new-only constraints are
				// reported here.
				if (found == null) {
					compareXSDUnique(all, w1, w2, found, u2);
				}
			}
		}
	}

	private void compareXSDUnique(ChangeItem all, WSDL w1, WSDL w2, WSDLSchemaUnique u1, WSDLSchemaUnique u2) {
		if (u1 == null) {
			all.add(ChangeItemUtils.check("UNIQUE", null, u2.getName(), Explanation.UNIQUE_MISMATCH, ChangeType.breaking()));
			return;
		} else if (u2 == null) {
			all.add(ChangeItemUtils.check("UNIQUE", u1.getName(), null, Explanation.UNIQUE_MISMATCH, ChangeType.breaking()));
			return;
		} else {
			// The constraint name is not on the wire, so a rename alone is non-breaking. Selector
			// and field XPaths decide the outcome.
			ChangeItem oneUnique = ChangeItemUtils.check("UNIQUE", u1.getName(), u2.getName(), Explanation.NOT_WIRE_FORMAT,
					ChangeType.NOT_BREAKING);
			all.add(oneUnique);
			// When both constraints exist, both must have a selector and a fields list, since they
			// are dereferenced without checks.
			oneUnique
					.add(ChangeItemUtils.check("SELECTOR-XPATH", u1.getSelector().getXpath(), u2.getSelector().getXpath(),
							Explanation.UNIQUE_SELECTOR_MISMATCH,
							ChangeType.breaking()));
			List<WSDLSchemaUniqueField> fields1 = u1.getFields();
			List<WSDLSchemaUniqueField> fields2 = u2.getFields();
			for (int i = 0; i < fields1.size(); i++) {
				WSDLSchemaUniqueField field1 = fields1.get(i);
				String xpath1 = field1.getXpath();
				WSDLSchemaUniqueField found = null;
				for (int j = 0; j < fields2.size(); j++) {
					WSDLSchemaUniqueField field2 = fields2.get(j);
					String xpath2 = field2.getXpath();
					if (Utils.isEqual(xpath1, xpath2)) {
						found = field2;
						break;
					}
				}
				// Fields are matched by identical XPath, so a matched pair always carries the same
				// value on both sides.
				if (found != null) {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", xpath1, found.getXpath(), Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				} else {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", xpath1, null, Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				}
			}
			// Fields only present in the new version.
			for (int i = 0; i < fields2.size(); i++) {
				WSDLSchemaUniqueField field2 = fields2.get(i);
				String xpath2 = field2.getXpath();
				WSDLSchemaUniqueField found = null;
				for (int j = 0; j < fields1.size(); j++) {
					WSDLSchemaUniqueField field1 = fields1.get(j);
					String xpath1 = field1.getXpath();
					if (Utils.isEqual(xpath1, xpath2)) {
						found = field1;
						break;
					}
				}
				if (found == null) {
					oneUnique.add(ChangeItemUtils.check("FIELD-XPATH", null, xpath2, Explanation.UNIQUE_FIELD_XPATH_MISMATCH,
							ChangeType.breaking()));
				}
			}
		}
	}

	void compareXSDAll(ChangeItem top, Context c1, Context c2) {
		WSDLSchemaAll all1 = c1.all;
		WSDLSchemaAll all2 = c2.all;
		String minOccurs1 = all1 != null ? all1.getMinOccurs() : null;
		String minOccurs2 = all2 != null ? all2.getMinOccurs() : null;
		ChangeItem all = null;
		// An <all> group present in only one version with minOccurs "0" breaks in one direction
		// only. Every other combination, including both present, uses ALL_MISMATCH.
		if (all1 == null && all2 != null && "0".equals(minOccurs2)) {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MINOCCURS_MISMATCH,
					ChangeType.NEW_TO_OLD_BREAKS);
			top.add(all);
		} else if (all1 != null && "0".equals(minOccurs1) && all2 == null) {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MINOCCURS_MISMATCH,
					ChangeType.OLD_TO_NEW_BREAKS);
			top.add(all);
		} else {
			all = ChangeItemUtils.check("ALL", all1 != null, all2 != null, Explanation.ALL_MISMATCH, ChangeType.breaking());
			top.add(all);
		}
		// Child elements are paired by name only when both versions have the group.
		if (all1 != null && all2 != null) {
			ChangeItemUtils.checkMinOccurs(all, all1.getMinOccurs(), all2.getMinOccurs());
			ChangeItemUtils.checkMaxOccurs(all, all1.getMaxOccurs(), all2.getMaxOccurs());
			List<WSDLSchemaElement> els1 = all1.getElements();
			List<WSDLSchemaElement> els2 = all2.getElements();
			compareXSDElementsByName(all, c1, c2, els1, els2);
		}
	}

	/**
	 * A named type takes precedence over inline definitions, and an inline simpleType over an
	 * inline complexType. Returns null if the named type is not found or nothing is declared.
	 */
	private WSDLSchemaType resolveElementToType(WSDL w1, WSDLSchemaElement el1) {
		WSDLSchemaType resolved;
		if (el1.getType() != null) {
			resolved = w1.findType(el1.getType());
		} else {
			resolved = el1.getSimpleType();
			if (resolved == null) {
				resolved = el1.getComplexType();
			}
		}
		return resolved;
	}

	private void compareXSDSimpleTypes(ChangeItem top, Context c1, Context c2) {
		WSDL w1 = c1.wsdl;
		WSDL w2 = c2.wsdl;
		// c.type must be a WSDLSchemaSimpleType or null here, or the cast fails.
		WSDLSchemaSimpleType type1 = (WSDLSchemaSimpleType) c1.type;
		WSDLSchemaSimpleType type2 = (WSDLSchemaSimpleType) c2.type;
		if (type1 != null && type2 == null) {
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", type1, null, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			return;
		} else if (type1 == null && type2 != null) {
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", null, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			return;
		} else if (Utils.isEqual("http://www.w3.org/2001/XMLSchema", type1.getNamespace()) || Utils.isEqual("http://www.w3.org/2001/XMLSchema", type2.getNamespace())) {
			// Built-in XML Schema types are compared by name only.
			ChangeItem cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_MISMATCH, ChangeType.breaking());
			top.add(cmp);

		} else {

			ChangeItem cmp = null;
			// Example: {ns}OrderId versus {ns}orderID differs only by case. That is reported as
			// information because it matters to generated code, not to the wire.
			if (type1 != null && type2 != null && !StringUtils.isEqual(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())
					&& StringUtils.isEqualIgnoreCase(type1.getNamespaceAndName().toString(), type2.getNamespaceAndName().toString())) {
				// Names differ only by case.
				cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.TYPE_CASE_HAS_CHANGED_CODE_GENERATORS_CAN_FAIL,
						ChangeType.JUST_FOR_YOUR_INFORMATION);
				top.add(cmp);
			} else {
				cmp = ChangeItemUtils.check("TYPE-NAME", type1, type2, Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING);
				top.add(cmp);
			}
			top.add(ChangeItemUtils.check("FINAL", type1.getFinal(), type2.getFinal(), Explanation.NOT_WIRE_FORMAT, ChangeType.NOT_BREAKING));

			// The restriction and union comparisons read their input from the contexts. These
			// fields stay set on c1/c2 after this method returns.
			c1.restriction = type1.getRestriction();
			c2.restriction = type2.getRestriction();
			compareXSDRestriction(top, c1, c2);

			WSDLSchemaSimpleTypeList list1 = type1.getList();
			WSDLSchemaSimpleTypeList list2 = type2.getList();
			cmp = ChangeItemUtils.check("LIST", list1 != null, list2 != null, Explanation.LIST_MISMATCH, ChangeType.breaking());
			top.add(cmp);
			if (list1 != null && list2 != null) {
				String it1 = list1.getItemType();
				String it2 = list2.getItemType();
				// A list item type is either a named type or a nested simple type, so both are
				// handed to compareXSDType.
				compareXSDType(cmp, c1, c2, list1.getNestedSimpleType(), list2.getNestedSimpleType(), it1 == null ? null : new WSDLNamespaceAndName(it1),
						it2 == null ? null : new WSDLNamespaceAndName(it2));
			}

			c1.union = type1.getUnion();
			c2.union = type2.getUnion();
			compareXSDUnion(top, c1, c2);
		}
	}
}
