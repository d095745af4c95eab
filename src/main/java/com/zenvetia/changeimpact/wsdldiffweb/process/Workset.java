/*
 * Ties a workset id to the ids of its old and new sides and persists that pair as a state entry in
 * CacheWithAsyncDiskBacking. Workset objects are cached under their id, and the state under the id
 * plus ".state". Sides are replaced rather than edited, so setting a side stores the new side id
 * and saves at once. Cloning copies the ids, so both worksets start out pointing at the same side
 * states.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.utils.CacheWithAsyncDiskBacking;
import com.zenvetia.changeimpact.utils.RandomUtils;
import com.zenvetia.changeimpact.utils.log.Log;

import java.io.Serializable;
import java.util.Objects;

import net.minidev.json.JSONObject;

public class Workset implements Serializable
{
  public static final String MATCHES="MATCHES";
  public static final String JSON="JSON";
  
  private boolean isLoaded=false;

  private String id;
  private String oldSideId;
  private String nueSideId;
  
  public Workset(String id)
  {
    this.id=id;
    // A new workset gets fresh random side ids by default. loadState overwrites them when stored
    // state exists; otherwise they resolve to empty sides on their first lookup.
    oldSideId=RandomUtils.randomId();
    nueSideId=RandomUtils.randomId();

    loadState();
  }
  
  public String getId()
  {
    return id;
  }

  public void loadState()
  {
    JSONObject ws=(JSONObject)CacheWithAsyncDiskBacking.get(this.id+".state");
    if (ws!=null)
    {
      oldSideId=(String)ws.get("oldSideId");
      nueSideId=(String)ws.get("nueSideId");
    }
    
    isLoaded=true;
  }

  public void saveState()
  {
    JSONObject state=new JSONObject();
    state.put("oldSideId", oldSideId);
    state.put("nueSideId", nueSideId);
    CacheWithAsyncDiskBacking.put(this.id+".state",state);
  }
  
  @Override
  public Workset clone()
  {
    String newWorksetId=RandomUtils.randomId();
    
    Log.info("Cloning workset "+this.id+" to "+newWorksetId);
    // The new workset is given fresh side ids and then takes this one's ids. Because sides are
    // replaced rather than edited, later changes in either workset do not affect the other.
    Workset clone=new Workset(newWorksetId);
    clone.oldSideId=this.oldSideId;
    clone.nueSideId=this.nueSideId;
    
    clone.saveState();

    CacheWithAsyncDiskBacking.put(newWorksetId,clone);
    Log.info("Cloned workset " + this.id + " to " + newWorksetId);
    return clone;
  }
  
  public static Workset findWorksetById(String worksetId)
  {
    Workset ws=(Workset)CacheWithAsyncDiskBacking.get(worksetId);
    if (ws!=null) return ws;

    Log.info("Loading workset for "+worksetId);
    Workset workset=new Workset(worksetId);
    workset.loadState();
    
    CacheWithAsyncDiskBacking.put(worksetId,workset);
    return workset;
  }

  /**
   * Equality and hashing depend only on the workset id.
   */
  @Override public int hashCode()
  {
    return Objects.hash(id);
  }
  @Override public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Workset other = (Workset) obj;
    return Objects.equals(id, other.id);
  }
  
  /// OLD ///
  
  public Side getOldSide()
  {
    return Side.findSideById(this.oldSideId);
  }

  public void setOldSide(Side side)
  {
    this.oldSideId=side.getId();
    saveState();
  }  

  /// NUE ///
  
  public Side getNueSide()
  {
    return Side.findSideById(this.nueSideId);
  }
  
  public void setNueSide(Side side)
  {
    this.nueSideId=side.getId();
    saveState();
  }  
}
