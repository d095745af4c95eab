package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

/**
 * Model of an XSD model group, either a definition (name) or a reference (ref). Of all, choice
 * and sequence, each stays null unless present.
 */
public class WSDLSchemaGroup implements Serializable {

    private String namespace;
    private String name;
    private String ref;
    /**
     * Kept as strings since maxOccurs may be "unbounded"; both default to "1".
     */
    private String minOccurs = "1";
    private String maxOccurs = "1";
    private WSDLSchemaAll all;
    private WSDLSchemaChoice choice;
    private WSDLSchemaSequence sequence;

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

    public String getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(String minOccurs) {
        this.minOccurs = minOccurs;
    }

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(String maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public WSDLSchemaAll getAll() {
        return all;
    }

    public void setAll(WSDLSchemaAll all) {
        this.all = all;
    }

    public WSDLSchemaChoice getChoice() {
        return choice;
    }

    public void setChoice(WSDLSchemaChoice choice) {
        this.choice = choice;
    }

    public WSDLSchemaSequence getSequence() {
        return sequence;
    }

    public void setSequence(WSDLSchemaSequence sequence) {
        this.sequence = sequence;
    }
}
