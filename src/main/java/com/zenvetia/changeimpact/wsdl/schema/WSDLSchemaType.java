package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.wsdl.Utils;
import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;

import java.io.Serializable;

/**
 * Common base of simple and complex types. Namespace is the target namespace of the declaring
 * schema; name stays null for an anonymous type declared inline.
 */
public abstract class WSDLSchemaType implements Serializable {

    private String namespace;
    private String name;

    public WSDLSchemaType() {
    }

    public WSDLSchemaType(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WSDLNamespaceAndName getNamespaceAndName() {
        return new WSDLNamespaceAndName(namespace, name);
    }

    /**
     * True for an anonymous type declared inside an element or attribute, which has no name to
     * be keyed on.
     */
    public boolean isEmbedded() {
        return name == null;
    }

    /**
     * "{namespace}name"; the diff records types in change items by this text.
     */
    @Override
    public String toString() {
        return Utils.toQName(namespace, name);
    }
}
