/*
 * Declares what a license handler offers. There are checks for expired, trial and valid licenses,
 * and handlers for each license-file state. There are also lookups of named values as boolean,
 * long or string, and formatted printing.
 */
package com.zalvavio.foundation.security;

import java.io.PrintStream;

public interface LicenseManager {
	public abstract boolean isExpired();
	public abstract boolean isTrial();
	public abstract boolean validate();
	public abstract String getCompanyId();
	public abstract boolean hasLicenseFile();
	public abstract void handleNoLicenseFile();
	public abstract void handleTrialLicenseFile();
	public abstract void handleExpiredLicenseFile();
	public abstract void handleProductionLicenseFile();
	public abstract String getLicenseInformation();
	public abstract double getUnLicensedHours();
	public abstract String getFullPathOfLicense();
	/**
	 * These lookups declare a plain Exception, so every caller must catch or rethrow it.
	 */
	public abstract boolean getValueAsBoolean(String arg) throws Exception;
	public abstract long getValueAsLong(String arg) throws Exception;
	public abstract String getValue(String arg) throws Exception;
	public abstract void printFormattedLicence(PrintStream out);
}
