// Stand-in for org.terracotta.license.License, the licence type of an outside licence library
// that no public registry serves. Only the type is here: nothing in this build creates a licence.
package org.terracotta.license;

import java.util.Date;

public interface License
{
    public Date expirationDate();

    public boolean isExpired();

    public String licensee();

    public String getProperty(String aName);
}
