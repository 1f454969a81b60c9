// Stand-in for org.terracotta.license.AbstractLicenseResolverFactory, the licence reader of an
// outside licence library that no public registry serves. It always refuses: no licence is ever
// found, so the server runs in its own unlicensed period.
package org.terracotta.license;

import java.io.InputStream;

public abstract class AbstractLicenseResolverFactory
{
    /**
     * @return always null: no licence is found
     */
    public License resolveLicense()
    {
        return null;
    }

    /**
     * @return always null: no licence is accepted from any source
     */
    public License resolveLicense(InputStream aLicenseStream)
    {
        return null;
    }
}
