/*
 * Holds the uploaded files and parsed WSDLs of one side of a comparison, persisted through
 * CacheWithAsyncDiskBacking. Only the id is serialized; the lists are loaded lazily from a state
 * entry keyed by the id plus ".state", which maps file paths to display names and lists the cache
 * keys of parsed WSDLs. add, remove and parse leave the receiver's lists as they were and return a
 * new Side with a random id that is already saved, so callers must keep the returned side.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl.WSDL;
import com.zenvetia.changeimpact.wsdl.parser.WSDLParserUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class Side implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String sideId;
  /**
   * Deserialization does not restore transient fields: the lists come back null and isLoaded
   * false, and loadState handles both.
   */
  private transient boolean isLoaded=false;
  private transient List<UploadedFile> files=new ArrayList<UploadedFile>();
  private transient List<WSDL> parsedWsdls=new ArrayList<WSDL>();
  
  public Side(String sideId)
  {
    if ("old".equals(sideId) || "new".equals(sideId))
      throw new RuntimeException("Legacy naming: "+sideId);
    this.sideId=sideId;
  }
  
  public List<UploadedFile> getUploadedFiles()
  {
    if (!isLoaded) loadState();
    return Collections.unmodifiableList(files);
  }

  public List<WSDL> getParsedWsdls()
  {
    if (!isLoaded) loadState();
    return Collections.unmodifiableList(parsedWsdls);
  }

  /**
   * Rebuilds the lists from stored state. With no stored state the side loads empty, which is how
   * a fresh id becomes an empty side. A listed file that is missing from disk aborts the load.
   */
  public void loadState()
  {    
    Log.info("Loading side for "+sideId);
    
    if (files==null) files=new ArrayList<UploadedFile>();
    if (parsedWsdls==null) parsedWsdls=new ArrayList<WSDL>();
    files.clear();
    parsedWsdls.clear();

    JSONObject state=(JSONObject)CacheWithAsyncDiskBacking.get(sideId+".state");
    if (state!=null)
    {
      JSONObject fjo=(JSONObject)state.get("files");
      // The json-smart JSONObject is a HashMap, so files come back in hash order rather than in
      // the order they were added.
      for (Map.Entry<String, Object> me : fjo.entrySet()) 
      {
        File ff=new File(me.getKey());
        String fn=(String)me.getValue();

        if (!ff.isFile()) throw new RuntimeException(ff.getAbsolutePath()+" not found. Maybe removed.");
        
        UploadedFile uf=new UploadedFile(ff,fn);
        files.add(uf);
      }
      
      JSONArray wa=(JSONArray)state.get("wsdls");
      if (wa!=null)
      {
        for (String key: wa.toArray(new String[0]))
        {
          WSDL wsdl=(WSDL)CacheWithAsyncDiskBacking.get(key);
          parsedWsdls.add(wsdl);
        }
      }
    }
    isLoaded=true;
  }
  
  /**
   * Stores each parsed WSDL in the cache under its source hash and keeps only those keys in the
   * state. Marking the side loaded stops the getters from replacing the in-memory lists with a
   * reload.
   */
  public void saveState()
  {
    isLoaded=true;
    JSONObject state=new JSONObject();
    JSONObject fjo=new JSONObject();
    
    for (UploadedFile uf: files)
      fjo.put(uf.getFileOnDisk().getAbsolutePath(),uf.getFileNameForUser());
    state.put("files",fjo);
    
    //Store the parsed structures in the cache
    //
    JSONArray wa=new JSONArray();
    for (WSDL w: parsedWsdls)
    {
      String key=w.getSourceHash();
      CacheWithAsyncDiskBacking.put(key,w);
      wa.add(key);
    }
    state.put("wsdls",wa);

    CacheWithAsyncDiskBacking.put(sideId+".state",state);
  }
  
  public Side add(UploadedFile uf)
  {
    if (!isLoaded) loadState();
    // Duplicates are detected by content hash, not by name; a duplicate returns this same side
    // unchanged, and nothing is saved.
    for (UploadedFile alreadyUploaded: files)
    {
      if (alreadyUploaded.equals(uf))
      {
        Log.warning("Skipping uploaded duplicate "+uf);
        return this;
      }
    }
    
    Side clone=new Side(RandomUtils.randomId());
    clone.files.addAll(files);
    clone.files.add(uf);
    // Parsed WSDLs are carried over as they are; the new file is not parsed here.
    clone.parsedWsdls.addAll(parsedWsdls);
    clone.saveState();
    return clone;
  }
  
  public Side remove(String fileName)
  {
    if (!isLoaded) loadState();
    
    Side clone=new Side(RandomUtils.randomId());
    clone.files.addAll(files);
    clone.parsedWsdls.addAll(parsedWsdls);
    
    // An empty name removes every file
    for (Iterator<UploadedFile> it=clone.files.iterator();it.hasNext();)
    {
      UploadedFile uf=it.next();
      if (fileName.isEmpty() || uf.getFileNameForUser().equals(fileName))
        it.remove();
    }
    clone.saveState();
    return clone;
  }
  
  /**
   * Side objects are cached under the bare id and their state under the id plus ".state". Sides
   * made by add, remove and parse only save state, so the first lookup of their id builds them
   * here. A null id yields null.
   */
  public static Side findSideById(String sideId)
  {
    if (sideId==null) return null;
    Side side=(Side)CacheWithAsyncDiskBacking.get(sideId);
    if (side!=null) return side;
    
    side=new Side(sideId);
    side.loadState();
    CacheWithAsyncDiskBacking.put(sideId,side);
    return side;
  }
  
  public String getId()
  {
    return sideId;
  }
  
  public Side parse() throws Exception
  {
    // Reads files directly, without calling loadState, so this side should already be loaded; the
    // freshly parsed set replaces any earlier WSDLs.
    Side clone=new Side(RandomUtils.randomId());
    clone.files.addAll(files);
    
    clone.parsedWsdls.clear();
  
    Set<WSDL> wsdls=WSDLParserUtils.parseAllFiles(clone.files);
    for (WSDL w: wsdls) 
    {
      clone.parsedWsdls.add(w);
    }
    
    clone.saveState();    
    return clone;
  }  
}
