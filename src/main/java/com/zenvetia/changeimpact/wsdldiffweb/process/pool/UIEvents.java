package com.zenvetia.changeimpact.wsdldiffweb.process.pool;

import com.zenvetia.changeimpact.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import net.minidev.json.JSONObject;

/**
 * Provides a way for the UI to query the completed tasks as they complete. Each completed
 * task that yields JSON has that JSON returned once; finished tasks are dropped from the list.
 */
public class UIEvents
{
  private static List<Future<Object>> results = Collections.synchronizedList(new ArrayList<>());

  /**
   * Hands the result of a task that the page waits for to the next heartbeat.
   */
  public static void add(Future<Object> result)
  {
    results.add(result);
  }

  public static List<JSONObject> getCompleted()
  {
    ArrayList<JSONObject> ret = new ArrayList<>();
    // Iterating a synchronized list needs a manual lock on it; otherwise a concurrent add can
    // throw ConcurrentModificationException.
    synchronized (results)
    {
      for (Iterator<Future<Object>> it = results.iterator(); it.hasNext();)
      {
        Future<Object> next = it.next();
        // Unfinished futures stay in the list for a later call.
        if (next.isDone())
        {
          try
          {
            Object o = next.get();
            if (o instanceof JSONObject jo)
              ret.add(jo);
            else if (o != null)
              Log.error("Got non-JSON result: " + o.getClass().getCanonicalName());
          }
          catch (Exception ex)
          {
            Log.error("Failed to get result", ex);
          }
          finally
          {
            // Dropped even after a failure or a non-JSON result, so each finished future is seen
            // once.
            it.remove();
          }
        }
      }
    }
    return(ret);
  }
}
