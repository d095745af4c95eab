/*
 * Builds a SOAP envelope by hand with DOM. The envelope holds a Header and a Body, and the Body
 * holds a hello:Hello child carrying the namespaced attribute foo:bar. The formatted XML is then
 * written to TestGenerateAttributeWithNamespace.xml in the working directory, and nothing is
 * asserted.
 */
package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.XMLUtils;

import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestGenerateAttributeWithNamespace extends Base
{
  public void testGenerate() throws Exception {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder        docBuilder = docFactory.newDocumentBuilder();
    Document doc = docBuilder.newDocument();
    Element envelope = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
    // Calling setPrefix after createElementNS changes only the prefix, and the element keeps the
    // SOAP envelope namespace given at creation.
    envelope.setPrefix("SOAP-ENV");
    doc.appendChild(envelope);

    Element header = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
    header.setPrefix("SOAP-ENV");
    envelope.appendChild(header);

    Element bodyEl = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
    bodyEl.setPrefix("SOAP-ENV");
    envelope.appendChild(bodyEl);

    Element el = doc.createElementNS("http://hello", "Hello");
    el.setTextContent("HELLO");
    el.setPrefix("hello");
    bodyEl.appendChild(el);

    Attr att = doc.createAttributeNS("foobar", "bar");
    att.setNodeValue("bbbb");
    att.setPrefix("foo");
    // setAttributeNodeNS attaches the attribute by its namespace and local name, replacing any
    // attribute already on the element with the same pair.
    el.setAttributeNodeNS(att);

	String xml = XMLUtils.formatXML(doc);
	try (FileWriter fw = new FileWriter("TestGenerateAttributeWithNamespace.xml")) {
		fw.write(xml);
	}
  }
}
