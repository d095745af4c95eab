/*
 * Checks that a Side built from an extracted zip parses into one top-level WSDL together with the
 * schemas it uses. Each test expands a zip into a new temporary directory and wraps the extracted
 * files as UploadedFile objects added to a Side. It then calls parse and checks the counts of used
 * schemas, bindings, port types, services and messages on the single WSDL returned.
 */
package com.zenvetia.changeimpact;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.utils.UploadedFileUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.util.List;

public class TestFindTheTopWsdl extends Base {

	public void testZipWithNestedDir() throws Exception {
		Side side = new Side(RandomUtils.randomId());
		// The temporary path is created as a directory before the zip is expanded into it.
		File base = FileUtils.tmpFile();
		base.mkdirs();

		UploadedFileUtils.expandZip(base, new File("data/imports/importWsdlZip/nested.zip"));
		File[] files = base.listFiles();
		for (File file : files) {
			if (file.isFile()){
				UploadedFile uf = new UploadedFile(file, file.getName());
				// Both add and parse return a Side, and the test always keeps the returned one for
				// the next call.
				side = side.add(uf);
			}
			// Only one level of subdirectory is walked. Every entry directly inside it, file or
			// not, is added as is.
			if (file.isDirectory()){
				File[] files2 = file.listFiles();
				for (File file2 : files2) {
					UploadedFile uf = new UploadedFile(file2, file2.getName());
					side = side.add(uf);
				}
				
			}
		}
		
		side = side.parse();
		List<WSDL> pw = side.getParsedWsdls();
		// The zip holds several files, but exactly one parsed WSDL is expected; the others are
		// taken in as schemas it uses, two of them.
		assertEquals(1, pw.size());
		WSDL wsdl = pw.get(0);
		
		assertEquals(2, wsdl.getUsedSchemas().size());
		assertEquals(1, wsdl.getBindings().size());
		assertEquals(1, wsdl.getPortTypes().size());
		assertEquals(1, wsdl.getServices().size());
		assertEquals(2, wsdl.getMessages().size());
		System.out.println(wsdl);
	}
	
	public void testZipWithPlainDir() throws Exception {
		Side side = new Side(RandomUtils.randomId());
		File base = FileUtils.tmpFile();
		base.mkdirs();

		UploadedFileUtils.expandZip(base, new File("data/imports/importWsdlZip/one-abstract.zip"));
		File[] files = base.listFiles();
		for (File file : files) {
			// This zip is expected to be flat, so every top-level entry is added without checking
			// whether it is a file.
			UploadedFile uf = new UploadedFile(file, file.getName());
			side = side.add(uf);
		}
		
		side = side.parse();
		List<WSDL> pw = side.getParsedWsdls();
		assertEquals(1, pw.size());
		WSDL wsdl = pw.get(0);
		System.out.println(wsdl);
		
		assertEquals(2, wsdl.getUsedSchemas().size());
		assertEquals(1, wsdl.getBindings().size());
		assertEquals(1, wsdl.getPortTypes().size());
		assertEquals(1, wsdl.getServices().size());
		assertEquals(2, wsdl.getMessages().size());
		
	}
}
