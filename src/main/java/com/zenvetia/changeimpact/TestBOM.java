/*
 * Loads the same schema from files whose names mark different Unicode encodings. Each file is
 * parsed, and XMLUtils must classify every one of them as SCHEMA.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.XMLUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;

import junit.framework.TestCase;

import org.w3c.dom.Document;

public class TestBOM extends TestCase
{
	
	public void testBasic() throws Exception {
		File xsd = new File("data/in-the-wild/BOM/new/Oasis200401WssWssecurityUtilityV1.xsd");
		assertFileType(UploadedFile.FileType.SCHEMA, xsd);
		xsd = new File("data/in-the-wild/BOM/new/Oasis200401WssWssecurityUtilityV1_UTF16BE.xsd");
		assertFileType(UploadedFile.FileType.SCHEMA, xsd);
		xsd = new File("data/in-the-wild/BOM/new/Oasis200401WssWssecurityUtilityV1_UTF32BE.xsd");
		assertFileType(UploadedFile.FileType.SCHEMA, xsd);
		xsd = new File("data/in-the-wild/BOM/new/Oasis200401WssWssecurityUtilityV1_UTF16LE.xsd");
		assertFileType(UploadedFile.FileType.SCHEMA, xsd);
		xsd = new File("data/in-the-wild/BOM/new/Oasis200401WssWssecurityUtilityV1_UTF32LE.xsd");
		assertFileType(UploadedFile.FileType.SCHEMA, xsd);
	}

	/**
	 * Any exception from loading or parsing fails the test just as a wrong document type does.
	 */
	private void assertFileType(UploadedFile.FileType ft, File fil) throws Exception
	{
		String content = FileUtils.loadFileIntoString(fil);
		Document doc = XMLUtils.parseXML(content, null);
		assertEquals(ft, XMLUtils.getDocType(doc));
	}
	
	
}
