package com.zenvetia.changeimpact.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A wsdl:portType and its operations.
 */
public class WSDLPortType extends _WSDLEntity {
	private List<WSDLPortTypeOperation> operations = new ArrayList<>();

	public WSDLPortType(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public List<WSDLPortTypeOperation> getOperations() {
		return operations;
	}

	/**
	 * The operation with this name, or null. An operation whose name is equal in full wins;
	 * failing that, the first one with the same local name is taken, since a binding operation
	 * names its port type operation by local name and the two may come from WSDLs with different
	 * target namespaces.
	 */
	public WSDLPortTypeOperation findOperation(WSDLNamespaceAndName operationName) {
		if (operationName == null) {
			return null;
		}
		for (WSDLPortTypeOperation op : operations) {
			if (operationName.equals(op.getName())) {
				return op;
			}
		}
		for (WSDLPortTypeOperation op : operations) {
			if (op.getName() != null && Utils.isEqual(operationName.getName(), op.getName().getName())) {
				return op;
			}
		}
		return null;
	}
}
