/*
 * Holds the namespace and processContents settings of an xs:anyAttribute, starting from the XML
 * Schema defaults ##any and strict. The setters accept any string without checking it against the
 * three constants, and toString prints both values.
 */
package com.zenvetia.changeimpact.wsdl.schema;

import java.io.Serializable;

public class WSDLAnyAttribute implements Serializable {
  public static final String PROCESS_CONTENTS_STRICT = "strict";
  public static final String PROCESS_CONTENTS_LAX = "lax";
  public static final String PROCESS_CONTENTS_SKIP = "skip";

  private String namespace = "##any";
  private String processContents = PROCESS_CONTENTS_STRICT;

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public void setProcessContents(String processContents) {
    this.processContents = processContents;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getProcessContents() {
    return processContents;
  }
  public String toString() {
  	return "[namespace=" + namespace + ",processContents=" + processContents + "]";
  }
}
