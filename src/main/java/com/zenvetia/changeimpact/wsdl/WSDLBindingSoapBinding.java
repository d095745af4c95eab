package com.zenvetia.changeimpact.wsdl;

import org.w3c.dom.Node;

/**
 * A soap:binding or soap12:binding. The parser also uses it for an extension binding of any
 * other namespace, which then has no version, transport or style.
 */
public class WSDLBindingSoapBinding extends WSDLBindingBinding {
	/** "1.1" or "1.2". */
	private String soapVersion;
	private String transport;
	/** "document" or "rpc". */
	private String style;

	public WSDLBindingSoapBinding(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public String getSoapVersion() {
		return soapVersion;
	}

	public void setSoapVersion(String soapVersion) {
		this.soapVersion = soapVersion;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Override
	public String toString() {
		return "[soapVersion=" + soapVersion + ",style=" + style + ",transport=" + transport + "]";
	}
}
