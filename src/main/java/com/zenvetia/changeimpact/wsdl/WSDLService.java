/*
 * Keeps a service's ports in a list that starts empty and is filled by callers through getPorts.
 */
package com.zenvetia.changeimpact.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A wsdl:service with its ports.
 */
public class WSDLService extends _WSDLEntity {
	private List<WSDLPort> ports = new ArrayList<>();

	public WSDLService(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	/**
	 * Hands out the live list, not a copy.
	 */
	public List<WSDLPort> getPorts() {
		return ports;
	}
}
