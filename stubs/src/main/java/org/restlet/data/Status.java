// Stands in for the Restlet framework (org.restlet), which no registry serves: a small working
// replacement with only what the REST plug-in uses.
package org.restlet.data;

/**
 * A response status: code and reason phrase.
 */
public final class Status
{
    public static final Status SUCCESS_OK = new Status(200, "OK");
    public static final Status SUCCESS_CREATED = new Status(201, "Created");
    public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
    public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
    public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

    private static final Status[] sKnown = { SUCCESS_OK, SUCCESS_CREATED, SUCCESS_NO_CONTENT, CLIENT_ERROR_BAD_REQUEST,
            CLIENT_ERROR_UNAUTHORIZED, CLIENT_ERROR_FORBIDDEN, CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED,
            SERVER_ERROR_INTERNAL };

    private final int myCode;
    private final String myReason;

    public Status(int aCode)
    {
        this(aCode, "Status " + aCode);
    }

    private Status(int aCode, String aReason)
    {
        myCode = aCode;
        myReason = aReason;
    }

    /**
     * Only the nine codes above map to constants; any other code, such as 304, gives a new status
     * with the reason phrase "Status 304", while Restlet returns its own constant for it.
     */
    public static Status valueOf(int aCode)
    {
        for (Status s : sKnown)
        {
            if (s.myCode == aCode)
                return s;
        }
        return new Status(aCode);
    }

    public int getCode()
    {
        return myCode;
    }

    public String getReasonPhrase()
    {
        return myReason;
    }

    public boolean isError()
    {
        return myCode >= 400;
    }

    @Override
    public boolean equals(Object anOther)
    {
        return anOther instanceof Status && ((Status) anOther).myCode == myCode;
    }

    @Override
    public int hashCode()
    {
        return myCode;
    }

    @Override
    public String toString()
    {
        return myReason + " (" + myCode + ")";
    }
}
