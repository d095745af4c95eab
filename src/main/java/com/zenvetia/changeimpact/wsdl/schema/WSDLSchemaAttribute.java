package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.wsdl.WSDLNamespaceAndName;

import java.io.Serializable;

/**
 * Model of an XSD attribute declaration. Unset attributes stay null; a null use means the XSD
 * default, optional.
 */
public class WSDLSchemaAttribute implements Serializable {

    private String namespace;
    private String name;
    private String ref;
    /**
     * The type name as written in the type attribute, not resolved.
     */
    private String type;
    private String use;
    private String form;
    private String defaultValue;
    private String fixedValue;
    /**
     * wsdl:arrayType as "{uri}local" without the dimensions.
     */
    private String soapEncodingArrayType;
    private WSDLSchemaSimpleType simpleType;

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

    /**
     * Null when the attribute has no name of its own, as with a ref.
     */
    public WSDLNamespaceAndName getNamespaceAndName() {
        if (name == null) {
            return null;
        }
        return new WSDLNamespaceAndName(namespace, name);
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFixedValue() {
        return fixedValue;
    }

    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    public String getSoapEncodingArrayType() {
        return soapEncodingArrayType;
    }

    public void setSoapEncodingArrayType(String soapEncodingArrayType) {
        this.soapEncodingArrayType = soapEncodingArrayType;
    }

    public WSDLSchemaSimpleType getSimpleType() {
        return simpleType;
    }

    public void setSimpleType(WSDLSchemaSimpleType simpleType) {
        this.simpleType = simpleType;
    }
}
