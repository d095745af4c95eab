/*
 * Describes one complex type definition on top of the shared type base: which content model it
 * uses, its attributes and attribute groups, an optional attribute wildcard, and the abstract,
 * block, final and mixed settings. Content holders are single nullable references, while the two
 * attribute collections are live lists that callers append to. Both abstract and mixed default to
 * false.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WSDLSchemaComplexType extends WSDLSchemaType implements Serializable {

    /**
     * Each content slot starts null and is set independently of the others, so code reading a type
     * tests each of simple content, complex content, all, choice, sequence and group for null.
     */
    private WSDLSchemaSimpleContent simpleContent;
    private WSDLSchemaComplexContent complexContent;
    private WSDLSchemaAll all;
    private WSDLSchemaChoice choice;
    private WSDLSchemaSequence sequence;
    private WSDLSchemaGroup group;
    /**
     * Both lists start empty and are returned live by their getters, so adding an attribute means
     * calling getAttributes and appending to the result.
     */
    private List<WSDLSchemaAttribute> attributes = new ArrayList<>();
    /**
     * Attribute-group references live in a field named groups but are exposed through
     * getAttributeGroups; they are separate from the single model group held in group.
     */
    private List<WSDLSchemaAttributeGroup> groups = new ArrayList<>();
    private WSDLAnyAttribute anyAttribute;
    private boolean isAbstract = false;
    private String block;
    /**
     * Block and final keep the raw attribute text; the trailing underscore is needed because final
     * is a Java keyword.
     */
    private String final_;
    private boolean mixed = false;

    public WSDLSchemaAll getAll() {
        return all;
    }

    public void setAll(WSDLSchemaAll all) {
        this.all = all;
    }

    public WSDLSchemaSequence getSequence() {
        return sequence;
    }

    public void setSequence(WSDLSchemaSequence sequence) {
        this.sequence = sequence;
    }

    public WSDLSchemaComplexContent getComplexContent() {
        return complexContent;
    }

    public void setComplexContent(WSDLSchemaComplexContent complexContent) {
        this.complexContent = complexContent;
    }

    public WSDLSchemaChoice getChoice() {
        return choice;
    }

    public void setChoice(WSDLSchemaChoice choice) {
        this.choice = choice;
    }

    public List<WSDLSchemaAttribute> getAttributes() {
        return attributes;
    }

    public WSDLSchemaSimpleContent getSimpleContent() {
        return simpleContent;
    }

    public void setSimpleContent(WSDLSchemaSimpleContent simpleContent) {
        this.simpleContent = simpleContent;
    }

    public WSDLAnyAttribute getAnyAttribute() {
        return anyAttribute;
    }

    public void setAnyAttribute(WSDLAnyAttribute aa) {
        anyAttribute = aa;
    }

    public WSDLSchemaGroup getGroup() {
        return group;
    }

    public void setGroup(WSDLSchemaGroup group) {
        this.group = group;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        isAbstract = anAbstract;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getFinal() {
        return final_;
    }

    public void setFinal(String final_) {
        this.final_ = final_;
    }

    public boolean isMixed() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public List<WSDLSchemaAttributeGroup> getAttributeGroups() {
        return groups;
    }
}
