package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class UploadedFileUtils {

	/**
	 * Writes each file entry of the zip under base, keeping its path in the archive, so relative
	 * imports between the files still resolve. Directory entries are skipped. Each file is named
	 * for the user by its path in the archive, e.g. "xsd/types.xsd". The bytes are copied as they
	 * are. Entry names are not checked, so an entry with ".." in its path lands outside base.
	 */
	public static List<UploadedFile> expandZip(File base, File zip) throws IOException {
		List<UploadedFile> ret = new ArrayList<UploadedFile>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			while (true) {
				ZipEntry ze = zis.getNextEntry();
				if (ze == null) break;
				if (ze.isDirectory()) continue;

				File file = new File(base, ze.getName());
				file.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(file)) {
					IOUtils.copy(zis, os);
				}
				ret.add(new UploadedFile(file, ze.getName()));
			}
		}
		return ret;
	}
}
