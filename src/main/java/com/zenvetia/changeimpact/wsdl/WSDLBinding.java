package com.zenvetia.changeimpact.wsdl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A wsdl:binding: the port type it implements, its extension binding (SOAP or HTTP) and its
 * operations.
 */
public class WSDLBinding extends _WSDLEntity {
	private WSDLNamespaceAndName portType;
	/** Null when the binding has no extension binding child. */
	private WSDLBindingBinding binding;
	private List<WSDLBindingOperation> operations = new ArrayList<>();

	public WSDLBinding(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public WSDLNamespaceAndName getPortType() {
		return portType;
	}

	public void setPortType(WSDLNamespaceAndName portType) {
		this.portType = portType;
	}

	public WSDLBindingBinding getBinding() {
		return binding;
	}

	public void setBinding(WSDLBindingBinding binding) {
		this.binding = binding;
	}

	public List<WSDLBindingOperation> getOperations() {
		return operations;
	}

	/**
	 * The operation with this name, or null. An operation whose name is equal in full wins;
	 * failing that, the first one with the same local name is taken.
	 */
	public WSDLBindingOperation findOperation(WSDLNamespaceAndName operationName) {
		if (operationName == null) {
			return null;
		}
		for (WSDLBindingOperation op : operations) {
			if (operationName.equals(op.getName())) {
				return op;
			}
		}
		for (WSDLBindingOperation op : operations) {
			if (op.getName() != null && Utils.isEqual(operationName.getName(), op.getName().getName())) {
				return op;
			}
		}
		return null;
	}
}
