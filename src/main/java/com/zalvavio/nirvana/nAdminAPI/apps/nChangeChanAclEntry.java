/*
 * Changes one user@host entry in the ACL of every channel that matches a name. processArgs stores
 * the channel, user and host as system properties, and getOptions reads them back, turning
 * everyone and everywhere into * and a % wildcard into pattern or prefix mode. The constructor
 * connects to the realm, returns early if not authorised and waits for the whole namespace.
 * searchNode and searchNodes then walk the tree and call setChannel on each match. For each
 * channel, setChannel loads the current entry into the flag fields, applies the +/- arguments kept
 * in changeArgs through setChanges, writes the fields back and sends the entry with modACLEntry.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nACL;
import com.zalvavio.nirvana.nAdminAPI.nChannelACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nLeafNode;
import com.zalvavio.nirvana.nAdminAPI.nRealmNode;

import java.util.Enumeration;

/** Updates a Channel ACL entry using the nLeafNode node interface
 */
public class nChangeChanAclEntry extends nSampleApp {
    /**
     * Command-line words that getOptions replaces with * in the user and host positions.
     */
    public static final String everyone = "everyone";
    public static final String everywhere = "everywhere";
    private String realm = null;
    private String name = null;
    private String host = null;
    /**
     * Match mode chosen by getOptions from % marks in the channel name: pattern matches a
     * substring, factory matches a prefix, and with both false the absolute path must equal
     * channelName. When both are set, searchNodes tests pattern first.
     */
    private boolean pattern = false;
    private boolean factory = false;
    /**
     * These flags hold per-channel state: setCurrent overwrites them from each channel's entry
     * before setChanges edits them, so one channel's values do not carry over to the next.
     */
    private boolean canListAcl = false;

    private boolean canModifyAcl = false;
    private boolean fullPrivileges = false;
    private boolean canGetLastEid = false;
    private boolean canRead = false;
    private boolean canWrite = false;
    private boolean canPurge = false;
    private boolean canNamed = false;

    private nSessionAttributes attr = null;
    private String channelName = null;
    private nRealmNode node = null;
    /**
     * Holds the ACL list of the channel most recently handled by setChannel.
     */
    private nACL acl = null;

    /**
     * The full argument array, kept because setChanges rescans it for every matched channel;
     * entries without a leading + or -, such as the channel, user and host, are skipped there.
     */
    private String[] changeArgs = null;
    /**
     * Set by an exception in the constructor or in any setChannel call, so one failed channel
     * gives exit status 1 even if other channels were changed.
     */
    private boolean failed = false;
    /** Creates an instance of nChangeChanAclEntry
     * @param args the command line arguments
     */
    public nChangeChanAclEntry (String[] args) {
        try {
            changeArgs = args;
            processArgs(changeArgs);
            System.out.println("Connecting to "+realm);
            attr = new nSessionAttributes(realm);
            node = new nRealmNode(attr);
            // An unauthorised session returns here with failed still false, so main exits with 0.
            if (!node.isAuthorised()) {
                System.out.println("User not authorised on this node "+realm);
                return;
            }

            System.out.print("waiting for namepsace construction..... ");
            node.waitForEntireNameSpace();
            System.out.println("finished");
            searchNode(node);
            node.close();
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }
    }

    /**
     * The order matters: setCurrent loads the server's values, setChanges alters only the named
     * permissions and changeACLEntry writes the fields back, so permissions not named on the
     * command line keep their current values. The second dump reads the same chanAcl object that
     * changeACLEntry changed, so it shows the values sent. Exceptions are caught here, so the
     * search goes on with the next channel.
     */
    public void setChannel(nLeafNode chan) {
        try {
            acl = chan.getACLs();
            System.out.println("Creating new entry for "+name+"@"+host);
            // The entry is looked up by the key user@host, using * for the user or host when
            // everyone or everywhere was given, and cast to nChannelACLEntry.
            nChannelACLEntry chanAcl= (nChannelACLEntry) acl.find(name+"@"+host);
            setCurrent(chanAcl);
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            System.out.println("Current ACL Settings for "+chan.getName()+" on realm "+node.getName());
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            dump(chanAcl);
            setChanges();
            chan.modACLEntry(changeACLEntry(chanAcl));

            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            System.out.println("New ACL Settings for "+chan.getName()+" on realm "+node.getName());
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            dump(chanAcl);
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }		
    }

    /**
     * Every leaf is printed, but only those for which isChannel is true and the path matches the
     * mode are changed. For example, with channelName /a/b, pattern mode changes /x/a/b/y, factory
     * mode changes /a/b/c, and exact mode changes only /a/b.
     */
    private void searchNodes(Enumeration n) {
        while (n.hasMoreElements()) {
            Object obj = n.nextElement();
            if (obj instanceof nLeafNode) {
                nLeafNode chan = (nLeafNode) obj;
                String fullPath = chan.getAbsolutePath();
                System.out.println("Found channel "+fullPath);
                if (pattern) { 
                    if (chan.isChannel() && fullPath.indexOf(channelName)!=-1) {
                        setChannel(chan);
                    }
                } else if (factory) {
                    if (chan.isChannel() && fullPath.startsWith(channelName)) {
                        setChannel(chan);
                    }
                } else {
                    if (chan.isChannel() && fullPath.equals(channelName)) {
                        setChannel(chan);
                    }
                } 	
            } else if (obj instanceof nRealmNode) {
                // A realm node goes through searchNode, which prints its name; it is tested before
                // nContainer, so an object of both types takes this branch.
                searchNode((nRealmNode) obj);
            } else if (obj instanceof nContainer) {
                searchNodes(((nContainer) obj).getNodes());
            }				
        }
    }


    /**
     * Exceptions from getNodes or from the walk below are printed here and are not recorded in
     * failed.
     */
    private void searchNode(nRealmNode node) {
        try {
            System.out.println("Found node "+node.getName());
            nRealmNode realm = null;
            realm = node;
            searchNodes(realm.getNodes());	
        } catch (Exception e) {
            e.printStackTrace();
        }		
    }

    /** Updates the permissions of a nChannelACLEntry object.	 
     * @return the updated nChannelACLEntry */
    public nChannelACLEntry changeACLEntry(nChannelACLEntry c) {		
        // Writes the current flag fields onto c and returns the same object.
        return setPermissions(c);
    }

    /** Sets who this nChannelACLEntry will apply to.
     * @param user the user name to create the new object for
     * @param host the host name to create the new object for	 */
    public void setSubject (String user, String host) {
        // Only changes the fields that make up the user@host key for later setChannel calls; the *
        // replacement done in getOptions is not applied here.
        name = user;
        this.host = host;
    }

    /** Sets the current ACLs for this channel
     * @param chanAcl the current nChannelACLEntry object */
    public void setCurrent (nChannelACLEntry chanAcl) {	
        // canNamed is loaded here and written back by setPermissions, although neither dump prints
        // it.
        canListAcl  =  chanAcl.canList();
        canModifyAcl =  chanAcl.canModify();
        fullPrivileges = chanAcl.hasFullPrivileges();
        canGetLastEid  =  chanAcl.canGetLastEID();
        canRead        =  chanAcl.canRead();
        canWrite       =  chanAcl.canWrite();
        canPurge       =  chanAcl.canPurge();
        canNamed       =  chanAcl.canUseNamedSubscription();
    }

    /** Updates the permissions of a nChannelACLEntry object.
     * @param acl the nChannelACLEntry to update.
     * @return the updated nChannelACLEntry */
    public nChannelACLEntry setPermissions ( nChannelACLEntry acl) {
        // Writes all eight flags, so every permission on the entry is set to its field value,
        // whether it was changed or not.
        acl.setList(canListAcl);
        acl.setModify(canModifyAcl);
        acl.setFullPrivileges(fullPrivileges);
        acl.setGetLastEID(canGetLastEid);
        acl.setRead(canRead);
        acl.setWrite(canWrite);
        acl.setPurge(canPurge);
        acl.setUseNamedSubscription(canNamed);
        return acl;
    }

    /** Outputs the permissions for the given nChannelACLEntry to the command line.
     * @param acl the nChannelACLEntry to dump */
    public void dump(nChannelACLEntry acl) {			
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("List ACL               : "+acl.canList());
        System.out.println("Set ACL                : "+acl.canModify());
        System.out.println("Full Privileges        : "+acl.hasFullPrivileges());
        System.out.println("Get Last EID           : "+acl.canGetLastEID());
        System.out.println("Read channel           : "+acl.canRead());
        System.out.println("Write to channel       : "+acl.canWrite());
        System.out.println("Purge channel          : "+acl.canPurge());
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /** Outputs the permissions for the current nChannelACLEntry to the command line. */
    public void dump() {			
        // Prints the flag fields rather than an entry, that is, the values setPermissions would
        // write next.
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("ACL will be set to.... ");
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("List ACL               : "+canListAcl);
        System.out.println("Set ACL                : "+canModifyAcl);
        System.out.println("Full Privileges        : "+fullPrivileges);
        System.out.println("Get Last EID           : "+canGetLastEid);
        System.out.println("Read channel           : "+canRead);
        System.out.println("Write to channel       : "+canWrite);
        System.out.println("Purge channel          : "+canPurge);
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Required properties are checked in the order RNAME, NAME, HOST, CHANNEL; the first missing
     * one prints Usage and exits with status 1.
     */
    public void getOptions (String[] args) {
        realm   = System.getProperty("RNAME",null);
        if (realm == null) { Usage(); System.exit(1);}

        name = System.getProperty("NAME", null);
        if (name == null) { Usage(); System.exit(1);}
        else if (name.equals(everyone)) {
            name = "*";
        }

        host = System.getProperty("HOST", null);
        if (host == null) { Usage(); System.exit(1);}		
        else if (host.equals(everywhere)) {
            host = "*";
        }

        channelName = System.getProperty("CHANNEL", null);
        if (channelName == null) { Usage(); System.exit(1);}
        // A % at both ends sets pattern and strips both, so %orders% becomes orders; a % only at
        // the end sets factory and strips it, so /a/b% becomes /a/b. A % only at the start passes
        // neither test and stays in the name. The second test runs on the result of the first, so
        // %orders%% sets both modes and leaves orders.
        if (channelName.indexOf("%")!=-1) {
            if (channelName.startsWith("%") && channelName.endsWith("%")) {
                channelName = channelName.substring(1);
                channelName = channelName.substring(0,channelName.length()-1);
                pattern = true;
            }
            if (channelName.endsWith("%")) {
                channelName = channelName.substring(0,channelName.length()-1);
                factory = true;
            }
        } 
    }

    /**
     * Scans changeArgs left to right, so a later argument wins: +all_perms -write turns everything
     * on, then write off. A + or - word with an unknown name is printed but changes no flag.
     */
    public void setChanges() {
        boolean enable = false;

        for (int i=0; i < changeArgs.length; i++) {
            if (changeArgs[i].startsWith("+")) enable = true;
            else if (changeArgs[i].startsWith("-")) enable = false;
            else continue;
            String perm = changeArgs[i].substring(1);
            System.out.println("operation "+enable+" for permission "+perm);

            if (perm.equalsIgnoreCase("list_acl")) {
                canListAcl = enable;
            } else if (perm.equalsIgnoreCase("modify_acl")){ 
                canModifyAcl = enable;
            } else if (perm.equalsIgnoreCase("full")) {
                fullPrivileges = enable;	
            } else if (perm.equalsIgnoreCase("last_eid")) {
                canGetLastEid = enable;
            } else if (perm.equalsIgnoreCase("read")) {
                canRead = enable;	
            } else if (perm.equalsIgnoreCase("write")) {
                canWrite = enable;
            } else if (perm.equalsIgnoreCase("purge")) {
                canPurge = enable;
            } else if (perm.equalsIgnoreCase("named")) {
                canNamed = enable;
            } else if (perm.equalsIgnoreCase("all_perms")) {
                canListAcl = enable;
                canModifyAcl = enable;
                fullPrivileges = enable;
                canGetLastEid = enable;
                canRead = enable;
                canWrite = enable;
                canPurge = enable;
                canNamed = enable;
            } 			    	
        }		
    }

    /**
     * One argument is the channel name, and NAME and HOST must already be system properties; for
     * -? UsageEnv is shown first. Two arguments add the user name, leaving HOST to be set
     * elsewhere. From three up, channel, user and host are set and the whole array is passed on,
     * and setChanges later reads the +/- words from it.
     */
    @Override
    protected void processArgs(String[] s) {
        if (s.length == 0) {
            Usage();
            System.exit(1);
        }	
        String[] dArgs=null;

        switch (s.length) {
            case 1 : 
                if (s[0].equals("-?")) {
                    UsageEnv();
                }
                System.setProperty("CHANNEL",s[0]);
                getOptions(dArgs);
                break;
            case 2 :
                System.setProperty("CHANNEL",s[0]);	
                System.setProperty("NAME",s[1]);
                getOptions(dArgs);
                break;

            default :
                System.setProperty("CHANNEL",s[0]);	
                System.setProperty("NAME",s[1]);
                System.setProperty("HOST",s[2]);				
                getOptions(s);
        }
    }

    public static void main(String[] args) {
        // Called before the constructor, so anything it sets is in place when processArgs and
        // getOptions run.
        processEnvironmentVariables();
        nChangeChanAclEntry app = new nChangeChanAclEntry(args);
        System.exit(app.failed ? 1 : 0);
    }

    /**
     * Prints help only; the callers exit after it.
     */
    private static void Usage() {
        System.out.println("Usage ...\n");
        System.out.println("nchangechanacl <channel name> <user> <host> "+
                "[+/-list_acl] [+/-modify_acl] [+/-full] [+/-last_eid]"+
                " [+/-read] [+/-write] [+/-purge] [+/-named]" +
                " [+/-all_perms]\n");
        System.out.println("<Required Arguments> \n");
        System.out.println("<channel name> - Channel name parameter for the channel to change the ACL entry for");
        System.out.println("<user> - User name parameter for the channel to change the ACL entry for");
        System.out.println("<host> - Host name parameter for the channel to change the ACL entry for");
        System.out.println("\n[Optional Arguments] \n");
        System.out.println("[+/-] - Prepending + or - specifies whether to add or remove a permission");
        System.out.println("[list_acl] - Specifies that the list acl permission should be added/removed");
        System.out.println("[modify_acl] - Specifies that the modify acl permission should be added/removed");
        System.out.println("[full] - Specifies that the full permission should be added/removed");
        System.out.println("[last_eid] - Specifies that the get last EID permission should be added/removed");
        System.out.println("[read] - Specifies that the read permission should be added/removed");
        System.out.println("[write] - Specifies that the write permission should be added/removed");
        System.out.println("[purge] - Specifies that the purge permission should be added/removed");
        System.out.println("[named] - Specifies that the used named subscriber permission should be added/removed");
        System.out.println("[all_perms] - Specifies that all permissions should be added/removed");

        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }
}
