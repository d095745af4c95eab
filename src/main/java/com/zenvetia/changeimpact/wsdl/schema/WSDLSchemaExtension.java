/*
 * Holds a derivation by extension: the base type name as written, the content model added on top
 * of it (all, choice, sequence or group, each a nullable single reference), attribute and
 * attribute-group lists, and an optional attribute wildcard. Both the simple and the complex
 * content holders refer to it.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WSDLSchemaExtension implements Serializable {
    /**
     * Base stays the raw reference string; nothing in this class resolves it to a type definition.
     */
    private String base;
    private WSDLSchemaAll all;
    private WSDLSchemaChoice choice;
    private WSDLSchemaSequence sequence;
    /**
     * Both attribute lists start empty and are returned live, so callers add to them directly
     * rather than through a setter.
     */
    private List<WSDLSchemaAttribute> attributes = new ArrayList<>();
    private List<WSDLSchemaAttributeGroup> attributeGroups = new ArrayList<>();
    private WSDLAnyAttribute anyAttribute;
    private WSDLSchemaGroup group;

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public WSDLSchemaSequence getSequence() {
        return sequence;
    }

    public void setSequence(WSDLSchemaSequence sequence) {
        this.sequence = sequence;
    }

    public WSDLSchemaAll getAll() {
        return all;
    }

    public void setAll(WSDLSchemaAll all) {
        this.all = all;
    }

    public List<WSDLSchemaAttribute> getAttributes() {
        return attributes;
    }

    public WSDLAnyAttribute getAnyAttribute() {
        return anyAttribute;
    }

    public void setAnyAttribute(WSDLAnyAttribute anyAttribute) {
        this.anyAttribute = anyAttribute;
    }

    public WSDLSchemaChoice getChoice() {
        return choice;
    }

    public void setChoice(WSDLSchemaChoice choice) {
        this.choice = choice;
    }

    public WSDLSchemaGroup getGroup() {
        return group;
    }

    public void setGroup(WSDLSchemaGroup group) {
        this.group = group;
    }

    public List<WSDLSchemaAttributeGroup> getAttributeGroups() {
        return attributeGroups;
    }
}
