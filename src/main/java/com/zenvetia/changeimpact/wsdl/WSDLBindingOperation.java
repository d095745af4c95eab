package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * An operation of a wsdl:binding, with what its soap:operation or http:operation child says and
 * its input, output and fault.
 */
public class WSDLBindingOperation extends _WSDLEntity {
	/**
	 * The element at the top of the input body, as the diff guesses it. The diff fills this cache;
	 * it stays null until then.
	 */
	public WSDLNamespaceAndName topBodyElement;

	private String soapAction;
	private boolean soapActionRequired = false;
	/** "document" or "rpc". */
	private String style;
	/** The location of an http:operation. */
	private String location;
	private WSDLBindingOperationIOF input;
	private WSDLBindingOperationIOF output;
	private WSDLBindingOperationIOF fault;

	public WSDLBindingOperation(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public boolean isSoapActionRequired() {
		return soapActionRequired;
	}

	public void setSoapActionRequired(boolean soapActionRequired) {
		this.soapActionRequired = soapActionRequired;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public WSDLBindingOperationIOF getInput() {
		return input;
	}

	public void setInput(WSDLBindingOperationIOF input) {
		this.input = input;
	}

	public WSDLBindingOperationIOF getOutput() {
		return output;
	}

	public void setOutput(WSDLBindingOperationIOF output) {
		this.output = output;
	}

	public WSDLBindingOperationIOF getFault() {
		return fault;
	}

	public void setFault(WSDLBindingOperationIOF fault) {
		this.fault = fault;
	}
}
