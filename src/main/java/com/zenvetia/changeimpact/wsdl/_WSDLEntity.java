package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.utils.CustomNamespaceContent;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * Base of the WSDL model entities. Each entity knows its parent, the DOM node it was read from,
 * its own namespace declarations and its name.
 * <p>
 * A parsed WSDL goes through Java serialization into a disk cache, so the DOM node is transient
 * and is null on a deserialized entity.
 */
public abstract class _WSDLEntity implements Serializable {
	private _WSDLEntity parent;
	private transient Node node;
	/**
	 * Chained to the parent's, so a prefix not declared here is looked up in the ancestors.
	 * XMLUtils.parseNamespaces fills it with the declarations of the node.
	 */
	private CustomNamespaceContent namespaces;
	private WSDLNamespaceAndName name;

	protected _WSDLEntity(_WSDLEntity parent, Node node) {
		this.parent = parent;
		this.node = node;
		this.namespaces = new CustomNamespaceContent(parent != null ? parent.getNamespaces() : null);
	}

	public _WSDLEntity getParent() {
		return parent;
	}

	public Node getNode() {
		return node;
	}

	public CustomNamespaceContent getNamespaces() {
		return namespaces;
	}

	public WSDLNamespaceAndName getName() {
		return name;
	}

	public void setName(WSDLNamespaceAndName name) {
		this.name = name;
	}

	/**
	 * The file this entity was read from: that of the nearest file-based ancestor, or null when
	 * there is none.
	 */
	public UploadedFile getSource() {
		return parent != null ? parent.getSource() : null;
	}

	/**
	 * The name in {namespace}name form, or "" for an entity without a name. The diff compares
	 * entities through this text.
	 */
	@Override
	public String toString() {
		return name != null ? name.toString() : "";
	}
}
