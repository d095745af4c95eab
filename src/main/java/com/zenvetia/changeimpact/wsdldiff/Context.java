/*
 * Holds the comparison state for one WSDL. Public fields name the port, binding, operation,
 * message, part and schema construct currently in focus, and two seen-sets record the types and
 * element keys already visited. clone copies every focus field by reference into a new object
 * whose seen-sets and match map start empty. reinit drops the element and type focus and empties
 * both seen-sets.
 */
package com.zenvetia.changeimpact.wsdldiff;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.WSDLBinding;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperation;
import com.zenvetia.changeimpact.wsdl.WSDLBindingOperationIOF;
import com.zenvetia.changeimpact.wsdl.WSDLMessagePart;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;
import com.zenvetia.changeimpact.wsdl.WSDLPort;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAll;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAny;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaAttribute;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaChoice;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaComplexContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaElement;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaExtension;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaGroup;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaRestriction;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSequence;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaSimpleContent;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaType;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchemaUnion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Context {
	//Base entities
	public WSDL wsdl;
	/**
	 * Focus fields are plain public references that any code holding the context may set or read;
	 * a null field means nothing of that kind is in focus.
	 */
	public WSDLPort port;
	public WSDLBinding binding;
	public WSDLBindingOperation bindingOperation;
	public WSDLBindingOperationIOF.MessageBodyOrHeaderBase part;
	
	/**
	 * type, element and typeName are the only focus fields that reinit resets to null.
	 */
	public WSDLSchemaType type;
	public WSDLSchemaElement element;
	public WSDLSchemaAttribute attr;
	public WSDLBindingOperationIOF message;
	public WSDLSchemaExtension extension;
	public WSDLSchemaSimpleContent simpleContent;
	public WSDLSchemaComplexContent complexContent;
	public WSDLSchemaRestriction restriction;
	public WSDLNamespaceAndName typeName;
	public WSDLSchemaChoice choice;
	public WSDLSchemaGroup group;
	public WSDLSchemaSequence sequence;
	public WSDLSchemaAny any;
	public WSDLSchemaAll all;
	public WSDLSchemaUnion union;
	public WSDLMessagePart messagePart;	
	
	/**
	 * Three-level lookup from a binding, to a second binding, to a map from operation to
	 * operation; nothing in this class reads or fills it.
	 */
	public Map<WSDLBinding, Map<WSDLBinding, Map<WSDLBindingOperation, WSDLBindingOperation>>> bestMatchingBindingOperations = new HashMap<WSDLBinding, Map<WSDLBinding, Map<WSDLBindingOperation, WSDLBindingOperation>>>();
	
	public Context(WSDL wsdl) {
		this.wsdl = wsdl;
	}
	
	//Copy constructor
	private Context(Context base) {
		// Copies only the focus fields, so the schema objects are shared with base. seenTypes,
		// seenElements and bestMatchingBindingOperations get fresh empty instances from their
		// field initializers instead.
		this.wsdl = base.wsdl;
		this.port = base.port;
		this.binding = base.binding;
		this.bindingOperation = base.bindingOperation;
		this.part = base.part;		
		this.element = base.element;
		this.type = base.type;
		this.message = base.message;
		this.attr = base.attr;
		this.extension = base.extension;
		this.simpleContent = base.simpleContent;
		this.restriction = base.restriction;
		this.typeName = base.typeName;
		this.choice = base.choice;
		this.group = base.group;
		this.sequence = base.sequence;
		this.any = base.any;
		this.all = base.all;
		this.union = base.union;
		this.complexContent = base.complexContent;
		this.messagePart = base.messagePart;
	}
	
	/**
	 * Static factory over the private copy constructor, not an override of Object.clone; the copy
	 * is shallow.
	 */
	static public Context clone(Context base) {
		return new Context(base);
	}
	
	/**
	 * Keeps wsdl, port, binding, operation, message and every other focus field, so the same
	 * context can start a new element or type walk under the same operation.
	 */
	public void reinit() {
		this.element = null;
		this.type = null;
		this.typeName = null;
		seenElements.clear();
		seenTypes.clear();
	}
	
	/**
	 * seenTypes relies on WSDLSchemaType equality and hashing, while seenElements holds string
	 * keys; both grow until reinit clears them.
	 */
	public Set<WSDLSchemaType> seenTypes = new HashSet<WSDLSchemaType>();
	public Set<String> seenElements = new HashSet<String>();	
}
