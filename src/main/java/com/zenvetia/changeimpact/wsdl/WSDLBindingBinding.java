package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * The extension binding element of a wsdl:binding. Its kind is told by its subclass:
 * WSDLBindingSoapBinding or WSDLBindingHttpBinding.
 */
public abstract class WSDLBindingBinding extends _WSDLEntity {

	protected WSDLBindingBinding(_WSDLEntity parent, Node node) {
		super(parent, node);
	}
}
