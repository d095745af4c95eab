package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an XSD all. The element list is never null and is returned live.
 */
public class WSDLSchemaAll implements Serializable {

    /**
     * Kept as strings like the other particles; both default to "1".
     */
    private String minOccurs = "1";
    private String maxOccurs = "1";
    private List<WSDLSchemaElement> elements = new ArrayList<>();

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

    public List<WSDLSchemaElement> getElements() {
        return elements;
    }
}
