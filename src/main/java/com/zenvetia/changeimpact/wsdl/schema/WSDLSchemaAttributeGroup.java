/*
 * Holds one XSD attributeGroup as plain mutable state: setters fill the scalar fields, and
 * attributes and nested groups are added through the lists the getters return, so every holder of
 * those lists sees the same contents. Nested entries are themselves WSDLSchemaAttributeGroup
 * objects, so references and definitions can nest to any depth.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an XSD attributeGroup, either a definition (name) or a reference (ref). The two lists
 * are never null and are returned live.
 */
public class WSDLSchemaAttributeGroup implements Serializable {

    private String namespace;
    private String name;
    private String ref;
    private List<WSDLSchemaAttribute> attributes = new ArrayList<>();
    private List<WSDLSchemaAttributeGroup> attributeGroups = new ArrayList<>();
    /**
     * Stays null unless setAnyAttribute is called.
     */
    private WSDLAnyAttribute anyAttribute;

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public List<WSDLSchemaAttribute> getAttributes() {
        return attributes;
    }

    public List<WSDLSchemaAttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }

    public WSDLAnyAttribute getAnyAttribute() {
        return anyAttribute;
    }

    public void setAnyAttribute(WSDLAnyAttribute anyAttribute) {
        this.anyAttribute = anyAttribute;
    }
}
