/*
 * Fallback license manager that reports a valid, non-trial license with a license file, answers
 * every named value lookup with fixed results, and ignores the handle and print calls.
 */
package com.zalvavio.nirvana.server.license;

import com.zalvavio.foundation.security.LicenseManager;

import java.io.PrintStream;

public class DefaultLicenseManager implements LicenseManager
{

    private static final double sUnlicensedHours = 48;
    /**
     * Set per instance to 1000 * 2880 = 2,880,000 ms after construction, 48 minutes; isExpired is
     * the only answer that changes over time.
     */
    private long expiryTime = System.currentTimeMillis() + (1000 * 2880);
    
    @Override
    public boolean validate()
    {
        return true;
    }

    @Override
    public boolean isTrial()
    {
        return false;
    }

    @Override
    public boolean hasLicenseFile()
    {
        return true;
    }

    @Override
    public String getCompanyId()
    {
        return "nirvana internal development";
    }

    @Override
    public boolean isExpired()
    {
        return expiryTime < System.currentTimeMillis();
    }

    @Override
    public String getLicenseInformation()
    {
        return "Null License Manager";
    }

    @Override
    public double getUnLicensedHours()
    {
        return sUnlicensedHours;
    }

    @Override
    public String getFullPathOfLicense()
    {
        return "No License File Required";
    }

    @Override
    public boolean getValueAsBoolean(String aName) throws Exception
    {
        // Fixed answers regardless of name: true here, -1 for longs, null for strings.
        return true;
    }

    @Override
    public long getValueAsLong(String aName) throws Exception
    {
        return -1;
    }

    @Override
    public String getValue(String aName) throws Exception
    {
        return null;
    }

    @Override
    public void printFormattedLicence(PrintStream aOut)
    {
    }

    @Override
    public void handleNoLicenseFile()
    {
    }

    @Override
    public void handleTrialLicenseFile()
    {
    }

    @Override
    public void handleExpiredLicenseFile()
    {
    }

    @Override
    public void handleProductionLicenseFile()
    {
    }

}
