package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * An operation of a port type, with its input, output and fault messages.
 */
public class WSDLPortTypeOperation extends _WSDLEntity {
	private WSDLPortTypeOperationIOF input;
	private WSDLPortTypeOperationIOF output;
	private WSDLPortTypeOperationIOF fault;
	private String[] parametersOrder;
	/**
	 * Whether the input was set before the output. The parser sets them in document order, which
	 * tells request-response from solicit-response.
	 */
	private boolean inputFirst = false;

	public WSDLPortTypeOperation(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public WSDLPortTypeOperationIOF getInput() {
		return input;
	}

	public void setInput(WSDLPortTypeOperationIOF input) {
		if (this.output == null) {
			inputFirst = true;
		}
		this.input = input;
	}

	public WSDLPortTypeOperationIOF getOutput() {
		return output;
	}

	public void setOutput(WSDLPortTypeOperationIOF output) {
		if (this.input == null) {
			inputFirst = false;
		}
		this.output = output;
	}

	public WSDLPortTypeOperationIOF getFault() {
		return fault;
	}

	public void setFault(WSDLPortTypeOperationIOF fault) {
		this.fault = fault;
	}

	/**
	 * The part names of the parameterOrder attribute, or null when it is absent.
	 */
	public String[] getParametersOrder() {
		return parametersOrder;
	}

	/**
	 * Takes the parameterOrder attribute: part names separated by whitespace.
	 */
	public void setParametersOrder(String parametersOrder) {
		this.parametersOrder = (parametersOrder != null ? parametersOrder.trim().split("\\s+") : null);
	}

	/**
	 * "Input-Output" (request-response), "Output-Input" (solicit-response), "Input" (one-way) or
	 * "Output" (notification), from which of input and output exist and which came first. Null
	 * when there is neither.
	 */
	public String getMessageExchangePattern() {
		if (input != null && output != null) {
			return inputFirst ? "Input-Output" : "Output-Input";
		}
		if (input != null) {
			return "Input";
		}
		if (output != null) {
			return "Output";
		}
		return null;
	}
}
