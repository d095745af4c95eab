package com.zenvetia.changeimpact.wsdl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The input, output or fault of a binding operation: its SOAP body and headers, and the HTTP and
 * MIME markers.
 */
public class WSDLBindingOperationIOF extends _WSDLEntity {
	private MessageBody body;
	private List<MessageHeader> headers = new ArrayList<>();
	private boolean urlEncoded = false;
	private boolean urlReplacement = false;
	private WSDLBindingOperationMimeContent contentType;
	/** The Body attribute of a mime:mimeXml child. */
	private String mimeXml;

	public WSDLBindingOperationIOF(_WSDLEntity parent, Node node) {
		super(parent, node);
	}

	public MessageBody getBody() {
		return body;
	}

	public void setBody(MessageBody body) {
		this.body = body;
	}

	public List<MessageHeader> getHeaders() {
		return headers;
	}

	/** True when an http:urlEncoded child is present. */
	public boolean getHttpUrlEncoded() {
		return urlEncoded;
	}

	public void setUrlEncoded(boolean urlEncoded) {
		this.urlEncoded = urlEncoded;
	}

	/** True when an http:urlReplacement child is present. */
	public boolean getHttpUrlReplacement() {
		return urlReplacement;
	}

	public void setUrlReplacement(boolean urlReplacement) {
		this.urlReplacement = urlReplacement;
	}

	public WSDLBindingOperationMimeContent getContentType() {
		return contentType;
	}

	public void setContentType(WSDLBindingOperationMimeContent contentType) {
		this.contentType = contentType;
	}

	public String getMimeXml() {
		return mimeXml;
	}

	/** Same value as getMimeXml. */
	public String getHttpMimeXml() {
		return mimeXml;
	}

	public void setMimeXml(String mimeXml) {
		this.mimeXml = mimeXml;
	}

	/**
	 * What a soap:body and a soap:header have in common. The encoding styles are a list, never
	 * null, handed out live.
	 */
	public static class MessageBodyOrHeaderBase implements Serializable {
		private String use;
		private String namespace;
		private List<String> encodingStyle = new ArrayList<>();

		public String getUse() {
			return use;
		}

		public void setUse(String use) {
			this.use = use;
		}

		public String getNamespace() {
			return namespace;
		}

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public List<String> getEncodingStyle() {
			return encodingStyle;
		}
	}

	/**
	 * A soap:body, or the soap:fault of a binding fault.
	 */
	public static class MessageBody extends MessageBodyOrHeaderBase {
		/**
		 * The parts attribute as written: a space-separated list of part names. Null when absent,
		 * which means all parts of the message.
		 */
		private String parts;

		public String getParts() {
			return parts;
		}

		public void setParts(String parts) {
			this.parts = parts;
		}
	}

	/**
	 * A soap:header, or a soap:headerfault within one.
	 */
	public static class MessageHeader extends MessageBodyOrHeaderBase {
		/** The message attribute, in {namespace}name form once the parser has resolved it. */
		private String message;
		private String part;
		private List<MessageHeader> headerFaults = new ArrayList<>();

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getPart() {
			return part;
		}

		public void setPart(String part) {
			this.part = part;
		}

		public List<MessageHeader> getHeaderFaults() {
			return headerFaults;
		}
	}
}
