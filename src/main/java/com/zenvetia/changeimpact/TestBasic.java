/*
 * Checks parsing of several sample WSDLs: target namespaces, Java serialization of the parsed
 * model, single-file serialization round trips, and refusal of a second parse.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TestBasic extends Base {
	public void testBasic() throws Exception {
		WSDLParser p = parserFromFile("data/basic/postoffice.wsdl");
		WSDL parsed = parse(p);
		assertEquals("http://www.canadapost.ca/ws/soap/postoffice", parsed.getTargetNamespace());
		// Java serialization round trip, which needs the parsed WSDL and everything it references
		// to be Serializable.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(parsed);
		byte[] serialized = baos.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
		ObjectInputStream ois = new ObjectInputStream(bais);
		WSDL read = (WSDL) ois.readObject();
		assertEquals("http://www.canadapost.ca/ws/soap/postoffice", read.getTargetNamespace());
	}

	public void testPostalMethods_11_12() throws Exception {
		WSDLParser p = parserFromFile("data/basic/PostalMethods.WSDL");
		WSDL parsed = parse(p);
		assertEquals("PostalMethods", parsed.getTargetNamespace());
		assertSerialized(parsed);
	}
	
	public void testCatalogue() throws Exception {
		WSDLParser p = parserFromFile("data/basic/Catalogue.svc.WSDL");
		WSDL parsed = parse(p);
		assertEquals("http://catalog-provider.example/productdatamart/catalogue", parsed.getTargetNamespace());
		assertSerialized(parsed);
	}

	public void testDuplicateParsing() throws Exception {
		WSDLParser p = parserFromFile("data/basic/postoffice.wsdl");
		WSDL parsed = parse(p);
		assertEquals("http://www.canadapost.ca/ws/soap/postoffice", parsed.getTargetNamespace());
		// Any Exception from the second parse passes the check; only a parse that returns normally
		// fails it.
		try {
			p.parse();
			fail("Should have prevented duplicate parsing");
		} catch (Exception e) {
		}

		assertSerialized(parsed);
	}


}
