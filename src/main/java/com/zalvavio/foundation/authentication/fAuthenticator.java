/*
 * Keeps users, groups and permissions in three in-memory tables and, when a user file is
 * configured, rebuilds them from that file and writes them back to it. init reads the parameters
 * and calls reload when the file exists. reload parses into fresh tables and swaps them in only
 * after the whole file has parsed. saveState writes permissions, then groups, then users, so that
 * reload can link each user to groups it has already seen. Public lookups and changes are
 * synchronized on the instance, list methods enumerate copies of the tables, and log output goes
 * through three static writers shared by every instance.
 */
package com.zalvavio.foundation.authentication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * A store of users, groups and permissions that the HTTP plug-ins check requests against.
 * <br>
 * This class is the built-in store: it keeps everything in memory and, when the parameter
 * UserFile names a file, loads it from and saves it to that file, one entry a line
 * (text fields URL-encoded, lines starting with # ignored):
 * <pre>
 * P:&lt;id&gt;:&lt;name&gt;
 * G:&lt;id&gt;:&lt;name&gt;:&lt;description&gt;:&lt;permission ids, comma separated&gt;
 * U:&lt;name&gt;:&lt;description&gt;:&lt;encoded password&gt;:&lt;home id&gt;:&lt;group names&gt;:&lt;permission ids&gt;
 * </pre>
 * Passwords are stored as fUser.encodePassword gives them. Other stores subclass this one,
 * overriding init, reload and saveState, and are loaded by class name through
 * fAuthenticatorFactory.
 */
public class fAuthenticator
{
    /**
     * Parameter key for the user file path; parameter matches it in any case.
     */
    public static final String sUserFileKey = "UserFile";

    /**
     * Shared by all instances. A null writer turns that kind of output off, because write returns
     * at once.
     */
    private static Writer sLogWriter;
    private static Writer sErrorWriter;
    private static Writer sAccessWriter;

    /**
     * Replaced by the Name parameter in init; it appears in reload's log line and in the header
     * comment of the saved file.
     */
    protected String    myName = "fAuthenticator";
    protected File      myFile;
    /**
     * Users are keyed by name, groups by name and permissions by Integer id; reload replaces all
     * three tables together.
     */
    protected Hashtable myUsers       = new Hashtable();
    protected Hashtable myGroups      = new Hashtable();
    protected Hashtable myPermissions = new Hashtable();

    public fAuthenticator()
    {
    }

    public static void setLogWriter(Writer w)
    {
        sLogWriter = w;
    }

    public static void setErrorWriter(Writer w)
    {
        sErrorWriter = w;
    }

    public static void setAccessWriter(Writer w)
    {
        sAccessWriter = w;
    }

    protected static void log(String message)
    {
        write(sLogWriter, message);
    }

    protected static void logError(String message)
    {
        write(sErrorWriter, message);
    }

    protected static void logAccess(String message)
    {
        write(sAccessWriter, message);
    }

    private static void write(Writer w, String message)
    {
        if (w == null)
        {
            return;
        }
        try
        {
            // Locking the writer keeps a message and its flush together when several threads log
            // to the same writer. Write failures are dropped because this writer is itself where
            // errors would be reported.
            synchronized (w)
            {
                w.write(message + "\n");
                w.flush();
            }
        }
        catch (IOException e)
        {
            // nowhere left to report it
        }
    }

    /**
     * Reads the parameters: Name, and UserFile, the file users are kept in (keys are not case
     * sensitive). An existing file is loaded.
     */
    public void init(Hashtable parameters) throws IOException
    {
        // Name is applied before the file is read, so reload's log line already uses it.
        String name = parameter(parameters, "Name");
        if (name != null)
        {
            myName = name;
        }
        String file = parameter(parameters, sUserFileKey);
        if (file != null)
        {
            myFile = new File(file);
            // A configured file that does not exist yet leaves the store empty; the first
            // saveState creates it.
            if (myFile.exists())
            {
                reload();
            }
        }
    }

    protected static String parameter(Hashtable parameters, String key)
    {
        if (parameters == null)
        {
            return null;
        }
        // Scans every entry so the key matches in any case; if several keys differ only in case,
        // Hashtable iteration order decides which one wins.
        for (Object o : parameters.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            if (key.equalsIgnoreCase(e.getKey().toString()) && e.getValue() != null)
            {
                String value = e.getValue().toString().trim();
                // A blank or whitespace-only value counts as absent, so the caller keeps its
                // default.
                return value.length() == 0 ? null : value;
            }
        }
        return null;
    }

    public String getName()
    {
        return myName;
    }

    public synchronized fUser getUser(String name)
    {
        return name == null ? null : (fUser) myUsers.get(name);
    }

    public synchronized Enumeration getUsers()
    {
        // Enumerates a copy of the table, so adds and deletes made during the enumeration do not
        // affect it; the fUser objects themselves are shared, not copied.
        return new Hashtable(myUsers).elements();
    }

    public synchronized fGroup getGroup(String name)
    {
        return name == null ? null : (fGroup) myGroups.get(name);
    }

    public synchronized Enumeration getGroups()
    {
        return new Hashtable(myGroups).elements();
    }

    public synchronized fPermission getPermission(int id)
    {
        return (fPermission) myPermissions.get(Integer.valueOf(id));
    }

    /**
     * @return the permission of this name, ignoring case, or null
     */
    public synchronized fPermission getPermission(String name)
    {
        // Linear scan of all permissions. A null name matches none, since equalsIgnoreCase(null)
        // is false.
        Enumeration e = myPermissions.elements();
        while (e.hasMoreElements())
        {
            fPermission p = (fPermission) e.nextElement();
            if (p.getName().equalsIgnoreCase(name))
            {
                return p;
            }
        }
        return null;
    }

    public synchronized Enumeration getPermissions()
    {
        return new Hashtable(myPermissions).elements();
    }

    public synchronized fPermission addPermission(int id, String name)
    {
        fPermission p = new fPermission(id, name);
        // An existing permission with the same id is replaced.
        myPermissions.put(Integer.valueOf(id), p);
        return p;
    }

    public synchronized fGroup addGroup(int id, String name, String description)
    {
        fGroup g = new fGroup(id, name, description);
        // Keyed by name, so a second group with the same name replaces the first in the store.
        myGroups.put(name, g);
        return g;
    }

    /**
     * Adds a user with a plain text password, which is stored encoded
     */
    public synchronized fUser addUser(String name, String description, String password, fGroup group)
    {
        fUser u = new fUser(name, description, password, group);
        // fGroup.addUser also records the group on the user, so both sides are linked.
        if (group != null)
        {
            group.addUser(u);
        }
        myUsers.put(name, u);
        return u;
    }

    /**
     * Adds a copy of a user of another store: name, description, encoded password, home id and
     * permissions, but no groups
     */
    public synchronized fUser copyUser(fUser user)
    {
        fUser u = new fUser();
        u.reload(user.getName(), user.getDescription(), user.getPassword(), null);
        u.setHomeId(user.getHomeId());
        // The permission bits are cloned, so later changes to either user's permissions do not
        // reach the other.
        u.setPermissionBitSet((BitSet) user.getPermissions().clone());
        myUsers.put(u.getName(), u);
        return u;
    }

    public synchronized void delUser(String name)
    {
        fUser u = (fUser) myUsers.remove(name);
        if (u != null)
        {
            // Removes the name from each group's own table directly, not through fGroup.delUser.
            Enumeration e = u.getGroups();
            while (e.hasMoreElements())
            {
                ((fGroup) e.nextElement()).myUsers.remove(name);
            }
        }
    }

    public synchronized void delGroup(String name)
    {
        fGroup g = (fGroup) myGroups.remove(name);
        if (g != null)
        {
            Enumeration e = g.getUsers();
            while (e.hasMoreElements())
            {
                ((fUser) e.nextElement()).delGroup(g);
            }
        }
    }

    /**
     * Replaces the store's contents with the user file's. Without a file nothing changes.
     */
    public synchronized void reload() throws IOException
    {
        if (myFile == null)
        {
            return;
        }
        // Parsing goes into new tables, so a bad line leaves the current store untouched: the
        // exception leaves before the swap below.
        Hashtable users = new Hashtable();
        Hashtable groups = new Hashtable();
        Hashtable permissions = new Hashtable();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), StandardCharsets.UTF_8));
        try
        {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null)
            {
                lineNo++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a user line whose last fields are
                // empty still yields the seven fields the U test needs. Colons inside text fields
                // are URL-encoded, so they never split a field.
                String[] f = line.split(":", -1);
                try
                {
                    // Lines with too few fields or an unknown type letter fall through to the
                    // final else and fail the load. Example: "G:2:ops:Operators:1,4" makes group
                    // 2, named ops, with permission bits 1 and 4 set.
                    if (f[0].equals("P") && f.length >= 3)
                    {
                        int id = Integer.parseInt(f[1]);
                        permissions.put(Integer.valueOf(id), new fPermission(id, decode(f[2])));
                    }
                    else if (f[0].equals("G") && f.length >= 5)
                    {
                        fGroup g = new fGroup(Integer.parseInt(f[1]), decode(f[2]), decode(f[3]));
                        setBits(g.getPermissions(), f[4]);
                        groups.put(g.getName(), g);
                    }
                    else if (f[0].equals("U") && f.length >= 7)
                    {
                        fUser u = new fUser();
                        u.reload(decode(f[1]), decode(f[2]), decode(f[3]), null);
                        String home = decode(f[4]);
                        // An empty home field is stored as null, and saveState writes null back as
                        // an empty field.
                        u.setHomeId(home.length() == 0 ? null : home);
                        setBits(u.getPermissions(), f[6]);
                        // A group is found only if its G line came earlier in the file; names of
                        // unknown groups are skipped. saveState writes all groups before any user,
                        // so files it writes load back fully.
                        for (String groupName : f[5].split(","))
                        {
                            fGroup g = (fGroup) groups.get(decode(groupName));
                            if (g != null)
                            {
                                g.addUser(u);
                            }
                        }
                        users.put(u.getName(), u);
                    }
                    else
                    {
                        throw new IllegalArgumentException("unknown entry");
                    }
                }
                catch (RuntimeException e)
                {
                    // Number format errors and URL-decoding errors are both RuntimeExceptions, so
                    // any bad line ends the load with its file and line number.
                    throw new IOException(myFile + " line " + lineNo + ": " + e.getMessage());
                }
            }
        }
        finally
        {
            in.close();
        }
        // The tables are swapped only after the file has been read and closed without error.
        myUsers = users;
        myGroups = groups;
        myPermissions = permissions;
        log(myName + " loaded " + users.size() + " users from " + myFile);
    }

    /**
     * Writes the store to the user file. Without a file nothing is written.
     */
    public synchronized void saveState() throws IOException
    {
        if (myFile == null)
        {
            return;
        }
        // The store is written to a side file first, so the user file is replaced only once the
        // new content is complete.
        File tmp = new File(myFile.getPath() + ".tmp");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
        try
        {
            out.println("# users, groups and permissions of " + myName);
            Enumeration e = myPermissions.elements();
            while (e.hasMoreElements())
            {
                fPermission p = (fPermission) e.nextElement();
                out.println("P:" + p.getId() + ":" + encode(p.getName()));
            }
            e = myGroups.elements();
            while (e.hasMoreElements())
            {
                fGroup g = (fGroup) e.nextElement();
                out.println("G:" + g.getId() + ":" + encode(g.getName()) + ":" + encode(g.getDescription()) + ":" + bits(g.getPermissions()));
            }
            e = myUsers.elements();
            while (e.hasMoreElements())
            {
                fUser u = (fUser) e.nextElement();
                StringBuilder groupNames = new StringBuilder();
                Enumeration ge = u.getGroups();
                while (ge.hasMoreElements())
                {
                    if (groupNames.length() > 0)
                    {
                        groupNames.append(',');
                    }
                    groupNames.append(encode(((fGroup) ge.nextElement()).getName()));
                }
                out.println("U:" + encode(u.getName()) + ":" + encode(u.getDescription()) + ":" + encode(u.getPassword()) + ":" + encode(u.getHomeId()) + ":" + groupNames + ":" + bits(u.getPermissions()));
            }
        }
        finally
        {
            out.close();
        }
        // PrintWriter does not throw on write errors, so checkError after closing is the only sign
        // that the side file is incomplete.
        if (out.checkError())
        {
            throw new IOException("Unable to write " + tmp);
        }
        // The old file is removed before the rename; between these two steps only the .tmp file
        // holds the store.
        if (myFile.exists() && !myFile.delete())
        {
            throw new IOException("Unable to replace " + myFile);
        }
        if (!tmp.renameTo(myFile))
        {
            throw new IOException("Unable to rename " + tmp + " to " + myFile);
        }
    }

    /**
     * Does nothing here. fAuthenticatorFactory.close calls it, and subclasses may override it.
     */
    public void close()
    {
    }

    private static String encode(String s)
    {
        // Null becomes an empty field, which reload reads back as an empty string, or as null for
        // the home id.
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s)
    {
        // Throws IllegalArgumentException on a malformed % escape, which reload reports together
        // with the line number.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Lists the set bit indexes in ascending order, comma separated: bits 1 and 4 give "1,4", and
     * no bits give "".
     */
    private static String bits(BitSet b)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1))
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(i);
        }
        return sb.toString();
    }

    private static void setBits(BitSet b, String ids)
    {
        for (String id : ids.split(","))
        {
            // Skips the empty piece that splitting "" yields, so an empty field sets no bits; a
            // piece that is not a number throws NumberFormatException.
            if (id.trim().length() > 0)
            {
                b.set(Integer.parseInt(id.trim()));
            }
        }
    }
}
