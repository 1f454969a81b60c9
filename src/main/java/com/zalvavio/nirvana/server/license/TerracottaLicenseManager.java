/*
 * Resolves a license through the Terracotta license library on first use and answers license
 * queries from it. Lookup tries the library's default resolution first, then a key file at a
 * configurable path, then a resource at the classpath root. The result, the file path and the
 * initialized flag are static, shared by all instances, and written only inside synchronized init
 * and getLicense. The handle methods log banners, two of which can end the JVM.
 */
package com.zalvavio.nirvana.server.license;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.server.ServerStateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;

import org.terracotta.license.AbstractLicenseResolverFactory;
import org.terracotta.license.EnterpriseLicenseResolverFactory;
import org.terracotta.license.License;

public final class TerracottaLicenseManager implements LicenseManager
{

  private static final double UNLICENSED_HOURS = 48;
  /**
   * Set once a lookup has finished, even if it found nothing, so the search is not repeated; it
   * stays false when the key file exists but cannot be opened, so the next getLicense call
   * searches again.
   */
  private static volatile boolean initialized = false;
  private static License license = null;
  /**
   * Stays null when the default resolution succeeds, in which case getFullPathOfLicense returns
   * null.
   */
  private static String filePath = null;
  private static final boolean displayLicenseInfo = false;
  
  private static synchronized void init() {
    AbstractLicenseResolverFactory licenseResolverFactory = new EnterpriseLicenseResolverFactory();
    license = licenseResolverFactory.resolveLicense();
    if(license != null) { initialized = true; return; }
    
    // With no property set on a system whose separator is "/", this yields
    // "./terracotta-license.key", relative to the working directory.
    filePath = fEnvironment.getProperty("com.tc.productkey.path", "." + File.separator + "terracotta-license.key");
    File licFile = new File(filePath);
    
    if(licFile.exists()) {    
      FileInputStream fIS = null;
      try {
        fIS = new FileInputStream(licFile);
      } catch (FileNotFoundException fnfe) {
        System.out.println("Terracotta license could not be loaded from " + filePath + "\n");
      }
      
      // The license is whatever the resolver reads from the stream; the stream is closed only
      // after resolving, and a close failure is ignored.
      if ( fIS != null) {
          license = licenseResolverFactory.resolveLicense(fIS);
          initialized = true;
          try {
            fIS.close();
          } catch ( IOException ioex) {
            // Nothing we can do about this apart from waiting for the
            // file handle closed on JVM exit
          }
      }
    } else {
      //Try to find the license file in the classpath. 
      InputStream fIS = new Object().getClass().getResourceAsStream("/terracotta-license.key");
      
        if (fIS != null)
        {
            license = licenseResolverFactory.resolveLicense(fIS);
            try
            {
                fIS.close();
            }
            catch (IOException ioex)
            {
                // Nothing we can do about this apart from waiting for the
                // file handle closed on JVM exit
            }
        }
      // Marked done whether or not the resource existed, so a missing license is not searched for
      // again.
      initialized = true;  //We've at least looked for one!
    }
  }
  
  private static synchronized License getLicense() {
    if(! initialized) {
      try { 
        init(); 
      } catch (Throwable t) {
    	t.printStackTrace();
        StringBuffer sB = new StringBuffer();
        sB.append("*****************************************************************************\n");
        sB.append("Corrupted License Detected\n");
        sB.append("\n");
        sB.append("To continue using this product, please install a new license in the following\n");
        sB.append("directory:\n");
        sB.append(filePath + "\n");
        sB.append("\n");
        sB.append("To acquire a trial license, please visit: \n");
        sB.append("\thttp://www.product-downloads.example/trial\n");
        sB.append("\n");
        sB.append("For enquiries, or to acquire a full production license, please contact:\n");
        sB.append("\tsupport@vendor.example\n");
        sB.append("******************************************************************************\n");
        fLogger.println(6, sB.toString());        
        initialized = true;
        System.exit(1);
      }
    }
    return license;
  }
  
  @Override
  public void handleNoLicenseFile() {
    // The shutdown time comes from the server state manager's stored expiry, not from a license,
    // since none was found.
    StringBuilder sB = new StringBuilder();
    sB.append("\n");
    sB.append("\n");
    Date timeOfExpiry = new Date(ServerStateManager.getInstance().getExpiryTime());
    sB.append("*****************************************************************************\n");
    sB.append("No License Detected\n");
    sB.append("\n");
    sB.append("In the absence of a trial or production license, this server will run for\n");
    sB.append("a maximum of two days from the time of first execution.\n");
    sB.append("Without a license, the server will automatically shut down after:\n");
    sB.append(timeOfExpiry.toString() + "\n");
    sB.append("\n");
    sB.append("To continue using this product, please install a license in the following\n");
    sB.append("directory:\n");
    sB.append(getFullPathOfLicense() + "\n");
    sB.append("\n");
    sB.append("To acquire a trial license, please visit: \n");
    sB.append("\thttp://www.product-downloads.example/trial\n");
    sB.append("\n");
    sB.append("For enquiries, or to acquire a full production license, please contact:\n");
    sB.append("\tsupport@vendor.example\n");
    sB.append("*****************************************************************************\n");
    fLogger.log.report(7, sB.toString());
  }

  @Override
  public void handleTrialLicenseFile() {
    StringBuilder sB = new StringBuilder();
    sB.append("\n");
    sB.append("\n");
    sB.append("*****************************************************************************\n");
    sB.append("Trial License Detected\n");
    sB.append("\n");    
    // The expiry line and shutdown warning appear only when the license carries an expiration
    // date.
    if( license.expirationDate() != null) {
      sB.append("Your trial license will expire on " + license.expirationDate().toString() + "\n");
      sB.append("\n");
      sB.append("After this date, the server will automatically shut down.\n");
    }
    sB.append("\n");
    sB.append("Trial license location:\n");
    sB.append(getFullPathOfLicense() + "\n");
    sB.append("\n");    
    sB.append("For enquiries, or to acquire a full production license, please contact:\n");
    sB.append("\tsupport@vendor.example\n");
    sB.append("*****************************************************************************\n");
    fLogger.log.report(7, sB.toString());
  }
  
  @Override
  public void handleExpiredLicenseFile() {
    StringBuilder sB = new StringBuilder();
    sB.append("\n");
    sB.append("\n");
    sB.append("*****************************************************************************\n");
    sB.append("Trial License Expired\n");
    sB.append("\n");
    sB.append("Your trial license expired on " + license.expirationDate().toString() + "\n");
    sB.append("\n");
    sB.append("To continue using this product, please install a new license in the following\n");
    sB.append("directory:\n");
    sB.append(getFullPathOfLicense() + "\n");
    sB.append("\n");      
    sB.append("For enquiries, or to acquire a full production license, please contact:\n");
    sB.append("\tsupport@vendor.example\n");
    sB.append("*****************************************************************************\n");
    fLogger.log.report(7, sB.toString());
    // Logs the banner, then ends the process with status 2; callers never get control back.
    System.exit(2);
  }

  @Override
  public void handleProductionLicenseFile() {
    // Only logs support information; no state changes.
    StringBuilder sB = new StringBuilder();
    sB.append("\n");
    sB.append("\n");
    sB.append("*****************************************************************************\n");
    sB.append("Production License\n");
    sB.append("\n");    
    sB.append("For support, please open a Support Incident via Empower eServices at:\n");
    sB.append("\thttps://support-portal.example/\n");
    sB.append("Telephone numbers for your local Support Center can be found at:\n");
    sB.append("\thttps://support-portal.example/public_directory.asp\n");
    sB.append("If you have forgotten your Empower password, you can request a new one from:\n");
    sB.append("\thttps://support-portal.example/passwordHelp.asp\n");
    sB.append("*****************************************************************************\n");
    fLogger.log.report(7, sB.toString());
  }

  @Override
  public boolean validate()
  {
    // When a license exists, the server's stored expiry is aligned with the license expiry if they
    // differ, for example stored S and license T become T; any error in that step is swallowed and
    // the result still comes from the license.
    if (getLicense() != null){
      try
      {
        long expiry = ServerStateManager.getInstance().getExpiryTime();
        if ( getLicense().expirationDate() != null && expiry != getLicense().expirationDate().getTime() ) {         
          ServerStateManager.getInstance().setExpiryTime(getLicense().expirationDate().getTime());
        }            
      } catch ( Throwable t){
      }       
    } else { 
      return false;
    }

    return (getLicense().isExpired()) ? false : true;
  }

  @Override
  public boolean isTrial()
  {
    // Reads the field directly without triggering a lookup, so before the first getLicense call
    // this reports true.
    return license == null;
  }

  @Override
  public boolean hasLicenseFile()
  {
    // Also reads the field without a lookup, so it reports false until getLicense has run and
    // found a license.
    return license != null;
  }

  
  @Override
  public String getLicenseInformation()
  {
    String info = "Unlicensed";
    if (getLicense() != null){ 
      info = getLicense().licensee();
    }
    return info;
  }

  @Override
  public String getCompanyId()
  {
    return "Terracotta Universal Messaging";
  }

  @Override
  public double getUnLicensedHours()
  {
    return UNLICENSED_HOURS;
  }

  @Override
  public String getFullPathOfLicense()
  {
    if (filePath == null){}
    return filePath;
  }

  @Override
  public boolean getValueAsBoolean(String aName) throws Exception
  {
    if (getLicense() != null){      
      String val = getLicense().getProperty(aName);
      if (val != null){
        // Property values "yes" or "true" in any case give true; "YES" is true, "1" is false.
        return (val.equalsIgnoreCase("yes")) || (val.equalsIgnoreCase("true"));        
      }      
      // A missing property is false except SharedMemory, which defaults to true; without a license
      // every name is false.
      if ( aName.equalsIgnoreCase("SharedMemory")){
        return true; 
      }        
    }    
    return false;
  }

  @Override
  public boolean isExpired()
  {
    if (getLicense() != null){      
      return getLicense().isExpired();
    }
    
    // Without a license, expiry falls back to the server's stored expiry time compared with the
    // current clock.
    return ServerStateManager.getInstance().getExpiryTime() < System.currentTimeMillis();
  }

  @Override
  public long getValueAsLong(String aName) throws Exception
  {
    if (getLicense() != null){
      String val = getLicense().getProperty(aName);      
      if (val != null){
        try {
          return Long.parseLong(val);
        } catch (NumberFormatException nfe){
          // An unparseable value containing "unlimited" in any case, such as "Unlimited", gives
          // -1; any other unparseable value falls through to 10.
          if (val.toLowerCase().contains("unlimited")){
            return -1;
          }          
        }     
      } else {
        if ( aName.equalsIgnoreCase("MaxChannels")){
          // A missing MaxChannels is answered by looking up MaxResources, which itself falls back
          // to 10 if absent.
          return getValueAsLong("MaxResources");
        }
      }
    }    
    
    // Default for no license, a missing property or an unparseable value: 10.
    return 10;
  }

  @Override
  public String getValue(String aName) throws Exception
  {
    if (getLicense() != null){
      return getLicense().getProperty(aName);
    }
    // With a license, a missing property returns null; without one the answer is an empty string.
    return "";
  }

  @Override
  public void printFormattedLicence(PrintStream aOut)
  {

  }  
}
