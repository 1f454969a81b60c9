/*
 * Servlet that reports server health as JSON, reusing its last result for ten seconds. Each fresh
 * check walks every monitorable registered with the foundation health monitor, records the name
 * and message of those in warning or error, and folds them into one overall status. The result and
 * its HTTP code live in instance fields shared by all requests, which service guards by being
 * synchronized. Instances come only from the static getInstance, which creates one lazily.
 */
package com.zalvavio.nirvana.server.plugins.modules.healthmonitor;

import com.zalvavio.foundation.base.fHealthMonitor;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nHttpServletResponse;
import com.zalvavio.nirvana.server.status.health.HealthCheckResult;
import com.zalvavio.nirvana.server.status.health.HealthStatusMonitorable;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HealthMonitorServlet extends HttpServlet 
{
  private static HealthMonitorServlet myInstance = null;

  /**
   * Milliseconds; requests arriving within this window after the last check reuse the stored
   * result.
   */
  private static final long MIN_CHECK_INTERVAL = 10000;
  private long lastRuntime = 0;
  /**
   * -1 means no check has run yet, which forces the first request to run one even inside the
   * window.
   */
  private int lastHTTPStatusCode=-1;
  private JSONObject lastStateDetails = new JSONObject();
  
  
  private HealthMonitorServlet() 
  {
    
  }

	public static HealthMonitorServlet getInstance() 
	{
    if(myInstance == null) 
    {
      myInstance = new HealthMonitorServlet();
    }
    return myInstance;
	}

  @Override
  public synchronized void service(ServletRequest request, ServletResponse response) throws java.io.IOException 
  {
    long time = System.currentTimeMillis();
    
    // The cast requires the container to pass this server's own response type; any other response
    // class throws ClassCastException.
    nHttpServletResponse httpResponse = (nHttpServletResponse)response;
    
    if ((time - lastRuntime) < MIN_CHECK_INTERVAL && lastHTTPStatusCode != -1){
      sendHealth(httpResponse, lastStateDetails, lastHTTPStatusCode);
      return;
    }
      
    // The timestamp is taken before the check, so the window counts from when the check started.
    lastRuntime = time;
    JSONObject details = new JSONObject();
    HealthCheckResult status = getHealthStatusFromMonitorTask(fHealthMonitor.getInstance().list(), details);
    
    // Rebuilt from scratch so details from an earlier check never carry over.
    lastStateDetails = new JSONObject();

    String msg = "OK";
    switch (status) {
    case ERR:
      msg = "ERROR";
      break;

    case WARN:
      msg = "WARNING";
      break;
    
    default:
      break;
    }
    
    lastStateDetails.put("ServerStatus", msg);
    
    lastStateDetails.put("ServerStatusDetails", details);
    // Warnings still give 200 and only an error gives 503; for example one WARN and one ERR
    // monitor yield ERROR with 503.
    if (status!=HealthCheckResult.ERR){
      lastHTTPStatusCode = HttpServletResponse.SC_OK;
    } else {
      lastHTTPStatusCode=HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    }
    sendHealth(httpResponse, lastStateDetails, lastHTTPStatusCode);
  }


  /**
   * ERR outranks WARN, which outranks OK: once any monitor reports ERR the result stays ERR.
   * Monitorables that are not health-status monitors are skipped, OK monitors add no entry, and
   * two monitors with the same name leave only the later message.
   */
  private HealthCheckResult getHealthStatusFromMonitorTask(Iterator<fMonitorable> itr, JSONObject details) 
  {
    HealthCheckResult newStatus = HealthCheckResult.OK;
    while (itr.hasNext()) {
      fMonitorable item = itr.next();
      if (item instanceof HealthStatusMonitorable) {
        HealthStatusMonitorable mon = (HealthStatusMonitorable)item;
        
        HealthCheckResult status = mon.getHealthStatus();
        if (status == HealthCheckResult.ERR) {
          details.put(mon.getName(), mon.getErrorMessage());
          newStatus = HealthCheckResult.ERR;
        } else if (status == HealthCheckResult.WARN) {
          details.put(mon.getName(), mon.getErrorMessage());
          if (newStatus != HealthCheckResult.ERR) {
            newStatus = HealthCheckResult.WARN;
          }
        }
      }
    }
    return newStatus;
  }
  
  
  void sendHealth(nHttpServletResponse response,  JSONObject json, int httpStatusCode) throws java.io.IOException
  {
    response.getOutputStream().print(json.toString()); 
    response.setStatus(httpStatusCode);			
  }
}
