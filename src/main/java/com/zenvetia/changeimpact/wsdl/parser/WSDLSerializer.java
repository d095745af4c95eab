/*
 * Writes an in-memory WSDL model back out as WSDL 1.1 XML text. serialize builds a DOM under one
 * definitions root. It adds the used schemas inside types, then messages, port types, bindings and
 * services, each taken from the main WSDL and then from every WSDL it uses, and finally prints the
 * DOM as an indented string. The schema helpers recurse into one another and append to whatever
 * parent element they are given. A namespace table shared by all helpers formats qualified names
 * and becomes the root's xmlns declarations, and the binding pass records each binding's extension
 * namespace for the service pass to read.
 */
package com.zenvetia.changeimpact.wsdl.parser;

import com.zenvetia.changeimpact.utils.NamespaceContentForSerialization;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingHttpBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationMimeContent;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPort;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLService;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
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

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance serializes one WSDL. The namespace table and the binding map are created with the
 * instance and kept across serialize calls, while the document and root element are replaced on
 * every call.
 */
public class WSDLSerializer {
	
	/**
	 * Namespace URIs for the WSDL MIME, HTTP, SOAP 1.2 and SOAP 1.1 extension elements, the
	 * addressing metadata Action attribute, the XML Schema elements and the core WSDL elements.
	 */
	private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_MIME = "http://schemas.xmlsoap.org/wsdl/mime/";
	private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_HTTP = "http://schemas.xmlsoap.org/wsdl/http/";
	private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
	private static final String HTTP_WWW_W3_ORG_2007_05_ADDRESSING_METADATA = "http://www.w3.org/2007/05/addressing/metadata";
	private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String HTTP_WWW_W3_ORG_2001_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL = "http://schemas.xmlsoap.org/wsdl/";
	/**
	 * The model being written; every section reads from it and from the WSDLs it lists as used.
	 */
	private WSDL w;
	/**
	 * Document under construction; every helper creates its nodes from it, so serialize must set
	 * it before any helper runs.
	 */
	private Document doc;
	/**
	 * Prefix-to-namespace table shared by every helper that formats a qualified name; its entries
	 * are written as xmlns attributes on the root once all sections are built.
	 */
	private NamespaceContentForSerialization namespaces = new NamespaceContentForSerialization();
	/**
	 * Root element; messages, port types, bindings and services are appended straight to it in the
	 * order their passes run.
	 */
	private Element definitions;
	/** The extension namespace of each written binding, which its ports' addresses take. */
	private Map<WSDLNamespaceAndName, String> bindingNamespaces = new HashMap<>();

	public WSDLSerializer(WSDL w) {
		super();
		this.w = w;
	}
	
	/**
	 * Returns the WSDL as text with no XML declaration. Any exception from factory setup, DOM
	 * building or the transform is rethrown wrapped in a RuntimeException, so callers see only
	 * unchecked failures.
	 */
	public String serialize() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Every node below is made with createElementNS, so each carries its namespace URI
			// into the transform.
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();

			doc = db.newDocument();
			definitions = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"definitions");
			doc.appendChild(definitions);
			String tns = w.getTargetNamespace();
			definitions.setAttribute("targetNamespace", tns);
			// The target namespace is put in the table under the prefix tns before any section is
			// built, so it is already present while names are formatted.
			namespaces.addNamespace("tns", tns);
			WSDLNamespaceAndName na = w.getName();
			// The name attribute is optional; a null model name leaves it off the root.
			if(na != null) {
				definitions.setAttribute("name", na.formatWithoutPrefix());
			}
						
			// Created lazily: types appears only once a schema gets past the built-in filter. A
			// WSDL with no schemas, or only the two skipped ones, gets no types element at all.
			Element types = null;
			Set<WSDLSchema> schemas = w.getUsedSchemas();
			for(WSDLSchema schema: schemas) {
				String stns = schema.getTargetNamespace();
				// built-in SOAP encoding and XML namespace schemas are not written out
				if (StringUtils.isEqual(stns, "http://schemas.xmlsoap.org/soap/encoding/") ||
						StringUtils.isEqual(stns, "http://www.w3.org/XML/1998/namespace")) {
					continue;
				}
				if(types == null) {
					types = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"types");
					definitions.appendChild(types);
				}
				Element se = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"schema");
				types.appendChild(se);
				// A schema with no target namespace is written without the attribute.
				if(stns != null) {
					se.setAttribute("targetNamespace", stns);					
				}
				
				// Both form defaults are copied only when the model has them, and they also steer
				// the form attributes that processElement and processAttributes decide to write.
				String efd = schema.getElementFormDefault();
				if (efd != null) {
					se.setAttribute("elementFormDefault", efd);
				}
				String afd = schema.getAttributeFormDefault();
				if (afd != null) {
					se.setAttribute("attributeFormDefault", afd);
				}
							
				// Schema children are written grouped by kind: top-level elements, then complex
				// and simple types in list order, then attribute groups, attributes and model
				// groups. Top-level elements pass true, so they get no form, occurrence bounds or
				// ref.
				List<WSDLSchemaElement> elements = schema.getElements();
				for(WSDLSchemaElement element: elements) {
					processElement(se, element, true, schema);
				}
				
				List<WSDLSchemaType> sts = schema.getTypes();
				for(WSDLSchemaType st: sts) {
					if(st instanceof WSDLSchemaComplexType sct) {
						processComplexType(se, sct, schema);
					}
					if(st instanceof WSDLSchemaSimpleType sst) {
						processSimpleType(se, sst, schema);
					}
				}
				
				processAttributeGroups(se, schema.getAttributeGroups(), schema);
				processAttributes(se, schema.getAttributes(), schema);
				
				List<WSDLSchemaGroup> groups = schema.getGroups();
				for(WSDLSchemaGroup g: groups) {
					processGroup(se, g, schema);
				}
			}
			
			// The passes run in WSDL 1.1 section order. Bindings must come before services,
			// because processEachBinding fills bindingNamespaces, which processEachService reads
			// to choose each port's address element.
			processMessages();
			
			processPortTypes();
						
			processBindings();
			
			processServices(w);
			
			// Runs after every section is built, so the declarations cover whatever the table
			// holds at the end of the traversal, not only the tns entry. All prefixes are declared
			// on the root.
			Map<String, String> all = namespaces.getAll();
			for(String prefix: all.keySet()) {
				String ns = all.get(prefix);
				definitions.setAttribute("xmlns:"+prefix, ns);
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets two spaces per nesting level for the indented output.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		}
		catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Each group is written with its nested groups first, then its attributes, then its name and
	 * ref. The recursion handles nesting to any depth; a null or empty list writes nothing.
	 */
	private void processAttributeGroups(Element parent, List<WSDLSchemaAttributeGroup> ags, WSDLSchema schema) {
		if(ags == null || ags.isEmpty()) {
			return;
		}
		for(WSDLSchemaAttributeGroup ag: ags) {
			Element se = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"attributeGroup");
			parent.appendChild(se);
			processAttributeGroups(se, ag.getAttributeGroups(), schema);
			processAttributes(se, ag.getAttributes(), schema);
			processNameUnderSchema(se, ag.getName());
			processRef(se, ag.getRef());
		}
	}

	/**
	 * The ref is rewritten through the namespace table before it is set; a null ref leaves the
	 * attribute off.
	 */
	private void processRef(Element se, String ref) {
		if(ref != null) {
			se.setAttribute("ref", namespaces.replaceCurlyWithPrefix(ref));
		}
	}

	/**
	 * One sequence element gets its occurrence bounds, then its entries in list order. Entries are
	 * plain objects dispatched by type, so mixed elements, wildcards, groups, nested sequences and
	 * choices keep their original order. An entry of any other kind is skipped without notice.
	 */
	private void processSequence(Element e, WSDLSchemaSequence sequence, WSDLSchema schema) {
		if(sequence == null) {
			return;
		}
		
		Element se = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"sequence");
		e.appendChild(se);
		
		processMaxOccurs(se, sequence.getMaxOccurs());
		processMinOccurs(se, sequence.getMinOccurs());
		
		List<Object> es = sequence.getEntries();
		for(Object entry: es) {
			if(entry instanceof WSDLSchemaElement wse) {
				processElement(se,wse,false,schema);
			}
			if(entry instanceof WSDLSchemaAny any) {
				processAny(se,any);
			}
			if(entry instanceof WSDLSchemaGroup group) {
				processGroup(se,group, schema);
			}
			if (entry instanceof WSDLSchemaSequence) {
				processSequence(se,(WSDLSchemaSequence)entry,schema);
			}
			if (entry instanceof WSDLSchemaChoice) {
				processChoice(se,(WSDLSchemaChoice)entry,schema);
			}
		}
	}

	/**
	 * Writes one xs:element under se. With isDirectlyUnderSchema true, the global case, form,
	 * maxOccurs, minOccurs and ref are never written, whatever the model holds.
	 */
	private void processElement(Element se, WSDLSchemaElement element, boolean isDirectlyUnderSchema, WSDLSchema schema) {
		if(element == null) {
			return;
		}
		
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"element");
		se.appendChild(ee);
		
		processNameUnderSchema(ee, element.getName());
		
		WSDLNamespaceAndName type = element.getType();
		if(type != null) {
			String ft = type.formatWithPrefix(namespaces);
			ee.setAttribute("type", ft);
		}
		// abstract is written only when true. nillable is written only when its value is exactly
		// "true", so false stays implicit.
		boolean abs = element.isAbstract();
		if(abs) {
			addSchemaAttribute(ee, "abstract", "" + abs);
		}
		addSchemaAttribute(ee, "block", element.getBlock());
		addSchemaAttribute(ee, "default", element.getDefaultValue());
		addSchemaAttribute(ee, "final", element.getFinal());
		addSchemaAttribute(ee, "fixed", element.getFixedValue());
		// The form is written only for local elements, and only when it differs from the schema's
		// elementFormDefault. For example, with a qualified schema, form "qualified" is dropped
		// and "unqualified" is written. A null form is never written.
		if (!isDirectlyUnderSchema) {
			String form = element.getForm();
			if (form != null && !StringUtils.isEqual(form, schema.getElementFormDefault())) {
				addSchemaAttribute(ee, "form", form);
			}
		}
		if (!isDirectlyUnderSchema) {
			processMaxOccurs(ee, element.getMaxOccurs());
			processMinOccurs(ee, element.getMinOccurs());
		}
		String nillable = element.getNillable();
		if(StringUtils.isEqual(nillable, "true")) {
			addSchemaAttribute(ee, "nillable", nillable);
		}
		if (!isDirectlyUnderSchema) {
			processRef(ee, element.getRef());
		}
		// An inline complex type and an inline simple type are both attempted as children; each
		// helper returns at once on null.
		processComplexType(ee, element.getComplexType(), schema);
		String sg = element.getSubstitutionGroup();
		if(sg != null) {
			String st = namespaces.replaceCurliesWithPrefix(sg);
			ee.setAttribute("substitutionGroup", st);
		}
		processSimpleType(ee, element.getSimpleType(), schema);
		// The uniques list is iterated directly, so it must be non-null. Each constraint becomes a
		// unique child after any inline type.
		List<WSDLSchemaUnique> uniques = element.getUniques();
		for(WSDLSchemaUnique u: uniques) {
			processUnique(ee, u);
		}
	}

	private void processSubstitutionGroup(Element ee, String substitutionGroup, WSDLSchema schema) {
		
	}

	/**
	 * A unique gets its name, an optional selector, then one field per entry in list order; each
	 * xpath is copied unchanged.
	 */
	private void processUnique(Element ee, WSDLSchemaUnique u) {
		if(u == null) {
			return;
		}
		
		Element ue = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA, "unique");
		ee.appendChild(ue);
		
		processNameUnderSchema(ue, u.getName());
		
		WSDLSchemaUniqueSelector selector = u.getSelector();
		if(selector != null) {
			Element se = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA, "selector");
			ue.appendChild(se);
			se.setAttribute("xpath", selector.getXpath());
		}
		List<WSDLSchemaUniqueField> fields = u.getFields();
		for(WSDLSchemaUniqueField f: fields) {
			Element fe = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA, "field");
			ue.appendChild(fe);
			fe.setAttribute("xpath", f.getXpath());
		}
	}

	/**
	 * The value "1" is left out because it is the XML Schema default. A null value passes the
	 * check but addSchemaAttribute writes nothing for null. For example, "0" gives minOccurs="0"
	 * and "1" gives nothing.
	 */
	private void processMinOccurs(Element ee, String minOccurs) {
		if(!StringUtils.isEqual("1",minOccurs)) {
			addSchemaAttribute(ee, "minOccurs", minOccurs);
		}
	}

	/**
	 * Same rule as minOccurs: "unbounded" is written as given, while "1" and null produce no
	 * attribute.
	 */
	private void processMaxOccurs(Element ee, String maxOccurs) {
		if(!StringUtils.isEqual("1",maxOccurs)) {
			addSchemaAttribute(ee, "maxOccurs", maxOccurs);
		}
	}

	/**
	 * A simple type gets its name and final, then a restriction, list and union child in that
	 * order, each only when present.
	 */
	private void processSimpleType(Element se, WSDLSchemaSimpleType sst, WSDLSchema schema) {
		if(sst == null) {
			return;
		}
		
		Element sste = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"simpleType");
		se.appendChild(sste);
		processNameUnderSchema(sste, sst.getName());
		String f = sst.getFinal();
		if(f != null) {
			sste.setAttribute("final", f);
		}
		WSDLSchemaRestriction restriction = sst.getRestriction();
		if(restriction != null) {
			processRestriction(sste, restriction, schema);
		}
		processList(sste, sst.getList(), schema);
		processUnion(sste, sst.getUnion(), schema);
	}

	/**
	 * itemType goes through replaceCurliesWithPrefix, the variant also used for memberTypes and
	 * substitutionGroup. Any nested anonymous item type recurses through processSimpleType.
	 */
	private void processList(Element se, WSDLSchemaSimpleTypeList list, WSDLSchema schema) {
		if(list == null) {
			return;
		}
		Element re = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"list");
		se.appendChild(re);
		
		String itemType = list.getItemType();
		if(itemType != null) {
			itemType = namespaces.replaceCurliesWithPrefix(itemType);
			re.setAttribute("itemType", itemType);
		}
		
		WSDLSchemaSimpleType nestedType = list.getNestedSimpleType();
		processSimpleType(re, nestedType, schema);
	}

	/**
	 * Under XML Schema, memberTypes is a space-separated list of type names, so it takes the
	 * multi-name rewrite. Nested member types follow in list order.
	 */
	private void processUnion(Element se, WSDLSchemaUnion union, WSDLSchema schema) {
		if(union == null) {
			return;
		}
		Element re = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"union");
		se.appendChild(re);
		
		String mts = union.getMemberTypes();
		if(mts != null) {
			mts = namespaces.replaceCurliesWithPrefix(mts);
			re.setAttribute("memberTypes", mts);
		}
		
		List<WSDLSchemaSimpleType> nestedTypes = union.getNestedTypes();
		for(WSDLSchemaSimpleType st: nestedTypes) {
			processSimpleType(re, st, schema);
		}
	}

	/**
	 * Children are written in a fixed order: all, choice, enumerations, group, the inclusive and
	 * exclusive bounds, length facets, pattern, sequence, digit facets, whiteSpace, then attribute
	 * groups and attributes. Every part is skipped when absent, so one helper serves simple-type,
	 * simpleContent and complexContent restrictions. The base is rewritten through the namespace
	 * table.
	 */
	private void processRestriction(Element sste, WSDLSchemaRestriction restriction, WSDLSchema schema) {
		if(restriction == null) {
			return;
		}
		Element re = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"restriction");
		sste.appendChild(re);
		processAll(re,restriction.getAll(), schema);
		String base = restriction.getBase();
		if(base != null) {
			re.setAttribute("base", namespaces.replaceCurlyWithPrefix(base));
		}
		processChoice(re, restriction.getChoice(), schema);
		List<String> enumeration = restriction.getEnumeration();
		processEnumeration(re,enumeration);
		processGroup(re, restriction.getGroup(), schema);
		processMaxInclusive(re,restriction.getMaxInclusive());
		processMinInclusive(re,restriction.getMinInclusive());
		processMaxExclusive(re,restriction.getMaxExclusive());
		processMinExclusive(re,restriction.getMinExclusive());
		processLength(re,restriction.getLength());
		processMinLength(re,restriction.getMinLength());
		processMaxLength(re,restriction.getMaxLength());
		processPattern(re, restriction.getPattern());
		processSequence(re, restriction.getSequence(), schema);
		processFractionDigits(re,restriction.getFractionDigits());
		processTotalDigits(re,restriction.getTotalDigits());
		processWhitespace(re,restriction.getWhiteSpace());
		processAttributeGroups(re, restriction.getAttributeGroups(), schema);
		processAttributes(re,restriction.getAttributes(), schema);
	}

	/**
	 * Each facet helper follows the same pattern: null means no facet, otherwise one child whose
	 * value attribute is the value's string form. For example, Integer 2 gives fractionDigits
	 * value="2".
	 */
	private void processFractionDigits(Element re, Integer v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"fractionDigits");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	private void processTotalDigits(Element re, Integer v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"totalDigits");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	private void processWhitespace(Element re, String v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"whiteSpace");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	/**
	 * BigDecimal.toString keeps the scale, so 10.50 is written as "10.50", not "10.5".
	 */
	private void processMinInclusive(Element re, BigDecimal v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"minInclusive");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	private void processMaxInclusive(Element re, BigDecimal v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"maxInclusive");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	private void processMinExclusive(Element re, BigDecimal v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"minExclusive");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}

	private void processMaxExclusive(Element re, BigDecimal v) {
		if(v == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"maxExclusive");
		re.appendChild(ee);
		ee.setAttribute("value", ""+v);
	}
	
	private void processMinLength(Element re, Integer minLength) {
		if(minLength == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"minLength");
		re.appendChild(ee);
		ee.setAttribute("value", ""+minLength);
	}

	private void processMaxLength(Element re, Integer maxLength) {
		if(maxLength == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"maxLength");
		re.appendChild(ee);
		ee.setAttribute("value", ""+maxLength);
	}

	private void processLength(Element re, Integer length) {
		if(length == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"length");
		re.appendChild(ee);
		ee.setAttribute("value", ""+length);
	}

	/**
	 * Only one pattern string is held, so at most one pattern facet is written.
	 */
	private void processPattern(Element re, String pattern) {
		if(pattern == null) {
			return;
		}
		Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"pattern");
		re.appendChild(ee);
		ee.setAttribute("value", pattern);
	}

	/**
	 * Writes one enumeration child per value in list order. Duplicates are written as often as
	 * they appear; a null or empty list writes nothing.
	 */
	private void processEnumeration(Element re,  List<String> enumeration) {
		if(enumeration == null || enumeration.isEmpty()) {
			return;
		}
		for(String en: enumeration) {
			Element ee = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"enumeration");
			re.appendChild(ee);
			ee.setAttribute("value", en);
		}
	}

	/**
	 * A complex type gets its name, block and final as attributes, and abstract and mixed only
	 * when true. Its content children follow in a fixed order: all, choice, complexContent, group,
	 * sequence, simpleContent. Each child is skipped when null.
	 */
	private void processComplexType(Element se, WSDLSchemaComplexType sct, WSDLSchema schema) {
		if(sct == null) {
			return;
		}
		Element scte = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"complexType");
		se.appendChild(scte);
		processNameUnderSchema(scte,sct.getName());
		processAll(scte, sct.getAll(), schema);
		addSchemaAttribute(scte, "block", sct.getBlock());
		addSchemaAttribute(scte, "final", sct.getFinal());
		processChoice(scte, sct.getChoice(), schema);
		processComplexContent(scte, sct.getComplexContent(), schema);
		processGroup(scte, sct.getGroup(), schema);
		processSequence(scte, sct.getSequence(), schema);
		processSimpleContent(scte, sct.getSimpleContent(), schema);
		// XML Schema places attributes after the content model.
		processAttributeGroups(scte,sct.getAttributeGroups(), schema);
		processAttributes(scte, sct.getAttributes(), schema);
		
		boolean abs = sct.isAbstract();
		if(abs) {
			addSchemaAttribute(scte, "abstract", "" + abs);
		}
		boolean mixed = sct.isMixed();
		if(mixed) {
			addSchemaAttribute(scte, "mixed", "" + mixed);
		}
		// The wildcard is appended after the attribute children, making it the last child.
		processAnyAttribute(scte, sct.getAnyAttribute());
	}

	/**
	 * namespace and processContents are copied unchanged when present. The element is attached
	 * after its attributes are set, which does not change the output.
	 */
	private void processAnyAttribute(Element scte, WSDLAnyAttribute aa) {
		if(aa == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"anyAttribute");
		if(aa.getNamespace() != null) {
			e.setAttribute("namespace",aa.getNamespace());
		}
		if(aa.getProcessContents() != null) {
			e.setAttribute("processContents",aa.getProcessContents());
		}
		scte.appendChild(e);
	}

	/**
	 * simpleContent holds an extension, a restriction, or both; each is written only when present.
	 */
	private void processSimpleContent(Element scte, WSDLSchemaSimpleContent sc, WSDLSchema schema) {
		if(sc == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"simpleContent");
		scte.appendChild(e);
		processExtension(e, sc.getExtension(), schema);
		processRestriction(e, sc.getRestriction(), schema);
	}

	/**
	 * mixed on complexContent is written only when true, beside its extension and restriction
	 * children.
	 */
	private void processComplexContent(Element scte, WSDLSchemaComplexContent cc, WSDLSchema schema) {
		if(cc == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"complexContent");
		scte.appendChild(e);
		processExtension(e, cc.getExtension(), schema);
		boolean mixed = cc.isMixed();
		if(mixed) {
			e.setAttribute("mixed", ""+mixed);
		}
		processRestriction(e, cc.getRestriction(), schema);
	}

	/**
	 * An extension gets its base rewritten through the namespace table. Its children follow in
	 * this order: all, choice, group, sequence, attribute groups, attributes, wildcard.
	 */
	private void processExtension(Element scte, WSDLSchemaExtension ext, WSDLSchema schema) {
		if(ext == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"extension");
		scte.appendChild(e);
		processAll(e, ext.getAll(), schema);
		String base = ext.getBase();
		if(base != null) {
			e.setAttribute("base",namespaces.replaceCurlyWithPrefix(base));
		}
		processChoice(e, ext.getChoice(), schema);
		processGroup(e, ext.getGroup(), schema);
		processSequence(e, ext.getSequence(), schema);
		processAttributeGroups(e, ext.getAttributeGroups(), schema);
		processAttributes(e, ext.getAttributes(), schema);
		processAnyAttribute(e, ext.getAnyAttribute());
	}

	/**
	 * One helper writes both group definitions (name) and group references (ref); if the model
	 * sets both, both attributes appear. Occurrence bounds follow the "1"-omitting rule.
	 */
	private void processGroup(Element scte, WSDLSchemaGroup group, WSDLSchema schema) {
		if(group == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"group");
		scte.appendChild(e);
		processAll(e, group.getAll(), schema);
		processChoice(e, group.getChoice(), schema);
		processMaxOccurs(e, group.getMaxOccurs());
		processMinOccurs(e, group.getMinOccurs());
		processNameUnderSchema(e, group.getName());
		processRef(e, group.getRef());
		processSequence(e, group.getSequence(), schema);
	}

	private void processNameUnderSchema(Element e, String nm) {
		if(nm != null) {
			e.setAttribute("name", nm);
		}
	}

	/**
	 * Writes the bounds, then at most one wildcard, then nested choices, elements, groups and
	 * sequences, grouped by kind. A choice holding an element, then a sequence, then another
	 * element comes out as both elements followed by the sequence. Null or empty lists are
	 * skipped.
	 */
	private void processChoice(Element scte, WSDLSchemaChoice choice, WSDLSchema schema) {
		if(choice == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"choice");
		scte.appendChild(e);
		processMaxOccurs(e, choice.getMaxOccurs());
		processMinOccurs(e, choice.getMinOccurs());
		processAny(e, choice.getAny());
		List<WSDLSchemaChoice> choices = choice.getChoices(); 
		if(choices != null && !choices.isEmpty()) {
			for(WSDLSchemaChoice c: choices) {
				processChoice(e,c, schema);
			}
		}
		List<WSDLSchemaElement> elements = choice.getElements();
		if(elements != null && !elements.isEmpty()) {
			for(WSDLSchemaElement el: elements) {
				processElement(e, el, false, schema);
			}
		}
		
		List<WSDLSchemaGroup> groups = choice.getGroups();
		if(groups != null && !groups.isEmpty()) {
			for(WSDLSchemaGroup grp: groups) {
				processGroup(e, grp, schema);
			}
		}
		
		List<WSDLSchemaSequence> sequences = choice.getSequences();
		if(sequences != null && !sequences.isEmpty()) {
			for(WSDLSchemaSequence s: sequences) {
				processSequence(e, s, schema);
			}
		}
	}

	/**
	 * The wildcard's processContents value comes from getProcessContent. Both it and namespace are
	 * copied only when non-null.
	 */
	private void processAny(Element scte, WSDLSchemaAny any) {
		if(any == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"any");
		scte.appendChild(e);
		processMaxOccurs(e, any.getMaxOccurs());
		processMinOccurs(e, any.getMinOccurs());
		String pc = any.getProcessContent();
		if(pc != null) {
			e.setAttribute("processContents", pc);
		}
		String ns = any.getNamespace();
		if(ns != null) {
			e.setAttribute("namespace", ns);
		}
	}

	/**
	 * Elements inside all are written as local declarations, so form, bounds and ref apply. The
	 * elements list is iterated directly and must be non-null.
	 */
	private void processAll(Element scte, WSDLSchemaAll all, WSDLSchema schema) {
		if(all == null) {
			return;
		}
		Element e = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"all");
		scte.appendChild(e);
		processMinOccurs(e, all.getMinOccurs());
		processMaxOccurs(e, all.getMaxOccurs());
		List<WSDLSchemaElement> elements = all.getElements();
		for(WSDLSchemaElement el: elements) {
			processElement(e, el, false, schema);
		}
	}

	/**
	 * For each attribute, the name, default, fixed, ref, type, use and form are set, then any
	 * inline simple type becomes a child. ref and type are rewritten through the namespace table.
	 * The form is written only when non-empty and different from attributeFormDefault; this rule
	 * applies at every level, including schema top level.
	 */
	private void processAttributes(Element se, List<WSDLSchemaAttribute> attrs, WSDLSchema schema) {
		if(attrs == null || attrs.isEmpty()) {
			return;
		}
		for(WSDLSchemaAttribute attr: attrs) {
			Element atte = doc.createElementNS(HTTP_WWW_W3_ORG_2001_XML_SCHEMA,"attribute");
			se.appendChild(atte);
			processNameUnderSchema(atte, attr.getName());
			String defaultValue = attr.getDefaultValue();
			if(defaultValue != null) {
				atte.setAttribute("default", defaultValue);
			}
			String fixedValue = attr.getFixedValue();
			if(fixedValue != null) {
				atte.setAttribute("fixed", fixedValue);
			}
			
			String ref = attr.getRef();
			if(ref != null) {
				atte.setAttribute("ref",namespaces.replaceCurlyWithPrefix(ref));
			}

			String type = attr.getType();
			if(type != null) {
				type = namespaces.replaceCurlyWithPrefix(type);
				atte.setAttribute("type",type);
			}
			
			String use = attr.getUse();
			if(use != null) {
				atte.setAttribute("use", use);
			}

			String form = attr.getForm();
			String aform = schema.getAttributeFormDefault();
			if (StringUtils.isNotNullOrEmpty(form) && !StringUtils.isEqual(form, aform)) {
				atte.setAttribute("form", form);
			}
			
			WSDLSchemaSimpleType st = attr.getSimpleType();
			processSimpleType(atte, st, schema);
			
		}		
	}

	/**
	 * Messages come from the main WSDL first, then from each used WSDL, all appended flat into the
	 * one root. Nothing here removes duplicates, so a message present in two models is written
	 * twice.
	 */
	private void processMessages() {
		List<WSDLMessage> messages = w.getMessages();
		processEachMessage(messages);
		for(WSDL usedWsdl: w.getUsedWsdls()) {
			messages = usedWsdl.getMessages();
			processEachMessage(messages);
		}
	}

	/**
	 * Names are written without prefix. A part may carry both element, a prefixed name, and type,
	 * rewritten through the table; each is set only when non-null.
	 */
	private void processEachMessage(List<WSDLMessage> messages) {
		for(WSDLMessage m: messages) {
			Element me = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"message");
			definitions.appendChild(me);
			WSDLNamespaceAndName name = m.getName();
			me.setAttribute("name", name.formatWithoutPrefix());
			List<WSDLMessagePart> parts = m.getParts();
			for(WSDLMessagePart p: parts) {
				Element pe = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"part");
				me.appendChild(pe);
				WSDLNamespaceAndName pname = p.getName();
				pe.setAttribute("name", pname.formatWithoutPrefix());
				WSDLNamespaceAndName element = p.getElement();
				if(element != null) {
					pe.setAttribute("element", element.formatWithPrefix(namespaces));
				}
				String type = p.getType();
				if(type != null) {
					pe.setAttribute("type", namespaces.replaceCurlyWithPrefix(type));
				}
			}
		}
	}
	

	/**
	 * Port types follow the same order as messages: the main WSDL first, then each used WSDL.
	 */
	private void processPortTypes() {
		List<WSDLPortType> portTypes = w.getPortTypes();
		processEachPortType(portTypes);
		
		for(WSDL usedWsdl: w.getUsedWsdls()) {
			portTypes = usedWsdl.getPortTypes();
			processEachPortType(portTypes);
		}

	}

	private void processEachPortType(List<WSDLPortType> portTypes) {
		for(WSDLPortType pt: portTypes) {
			Element pe = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"portType");
			definitions.appendChild(pe);
			WSDLNamespaceAndName name = pt.getName();
			pe.setAttribute("name", name.formatWithoutPrefix());
			List<WSDLPortTypeOperation> operations = pt.getOperations();
			for(WSDLPortTypeOperation op: operations) {
				Element oe = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"operation");
				pe.appendChild(oe);
				WSDLNamespaceAndName on = op.getName();
				oe.setAttribute("name", on.formatWithoutPrefix());
				String mep = op.getMessageExchangePattern();
				// The exchange pattern decides where the input goes. "Input-Output" or "Input"
				// puts the input before the output, and "Output-Input" puts it after. Any other
				// value, null included, writes no input at all. For example, "Output-Input" with
				// all three set gives output, input, fault.
				if(StringUtils.isEqual(mep, "Input-Output") || StringUtils.isEqual(mep, "Input")) {
					WSDLPortTypeOperationIOF input = op.getInput();
					if(input != null) {
						createInputOutputFaultInPortType(oe, input, "input");
					}
				}
				WSDLPortTypeOperationIOF output = op.getOutput();
				if(output != null) {
					createInputOutputFaultInPortType(oe, output, "output");					
				}
				if(StringUtils.isEqual(mep, "Output-Input")) {
					WSDLPortTypeOperationIOF input = op.getInput();
					if(input != null) {
						createInputOutputFaultInPortType(oe, input, "input");
					}
				}
				WSDLPortTypeOperationIOF fault = op.getFault();
				if(fault != null) {
					createInputOutputFaultInPortType(oe, fault, "fault");
				}
			}
		}
	}

	/**
	 * Writes one input, output or fault with an optional name, an Action attribute and a prefixed
	 * message name. Action is set with setAttributeNS, so it carries the addressing metadata
	 * namespace rather than no namespace.
	 */
	private void createInputOutputFaultInPortType(Element oe, WSDLPortTypeOperationIOF input, String iofName) {
		Element iof = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,iofName);
		oe.appendChild(iof);
		WSDLNamespaceAndName n = input.getName();
		if(n != null) {
			iof.setAttribute("name", n.formatWithoutPrefix());
		}
		String action = input.getAction();
		if(action != null) {
			iof.setAttributeNS(HTTP_WWW_W3_ORG_2007_05_ADDRESSING_METADATA, "Action", action);
		} 
		WSDLNamespaceAndName message = input.getMessage();
		if(message != null) {
			iof.setAttribute("message", message.formatWithPrefix(namespaces));
		}
	}

	/**
	 * Bindings follow the same main-then-used order, and this pass must finish before the services
	 * pass reads bindingNamespaces.
	 */
	private void processBindings() {
		List<WSDLBinding> bindings = w.getBindings();
		processEachBinding(bindings);
		
		for(WSDL usedWsdl: w.getUsedWsdls()) {
			bindings = usedWsdl.getBindings();
			processEachBinding(bindings);
		}
		
	}

	/**
	 * Each binding names its port type as a prefixed name. The extension binding picks
	 * bindingTypeNamespace, which stays null when there is no extension or it is neither SOAP nor
	 * HTTP. That namespace then governs the operation and message extension elements.
	 */
	private void processEachBinding(List<WSDLBinding> bindings) {
		for(WSDLBinding binding: bindings) {
			Element be = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"binding");
			WSDLNamespaceAndName bindingName = binding.getName();
			be.setAttribute("name", bindingName.formatWithoutPrefix());
			WSDLNamespaceAndName bindingType = binding.getPortType();
			be.setAttribute("type", bindingType.formatWithPrefix(namespaces));
			
			String bindingTypeNamespace = null;
			WSDLBindingBinding extensionBinding = binding.getBinding();
			if(extensionBinding != null) {
				if(extensionBinding instanceof WSDLBindingSoapBinding sb) {
					String soapVersion = sb.getSoapVersion();
					String style = sb.getStyle();
					String transport = sb.getTransport();
					
					Element bb = null;
					// A version of exactly "1.2" selects SOAP 1.2; any other value, null included,
					// selects SOAP 1.1.
					if(StringUtils.isEqual(soapVersion, "1.2")) {
						bindingTypeNamespace = HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP12;
					}
					else {
						bindingTypeNamespace = HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP;
					}
					bb = doc.createElementNS(bindingTypeNamespace,"binding");
					be.appendChild(bb);
					
					bb.setAttribute("transport", transport);
					// "document" style is left implicit; only other styles are written, and the
					// same rule applies per operation below.
					if(style != null && !StringUtils.isEqual(style, "document")) {
						bb.setAttribute("style", style);
					}
				}
				if(extensionBinding instanceof WSDLBindingHttpBinding hb) {
					bindingTypeNamespace = HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_HTTP;
					Element bb = doc.createElementNS(bindingTypeNamespace,"binding");
					be.appendChild(bb);
					String verb = hb.getVerb();
					bb.setAttribute("verb",verb);
				}				
			}
			definitions.appendChild(be);
			// The entry is recorded even when the namespace is null. A later binding under an
			// equal name replaces the earlier entry.
			bindingNamespaces.put(bindingName, bindingTypeNamespace);
			
			List<WSDLBindingOperation> operations = binding.getOperations();
			for(WSDLBindingOperation op: operations) {
				Element oe = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"operation");				
				be.appendChild(oe);
				Element se = null;
				WSDLNamespaceAndName name = op.getName();
				oe.setAttribute("name", name.formatWithoutPrefix());
				
				// An extension operation element is added only for SOAP, with soapAction and any
				// non-document style, or for HTTP, with location. A binding with no recognised
				// extension gets none.
				if(StringUtils.isEqual(bindingTypeNamespace, HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP) || StringUtils.isEqual(bindingTypeNamespace, HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP12)) {
					se = doc.createElementNS(bindingTypeNamespace,"operation");
					oe.appendChild(se);
					String soapAction = op.getSoapAction();
					if(soapAction != null ) {
						se.setAttribute("soapAction",soapAction);
					}
					
					String style = op.getStyle();
					if(style != null && !StringUtils.isEqual(style, "document")) {
						se.setAttribute("style",style);
					}
				}
				if(StringUtils.isEqual(bindingTypeNamespace, HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_HTTP)) {
					se = doc.createElementNS(bindingTypeNamespace,"operation");
					oe.appendChild(se);
					String location = op.getLocation();
					if(location != null) {
						se.setAttribute("location", location);
					}
				}
				
				WSDLBindingOperationIOF input = op.getInput();
				if(input != null) {
					createInputOutputFault(oe, input, "input", bindingTypeNamespace);
				}
				WSDLBindingOperationIOF output = op.getOutput();
				if(output != null) {
					createInputOutputFault(oe, output, "output", bindingTypeNamespace);
				}
				WSDLBindingOperationIOF fault = op.getFault();
				if(fault != null) {
					createInputOutputFault(oe, fault, "fault", bindingTypeNamespace);
				}
			}
		}
	}

	private void createInputOutputFault(Element oe, WSDLBindingOperationIOF input, String iofName, String bindingTypeNamespace) {
		// A SOAP 1.2 binding gets SOAP 1.2 body and header elements; any other gets SOAP 1.1 ones.
		String soapNamespace = StringUtils.isEqual(bindingTypeNamespace, HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP12) ? HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP12 : HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP;
		// The child order is fixed: the WSDL input, output or fault element, then urlEncoded, MIME
		// content, the SOAP body, then headers.
		Element ie = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,iofName);
		oe.appendChild(ie);
		
		// urlEncoded is always in the HTTP namespace and content in the MIME namespace, whatever
		// the binding's own namespace.
		boolean httpUrlEncoded = input.getHttpUrlEncoded();
		if(httpUrlEncoded) {
			Element mc = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_HTTP,"urlEncoded");
			ie.appendChild(mc);
		}
		WSDLBindingOperationMimeContent contentType = input.getContentType();
		if(contentType != null) {
			Element mc = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_MIME,"content");
			ie.appendChild(mc);
			String ct = contentType.getType();
			if(ct != null) {
				mc.setAttribute("type", ct);
			}
			String p = contentType.getPart();
			if(p != null) {
				mc.setAttribute("part", p);
			}
		}
		// The body's use, encodingStyle, namespace and parts are set only when present, then the
		// body is attached.
		WSDLBindingOperationIOF.MessageBody body = input.getBody();
		if(body != null) {
			Element bode = doc.createElementNS(soapNamespace,"body");
			String use = body.getUse();
			if(use != null) {
				bode.setAttribute("use", use);
			}
			addEncodingStyle(bode, body.getEncodingStyle());
			String namespace = body.getNamespace();
			if(namespace != null) {
				bode.setAttribute("namespace", namespace);
			}
			String parts = body.getParts();
			if(parts != null) {
				bode.setAttribute("parts", parts);
			}
			ie.appendChild(bode);
		}
		// The headers list is iterated directly and must be non-null. Each header is written in
		// the same SOAP namespace as the body.
		List<WSDLBindingOperationIOF.MessageHeader> headers = input.getHeaders();
		for(WSDLBindingOperationIOF.MessageHeader mh: headers) {
			processMessageHeader(ie, mh, soapNamespace);
		}
	}

	/**
	 * A header gets its message name rewritten through the table, its part, use and encodingStyle,
	 * then one headerfault child per entry. The header-fault list must be non-null.
	 */
	private void processMessageHeader(Element ie, WSDLBindingOperationIOF.MessageHeader mh, String soapNamespace) {
		if(mh == null) {
			return;
		}
		Element e = doc.createElementNS(soapNamespace,"header");
		ie.appendChild(e);
		
		String message = mh.getMessage();
		if(message != null) {
			addSchemaAttribute(e, "message", namespaces.replaceCurlyWithPrefix(message));
		}
		addSchemaAttribute(e,"part",mh.getPart());
		addSchemaAttribute(e,"use",mh.getUse());
		addEncodingStyle(e, mh.getEncodingStyle());
		List<WSDLBindingOperationIOF.MessageHeader> headerFault = mh.getHeaderFaults();
		for(WSDLBindingOperationIOF.MessageHeader hf: headerFault) {
			processMessageFault(e,hf,soapNamespace);
		}
	}

	/**
	 * Styles are joined with single spaces, so ["a", "b"] becomes "a b". A null or empty list
	 * writes no attribute.
	 */
	private void addEncodingStyle(Element e, List<String> encodingStyle) {
		if(encodingStyle != null && !encodingStyle.isEmpty()) {
			e.setAttribute("encodingStyle", String.join(" ", encodingStyle));
		}
	}

	/**
	 * A headerfault takes the same attributes as a header but has no children of its own.
	 */
	private void processMessageFault(Element e, WSDLBindingOperationIOF.MessageHeader mh, String soapNamespace) {
		if(mh == null) {
			return;
		}
		Element headerFault = doc.createElementNS(soapNamespace,"headerfault");
		e.appendChild(headerFault);
		
		String message = mh.getMessage();
		if(message != null) {
			addSchemaAttribute(headerFault, "message", namespaces.replaceCurlyWithPrefix(message));
		}
		addSchemaAttribute(headerFault,"part",mh.getPart());
		addSchemaAttribute(headerFault,"use",mh.getUse());
		addEncodingStyle(headerFault, mh.getEncodingStyle());
	}

	/**
	 * Services follow the main-then-used order, after the bindings pass has filled
	 * bindingNamespaces.
	 */
	private void processServices(_WSDLEntity entity) {
		List<WSDLService> services = w.getServices();
		processEachService(services);
		for(WSDL usedWsdl: w.getUsedWsdls()) {
			services = usedWsdl.getServices();
			processEachService(services);
		}
	}

	private void processEachService(List<WSDLService> services) {
		for(WSDLService srv: services) {
			Element se = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"service");
			WSDLNamespaceAndName srvName = srv.getName();
			se.setAttribute("name", srvName.formatWithoutPrefix());
			definitions.appendChild(se);
			List<WSDLPort> ports = srv.getPorts();
			for(WSDLPort port: ports) {
				Element pe = doc.createElementNS(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL,"port");
				WSDLNamespaceAndName name = port.getName();
				pe.setAttribute("name", name.formatWithoutPrefix());
				// The raw binding string is rewritten for the attribute and is also used unchanged
				// to build the lookup key below.
				String bindingName = port.getBindingName();
				pe.setAttribute("binding", namespaces.replaceCurlyWithPrefix(bindingName));
				se.appendChild(pe);
				
				String location =  port.getLocation();
				// The address element takes the namespace recorded for the port's binding. For
				// example, a SOAP 1.2 binding gives a SOAP 1.2 address, while a missing entry, or
				// a binding stored with null, falls back to the HTTP namespace.
				String addressNamespace = bindingNamespaces.get(new WSDLNamespaceAndName(bindingName));
				Element le = doc.createElementNS(addressNamespace != null ? addressNamespace : HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_HTTP,"address");
				le.setAttribute("location",location);
				pe.appendChild(le);
			}
			
		}
	}

	/**
	 * Converts any non-null value with toString, so it serves both strings and booleans. A null
	 * value writes nothing.
	 */
	private void addSchemaAttribute(Element ee, String name, Object value) {
		if(value != null) {
			ee.setAttribute(name, value.toString());
		}
	}
	
}
