package com.zalvavio.foundation.security.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;

import javax.naming.NamingException;
import javax.xml.bind.DatatypeConverter;

/**
 * fSAGInternalUserRepositoryAdapter extends fFileDirectory, to provide a loading mechanism and password verification for the file-based 
 * SAG internal user repository.
 * <p>
 * Lines that are empty or start with the comment mark are ignored. User records have the form
 * <i>user:username:SALT&lt;hashedbase64&gt;</i>, further fields being ignored. The salt prefix is removed and the remainder is
 * stored as the user's PASSWORD attribute. Records of any other type are ignored.
 * <p>
 * The stored value is the base-64 encoded digest of the username followed by the password.
 * <p> 
 * Java system property: <b>Nirvana.auth.filedirectory.path<b> provides the repository path. Default is the value of
 * <b>Nirvana.auth.sagrepo.path<b>, else "./users.txt"
 * <p>
 * Java system property: <b>Nirvana.auth.sagrepo.salt<b> provides the salt prefix for the repo. Default value="$6a$"
 *  
 */
public class fSAGInternalUserRepositoryAdapter extends fFileDirectory
{
    private final static String REPOPATH_LEGACYCOMPAT = System.getProperty("Nirvana.auth.sagrepo.path", 
                                                                           "./users.txt");
    private final static String DEFAULT_PATH = System.getProperty("Nirvana.auth.filedirectory.path", 
                                                                  REPOPATH_LEGACYCOMPAT);
    private static final String HASHTYPE = System.getProperty("Nirvana.auth.sagrepo.hash", "SHA-512"); // MessageDigest algorithm name
    private static final String MARK_COMMENT = System.getProperty("Nirvana.auth.sagrepo.comment", "*");
    private static final String RECTYPE_USER = System.getProperty("Nirvana.auth.sagrepo.rectype.user", "user");
    
    private static final String DLM_FIELDS = ":";
    static final String SALT = System.getProperty("Nirvana.auth.sagrepo.salt", 
                                                  "$6a$");          // Prefix of the stored password values
    
    public fSAGInternalUserRepositoryAdapter()
    {
        this(DEFAULT_PATH);
    }
    
    
    public fSAGInternalUserRepositoryAdapter(String repopath)
    {
        super(repopath);
    }
    
    
    /**
     * Verify a given username/password combination.
     * 
     * @param username The username to look for in the directory.
     * @param passwd The password to compare.
     * 
     * @return true if successful; false otherwise.
     * @throws IOException 
     */
    @Override
    public boolean verifyPassword(String username, String passwd)
    	throws NamingException, IOException
    {
        fAttribute passwordattr = lookup(username, "PASSWORD");
        if (passwordattr == null || passwd == null)
            return false;
        Object storedHash = passwordattr.getValue();                       // Stored hash, without the salt prefix
        String incomingHash = hashedPassword(username, passwd);            // Hash the incoming password the same way
        return incomingHash.equals(storedHash);
    }               
    
    
    @Override
    protected void loadUsers(final fMemoryDirectory dir, InputStream cfg)
            throws IOException
    {
        InputStreamReader isr = new InputStreamReader(cfg);
        BufferedReader br = new BufferedReader(isr,4096);
        String s;
       
        try
        {
            while ((s = br.readLine()) != null)
            {
                if (s.length() == 0 || s.startsWith(MARK_COMMENT))
                    continue;
                
                final String[] bits = s.split(DLM_FIELDS);
                if (bits.length < 3)          // Minimum tokens to qualify for Directory
                    continue;
                if (bits[0].equals(RECTYPE_USER))     // Non-user records are ignored
                {
                    final String username = bits[1];
                    final String value = bits[2].substring(SALT.length());  // Remove salt and keep the remainder
                    
                    dir.setAttribute(username, new fAttribute("PASSWORD", value));
                }
            }
        }
        finally
        {
            br.close();
        }
    }
    
    
    /**
     * Obtain the hashed password using the configured digest algorithm over the username followed by the password,
     * as a base-64 encoded String.
     *  
     * @param uid The username
     * @param passwd The password
     * @return The resulting value, comparable with the stored PASSWORD attribute.  
     */
    static String hashedPassword(final String uid, final String passwd)
    {
        final MessageDigest md;
        try
        {
            md = MessageDigest.getInstance(HASHTYPE);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to obtain Digest algorithm="+HASHTYPE, e);
        }

        final byte[] u = uid.getBytes();
        final byte[] p = passwd.getBytes();
        final byte[] b = new byte[u.length+p.length];
        System.arraycopy(u, 0, b, 0, u.length);
        System.arraycopy(p, 0, b, u.length, p.length);
        final byte[] digested = md.digest(b);
        return DatatypeConverter.printBase64Binary(digested);
    }
}
