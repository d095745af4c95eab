package com.zenvetia.changeimpact.wsdl;

import java.io.Serializable;

/**
 * A mime:content child of a binding input, output or fault.
 */
public class WSDLBindingOperationMimeContent implements Serializable {
	/** The MIME type, such as "text/xml". */
	private String type;
	private String part;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPart() {
		return part;
	}

	public void setPart(String part) {
		this.part = part;
	}
}
