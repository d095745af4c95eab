/*
 * Models one WSDL document and resolves qualified names against its own definitions, its imported
 * WSDLs and the schemas it can see. Parsing code fills the message, port type, binding and service
 * lists and then sets isParsed. From then on those getters return read-only merges of this
 * document's entries with those of each used WSDL. The find methods search availableSchemas and
 * availableWsdls by namespace and name. Most of them add the source of a match to usedSchemas or
 * usedWsdls, and on a miss they report through errorReporter and return null. Equality and hashing
 * use the source hash, or the target namespace when there is none.
 */
package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.errors.ErrorType;
import com.zenvetia.changeimpact.errors.IErrorReporter;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttributeGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaExtension;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Node;

public class WSDL extends _WSDLFileBasedEntity implements Serializable {
	private boolean isParsed = false; // if true then parsed wsdl fields
	private List<WSDLMessage> messages = new ArrayList<>();
	private List<WSDLPortType> portTypes = new ArrayList<>();
	private List<WSDLBinding> bindings = new ArrayList<>();
	private List<WSDLService> services = new ArrayList<>();
	private Set<WSDLSchema> availableSchemas = new HashSet<>();
	private Set<WSDLSchema> usedSchemas = new HashSet<>(); // sub set of availableSchemas
	private Set<WSDL> availableWsdls = new HashSet<>();
	private Set<WSDL> usedWsdls = new HashSet<>(); // sub set of availableWsdls
	private String targetNamespace;
	private String documentation = "";
	/**
	 * Lookup failures go to this reporter; it can be replaced with setErrorReporter.
	 */
	private IErrorReporter errorReporter = new WSDLDefaultErrorReporter();
	
	public WSDL clone(final File newWorkDir, final File oldWorkDir) {
		return this;
	}
	
	public WSDL(final UploadedFile source, final Node parentNode) {
		// If the given node is not an element, such as a document node, its first element child
		// goes to the superclass instead; null stays null.
		super(source, parentNode == null ? null : parentNode.getNodeType() == Node.ELEMENT_NODE ? parentNode : 
					XMLUtils.getFirstElementChild(parentNode));
	}
	
	/**
	 * @return Bindings ordered by import level. Binding declared in this WSDL first.
	 */
	public List<WSDLBinding> getBindings() {
		// Before parsing, the live list is returned so entries can be added to it. After parsing,
		// a read-only copy is returned with this WSDL's bindings first, then the bindings each
		// used WSDL holds directly; their own imports are not followed.
		if (!isParsed) return bindings;
		List<WSDLBinding> ret = new ArrayList<>();
		ret.addAll(bindings);
		usedWsdls.forEach(w -> ret.addAll(w.bindings));
		return Collections.unmodifiableList(ret);
	}

	/**
	 * @return Services orderd by import level.
	 */	public List<WSDLService> getServices() {
		// Same merge rule as getBindings, applied to services.
		if (!isParsed) return services;
		List<WSDLService> ret = new ArrayList<>();
		ret.addAll(services);
		usedWsdls.forEach(w -> ret.addAll(w.services));
		return Collections.unmodifiableList(ret);
	}

	/**
	 * @return Port types ordered by import level.
	 */	public List<WSDLPortType> getPortTypes() {
		// Same merge rule as getBindings, applied to port types.
		if (!isParsed) return portTypes;
		List<WSDLPortType> ret = new ArrayList<>();
		ret.addAll(portTypes);
		usedWsdls.forEach(w -> ret.addAll(w.portTypes));
		return Collections.unmodifiableList(ret);
	}

	/**
	 * @return Messages ordered by import level.
	 */	public List<WSDLMessage> getMessages() {
		// Same merge rule as getBindings, applied to messages; findMessage searches this list.
		if (!isParsed) return messages;
		List<WSDLMessage> ret = new ArrayList<>();
		ret.addAll(messages);
		usedWsdls.forEach(w -> ret.addAll(w.messages));
		return Collections.unmodifiableList(ret);
	}

	/**
	 * Returns the live set, so changes made by callers affect every later schema lookup.
	 */
	public Set<WSDLSchema> getAvailableSchemas() {
		return availableSchemas;
	}

	/**
	 * Filled as a side effect of successful element, group, type, attribute and attribute-group
	 * lookups.
	 */
	public Set<WSDLSchema> getUsedSchemas() {
		return usedSchemas;
	}

	public Set<WSDL> getAvailableWsdls() {
		return availableWsdls;
	}

	public Set<WSDL> getUsedWsdls() {
		return usedWsdls;
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(final String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(final String documentation) {
		this.documentation = documentation;
	}

	public IErrorReporter getErrorReporter() {
		return errorReporter;
	}

	public void setErrorReporter(final IErrorReporter errorReporter) {
		this.errorReporter = errorReporter;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Lists this WSDL's own messages, port types and bindings, plus the schemas recorded as
		// used so far.
		sb.append("WSDL name=").append(getName());
		sb.append(" " + getSourceHash() + "\n"); 
		
		sb.append("  Target namespace=").append(getTargetNamespace()).append("\n");
		
		for(WSDLSchema schema : usedSchemas) {
			UploadedFile src = schema.getSource();
			sb.append("  Schema tns=").append(schema.getTargetNamespace()).append(" source=").append(src != null ? src.getFileNameForUser() : "-").append("\n"); 
			List<WSDLSchemaElement> elements = schema.getElements();
			for(WSDLSchemaElement el : elements) {
				sb.append("    Element name=").append(el.getName()).append("\n"); 
			}
			List<WSDLSchemaType> types = schema.getTypes();
			for(WSDLSchemaType ty : types) {
				sb.append("    Type name=").append(ty.getName()).append("\n"); 
			}
		}
		
		for(WSDLMessage msg : messages) {
			sb.append("  Message name=").append(msg.getName()).append("\n"); 
			List<WSDLMessagePart> parts = msg.getParts();
			for(WSDLMessagePart part : parts) {
				sb.append("    Part name=").append(part.getName()).append("\n"); 
				sb.append("      Element=").append(part.getElement()).append("\n"); 
			}
		}
		
		for(WSDLPortType pt : portTypes) {
			sb.append("  Port Type name=").append(pt.getName()).append("\n"); 
			List<WSDLPortTypeOperation> ops = pt.getOperations();
			for(WSDLPortTypeOperation op : ops) {
				sb.append("    Operation name=").append(op.getName()).append("\n"); 
				for(Map.Entry<String, String> me : op.getNamespaces().getAllWithoutParent().entrySet()) {
					sb.append("      Namespace ").append(me.getKey()).append("=").append(me.getValue()).append("\n"); 
				}
				// Only the input side of each operation is printed.
				WSDLPortTypeOperationIOF iof = op.getInput();
				sb.append("      ");
				sb.append("input"); 
				sb.append(" message=").append(iof.getMessage()); 
				sb.append(" action=").append(iof.getAction()); 
				sb.append(" name=").append(iof.getName()); 
				sb.append("\n"); 
			}
		}
		for(WSDLBinding bnd : bindings) {
			sb.append("  Binding name=").append(bnd.getName()).append(" type=").append(bnd.getPortType()).append("\n"); 
			sb.append("    SOAP Binding=").append(bnd.getBinding().toString()).append("\n"); 
			List<WSDLBindingOperation> ops = bnd.getOperations();
			for(WSDLBindingOperation op : ops) {
				sb.append("    Operation name=").append(op.getName()).append(" soapAction=").append(op.getSoapAction()).append("\n"); 
			}
		}
		
		return sb.toString();
	}

	public static final String HTTP_WWW_W3_ORG_2001_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema"; 
	public static final String SOAP_ENCODING_SCHEMA = "http://schemas.xmlsoap.org/soap/encoding/"; 
	public static final String HTTP_WWW_W3_ORG_XML_1998 = "http://www.w3.org/XML/1998/namespace"; 
	/**
	 * Static fallback types shared by all instances; findType checks them only after no schema
	 * matched.
	 */
	private static List<WSDLSchemaType> xsdTypes = new ArrayList<>();
	/**
	 * Keyed by qualified message name. Only hits are stored, and entries remain for the life of
	 * this instance.
	 */
	private Map<WSDLNamespaceAndName, WSDLMessage> messagesCache = new HashMap<>();
	
	static {
		xsdTypes.add(new WSDLSchemaSimpleType(HTTP_WWW_W3_ORG_2001_XML_SCHEMA, "anySimpleType"));  
		xsdTypes.add(new WSDLSchemaSimpleType(HTTP_WWW_W3_ORG_2001_XML_SCHEMA, "schema"));  
	}
	
	/**
	 * Checks the cache first, then getMessages (which includes used WSDLs once parsed), then every
	 * available WSDL. A hit found in an available WSDL is cached but does not mark that WSDL as
	 * used.
	 */
	public WSDLMessage findMessage(WSDLNamespaceAndName message) {
		if (message != null) {
			WSDLMessage cached = messagesCache.get(message);
			if (cached != null) {
				return cached;
			}
			List<WSDLMessage> msgs = getMessages();
			for (WSDLMessage msg : msgs) {
				if (Utils.isEqual(msg.getName(), message)) {
					messagesCache.put(message, msg);
					return msg;
				}
			}
			for (WSDL w : availableWsdls) {
				msgs = w.getMessages();
				for (WSDLMessage msg : msgs) {
					if (Utils.isEqual(msg.getName(), message)) {
						messagesCache.put(message, msg);
						return msg;
					}
				}
			}
		}
		// Misses are not cached, so each failed lookup of the same name reports again; a null
		// argument is reported with a null detail.
		errorReporter.report(ErrorType.CANNOT_RESOLVE_MESSAGE, message != null ? message.toString() : null);
		return null;
	}


	/**
	 * A schema is searched only if its target namespace equals the name's namespace, where two
	 * nulls also match; the first element with an equal local name wins.
	 */
	public WSDLSchemaElement findElement(final WSDLNamespaceAndName elementName) {
		if (elementName == null) {
			return null;
		}
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, elementName.getNamespace())) {
				continue;
			}
			List<WSDLSchemaElement> elements = schema.getElements();
			for (WSDLSchemaElement el : elements) {
				if (Utils.isEqual(elementName.getName(), el.getName())) {
					usedSchemas.add(schema);
					return el;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_ELEMENT, elementName.toString());
		return null;
	}

	/**
	 * Follows the same namespace-then-name search as findElement, over schema groups.
	 */
	public WSDLSchemaGroup findGroup(final WSDLNamespaceAndName groupName) {
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, groupName.getNamespace())) {
				continue;
			}
			List<WSDLSchemaGroup> groups = schema.getGroups();
			for (WSDLSchemaGroup el : groups) {
				if (Utils.isEqual(groupName.getName(), el.getName())) {
					usedSchemas.add(schema);
					return el;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_GROUP, groupName.toString());
		return null;
	}

	/**
	 * The ref string is turned into a qualified name by WSDLNamespaceAndName's String constructor.
	 */
	public WSDLSchemaGroup findGroup(String ref) {
		return  findGroup(new WSDLNamespaceAndName(ref));
	}

	public WSDLSchemaType findType(final String typeName) {
		if (typeName == null) {
			return null;
		}
		return findType(new WSDLNamespaceAndName(typeName));
	}

	/**
	 * Schemas are searched first, then the built-in XSD entries. A built-in match does not change
	 * usedSchemas.
	 */
	public WSDLSchemaType findType(final WSDLNamespaceAndName typeName) {
		if (typeName == null) {
			return null;
		}
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, typeName.getNamespace())) {
				continue;
			}
			List<WSDLSchemaType> types = schema.getTypes();
			for (WSDLSchemaType type : types) {
				if (Utils.isEqual(type.getName(), typeName.getName())) {
					usedSchemas.add(schema);
					return type;
				}
			}
		}
		for (WSDLSchemaType xsdType : xsdTypes) {
			if (Utils.isEqual(xsdType.getNamespace(), typeName.getNamespace()) && Utils.isEqual(xsdType.getName(), typeName.getName())) {
				return xsdType;
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_TYPE, typeName.toString());
		return null;
	}

	/**
	 * Collects the complex types in the parent's namespace whose complexContent extension base
	 * string equals the parent's qualified name as a string. Any complex type with an extension
	 * marks its schema as used, matched or not, and an empty list is returned without a report
	 * when none match.
	 */
	public List<WSDLSchemaComplexType> findChildTypes(final WSDLSchemaComplexType parent) {
		List<WSDLSchemaComplexType> ret = new ArrayList<>();
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, parent.getNamespace())) {
				continue;
			}
			List<WSDLSchemaType> types = schema.getTypes();
			for (WSDLSchemaType type : types) {
				if (type instanceof WSDLSchemaComplexType) {
					WSDLSchemaComplexType ct = (WSDLSchemaComplexType)type;
					WSDLSchemaComplexContent cc = ct.getComplexContent();
					if (cc == null) {
						continue;
					}
					WSDLSchemaExtension ext = cc.getExtension();
					if (ext == null) {
						continue;
					}
					String base = ext.getBase();
					if (StringUtils.isEqual(base, parent.getNamespaceAndName().toString())) {
						ret.add(ct);
					}
					usedSchemas.add(schema);
				}
			}
		}
		return ret;
	}

	/**
	 * Only the namespace is checked, so any local name in the XML Schema namespace counts.
	 */
	public static boolean isXSDType(final WSDLNamespaceAndName type) {
		if (WSDL.HTTP_WWW_W3_ORG_2001_XML_SCHEMA.equals(type.getNamespace())) {
			return true;
		}  
		return false;
	}

	/**
	 * Follows the same namespace-then-name search as findElement, over top-level schema
	 * attributes.
	 */
	public WSDLSchemaAttribute findAttribute(String ref) {
		WSDLNamespaceAndName typeName = new WSDLNamespaceAndName(ref);
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, typeName.getNamespace())) {
				continue;
			}
			List<WSDLSchemaAttribute> attrs = schema.getAttributes();
			for (WSDLSchemaAttribute attr : attrs) {
				if (Utils.isEqual(attr.getName(), typeName.getName())) {
					usedSchemas.add(schema);
					return attr;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_ATTRIBUTE, ref); 
		return null;
	}

	/**
	 * Covers only schemas already marked as used, so the result depends on which lookups ran
	 * before; attributes from different schemas are all kept.
	 */
	public List<WSDLSchemaAttribute> getAllDefinedAttributes() {
		List<WSDLSchemaAttribute> ret = new ArrayList<>();
		for (WSDLSchema schema: usedSchemas) {
			List<WSDLSchemaAttribute> attrs = schema.getAttributes();
			ret.addAll(attrs);
		}
		return ret;
	}
	
	/**
	 * Follows the same namespace-then-name search as findAttribute, over attribute groups.
	 */
	public WSDLSchemaAttributeGroup findAttributeGroup(final String ref) {
		WSDLNamespaceAndName typeName = new WSDLNamespaceAndName(ref);
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (!Utils.isEqual(tns, typeName.getNamespace())) {
				continue;
			}
			List<WSDLSchemaAttributeGroup> ags = schema.getAttributeGroups();
			for (WSDLSchemaAttributeGroup ag : ags) {
				if (Utils.isEqual(ag.getName(), typeName.getName())) {
					usedSchemas.add(schema);
					return ag;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_ATTRIBUTE_GROUP, ref);
		return null;
	}


	/**
	 * Own bindings are checked first and leave usedWsdls alone. A match in an available WSDL marks
	 * it used, so getBindings includes its bindings afterwards.
	 */
	public WSDLBinding findBinding(final WSDLNamespaceAndName bindingName) {
		for(WSDLBinding b : bindings) {
			if (bindingName.equals(b.getName())) {
				return b;
			}
		} 
		for (WSDL w : availableWsdls) {
			for(WSDLBinding b : w.bindings) {
				if (bindingName.equals(b.getName())) {
					usedWsdls.add(w);
					return b;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_BINDING, bindingName.toString());
		return null;
	}

	
	/**
	 * Follows the same search order and usedWsdls marking as findBinding, over port types.
	 */
	public WSDLPortType findPortType(final WSDLNamespaceAndName portType) {
		if (portType == null) {
			return null;
		}
		for(WSDLPortType pt : portTypes) {
			if (pt.getName().equals(portType)) {
				return pt;
			}
		}
		for (WSDL w : availableWsdls) {
			for(WSDLPortType pt : w.portTypes) {
				if (portType.equals(pt.getName())) {
					usedWsdls.add(w);
					return pt;
				}
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_PORTTYPE, portType.toString());
		return null;
	}

	/**
	 * Resolves the binding's port type, then the operation with the binding operation's name, then
	 * that operation's message for the given direction; null at any step gives null.
	 */
	public WSDLMessage findMessage(final WSDLBinding binding, final WSDLBindingOperation bindingOperation, final String direction) {
		WSDLNamespaceAndName portTypeName = binding.getPortType();
		WSDLPortType portType = findPortType(portTypeName);
		if (portType != null) {
			WSDLMessage msg = findMessageInPortTypeOperation(portType, bindingOperation, direction);
			if (msg != null) return msg;
		}
		return null;
	}
	
	private WSDLMessage findMessageInPortTypeOperation(final WSDLPortType portType, final WSDLBindingOperation bindingOperation, final String direction) {
		WSDLPortTypeOperation portTypeOperation = portType.findOperation(bindingOperation.getName());
		if (portTypeOperation != null) {
			WSDLPortTypeOperationIOF portTypeIOF;
			// "I" selects the input, "O" the output, and any other value, including null, the
			// fault.
			portTypeIOF = "I".equals(direction) ? portTypeOperation.getInput() :
				"O".equals(direction) ? portTypeOperation.getOutput() : portTypeOperation.getFault();
			if (portTypeIOF != null) {
				WSDLNamespaceAndName messageName = portTypeIOF.getMessage();
				if (messageName != null) {
					return findMessage(messageName);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first available schema whose target namespace matches, without marking it as
	 * used.
	 */
	public WSDLSchema findSchema(final WSDLNamespaceAndName typeName) {
		if (typeName == null) {
			return null;
		}
		for(WSDLSchema schema : availableSchemas) {
			String tns = schema.getTargetNamespace();
			if (Utils.isEqual(tns, typeName.getNamespace())) {
				return schema;
			}
		}
		errorReporter.report(ErrorType.CANNOT_RESOLVE_SCHEMA, typeName.toString());
		return null;
	}
	
	/**
	 * Finds WSDLMessage part element for bindingOperation.
	 * @param bindingOperation
	 * @return QName for element.
	 */
	public WSDLNamespaceAndName findBindingOperationElementName(final WSDLBindingOperation bindingOperation) {
		// getPortTypes covers this WSDL and, once parsed, its used WSDLs; available WSDLs are
		// tried next, and a hit there marks that WSDL as used.
		List<WSDLPortType> portTypes = getPortTypes();
		for(WSDLPortType portType : portTypes) {
			WSDLNamespaceAndName ret = findBindingOperationInPortType(portType, bindingOperation);
			if (ret != null) return ret;
		}
		for (WSDL w : availableWsdls) {
			for(WSDLPortType portType : w.portTypes) {
				WSDLNamespaceAndName ret = findBindingOperationInPortType(portType, bindingOperation);
				if (ret != null) {
					usedWsdls.add(w);
					return ret;
				}
			}
		}
		return null;
	}
	
	private WSDLNamespaceAndName findBindingOperationInPortType(final WSDLPortType portType, final WSDLBindingOperation bindingOperation) {
		List<WSDLPortTypeOperation> pops = portType.getOperations();
		for(WSDLPortTypeOperation pop : pops) {
			// Operations are matched by name, and only the input message is followed. Its first
			// part's element is returned, so that message must have at least one part for get(0).
			if (pop.getName().equals(bindingOperation.getName())) {
				WSDLPortTypeOperationIOF input = pop.getInput();
				WSDLNamespaceAndName messageName = input.getMessage();
				// Messages are looked up in this WSDL's merged message list, not in the WSDL that
				// owns the port type.
				List<WSDLMessage> messages = getMessages(); 
				for (WSDLMessage m : messages) {
					if (m.getName().equals(messageName)) {
						List<WSDLMessagePart> parts = m.getParts();
						WSDLMessagePart part = parts.get(0);
						return part.getElement();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches equals: the source hash when present, otherwise the target namespace, so WSDL sets
	 * treat documents with the same hash as one.
	 */
	@Override
	public int hashCode() {
		final String sh = getSourceHash();
		if (sh != null) {
			return Objects.hash(sh);
		} else {
			return Objects.hash(getTargetNamespace());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WSDL other = (WSDL) obj;
		final String sh = getSourceHash();
		if (sh != null) {
			return sh.equals(other.getSourceHash());
		} else {
			return Objects.equals(getTargetNamespace(), other.getTargetNamespace());
		}
	} 

	public boolean isParsed() {
		return isParsed;
	}

	/**
	 * Setting this to true switches the list getters from the live lists to merged read-only
	 * views.
	 */
	public void setParsed(boolean isParsed) {
		this.isParsed = isParsed;
	}
	
}
