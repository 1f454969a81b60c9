// Stand-in for com.softwareag.common.lic.SagLicException, the error of an outside licence library
// that no public registry serves. The stand-in SagLic throws it for every request, since this
// build holds no licence checker: every licence counts as invalid.
package com.softwareag.common.lic;

public class SagLicException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int myErrorCode;

    public SagLicException(String aMessage, int anErrorCode)
    {
        super(aMessage);
        myErrorCode = anErrorCode;
    }

    public int getErrorCode()
    {
        return myErrorCode;
    }
}
