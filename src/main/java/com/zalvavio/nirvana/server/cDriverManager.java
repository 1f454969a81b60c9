/*
 * Keeps the server's interface (adapter) configurations in memory, persists them through
 * nStorage's load and save hooks, and starts and stops the server drivers built from them. Two
 * name-keyed maps hold the state: one maps each interface name to its nDriverStatus, and the other
 * holds only multicast configs, which also appear in the first map. Callers add, modify or delete
 * configs, and each change marks the store dirty and is pushed to the registered triggers. start
 * and stop create or close drivers, attach HTTP plugin managers, and report to an optional
 * listener. A scheduled task re-sends every status to the triggers each second.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fLoopConfig;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.configuration.fPluginConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fStreamHelper;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.drivers.fStatusHandler;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.multicast.server.fMulticastServer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.config.cRuntime;
import com.zalvavio.nirvana.server.plugins.nPlugin;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.proxyHandler.ClientAcceptHandler;
import com.zalvavio.nirvana.server.storage.nStorage;
import com.zalvavio.nirvana.server.tasks.nInterfaceTrigger;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class cDriverManager extends nStorage
{
  private static final String sFile = "adapters.nst";
  private static final int sVersion = -5;
  /**
   * Primary registry keyed by the config name as given; lookups by name through find and
   * getDriverStatus instead scan values and compare case-insensitively.
   */
  private final String2ObjectOpenAddressingHashMap<nDriverStatus> myDriverConfig;
  /**
   * Multicast configs only, keyed by name; each one here also has a status entry in
   * myDriverConfig, added by add or loadState.
   */
  private final String2ObjectOpenAddressingHashMap<fMulticastConfig> myMulticastConfig;
  /**
   * Observers told of every add, delete, modify and periodic integrity pass, in registration
   * order.
   */
  private final ArrayList<nInterfaceTrigger> myTriggers;
  private cDriverManagerListener myListener;
  private fAcceptHandler myHandler;

  public cDriverManager(String baseDir) {
    // The base directory is concatenated with the file name with no separator added, so it must
    // already end with one.
    super(baseDir + "adapters.nst");
    myDriverConfig = new String2ObjectOpenAddressingHashMap();
    myMulticastConfig = new String2ObjectOpenAddressingHashMap();
    myHandler = null;

    // The server-wide NIO switch is turned off here when the runtime disables NIO drivers, before
    // any driver is created by start.
    if (fNIOManager.available()) {
      if (!(nRuntime.sEnableNIODrivers)) {
        fNIOManager.setAvailable(false);
        fLogger.println(fLogger.sLog, "Startup: Server disabling NIO communications");
      }
      else
      {
        fLogger.println(fLogger.sLog, "Startup: Server enabling NIO communications");
      }

    }

    myTriggers = new ArrayList();

    // Registering happens inside the IntegrityCheck constructor, so the scheduler keeps this task
    // alive even though no reference is stored here.
    new IntegrityCheck();
  }

  public static cDriverManager getInstance()
  {
    return tlr.getDriverManager();
  }

  public void close()
  {
  }

  /**
   * Incremented only by mod, so it counts modifications rather than adds or deletes.
   */
  private int myUpdateCount = 0;

  public void setListener(cDriverManagerListener listener) {
    myListener = listener;
  }
  public void setHandler(fAcceptHandler handler) {
    myHandler = handler;
  }

  /**
   * The getters below pass single-bit masks (1, 2, 4, 8) to locateConfig, so one multicast config
   * whose use mask has several bits set can serve several roles.
   */
  public fMulticastConfig getClusterMulticastConfig() {
    return locateConfig((byte) 1);
  }

  public synchronized fMulticastConfig getDatagrouConfig() {
    return locateConfig((byte) 2);
  }

  public fMulticastConfig getChannelMulticastConfig() {
    return locateConfig((byte) 4);
  }

  public fMulticastConfig getStatusUpdateMulticastConfig() {
    return locateConfig((byte) 8);
  }

  /**
   * Returns a clone of the first multicast config, in map iteration order, whose use mask shares a
   * bit with multicastUse, or null if none does. The active port of the stored config is bumped
   * under its own lock before cloning, so each caller gets a distinct port. For example, a fresh
   * config at -1 is served with 1025, and the next call gets 1026. The stored config keeps the
   * counter, and the clone carries the value.
   */
  private fMulticastConfig locateConfig(byte multicastUse) {
    Iterator keys = myMulticastConfig.values().iterator();
    while (keys.hasNext()) {
      fMulticastConfig config = (fMulticastConfig)keys.next();
      if ((config.getMulticastUse() & multicastUse) != 0) {
        fMulticastConfig served;
        synchronized (config) {
          if (config.getActivePort() == -1) {
            config.setActivePort(1025);
          }
          else {
            config.setActivePort(config.getActivePort() + 1);
          }
          served = config.getClone();
        }
        return served;
      }
    }

    return null;
  }

  // Increments the lowest three bytes of the multicast address as one 24-bit counter
  private void rotateAddress(fMulticastConfig served)
    throws Exception
  {
    InetAddress a = InetAddress.getByName(served.getMulticastAddress());
    byte[] addr = a.getAddress();
    int ad = ((addr[(addr.length - 3)] & 0xFF) << 16) + ((addr[(addr.length - 2)] & 0xFF) << 8) + (addr[(addr.length - 1)] & 0xFF);

    ad++;

    addr[(addr.length - 1)] = (byte)(ad & 0xFF);
    addr[(addr.length - 2)] = (byte)(ad >> 8 & 0xFF);
    addr[(addr.length - 3)] = (byte)(ad >> 16 & 0xFF);

    a = InetAddress.getByAddress(addr);
    served.setMulticastAddress(a.getHostAddress());
  }

  /**
   * Matches by object identity against the driver each status currently holds, so a stopped
   * interface, whose driver was reset to null, is never found.
   */
  public synchronized fDriverConfig getDriverConfiguration(fServerDriver drver)
  {
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus status = (nDriverStatus)i.next();
      if (status.getServerDriver() == drver) {
        return status.getConfig();
      }
    }

    return null;
  }

  /**
   * Decides whether a connection's subject may use the given proxy driver. An unknown proxy
   * driver, or a proxy config whose check passes for the subject, allows it. Otherwise the subject
   * is refused if any other interface's config passes the same check, and allowed if none does.
   * For example, a subject that passes only on interface B is refused on proxy A but not on an
   * unrelated proxy where nobody passes.
   */
  public synchronized boolean isAuthorised(fDriver driver, fServerDriver proxyDriver) {
    fDriverConfig proxyConfig = getDriverConfiguration(proxyDriver);
    if (proxyConfig == null) {
      return true;
    }
    if (proxyConfig.check(driver.getSubject(), 32L, false, false)) {
      return true;
    }
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus config = (nDriverStatus)i.next();
      if ((config.getServerDriver() != proxyDriver) && 
        (config.getConfig().check(driver.getSubject(), 32L, false, false))) {
        return false;
      }
    }

    return true;
  }

  public Iterator<nDriverStatus> getAdapters()
  {
    return myDriverConfig.values().iterator();
  }

  /**
   * Returns the first free key of the form baseKey plus a counter from 0. For example, with "nhp0"
   * and "nhp1" taken, nextKey("nhp") gives "nhp2". The test uses the map's exact, case-sensitive
   * keys.
   */
  public String nextKey(String baseKey) {
    int counter = 0;

    String newKey = baseKey + counter;

    while (myDriverConfig.get(newKey) != null) {
      counter++;
      newKey = baseKey + counter;
    }

    return baseKey + counter;
  }

  public int size() {
    return myDriverConfig.size();
  }

  public void addPluginToAllHTTP(fPluginConfig pc)
  {
    addPluginToAllHTTP(pc, Boolean.valueOf(false));
  }

  /**
   * Appends the plugin config to every HTTP interface, or only to those whose protocol is "nhps"
   * when nhpsOnly is true. For interfaces already started, each registered plugin whose name
   * matches, ignoring case, is also instantiated, initialised with the plugin's settings and
   * mounted on the live plugin manager. The store is marked changed only if at least one config
   * was touched.
   */
  public void addPluginToAllHTTP(fPluginConfig pc, Boolean nhpsOnly)
  {
    boolean flg = false;
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus ds = (nDriverStatus)i.next();
      if (ds.getConfig() instanceof fHTTPConfig) {
        fHTTPConfig conf = (fHTTPConfig)ds.getConfig();
        if ((!nhpsOnly.booleanValue()) || (conf.getProtocol().equals("nhps"))) {
          conf.getPlugin().add(pc);
          flg = true;

          if (ds.getStatus() == nDriverStatus.s_started)
          {
            fServerDriver driver = ds.getServerDriver();
            if ((driver instanceof fServerHTTPDriver)) {
              // Casts the started driver's status handler to nPluginManager, which start installs
              // only when the interface had plugins to mount.
              nPluginManager manager = (nPluginManager)((fServerHTTPDriver)driver).getStatusHandler();

              Vector plugins = nPluginManager.getRegisteredPlugins();
              for (int c = 0; c < plugins.size(); c++) {
                nPlugin tmp = (nPlugin)plugins.elementAt(c);
                if (tmp.getName().equalsIgnoreCase(pc.getName())) {
                  nPlugin pi = tmp.makeInstance();
                  pi.init(pc.getConfig());
                  manager.addPlugin(pc.getMount(), pi);
                  fLogger.println(fLogger.sLog, "Interface> Dynamically added plugin on " + pc.getMount() + " for plugin " + pi.getName());
                }
              }
            }
          }
        }
      }
    }

    if (flg)
      store();
  }

  /**
   * Removes, from each HTTP interface, the first plugin whose mount equals pc's mount, and
   * unmounts it from the live manager if that interface is started. Only the mount is compared,
   * not the plugin name.
   */
  public void delPluginToAllHTTP(fPluginConfig pc)
  {
    boolean flg = false;
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus ds = (nDriverStatus)i.next();
      if (ds.getConfig() instanceof fHTTPConfig) {
        fHTTPConfig conf = (fHTTPConfig)ds.getConfig();
        Vector pi = conf.getPlugin();
        for (int c = 0; c < pi.size(); c++) {
          fPluginConfig con = (fPluginConfig)pi.elementAt(c);
          if (con.getMount().equals(pc.getMount())) {
            // The break right after this removal keeps the index loop from running over the
            // shifted vector.
            pi.removeElementAt(c);

            if (ds.getStatus() == nDriverStatus.s_started)
            {
              fServerDriver driver = ds.getServerDriver();
              if ((driver instanceof fServerHTTPDriver)) {
                nPluginManager manager = (nPluginManager)((fServerHTTPDriver)driver).getStatusHandler();
                manager.removePlugin(pc.getMount());
              }
            }
            break;
          }
        }

        // This flag is set for every HTTP interface visited, with or without a match, so store
        // runs whenever at least one HTTP interface exists.
        flg = true;
      }
    }

    if (flg)
      store();
  }

  /**
   * Linear, case-insensitive scan by config name with no locking; getDriverStatus below does the
   * same scan while holding this manager's lock.
   */
  public nDriverStatus find(String name)
  {
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext())
    {
      nDriverStatus config = (nDriverStatus)i.next();
      if (config.getConfig().getName().equalsIgnoreCase(name)) {
        return config;
      }
    }
    return null;
  }

  public synchronized nDriverStatus getDriverStatus(String name) {
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus config = (nDriverStatus)i.next();
      if (config.getConfig().getName().equalsIgnoreCase(name)) {
        return config;
      }
    }
    return null;
  }

  public void add(fDriverConfig config)
    throws Exception
  {
    add(config, true);
  }

  /**
   * Adding a name that already exists replaces its status, and its multicast entry, with a fresh
   * one. sendUpdate only controls whether the store is marked changed. Observers are notified
   * either way.
   */
  public void add(fDriverConfig config, boolean sendUpdate) throws Exception {
    if ((config instanceof fMulticastConfig)) {
      myMulticastConfig.put(config.getName(), (fMulticastConfig)config);
    }

    Iterator i = config.getACL().getIterator();
    while (i.hasNext()) {
      fAclEntry entry = (fAclEntry)i.next();
      // Any zero privilege value is replaced by -1 before the config is registered, the same
      // normalisation that mod and loadState apply.
      if (entry.getPriv() == 0L)
      {
        entry.setPriv(-1L);
      }
    }

    nDriverStatus dc = new nDriverStatus(config);
    synchronized (this) {
      myDriverConfig.put(dc.getConfig().getName(), dc);
    }
    if (sendUpdate)
      store();
    notifyObservers(dc);
  }

  /**
   * For multicast configs, running multicast servers with the same config name are first collected
   * and then stopped. The stopping happens outside the iteration over the multicast manager's
   * servers, so stop does not disturb that iterator. Store and notification happen only if a
   * status entry was actually removed.
   */
  public void del(fDriverConfig config)
    throws Exception
  {
    if ((config instanceof fMulticastConfig)) {
      myMulticastConfig.remove(config.getName());

      LinkedList list = new LinkedList();

      Iterator i = fMulticastManager.getInstance().getServers();
      while (i.hasNext()) {
        fMulticastServer server = (fMulticastServer)i.next();
        if (server.getConfig().getName().equals(config.getName())) {
          list.add(server);
        }

      }

      while (list.size() != 0) {
        fMulticastServer server = (fMulticastServer)list.removeFirst();
        server.stop();
      }
    }
    nDriverStatus dc;
    synchronized (this) {
      dc = myDriverConfig.remove(config.getName());
    }
    if (dc != null) {
      store();
      notifyObservers(dc);
    }
  }

  /**
   * Replacing an existing entry creates a new status marked stopped, so the old status and its
   * driver reference are dropped from the map without closing the driver. Observers receive that
   * new status, or the raw config when the name was not registered. A matching multicast config is
   * updated in place, so it keeps its object identity and active port counter.
   */
  public void mod(fDriverConfig config) throws Exception {
    Iterator i = config.getACL().getIterator();
    while (i.hasNext()) {
      fAclEntry entry = (fAclEntry)i.next();
      if (entry.getPriv() == 0L)
      {
        entry.setPriv(-1L);
      }
    }

    Object observable = config;
    nDriverStatus status;
    synchronized (this) {
    if (myDriverConfig.get(config.getName()) != null) {
      myDriverConfig.remove(config.getName());
      status = new nDriverStatus(config);
      status.setStatus(nDriverStatus.s_stopped);
      myDriverConfig.put(config.getName(), status);
      observable = status;
    }
    }
    if (myMulticastConfig.containsKey(config.getName())) {
      myMulticastConfig.get(config.getName()).update((fMulticastConfig)config);
    }

    store();
    myUpdateCount += 1;
    notifyObservers(observable);
  }

  /**
   * Replaces the named interface's ACL with the entries of list. driverName must name a registered
   * interface, since find's result is used directly. The list is locked while copying so its
   * entries cannot change mid-iteration.
   */
  public void updateViaList(String driverName, fAclList list)
    throws Exception
  {
    fDriverConfig config = find(driverName).getConfig();
    config.clear();
    synchronized (list) {
      Iterator i = list.getIterator();
      while (i.hasNext()) {
        config.add((fAclEntry)i.next());
      }
    }
    store();
  }

  /**
   * An unknown name is ignored silently. A started interface raises an exception rather than being
   * restarted.
   */
  public void start(String name) throws Exception {
    nDriverStatus status = myDriverConfig.get(name);
    if (status != null)
    {
      if (status.getStatus() == nDriverStatus.s_started) {
        throw new Exception("Driver already started");
      }
      start(status);
    }
  }

  public int getUpdateCount()
  {
    return myUpdateCount;
  }

  /**
   * Builds and attaches the server driver for one status and returns true, or on an Exception
   * marks the status as error with its message and returns false. Loop and multicast configs skip
   * driver creation entirely, so their status is left unchanged, yet the listener is still told
   * and true is returned.
   */
  protected boolean start(nDriverStatus status) throws Exception {
    try {
      fDriverConfig config = status.getConfig();
      fServerDriver driver = null;
      if ((!(config instanceof fLoopConfig)) && (!(config instanceof fMulticastConfig)))
      {
        if ((config instanceof fBaseDriverConfig)) {
          fBaseDriverConfig baseConf = (fBaseDriverConfig)config;

          fLogger.log.report(fLogger.sLog, "Startup: Loading Driver for " + baseConf.getURL());

          // Proxy forwarding needs both the interface's own flag and the runtime switch. Only then
          // does the driver get ClientAcceptHandler's instance instead of the handler set through
          // setHandler.
          if ((baseConf.useForProxyForward()) && (nRuntime.sEnableProxyForwarding))
          {
            driver = fServerDriverFactory.getServerDriver(baseConf, ClientAcceptHandler.getInstance());
            fLogger.println(fLogger.sLog, "Interface " + config.getName() + " configured for proxy forwarding only");
          }
          else {
            driver = fServerDriverFactory.getServerDriver(baseConf, myHandler);
          }
        }
        else {
          driver = fServerDriverFactory.getServerDriver(config, myHandler, null);
        }
        // Status and driver are set before plugins are mounted, so a plugin failure surfaces
        // through the outer catch with the status then switched to error.
        status.setStatus(nDriverStatus.s_started);
        status.setServerDriver(driver);
        // Plugins are attached only when both the nRuntime and cRuntime plugin switches are on.
        if (((driver instanceof fServerHTTPDriver)) && (nRuntime.sSupportPlugins) && (cRuntime.sSupportPlugins))
        {
          boolean requiresUpdate = false;
          nPluginManager manager = new nPluginManager();
          if ((config instanceof fHTTPConfig)) {
            fHTTPConfig hopts = (fHTTPConfig)config;
            Vector plugins = hopts.getPlugin();
            if (plugins.size() != 0)
            {
              Vector registeredPlugins = nPluginManager.getRegisteredPlugins();
              for (int idx = 0; idx < plugins.size(); idx++) {
                fPluginConfig pluginConfig = (fPluginConfig)plugins.elementAt(idx);
                for (int innerIdx = 0; innerIdx < registeredPlugins.size(); innerIdx++) {
                  nPlugin plugin = (nPlugin)registeredPlugins.elementAt(innerIdx);
                  if (plugin.getName().equalsIgnoreCase(pluginConfig.getName())) {
                    nPlugin newPlugin = plugin.makeInstance();
                    Hashtable cpluginconfig = pluginConfig.getConfig();

                    // Any configuration name the plugin declares that is missing from the stored
                    // settings is added with an empty value, and store is called so the upgraded
                    // settings persist. An error while scanning cancels that store for this plugin
                    // but still lets it be initialised and mounted.
                    Enumeration configNames = plugin.getConfigurationNames().keys();
                    try {
                      while (configNames.hasMoreElements()) {
                        String confName = configNames.nextElement().toString();
                        if (cpluginconfig.get(confName) == null) {
                          requiresUpdate = true;
                          cpluginconfig.put(confName, "");
                        }
                      }
                    }
                    catch (Throwable th)
                    {
                      fLogger.println(fLogger.sFailure, th);
                      requiresUpdate = false;
                    }

                    if (requiresUpdate) {
                      fLogger.println(fLogger.sLog, "Plugin Manager: Updating old plugin configuration with new parameters");
                      store();
                      requiresUpdate = false;
                    }

                    newPlugin.init(pluginConfig.getConfig());
                    manager.addPlugin(pluginConfig.getMount(), newPlugin);
                  }
                }
              }
            }
          }
          // The status handler is replaced only when at least one plugin was mounted, so an HTTP
          // interface with no matching plugins keeps the driver's default handler.
          if (manager.getNoPlugins() != 0)
            ((fServerHTTPDriver)driver).setStatusHandler(manager);
        }
      }
      try
      {
        // Listener failures are logged and never turn a successful start into a failure.
        if (myListener != null)
          myListener.driverStarted(status);
      }
      catch (Throwable thr) {
        fLogger.println(thr);
      }
      return true;
    }
    catch (Exception e) {
      status.setStatus(nDriverStatus.s_error);
      status.setErrorMessage(e.getMessage());
      fLogger.log.report(fLogger.sLog, "Startup: Dropping support for " + status.getConfig().getURL());
      fLogger.log.report(fLogger.sLog, e);
    }
    return false;
  }

  /**
   * Starts only interfaces whose AutoStart flag is set. A false return is reported to the
   * application as an interface error. Any Throwable is logged per interface, so one bad interface
   * does not stop the rest from starting.
   */
  public void initStartup()
    throws Exception
  {
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext())
    {
      nDriverStatus status = (nDriverStatus)i.next();
      try {
        if (status.getConfig().getAutoStart()) {
          if (!start(status)) {
            fBaseApplication.getApplication().interfaceError("Interface error: Could not start " + status.getConfig().getURL() + " - " + status.getErrorMessage());
          }
        }
        else {
          fLogger.log.report(fLogger.sLog, "Startup: Not starting adapter " + status.getConfig().getURL() + " because AutoStart is false");
        }
      }
      catch (Throwable e) {
        fLogger.log.report(fLogger.sLog, "Startup: Failed to start " + status.getConfig().getURL() + " since it failed during startup");
        fLogger.log.report(fLogger.sLog, e);
      }
    }
  }

  /**
   * An unknown name counts as running, since only a registered interface in another state yields
   * false.
   */
  public boolean isRunning(String name)
  {
    nDriverStatus status = getDriverStatus(name);
    return (status == null) || (status.getStatus() == nDriverStatus.s_started);
  }

  /**
   * Calls start on every status with no check of its current state, and the first exception thrown
   * ends the loop.
   */
  public void startAll() throws Exception {
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      start((nDriverStatus)i.next());
    }
  }

  public void stopAll() {
    fLogger.log.report(fLogger.sLog, "Shutdown: Closing all accept handlers");

    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus status = (nDriverStatus)i.next();
      if (status.getStatus() != nDriverStatus.s_stopped)
        stop(status);
    }
  }

  public void stop(String interfaceToKill)
  {
    fLogger.log.report(fLogger.sLog, "Shutdown: Closing accept handlers for " + interfaceToKill);

    nDriverStatus status = myDriverConfig.get(interfaceToKill);
    if ((status != null) && (status.getStatus() != nDriverStatus.s_stopped)) {
      stop(status);
    }

    fLogger.log.report(fLogger.sLog, "Shutdown: Closing all current connections");
  }

  /**
   * Destroys the mounted plugin manager before closing the driver. Any exception from either step,
   * including close on an entry that never got a driver, is absorbed. The status is then reset to
   * stopped with no driver and an empty error message, whatever happened, and the listener is
   * told.
   */
  protected void stop(nDriverStatus status)
  {
    try {
      fServerDriver driver = status.getServerDriver();
      fDriverConfig config = status.getConfig();
      if (((driver instanceof fServerHTTPDriver)) && (nRuntime.sSupportPlugins) && (cRuntime.sSupportPlugins)) {
        if ((config instanceof fHTTPConfig)) {
          fStatusHandler manager = ((fServerHTTPDriver)driver).getStatusHandler();
          if ((manager instanceof nPluginManager)) {
            ((nPluginManager)manager).destroy();
          }
        }
      }
      driver.close();
    }
    catch (Exception e) {
    }
    status.setStatus(nDriverStatus.s_stopped);
    status.setServerDriver(null);
    status.setErrorMessage("");
    try {
      if (myListener != null)
        myListener.driverStopped(status);
    }
    catch (Throwable thr) {
      fLogger.println(thr);
    }
  }

  public void pauseAll()
  {
  }

  public void resumeAll()
  {
  }

  public void pause(String interfaceToPause)
  {
  }

  public void resume(String interfaceToResume)
  {
  }

  /**
   * Only marks the storage as changed through setHasChanged and writes nothing itself.
   */
  public void store()
  {
    setHasChanged();
  }

  /**
   * Reads the layout written by saveState. Each config is registered directly, bypassing add, so
   * no observers are notified and nothing is marked changed.
   */
  public void loadState(fEventInputStream in)
    throws IOException, ClassNotFoundException
  {
    int version = in.readInt();
    int count = 0;
    // Newer files start with a negative version number; older ones start directly with the count
    if (version < 0) {
      count = in.readInt();
    }
    else
    {
      count = version;
      version = 0;
      fLogger.println(fLogger.sAudit, "Startup: Detected older version of adapter file, converting to new format");
    }

    int ac = 0;
    boolean fix = false;

    for (int i = 0; i < count; i++) {
      fDriverConfig ds = fStreamHelper.read(in, version);
      if ((ds instanceof fHTTPConfig))
      {
        fHTTPConfig hds = (fHTTPConfig)ds;
        Vector v = hds.getPlugin();
        // Decrementing c after a removal re-examines the same index, which now holds the next
        // element, so consecutive WebExpress entries are all removed.
        for (int c = 0; c < v.size(); c++) {
          fPluginConfig pluginConfig = (fPluginConfig)v.elementAt(c);
          if (pluginConfig.getName().equalsIgnoreCase("WebExpress")) {
            v.remove(pluginConfig);
            c--;
            hds.setNativeCometAllowed(true);
            hds.setWebSocketEnabled(true);
            fix = true;
          }
        }
      }

      if ((ds instanceof fMulticastConfig)) {
        fMulticastConfig config = (fMulticastConfig)ds;
        myMulticastConfig.put(config.getName(), config);
        nDriverStatus driverStatus = new nDriverStatus(config);
        myDriverConfig.put(config.getName(), driverStatus);
      }
      else {
        try
        {
          // RDMA configs are loaded only when RDMA is enabled at runtime, so they are dropped from
          // memory otherwise and are absent from the next save. Failures while building a status
          // are skipped for that config only.
          if ((!(ds instanceof fRDMAConfig)) || (nRuntime.sEnableRDMA)) {
            nDriverStatus dc = new nDriverStatus(ds);
            myDriverConfig.put(dc.getConfig().getName(), dc);
            // ac records whether any loaded non-multicast interface allows client connections;
            // multicast configs never set it.
            if (dc.getConfig().isAllowClientConnections()) {
              ac = 1;
            }
          }
        }
        catch (Exception e) {
        }
      }
      Iterator j = ds.getACL().getIterator();
      while (j.hasNext()) {
        fAclEntry e = (fAclEntry)j.next();
        if (e.getPriv() == 0L)
        {
          e.setPriv(-1L);
        }
      }
    }

    if (version != sVersion) {
      fLogger.println(fLogger.sAudit, "Startup: Completed conversion of adapter file format");
    }

    // When no interface allows clients, every loaded interface, multicast ones included, is
    // switched to allow them, and that is the only message logged even if WebExpress plugins were
    // also removed. The WebExpress changes were already applied during the loop either way.
    if (((ac == 0 ? 1 : 0) | (fix ? 1 : 0)) != 0) {
      if (ac == 0) {
        fLogger.println("Startup: Detected no interfaces which allow client connections, will reset to enable all");
        Iterator j = myDriverConfig.values().iterator();
        while (j.hasNext()) {
          nDriverStatus dc = (nDriverStatus)j.next();
          dc.getConfig().setAllowClientConnections(true);
        }
      }
      else {
        fLogger.println("Startup: Detected WebExpress plugins, removing and enabling native comet flags...");
      }
    }
  }

  /**
   * Writes the negative version first, then the count and each config through fStreamHelper, the
   * exact order loadState's new-format branch expects.
   */
  public void saveState(fEventOutputStream out)
    throws IOException
  {
    out.writeInt(sVersion);

    out.writeInt(myDriverConfig.size());
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext()) {
      nDriverStatus dc = (nDriverStatus)i.next();
      fStreamHelper.write(dc.getConfig(), out);
    }
  }

  protected void sendUpdate(nDriverStatus status)
  {
    notifyObservers(status);
  }

  /**
   * Triggers are called in list order on the caller's thread, and an exception from one skips
   * those after it.
   */
  protected void notifyObservers(Object object) {
    for (int i = 0; i < myTriggers.size(); i++)
      myTriggers.get(i).update(object);
  }

  public void delTrigger(nInterfaceTrigger trigger)
  {
    myTriggers.remove(trigger);
  }

  public void addTrigger(nInterfaceTrigger trigger)
  {
    myTriggers.add(trigger);
  }

  /**
   * Empties only the status map; myMulticastConfig keeps its entries, and no driver is stopped.
   */
  public void reset()
  {
    myDriverConfig.clear();
    store();
  }

  public void clear()
  {
  }

  /**
   * Returns the URLs of non-multicast interfaces that may be advertised and accept client
   * connections.
   */
  public String[] getPublicInterfaces()
  {
    Iterator i = myDriverConfig.values().iterator();
    ArrayList tmp = new ArrayList();
    while (i.hasNext()) {
      nDriverStatus config = (nDriverStatus)i.next();
      if (((config.getConfig() instanceof fMulticastConfig)) || (!config.getConfig().canAdvertise()) || (!config.getConfig().isAllowClientConnections()))
      {
        continue;
      }

      tmp.add(config.getConfig().getURL());
    }

    String[] arr = new String[tmp.size()];
    return (String[])tmp.toArray(arr);
  }

  /**
   * Unlike getPublicInterfaces, this lists every non-multicast interface and carries the
   * advertise, client-connect and inter-realm flags for callers to filter on. Interfaces whose URL
   * makes fConnectionDetails throw IOException are left out.
   */
  public fConnectionDetails[] getPublicInterfacesDetails() {
    Vector res = new Vector();
    Iterator i = myDriverConfig.values().iterator();
    while (i.hasNext())
    {
      nDriverStatus ds = (nDriverStatus)i.next();
      fDriverConfig config = ds.getConfig();
      if ((config instanceof fMulticastConfig)) {
        continue;
      }

      try
      {
        fConnectionDetails details = new fConnectionDetails(config.getURL());

        details.setAllowForInterRealm(config.isAllowInterRealm());
        details.setAdvertise(config.canAdvertise());
        details.setClientConnectFlag(config.isAllowClientConnections());

        res.add(details);
      }
      catch (IOException e)
      {
      }
    }

    fConnectionDetails[] fres = new fConnectionDetails[res.size()];
    for (int c = 0; c < fres.length; c++) {
      fres[c] = ((fConnectionDetails)res.elementAt(c));
    }

    return fres;
  }

  /**
   * Scheduled once a second from construction onward, it re-sends each current status to the
   * triggers.
   */
  public class IntegrityCheck extends fScheduledTask
  {
    public IntegrityCheck()
    {
      fThreadScheduler.getInstance().addTask(this, 1000L);
    }

    public String getName() {
      return "I/O Interface Integrity monitor";
    }

    public long reSchedule() {
      return 1000L;
    }

    public void execute() {
      ArrayList snapshot;
      // The values are copied under the manager's lock, the same lock add and del take around map
      // changes, so triggers then run without holding it.
      synchronized (cDriverManager.this) {
        snapshot = new ArrayList(myDriverConfig.values());
      }
      Iterator i = snapshot.iterator();
      while (i.hasNext()) {
        nDriverStatus ds = (nDriverStatus)i.next();
        try {
          sendUpdate(ds);
        }
        catch (Throwable e)
        {
        }
      }
    }
  }

  /**
   * Multicast interfaces appear twice, once through their status line and once through their
   * config line.
   */
  public String toString() {
    StringBuilder res = new StringBuilder();

    Iterator it = myDriverConfig.values().iterator();
    while (it.hasNext()) {
      nDriverStatus ds = (nDriverStatus)it.next();
      res.append(ds.toString()).append("\n");
    }

    it = myMulticastConfig.values().iterator();
    while (it.hasNext()) {
      fMulticastConfig mc = (fMulticastConfig)it.next();
      res.append(mc.toString()).append("\n");
    }

    return res.toString();
  }

  /**
   * Builds a manager for the directory in args[0] and marks it changed.
   */
  public static void main(String[] args)
  {
    try
    {
      cDriverManager manager = new cDriverManager(args[0]);
      manager.store();
    }
    catch (Exception e)
    {
    }
  }
}
