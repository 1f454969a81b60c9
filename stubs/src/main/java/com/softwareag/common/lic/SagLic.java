// Stand-in for com.softwareag.common.lic.SagLic, the licence checker of an outside licence library
// that no public registry serves. It always refuses: no signature is valid, every licence counts
// as expired and no parameter can be read. With it the server treats any licence file as invalid
// and otherwise runs in its own unlicensed period, as its code is written to do.
package com.softwareag.common.lic;

public class SagLic
{
    private static final int ERROR_NOT_LICENSED = 2;

    public SagLic()
    {
    }

    /**
     * Always throws: no licence text is accepted.
     */
    public void LICcheckSignature(String aLicenseXML) throws SagLicException
    {
        throw refuse();
    }

    /**
     * Always throws: every licence counts as expired.
     */
    public void LICcheckExpiration(String aLicenseFile, String aComponent) throws SagLicException
    {
        throw refuse();
    }

    /**
     * Always throws: no parameter is read from an unchecked licence.
     */
    public String LICreadParameter(String aLicenseFile, String aComponent, String aParameter) throws SagLicException
    {
        throw refuse();
    }

    private static SagLicException refuse()
    {
        return new SagLicException("No licence checker available - licence not valid", ERROR_NOT_LICENSED);
    }
}
