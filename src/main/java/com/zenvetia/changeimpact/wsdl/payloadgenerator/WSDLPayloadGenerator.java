/*
 * Builds a sample SOAP envelope as a DOM Document for one operation's input, output or fault
 * message, taking the operation from a parsed WSDL model and filling the body from its XML Schema
 * declarations. The public entry points resolve a binding and operation, then the core
 * generatePayload creates Envelope, Header and Body, adds any fault or RPC wrapper and walks each
 * message part through appendElement. appendElement recurses through complex types, sequences,
 * choices, groups, attributes, simple types and restrictions, drawing text values from
 * RestrictionValueGenerator with the current element path. Calls on one instance share fields for
 * namespace prefixes, nesting counts, the path stack, generated ids and the start time, and
 * initGenerator resets most of them on each call. Prefixes collected on the way are declared as
 * xmlns attributes once the body parts are built.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLBindingSoapBinding;
import com.zenvetia.changeimpact.wsdl.WSDLMessage;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPortType;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperation;
import com.zenvetia.changeimpact.wsdl.WSDLPortTypeOperationIOF;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class WSDLPayloadGenerator {

	/**
	 * Start time of the current generation, reset by initGenerator; circuitBreaker and
	 * circuitBreakerVisitedEnough measure elapsed time against tolerableTime from here.
	 */
	private long started = System.currentTimeMillis();
	/**
	 * Maps namespace URI to the prefix given out by registerNamespace; it grows while elements and
	 * attributes are created and is written out as xmlns declarations after the body parts are
	 * generated.
	 */
	private Map<String, String> registeredNamespaces = new HashMap<String, String>();
	/**
	 * How many times each schema element is open on the current recursion stack: addVisited raises
	 * the count on entry to appendElement and removeVisited lowers it in its finally block.
	 */
	private Map<Object, Integer> visited = new HashMap<Object, Integer>();
	/**
	 * Stack of element names from the payload root down to the element being built; its size is
	 * checked against tolerableDepth, and it is handed to RestrictionValueGenerator for values and
	 * to the random seed of choices.
	 */
	private List<String> path = new ArrayList<String>(); 
	private WSDL wsdl = null;
	/**
	 * Values recorded for attributes named id; passed to the value generator in place of null only
	 * when isIdType says the node is an ID.
	 */
	private Set<String> generatedIds = new HashSet<String>();
	/**
	 * Set while appendAny builds a trial candidate; a nested appendAny then throws, and the
	 * trial's catch counts that candidate as failed and tries the next.
	 */
	private boolean doNotEnterAny = false;
	/**
	 * Set per generation from the binding style; when true, appendElement and part elements
	 * receive xsi:type attributes naming their schema types.
	 */
	private boolean isRPC = false;
	
	/**
	 * With the default 10 000 ms, any element started later than that after the start of
	 * generation aborts it.
	 */
	private long tolerableTime = 10 * 1000; // 10s
	/**
	 * Path sizes above this abort generation; it also sets the nesting limit per element, 25 / 10
	 * = 2 with the default.
	 */
	private int tolerableDepth = 25;
	
	/**
	 * When true, each element created from a schema declaration carries a wsdldiff-element-id
	 * attribute holding that declaration's id.
	 */
	boolean generateElementId = false;

	public WSDLPayloadGenerator(WSDL wsdl) {
		this.wsdl = wsdl;
	}

	public WSDLPayloadGenerator(WSDL wsdl, boolean generateElementId) {
		this.wsdl = wsdl;
		this.generateElementId = generateElementId;
	}

	/**
	 * Looks up the binding and operation by local name only, then delegates to the qualified-name
	 * overload. A null bindingName picks the first SOAP binding; a named binding must also be
	 * SOAP, so a matching HTTP binding is passed over. A missing binding or operation throws. iof
	 * of INPUT or OUTPUT picks that message; any other value is taken as the fault.
	 */
	public Document generateRequestPayload(
			String bindingName, 
			String operationName, 
			String iof
		) throws Exception {
		initGenerator();

		WSDLBinding b = null;
		WSDLBindingOperation bo = null;
		
		List<WSDLBinding> bindings = wsdl.getBindings();
		for(WSDLBinding binding: bindings) {
			WSDLBindingBinding bb = binding.getBinding();
			if(bb instanceof WSDLBindingSoapBinding) {
				if(bindingName == null || (bindingName.equals(binding.getName().getName()))) { 
					b = binding;
					break;
				}
			}
		}
		if(b == null) {
			throw new RuntimeException("Can't find binding " + bindingName);
		}
		
		List<WSDLBindingOperation> operations = b.getOperations();
		for(WSDLBindingOperation op: operations) {
			if(operationName.equals(op.getName().getName())) {
				bo = op;
				break;
			}
		}
		if(bo == null) {
			throw new RuntimeException("Can't find binding operation " + operationName);
		}
		
		return generatePayload(b.getName(), bo.getName(), iof);
	}

	/**
	 * Resolves the binding by its full namespace and name. With a null name the first SOAP binding
	 * wins; with a name, an exact match is taken whatever its binding type, and the next overload
	 * then rejects non-SOAP ones. When nothing matches, b stays null and the overload below throws
	 * "Null binding".
	 */
	public Document generatePayload(
			WSDLNamespaceAndName bindingName, 
			WSDLNamespaceAndName operationName, 
			String iof
		) throws Exception {
		initGenerator();

		WSDLBinding b = null;
		
		List<WSDLBinding> bindings = wsdl.getBindings();
		for(WSDLBinding binding: bindings) {
			if(bindingName == null) {
				WSDLBindingBinding bb = binding.getBinding();
				if(bb instanceof WSDLBindingSoapBinding) {
					b = binding;
					break;
				}
				continue;
			}
			if(bindingName.equals(binding.getName())) {
				b = binding;
				break;
			}
		}
		
		return generatePayload(b, operationName, iof);
	}
	
	/** 
	 * Supports only SOAP bindings currently 
	 */
	public Document generatePayload(
			WSDLBinding b, 
			WSDLNamespaceAndName operationName, 
			String iof
		) throws Exception {

		// Checked before initGenerator so a missing binding fails without touching generator
		// state.
		if(b == null) {
			throw new RuntimeException("Null binding");
		}
		
		// Resets start time, prefixes, visit counts and generated ids, so each call starts with a
		// fresh time budget and with no xmlns declarations carried over from a previous payload.
		initGenerator();

		WSDLBindingBinding bb = b.getBinding();
		if(!(bb instanceof WSDLBindingSoapBinding)) {
			throw new RuntimeException("Generating payload for HTTP binding is not supported yet");
		}
		WSDLBindingSoapBinding bindingTypeSoap = (WSDLBindingSoapBinding) bb;
		String bindingStyle = bindingTypeSoap.getStyle();
		
		// The operation is resolved on the binding first, since the binding supplies the body part
		// selection and headers, and on the port type below, which supplies the message and
		// parameter order.
		WSDLBindingOperation bo = b.findOperation(operationName);
		if (bo == null) {
			throw new RuntimeException("Can't find binding operation " + operationName);
		}
		WSDLBindingOperationIOF boiof = null;
		// Any iof other than INPUT or OUTPUT selects the fault, so "FAULT" and unknown strings
		// behave alike here, though only the exact "FAULT" later builds the Fault structure.
		if ("INPUT".equals(iof))
			boiof = bo.getInput();
		else if ("OUTPUT".equals(iof))
			boiof = bo.getOutput();
		else boiof = bo.getFault();
		// A binding operation without the requested direction, for example a one-way operation
		// asked for OUTPUT, yields null instead of an exception.
		if(boiof == null) {
			return null;
		}

		WSDLNamespaceAndName type = b.getPortType();
		WSDLPortType portType = wsdl.findPortType(type);
		if (portType == null) {
			throw new RuntimeException("Can't find port " + type);
		}
		WSDLPortTypeOperation portOperation = portType.findOperation(operationName);
		if (portOperation == null) {
			throw new RuntimeException("Can't find port operation " + operationName);
		}
		WSDLPortTypeOperationIOF ptiof = null;
		if ("INPUT".equals(iof))
			ptiof = portOperation.getInput();
		else if ("OUTPUT".equals(iof))
			ptiof = portOperation.getOutput();
		else ptiof = portOperation.getFault();
		// Unlike the binding side, a missing port type direction is an error, since the message to
		// generate comes from here.
		if(ptiof == null) {
			throw new RuntimeException("Can't find port operation IOF " + operationName + " " + iof);
		}

		WSDLNamespaceAndName messageName = ptiof.getMessage();
		WSDLMessage message = wsdl.findMessage(messageName);
		if (message == null) {
			throw new RuntimeException("Can't find message " + messageName);
		}

		// create the xml document
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// The document starts empty; every node below is created with explicit namespaces so the
		// output does not depend on parser settings.
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		Element header = null;

		// bodyEl receives the fault or RPC wrapper; header receives header parts at the end, after
		// the body is complete.
		Element bodyEl = null;
		String soapVersion = bindingTypeSoap.getSoapVersion();
		// A binding without a SOAP version is treated as SOAP 1.1; only "1.1" and "1.2" are
		// accepted, anything else throws.
		if (soapVersion == null || "1.1".equals(soapVersion)) {
			// soap1.1
			Element envEl = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
			envEl.setPrefix("SOAP11");
			doc.appendChild(envEl);
			header = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
			header.setPrefix("SOAP11");
			envEl.appendChild(header);
			bodyEl = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
			bodyEl.setPrefix("SOAP11");
			envEl.appendChild(bodyEl);

		} else if ("1.2".equals(soapVersion)) {
			// soap1.2
			Element envEl = doc.createElementNS("http://www.w3.org/2003/05/soap-envelope", "Envelope");
			envEl.setPrefix("SOAP12");
			doc.appendChild(envEl);

			header = doc.createElementNS("http://www.w3.org/2003/05/soap-envelope", "Header");
			header.setPrefix("SOAP12");
			envEl.appendChild(header);

			bodyEl = doc.createElementNS("http://www.w3.org/2003/05/soap-envelope", "Body");
			bodyEl.setPrefix("SOAP12");
			envEl.appendChild(bodyEl);

		} else {
			throw new RuntimeException("Unknown SOAP Version: " + soapVersion);
		}
		
		// Parts go into the Body, or into Fault/detail (Fault/Detail in SOAP 1.2) for faults. For
		// RPC style, a Body's wrapper is replaced below by the operation element.
		Element wrapper = bodyEl;
		// add fault 
		if ("FAULT".equals(iof) && "1.2".equals(soapVersion)) {
			// A SOAP 1.2 Fault holds Code/Value, Reason/Text and Detail, all in the envelope's
			// namespace.
			String env = "http://www.w3.org/2003/05/soap-envelope";
			// Here the prefix is given inside the qualified name, while the envelope elements
			// above set it afterwards with setPrefix; both end up as SOAP12 prefixed names in the
			// same namespace.
			Element faultEl = doc.createElementNS(env, "SOAP12:Fault");
			bodyEl.appendChild(faultEl);
			Element code = doc.createElementNS(env, "SOAP12:Code");
			faultEl.appendChild(code);
			Element value = doc.createElementNS(env, "SOAP12:Value");
			value.setTextContent("SOAP12:Receiver");
			code.appendChild(value);
			Element reason = doc.createElementNS(env, "SOAP12:Reason");
			faultEl.appendChild(reason);
			Element text = doc.createElementNS(env, "SOAP12:Text");
			text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
			text.setTextContent("Generated exception");
			reason.appendChild(text);
			Element detail = doc.createElementNS(env, "SOAP12:Detail");
			faultEl.appendChild(detail);
			wrapper = detail;
		} else if ("FAULT".equals(iof)) {
			// The SOAP 1.1 fault uses prefix SOAP-ENV in the same envelope namespace as the SOAP11
			// prefixed envelope, and the faultcode text SOAP-ENV:Server refers to that prefix.
			// faultcode, faultstring and detail are created with an empty namespace, as SOAP 1.1
			// expects these children unqualified.
			Element faultEl = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault");
			faultEl.setPrefix("SOAP-ENV");
			bodyEl.appendChild(faultEl);
			
			Element faultcode = doc.createElementNS("", "faultcode");
			faultcode.setTextContent("SOAP-ENV:Server");
			faultEl.appendChild(faultcode);
		
			Element faultstring = doc.createElementNS("", "faultstring");
			faultstring.setTextContent("Generated exception");
			faultEl.appendChild(faultstring);
			
			Element detail = doc.createElementNS("", "detail");
			faultEl.appendChild(detail);
			
			wrapper = detail;
		}
		
		// add message body parts
		WSDLBindingOperationIOF.MessageBody body = boiof.getBody();
		// Asks the message for the parts that apply given the part list of the binding body, so
		// only those become children of the wrapper.
		List<WSDLMessagePart> bodyParts = message.findEffectiveParts(body.getParts());
		
		// reorder
		String[] po = portOperation.getParametersOrder();
		// When the port type operation declares a parameter order, the parts are sorted by it;
		// otherwise they keep the order the message returned.
		if(po != null) {
			WSDLMessagePartOrderComparator cmp = new WSDLMessagePartOrderComparator(po);
			Collections.sort(bodyParts, cmp);
		}
		
		// Any style other than rpc is handled as document style, where parts go straight into the
		// body with no operation wrapper.
		isRPC = StringUtils.isEqual(bindingStyle, "rpc");

		// for rpc add a wrapping element named after the operation ("Response" appended for output);
		// a fault's detail holds its part with no wrapper
		if(isRPC && !"FAULT".equals(iof)) {
			WSDLSchemaElement wse = new WSDLSchemaElement();
			wse.setNamespace(operationName.getNamespace());
			wse.setName(operationName.getName() + ("OUTPUT".equals(iof) ? "Response" : ""));
			wrapper = appendElement(doc,bodyEl, wse);
		}

		for (WSDLMessagePart part : bodyParts) {
			// A part with a type is emitted as an element named after the part; a part without one
			// refers to a global element declaration.
			if(part.getType() != null) {
				// xsd based
				WSDLSchemaElement wse = new WSDLSchemaElement();
				// An empty namespace keeps the part element unprefixed, since appendElement sets a
				// prefix only for a non-empty namespace.
				wse.setNamespace("");
				wse.setName(part.getName().getName());
				
				WSDLSchemaType partType = wsdl.findType(part.getType());
				Element partElement = appendElement(doc, wrapper, wse);
				// In RPC style the part element states its type explicitly, for example
				// xsi:type="xs:int" when the part type is in the XML Schema namespace, whose
				// prefix is fixed to xs.
				if(isRPC) {
					Attr typeAtt = doc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
					String prefix = registerNamespace("http://www.w3.org/2001/XMLSchema-instance");
					typeAtt.setPrefix(prefix);

					String typePrefix = registerNamespace(partType.getNamespace());
					typeAtt.setTextContent(typePrefix + ":" + partType.getName());
					partElement.setAttributeNodeNS(typeAtt);
				}
				// Any part type that is not simple is cast to a complex type and generated with
				// abstract types replaced by a concrete child type.
				if(partType instanceof WSDLSchemaSimpleType) {
					WSDLSchemaSimpleType wsst = (WSDLSchemaSimpleType) partType;
					appendSimpleType(doc, partElement, wsst);
				} else {
					WSDLSchemaComplexType wsct = (WSDLSchemaComplexType) partType;
					appendComplexType(doc, partElement, wsct, true);
				}
				
			} else {
				WSDLNamespaceAndName el = part.getElement();
				// Resolves the global element by name; when it cannot be resolved, appendElement
				// leaves a comment and returns null.
				Element topElement = appendElement(doc,wrapper, el);
				
				// add namespaces discovered while generating the payload -- to assure the payload is correct
				// (an unresolved element left only a comment and has none to take them)
				if(topElement != null) {
					// The map accumulates across parts, so each top element declares every prefix
					// registered so far, including those from earlier parts.
					for(String ns: registeredNamespaces.keySet()) {
						String prefix = registeredNamespaces.get(ns);
						topElement.setAttribute("xmlns:" + prefix, ns);
					}
				}
			}
		}

		// In RPC style the declarations go once onto the wrapper, which is the operation element,
		// or detail for a fault; registeredNamespaces holds every prefix the parts used by then.
		if(isRPC) {
			// add namespaces
			for(String ns: registeredNamespaces.keySet()) {
				String prefix =  registeredNamespaces.get(ns);
				wrapper.setAttribute("xmlns:" +  prefix, ns);
			}
		}

		// add message headers - if any are declared
		List<WSDLBindingOperationIOF.MessageHeader> headers = boiof.getHeaders();
		// Headers are generated after the body and its namespace declarations, so prefixes first
		// registered while building headers are not in those declarations.
		for (WSDLBindingOperationIOF.MessageHeader hdr : headers) {
			WSDLMessage specificMessage = message;
			String specificMessageName = hdr.getMessage();
			// A header may name its own message; without one the header parts come from the body's
			// message.
			if(specificMessageName != null ) {
				specificMessage = wsdl.findMessage(new WSDLNamespaceAndName(specificMessageName));
				if (specificMessage == null) {
					throw new RuntimeException("Can't find message " + specificMessageName);
				}
			}
			List<WSDLMessagePart> hdrParts = specificMessage.findEffectiveParts(hdr.getPart());
			for (WSDLMessagePart part : hdrParts) {
				// Type-based header parts are not supported: fault() throws and aborts the whole
				// payload.
				if(part.getType() != null) {
					// xsd based that's even worse
					fault();
				} else {
					WSDLNamespaceAndName el = part.getElement();
					appendElement(doc, header, el);
				}
			}
		}

		return doc;
	}

	/**
	 * Always throws; it marks branches the generator does not support.
	 */
	private void fault() {
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Resolves a global element by name and generates it. If it is unknown, a comment saying so
	 * goes into the parent and null is returned; a null name adds nothing at all.
	 */
	private Element appendElement(Document doc, Element parent, WSDLNamespaceAndName el) {
		WSDLSchemaElement definedElement = wsdl.findElement(el);
		if(definedElement != null) {
			return appendElement(doc, parent, definedElement);
		}
		if(el != null) {
			appendComment(parent, "!!! Cannot resolve " + el + ". The payload is incomplete.");
		}
		
		return null;
	}

	/**
	 * Generates one element declaration into parent and returns the last created element, or null
	 * when the element is skipped, prohibited, unresolvable or an xs:schema reference. Following
	 * ref, it creates minOccurs copies, at least one, and for each adds prefix, optional xsi:type
	 * and then content from the default value or from the named, inline complex and inline simple
	 * types. The visited count and the path entry are pushed on entry and popped in finally, so
	 * the stacks stay balanced even when recursion throws.
	 */
	private Element appendElement(Document doc, Element parent, WSDLSchemaElement definedElement) {
		// Checked before anything else, so every nested element enforces the time and depth
		// limits; it throws instead of returning.
		circuitBreaker(doc, parent);
		
		// Occurrence bounds come from the referencing declaration before the ref is followed,
		// because they belong to the local use and not to the global element.
		String minOccurs = definedElement.getMinOccurs();
		String maxOccurs = definedElement.getMaxOccurs();
		String ref = definedElement.getRef();
		
		// Follows a chain of refs until it reaches a declaration without a ref. ref then names the
		// last reference followed, so an unresolved link is reported by its own name.
		while(ref != null) {
			definedElement = wsdl.findElement(new WSDLNamespaceAndName(ref));
			if(definedElement == null || definedElement.getRef() == null) {
				break;
			}
			ref = definedElement.getRef();
		}
		if(definedElement == null) {
			appendComment(parent, "!!! Cannot resolve element reference " + ref + ". The payload is incomplete.");
			return null;
		}
		
		// A reference to the XML Schema element schema yields an empty prefixed xs:schema element
		// instead of descending into the schema for schemas.
		if(StringUtils.isEqual("{http://www.w3.org/2001/XMLSchema}schema", definedElement.getNamespaceAndName())) {
			Element schema = doc.createElementNS("http://www.w3.org/2001/XMLSchema", "schema");
			String xsPrefix = registerNamespace("http://www.w3.org/2001/XMLSchema"); 
			schema.setPrefix(xsPrefix);
			parent.appendChild(schema);
			return schema;
		}
		
		// The count is raised before the check below, so it includes this entry: with visitedMax
		// 2, the first entry sees 1 and continues, and a nested second entry sees 2 and is skipped
		// if optional.
		addVisited(definedElement);
		// A fixed value, a substitution group or a non-empty uniques list aborts generation as not
		// implemented; an empty list passes.
		notImplementedUnlessAbsent(definedElement.getFixedValue());
		notImplementedUnlessAbsent(definedElement.getSubstitutionGroup());
		notImplementedUnlessAbsent(definedElement.getUniques());
		
		// Tracks whether the path was pushed, so the finally block pops only when it was; early
		// returns above and below the push leave the path untouched.
		boolean appendedPathEntry = false;
		try {
			if(circuitBreakerVisitedEnough(definedElement)) {
				// Only optional elements, those with explicit minOccurs 0, are dropped once the
				// nesting limit is hit; required ones keep recursing until the depth check in
				// circuitBreaker throws.
				if(minOccurs != null && Integer.parseInt(minOccurs) == 0 ) {
					appendComment(parent, "[" + minOccurs + "," + maxOccurs + "]");
					appendComment(parent, "Skipping optional element to avoid infinite loop: " + definedElement);
					return null;
				}
			}

			// maxOccurs 0 forbids the element, so nothing is generated for it.
			if("0".equals(maxOccurs)) {
				return null;
			}
			String form = definedElement.getForm();
			boolean unqualified = "unqualified".equals(form);
			// The loop below runs at least once, so minOccurs null, 0 and 1 each give one element,
			// and minOccurs 3 gives three copies with 3, 2, 1 counted down.
			int mo = minOccurs != null ? Integer.parseInt(minOccurs) : 0;
			
			appendPathEntry(definedElement);
			appendedPathEntry = true;
			Element created = null;
			do {
				// A form of unqualified creates the element in no namespace; otherwise it takes
				// the declaration's namespace and gets a prefix below.
				created = doc.createElementNS(unqualified ? null : definedElement.getNamespace(), definedElement.getName());
				if(generateElementId == true){
					Attr id = doc.createAttribute("wsdldiff-element-id");
					id.setValue(definedElement.getId());
					created.setAttributeNode(id);
				}
				parent.appendChild(created);

				// A comment after each copy records its bounds, such as [0,unbounded], unless the
				// element is exactly [1,1].
				if(!("1".equals(minOccurs) && "1".equals(maxOccurs))) {
					appendComment(parent, "[" + minOccurs + "," + maxOccurs + "]");
				}
						
				// The prefix is registered so it ends up in the xmlns declarations; an empty
				// namespace leaves the element unprefixed.
				if(!unqualified) {
					String prefix = registerNamespace(definedElement.getNamespace());
					if(!definedElement.getNamespace().isEmpty())
						created.setPrefix(prefix);
				}
				
				WSDLNamespaceAndName type = definedElement.getType();
				
				// RPC encoding annotates each typed element with xsi:type, registering both the
				// xsi prefix and the type's own namespace prefix.
				if(isRPC && type != null) {
					Attr typeAtt = doc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
					String prefix = registerNamespace("http://www.w3.org/2001/XMLSchema-instance");
					typeAtt.setPrefix(prefix);

					String typePrefix = registerNamespace(type.getNamespace());
					typeAtt.setTextContent(typePrefix + ":" + type.getName());
					created.setAttributeNodeNS(typeAtt);
				}
				String defaultValue = definedElement.getDefaultValue();
				// A default value becomes the whole content; the named type and any inline types
				// are then not used.
				if (defaultValue != null) {
					appendText(doc, created, defaultValue);
				} else {
					if(type != null) {
						// Content typed xs:anyType is filled with the element the model holds for
						// dateTime in the SOAP encoding namespace instead of the type itself.
						if(StringUtils.isEqual("{http://www.w3.org/2001/XMLSchema}anyType", type.toString())) {
							WSDLSchemaElement dateTime = wsdl.findElement(new WSDLNamespaceAndName("http://schemas.xmlsoap.org/soap/encoding/","dateTime"));
							appendElement(doc, created, dateTime);
						} else { 
							appendTypeValue(doc, created, type);
						}
					}

					// Inline complex and simple types are applied after the named type, so an
					// element declaring both adds content from each.
					WSDLSchemaComplexType complexType = definedElement.getComplexType();
					if(complexType != null) {
						appendComplexType(doc, created, complexType, true);
					}
					WSDLSchemaSimpleType simpleType = definedElement.getSimpleType();
					if(simpleType != null) {
						appendSimpleType(doc, created, simpleType);
					}
				}
			} while(--mo > 0);
			
			return created;
		} finally {
			removeVisited(definedElement);
			if(appendedPathEntry) {
				removePathEntry(definedElement);
			}
		}
		
	}

	/**
	 * Aborts the generation when the time budget is spent or the path is deeper than
	 * tolerableDepth, for example 26 entries with the default 25. The message goes to standard
	 * error and into the thrown exception.
	 */
	private void circuitBreaker(Document doc, Element parent) {
		if((System.currentTimeMillis() - started) > tolerableTime) {
			String msg = "Probably an infinite loop: the payload generation took too long (" 
					+ (System.currentTimeMillis() - started) + "ms)";  
			System.err.println(msg);
			throw new RuntimeException(msg);
		}
		
		// analysis of the tree structure 
		if(path.size() > tolerableDepth) {
			String msg = "Probably an infinite loop: the payload generation went too deep (" 
					+ path.size() + " levels)";  
			System.err.println(msg);
			throw new RuntimeException(msg);
		}
	}

	private void removePathEntry(WSDLSchemaElement definedElement) {
		removePathEntry(definedElement.getName());
	}

	/**
	 * Pops the top path entry and checks it is the one expected, so an unbalanced push and pop
	 * shows up as an exception instead of a silently wrong path.
	 */
	private void removePathEntry(String expectedName) {
		String removed = path.remove(path.size() - 1);
		if(!StringUtils.isEqual(expectedName, removed))
			throw new RuntimeException("Remove path element " + removed + " while expected " + expectedName);
	}
	
	private void appendPathEntry(WSDLSchemaElement definedElement) {
		appendPathEntry(definedElement.getName());
	}

	private void appendPathEntry(String name) {
		path.add(name);
	}

	/**
	 * Lowers the nesting count for the element, never below zero.
	 */
	private void removeVisited(WSDLSchemaElement definedElement) {
		Integer cnt = visited.get(definedElement);
		if(cnt != null && cnt > 0) {
			cnt--;
		}
		visited.put(definedElement, cnt);
	}

	/**
	 * Raises the nesting count for the element, starting at 1 on first entry.
	 */
	private void addVisited(WSDLSchemaElement definedElement) {
		Integer cnt = visited.get(definedElement);
		if(cnt != null) {
			cnt++;
		} else {
			cnt = 1;
		}
		visited.put(definedElement, cnt);
		
	}

	/**
	 * Tells appendElement to stop descending into an element that is already open visitedMax
	 * times. Once the time budget is spent it answers true for every element, so optional ones are
	 * skipped before circuitBreaker throws on the next element.
	 */
	private boolean circuitBreakerVisitedEnough(WSDLSchemaElement definedElement) {
		long now = System.currentTimeMillis();
		if(now - started > tolerableTime) {
			return true;
		}
		
		// an element may be nested in itself at most tolerableDepth / 10 times
		int visitedMax = tolerableDepth / 10;
		
		// at least 1 level though
		if(visitedMax == 0) {
			visitedMax = 1;
		}
		
		Integer cnt = visited.get(definedElement);
		if(cnt != null) {
			return cnt >= visitedMax;
		}
		return false;
	}

	/**
	 * Adds an XML comment to parent; used both for occurrence bounds and for notes where the
	 * payload is incomplete.
	 */
	private void appendComment(Element parent, String msg) {
		Comment comment = parent.getOwnerDocument().createComment(msg);
		parent.appendChild(comment);
	}

	/**
	 * Returns the prefix for a namespace, reusing one already given so each namespace keeps a
	 * single prefix within a payload. xml always maps to "xml" and is not stored, so it is never
	 * declared; xsi and xs are fixed; any other namespace gets a prefix derived from its hash.
	 */
	private String registerNamespace(String namespace) {
		String prefix = registeredNamespaces.get(namespace);
		if(prefix != null) {
			return prefix;
		}

		if(StringUtils.isEqual("http://www.w3.org/XML/1998/namespace", namespace)) {
			return "xml";
		}
		if(StringUtils.isEqual("http://www.w3.org/2001/XMLSchema-instance", namespace)) {
			prefix = "xsi";
			registeredNamespaces.put(namespace, prefix);
			return prefix;
		}
		if(StringUtils.isEqual("http://www.w3.org/2001/XMLSchema", namespace)) {
			prefix = "xs";
			registeredNamespaces.put(namespace, prefix);
			return prefix;
		}
		
		prefix = calculatePrefix(namespace);
		registeredNamespaces.put(namespace, prefix);
		
		return prefix;
	}

	/**
	 * Takes a three-character window from the hash string of the namespace, moving the window
	 * right while its first character is a digit so the prefix starts with a letter, as XML names
	 * must. If the hash began with two digits, the window would start at index 2.
	 */
	private String calculatePrefix(String namespace) {
		String prefix = null;
		String hash = HashUtils.md5(namespace);
		
		int n = 0;
		int sz = 3; // three chars prefix
		do { 
			prefix = hash.substring(n, n + sz);
			char c = prefix.charAt(0);
			if(c >= '0' && c <= '9') {
				n++;
			} else {
				break;
			}
		} while(true);

		// On a clash with a prefix already handed out, the window grows by one character from the
		// same start, 3 then 4 and so on, until the prefix is unused.
		while (registeredNamespaces.containsValue(prefix)) {
			sz++; // make the prefix longer
			prefix = hash.substring(n, n + sz);
		}

		return prefix;
	}

	/**
	 * Fills created from a named type. Built-in XML Schema types resolve to simple types, whose
	 * value comes from the generator, or complex ones, generated without abstract replacement.
	 * Other types must be found in the model: a missing one leaves a warning element, complex
	 * types get abstract replacement, simple types go through appendSimpleType, and any other kind
	 * throws.
	 */
	private void appendTypeValue(Document doc, Element created, WSDLNamespaceAndName type) {
		if(WSDL.isXSDType(type)) {
			WSDLSchemaType xt = wsdl.findType(type);
			String val = "";
			if(xt instanceof WSDLSchemaSimpleType) {
				WSDLSchemaSimpleType sst = (WSDLSchemaSimpleType) xt;
				
				// generatedIds goes to the value generator only for ID-like nodes, which isIdType
				// picks by local name or type; other values get null there.
				val = 
						isIdType(created, sst)  
						? RestrictionValueGenerator.getInstance(wsdl, sst).oneValue(path, generatedIds)
						: RestrictionValueGenerator.getInstance(wsdl, sst).oneValue(path, null);
				
				appendText(doc, created, val);
			}
			if(xt instanceof WSDLSchemaComplexType) {
				WSDLSchemaComplexType sct = (WSDLSchemaComplexType) xt;
				appendComplexType(doc, created, sct, false);
			}
		
		} else {
			WSDLSchemaType found = wsdl.findType(type);
			if(found == null) {
				// A missing type leaves a visible warning element in the payload instead of
				// failing the whole generation.
				Element el = doc.createElementNS("https://wsdldiff.zenvetia.com", "__WARNING_TypeNotFound");
				el.setTextContent("Can't find type " + type); 
				created.appendChild(el);
				return;
			}
			
			if(found instanceof WSDLSchemaComplexType) {
				appendComplexType(doc, created, (WSDLSchemaComplexType) found, true);
			} else if(found instanceof WSDLSchemaSimpleType) {
				appendSimpleType(doc, created, (WSDLSchemaSimpleType) found);
			} else {
				throw new RuntimeException("Unknown type: " + found.getClass().getSimpleName());
			}
		}
		
	}

	/**
	 * Writes a value for a simple type into an element or attribute. A restriction is generated
	 * through appendRestriction; without one, built-in XML Schema types take a value straight from
	 * the generator. Union and list content is appended afterwards, so a type with several of
	 * these gets text from each.
	 */
	private void appendSimpleType(Document doc, Node created, WSDLSchemaSimpleType st) {
		WSDLSchemaRestriction restriction = st.getRestriction();
		if(restriction != null) {
			appendRestriction(doc, created, st, restriction);
		} else {
			String value = null;
			if(WSDL.isXSDType(st.getNamespaceAndName())) {
				WSDLSchemaType xt = wsdl.findType(st.getNamespaceAndName());
				if(xt instanceof WSDLSchemaSimpleType) {
					value = 
							isIdType(created, st) 
							? RestrictionValueGenerator.getInstance(wsdl, (WSDLSchemaSimpleType) xt).oneValue(path, generatedIds)							 
							: RestrictionValueGenerator.getInstance(wsdl, (WSDLSchemaSimpleType) xt).oneValue(path, null)
							;					
				}
				appendText(doc, created, value);
			}
		}
		WSDLSchemaUnion union = st.getUnion();
		if(union != null) {
			appendUnion(doc, created, union);
		}
		WSDLSchemaSimpleTypeList list = st.getList();
		if(list != null) {
			appendList(doc, created, list);
		}
	}

	/**
	 * Handles restrictions for simple types, complex content and simple content. Particles and
	 * attributes are appended first, then one text value: generated when st is a simple type,
	 * adjusted for date patterns, and otherwise taken from the built-in base type. The casts
	 * require created to be an Element whenever the restriction carries particles or attributes.
	 */
	private void appendRestriction(Document doc, Node created, WSDLSchemaType st, WSDLSchemaRestriction restriction) {
		String base = restriction.getBase();
		WSDLNamespaceAndName baseType = new WSDLNamespaceAndName(base);
		
		WSDLSchemaAll all = restriction.getAll();
		if(all != null) {
			appendAll(doc, (Element) created, all);
		}
		WSDLSchemaChoice choice = restriction.getChoice();
		if(choice != null) {
			appendChoice(doc, (Element) created, choice);
		}
		WSDLSchemaSequence sequence = restriction.getSequence();
		if(sequence != null) {
			appendSequence(doc, (Element) created, sequence);
		}
		WSDLSchemaGroup group = restriction.getGroup();
		if(group != null) {
			appendGroup(doc, (Element) created, group);
		}
		List<WSDLSchemaAttributeGroup> attributeGroups = restriction.getAttributeGroups();
		if(attributeGroups != null && !attributeGroups.isEmpty()) {
			appendAttributeGroups(doc,(Element) created, attributeGroups);
		}
		List<WSDLSchemaAttribute> attributes = restriction.getAttributes();
		if(attributes != null && !attributes.isEmpty()) {
			appendAttributes(doc,(Element) created, attributes);
		}
		// Only a simple type yields a value here; complex content passes its complex type and
		// simple content passes null, so both rely on the base type fallback below.
		String value = null;
		if(st instanceof WSDLSchemaSimpleType) {
			value = 
					isIdType(created, (WSDLSchemaSimpleType) st)  
					? RestrictionValueGenerator.getInstance(wsdl, (WSDLSchemaSimpleType) st).oneValue(path, generatedIds)
					 : RestrictionValueGenerator.getInstance(wsdl, (WSDLSchemaSimpleType) st).oneValue(path, null)
					;					
		}
		
		// ALERT: a hack -- it should generate per pattern from restriction instead
		String pattern = restriction.getPattern();
		// Applies only to date and dateTime bases with a pattern. The value is split on dashes and
		// T, each numeric piece is brought into range, and the rebuilt string is kept only if it
		// matches the pattern.
		if(pattern != null && value != null) {
			if(base.equals("{http://www.w3.org/2001/XMLSchema}date")
				|| base.equals("{http://www.w3.org/2001/XMLSchema}dateTime")
			) {
				// A year piece "0999" starts with zero, is parsed to 999, raised by 1000 and
				// written back as 1999; years without a leading zero are kept.
				String[] md = value.split("[-T]");
				if(md.length >= 3) {
					String year = md[0];
					if(year.matches("[0-9]+")) {
						if(year.startsWith("0")){
							int m = Integer.parseInt(year);
							if(m < 1000) {
								m += 1000;
							}
							md[0] = String.format("%d", m);
						}
					}
					// Out of range months wrap: a month piece of 13 gives 13 % 12 + 1 = 2, written
					// as 02.
					String month = md[1];
					if(month.matches("[0-9]+")) {
						int m = Integer.parseInt(month);
						if(m < 1 || m > 12) {
							m = m % 12 + 1;
							md[1] = String.format("%02d", m);
						}
					}
					String day = md[2];
					if(day.matches("[0-9]+")) {
						int d = Integer.parseInt(day);
						if(d < 1 || d > 31) {
							d = d % 12 + 1;
							md[2] = String.format("%02d", d);
						}
					}
					if(md.length > 3) {
						// The time piece is adjusted only when it has exactly three
						// colon-separated fields. An hour of 25 becomes 25 % 23 = 2, a minute of
						// 61 becomes 61 % 59 = 2, each written with two digits.
						String[] time = md[3].split(":");
						if(time.length == 3) {
							String hh = time[0];
							int d = Integer.parseInt(hh);
							if(d > 23) {
								d =  d % 23;
								time[0] = String.format("%02d", d);
							}
							hh = time[1];
							d = Integer.parseInt(hh);
							if(d > 59) {
								d =  d % 59;
								time[1] = String.format("%02d", d);
							}
							String ss = "";
							String rr = "";
							// Seconds longer than two characters are split into two digits and a
							// remainder; when the remainder does not start with a dot, its first
							// character is replaced by one.
							if(time[2].length() > 2) {
								ss = time[2].substring(0, 2);
								rr = time[2].substring(2);
								
								// soap encoding allows time zones that are not compatible with XSD
								if(!rr.substring(0, 1).equals(".")){
									rr = "." + rr.substring(1);
								}
							} else {
								ss = time[2];
							}
							d = Integer.parseInt(ss);
							if(d > 59) {
								d =  d % 59;
								ss = String.format("%02d", d);
							}
							md[3] = time[0] + ":" + time[1] + ":" + ss + rr; 
						}
					}
					String rebuilt = md[0] + "-" + md[1] + "-" + md[2]
							+ (md.length > 3 ? "T" + md[3] : "");
					
					// If the repaired string still does not match the pattern, the generated value
					// is kept unchanged.
					if(rebuilt.matches(pattern)) {
						value = rebuilt;
					}
				}
			}
		}
		
		// When no value was produced, a built-in base such as xs:string supplies one.
		if(value == null && WSDL.isXSDType(baseType)) {
			WSDLSchemaType xt = wsdl.findType(baseType);
			if(xt instanceof WSDLSchemaSimpleType) {
				value = RestrictionValueGenerator.getInstance(wsdl, (WSDLSchemaSimpleType) xt).oneValue(path, null);
			}
		}
		
		if(value != null) {
			appendText(doc, created, value);
		}
		
	}

	/**
	 * A node counts as an ID when its local name is "id" or its simple type is xs:ID.
	 */
	private boolean isIdType(Node node, WSDLSchemaSimpleType sst) {
		// Hack: if the name is "id", it must be the ID field because the XSD defines type String
		return "id".equals(node.getLocalName()) || "{http://www.w3.org/2001/XMLSchema}ID".equals(sst.getNamespaceAndName().toString());
	}

	/**
	 * Elements get a new text node appended after existing content; other nodes, such as
	 * attributes, have their value replaced.
	 */
	public void appendText(Document doc, Node created, String s) {
		if(created instanceof Element) {
			Text t = doc.createTextNode(s);
			created.appendChild(t);
		} else {
			created.setNodeValue(s);
		}
	}

	/**
	 * Generates attributes and content for a complex type into created. With
	 * replaceAbstractTypeWithChildren set, an abstract type is replaced by one of its child types,
	 * marked with xsi:type. Otherwise its parts are appended in a fixed order: all, mixed text,
	 * any attribute, attribute groups, group, choice, attributes, complex content, sequence,
	 * simple content; child elements follow that order and not the schema's.
	 */
	private void appendComplexType(Document doc, Element created, 
			WSDLSchemaComplexType complexType, 
			boolean replaceAbstractTypeWithChildren
		) {
		
		boolean isAbstract = complexType.isAbstract();
		if(isAbstract && replaceAbstractTypeWithChildren) {
			List<WSDLSchemaComplexType> children = wsdl.findChildTypes(complexType);
			if(!children.isEmpty()) {
				// Keeps the first child type unless a later one shares the abstract type's
				// namespace. With an abstract {A}Shape and children {B}Circle then {A}Square,
				// Square wins and the element gets xsi:type="xsitype:Square".
				WSDLSchemaComplexType best = null;
				for(WSDLSchemaComplexType t: children) {
					if(best == null) {
						best = t;
					} else {
						if(!StringUtils.isEqual(best.getNamespace(), complexType.getNamespace()) && 
								StringUtils.isEqual(t.getNamespace(), complexType.getNamespace())) {
							best = t;
						}
					}
				}
				if(best != null) {
					// The fixed prefix xsitype is declared directly on the element instead of
					// through registerNamespace, so it is not in registeredNamespaces.
					String pfx = "xsitype";
					created.setAttribute("xmlns:" + pfx, best.getNamespace());
					created.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", pfx + ":" + best.getName());
					appendComplexType(doc, created, best, true);
					wsdl.findType(best.getNamespaceAndName());
					return;
				}
			}
		}
		
		WSDLSchemaAll all = complexType.getAll();
		if(all != null) {
			appendAll(doc, created, all);
		}
		
		// Mixed content gets fixed leading text placed before any child elements.
		boolean isMixed = complexType.isMixed();
		if(isMixed) {
			appendText(doc, created, "Here's some leading text.");
		}
		
		WSDLAnyAttribute anyAttribute = complexType.getAnyAttribute();
		if(anyAttribute != null) {
			appendAnyAttribute(doc, created, anyAttribute);
		}

		List<WSDLSchemaAttributeGroup> ags = complexType.getAttributeGroups();
		if(ags != null && !ags.isEmpty()) {
			appendAttributeGroups(doc, created, ags);
		}
		// A block setting aborts generation as not implemented, while final is only recorded as a
		// comment.
		String block = complexType.getBlock();
		if(block != null) {
			notImplementedUnlessAbsent(block);
		}
		String isFinal = complexType.getFinal();
		if(isFinal != null) {
			appendComment(created, "final: " + isFinal);
		}
		WSDLSchemaGroup gr = complexType.getGroup();
		if(gr != null) {
			appendGroup(doc, created, gr);
		}
		WSDLSchemaChoice choice = complexType.getChoice();
		if(choice != null) {
			appendChoice(doc, created, choice);
		}
		List<WSDLSchemaAttribute> attributes = complexType.getAttributes();
		if(attributes != null && attributes.size() > 0) {
			appendAttributes(doc, created, attributes);
		}
		WSDLSchemaComplexContent cc = complexType.getComplexContent();
		if(cc != null) {
			appendComplexContent(doc, created, cc, complexType);
		}
		WSDLSchemaSequence sequence = complexType.getSequence();
		if(sequence != null) {
			appendSequence(doc, created, sequence);
		}
		WSDLSchemaSimpleContent simpleContent = complexType.getSimpleContent();
		if(simpleContent != null) {
			appendSimpleContent(doc, created, simpleContent);
		}
		
	}

	/**
	 * Complex content supports restriction and extension; a mixed flag aborts generation. A
	 * restriction passes the owning complex type, so appendRestriction produces no generated value
	 * for it. For an extension, the base type's content is generated first without abstract
	 * replacement and the extension's own particles and attributes after it, so inherited elements
	 * precede added ones.
	 */
	private void appendComplexContent(Document doc, Element created, 
			WSDLSchemaComplexContent cc, 
			WSDLSchemaComplexType parentComplexType
		) {
		
		boolean mixed = cc.isMixed();
		if(mixed) {
			notImplementedUnlessAbsent(mixed);
		}
		WSDLSchemaRestriction restriction = cc.getRestriction();
		if(restriction != null) {
			appendRestriction(doc, created, parentComplexType, restriction);
		}
		
		WSDLSchemaExtension extension = cc.getExtension();
		if(extension != null) {
			String base = extension.getBase();
			WSDLSchemaType baseType = wsdl.findType(base);
			if(baseType instanceof WSDLSchemaComplexType) {
				appendComplexType(doc, created, (WSDLSchemaComplexType)baseType, false);				
			} else if(baseType instanceof WSDLSchemaSimpleType) {
				appendSimpleType(doc, created, (WSDLSchemaSimpleType) baseType); 
			}
			
			WSDLSchemaAll all = extension.getAll();
			if(all != null) {
				appendAll(doc, created, all);
			}
			List<WSDLSchemaAttributeGroup> attributeGroups = extension.getAttributeGroups();
			if(attributeGroups != null && ! attributeGroups.isEmpty()) {
				appendAttributeGroups(doc, created, attributeGroups);
			}
			List<WSDLSchemaAttribute> eas = extension.getAttributes(); 
			if(eas != null && eas.size() > 0) {
				appendAttributes(doc, created, eas);
			}
			WSDLSchemaChoice choice = extension.getChoice();
			if(choice != null) {
				appendChoice(doc, created, choice);
			}
			WSDLSchemaGroup group = extension.getGroup();
			if(group != null) {
				appendGroup(doc, created, group);
			}
			WSDLSchemaSequence sequence = extension.getSequence();
			if(sequence != null) {
				appendSequence(doc, created, sequence);
			}
		}
		
	}

	/**
	 * Each group is resolved through its ref chain to a definition, then its attributes, any
	 * attribute and nested groups are added, recursing into nested groups.
	 */
	private void appendAttributeGroups(Document doc, Element created, List<WSDLSchemaAttributeGroup> attributeGroups) {
		for(WSDLSchemaAttributeGroup ag: attributeGroups) {
			while(ag.getRef() != null) {
				ag = wsdl.findAttributeGroup(ag.getRef());
			}
			
			List<WSDLSchemaAttribute> attributes = ag.getAttributes();
			if(attributes != null) {
				appendAttributes(doc, created, attributes);
			}
			WSDLAnyAttribute anyAttribute = ag.getAnyAttribute();
			if(anyAttribute != null) {
				appendAnyAttribute(doc, created, anyAttribute);
			}
			List<WSDLSchemaAttributeGroup> nestedGroups = ag.getAttributeGroups();
			if(nestedGroups != null) {
				appendAttributeGroups(doc, created, nestedGroups);
			}
		}
	}

	/**
	 * With processContents skip or lax, any attribute in a placeholder namespace satisfies the
	 * wildcard. In any other case, including a missing value, an attribute actually defined in the
	 * schema is used, or a comment is left when the schema defines none.
	 */
	private void appendAnyAttribute(Document doc, Element created, WSDLAnyAttribute aa) {
		String pc = aa.getProcessContents();
		if("skip".equals(pc) || "lax".equals(pc)) {
			// add a dummy attribute from a dummy NS
			String anyNs = "dummy-attribute-schema";
			String prefix = registerNamespace(anyNs);
			Attr att = doc.createAttributeNS(anyNs, "random");
			att.setNodeValue("any random value");
			att.setPrefix(prefix);
			created.setAttributeNodeNS(att);
		} else {
			// strict - try to add an attribute defined in the schema

			List<WSDLSchemaAttribute> all = wsdl.getAllDefinedAttributes();
			
			if(all.isEmpty()) {
				appendComment(created, "Cannot find any attributes in the schema to satisfy processContent=strict");
			} else {
				// The first defined attribute is used after its ref chain is followed, with the
				// same placeholder value as the lax case.
				WSDLSchemaAttribute wsa = all.get(0); // get one -- doesn't matter which one -- as good as the other  
				while(wsa.getRef() != null) {
					wsa = wsdl.findAttribute(wsa.getRef());
				}
				String prefix = registerNamespace(wsa.getNamespace());
				Attr att = doc.createAttributeNS(wsa.getNamespace(), wsa.getName());
				att.setNodeValue("any random value");
				att.setPrefix(prefix);
				created.setAttributeNodeNS(att);
			}
		}
	}

	private void appendSimpleContent(Document doc, Element created, 
			WSDLSchemaSimpleContent sc
		) {
		
		WSDLSchemaExtension extension = sc.getExtension();
		if(extension != null) {
			WSDLSchemaAll all = extension.getAll();
			if(all != null) {
				appendAll(doc, created, all);
			}
			List<WSDLSchemaAttributeGroup> attributeGroups = extension.getAttributeGroups();
			if(attributeGroups != null) {
				appendAttributeGroups(doc, created, attributeGroups);
			}
			WSDLSchemaChoice choice = extension.getChoice();
			if(choice != null) {
				appendChoice(doc, created, choice);
			}
			WSDLSchemaGroup group = extension.getGroup();
			if(group != null) {
				appendGroup(doc, created, group);
			}
			WSDLSchemaSequence sequence = extension.getSequence();
			if(sequence != null) {
				appendSequence(doc, created, sequence);
			}
			String base = extension.getBase();
			WSDLNamespaceAndName bnn = new WSDLNamespaceAndName(base);
			WSDLSchemaType type = wsdl.findType(bnn);
			if(type instanceof WSDLSchemaSimpleType) {
				WSDLSchemaSimpleType wsst = (WSDLSchemaSimpleType) type;
				appendSimpleType(doc, created, wsst);
			} else {
				WSDLSchemaComplexType wsct = (WSDLSchemaComplexType) type;
				appendComplexType(doc, created, wsct, false);
			}
			List<WSDLSchemaAttribute> attributes = extension.getAttributes();
			if(attributes != null && attributes.size() > 0) {
				appendAttributes(doc, created, attributes);
			}
		}
		
		WSDLSchemaRestriction restriction = sc.getRestriction();
		if(restriction != null) {
			appendRestriction(doc, created, null, restriction);
		}
		
	}

	/**
	 * For each attribute use, resolves refs, drops prohibited ones, and creates a qualified or
	 * unqualified attribute. A SOAP encoding arrayType becomes an arrayType attribute; otherwise
	 * the value comes from an inline simple type, a named type, or the default and fixed values.
	 */
	private void appendAttributes(Document doc, Element created, List<WSDLSchemaAttribute> attributes) {
		for(WSDLSchemaAttribute att: attributes) {
			String val = null;

			// Read before the ref chain is followed, because the arrayType annotation sits on the
			// referencing attribute use.
			String soapEncodingArrayType = att.getSoapEncodingArrayType(); 
			
			while(att.getRef() != null) {
				att = wsdl.findAttribute(att.getRef());
			}
			
			String use = att.getUse();
			// Prohibited attributes are omitted. Any use other than optional, required or null
			// aborts through notImplementedUnlessAbsent.
			if(StringUtils.isEqual("prohibited", use)) {
				// A use other than optional, required or prohibited is passed to
				// notImplementedUnlessAbsent, so only a missing use gets through.
				continue;
			} 
			if(StringUtils.isEqual("optional", use) 
					|| StringUtils.isEqual("required", use)) {
				// fine
			} else {
				notImplementedUnlessAbsent(use);
			}
			String attName = att.getName();
			String attNs = att.getNamespace();

			// Example: "mns2:URI[]" is cut at the bracket to "mns2:URI", the type is looked up,
			// and the attribute becomes pfx:URI[] with pfx registered for the type's namespace. An
			// unknown type adds no attribute; either way the loop moves to the next attribute.
			if(soapEncodingArrayType != null) {
				String sens = "http://schemas.xmlsoap.org/soap/encoding/"; // for attribute arrayType="mns2:URI[]"
				Attr seat = doc.createAttributeNS(sens, "arrayType");
				String sensPrefix = registerNamespace(sens);
				seat.setPrefix(sensPrefix);
				
				int bracket = soapEncodingArrayType.indexOf("[");
				if(bracket >= 0) {
					soapEncodingArrayType = soapEncodingArrayType.substring(0, bracket);
				}
				WSDLSchemaType type = wsdl.findType(soapEncodingArrayType);
				if(type!= null) {
					String pfx = registerNamespace(type.getNamespace());
					seat.setTextContent(pfx + ":" + type.getName() + "[]"); // "[,]" could be added for 2+ dimensions
					created.setAttributeNodeNS(seat);
				}
				continue;
			}
			
			String form = att.getForm();
			// A missing form counts as qualified; only an explicit unqualified form creates an
			// attribute without namespace or prefix.
			boolean qualifyAttribute = !StringUtils.isEqual("unqualified", form);

			Attr attribute = null;
			try {
				if(qualifyAttribute) {
					attribute = created.getOwnerDocument().createAttributeNS(attNs, attName);
					String prefix = registerNamespace(attNs);
					attribute.setPrefix(prefix);
				} else {
					attribute = created.getOwnerDocument().createAttribute(attName);
				}
			} catch(Exception ex) {
				// DOM errors while creating or prefixing the attribute are rethrown unchecked, so
				// generation stops.
				throw new RuntimeException(ex);
			}
			
			WSDLSchemaSimpleType sst = att.getSimpleType();
			if(sst != null) {
				appendSimpleType(doc, attribute, sst);
			}
			
			String type = att.getType();
			if(sst == null && type != null) {
				WSDLNamespaceAndName typeNN = new WSDLNamespaceAndName(type);
				if(StringUtils.isEqual("{http://www.w3.org/2001/XMLSchema}QName", typeNN.toString())) {
					registeredNamespaces.put("http://QName", "pre");				
				}
				WSDLSchemaType st = wsdl.findType(typeNN);
				if(st instanceof WSDLSchemaSimpleType) {
					sst = (WSDLSchemaSimpleType) st;
					appendSimpleType(doc, attribute, sst);
				} else if (st instanceof WSDLSchemaComplexType) {
					WSDLSchemaComplexType sct = (WSDLSchemaComplexType) st;
					
					// the worst part for attributes: generate attribute values for complex types here
					val = RestrictionValueGenerator.getInstance(wsdl, sct).oneValue(path, null);
					// A complex type has no single text form, so the value generator is asked for
					// one value directly from the complex type.
					attribute.setNodeValue(val);
				} else {
					throw new RuntimeException("Unknown or not found attribute type: " + typeNN);
				}
			}
			
			String defaultValue = att.getDefaultValue();
			// A generated value takes precedence over the default, and the default over the fixed
			// value: each applies only while the attribute still has no value.
			if(defaultValue != null && attribute.getNodeValue() == null) {
				attribute.setNodeValue(defaultValue);
			}
			String fixedValue = att.getFixedValue();
			if(fixedValue != null && attribute.getNodeValue() == null) {
				attribute.setNodeValue(fixedValue);
			}
			
			if(StringUtils.isEqual(attName, "id")) {
				addGeneratedId(val);
			}
			
			// Qualified attributes are attached by namespace and local name, unqualified ones by
			// plain name, matching how they were created above.
			if(qualifyAttribute) {
				created.setAttributeNodeNS(attribute);
			} else {
				created.setAttributeNode(attribute);
			}
		}
	}

	private void addGeneratedId(String val) {
		generatedIds.add(val);
	}

	/**
	 * Generates one branch of a choice. Occurrence bounds other than 0, 1 or unbounded abort
	 * generation. The branch is drawn with a Random seeded from the current path, so the pick
	 * depends only on the seed randomSeed derives from that path.
	 */
	private void appendChoice(Document doc, Element created, WSDLSchemaChoice choice) {
		notImplementedUnlessZeroOneOrUnbounded(choice.getMaxOccurs());
		notImplementedUnlessZeroOneOrUnbounded(choice.getMinOccurs());
		
		WSDLSchemaAny any = choice.getAny();
		notImplementedUnlessAbsent(any);
		if(any != null) {
			appendAny(doc, created, any);
		}
		List<WSDLSchemaChoice> choices = choice.getChoices();
		notImplementedUnlessAbsent(choices);
		if(choices != null && !choices.isEmpty()) {
			for(WSDLSchemaChoice c: choices) {
				appendChoice(doc, created, c);
			}
		}
		
		List<WSDLSchemaElement> elements = choice.getElements();
		List<WSDLSchemaSequence> sequences = choice.getSequences();
		List<WSDLSchemaGroup> groups = choice.getGroups();

		int randomSeed = RestrictionValueGenerator.randomSeed(path);
		Random rnd = new Random(randomSeed);
		int total = elements.size() + sequences.size() + groups.size();
		if(total == 0) {
			return;
		}
		// Elements, sequences and groups share one index range. Example: 2 elements, 1 sequence
		// and 1 group give total 4; a draw of 0.6 yields pos 2, the first sequence, and 0.9 yields
		// pos 3, the first group.
		int pos = (int) (rnd.nextDouble() * total);
		
		if(pos < elements.size()) {
			WSDLSchemaElement wse = elements.get(pos);
			appendElement(doc, created, wse);
			
		} else if(pos < elements.size() + sequences.size()) {
			WSDLSchemaSequence seq = sequences.get(pos - elements.size());
			appendSequence(doc, created, seq);
			
		} else {
			WSDLSchemaGroup grp = groups.get(pos - elements.size() - sequences.size()); 
			appendGroup(doc, created, grp);
		}

	}

	/**
	 * Fills a wildcard with something a real schema defines. Each schema outside the XML Schema,
	 * XML and SOAP encoding namespaces that fits the namespace constraint is tried: first its
	 * global elements, then its types, each built into a detached tmp element before being
	 * appended for real. The first success ends the search; if none succeeds and processContents
	 * is skip or lax, a placeholder element is added.
	 */
	private void appendAny(Document doc, Element created, WSDLSchemaAny any) {
		// Trial builds run with this flag set, so a wildcard found inside a candidate makes that
		// candidate fail instead of recursing through further wildcards.
		if(doNotEnterAny) {
			throw new RuntimeException("Entering appendAny is prohiited to avoid infinite loop");
		}
		
		notImplementedUnlessZeroOneOrUnbounded(any.getMaxOccurs());
		notImplementedUnlessZeroOneOrUnbounded(any.getMinOccurs());
		
		String processContents = any.getProcessContent();
		String anyNamespace = any.getNamespace();
		
		boolean isDone = false;
		Set<WSDLSchema> schemas = wsdl.getAvailableSchemas();
		
		for(WSDLSchema schema : schemas) {
			
			if("http://www.w3.org/2001/XMLSchema".equals(schema.getTargetNamespace())) {
				continue;
			}
			if("http://www.w3.org/XML/1998/namespace".equals(schema.getTargetNamespace())) {
				continue;
			}
			if("http://schemas.xmlsoap.org/soap/encoding/".equals(schema.getTargetNamespace())) {
				continue;
			}
		
			
			// avoid ref cycles
			if("##other".equals(anyNamespace) && StringUtils.isEqual(wsdl.getTargetNamespace(), schema.getTargetNamespace())) {
				// With ##other, the WSDL's own target namespace is left out, as the wildcard
				// requires.
				continue;
			}
			
			if("##any".equals(anyNamespace) || schema.getTargetNamespace().equals(anyNamespace)) {
				
				List<WSDLSchemaElement> els = schema.getElements();
				for(WSDLSchemaElement el: els) {
					try {
						// The trial build throws on any unsupported construct; only when it
						// succeeds is the same element generated again into created.
						doNotEnterAny = true;
						Element tmp = doc.createElementNS("TMP", "tmp");
						appendElement(doc, tmp, el);
						appendElement(doc, created, el);
						isDone = true;
						break;
					} catch(Exception e) {
						// cannot resolve by lax - try yet another one
					} finally {
						doNotEnterAny = false;
					}
				} // end elements loop
			
				if(isDone) {
					// On the first hit - that's enough for anyone
					break;
				}

				// Reached only when no global element of this schema could be built; a named type
				// is then tried instead.
				List<WSDLSchemaType> types = schema.getTypes();
				for(WSDLSchemaType st: types) {
					// quite hacky...
					try {
						doNotEnterAny = true;
						
						Element tmp = doc.createElementNS("TMP", "tmp");
						if(st instanceof WSDLSchemaSimpleType) {
							appendSimpleType(doc, tmp, (WSDLSchemaSimpleType) st);
						} else {
							appendComplexType(doc, tmp, (WSDLSchemaComplexType) st, true);
						}
						
						// ok, can construct for st 
						// now do it for real, by appending a name element with the right namespace
						String name = st.getName();
						// The type is emitted as an element named after it in created's namespace,
						// with xsi:type naming the type so a reader knows its content model.
						Element child = doc.createElementNS(created.getNamespaceURI(), name);
						String pfx = registerNamespace(st.getNamespace());
						child.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", pfx + ":" + st.getName());
						if(st instanceof WSDLSchemaSimpleType) {
							appendSimpleType(doc, child, (WSDLSchemaSimpleType) st);
						} else {
							appendComplexType(doc, child, (WSDLSchemaComplexType) st, true);
						}
						
						created.appendChild(child);
						
						isDone = true;
						break;
					} catch(Exception ex) {
						System.out.println(ex.getMessage());
					} finally {
						doNotEnterAny = false;
					}
					
				}
			}

		}
		
		// A strict wildcard with no buildable candidate is left empty; skip and lax get a
		// placeholder element named dummy, in the wildcard's namespace when it names one.
		if(!isDone && (StringUtils.isEqual(processContents, "skip") 
				|| StringUtils.isEqual(processContents, "lax"))
			) {
			
			WSDLSchemaElement dummy = new WSDLSchemaElement();
			if(!"##other".equals(anyNamespace) && !"##any".equals(anyNamespace)) {
				dummy.setNamespace(anyNamespace);
			} else {
				dummy.setNamespace("dummy");
			}
			dummy.setName("dummy");
			appendElement(doc, created, dummy);
		}
		
	}

	/**
	 * Appends each entry of a sequence in declared order, dispatching on its kind; an entry of any
	 * other kind aborts generation. Only bounds of 0, 1 or unbounded are accepted, and the content
	 * is generated once whatever they say.
	 */
	private void appendSequence(Document doc, Element created, WSDLSchemaSequence sequence) {
		notImplementedUnlessZeroOneOrUnbounded(sequence.getMinOccurs());
		notImplementedUnlessZeroOneOrUnbounded(sequence.getMaxOccurs());
		
		List<Object> entries = sequence.getEntries();
		for(Object entry: entries) {
			if(entry instanceof WSDLSchemaElement) {
				WSDLSchemaElement element = (WSDLSchemaElement) entry;
				appendElement(doc, created, element);
				continue;
			} 
			if(entry instanceof WSDLSchemaChoice) {
				WSDLSchemaChoice nestedChoice = (WSDLSchemaChoice) entry;
				appendChoice(doc, created, nestedChoice);
				continue;
			}
			if(entry instanceof WSDLSchemaSequence) {
				WSDLSchemaSequence nestedSequence = (WSDLSchemaSequence) entry;
				appendSequence(doc, created, nestedSequence);
				continue;
			}
			if(entry instanceof WSDLSchemaGroup) {
				WSDLSchemaGroup nestedGroup = (WSDLSchemaGroup) entry;
				appendGroup(doc, created, nestedGroup);
				continue;
			}
			if(entry instanceof WSDLSchemaAny) {
				WSDLSchemaAny nestedAny = (WSDLSchemaAny) entry;
				appendAny(doc, created, nestedAny);
				continue;
			}
			notImplementedUnlessAbsent(entry);
		}
		
	}

	/**
	 * Collects the member types named in memberTypes, then the inline simple types, and generates
	 * only the first of them. With memberTypes "xs:int xs:string", xs:int is used.
	 */
	private void appendUnion(Document doc, Node created, WSDLSchemaUnion union) {
		List<WSDLSchemaType> allTypes = new ArrayList<WSDLSchemaType>();
		String memberTypes = union.getMemberTypes();
		if(memberTypes != null) {
			String[] mt = memberTypes.split("\\s+");
			for(String m: mt) {
				WSDLSchemaType type = wsdl.findType(m);
				allTypes.add(type);
			}
		}
		
		List<WSDLSchemaSimpleType> nestedTypes = union.getNestedTypes();
		if(nestedTypes != null) {
			for(WSDLSchemaSimpleType st: nestedTypes) {
				allTypes.add(st);
			}
		}
		
		if(allTypes.size() > 0) {
			WSDLSchemaType type = allTypes.get(0);
			if(type instanceof WSDLSchemaSimpleType) {
				WSDLSchemaSimpleType st = (WSDLSchemaSimpleType) type;
				appendSimpleType(doc, created, st);
			} else if(type instanceof WSDLSchemaComplexType){
				WSDLSchemaComplexType ct = (WSDLSchemaComplexType) type;
				appendComplexType(doc, (Element) created, ct, false);
			}
		}
	}

	/**
	 * Generates every element of an all group in reverse declaration order, which the all group
	 * permits since its children may appear in any order.
	 */
	private void appendAll(Document doc, Element created, WSDLSchemaAll all) {
		notImplementedUnlessZeroOneOrUnbounded(all.getMinOccurs());
		notImplementedUnlessZeroOneOrUnbounded(all.getMaxOccurs());
		
		// with "all" rules could be mandatory or optional, ignoring for now
		List<WSDLSchemaElement> elements = all.getElements();	
		for(int i = elements.size() - 1; i >= 0; i--) {
			WSDLSchemaElement el = elements.get(i);
			appendElement(doc, created, el);
		}
	}

	/**
	 * Produces a list value of two items separated by a space. The second item is generated under
	 * an extra path entry, so the value generator sees a different path and can yield a different
	 * value.
	 */
	private void appendList(Document doc, Node created, WSDLSchemaSimpleTypeList list) {
		WSDLSchemaSimpleType st = list.getNestedSimpleType();
		if(st == null) {
			String it = list.getItemType();
			if(it != null) {
				st = (WSDLSchemaSimpleType) wsdl.findType(it);
			}
		}
		appendSimpleType(doc, created, st);
		appendText(doc, created, " ");
		appendPathEntry("second list element");
		appendSimpleType(doc, created, st);
		removePathEntry("second list element");
	}

	/**
	 * Generates a model group after resolving its ref chain to the defining group; its all, choice
	 * and sequence are appended in that order.
	 */
	private void appendGroup(Document doc, Element created, WSDLSchemaGroup group) {
		notImplementedUnlessZeroOneOrUnbounded(group.getMinOccurs());
		notImplementedUnlessZeroOneOrUnbounded(group.getMaxOccurs());
		
		// resolve group references
		while(group.getRef() != null) {
			group = wsdl.findGroup(group.getRef());
		}
		
		WSDLSchemaAll all = group.getAll();
		if(all != null) {
			appendAll(doc, created, all);
		}
		WSDLSchemaChoice choice = group.getChoice();
		if(choice != null) {
			appendChoice(doc, created, choice);
		}
		WSDLSchemaSequence sequence = group.getSequence();
		if(sequence != null) {
			appendSequence(doc, created, sequence);
		}
		
		
	}

	
	public static void notImplementedUnlessAbsent(Object o) {
		notImplementedUnlessAbsent(o, null);
	}

	/**
	 * Throws a not implemented exception for any non-null value except an empty List; msg is
	 * appended to the exception text when given.
	 */
	public static void notImplementedUnlessAbsent(Object o, String msg) {
		if(o != null) {
			if(o instanceof List) {
				List lst = (List) o;
				if(lst.isEmpty()) {
					return;
				}
			}
			throw new RuntimeException("Not implemented: " + o + (msg != null ? " msg: " + msg : ""));
		}
	}

	/**
	 * Accepts null, "0", "1" and "unbounded"; any other string, such as "2", throws, and a
	 * non-String value fails the cast.
	 */
	public static void notImplementedUnlessZeroOneOrUnbounded(Object o) {
		if(o != null) {
			String m = (String) o;
			if("0".equals(m)) {
				return;
			}
			if("1".equals(m)) {
				return;
			}
			if("unbounded".equals(m)) {
				return;
			}
			throw new RuntimeException("Not implemented: " + o);
		}
	}
	
	/**
	 * Resets the start time, prefixes, visit counts and generated ids; path, isRPC and
	 * doNotEnterAny are left as they are.
	 */
	private void initGenerator() {
		started = System.currentTimeMillis();
		registeredNamespaces = new HashMap<String, String>();
		visited = new HashMap<Object, Integer>();
		generatedIds = new HashSet<String>();
		
	}

	/**
	 * Takes effect from the next generation, since elapsed time is measured from started.
	 */
	public void setTolerableTime(long time) {
		this.tolerableTime = time;
		
	}

	/**
	 * Also changes the nesting limit per element, depth / 10 with a minimum of 1, so a depth of 5
	 * allows one level.
	 */
	public void setTolerableDepth(int depth) {
		this.tolerableDepth = depth;
	}

}
