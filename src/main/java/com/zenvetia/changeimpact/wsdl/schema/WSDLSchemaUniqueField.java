/*
 * Holds one field path of an XSD unique constraint as plain text; null until setXpath is called.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLSchemaUniqueField implements Serializable {

    private String xpath;

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }
}
