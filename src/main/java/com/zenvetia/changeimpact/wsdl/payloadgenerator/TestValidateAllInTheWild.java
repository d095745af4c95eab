package com.zenvetia.changeimpact.wsdl.payloadgenerator;

import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParser;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestValidateAllInTheWild extends Base
{
  public void testParseGenerateValidate() throws Exception {
    File base = new File("data/in-the-wild");

    File[] wsdlDirs = base.listFiles(new FileFilter() {
    @Override
    public boolean accept(File pathname) {
       return pathname.isDirectory();
    }});

    List<File> dirs = new ArrayList<File>();
    for (File f : wsdlDirs) {
      dirs.add(f);
    }

    // Sorting by name makes the processing order the same on every run, since listFiles guarantees
    // no order.
    Collections.sort(dirs, new Comparator<File>()
    {
      @Override
      public int compare(File o1, File o2) {
        return o1.getName().compareTo(o2.getName());
      }});

    for (File dir : dirs) {
      processDir(dir);
    }
  }

  /**
   * The .skip file's content is printed as the reason for skipping; if reading it throws, the
   * method returns false and the directory is processed after all.
   */
  private boolean skip(File wsdlDir) {
  	File skipFile = new File(wsdlDir, ".skip");
  	if (skipFile.isFile()) {
  		try {
  			String msg = FileUtils.loadFileIntoString(skipFile);
  			System.out.println("Skipping because: " + msg);
  			return true;
  		} catch (Exception e) {} // ignore
  	}
	  
  	return false;
  }

  public void processDir(File dir) throws Exception {
	System.out.println("\nVALIDATING " + dir.getAbsolutePath());  
	if (skip(dir))
		return;

    File[] wsdls = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.getName().toLowerCase().endsWith(".wsdl");
      }
    });

    // Output from a previous run is removed before anything new is written.
    deleteDir(new File(dir, "RRs"));

    for (File mainWsdl : wsdls) {
      File errorFile = new File(mainWsdl.getAbsolutePath() + ".ERROR");
      // Clears a stale error report so that only failures from this run remain on disk.
      errorFile.delete();

      File rrDir = new File(mainWsdl.getAbsolutePath() + ".RRs");

      deleteDir(rrDir);
      
      try {
        System.out.println("Trying WSDL as main: " + mainWsdl.getName());
        WSDLParser p1 = parserFromFile(mainWsdl.getAbsolutePath());
        WSDL wsdl = parse(p1);
		rrDir.mkdirs();
        validateAllOperations(wsdl, rrDir);
      } catch (Exception ex) {
    	ex.printStackTrace();
    	try (PrintWriter fos = new PrintWriter(errorFile)) {
    		ex.printStackTrace(fos);
    	}
        // Rethrowing stops the remaining WSDLs and all later directories at the first failure.
        throw new RuntimeException(ex);
      }
    } // end WSDL
  }

  /**
   * Deletes depth first because File.delete fails on a non-empty directory; a path that does not
   * exist is ignored.
   */
  private void deleteDir(File rrDir) {
    if (!rrDir.exists()) {
      return;
    }

    File[] files = rrDir.listFiles();
    for (File f : files) {
      if (f.isFile()) {
        f.delete();
      }
      else {
        deleteDir(f);
      }
    }

    rrDir.delete();
  }

  /**
   * Recursively gathers files under dir, skipping exceptThisWsdl; the filter matches only .xsd
   * files.
   */
  private Set<File> collectXSDsAndWsdls(File dir, final File exceptThisWsdl) {
    Set<File> files = new HashSet<File>();

    File[] xsds = dir.listFiles(new FileFilter(){
      @Override
      public boolean accept(File pathname) {
        return pathname.getName().toLowerCase().endsWith(".xsd");
      }
    });
    for (File f: xsds) {
      if (f.equals(exceptThisWsdl)) {
        continue;
      }
      files.add(f);
    }

    
    File[] subDirs = dir.listFiles(new FileFilter(){
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });

    for (File d : subDirs) {
      files.addAll(collectXSDsAndWsdls(d, exceptThisWsdl));
    }

    return files;
  }  
}
