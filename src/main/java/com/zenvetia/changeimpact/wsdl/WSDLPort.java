package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * A wsdl:port of a service.
 */
public class WSDLPort extends _WSDLEntity {
	/**
	 * The binding attribute as text, in {namespace}name form once the parser has resolved its
	 * prefix.
	 */
	private String bindingName;
	/**
	 * The location of the address child, whatever its namespace (SOAP 1.1, SOAP 1.2 or HTTP).
	 */
	private String location;

	public WSDLPort(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public String getBindingName() {
		return bindingName;
	}

	public void setBindingName(String bindingName) {
		this.bindingName = bindingName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
