/*
 * Checks an installed XML license file through the SagLic library and reports the result to the
 * console and the server log. The constructor builds the license path and picks which product
 * component later reads use. validate is the entry point: it runs check once, caches the result in
 * static state, and passes an expiry time to ServerStateManager. check verifies the signature,
 * expiry, product code, usage, version and OS, and stores a text summary that
 * getLicenseInformation and hasLicenseFile read afterwards. The handle* methods only build banner
 * messages from the same parameter reads.
 */
package com.zalvavio.nirvana.server.license;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.server.Server;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.softwareag.common.lic.SagLic;
import com.softwareag.common.lic.SagLicException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.GregorianCalendar;

public final class SAGLicenseManager implements LicenseManager
{
    private static final String LICENSE_FILE_ENCODING = "US-ASCII";

    /**
     * File name comes from the LICENCE_FILE property, defaulting to licence.xml; the constructor
     * joins it to the license directory to form the full path used by every read.
     */
    private static final String myInstalledLicenseFilename = fEnvironment.getProperty("LICENCE_FILE", "licence.xml");

    private static final double UNLICENSED_HOURS = 50.0D;

    /**
     * Static and shared by all instances, so each new manager overwrites it through setComponent;
     * it selects the entry of NIRVANA_COMPONENT that component-specific reads use, and check and
     * printFormattedLicence test it for the value 1.
     */
    private static int COMPONENT_INDEX = 1;

    private static final String PRODUCT_INFO_COMPONENT = "ProductInfo";

    private static final String SALES_INFO_COMPONENT = "SalesInfo";

    private static final String LICENSE_INFO_COMPONENT = "LicenseInfo";

    /**
     * Entries 0 and 1 hold different component names and the rest repeat entry 1; setComponent
     * only ever yields index 0 or 1.
     */
    private static final String[] NIRVANA_COMPONENT = { "Nirvana", "Universal Messaging", "Universal Messaging", "Universal Messaging", "Universal Messaging", "Universal Messaging", "Universal Messaging" };

    private static final String SERIAL_NUMBER = "SerialNumber";

    private static final String LICENSE_KEY = "LicenseKey";

    private static final String CUSTOMER_ID = "CustomerID";

    private static final String CUSTOMER_NAME = "CustomerName";

    private static final String PRICE_UNIT = "PriceUnit";

    private static final String PRICE_QUANTITY = "PriceQuantity";

    private static final String UNIT_RESOURCE = "RES";

    private static final String UNIT_CORE = "CORE";

    private static final String EXPIRATION_DATE = "ExpirationDate";

    private static final String OS = "OS";

    private static final String PRODUCT_CODE = "ProductCode";

    private static final String PRODUCT_ID = "ProductID";

    private static final String PRODUCT_NAME = "ProductName";

    private static final String PRODUCT_VERSION = "ProductVersion";

    private static final String PRODUCT_USAGE = "Usage";

    private static final String NIRVANA_PRODUCT_CODE_FULL_FEATURED_WM = "NUMWF";

    private static final String NIRVANA_PRODUCT_CODE_INTEGRATION_WS = "NUMWS";

    private static final String NIRVANA_PRODUCT_CODE_FULL_FEATURED_TC = "NUMTF";

    private static final String NIRVANA_PRODUCT_CODE_INTEGRATION_WM = "NUMWI";

    private static final String NIRVANA_PRODUCT_CODE_INTEGRATION_WMP = "NUMWP";

    /**
     * Codes that correctUsage accepts only when the server runs embedded.
     */
    private static final String[] EMBEDDED_PRODUCTS = { "NUMWP" };

    private static final String NIRVANA_PRODUCT_CODE_BACKWARD = "NUM";

    /**
     * Prefix that correctProductVersion requires of the license's version string.
     */
    private static final String NIRVANA_PRODUCT_VERSION = "9.";

    /**
     * Null until validate runs; then either the field summary built by check or a line containing
     * "Not Found", which hasLicenseFile looks for.
     */
    private String myLicenseInformation = null;

    private String myInstalledLicenseFullPath = null;

    /**
     * Set only inside check, and read by handleExpiredLicenseFile to choose its message.
     */
    private String myProductCode = null;

    private SagLic mySAGLIC = new SagLic();

    /**
     * Static, so once any instance validates successfully, every later validate call on any
     * instance returns true without touching the file.
     */
    private static boolean hasLicense = false;

    /**
     * Path construction must come before setComponent, because that call reads the file through
     * myInstalledLicenseFullPath.
     */
    public SAGLicenseManager()
    {
        String tmpDir = fEnvironment.getLicenseDir();
        this.myInstalledLicenseFullPath = tmpDir + File.separatorChar + myInstalledLicenseFilename;
        try
        {
            // A failure here is printed and COMPONENT_INDEX keeps its previous value rather than
            // stopping construction.
            COMPONENT_INDEX = setComponent();
        }
        catch (nException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds and prints the no-license banner, sending it both to standard output and to the log.
     */
    public void handleNoLicenseFile()
    {
        StringBuilder buf = new StringBuilder();
        double unlicensedHours = getUnLicensedHours();
        // Converts hours to seconds: 50 hours gives 50 × 60 × 60 = 180000 seconds.
        unlicensedHours *= 60.0D;
        unlicensedHours *= 60.0D;
        double daysRemaining = unlicensedHours;
        buf.append("\n");
        buf.append("\n");
        Date expiryDate = new Date(ServerStateManager.getInstance().getExpiryTime());
        buf.append("*****************************************************************************\n");
        buf.append("No License Detected\n");
        buf.append("\n");
        buf.append("In the absence of a license, this server will run for\n");
        buf.append("a maximum of 30 minutes from the time of execution.\n");
        buf.append("\n");
        buf.append("This server will automatically shut down after:\n");
        buf.append("\n");
        // Seconds are scaled to milliseconds and added to now, so with 50 hours the printed time
        // is 180,000,000 ms after the current time.
        buf.append(new Date(System.currentTimeMillis() + (long)(daysRemaining * 1000.0D)).toLocaleString()).append("\n");
        buf.append("\n");
        buf.append("To continue using this product, please install a license in the following\n");
        buf.append("directory:\n");
        buf.append(getFullPathOfLicense() + "\n");
        buf.append("\n");
        buf.append("If you have already purchased a license, then please contact the\n");
        buf.append(" Software AG Key Master for an updated license key:\n");
        buf.append("\tkeymaster@vendor.example\n");
        buf.append("*****************************************************************************\n");
        System.out.println(buf.toString());
        fLogger.log.report(7, buf.toString());
    }

    /**
     * Shows the trial banner, or hands over to the expired banner when isExpired reports true.
     */
    public void handleTrialLicenseFile()
    {
        StringBuilder buf = new StringBuilder();
        String expiryDate = null;
        try
        {
            // Read failures are swallowed, leaving expiryDate null so the banner text shows "null"
            // rather than aborting.
            expiryDate = getExpirationDate();
        }
        catch (Exception e)
        {
        }
        if (isExpired())
        {
            handleExpiredLicenseFile();
        }
        else
        {
            buf.append("\n");
            buf.append("\n");
            buf.append("*****************************************************************************\n");
            buf.append("Trial License Detected\n");
            buf.append("\n");
            buf.append("Your trial license will expire on " + expiryDate + "\n");
            buf.append("\n");
            buf.append("After this date, the server will automatically shut down.\n");
            buf.append("\n");
            buf.append("Trial license location:\n");
            buf.append(getFullPathOfLicense() + "\n");
            buf.append("\n");
            buf.append("To acquire a full production license, please contact:\n");
            buf.append("\tkeymaster@vendor.example\n");
            buf.append("*****************************************************************************\n");
            fLogger.log.report(7, buf.toString());
            System.err.println(buf.toString());
        }
    }

    /**
     * Picks one of two expired-license banners by product code and writes it to the log and to
     * standard error.
     */
    public void handleExpiredLicenseFile()
    {
        StringBuilder buf = new StringBuilder();
        String expiryDate = null;
        try
        {
            expiryDate = getExpirationDate();
        }
        catch (Exception e)
        {
        }
        // myProductCode is assigned only by check, so this branch relies on check having run on
        // this instance first.
        if (this.myProductCode.equalsIgnoreCase("NUMTF"))
        {
            buf.append("\n");
            buf.append("\n");
            buf.append("*****************************************************************************\n");
            buf.append("LICENSE KEY EXPIRED\n");
            buf.append("\n");
            buf.append("Your license key expired on " + expiryDate + "\n");
            buf.append("\n");
            buf.append("After this date, the server will automatically shut down after 30 minutes\n");
            buf.append("To continue using this product, please install a new license in the following\n");
            buf.append("directory:\n");
            buf.append(getFullPathOfLicense() + "\n");
            buf.append("\n");
            buf.append("For enquiries, or to acquire a license, please contact:\n");
            buf.append("\tsales@partner.example\n");
            buf.append("*****************************************************************************\n");
        }
        else
        {
            buf.append("\n");
            buf.append("\n");
            buf.append("*****************************************************************************\n");
            buf.append("LICENSE KEY EXPIRED\n");
            buf.append("\n");
            buf.append("Your license key expired on " + expiryDate + "\n");
            buf.append("\n");
            buf.append("After this date, the server will automatically shut down after 30 minutes\n");
            buf.append("To continue using this product, please install a new license in the following\n");
            buf.append("directory:\n");
            buf.append(getFullPathOfLicense() + "\n");
            buf.append("\n");
            buf.append("If you are using a temporary trial license, then please contact your nearest\n Software AG sales office about purchase options.\n");
            buf.append("\thttp://www.vendor.example/offices/\n");
            buf.append("If you have already purchased a license, then please contact the\n Software AG Key Master for an updated license key:\n");
            buf.append("\tkeymaster@vendor.example\n");
            buf.append("*****************************************************************************************\n");
        }
        fLogger.log.report(7, buf.toString());
        System.err.println(buf.toString());
    }

    /**
     * Returns whole days until expiry, or -1 when the expiration date is "Unlimited".
     */
    public long getRemainingLicenseDays()
    {
        String expiryDate = null;
        try
        {
            expiryDate = getExpirationDate();
        }
        catch (nException nException) {}
        if ((expiryDate != null) && (expiryDate.equalsIgnoreCase("Unlimited"))) {
            return -1L;
        }
        // Parses the stored date text with the Date string constructor; the result is in epoch
        // milliseconds.
        Date expDate = new Date(expiryDate);
        long curDate = System.currentTimeMillis();
        long longDate = expDate.getTime() - curDate;
        GregorianCalendar remainingDate = new GregorianCalendar();
        remainingDate.setTimeInMillis(longDate);
        long timeInMillis = remainingDate.getTimeInMillis();
        // Integer division truncates toward zero: an expiry 45 days and 3 hours ahead yields 45,
        // anything less than a day ahead yields 0, and past dates yield negative counts.
        return timeInMillis / 86400000L;
    }

    /**
     * Prints the production banner, choosing between an imminent-expiry warning, an unlimited
     * notice and a plain valid-until line.
     */
    public void handleProductionLicenseFile()
    {
        StringBuilder buf = new StringBuilder();
        String expiryDate = null;
        try
        {
            expiryDate = getExpirationDate();
        }
        catch (Exception e)
        {
        }
        long remainingLicenseDays = getRemainingLicenseDays();
        buf.append("\n");
        buf.append("\n");
        buf.append("*****************************************************************************\n");
        // The lower bound excludes -1, which getRemainingLicenseDays uses for "Unlimited"; a count
        // of 12 falls here, a count of 31 goes to the last branch.
        if ((remainingLicenseDays <= 30L) & (remainingLicenseDays > -1L))
        {
            buf.append("\nLICENSE KEY EXPIRY IMMINENT\n");
            buf.append("Your license key will expire on " + expiryDate + " [" + remainingLicenseDays + " days remaining]\n");
            buf.append("\nAfter this date, the server will automatically shut down after 30 minutes\n");
        }
        else if ((remainingLicenseDays == -1L) && (expiryDate != null) && (expiryDate.equalsIgnoreCase("Unlimited")))
        {
            buf.append("License has Unlimited expiration\n");
        }
        else
        {
            buf.append("License valid until " + expiryDate + " [" + remainingLicenseDays + " days remaining]\n");
        }
        buf.append("\n");
        buf.append("For product licence renewals, please contact:\n");
        buf.append("\tkeymaster@vendor.example\n");
        buf.append("For support, please open a Support Incident via Empower eServices at:\n");
        buf.append("\thttps://support.vendor.example/\n");
        buf.append("Telephone numbers for your local Support Center can be found at:\n");
        buf.append("\thttps://support.vendor.example/public_directory.asp\n");
        buf.append("If you have forgotten your Empower password, you can request a new one from:\n");
        buf.append("\thttps://support.vendor.example/passwordHelp.asp\n");
        buf.append("*****************************************************************************\n");
        fLogger.log.report(7, buf.toString());
        System.err.println(buf.toString());
    }

    /**
     * Returns false before validate has run, because the summary is still null, and false after
     * validate found no file.
     */
    public boolean hasLicenseFile()
    {
        return (this.myLicenseInformation != null) && (this.myLicenseInformation.indexOf("Not Found") == -1);
    }

    /**
     * Runs check at most once per process while it keeps succeeding, and stores an expiry time on
     * ServerStateManager for the rest of the server to act on.
     */
    public boolean validate()
    {
        if (hasLicense) {
            return true;
        }
        File file = new File(this.myInstalledLicenseFullPath);
        if (file.exists())
        {
            // check also fills myLicenseInformation and myProductCode, which the banner methods
            // depend on.
            hasLicense = check();
        }
        else
        {
            StringBuilder buf = new StringBuilder();
            buf.append("License Details : Not Found\n");
            // The "Not Found" marker is what hasLicenseFile tests for.
            this.myLicenseInformation = buf.toString();
            hasLicense = false;
        }
        if (hasLicense)
        {
            try
            {
                String expiryDate = getExpirationDate();
                if ((expiryDate != null) && (expiryDate.equalsIgnoreCase("Unlimited")))
                {
                    // Long.MAX_VALUE stands for no expiry, and the method returns early so the
                    // date parsing below never sees "Unlimited".
                    ServerStateManager.getInstance().setExpiryTime(Long.MAX_VALUE);
                    return hasLicense;
                }
                Date expDate = new Date(expiryDate);
                long curDate = System.currentTimeMillis();
                // Date.parse turns the license date text into epoch milliseconds, which becomes
                // the server's expiry time.
                long set = Date.parse(expiryDate);
                if (curDate != set) {
                    ServerStateManager.getInstance().setExpiryTime(set);
                }
            }
            catch (nException e) {}
        }
        else if (isExpired())
        {
            // Without a valid license but with an expired one, the server gets a grace window of
            // getUnLicensedHours from now: 50 hours adds 180,000,000 ms. If the license is invalid
            // for another reason and not expired, no expiry time is set here.
            ServerStateManager.getInstance().setExpiryTime(System.currentTimeMillis() + (long)(getUnLicensedHours() * 60.0D * 60.0D * 1000.0D));
        }
        return hasLicense;
    }

    /**
     * Treats any failure to determine expiry as expired, so callers get a boolean rather than an
     * exception.
     */
    public boolean isExpired()
    {
        try
        {
            return hasExpired();
        }
        catch (nException ex) {}
        return true;
    }

    public boolean isTrial()
    {
        return false;
    }

    /**
     * Runs all the checks before building the summary so myLicenseInformation is filled even when
     * the license is then rejected. Results are reported in fixed order (expiry, product code,
     * usage, version, OS) and the first failure returns false.
     */
    public boolean check()
    {
        boolean valid;
        StringBuilder buf = new StringBuilder();
        try
        {
            // Throws when the signature check fails, which skips all later steps and ends in the
            // catch below with valid false.
            checkHashcode();
            boolean expired = hasExpired();
            boolean correctProduct = correctProductCode();
            boolean correctUsage = correctUsage();
            boolean correctVersion = correctProductVersion();
            boolean correctOS = validOS();
            // Stored for handleExpiredLicenseFile, which branches on it.
            this.myProductCode = getProductCode();
            buf.append("License Details :\n\n");
            if (getSerialNumber() != null) {
                buf.append("SerialNumber\t\t= ").append(getSerialNumber()).append("\n");
            }
            if (getLicenseKey() != null) {
                buf.append("LicenseKey\t\t= ").append(getLicenseKey()).append("\n");
            }
            if (getCustomerID() != null) {
                buf.append("CustomerID\t\t= ").append(getCustomerID()).append("\n");
            }
            if (getCustomerName() != null) {
                buf.append("CustomerName\t\t= ").append(getCustomerName()).append("\n");
            }
            if (getExpirationDate() != null) {
                buf.append("ExpirationDate\t\t= ").append(getExpirationDate()).append("\n");
            }
            if (getOS() != null) {
                buf.append("OS\t\t= ").append(getOS()).append("\n");
            }
            if (getProductName() != null) {
                buf.append("ProductName\t\t= ").append(getProductName()).append("\n");
            }
            if (getProductCode() != null) {
                buf.append("ProductCode\t\t= ").append(getProductCode()).append("\n");
            }
            if (getProductVersion() != null) {
                buf.append("ProductVersion\t\t= ").append(getProductVersion()).append("\n");
            }
            if (getProductID() != null) {
                buf.append("ProductID\t\t= ").append(getProductID()).append("\n");
            }
            if (getProductUsage() != null) {
                buf.append("Usage\t\t= ").append(getProductUsage()).append("\n");
            }
            // Max Resources comes from the price quantity when the unit is "RES"; otherwise index
            // 1 shows "Unlimited" and index 0 reads MaxResources from its component.
            if ((getPriceUnit() != null) && (getPriceUnit().equals("RES"))) {
                buf.append("Max Resources\t\t= ").append(getPriceQuantity()).append("\n");
            } else if (COMPONENT_INDEX == 1) {
                buf.append("Max Resources\t\t= ").append("Unlimited").append("\n");
            } else {
                buf.append("Max Resources\t\t= ").append(getValue("MaxResources")).append("\n");
            }
            this.myLicenseInformation = buf.toString();
            if (expired)
            {
                fLogger.log.report(7, "Licence has expired : " + getExpirationDate());
                return false;
            }
            fLogger.log.report(7, "Licence expiry checked OK : " + getExpirationDate());
            if (!correctProduct)
            {
                fLogger.log.report(7, "Licence contains invalid product code : " + getProductCode());
                return false;
            }
            fLogger.log.report(7, "Licence product code checked OK : " + getProductCode());
            if (!correctUsage)
            {
                fLogger.log.report(7, "Licence does not permit non embedded usage : " + getProductCode());
                return false;
            }
            fLogger.log.report(7, "Licence usage matched OK : " + getProductCode());
            if (!correctVersion)
            {
                fLogger.log.report(7, "Licence contains invalid product version : " + getProductVersion());
                return false;
            }
            fLogger.log.report(7, "Licence product version checked OK : " + getProductVersion());
            if (!correctOS)
            {
                fLogger.log.report(7, "Licence is not valid for current OS : " + getOS());
                return false;
            }
            fLogger.log.report(7, "Licence OS checked OK : " + getOS());
            fLogger.println(7, this.myLicenseInformation);
            valid = true;
        }
        catch (Throwable t)
        {
            // Helper failures arrive wrapped in nException and take the second branch; only a raw
            // SagLicException is filtered, with error code 1 left unlogged.
            if ((t instanceof SagLicException))
            {
                if (((SagLicException)t).getErrorCode() != 1) {
                    fLogger.log.report(7, "Unable to validate licence : " + t.getMessage());
                }
            }
            else {
                fLogger.log.report(7, "Unable to validate licence due to unexpected error : " + t.getMessage());
            }
            valid = false;
        }
        return valid;
    }

    public String getCompanyId()
    {
        return "SoftwareAG WebMethods";
    }

    public String getLicenseInformation()
    {
        return this.myLicenseInformation;
    }

    /**
     * Prints the same fields as check's summary, each row left-justified with the label in 18
     * columns and the value padded to 80.
     */
    public void printFormattedLicence(PrintStream out)
    {
        out.println("License Details :\n");
        try
        {
            if (getSerialNumber() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "SerialNumber", getSerialNumber() });
                out.println();
            }
            if (getLicenseKey() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "LicenseKey", getLicenseKey() });
                out.println();
            }
            if (getCustomerID() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "CustomerID", getCustomerID() });
                out.println();
            }
            if (getCustomerName() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "CustomerName", getCustomerName() });
                out.println();
            }
            if (getExpirationDate() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "ExpirationDate", getExpirationDate() });
                out.println();
            }
            if (getOS() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "OS", getOS() });
                out.println();
            }
            if (getProductName() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "ProductName", getProductName() });
                out.println();
            }
            if (getProductCode() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "ProductCode", getProductCode() });
                out.println();
            }
            if (getProductVersion() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "ProductVersion", getProductVersion() });
                out.println();
            }
            if (getProductID() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "ProductID", getProductID() });
                out.println();
            }
            if (getProductUsage() != null)
            {
                out.printf("%-18s%-80s", new Object[] { "Usage", getProductUsage() });
                out.println();
            }
            // Uses the same three-way choice for Max Resources as check.
            if ((getPriceUnit() != null) && (getPriceUnit().equals("RES")))
            {
                out.printf("%-18s%-80s", new Object[] { "Max Resources", getPriceQuantity() });
            }
            else if (COMPONENT_INDEX == 1)
            {
                out.printf("%-18s%-80s", new Object[] { "Max Resources", "Unlimited" });
            }
            else
            {
                out.printf("%-18s%-80s", new Object[] { "Max Resources", getValue("MaxResources") });
            }
            out.println();
        }
        catch (Throwable t)
        {
            if ((t instanceof SagLicException))
            {
                if (((SagLicException)t).getErrorCode() != 1) {
                    fLogger.log.report(7, "Unable to validate licence : " + t.getMessage());
                }
            }
            else {
                fLogger.log.report(7, "Unable to validate licence due to unexpected error : " + t.getMessage());
            }
        }
    }

    /**
     * Length of the grace window, in hours, that validate and handleNoLicenseFile convert to
     * milliseconds and seconds.
     */
    public double getUnLicensedHours()
    {
        return 50.0D;
    }

    public String getFullPathOfLicense()
    {
        return this.myInstalledLicenseFullPath;
    }

    /**
     * Reads the whole license file as US-ASCII text and has SagLic verify its signature.
     */
    public void checkHashcode()
            throws nException
    {
        try
        {
            File questFile = new File(this.myInstalledLicenseFullPath);
            DataInputStream dis = new DataInputStream(new FileInputStream(questFile));

            // The buffer is sized from the file length cast to int, and readFully fills it
            // completely or throws.
            byte[] licenseXMLBytes = new byte[(int)questFile.length()];
            dis.readFully(licenseXMLBytes);
            dis.close();

            String licenseXML = new String(licenseXMLBytes, "US-ASCII");
            this.mySAGLIC.LICcheckSignature(licenseXML);
        }
        catch (SagLicException e)
        {
            // A SagLic rejection is reported as tampering; other failures, such as I/O errors, get
            // the general message.
            throw getInvalidLicenseException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private nException getException(SagLicException e)
    {
        return new nException("License Exception " + e.getErrorCode() + " : " + e.getMessage());
    }

    private nException getInvalidLicenseException(SagLicException e)
    {
        return new nException("Invalid License - Has been tampered with : " + e.getErrorCode() + " : " + e.getMessage());
    }

    private nException getException(String e)
    {
        return new nException("License Exception : " + e);
    }

    /**
     * LICcheckExpiration signals expiry by throwing SagLicException, which is mapped to true; any
     * other exception is rethrown as nException.
     */
    public boolean hasExpired()
            throws nException
    {
        try
        {
            this.mySAGLIC.LICcheckExpiration(this.myInstalledLicenseFullPath, "ProductInfo");
            return false;
        }
        catch (SagLicException e)
        {
            return true;
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    public boolean validOS()
            throws nException
    {
        return true;
    }

    /**
     * The final substring test accepts any code containing "NUM", which also covers every code
     * compared before it.
     */
    public boolean correctProductCode()
            throws nException
    {
        try
        {
            String productCode = readParameter(NIRVANA_COMPONENT[COMPONENT_INDEX], "ProductCode");
            return (productCode.equals("NUMWF")) || (productCode.equals("NUMTF")) || (productCode.equals("NUMWI")) || (productCode.equals("NUMWS")) || (productCode.indexOf("NUM") != -1);
        }
        catch (SagLicException e)
        {
            // A SagLic read failure counts as a wrong product instead of an error.
            return false;
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Exact, case-sensitive match; an empty array yields false.
     */
    private boolean contains(String string, String[] strings)
    {
        for (int i = 0; i < strings.length; i++) {
            if (string.equals(strings[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The product code is read before the embedded test, so a missing parameter gives false even
     * on an embedded server.
     */
    public boolean correctUsage()
            throws nException
    {
        try
        {
            String productCode = readParameter(NIRVANA_COMPONENT[COMPONENT_INDEX], "ProductCode");
            if (Server.isEmbedded()) {
                return true;
            }
            // On a standalone server, codes in EMBEDDED_PRODUCTS are refused, so a license for
            // "NUMWP" fails here while "NUMWF" passes.
            return !contains(productCode, EMBEDDED_PRODUCTS);
        }
        catch (SagLicException e)
        {
            return false;
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    public boolean correctProductVersion()
            throws nException
    {
        try
        {
            // Only 9.x versions pass: "9.12" is accepted, "10.1" is not.
            String productVersion = readParameter(NIRVANA_COMPONENT[COMPONENT_INDEX], "ProductVersion");
            return productVersion.startsWith("9.");
        }
        catch (SagLicException e)
        {
            return false;
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Every parameter read goes through here, re-reading the installed file at
     * myInstalledLicenseFullPath by component and parameter name.
     */
    public String readParameter(String comp, String param)
            throws Exception
    {
        return this.mySAGLIC.LICreadParameter(this.myInstalledLicenseFullPath, comp, param);
    }

    /**
     * This getter and the ones below share one pattern: read a fixed component and parameter, and
     * wrap SagLic failures with their error code and other failures with the message only.
     */
    private String getSerialNumber()
            throws nException
    {
        try
        {
            return readParameter("SalesInfo", "SerialNumber");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getLicenseKey()
            throws nException
    {
        try
        {
            return readParameter("SalesInfo", "LicenseKey");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getPriceUnit()
            throws nException
    {
        try
        {
            return readParameter("LicenseInfo", "PriceUnit");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Quantities below 99999 are returned as read; 99999 and above become "Unlimited", so "500"
     * stays "500" while "99999" becomes "Unlimited". A non-numeric value fails parseLong and
     * surfaces as nException.
     */
    private String getPriceQuantity()
            throws nException
    {
        try
        {
            String quantity = readParameter("LicenseInfo", "PriceQuantity");
            if (Long.parseLong(quantity) < 99999L) {
                return quantity;
            }
            return "Unlimited";
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getCustomerID()
            throws nException
    {
        try
        {
            return readParameter("SalesInfo", "CustomerID");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getCustomerName()
            throws nException
    {
        try
        {
            return readParameter("SalesInfo", "CustomerName");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getExpirationDate()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "ExpirationDate");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Reads the same Usage parameter as getProductUsage.
     */
    private String getUsage()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "Usage");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getOS()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "OS");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getProductCode()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "ProductCode");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getProductID()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "ProductID");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getProductName()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "ProductName");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getProductVersion()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "ProductVersion");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    private String getProductUsage()
            throws nException
    {
        try
        {
            return readParameter("ProductInfo", "Usage");
        }
        catch (SagLicException e)
        {
            throw getException(e);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Only a case-insensitive "yes" enables the feature; any other value returns false and logs
     * that the feature is disabled.
     */
    public boolean getValueAsBoolean(String param)
            throws nException
    {
        try
        {
            boolean rv = getValue(param).equalsIgnoreCase("yes");
            if (!rv) {
                fLogger.log.report(7, "Feature " + param + " not licensed and will be disabled");
            }
            return rv;
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    // Index 0 is chosen only when the first component carries a MaxResources entry
    public int setComponent()
            throws nException
    {
        // Success of the read alone decides the index; the value read is not inspected.
        try
        {
            String maxResources = readParameter(NIRVANA_COMPONENT[0], "MaxResources");
            return 0;
        }
        catch (Exception e) {}
        return 1;
    }

    /**
     * Returns -1 for unlimited values. MaxResources is served from the price fields: unit "RES"
     * with quantity "250" gives 250, quantity 99999 or more gives -1, and any other unit gives -1.
     */
    public long getValueAsLong(String param)
            throws nException
    {
        try
        {
            if (param.equalsIgnoreCase("MaxResources"))
            {
                String tmp;
                if ((getPriceUnit() != null) && (getPriceUnit().equals("RES")))
                {
                    tmp = getPriceQuantity();
                    if (tmp.equalsIgnoreCase("Unlimited")) {
                        return -1L;
                    }
                    return Long.parseLong(tmp);
                }
                return -1L;
            }
            // Other parameters are read from the component selected by COMPONENT_INDEX, with
            // "Unlimited" also mapped to -1.
            String tmp = readParameter(NIRVANA_COMPONENT[COMPONENT_INDEX], param);
            if (tmp.equalsIgnoreCase("Unlimited")) {
                return -1L;
            }
            return Long.parseLong(tmp);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Reads from the component chosen by COMPONENT_INDEX, so results depend on which entry
     * setComponent picked at construction.
     */
    public String getValue(String param)
            throws nException
    {
        try
        {
            return readParameter(NIRVANA_COMPONENT[COMPONENT_INDEX], param);
        }
        catch (Exception e)
        {
            throw getException(e.getMessage());
        }
    }

    /**
     * Runs validation from the command line and prints the summary, which is the "Not Found" line
     * when the file is absent.
     */
    public static void main(String[] args)
            throws Throwable
    {
        SAGLicenseManager sl = new SAGLicenseManager();
        System.out.println("Validate Result: " + sl.validate());
        System.out.println(sl.getLicenseInformation());
    }
}
