package com.zenvetia.changeimpact.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A wsdl:message and its parts.
 */
public class WSDLMessage extends _WSDLEntity {
	private List<WSDLMessagePart> parts = new ArrayList<>();

	public WSDLMessage(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public List<WSDLMessagePart> getParts() {
		return parts;
	}

	/**
	 * The parts that a soap:body parts attribute or a soap:header part attribute selects, in the
	 * order of the message. The names are separated by whitespace and may carry a {namespace},
	 * which is ignored. Null selects all parts, and "" none. The list is a new one, so callers may
	 * sort it.
	 */
	public List<WSDLMessagePart> findEffectiveParts(String partNames) {
		if (partNames == null) {
			return new ArrayList<>(parts);
		}
		List<String> names = new ArrayList<>();
		for (String pn : partNames.trim().split("\\s+")) {
			names.add(new WSDLNamespaceAndName(pn).getName());
		}
		List<WSDLMessagePart> ret = new ArrayList<>();
		for (WSDLMessagePart part : parts) {
			if (part.getName() != null && names.contains(part.getName().getName())) {
				ret.add(part);
			}
		}
		return ret;
	}
}
