/*
 * Loads every regular file in the old OMF directory into a fresh Side and parses it. It then
 * prints each parsed WSDL's target namespace, followed by the indented namespaces of the schemas
 * that WSDL uses. Nothing is asserted.
 */
package com.zenvetia.changeimpact.omf;

import com.zenvetia.changeimpact.Base;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;

public class TestWholeBundle extends Base {

	public void testAll() throws Exception {
		Side side = new Side(RandomUtils.randomId());
		File from = new File("data/in-the-wild/OMF/old/");
		// listFiles returns null when the directory is missing, so the loop then throws a
		// NullPointerException.
		File[] files = from.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				UploadedFile uf = new UploadedFile(file, file.getName());
				side = side.add(uf);
			}
		}

		// parse returns the Side that holds the parsed WSDLs, so the result replaces the local
		// variable.
		side = side.parse();
		
		side.getParsedWsdls().stream().forEach(w -> {
			System.out.println("WSDL "+w.getTargetNamespace());
			w.getUsedSchemas().stream().forEach(s -> {
				System.out.println("  XSD "+s.getTargetNamespace());
			});
		});
			
	}

}
