package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * An http:binding.
 */
public class WSDLBindingHttpBinding extends WSDLBindingBinding {
	/** The HTTP method, such as "GET" or "POST". */
	private String verb;

	public WSDLBindingHttpBinding(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public String getVerb() {
		return verb;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	@Override
	public String toString() {
		return "[verb=" + verb + "]";
	}
}
