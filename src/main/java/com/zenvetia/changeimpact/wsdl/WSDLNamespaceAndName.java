package com.zenvetia.changeimpact.wsdl;

import com.zenvetia.changeimpact.utils.NamespaceContentForSerialization;

import java.io.Serializable;
import java.util.Objects;

/**
 * A qualified name. Two instances are equal when both the namespace and the name are. A null
 * namespace means the name carries none, and differs from the empty namespace "".
 */
public class WSDLNamespaceAndName implements Serializable {
	private String namespace;
	private String name;

	public WSDLNamespaceAndName(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Parses "{namespace}name". Text without a leading namespace part is taken whole as the name,
	 * with a null namespace.
	 */
	public WSDLNamespaceAndName(String qname) {
		if (qname == null) {
			return;
		}
		int curly = qname.indexOf('}');
		if (qname.startsWith("{") && curly > 0) {
			this.namespace = qname.substring(1, curly);
			this.name = qname.substring(curly + 1);
		} else {
			this.name = qname;
		}
	}

	/**
	 * Parses a QName attribute value of the entity's node. "{namespace}name" is taken as it is;
	 * "prefix:name" and a bare "name" have their prefix, or the default namespace, resolved
	 * through the entity's namespaces, which give "" for an unknown prefix.
	 */
	public WSDLNamespaceAndName(String qname, _WSDLEntity entity) {
		this(qname);
		if (qname == null || namespace != null) {
			return;
		}
		int colon = qname.indexOf(':');
		String prefix = (colon >= 0 ? qname.substring(0, colon) : "");
		this.namespace = entity.getNamespaces().getNamespaceURI(prefix);
		this.name = qname.substring(colon + 1);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	/**
	 * The local name alone, as written in a name attribute.
	 */
	public String formatWithoutPrefix() {
		return name;
	}

	/**
	 * "prefix:name", with the prefix that the given context has, or assigns, for the namespace.
	 * A null or empty namespace, or one bound to the empty prefix, gives the bare name.
	 */
	public String formatWithPrefix(NamespaceContentForSerialization namespaces) {
		if (namespace == null || namespace.isEmpty()) {
			return name;
		}
		String prefix = namespaces.getPrefix(namespace);
		if (prefix == null || prefix.isEmpty()) {
			return name;
		}
		return prefix + ":" + name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WSDLNamespaceAndName other = (WSDLNamespaceAndName) obj;
		return Objects.equals(namespace, other.namespace) && Objects.equals(name, other.name);
	}

	/**
	 * "{namespace}name", or the bare name when the namespace is null.
	 */
	@Override
	public String toString() {
		return Utils.toQName(namespace, name);
	}
}
