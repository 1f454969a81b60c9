package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * MemoryManager task.
 * MemoryManager.flush(<boolean>), the boolean parameter is optional and defaults to false.
 * 
 */
public class fMemoryTask extends fActionTask
{
  /**
   * Setup the task list
   * @param list the list to add the entries to
   */
  public static void setupTaskList(Vector<fActionTask> list)
  {
    // Both names create the same task; the flush form takes the optional boolean.
    list.add(new fMemoryTask("MemoryManager", "Forces the Realms Memory Manager to release used memory"));
    list.add(new fMemoryTask("MemoryManager.flush", "Forces the Realms Memory Manager to release used memory"));
  }

  private boolean force = false;
  /**
   * Allocates a new fMemoryTask object
   * @param aName the name of the task
   * @param aDescription the tasks description
   */
  public fMemoryTask(String aName, String aDescription)
  {
    super(aName, aDescription);
  }

  @Override
  public Hashtable<String, String> getParameterNames()
  {
    Hashtable<String, String> names = new Hashtable<String,String>();
    names.put("parameter", "If parameter = true then all used memory that can be released will be\nIf parameter = false then only used memory that is marked to be freed will be");
    return names;
  }

  public void setup(Queue<String> args)
  {
    // The first two queue entries are discarded. Only a third entry, if present, sets force.
    args.poll();
    args.poll();
    if (args.size() > 0)
    {
      // Any value other than "true" (case ignored) gives false.
      force = Boolean.valueOf(args.poll());
    }
  }

  @Override
  public fActionTask initialise(Queue<String> aArgs)
  {
    // A fresh task per invocation keeps the parsed force flag off the registered instance.
    fMemoryTask task = new fMemoryTask(super.getName(), super.getDescription());
    task.setup(aArgs);
    return task;
  }

  @Override
  public void execute()
  {
    // Raw free memory is always below the total, so users are always asked to release unless the
    // call is throttled.
    fMemoryManager.getInstance().callMemoryUsers(fMemoryManager.getInstance().getTotalMemory(), force);
  }

  @Override
  public void close()
  {

  }

  @Override
  public String help()
  {
    String help = "MemoryManager task.\n";
    help += "MemoryManager.flush(<boolean>), the boolean parameter is optional and defaults to false.\n";
    return help;
  }
}
