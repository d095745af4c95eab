package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an XSD sequence. Its entries are of several kinds (WSDLSchemaElement, WSDLSchemaAny,
 * WSDLSchemaGroup, WSDLSchemaSequence, WSDLSchemaChoice) in one list, in document order. The list
 * is never null and is returned live.
 */
public class WSDLSchemaSequence implements Serializable {

    /**
     * Kept as strings since maxOccurs may be "unbounded"; both default to "1".
     */
    private String minOccurs = "1";
    private String maxOccurs = "1";
    private List<Object> entries = new ArrayList<>();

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

    public List<Object> getEntries() {
        return entries;
    }
}
