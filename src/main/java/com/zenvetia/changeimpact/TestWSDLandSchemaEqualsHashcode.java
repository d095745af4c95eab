/*
 * Checks equals and hashCode of WSDL and WSDLSchema objects built directly from a file, without
 * going through WSDLParser. Each object is made from an UploadedFile wrapper and the DOM that
 * XMLUtils parses from the file's text. Two objects loaded from the same file must be equal both
 * ways and have equal hashes. Objects from different files must differ both ways and, for these
 * files, must also differ in hash.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.schema.WSDLSchema;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;

import org.w3c.dom.Document;

public class TestWSDLandSchemaEqualsHashcode extends Base {
	
	
	public void testWsdlEqualsHashcode() throws Exception {
		// Both objects come from the same path but are loaded separately, so equality has to come
		// from their content rather than from one shared instance.
		File f = new File("data/basic/postoffice.wsdl");
		UploadedFile uf = new UploadedFile(f, f.getName());
		String content = FileUtils.loadFileIntoString(f);
		Document xml = XMLUtils.parseXML(content, null);
		WSDL w1 = new WSDL(uf, xml);
		
		File f2 = new File("data/basic/postoffice.wsdl");
		UploadedFile uf2 = new UploadedFile(f2, f2.getName());
		String content2 = FileUtils.loadFileIntoString(f2);
		Document xml2 = XMLUtils.parseXML(content2, null);
		WSDL w2 = new WSDL(uf2, xml2);
		
		assertEquals(w1.hashCode(), w2.hashCode());
		assertTrue(w1.equals(w2));
		assertTrue(w2.equals(w1));
	}
	

	public void testWsdlEqualsHashcodeNotEquals() throws Exception {
		File f = new File("data/basic/postoffice.wsdl");
		UploadedFile uf = new UploadedFile(f, f.getName());
		String content = FileUtils.loadFileIntoString(f);
		Document xml = XMLUtils.parseXML(content, null);
		WSDL w1 = new WSDL(uf, xml);
		System.out.println("w1.hashCode=" + w1.hashCode());
		
		File f2 = new File("data/basic/Solution.wsdl");
		UploadedFile uf2 = new UploadedFile(f2, f2.getName());
		String content2 = FileUtils.loadFileIntoString(f2);
		Document xml2 = XMLUtils.parseXML(content2, null);
		WSDL w2 = new WSDL(uf2, xml2);
		System.out.println("w2.hashCode=" + w2.hashCode());
		
		// Unequal objects may share a hash code. This assertion holds only because these two files
		// hash differently, and it would fail on a collision.
		assertFalse(w1.hashCode() == w2.hashCode());
		assertFalse(w1.equals(w2));
		assertFalse(w2.equals(w1));
	}
	
	
	

	public void testSchemaEqualsHashcode() throws Exception {
		// This follows the same pattern as the WSDL tests, but for a standalone XSD loaded as a
		// WSDLSchema.
		File f = new File("data/in-the-wild/Proffer/old/ServiceLayerAPI.xsd");
		UploadedFile uf = new UploadedFile(f, f.getName());
		String content = FileUtils.loadFileIntoString(f);
		Document xml = XMLUtils.parseXML(content, null);
		WSDLSchema w1 = new WSDLSchema(uf, xml);
		
		File f2 = new File("data/in-the-wild/Proffer/old/ServiceLayerAPI.xsd");
		UploadedFile uf2 = new UploadedFile(f2, f2.getName());
		String content2 = FileUtils.loadFileIntoString(f2);
		Document xml2 = XMLUtils.parseXML(content2, null);
		WSDLSchema w2 = new WSDLSchema(uf2, xml2);
		
		assertEquals(w1.hashCode(), w2.hashCode());
		assertTrue(w1.equals(w2));
		assertTrue(w2.equals(w1));
	}
	

	public void testSchemaEqualsHashcodeNotEqual() throws Exception {
		File f = new File("data/in-the-wild/Proffer/old/ServiceLayerAPI.xsd"); 
		UploadedFile uf = new UploadedFile(f, f.getName());
		String content = FileUtils.loadFileIntoString(f);
		Document xml = XMLUtils.parseXML(content, null);
		WSDLSchema w1 = new WSDLSchema(uf, xml);
		
		// The old and new copies of this schema differ in content, so both equals and hashCode are
		// expected to tell them apart.
		File f2 = new File("data/in-the-wild/Proffer/new/ServiceLayerAPI.xsd");
		UploadedFile uf2 = new UploadedFile(f2, f2.getName());
		String content2 = FileUtils.loadFileIntoString(f2);
		Document xml2 = XMLUtils.parseXML(content2, null);
		WSDLSchema w2 = new WSDLSchema(uf2, xml2);
		
		assertFalse(w1.hashCode() == w2.hashCode());
		assertFalse(w1.equals(w2));
		assertFalse(w2.equals(w1));
	}
	
}
