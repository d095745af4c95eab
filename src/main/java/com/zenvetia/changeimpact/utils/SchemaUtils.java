/*
 * Builds the project's in-memory model of an XML Schema from a DOM tree. parseFromString parses
 * the text, checks that the root element is named schema, wraps it in a WSDLSchema and hands it to
 * parseSchema. parseSchema fills the schema's prefix table, target namespace and form defaults,
 * then parses each top-level component kind in turn. The parse methods call one another
 * recursively along the schema's nesting, for example complexType to sequence to element to
 * complexType. Each nested model object copies the schema's target namespace or form defaults when
 * it is created, so those must be set on the WSDLSchema before any component is parsed.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.wsdl.WSDLDefaultErrorReporter;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.schema.WSDLAnyAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAll;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAny;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaChoice;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaExtension;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSequence;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleTypeList;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnion;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnique;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUniqueField;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUniqueSelector;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds only static methods with no fields, so every call works solely on the WSDLSchema and DOM
 * nodes passed in.
 */
public class SchemaUtils {

	/**
	 * Nested attributeGroup children are parsed recursively and kept as separate objects, not
	 * merged into this group's attribute list; if several anyAttribute children appear, the last
	 * one wins.
	 */
	public static WSDLSchemaAttributeGroup parseAttributeGroup(WSDLSchema s, Node agn) {

		WSDLSchemaAttributeGroup ag = new WSDLSchemaAttributeGroup();

		ag.setNamespace(s.getTargetNamespace());

		String v = XMLUtils.getAttributeValue(agn, "name");
		if (v != null) {
			ag.setName(v.trim());
		}

		v = XMLUtils.getAttributeValue(agn, "ref");
		if (v != null) {
			ag.setRef(v);
		}

		List<Node> cs = XMLUtils.getChildrenElements(agn);
		for (Node c : cs) {

			if ("attribute".equals(c.getLocalName())) {
				WSDLSchemaAttribute cc = parseAttribute(s, c, false);
				ag.getAttributes().add(cc);
			}

			if ("attributeGroup".equals(c.getLocalName())) {
				WSDLSchemaAttributeGroup ag2 = parseAttributeGroup(s, c);
				ag.getAttributeGroups().add(ag2);
			}

			if ("anyAttribute".equals(c.getLocalName())) {
				WSDLAnyAttribute aa = parseAnyAttribute(s, c);
				ag.setAnyAttribute(aa);
			}

		}

		return ag;
	}

	/**
	 * The name is trimmed but ref is stored as written; if several all, choice or sequence
	 * children appear, each setter overwrites, so the last child of each kind wins.
	 */
	public static WSDLSchemaGroup parseGroup(WSDLSchema s, Node node) {

		WSDLSchemaGroup ret = new WSDLSchemaGroup();

		ret.setNamespace(s.getTargetNamespace());

		String name = XMLUtils.getAttributeValue(node, "name");
		ret.setName(name != null ? name.trim() : null);

		String ref = XMLUtils.getAttributeValue(node, "ref");
		ret.setRef(ref);

		String min = XMLUtils.getAttributeValue(node, "minOccurs");
		if (min != null) {
			ret.setMinOccurs(min);
		}

		String max = XMLUtils.getAttributeValue(node, "maxOccurs");
		if (max != null) {
			ret.setMaxOccurs(max);
		}

		List<Node> cs = XMLUtils.getChildrenElements(node);
		for (Node c : cs) {

			if ("all".equals(c.getLocalName())) {
				ret.setAll(parseAll(s, c));
			}
			if ("choice".equals(c.getLocalName())) {
				ret.setChoice(parseChoice(s, c));
			}
			if ("sequence".equals(c.getLocalName())) {
				ret.setSequence(parseSequence(s, c));
			}

		}

		return ret;
	}

	/**
	 * The flag picks the form used when no form attribute is present: top-level attributes become
	 * "qualified", while nested ones take the schema's attributeFormDefault, so parseSchema must
	 * set that default before parsing nested content.
	 */
	public static WSDLSchemaAttribute parseAttribute(WSDLSchema s, Node c, boolean globalAttribute) {

		WSDLSchemaAttribute attr = new WSDLSchemaAttribute();
		attr.setNamespace(s.getTargetNamespace());

		String v = XMLUtils.getAttributeValue(c, "default");
		if (v != null) {
			attr.setDefaultValue(v);
		}

		v = XMLUtils.getAttributeValue(c, "fixed");
		if (v != null) {
			attr.setFixedValue(v);
		}

		v = XMLUtils.getAttributeValue(c, "form");
		if (v == null) {
			if (globalAttribute) {
				v = "qualified";
			} else {
				v = s.getAttributeFormDefault();
			}
		}
		attr.setForm(v);

		v = XMLUtils.getAttributeValue(c, "name");
		if (v != null) {
			attr.setName(v);
		}

		v = XMLUtils.getAttributeValue(c, "ref");
		if (v != null) {
			attr.setRef(v);
		}

		v = XMLUtils.getAttributeValue(c, "type");
		if (v != null) {
			attr.setType(v);
		}

		v = XMLUtils.getAttributeValue(c, "use");
		if (v != null) {
			attr.setUse(v);
		}
		
		// Reads the arrayType attribute from the WSDL namespace, not the XSD namespace, and stores
		// it as a namespace-qualified name without its dimensions.
		v = XMLUtils.getAttributeValue(c, "http://schemas.xmlsoap.org/wsdl/", "arrayType");
		if (v != null) {
			// Dimensions are cut off first, so for example "xsd:string[]" becomes "xsd:string",
			// and "xsd:int[3]" becomes "xsd:int".
			int bracket = v.indexOf("[");
			if (bracket >= 0) {
			    v = v.substring(0, bracket);
			}
			// With a prefix, "xsd:string" splits into "xsd" and "string", the prefix is looked up
			// in the schema's namespace table, and the result becomes "{uri}string"; a value
			// without a colon is stored unchanged, and any part after a second colon is ignored.
			String[] nsName = v.split(":");
			if (nsName.length > 1) {
				String namespaceURI = s.getNamespaces().getNamespaceURI(nsName[0]);
				v = "{" + namespaceURI + "}" + nsName[1];
			}
			attr.setSoapEncodingArrayType(v);
		}

		// Only the first simpleType child is used; any later ones are ignored.
		Node st = XMLUtils.getFirstElementChildWithLocalName(c, "simpleType");
		if (st != null) {

			WSDLSchemaSimpleType pst = parseSimpleType(s, st);
			attr.setSimpleType(pst);

		}

		return attr;

	}

	/**
	 * As with attributes, the flag decides the fallback form: top-level elements become
	 * "qualified", nested ones take the schema's elementFormDefault.
	 */
	public static WSDLSchemaElement parseElement(WSDLSchema s, Node node, boolean globalElement) {
		
		WSDLSchemaElement e = new WSDLSchemaElement();

		e.setNamespace(s.getTargetNamespace());
		
		String name = XMLUtils.getAttributeValue(node, "name");
		e.setName(name != null ? name.trim() : null);

		// The type string is resolved through the schema; if the schema cannot resolve it, the
		// element is typed as XSD anyType instead of being left untyped.
		String type = XMLUtils.getAttributeValue(node, "type");
		if (type != null) {
			
			WSDLNamespaceAndName ref = s.referenceToType(type);
			
			if (ref != null) {

				e.setType(ref);
				
			} else {
				
				// This fallback runs only when a type attribute is present but could not be
				// resolved; an element with no type attribute keeps no type at all.
				WSDLNamespaceAndName at = new WSDLNamespaceAndName("http://www.w3.org/2001/XMLSchema", "anyType");
				e.setType(at);

			}
			
		}

		// Only the exact text "true" sets abstract; "1", "TRUE" or a missing attribute all give
		// false.
		String abs = XMLUtils.getAttributeValue(node, "abstract");
		e.setAbstract("true".equals(abs));
		
		String block = XMLUtils.getAttributeValue(node, "block");
		if (block != null) {
			e.setBlock(block);
		}

		String fin = XMLUtils.getAttributeValue(node, "final");
		if (fin != null) {
			e.setFinal(fin);
		}

		String def = XMLUtils.getAttributeValue(node, "default");
		if (def != null) {
			e.setDefaultValue(def);
		}

		String fix = XMLUtils.getAttributeValue(node, "fixed");
		if (fix != null) {
			e.setFixedValue(fix);
		}

		String min = XMLUtils.getAttributeValue(node, "minOccurs");
		if (min != null) {
			e.setMinOccurs(min);
		}

		String max = XMLUtils.getAttributeValue(node, "maxOccurs");
		if (max != null) {
			e.setMaxOccurs(max);
		}

		String nil = XMLUtils.getAttributeValue(node, "nillable");
		if (nil != null) {
			e.setNillable(nil);
		}

		String form = XMLUtils.getAttributeValue(node, "form");
		if (form == null) {
			if (globalElement) {
				form = "qualified";
			} else {
				form = s.getElementFormDefault();
			}
		} 
		e.setForm(form);

		String ref = XMLUtils.getAttributeValue(node, "ref");
		e.setRef(ref);

		// ref and substitutionGroup are set even when absent, so they stay null rather than
		// keeping any default the model may hold.
		String sg = XMLUtils.getAttributeValue(node, "substitutionGroup");
		e.setSubstitutionGroup(sg);

		// Only the first simpleType child and, below, the first complexType child are parsed;
		// later duplicates are ignored.
		List<Node> st = XMLUtils.getChildrenElements(node, "simpleType");
		if (st.size() > 0) {

			WSDLSchemaSimpleType simpleType = parseSimpleType(s, st.get(0));
			e.setSimpleType(simpleType);

		}

		Node ct = XMLUtils.getFirstElementChildWithLocalName(node, "complexType");
		if (ct != null) {

			WSDLSchemaComplexType ct2 = parseComplexType(s, ct);
			e.setComplexType(ct2);

		}

		// Every unique child is collected in document order; other identity constraints are not
		// matched here.
		List<Node> cs = XMLUtils.getChildrenElements(node);
		for (Node c : cs) {

			if ("unique".equals(c.getLocalName())) {

				WSDLSchemaUnique uq = parseUnique(s, c);
				e.getUniques().add(uq);

			}

		}
		

		return e;
	}

	/**
	 * Children are matched by local name only, in one pass; for single-valued parts such as
	 * sequence or group, a later child of the same kind overwrites an earlier one, while
	 * attributes and attribute groups are appended in order.
	 */
	public static WSDLSchemaComplexType parseComplexType(WSDLSchema s, Node node) {
		
		WSDLSchemaComplexType st = new WSDLSchemaComplexType();

		st.setNamespace(s.getTargetNamespace());
		
		String name = XMLUtils.getAttributeValue(node, "name");
		st.setName(name != null ? name.trim() : null);

		// abstract and mixed become true only for the literal "true"; any other value or a missing
		// attribute yields false.
		String abs = XMLUtils.getAttributeValue(node, "abstract");
		st.setAbstract("true".equals(abs));
		
		String block = XMLUtils.getAttributeValue(node, "block");
		if (block != null) {
			st.setBlock(block);
		}

		String fin = XMLUtils.getAttributeValue(node, "final");
		if (fin != null) {
			st.setFinal(fin);
		}

		String mix = XMLUtils.getAttributeValue(node, "mixed");
		st.setMixed("true".equals(mix));

		// Children are matched by local name alone, with no namespace check.
		List<Node> cs = XMLUtils.getChildrenElements(node);
		for (Node c : cs) {
			
			if ("all".equals(c.getLocalName())) {
				
				WSDLSchemaAll all = parseAll(s, c);
				st.setAll(all);
				
			}
			if ("sequence".equals(c.getLocalName())) {
				
				WSDLSchemaSequence seq = parseSequence(s, c);
				st.setSequence(seq);
				
			}
			if ("choice".equals(c.getLocalName())) {
				
				WSDLSchemaChoice cho = parseChoice(s, c);
				st.setChoice(cho);

			}
			if ("complexContent".equals(c.getLocalName())) {
				
				WSDLSchemaComplexContent cc = parseComplexContent(s, c);
				st.setComplexContent(cc);
				
			}
			if ("simpleContent".equals(c.getLocalName())) {
				
				WSDLSchemaSimpleContent sc = parseSimpleContent(s, c);
				st.setSimpleContent(sc);
				
			}
			if ("attribute".equals(c.getLocalName())) {
				
				WSDLSchemaAttribute cc = parseAttribute(s, c, false);
				st.getAttributes().add(cc);
				
			}
			if ("attributeGroup".equals(c.getLocalName())) {
				
				WSDLSchemaAttributeGroup ag = parseAttributeGroup(s, c);
				st.getAttributeGroups().add(ag);
				
			}
			if ("anyAttribute".equals(c.getLocalName())) {
				
				WSDLAnyAttribute aa = parseAnyAttribute(s, c);
				st.setAnyAttribute(aa);
				
			}
			if ("group".equals(c.getLocalName())) {
				
				WSDLSchemaGroup grp = parseGroup(s, c);
				st.setGroup(grp);
				
			}
			
		}
		
		return st;
	}

	/**
	 * Copies the namespace and processContents attributes as raw strings; unlike the other
	 * components, it does not take the schema's target namespace.
	 */
	private static WSDLAnyAttribute parseAnyAttribute(WSDLSchema s, Node c) {
		
		WSDLAnyAttribute aa = new WSDLAnyAttribute();
		
		String namespace = XMLUtils.getAttributeValue(c, "namespace");
		if (namespace != null) {
			aa.setNamespace(namespace);
		}

		String processContents = XMLUtils.getAttributeValue(c, "processContents");
		if (processContents != null) {
			aa.setProcessContents(processContents);
		}

		return aa;
	}

	/**
	 * final is stored even when null; if restriction, list or union appear more than once, the
	 * last of each kind wins.
	 */
	public static WSDLSchemaSimpleType parseSimpleType(WSDLSchema s, Node stn) {
		
		WSDLSchemaSimpleType st = new WSDLSchemaSimpleType();

		st.setNamespace(s.getTargetNamespace());
		
		String name = XMLUtils.getAttributeValue(stn, "name");
		st.setName(name != null ? name.trim() : null);

		String fin = XMLUtils.getAttributeValue(stn, "final");
		st.setFinal(fin);

		// Each of the three variants is stored in its own field, so a node with several of them
		// keeps all of them.
		List<Node> cs = XMLUtils.getChildrenElements(stn);
		for (Node c : cs) {

			if ("restriction".equals(c.getLocalName())) {
				
				WSDLSchemaRestriction str = parseRestriction(s, c);
				st.setRestriction(str);
				
			}
			
			if ("list".equals(c.getLocalName())) {
				WSDLSchemaSimpleTypeList lst = parseList(s,c);
				st.setList(lst);
			}
			
			if ("union".equals(c.getLocalName())) {
				WSDLSchemaUnion uni = parseUnion(s,c);
				st.setUnion(uni);
			}
			

		}

		return st;
	}

	/**
	 * memberTypes is stored as the raw space-separated string without resolving prefixes;
	 * anonymous simpleType children are appended in document order.
	 */
	public static WSDLSchemaUnion parseUnion(WSDLSchema schema, Node c) {
		
		WSDLSchemaUnion union = new WSDLSchemaUnion();
		
		String memberTypes = XMLUtils.getAttributeValue(c, "memberTypes");
		union.setMemberTypes(memberTypes);
		
		List<Node> sts = XMLUtils.getChildrenElements(c, "simpleType");
		for (Node st : sts) {
		    WSDLSchemaSimpleType st2 = parseSimpleType(schema, st);
		    union.getNestedTypes().add(st2);
		}

		return union;
	}

	/**
	 * itemType is stored raw, and only the first nested simpleType is parsed.
	 */
	public static WSDLSchemaSimpleTypeList parseList(WSDLSchema s, Node list) {

		WSDLSchemaSimpleTypeList lst = new WSDLSchemaSimpleTypeList();
		
		String itemType = XMLUtils.getAttributeValue(list, "itemType");
		lst.setItemType(itemType);
		
		Node st = XMLUtils.getFirstElementChildWithLocalName(list, "simpleType");
		if (st != null) {
		    WSDLSchemaSimpleType st2 = parseSimpleType(s, st);
		    lst.setNestedSimpleType(st2);
		}

		return lst;
	}

	/**
	 * Handles facet children for simple types and content children for complexContent restrictions
	 * in one loop; enumeration values accumulate, while every other facet keeps the last value
	 * seen.
	 */
	public static WSDLSchemaRestriction parseRestriction(WSDLSchema s, Node res) {

		WSDLSchemaRestriction ret = new WSDLSchemaRestriction();

		String base = XMLUtils.getAttributeValue(res, "base"); 
		ret.setBase(base);

		List<Node> cs = XMLUtils.getChildrenElements(res);
		for (Node c : cs) {

			// The value attribute is read for every child, including group or sequence, where it
			// is usually null and is simply not used.
			String val = XMLUtils.getAttributeValue(c, "value");

			if ("enumeration".equals(c.getLocalName())) {
				ret.getEnumeration().add(val);
			}

			if ("fractionDigits".equals(c.getLocalName())) {
				// fractionDigits, length, minLength and totalDigits go straight to
				// Integer.parseInt, so a missing or non-integer value throws NumberFormatException
				// out of the whole parse.
				ret.setFractionDigits(Integer.parseInt(val));
			}

			if ("length".equals(c.getLocalName())) {
				ret.setLength(Integer.parseInt(val));
			}

			// The min and max bounds are set only when StringUtils.isDouble accepts the text;
			// otherwise the bound is left unset and no error is reported.
			if ("maxExclusive".equals(c.getLocalName())) {

			    if (StringUtils.isDouble(val)) {
				ret.setMaxExclusive(new BigDecimal(val));
			    }


			}

			if ("maxInclusive".equals(c.getLocalName())) {

				if (StringUtils.isDouble(val)) {
					ret.setMaxInclusive(new BigDecimal(val));
				}
			}

			if ("maxLength".equals(c.getLocalName())) {
				// maxLength is guarded the same way by isInteger, so for example "unbounded"
				// leaves it unset instead of throwing.
				if (StringUtils.isInteger(val)) {
					ret.setMaxLength(Integer.parseInt(val));
				}
			}

			if ("minExclusive".equals(c.getLocalName())) {

				if (StringUtils.isDouble(val)) {
					ret.setMinExclusive(new BigDecimal(val));
				}
			}

			if ("minInclusive".equals(c.getLocalName())) {

				if (StringUtils.isDouble(val)) {
					ret.setMinInclusive(new BigDecimal(val));
				}
			}

			if ("minLength".equals(c.getLocalName())) {
				ret.setMinLength(Integer.parseInt(val));
			}

			if ("pattern".equals(c.getLocalName())) {
				ret.setPattern(val);
			}

			if ("totalDigits".equals(c.getLocalName())) {
				ret.setTotalDigits(Integer.parseInt(val));
			}

			if ("whiteSpace".equals(c.getLocalName())) {
				ret.setWhiteSpace(val);
			}
			
			// These branches reach only complexContent restrictions, since simple-type
			// restrictions do not contain groups or particles.
			if ("group".equals(c.getLocalName())) {
				
				WSDLSchemaGroup grp = parseGroup(s, c);
				ret.setGroup(grp);
				
			}
			if ("sequence".equals(c.getLocalName())) {
				
				WSDLSchemaSequence seq = parseSequence(s, c);
				ret.setSequence(seq);

			}
			if ("choice".equals(c.getLocalName())) {
				
				WSDLSchemaChoice cho = parseChoice(s, c);
				ret.setChoice(cho);

			}
			if ("all".equals(c.getLocalName())) {
				
				WSDLSchemaAll all = parseAll(s, c);
				ret.setAll(all);

			}
			if ("attributeGroup".equals(c.getLocalName())) {
				
				WSDLSchemaAttributeGroup ag = parseAttributeGroup(s, c);
				ret.getAttributeGroups().add(ag);
				
			}
			if ("attribute".equals(c.getLocalName())) {
				
				WSDLSchemaAttribute cc = parseAttribute(s, c, false);
				ret.getAttributes().add(cc);
				
			}
			if ("anyAttribute".equals(c.getLocalName())) {
				
				WSDLAnyAttribute aa = parseAnyAttribute(s, c);
				ret.setAnyAttribute(aa);
				
			}

			
		}
		
		// Enumerations are sorted by natural String order, so document order is lost; for example
		// "b", "a", "C" becomes "C", "a", "b", because uppercase sorts before lowercase.
		Collections.sort(ret.getEnumeration());

		return ret;
	}

	/**
	 * minOccurs and maxOccurs are kept as strings, so "unbounded" passes through unchanged.
	 */
	public static WSDLSchemaSequence parseSequence(WSDLSchema s, Node seqn) {

		WSDLSchemaSequence seq = new WSDLSchemaSequence();

		String min = XMLUtils.getAttributeValue(seqn, "minOccurs");
		if (min != null) {
			seq.setMinOccurs(min);
		}

		String max = XMLUtils.getAttributeValue(seqn, "maxOccurs");
		if (max != null) {
			seq.setMaxOccurs(max);
		}

		// All particle kinds go into one entries list in document order, so the mixed sequence of
		// elements, any, groups, sequences and choices is preserved.
		List<Node> cs = XMLUtils.getChildrenElements(seqn);
		for (Node ch : cs) {
			
			if ("element".equals(ch.getLocalName())) {

				WSDLSchemaElement el = parseElement(s, ch, false);
				seq.getEntries().add(el);
				
			}
			
			if ("any".equals(ch.getLocalName())) {
				
				WSDLSchemaAny any = parseXSDAny(s, ch);
				seq.getEntries().add(any);

			}
			
			if ("group".equals(ch.getLocalName())) {

				WSDLSchemaGroup grp = parseGroup(s, ch);
				seq.getEntries().add(grp);
				
			}
			
			if ("sequence".equals(ch.getLocalName())) {

				WSDLSchemaSequence seq2 = parseSequence(s, ch);
				seq.getEntries().add(seq2);
				
			}
			
			if ("choice".equals(ch.getLocalName())) {

				WSDLSchemaChoice cho = parseChoice(s, ch);
				seq.getEntries().add(cho);
				
			}

		}

		return seq;
	}

	/**
	 * Only element children are read; anything else inside the all is skipped.
	 */
	public static WSDLSchemaAll parseAll(WSDLSchema s, Node c) {
		
		WSDLSchemaAll all = new WSDLSchemaAll();

		String min = XMLUtils.getAttributeValue(c, "minOccurs");
		if (min != null) {
			all.setMinOccurs(min);
		}

		String max = XMLUtils.getAttributeValue(c, "maxOccurs");
		if (max != null) {
			all.setMaxOccurs(max);
		}

		// Nested elements are parsed as local, so their form comes from the schema's
		// elementFormDefault.
		List<Node> cs = XMLUtils.getChildrenElements(c, "element");
		for (Node ch :cs) {
			
			WSDLSchemaElement el = parseElement(s, ch, false);
			all.getElements().add(el);
			
		}

		return all;
	}

	/**
	 * base is stored raw; sequence, all, choice, anyAttribute and group keep the last child of
	 * their kind, while attributes and attribute groups are appended.
	 */
	public static WSDLSchemaExtension parseExtension(WSDLSchema s, Node c) {

		WSDLSchemaExtension ext = new WSDLSchemaExtension();

		String base = XMLUtils.getAttributeValue(c, "base");
		ext.setBase(base);
		
		List<Node> cs = XMLUtils.getChildrenElements(c);
		for (Node ch :cs) {

			if ("sequence".equals(ch.getLocalName())) {
				
				WSDLSchemaSequence seq = parseSequence(s, ch);
				ext.setSequence(seq);
				
			}

			if ("all".equals(ch.getLocalName())) {
				
				WSDLSchemaAll all = parseAll(s, ch);
				ext.setAll(all);

			}

			if ("choice".equals(ch.getLocalName())) {
				
				WSDLSchemaChoice cho = parseChoice(s, ch);
				ext.setChoice(cho);

			}

			if ("attribute".equals(ch.getLocalName())) {
				
				WSDLSchemaAttribute attr = parseAttribute(s, ch, false);
				ext.getAttributes().add(attr);
				
			}

			if ("attributeGroup".equals(ch.getLocalName())) {
				
				WSDLSchemaAttributeGroup ag = parseAttributeGroup(s, ch);
				ext.getAttributeGroups().add(ag);
				
			}

			if ("anyAttribute".equals(ch.getLocalName())) {
				
				WSDLAnyAttribute aa = parseAnyAttribute(s, ch);
				ext.setAnyAttribute(aa);
				
			}

			if ("group".equals(ch.getLocalName())) {
				
				WSDLSchemaGroup grp = parseGroup(s, ch);
				ext.setGroup(grp);
				
			}

		}

		
		return ext;
	}

	/**
	 * mixed is true only for the literal "true"; if extension or restriction appears more than
	 * once, the last one is kept.
	 */
	public static WSDLSchemaComplexContent parseComplexContent(WSDLSchema s, Node c) {
		
		WSDLSchemaComplexContent cc = new WSDLSchemaComplexContent();
		String mixed = XMLUtils.getAttributeValue(c, "mixed");
		cc.setMixed("true".equals(mixed));

		List<Node> cs = XMLUtils.getChildrenElements(c);
		for (Node ch :cs) {

			if ("extension".equals(ch.getLocalName())) {

				WSDLSchemaExtension ext = parseExtension(s, ch);
				cc.setExtension(ext);

			}
			
			if ("restriction".equals(ch.getLocalName())) {
				
				WSDLSchemaRestriction res = parseRestriction(s, ch);
				cc.setRestriction(res);
				
			}
			
		}
		
		return cc;
	}

	/**
	 * Copies the occurrence bounds, namespace and processContents as raw strings; it does not use
	 * the schema argument.
	 */
	public static WSDLSchemaAny parseXSDAny(WSDLSchema s, Node ch) {
		
		WSDLSchemaAny any = new WSDLSchemaAny();
		
		String min = XMLUtils.getAttributeValue(ch, "minOccurs");
		if (min != null) {
			any.setMinOccurs(min);
		}
		
		String max = XMLUtils.getAttributeValue(ch, "maxOccurs");
		if (max != null) {
			any.setMaxOccurs(max);
		}
		
		String ns = XMLUtils.getAttributeValue(ch, "namespace");
		if (ns != null) {
			any.setNamespace(ns);
		}
		
		String process = XMLUtils.getAttributeValue(ch, "processContents");
		if (process != null) {
			any.setProcessContent(process);
		}
		
		return any;
	}

	/**
	 * Unlike a sequence, a choice files its children into separate lists by kind, so the relative
	 * order between an element and a following sequence is not kept.
	 */
	public static WSDLSchemaChoice parseChoice(WSDLSchema s, Node c) {
		
		WSDLSchemaChoice cho = new WSDLSchemaChoice();
		
		String min = XMLUtils.getAttributeValue(c, "minOccurs");
		if (min != null) {
			cho.setMinOccurs(min);
		}

		String max = XMLUtils.getAttributeValue(c, "maxOccurs");
		if (max != null) {
			cho.setMaxOccurs(max);
		}

		List<Node> cs = XMLUtils.getChildrenElements(c);
		for (Node ch :cs) {

			if ("element".equals(ch.getLocalName())) {
				
				WSDLSchemaElement el = parseElement(s, ch, false);
				cho.getElements().add(el);
			}

			if ("sequence".equals(ch.getLocalName())) {
				
				WSDLSchemaSequence seq = parseSequence(s, ch);
				cho.getSequences().add(seq);

			}

			if ("choice".equals(ch.getLocalName())) {
				
				WSDLSchemaChoice choice = parseChoice(s, ch);
				cho.getChoices().add(choice);

			}

			if ("group".equals(ch.getLocalName())) {
				
				WSDLSchemaGroup grp = parseGroup(s, ch);
				cho.getGroups().add(grp);

			}

			// Only one any is held; a second any child replaces the first.
			if ("any".equals(ch.getLocalName())) {
				
				WSDLSchemaAny any = parseXSDAny(s, ch);
				cho.setAny(any);

			}

		}
		

		
		return cho;
	}

	/**
	 * Has no attributes of its own; if extension or restriction is repeated, the last one of each
	 * is kept.
	 */
	public static WSDLSchemaSimpleContent parseSimpleContent(WSDLSchema s, Node sc) {
		
		WSDLSchemaSimpleContent ret = new WSDLSchemaSimpleContent();

		List<Node> cs = XMLUtils.getChildrenElements(sc);
		for (Node c : cs) {

			if ("extension".equals(c.getLocalName())) {
				
				WSDLSchemaExtension ext = parseExtension(s, c);
				ret.setExtension(ext);
				
			}
			
			if ("restriction".equals(c.getLocalName())) {
				
				WSDLSchemaRestriction res = parseRestriction(s, c);
				ret.setRestriction(res);
				
			}
			
		}
		
		return ret;
	}

	/**
	 * The xpath is stored as a raw string without evaluating it.
	 */
	public static WSDLSchemaUniqueField parseUniqueField(WSDLSchema s, Node c) {
		
		WSDLSchemaUniqueField field = new WSDLSchemaUniqueField();
		
		String xp = XMLUtils.getAttributeValue(c, "xpath");
		field.setXpath(xp);
		
		return field;
	}

	public static WSDLSchemaUniqueSelector parseUniqueSelector(WSDLSchema s, Node c) {
		
		WSDLSchemaUniqueSelector sel = new WSDLSchemaUniqueSelector();
		
		String xp = XMLUtils.getAttributeValue(c, "xpath");
		sel.setXpath(xp);
		
		return sel;
	}

	/**
	 * A second selector overwrites the first, while fields are appended in document order.
	 */
	public static WSDLSchemaUnique parseUnique(WSDLSchema s, Node node) {
		
		WSDLSchemaUnique uq = new WSDLSchemaUnique();
		
		String name = XMLUtils.getAttributeValue(node, "name");
		uq.setName(name != null ? name.trim() : null);
		
		List<Node> cs = XMLUtils.getChildrenElements(node);
		for (Node c : cs) {
			
			if ("selector".equals(c.getLocalName())) {
				
				WSDLSchemaUniqueSelector uqs = parseUniqueSelector(s, c);
				uq.setSelector(uqs);
				
			}
			
			if ("field".equals(c.getLocalName())) {
				
				WSDLSchemaUniqueField uqf = parseUniqueField(s, c);
				uq.getFields().add(uqf);
								
			}
			
		}
		
		return uq;
	}

	/**
	 * Parses with no expected namespace, so the schema's own targetNamespace is used as is, or ""
	 * when it is absent.
	 */
	public static void parseSchema(WSDLSchema ws, IErrorReporter er) {
		parseSchema(ws, er, null);
	}
	
	/**
	 * The third argument carries the namespace the including document expects; when it is given,
	 * it fills in a missing default prefix and a missing targetNamespace.
	 */
	public static void parseSchema(WSDLSchema ws, IErrorReporter er, String targetNamespaceMustBeThis) {
		
		Node schema = ws.getNode();

		//If the schema does not define a default xmlns, inherit the namespace from the importing location
		Map<String,String> nss = XMLUtils.getNamespaces(schema);
		// Every prefix declared on the schema root is copied into the schema's namespace table
		// before any component is parsed, because arrayType and type resolution read that table.
		for (String prefix : nss.keySet()) {
			ws.getNamespaces().addNamespace(prefix, nss.get(prefix));
		}
		if (targetNamespaceMustBeThis != null) {
			String defaultNs = nss.get("");
			if (defaultNs == null) {
				ws.getNamespaces().addNamespace("", targetNamespaceMustBeThis);
			}
		}

		//If the schema does not define tns, inherit the namespace from the importing location
		String tns = XMLUtils.getAttributeValue(schema, "targetNamespace");
		// Writes the inherited value into the DOM itself, so later reads of the targetNamespace
		// attribute, including by the next call, see it; the cast assumes the root node is an
		// Element.
		if (tns == null && targetNamespaceMustBeThis!= null) {
			Element e = (Element) schema;
			e.setAttribute("targetNamespace", targetNamespaceMustBeThis);
		}
		
		// Runs after the targetNamespace write above, so it sees the inherited value.
		XMLUtils.convertAttributePrefixesIntoNamespaces(ws, schema, er);
		
		//An inherited target namespace is accepted; an explicit one must match the expected one
		if (tns != null) {
			// tns still holds the value read before the DOM write, so only an explicit attribute
			// reaches this check. On a mismatch, for example expected "urn:a" and actual "urn:b",
			// the error is reported but "urn:b" is still used.
			if (targetNamespaceMustBeThis != null && !StringUtils.isEqual(targetNamespaceMustBeThis, tns)) {
				er.report(ErrorType.INCLUDED_SCHEMA_HAS_MISMATCHING_NAMESPACE, ws.getSource().getFileNameForUser() + " expected: " + targetNamespaceMustBeThis + " actual: " + tns);
			}
		} else {
			tns = targetNamespaceMustBeThis;
		}
		// A missing namespace with no expectation becomes the empty string, never null, which
		// later components copy.
		ws.setTargetNamespace(tns == null ? "" : tns);
		
		String efd = XMLUtils.getAttributeValue(schema, "elementFormDefault");
		if (efd != null) {
			ws.setElementFormDefault(efd);
		}
		
		String afd = XMLUtils.getAttributeValue(schema, "attributeFormDefault");
		if (afd != null) {
			ws.setAttributeFormDefault(afd);
		}
		
		// Top-level children are matched by both the XSD namespace and the local name, unlike
		// nested children, which are matched by local name only.
		List<Node> sts = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "simpleType");
		List<Node> cts = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "complexType");
		List<Node> elements = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "element");
		List<Node> attributes = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "attribute");
		List<Node> groups = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "group");
		List<Node> ags = XMLUtils.getChildrenElements(schema, "http://www.w3.org/2001/XMLSchema", "attributeGroup");

		// Simple types are added before complex types, so each duplicate check covers every type
		// already added in this schema, across both kinds.
		for (Node node : sts) {
			
			WSDLSchemaSimpleType st = parseSimpleType(ws, node);
			// Names are compared through their toString form; a duplicate is reported but still
			// added, so both copies stay in the list.
			for (WSDLSchemaType se : ws.getTypes()) {
				if (StringUtils.isEqual(se.getNamespaceAndName().toString(), st.getNamespaceAndName().toString())) {
					er.report(ErrorType.DUPLICATE_TYPE, "Duplicate simple type " + st.getNamespaceAndName());
				}

			}

			ws.getTypes().add(st);
			
		}
		
		for (Node node : cts) {

			WSDLSchemaComplexType st = parseComplexType(ws, node);

			for (WSDLSchemaType se : ws.getTypes()) {
				if (StringUtils.isEqual(se.getNamespaceAndName().toString(), st.getNamespaceAndName().toString())) {
					er.report(ErrorType.DUPLICATE_TYPE, "Duplicate complex type " + st.getNamespaceAndName());
				}

			}

			ws.getTypes().add(st);
			
		}
		
		// Elements are checked only against other elements, never against types, and the check
		// compares the namespace-and-name values directly instead of their strings.
		for (Node node : elements) {
			
			WSDLSchemaElement e = parseElement(ws, node, true);
			
			for (WSDLSchemaElement se : ws.getElements()) {
				if (StringUtils.isEqual(se.getNamespaceAndName(), e.getNamespaceAndName())) {
					er.report(ErrorType.DUPLICATE_TYPE, "Duplicate element " + e.getNamespaceAndName());
				}
		
			}

			ws.getElements().add(e);

		}

		// Attributes, groups and attribute groups are added without any duplicate check.
		for (Node node : attributes) {
			WSDLSchemaAttribute attr = parseAttribute(ws, node, true);
			ws.getAttributes().add(attr);
		}
		
		for (Node node : groups) {
			WSDLSchemaGroup grp = parseGroup(ws, node);
			ws.getGroups().add(grp);
		}
		
		for (Node node : ags) {
			WSDLSchemaAttributeGroup ag = parseAttributeGroup(ws, node);
			ws.getAttributeGroups().add(ag);
		}
		
	}

	/**
	 * Reads the whole file into memory and delegates; uf, not f, becomes the schema's source for
	 * error messages.
	 */
	public static WSDLSchema parseFromFile(File f, UploadedFile uf, WSDLDefaultErrorReporter er) throws Exception {

		String sfs = FileUtils.loadFileIntoString(f);
		return parseFromString(uf, sfs, er);

	}

	/**
	 * Returns null when the text has no root element or when the root's local name is not
	 * "schema"; the root's namespace is not checked.
	 */
	public static WSDLSchema parseFromString(UploadedFile uf, String sfs, WSDLDefaultErrorReporter er) throws Exception {

	    ErrorHandler eh = new ErrorHandler() {
		
		    // Warnings are dropped silently.
		    @Override
		    public void warning(SAXParseException exception) throws SAXException {
			
		    }
		
		    // Errors and fatal errors are reported as CANT_PARSE without rethrowing, or printed to
		    // standard error when no reporter is given.
		    @Override
		    public void fatalError(SAXParseException exception) throws SAXException {
	
			  if (er != null) {
	
			    er.report(ErrorType.CANT_PARSE, exception.getMessage());
	
			  } else {

			    exception.printStackTrace(System.err);

			  }

		    }
		
		    @Override
		    public void error(SAXParseException exception) throws SAXException {
			    if (er != null) {

				er.report(ErrorType.CANT_PARSE, exception.getMessage());

			    } else {

				exception.printStackTrace(System.err);

			    }
			
		    }
	    	
	    };
	    
	    // Trimming removes leading whitespace, which XML parsers reject when it comes before an
	    // XML declaration.
	    Document schemaXML = XMLUtils.parseXML(sfs.trim(), eh);
	    Node schema = XMLUtils.getFirstElementChild(schemaXML);

	    if (schema == null) {

		return null;
	    }

		String localName = schema.getLocalName();
		
		if (!"schema".equals(localName)) {
			// the root element is not a xsd:schema
			return null;
		}
		
		// The schema starts with no expected namespace, so the root's own targetNamespace, or "",
		// applies.
		WSDLSchema ws = new WSDLSchema(uf, schema);
		
		parseSchema(ws, er);

		return ws;
	}
	
	/**
	 * Walks the DOM recursively; inside any element named sequence, non-blank text children are
	 * removed and logged to standard error. For example, in a sequence holding the text "junk"
	 * followed by an element, "junk" is dropped and the element is walked in turn.
	 */
	public static void cleanGarbage(Node node) {
		
		if (node instanceof Element) {
			Element e = (Element)node;
			
			NodeList cns = e.getChildNodes();
			for (int i = 0; i < cns.getLength(); i++) {
			
				Node c = cns.item(i);

				// The check uses the parent's local name only, so text under elements other than
				// sequence is left in place.
				if ("sequence".equals(e.getLocalName()) && (c instanceof Text)) {

				    String tc = c.getTextContent();

				    // Whitespace-only text, such as indentation, is kept.
				    if (!tc.isBlank()) {

					System.err.println("Removing text node from sequence: [ " + tc + " ]");
					e.removeChild(c);
					// the live child list shifted left, revisit this index
					i--;

				    }

				} else {

				    // Non-element nodes passed here return at once, because only Elements are
				    // walked.
				    cleanGarbage(c);
				}
				
			}
			
		}
		
	}

}
