/*
 * Provides file helpers built around a per-user temp directory: recursive copying, BOM-aware text
 * loading, path-segment extraction, checking relative references and Java object serialization.
 * Text reading flows from loadFileIntoString through loadInputStreamIntoString to bomAwareReader.
 * createTempDirectory, tmpFile, getWorkDir and fileInTmpDir all start from getGlobalTempDirectory,
 * so their paths share one root.
 */
package com.zenvetia.changeimpact.utils;

import com.zenvetia.changeimpact.utils.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;

import net.pempek.unicode.UnicodeBOMInputStream;

public class FileUtils {
	/**
	 * Recreates the source tree under the destination, creating subdirectories as they are
	 * reached; each file keeps its name and overwrites any existing copy.
	 */
	public static void cloneAllFilesInDirectory(File destinationDirectory, File sourceDirectory) throws Exception {
		if(!destinationDirectory.exists()) destinationDirectory.mkdirs();
		File[] remoteFiles=sourceDirectory.listFiles();
		for(File remoteFile : remoteFiles) {
			if(remoteFile.isDirectory()) {
				File newLocalWd=new File(destinationDirectory,remoteFile.getName());
				cloneAllFilesInDirectory(newLocalWd, remoteFile);
			} else {
				cloneFile(destinationDirectory,remoteFile);
			}
		}
	}
	/**
	 * Copies only files whose name equals one of names, but every subdirectory is still created
	 * even when it holds no match.
	 */
	public static void cloneFiles(File destinationDirectory, File sourceDirectory, String... names) throws Exception {
		if(!destinationDirectory.exists()) destinationDirectory.mkdirs();
		File[] remoteFiles=sourceDirectory.listFiles();
		for(File remoteFile : remoteFiles) {
			if(remoteFile.isDirectory()) {
				File newLocalWd=new File(destinationDirectory,remoteFile.getName());
				cloneFiles(newLocalWd, remoteFile, names);
			} else {
				for(String name:names) {
					if(StringUtils.isEqual(name,remoteFile.getName())) cloneFile(destinationDirectory,remoteFile);
				}
			}
		}
	}

	public static File cloneFile(File destinationDirectory, String destinationName, File remoteFile) {
		try {
			File localFile=new File(destinationDirectory, destinationName);
			FileInputStream fis=new FileInputStream(remoteFile);
			FileOutputStream fos=new FileOutputStream(localFile);
			byte[] buf=new byte[4096];
			// Copies in 4 KB chunks until read returns -1 at end of stream.
			while(true) {
				int read=fis.read(buf);
				if(read<0) break;
				fos.write(buf,0,read);
			}
			fos.close();
			fis.close();
			return localFile;

		} catch (Exception ex) {
			// Any I/O failure is wrapped unchecked, so callers need not declare it.
			throw new RuntimeException(ex);
		}
	}
	public static File cloneFile(File destinationDirectory, File remoteFile) {
		return cloneFile(destinationDirectory, remoteFile.getName(), remoteFile);
	}

	/**
	 * The byte order mark is read and then skipped, so it never reaches the text; no BOM, or one
	 * not listed here, falls back to UTF-8.
	 */
	public static InputStreamReader bomAwareReader(InputStream fis) throws IOException {
		UnicodeBOMInputStream ubis=new UnicodeBOMInputStream(fis);
		UnicodeBOMInputStream.BOM bom=ubis.getBOM();
		ubis.skipBOM();
		final Charset charset;
		if(UnicodeBOMInputStream.BOM.NONE.equals(bom) || UnicodeBOMInputStream.BOM.UTF_8.equals(bom)) charset=Charset.forName("UTF-8");
		else if(UnicodeBOMInputStream.BOM.UTF_16_LE.equals(bom)) charset=Charset.forName("UTF-16LE");
		else if(UnicodeBOMInputStream.BOM.UTF_16_BE.equals(bom)) charset=Charset.forName("UTF-16BE");
		else if(UnicodeBOMInputStream.BOM.UTF_32_LE.equals(bom)) charset=Charset.forName("UTF-32LE");
		else if(UnicodeBOMInputStream.BOM.UTF_32_BE.equals(bom)) charset=Charset.forName("UTF-32BE");
		else charset=Charset.forName("UTF-8");


		return new InputStreamReader(ubis, charset);
	}

	public static String loadFileIntoString(File f) throws Exception {
		if(!f.exists()) return null;
		FileInputStream fis=new FileInputStream(f);
		return loadInputStreamIntoString(fis);
	}

	/**
	 * Line endings are normalized: every line, the last included, ends with one \n, so "a\r\nb"
	 * becomes "a\nb\n"; an empty stream yields an empty string.
	 */
	public static String loadInputStreamIntoString(InputStream is) throws Exception {

		InputStreamReader isr=bomAwareReader(is);
		StringBuilder sb=new StringBuilder();

		LineNumberReader lnr=new LineNumberReader(isr);
		while(true) {
			String line=lnr.readLine();
			if(line==null) break;
			sb.append(line).append("\n");
		}
		lnr.close();
		return sb.toString();
	}

	public static boolean isBrowserBrokenXML(File f){
		try {
			String s=loadFileIntoString(f);
			// True only when the text contains "-<" or "+<"; a missing file or a read error gives
			// false.
			if(s==null || !s.contains("-<")&&!s.contains("+<")) return false;
			else return true;
		} catch(Exception ex) {

		}
		return false;
	}


	/**
	 * Splits on the last forward slash and falls back to the last backslash only when there is
	 * none, so "a/b\c" gives "b\c".
	 */
	public static String getLastPathSegment(String rp) {
		int n=rp.lastIndexOf('/');
		if(n>=0) rp=rp.substring(n+1);
		else {
			// unix and windows file systems differ ...
			n=rp.lastIndexOf('\\');
			if(n>=0) rp=rp.substring(n+1);
		}
		return rp;
	}

	public static String checkAndSanitizeFileName(File topDir, String sl){
		int ss=sl.indexOf("//");
		if(ss>=0) {
			int ss2=sl.indexOf("/",ss+2);
			if(ss2>=0) sl=sl.substring(ss2+1);
		}
		ss=sl.indexOf(":/");
		if(ss>=0) sl=sl.substring(ss+2);
		sl=sl.replaceAll("[^a-zA-Z0-9_\\.\\-\\/]+",".");


		File wsdlFileDir=topDir.toPath().normalize().toFile();
		File finalFile=new File(wsdlFileDir,sl).toPath().normalize().toFile();
		boolean underWsdlFileDir=false;
		// Walks up from the normalized target until a parent equals topDir; "../x.xsd" under /t
		// normalizes to /x.xsd, climbs past / to null without a match and throws.
		do {
			if(wsdlFileDir.equals(finalFile.getParentFile())) {
				underWsdlFileDir=true;
				break;
			} else {
				finalFile=finalFile.getParentFile();
			}
		} while(finalFile!=null);
		if(!underWsdlFileDir) throw new RuntimeException("Relative reference outside of work directory");
		return sl;
	}
	/**
	 * Same splitting as getLastPathSegment, but a null path returns null.
	 */
	public static String getName(String fil){
		if(fil==null) return null;
		else {
			int s=fil.lastIndexOf('/');
			if(s>=0) return fil.substring(s+1);
			else {
				s=fil.lastIndexOf('\\');
				if(s>=0) return fil.substring(s+1);
				else return fil;
			}
		}
	}

	/**
	 * The folder sits under java.io.tmpdir, is named after user.name and is created on first use;
	 * without user.name the bare tmpdir is used.
	 */
	public static File getGlobalTempDirectory() {
		File baseDir=new File(System.getProperty("java.io.tmpdir"));
		String userName=System.getProperty("user.name");
		if(userName!=null) baseDir=new File(baseDir,"zenvetia."+userName);
		if(!baseDir.exists()) baseDir.mkdirs();
		return baseDir;
	}
	public static File createTempDirectory() {
		File baseDir=getGlobalTempDirectory();
		File subDir=new File(baseDir,IDUtils.tsid());
		subDir.mkdirs();
		return subDir;
	}
	public static File tmpFile() {
		File tmpdir=getGlobalTempDirectory();
		return new File(tmpdir,RandomUtils.randomId());
	}

	public static File getWorkDir(String id) {
		File tmpDir=getGlobalTempDirectory();
		File wd=new File(tmpDir,id);
		wd.mkdirs();
		return wd;
	}

	public static File fileInTmpDir(String fileName) {
		File tempDirectory=getGlobalTempDirectory();
		// The .tmp suffix is appended, so "report" becomes report.tmp in the shared folder.
		return new File(tempDirectory, fileName+".tmp");
	}

	/**
	 * Each run of characters other than letters, digits, underscore, dot and hyphen becomes one
	 * underscore: "a b/c" gives "a_b_c".
	 */
	public static String safeFileName(String key) {
		return key.replaceAll("[^a-zA-Z0-9_\\.\\-]+", "_");
	}

	public static void serialize(File f, Object obj) {
		try(ObjectOutputStream oos=new ObjectOutputStream(new FileOutputStream(f))) {
			oos.writeObject(obj);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to serialize to "+f.getAbsolutePath(),ex);
		}
	}
	/**
	 * Returns null both for a missing file and for any read or class failure, which is logged
	 * rather than thrown.
	 */
	public static Object deserialize(File f) {
		if(f.exists()) {
			try (ObjectInputStream ois=new ObjectInputStream(new FileInputStream(f))) {
				return ois.readObject();
			} catch (Exception ex) {
				Log.error("Failed to de-serialize "+f.getAbsolutePath(), ex);
			}
		}
		return null;
	}

	/**
	 * Returns null when the file is missing or cannot be read, so callers cannot tell the two
	 * apart.
	 */
	public static String loadFileIntoStringOrNull(File f) {
		try {
			return loadFileIntoString(f);
		} catch(Exception ex) {
			return null;
		}
	}
}
