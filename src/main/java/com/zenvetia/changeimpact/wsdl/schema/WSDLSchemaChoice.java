/*
 * Holds one parsed XML Schema choice particle: its occurrence bounds as raw attribute strings, and
 * the nested elements, choices, sequences, groups and optional wildcard it offers. The list
 * getters return the live lists, so callers add children through them, while the single wildcard
 * is set through its setter.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import com.zenvetia.changeimpact.wsdldiff.particles.Particle;

import java.util.ArrayList;
import java.util.List;

public class WSDLSchemaChoice extends Particle {

    /**
     * Both bounds are kept as the strings read from the schema, so a value such as unbounded stays
     * as written; each defaults to one.
     */
    private String maxOccurs = "1";
    private String minOccurs = "1";


    /**
     * These lists start empty and are never null, so a choice with no children of a kind just
     * leaves that list empty.
     */
    private List<WSDLSchemaElement> elements = new ArrayList<>();
    private List<WSDLSchemaChoice> choices = new ArrayList<>();
    private List<WSDLSchemaSequence> sequences = new ArrayList<>();
    private List<WSDLSchemaGroup> groups = new ArrayList<>();
    private WSDLSchemaAny any;

    public String getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(String maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public String getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(String minOccurs) {
        this.minOccurs = minOccurs;
    }

    public List<WSDLSchemaElement> getElements() {
        return elements;
    }

    public List<WSDLSchemaChoice> getChoices() {
        return choices;
    }

    public List<WSDLSchemaSequence> getSequences() {
        return sequences;
    }

    public WSDLSchemaAny getAny() {
        return any;
    }

    public void setAny(WSDLSchemaAny any) {
        this.any = any;
    }

    public List<WSDLSchemaGroup> getGroups() {
        return groups;
    }
}
