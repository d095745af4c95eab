/*
 * Runs named tasks on a shared executor and tracks which names are still running. submit records a
 * start time under the name, then hands a wrapper to the executor, and the wrapper deletes that
 * record when the task ends. runsSince reads the record to report since when a name has been
 * running.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process.pool;

import com.zenvetia.changeimpact.utils.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Provides a task pool that is growable. The caller can also query if a given task is 
 * in progress.
 */
public class WorkerPool
{
  /**
   * Starts a new virtual thread for each task, so tasks are never queued and there is no size
   * limit.
   */
  private static ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
  private static class InProgress
  {
    /**
     * Taken when submit creates the entry, so it is the submit time rather than the moment the
     * task begins running.
     */
    public long started = System.currentTimeMillis();
    public Future result;
  }
  
  /**
   * Keyed by task name.
   */
  private static ConcurrentHashMap<String, InProgress> inProgress = new ConcurrentHashMap<>();
  
  public static Future submit(String name, Callable task)
  {
    Log.info("Submitted task " + name);
    RemoveFromListWhenDone<Object> rem = new RemoveFromListWhenDone<>(name, task);
    
    // Stored before the task starts, so a task that ends at once still removes its entry.
    InProgress ip = new InProgress();
    inProgress.put(name, ip);

    Future<Object> result = pool.submit(rem);
    ip.result = result;
    
    return(result);
  }
  
  /**
   * Returns the start time in milliseconds of the named task, or null once the task has finished
   * or if it was never submitted.
   */
  public static Long runsSince(String name)
  {
    InProgress ip = inProgress.get(name);
    if (ip != null)
    {
      Log.info("Checking for task " + name + ", in progress since = " + ip.started);
      return(ip.started);
    }
    return(null);
  }
  
  public static class RemoveFromListWhenDone<T> implements Callable<T>
  {
    private String name;
    private Callable<T> nested;
    public RemoveFromListWhenDone(String name, Callable<T> nested)
    {
      this.name = name;
      this.nested = nested;
    }

    @Override
    public T call() throws Exception
    {
      try
      {
        return(nested.call());
      }
      finally
      {
        Log.info("Completed task " + name);
        // Runs in finally, so a task that throws also loses its entry.
        inProgress.remove(name);
      }
    }
  }
}
