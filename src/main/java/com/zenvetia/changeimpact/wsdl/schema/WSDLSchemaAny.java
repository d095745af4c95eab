package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

/**
 * Model of an XSD any wildcard. Defaults match the XML Schema defaults: occurs "1", namespace
 * "##any", processContents "strict". The namespace is the constraint text, for example "##other",
 * not a target namespace.
 */
public class WSDLSchemaAny implements Serializable {

    private String minOccurs = "1";
    private String maxOccurs = "1";
    private String namespace = "##any";
    private String processContent = WSDLAnyAttribute.PROCESS_CONTENTS_STRICT;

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

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getProcessContent() {
        return processContent;
    }

    public void setProcessContent(String processContent) {
        this.processContent = processContent;
    }
}
