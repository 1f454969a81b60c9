/*
 * Chooses a concrete license manager once per class load by probing the classpath, then forwards
 * every interface call to that delegate unchanged. The class-level flags are computed in the
 * static block before any constructor runs; each instance then builds its own delegate from them.
 * Preference is SAGLicenseManager, then TerracottaLicenseManager, then DefaultLicenseManager.
 */
package com.zalvavio.nirvana.server.license;

import com.zalvavio.foundation.security.LicenseManager;

import java.io.PrintStream;

public final class NirvanaLicenseManager implements LicenseManager
{

    private static final boolean sSAGLicAvailable;
    private static final boolean sTerracottaLicAvailable;
    private LicenseManager myPhysicalManager;
    
    static
    {
        boolean aFlag = false;        
        try
        {
            // Class.forName either returns a class or throws, so the null test is true whenever
            // the class loads; a missing class or a linkage error lands in the empty catch and
            // leaves the flag false.
            aFlag = Class.forName("com.softwareag.common.lic.SagLic") != null;
        }
        catch (Throwable e)
        {
        }
        sSAGLicAvailable = aFlag;
        aFlag = false;
        
        // The second probe runs only when the first failed, so at most one of the two flags is
        // ever true.
        if (!sSAGLicAvailable)
        {
            try
            {
                aFlag = Class.forName("org.terracotta.license.License") != null;
            }
            catch (Throwable e)
            {
            }
        }
        sTerracottaLicAvailable = aFlag;
    }
    
    /**
     * A new delegate is created for every instance; nothing is shared between instances here.
     */
    public NirvanaLicenseManager()
    {
        if (sSAGLicAvailable)
        {
            myPhysicalManager = new SAGLicenseManager();
        }
        else if (sTerracottaLicAvailable)
        {
            myPhysicalManager = new TerracottaLicenseManager();
        }
        else
        {
            myPhysicalManager = new DefaultLicenseManager();
        }                
    }
    
    @Override
    public boolean isTrial()
    {
        return myPhysicalManager.isTrial();
    }

    @Override
    public void handleProductionLicenseFile()
    {
        myPhysicalManager.handleProductionLicenseFile();
    }

    @Override
    public boolean hasLicenseFile()
    {
        return myPhysicalManager.hasLicenseFile();
    }

    @Override
    public String getCompanyId()
    {
        return myPhysicalManager.getCompanyId();
    }

    @Override
    public boolean isExpired()
    {
        return myPhysicalManager.isExpired();
    }

    @Override
    public boolean validate()
    {
        return myPhysicalManager.validate();
    }

    @Override
    public String getLicenseInformation()
    {
        return myPhysicalManager.getLicenseInformation();
    }

    @Override
    public double getUnLicensedHours()
    {
        return myPhysicalManager.getUnLicensedHours();
    }

    @Override
    public String getFullPathOfLicense()
    {
        return myPhysicalManager.getFullPathOfLicense();
    }

    @Override
    public boolean getValueAsBoolean(String aName) throws Exception
    {
        // Value lookups pass the name through and let any exception from the delegate propagate to
        // the caller.
        return myPhysicalManager.getValueAsBoolean(aName);
    }

    @Override
    public long getValueAsLong(String aName) throws Exception
    {
        return myPhysicalManager.getValueAsLong(aName);
    }

    @Override
    public String getValue(String aName) throws Exception
    {
        return myPhysicalManager.getValue(aName);
    }

    @Override
    public void printFormattedLicence(PrintStream aOut)
    {
        myPhysicalManager.printFormattedLicence(aOut);
    }

    @Override
    public void handleNoLicenseFile()
    {
        myPhysicalManager.handleNoLicenseFile();        
    }

    @Override
    public void handleTrialLicenseFile()
    {
        myPhysicalManager.handleTrialLicenseFile();        
    }

    @Override
    public void handleExpiredLicenseFile()
    {
        // As with the other handle methods, whether anything is logged or the process exits
        // depends entirely on the chosen delegate.
        myPhysicalManager.handleExpiredLicenseFile();        
    }

}
