/*
 * Adds one realm ACL entry built from command-line input. processArgs stores the user and host as
 * the NAME and HOST system properties. getOptions reads those plus RNAME, exiting through Usage
 * when one is missing, and sets a flag field to true for each recognised permission word. The
 * constructor then opens an nRealmAdmin session on the realm, builds the entry with
 * createNewACLEntry, which copies the flags in through setPermissions, sends it with
 * addRealmACLEntry and prints the flags with dump. Any exception sets failed, which main turns
 * into the exit status, and the admin node is closed whether or not the add succeeded.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.nirvana.apps.nSampleApp;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nContainer;
import com.zalvavio.nirvana.nAdminAPI.nRealmACLEntry;
import com.zalvavio.nirvana.nAdminAPI.nRealmAdmin;

import java.util.Arrays;
import java.util.Enumeration;

/** Adds a Realm ACL entry using the nRealmAdmin node interface
 */
public class nAddRealmAclEntryWithRealmAdmin extends nSampleApp {
    /**
     * Realm, user and host are filled from the RNAME, NAME and HOST system properties in
     * getOptions; user and host become the entry's subject in createNewACLEntry.
     */
    private String realm = null;
    private String name = null;
    private String host = null;
    /**
     * Each permission flag starts false and is only ever set true, by a matching word in
     * getOptions, so a permission not named on the command line is written as false.
     */
    private boolean canListAcl = false;

    private boolean canModifyAcl = false;
    private boolean fullPrivileges = false;
    private boolean canAccessRealm = false;
    private boolean isRealmAdmin = false;
    private boolean canChangeConfig = false;
    private boolean canManageChannels = false;
    private boolean canManageJoins = false;
    private boolean canManageRealm = false;
    private boolean canOverrideConnections =false;

    /**
     * Both stay null until the constructor connects; the finally block closes node only when it
     * was created, so a failure before connecting skips the close.
     */
    private nSessionAttributes attr = null;
    private nRealmAdmin node = null;
    /**
     * Set only by the constructor's catch; an exception from node.close in the finally block is
     * printed but does not set it.
     */
    private boolean failed = false;

    /** Creates an instance of nAddRealmAclEntryWithRealmAdmin
     * @param args the command line arguments
     */
    public nAddRealmAclEntryWithRealmAdmin (String[] args) {
        try {
            // Must run first: it fills realm, name, host and the flags, or exits the JVM when a
            // required value is missing.
            processArgs(args);
            System.out.println("Connecting to "+realm);
            attr = new nSessionAttributes(realm);
            node = new nRealmAdmin(attr);
            System.out.println("Creating new entry for "+name+"@"+host);
            nRealmACLEntry acl = createNewACLEntry(name, host);
            node.addRealmACLEntry(acl);
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            System.out.println("Added ACL for the realm");
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            // Prints the requested flag fields, not values read back from the server.
            dump();
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        } finally {
            if (node != null) {
                try {
                    node.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks a node enumeration depth first: each nRealmAdmin found gets a fresh entry from
     * createNewACLEntry, and each nContainer is searched through its getNodes. An exception from
     * one add is printed and the walk moves to the next element; any other exception ends the walk
     * at this level.
     */
    private void searchNode(Enumeration n) {
        try {	
            while (n.hasMoreElements()) {
                Object obj = n.nextElement();
                if (obj instanceof nRealmAdmin) {
                    nRealmAdmin realm = (nRealmAdmin) obj;
                    try {
                        realm.addRealmACLEntry (createNewACLEntry(name, host));
                    } catch (Exception e) {
                        e.printStackTrace();    
                    }
                    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    System.out.println("Added ACL for the realm");
                    System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
                    dump();
                } else {
                    if (obj instanceof nContainer) {
                        nContainer dir = (nContainer) obj;
                        searchNode(dir.getNodes());
                    }	
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Creates a new instance of a nRealmACLEntry object for a given user on a given host.
     * @param user user name to create the new object for
     * @param host host name to create the new object for.
     * @return a nRealmACLEntry object. */
    public nRealmACLEntry createNewACLEntry(String user, String host) {
        // Returns null if the nRealmACLEntry constructor throws nAdminIllegalArgumentException,
        // after printing its message; setPermissions is then skipped.
        nRealmACLEntry acl = null;	
        try {
            acl = new nRealmACLEntry(user, host);
            setPermissions(acl);
        } catch (nAdminIllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
        return acl;
    }

    /** Sets the who this nRealmACLEntry will apply to.
     * @param user the user name to create the new object for
     * @param host the host name to create the new object for	 */
    public void setSubject (String user, String host) {
        // Only changes the fields, so it affects entries built by later createNewACLEntry calls,
        // not one already built.
        name = user;
        this.host = host;
    }

    /** Sets the permissions of a nRealmACLEntry
     *@param acl the nRealmACLEntry you want to change the permissions for. */
    public void setPermissions ( nRealmACLEntry acl) {
        // Copies all ten flag fields onto the entry, so a false flag is set explicitly as false;
        // for example the realm_admin word ends up here as setUseAdminAPI(true).
        acl.setList(canListAcl);
        acl.setModify(canModifyAcl);
        acl.setFullPrivileges(fullPrivileges);
        acl.setAccessTheRealm(canAccessRealm);
        acl.setUseAdminAPI(isRealmAdmin);
        acl.setConfigureRealm( canChangeConfig);
        acl.setManageChannels(canManageChannels);
        acl.setManageJoins(canManageJoins);
        acl.setManageRealm(canManageRealm);
        acl.setOverrideConnectionCount(canOverrideConnections);

    }

    /* Outputs all the permissions for the current nRealmACLEntry to the command line*/
    public void dump() {			
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        System.out.println("List ACL               : "+canListAcl);
        System.out.println("Set ACL                : "+canModifyAcl);
        System.out.println("Full Privileges        : "+fullPrivileges);
        System.out.println("Access realm           : "+canAccessRealm);
        System.out.println("Use admin api          : "+isRealmAdmin);
        System.out.println("Confgure realm         : "+canChangeConfig);
        System.out.println("Manage channel         : "+canManageChannels);
        System.out.println("Manage joins           : "+canManageJoins);
        System.out.println("Manage realm           : "+canManageRealm);
        System.out.println("Override connections   : "+canOverrideConnections);
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    }

    /**
     * Required properties are checked in the order RNAME, NAME, HOST, and the first missing one
     * prints Usage and exits with status 1. Permission words match case-insensitively, unknown
     * words are ignored and repeats are harmless; for example FULL list_acl sets fullPrivileges
     * and canListAcl and leaves the rest false.
     */
    public void getOptions (String[] args) {
        realm   = System.getProperty("RNAME",null);
        if (realm == null) { Usage(); System.exit(1);}
        name = System.getProperty("NAME", null);
        if (name == null) { Usage(); System.exit(1);}
        host = System.getProperty("HOST", null);
        if (host == null) { Usage(); System.exit(1);}

        // A null array means no permission words, which is what processArgs passes for a single
        // argument; the required properties have still been checked above.
        if (args == null) return;
        for (int i=0;i<args.length;i++) {
            if (args[i].equalsIgnoreCase("list_acl")) {
                canListAcl = true;
            } else if (args[i].equalsIgnoreCase("modify_acl")){ 
                canModifyAcl = true;
            } else if (args[i].equalsIgnoreCase("full")) {
                fullPrivileges = true;
            } else if (args[i].equalsIgnoreCase("access_realm")) {
                canAccessRealm = true;
            } else if (args[i].equalsIgnoreCase("realm_admin")) {
                isRealmAdmin = true;
            } else if (args[i].equalsIgnoreCase("realm_config")) {
                canChangeConfig = true;
            } else if (args[i].equalsIgnoreCase("manage_channels")) {
                canManageChannels = true;
            } else if (args[i].equalsIgnoreCase("manage_joins")) {
                canManageJoins = true;
            } else if (args[i].equalsIgnoreCase("manage_realm")) {
                canManageRealm = true;
            } else if (args[i].equalsIgnoreCase("override_connections")) {
                canOverrideConnections = true;
            }
        }		
    }

    /**
     * Zero arguments print Usage and exit with status 1. One argument becomes the user name, and
     * HOST must already be a system property or getOptions exits; for -? UsageEnv is shown first.
     * For example user1 host1 full sets NAME to user1, HOST to host1 and passes only full to
     * getOptions.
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
                System.setProperty("NAME",s[0]);
                getOptions(dArgs);
                break;
            default :
                // The first two arguments are user and host. getOptions then scans only the
                // arguments after those two for permission words.
                System.setProperty("NAME",s[0]);
                System.setProperty("HOST",s[1]);				
                getOptions(Arrays.copyOfRange(s, 2, s.length));
        }
    }

    /**
     * Exits with status 1 when the constructor caught and printed an exception, else 0.
     */
    public static void main(String[] args) {
        // Called before the constructor, so anything it sets is in place when processArgs and
        // getOptions run.
        processEnvironmentVariables();
        nAddRealmAclEntryWithRealmAdmin app = new nAddRealmAclEntryWithRealmAdmin(args);
        System.exit(app.failed ? 1 : 0);
    }

    /**
     * Prints help only; the callers exit after it.
     */
    private static void Usage() {
        System.out.println("Usage ...\n");
        System.out.println("naddrealmacl <user> <host> [list_acl] "+
                "[modify_acl] [full] [access_realm] [realm_admin]" +
                " [realm_config] [manage_channels] [manage_joins]" +
                " [override_connections]\n");
        System.out.println("<Required Arguments> \n");
        System.out.println("<user> - User name parameter for the new ACL entry");
        System.out.println("<host> - Host name parameter for the new ACL entry");
        System.out.println("\n[Optional Arguments] \n");
        System.out.println("[list_acl] - Specifies that the list acl permission should be added");
        System.out.println("[modify_acl] - Specifies that the modify acl permission should be added");
        System.out.println("[full] - Specifies that the full permission should be added");
        System.out.println("[access_realm] - Specifies that the realm access permission should be added");
        System.out.println("[realm_admin] - Specifies that the realm admin permission should be added");
        System.out.println("[realm_config] - Specifies that the realm configuration permission should be added");
        System.out.println("[manage_channels] - Specifies that the manage channels permission should be added");
        System.out.println("[manage_joins] - Specifies that the manage joins permission should be added");
        System.out.println("[override_connections] - Specifies that the override connections permission should be added");

        System.out.println("\n\nNote: -? provides help on environment variables \n");
    }
}
