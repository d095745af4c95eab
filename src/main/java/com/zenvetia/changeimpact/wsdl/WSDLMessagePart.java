package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * A part of a message, described either by a schema element or by a schema type.
 */
public class WSDLMessagePart extends _WSDLEntity {
	private WSDLNamespaceAndName element;
	/** The type attribute, in {namespace}name form once the parser has resolved its prefix. */
	private String type;

	public WSDLMessagePart(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public WSDLNamespaceAndName getElement() {
		return element;
	}

	public void setElement(WSDLNamespaceAndName element) {
		this.element = element;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
