package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * The input, output or fault of a port type operation. Only a fault carries a name.
 */
public class WSDLPortTypeOperationIOF extends _WSDLEntity {
	private WSDLNamespaceAndName message;
	/** The wsam:Action attribute. */
	private String action;

	public WSDLPortTypeOperationIOF(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public WSDLNamespaceAndName getMessage() {
		return message;
	}

	public void setMessage(WSDLNamespaceAndName message) {
		this.message = message;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
