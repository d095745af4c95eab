package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of an XSD unique identity constraint. The field list is never null and is returned live.
 */
public class WSDLSchemaUnique implements Serializable {

    private String name;
    private WSDLSchemaUniqueSelector selector;
    private List<WSDLSchemaUniqueField> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public WSDLSchemaUniqueSelector getSelector() {
        return selector;
    }

    public void setSelector(WSDLSchemaUniqueSelector selector) {
        this.selector = selector;
    }

    public List<WSDLSchemaUniqueField> getFields() {
        return fields;
    }
}
