/*
 * Loads a class by name through the shared extension class loader and, if the instance is an
 * nClientTask, runs it against a newly created loop-URL session. Anything written to the task's
 * PrintWriter goes to the server logger. initialise builds a configured copy from a parameter
 * queue, execute runs that copy, and close releases the loaded class. The class loader and the
 * session counter are static, so every instance shares them.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.system.fServletClassLoader;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.server.api.nClientTask;
import com.zalvavio.nirvana.server.initialisation.nFinalTask;
import com.zalvavio.nirvana.server.nConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class nUserTask extends fActionTask {

  public static void setupTaskList(Vector<fActionTask> aTaskList) {
    aTaskList.addElement(new nUserTask("UserTask", "Performs a user written task"));
    
  }
  private static fServletClassLoader myClassLoader = null;
  /**
   * This variable gets incremented to generate a unique loop server url
   */
  private static int myCounter = 0;
  private String myUserClassname;
  private String[] myArgs;
  public nUserTask(String aName, String aDescription) {
    super(aName, aDescription);   
    // Only the first construction fetches the loader; later instances reuse it.
    if (myClassLoader == null) {
      myClassLoader =  nFinalTask.getExtensionClassLoader();
    }
  }
  public Hashtable<String, String> getParameterNames() {
    Hashtable<String,String> h = new Hashtable<String,String>();
    h.put("Classname", "Name of the Class to execute");
    return h;
  }
  
  public class nUserWriter extends Writer {
    StringBuffer sb = new StringBuffer();
    /* (non-Javadoc)
     * @see java.io.Writer#close()
     */
    public void close() throws IOException {
      //Do nothing 
    }

    /* (non-Javadoc)
     * @see java.io.Writer#flush()
     */
    public void flush() throws IOException {
      // Each flush logs the buffered text with the class name as a prefix, then starts an empty
      // buffer. The PrintWriter in execute flushes automatically, so each println becomes one log
      // entry.
      String s = "ClientTask "+nUserTask.this.myUserClassname+"> " + sb.toString();
      nConstants.logger.info(s);
      sb = new StringBuffer();
    }

    /* (non-Javadoc)
     * @see java.io.Writer#write(char[], int, int)
     */
    public void write(char[] buf, int s, int e) throws IOException {
      sb.append(buf,s,e);
    }
    
  }
  public void execute() {
    try {
      // Instances that are not an nClientTask are released straight away. Any failure, including
      // one thrown by the user task, is logged.
      Object clazz = myClassLoader.getInstance(myUserClassname);
      if (clazz instanceof nClientTask) {
        nSession myNSession = create_nSession();
        if (myNSession == null) {
          throw new IllegalStateException("Unable to create session for " + myUserClassname);
        }
        try {
          ((nClientTask)clazz).run(myNSession, new PrintWriter(new nUserWriter(), true), myArgs);
        } finally {
          // Closing in finally releases the session even when the user task throws.
          myNSession.close();
        }
      } else {
        // Non-nClientTask classes are released at once, since they are never run.
        myClassLoader.release(myUserClassname);
      }
    } catch (Throwable t) {
      //not much we can do here we just need to be cleaned up
      nConstants.logger.info("ClientTask " + myUserClassname + " failed: " + t);
    }
  }

  public fActionTask initialise(Queue<String> aParms) {
    nUserTask u = new nUserTask(super.getName(), super.getDescription());
    // The first two queued entries are discarded. The third becomes the class name and all
    // remaining entries become arguments, so [a, b, Foo, x, y] yields class Foo with args {x, y}.
    aParms.poll(); 
    aParms.poll(); 
    u.myUserClassname = aParms.poll();

    Vector<String> myVec = new Vector<String>();
    while (aParms.size() != 0) {
      myVec.add(aParms.poll());
    }
    u.myArgs = new String[myVec.size()];
    for (int i = 0; i < myVec.size(); i++) {
      u.myArgs[i] = myVec.elementAt(i);
    }
    return u;
  }
  

  public void close() {
    myClassLoader.release(myUserClassname);
  }
  public String help() {
    return "UserTask(<Classname of nClientTask>, <Nirvana Username>, arg1, arg2,...);";
  }

  private nSession create_nSession() {
    try{
      String userName = getSubject().getUser();
      String hostname = getSubject().getHost();
      nSession myNSession = nSessionFactory.create( new nSessionAttributes("loop://" + hostname+":"+myCounter++ + "/" + userName ));
      myNSession.init();
      return myNSession;
    }catch (Throwable th){
      // Any failure yields null, which execute turns into an IllegalStateException that is then
      // logged.
      return null;
    }
  }
}
