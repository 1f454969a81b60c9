package com.zalvavio.foundation.security.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * fPlaintextFileAdapter extends fFileDirectory, to provide a loading mechanism for String-delimited plain text files into memory. 
 * <p>
 * Format: UserName{: AttributeName$AttributeValue}*
 * <ul>
 * <li>The delimiter character is a colon (':')</li>
 * <li>The AttributeName and AttributeValue fields are delimited by a dollar ('$')</li>
 * <li>Whitespace around attribute names and values is ignored</li>
 * <li> AttributeValue is optional. </li>
 * </ul>
 * Java system property: <b>Nirvana.auth.filedirectory.path<b> provides the directory path. Default value="./plainrepo.txt"
 *  
 */
public class fPlaintextFileAdapter extends fFileDirectory
{
    static final String DLM_FIELDS = ":";          // Delimiter between attribute and value pairs.
    static final String DLM_ATTRVAL = "$";         // Delimiter between attribute and value
    
    private final static String DEFAULT_PATH = System.getProperty("Nirvana.auth.filedirectory.path", 
                                                           "./plainrepo.txt");
    
    
    public fPlaintextFileAdapter()
    {
        this(DEFAULT_PATH);
    }
    
    
    public fPlaintextFileAdapter(String repopath)
    {
        super(repopath);
    }
    

    @Override
    protected void loadUsers(final fMemoryDirectory dir, InputStream cfg)
        throws IOException
    {
        InputStreamReader isr = new InputStreamReader(cfg);
        BufferedReader br = new BufferedReader(isr, 4096);
        String s;
        
        try
        {
            while ((s = br.readLine()) != null)
            {
                final String[] bits = s.split("\\"+DLM_FIELDS);
                if (bits.length < 2)          // Minimum of username + one attr-value token
                    continue;
                final String username = bits[0];
                for (int i=1; i != bits.length; ++i)
                {
                       String[] nameValue = bits[i].split("\\"+DLM_ATTRVAL);
                       String name = nameValue[0].trim();
                       if (name.length() == 0)
                           continue;
                       String value = nameValue.length == 1 ? "" : nameValue[1].trim();
                       if (value.length() == 0)
                           value = null;
                       dir.setAttribute(username, new fAttribute(name, value));
                }
            }
        }
        finally
        {
            br.close();
        }
    }
}
