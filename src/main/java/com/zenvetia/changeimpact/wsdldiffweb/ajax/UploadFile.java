/*
 * Adds files to one side of a workset, either from uploaded form fields or by downloading a WSDL
 * from a URL, and then reruns processing for that side. Uploaded content is written to a temp file
 * chosen by its MD5 hash, and a zip archive is expanded through UploadedFileUtils before each
 * resulting file is added. Every add yields a new Side, so the final side is written back to the
 * workset before the processor runs. Download credentials are kept in a per-thread holder, and the
 * password and token are overwritten once processing returns.
 */
package com.zenvetia.changeimpact.wsdldiffweb.ajax;

import com.zenvetia.changeimpact.utils.DownloadFromServerUtils;
import com.zenvetia.changeimpact.utils.FileUtils;
import com.zenvetia.changeimpact.utils.HashUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.UploadedFileUtils;
import com.zenvetia.changeimpact.wsdldiffweb.process.IWebProcessor;
import com.zenvetia.changeimpact.wsdldiffweb.process.Side;
import com.zenvetia.changeimpact.wsdldiffweb.process.UploadedFile;
import com.zenvetia.changeimpact.wsdldiffweb.process.WhatToDo;
import com.zenvetia.changeimpact.wsdldiffweb.process.Workset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minidev.json.JSONObject;

public class UploadFile
{
  /**
   * Holds the credentials for pulling a WSDL from a server, filled from the request when a URL is
   * given.
   */
  public static class BackendPullCredentials
  {
    public String username;
    public String password;
    public String token;
  }

  /**
   * Each thread gets one holder, created on its first get; the values stay for later requests on
   * that thread until they are overwritten.
   */
  public static ThreadLocal<BackendPullCredentials> backendCredentials=new ThreadLocal<BackendPullCredentials>() 
  {
    @Override
    protected BackendPullCredentials initialValue() 
    {
        return new BackendPullCredentials();
    }
  };
  
  public enum UploadTo {OLD,NUE}
  
  @SuppressWarnings("unchecked")
  public static JSONObject post(Workset workset, Map<String, Object> params) throws Exception
  {
    // Multi-file uploads arrive as lists and single uploads as a string; both become parallel
    // lists where content i belongs to name i, so there must be at least as many contents as
    // names.
    Object object=params.get("file$$$fileName");
    List<String> fileNames=new ArrayList<String>();
    if (object instanceof List) fileNames=(List<String>)object;
    if (object instanceof String && StringUtils.isNotNullOrEmpty((String)object))
      fileNames.add((String)object);
    object=params.get("file");

    List<String> fileContents=new ArrayList<String>();
    if (object instanceof List) fileContents=(List<String>)object;
    if (object instanceof String && StringUtils.isNotNullOrEmpty((String)object))
      fileContents.add((String)object);

    String generation=(String)params.get("generation");
    Side side;
    WhatToDo whatToDo;
    // Only "nue" picks the new side; every other value, null included, picks the old side.
    if ("nue".equals(generation))
    {
      side=workset.getNueSide();
      whatToDo=WhatToDo.NEEDS_TO_RECOMPUTE_NUE;
    }
    else
    {
      side=workset.getOldSide();
      whatToDo=WhatToDo.NEEDS_TO_RECOMPUTE_OLD;
    }
    
    BackendPullCredentials bc=backendCredentials.get();
    String url=(String)params.get("url");
    // A URL takes precedence: any uploaded files in the same request are discarded, and only the
    // downloaded document is added.
    if (StringUtils.isNotNullOrEmpty(url))
    {
      fileNames.clear();
      fileContents.clear();
      bc.username=(String)params.get("username");
      bc.password=(String)params.get("password");
      bc.token=(String)params.get("token");
      
      UploadedFile downloaded=downloadWSDL(url);

      side=side.add(downloaded);
    }
    else
    { 
      // With nothing to add, this returns a message without changing the workset or running the
      // processor.
      if (fileNames.isEmpty() && StringUtils.isNullOrEmpty(url))
      {
        JSONObject ret=new JSONObject();
        ret.put("message", "Idly humming along. Upload something!");
        return ret;
      }
      
      //TODO : clean this up
      for (int i=0;i<fileNames.size();i++)
      {
        String fileName=fileNames.get(i);
        String fileContent=fileContents.get(i);

        // Content that names a file is read only when that file is an upload copy in the temp folder
        File fileContentFile=new File(fileContent);
        boolean isUploadCopy=fileContentFile.isFile()
            && FileUtils.getGlobalTempDirectory().getCanonicalFile().equals(fileContentFile.getCanonicalFile().getParentFile());
        if (isUploadCopy)
        {
          fileContent=FileUtils.loadFileIntoString(fileContentFile);
          fileContent=fileContent.trim();
        }

        // The temp file is named by a content hash, so identical content is written once and later
        // uploads of it reuse the existing file.
        String contentHash=HashUtils.md5(fileContent);
        File fileInTmpDir=FileUtils.fileInTmpDir(contentHash);
        if (!fileInTmpDir.isFile())
        {
          FileWriter fw=new FileWriter(fileInTmpDir,Charset.forName("UTF-8"));
          fw.write(fileContent);
          fw.close();
        }

        // Treat the upload as a zip archive if it has at least one entry
        // (read from the upload's own bytes: the text copy above would garble them)
        File zipSource=isUploadCopy?fileContentFile:fileInTmpDir;
        // Any failure while opening or reading the stream leaves isZip false, and the upload is
        // then added as a single file.
        boolean isZip=false;
        try
        {
          ZipInputStream zis=new ZipInputStream(new FileInputStream(zipSource));
          ZipEntry ze=zis.getNextEntry();
          zis.close();
          if (ze!=null) isZip=true;
        }
        catch (Exception e)
        {
        }

        if (isZip)
        {
          File base=FileUtils.tmpFile();
          List<UploadedFile> expanded=UploadedFileUtils.expandZip(base,zipSource);
                
          for (UploadedFile uf: expanded)
          {
            side=side.add(uf);
          }
        }
        else
        {
          // The display name comes from the request, and the file on disk is the hash-named copy.
          UploadedFile uf=new UploadedFile(fileInTmpDir,fileName);
          side=side.add(uf);
        }
      }
    }
    if ("nue".equals(generation)) workset.setNueSide(side);
    else workset.setOldSide(side);

    // Maybe this should bubble up to the Servlet class?
    IWebProcessor p=IWebProcessor.getProcessorInstance(workset);
    JSONObject process=p.process(workset,whatToDo);
    // The password and token are overwritten after processing; the username is left in place.
    bc.password="-------";
    bc.token="-------";
    return process;
  }
  
  /**
   * Tries the URL as given, then with ?wsdl, then with ?singleWsdl. An authorization failure on
   * the first try is rethrown at once, without the fallbacks. If all three attempts fail, the
   * error names the original URL and carries the last attempt's message.
   */
  private static UploadedFile downloadWSDL(String url) throws Exception
  {
    try
    { 
      return DownloadFromServerUtils.download(url);
    }
    catch (DownloadFromServerUtils.UnauthorizedException ex)
    {
      throw ex;
    }
    catch (Exception e)
    {
      try
      { 
        return DownloadFromServerUtils.download(url+"?wsdl");
      }
      catch (Exception e1)
      {
        try
        { 
          return DownloadFromServerUtils.download(url+"?singleWsdl");
        }
        catch (Exception ex)
        {
          throw new RuntimeException("Resource "+url+": HTTP "+ex.getMessage());
        }
      }
    }
  }
}
