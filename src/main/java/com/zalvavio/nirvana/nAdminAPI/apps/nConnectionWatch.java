/*
 * Connects to the realm named by the RNAME system property and prints every connection opened or
 * closed, both on the realm and on each channel. The constructor does the whole run: it reads
 * options, connects, checks authorisation and registers listeners. It then blocks until one byte
 * is read from standard input, and then closes the realm. Registration walks the node tree
 * recursively. Each leaf gets an nChannelWatch. Each container is descended into. Each realm gets
 * this Observer and an nRealmWatch, so nodes that appear later are registered through update. Both
 * listener types funnel into newConnection and delConnection, which format the subject, client and
 * build details.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nChannelConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionDetails;
import com.zalvavio.nirvana.nAdminAPI.nConnectionListener;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.io.BufferedInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

/**
 * nConnectionWatch - monitors connection activities across a realm.
 */
public class nConnectionWatch extends nSampleApp implements Observer {

    // Realm URL
    private String realmUrl = null;

    /**
     * The constructor returns only after the key press and close, or early when not authorised,
     * when an exception is printed, or when getOptions exits the process.
     */
    public nConnectionWatch(String args[]) {
        try {

            processArgs(args);
            // Connect to the realm
            System.out.println("Connecting to " + realmUrl);
            nSessionAttributes sa = new nSessionAttributes(realmUrl);
            nRealmNode root = new nRealmNode(sa);
            // An unauthorised user returns without registering any listener and without closing
            // the realm node.
            if (!root.isAuthorised()) {
                System.out.println("User not authorised on this node " + realmUrl);
                return;
            }
            register(root);
            System.out.println("Press any key to quit !");
            // Blocks on a single byte; any read failure is ignored, so the realm is closed either
            // way.
            BufferedInputStream bis = new BufferedInputStream(System.in);
            try {
                bis.read();
            } catch (Exception e) {
            }
            root.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // Runs before the constructor, which holds the program's whole lifetime.
        processEnvironmentVariables();// first check for environment variables
        nConnectionWatch evg = new nConnectionWatch(args);
    }

    @Override
    protected void processArgs(String[] args) {
        // With exactly one argument, getOptions(null) runs whether or not it is "-?"; only
        // UsageEnv depends on the test. Any other count passes args, which getOptions does not
        // read.
        switch (args.length) {
            case 1:
            if (args[0].equals("-?"))
                UsageEnv();
                getOptions(null);
                break;
            default:
                getOptions(args);
                break;
        }
    }

    /*
    * Get the realm URL from the RNAME property
    */
    public void getOptions(String[] argv) {
        // The realm always comes from the RNAME system property; when it is unset, usage is
        // printed and the process exits with status 1.
        realmUrl = System.getProperty("RNAME", null);
        if (realmUrl == null) {
            Usage();
            System.exit(1);
        }
    }

    /**
     * Called with a realm's child nodes; nested containers and realms recurse, so every leaf under
     * the starting realm gets its own nChannelWatch.
     */
    private void register(Enumeration en) throws nBaseAdminException {
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (o instanceof nLeafNode)
                ((nLeafNode) o).addListener(new nChannelWatch((nLeafNode) o));
            else if (o instanceof nContainer)
                register(((nContainer) o).getNodes());
            else if (o instanceof nRealmNode) {
                register((nRealmNode) o);
            }
        }
    }

    /**
     * Synchronized so that concurrent calls each print their lines as one uninterrupted block.
     */
    private synchronized void newConnection(String str, nConnectionDetails det) {
        System.out.println(str);
        // A single subject gives one line; otherwise a header with the first subject is followed
        // by every subject indexed, so three subjects print Subject[0] to Subject[2].
        if (det.getSubject().length == 1)
            System.out.println(new Date(System.currentTimeMillis()) +
                               " User [" +
                               det.getSubject()[0] +
                               "] New Connection: " +
                               det.getId() + " Subject: " + det.getSubject()[0]);

        else {
            System.out.println(new Date(System.currentTimeMillis()) +
                               " User [" +
                               det.getSubject()[0] +
                               "] New Connection :" + det.getId());

            for (int i = 0; i < det.getSubject().length; i++)
                System.out.println(new Date(System.currentTimeMillis()) +
                                   " Subject[" +
                                   i + "] " + det.getSubject()[i]);

        }
        // Client and build details are printed in both subject cases.
        System.out.println("Java Version: " + det.getLanguageVersion());
        System.out.println("OS: " + det.getOSName() + ", version " + det.getOSVersion());
        System.out.println("Build Name: " + det.getBuildNumber() + " Build Date: " + det.getBuildDate());
        System.out.println();
    }

    /**
     * Only the first subject is printed on disconnect, whatever the subject count.
     */
    private void delConnection(String str, nConnectionDetails det) {
        System.out.println(str);
        System.out.println(new Date(System.currentTimeMillis()) +
                           " User [" +
                           det.getSubject()[0] +
                           "] Del Connection : " +
                           det.getId() + " Subject: " + det.getSubject()[0]);
        System.out.println("Java Version: " + det.getLanguageVersion());
        System.out.println("OS: " + det.getOSName() + ", version " + det.getOSVersion());
        System.out.println("Build Name: " + det.getBuildNumber() + " Build Date: " + det.getBuildDate());
        System.out.println();
    }
    /**
     * The observer is added before the children are walked, so nodes reported later through update
     * are also registered.
     */
    private void register(nRealmNode root) throws nBaseAdminException {
        nRealmNode rn = root;
        rn.addObserver(this);
        rn.addConnectionListener(new nRealmWatch());
        register(rn.getNodes());
    }

    /**
     * Forwards a null argument, which matches neither instanceof test in update, so this call does
     * nothing.
     */
    public void update(Observable obs) {
        update(obs, null);
    }

    @Override
    public void update(Observable obs, Object arg1) {
        try {
            // Nodes added after startup are registered the same way as in the initial walk; a new
            // container has its children registered, and any exception is printed and not
            // rethrown.
            if (arg1 instanceof nLeafNode)
                ((nLeafNode) arg1).addListener(new nChannelWatch((nLeafNode) arg1));
            else if (arg1 instanceof nContainer)
                register(((nContainer) arg1).getNodes());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The listener class for connection state changes on channels
     */
  public class nChannelWatch implements nConnectionListener {
    /**
     * Held only to put the channel's absolute path into each message.
     */
    nLeafNode myChannel;

    public nChannelWatch(nLeafNode c) {
      myChannel = c;
    }

    /**
     * The triggered method when a new connection opens on a channel
     * @param det nConnectionDetails object describing the connecting client
     */
    public void add(nConnectionDetails det) {
      // Only channel connection details are reported on add, with the named subscriber; other
      // detail types are ignored, while del reports every detail.
      if (det instanceof nChannelConnectionDetails) {
        nChannelConnectionDetails cdet = (nChannelConnectionDetails) det;
        newConnection("Chan: " + myChannel.getAbsolutePath() + " with name [" + cdet.getNamedSubscriber() + "]", cdet);
      }
    }

    /**
     * The triggered method when a connection tears down on a channel
     * @param det nConnectionDetails object describing the disconnecting client
     */
    public void del(nConnectionDetails det) {
      delConnection("Chan: " + myChannel.getAbsolutePath(), det);
    }
  }
    /**
     * Realm-level listener attached once per realm in register; it prints with a "Realm:" prefix
     * instead of a channel path.
     */
    public class nRealmWatch implements nConnectionListener {
        public void add(nConnectionDetails det) {
            newConnection("Realm: New Connection : ", det);
        }
        public void del(nConnectionDetails det) {
            delConnection("Realm: Del Connection : ", det);
        }
    }

    private static void Usage() {
        System.out.println("Usage ...\n");
        System.out.println("nconnectionwatch\n");
        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }
}
