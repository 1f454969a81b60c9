/*
 * Serves an HTML page that lets a user in a user file change their own password. The user is
 * identified by the HTTP Basic credentials that Authentication accepts. init builds the
 * Authentication from the settings and tolerates a failure. If no Authentication exists, GET and
 * POST both answer 200 with a message that asks for user-file authentication. GET writes a form
 * naming the signed-in user. POST parses the URL-encoded body and checks the new password's size,
 * its confirmation and the current password, then sets the new password and saves it. HEAD, PUT,
 * DELETE and OPTIONS only answer 200.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.authentication.fUser;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Hashtable;

public class nChangePasswordPlugin implements nPlugin
{
    /**
     * Used both for the Authentication check and as the action URL of the form.
     */
    private String myMount;
    /**
     * Null when Authentication.createInstance failed in init. Both page handlers then show the
     * misconfiguration message.
     */
    private Authentication myAuth;
    /**
     * Upper limit on a new password's length, 16 unless MaxPasswordSize overrides it. It also sets
     * the size of the form's input fields.
     */
    private int myMaxPasswordSize = 16;

    public nPlugin makeInstance()
    {
        return new nChangePasswordPlugin();
    }

    public void init(Hashtable<String, String> settings)
    {
        try
        {
            try {
                // A failure here leaves myAuth null instead of failing init. The page handlers
                // check for that case.
                myAuth = Authentication.createInstance(settings);
            } catch (Exception ae)
            {
		// no user file is fine
            }

            // Only a value that Boolean.valueOf reads as true changes anything.
            // consolidateAccessErrorLogs is a static field of nPluginManager, so the change is not
            // limited to this instance.
            if (settings.containsKey("SeparateAccessandErrorLogs")
            &&  Boolean.valueOf(settings.get("SeparateAccessandErrorLogs").toString())) {
                nPluginManager.consolidateAccessErrorLogs = false;
            }

            if (settings.containsKey("MaxPasswordSize")) {
                try {
                    // A value that does not parse as an integer is ignored, and the previous limit
                    // stays.
                    this.myMaxPasswordSize = Integer.parseInt(settings.get("MaxPasswordSize").toString());
                } catch (Throwable t) {}
            }
        }
        catch (Exception e)
        {
        }
    }
    public void destroy()
    {
        // myAuth is null when it could not be created in init.
        if (myAuth != null) {
            myAuth.close();
        }
    }
    public String getMount()
    {
        return myMount;
    }
    public void setMount(String myMount)
    {
        this.myMount = myMount;
    }
    public Hashtable getConfigurationNames()
    {
        // Starts from the authentication keys and adds this plugin's two options to them.
        Hashtable configurationNames = Authentication.getConfigurationNames(new Hashtable<String,String>());

        configurationNames.put("SeparateAccessandErrorLogs","Choose true to have separate log files");
        configurationNames.put("MaxPasswordSize","Set the size of the maximum password allowed");

        return configurationNames;
    }
    public void doGet(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        this.ShowChangePassPage(request, response);
    }
    public void doHead(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        response.setStatusCode(200);
    }
    public void doPost(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        this.ProcessChangePass(request, response);
    }
    public void doPut(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        response.setStatusCode(200);
    }
    public void doDelete(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        response.setStatusCode(200);
    }
    public void doOptions(String relativePath, nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        response.setStatusCode(200);
    }
    public String getName()
    {
        return "Change Password Plugin";
    }
    public String getDescription()
    {
        return "Allows changing passwords of existing users on a user file";
    }

    /**
     * Splits a body such as "oldpass=a&newpass1=b%26c" on '&'. Each piece is split at its first
     * '=', and both halves are URL-decoded, so "b%26c" becomes "b&c". A piece with no '=' is
     * dropped, and a later duplicate key overwrites an earlier one. Empty content gives an empty
     * table, and null content throws NullPointerException.
     */
    private Hashtable getPostParamters(String content)
    {

        boolean moreParamters = true;
        Hashtable postParameters = new Hashtable();
        String currentParameters = content;

        while (moreParamters)
        {
            String keyValuePair = null;
            int paramIndex = currentParameters.indexOf("&");
            if (paramIndex != -1)
            {
                keyValuePair = currentParameters.substring(0,paramIndex);
                int keyIndex = keyValuePair.indexOf("=");
                if (keyIndex != -1)
                {
                    String key = urlDecode(keyValuePair.substring(0,keyIndex));
                    String value = urlDecode(keyValuePair.substring(keyIndex+1));
                    postParameters.put(key,value);
                }
                currentParameters = currentParameters.substring(paramIndex+1);
            }
            else
            {
                keyValuePair = currentParameters;
                int keyIndex = keyValuePair.indexOf("=");
                if (keyIndex != -1)
                {
                    String key = urlDecode(keyValuePair.substring(0,keyIndex));
                    String value = urlDecode(keyValuePair.substring(keyIndex+1));
                    postParameters.put(key,value);
                }
                // When no '&' is left, paramIndex is -1, so this substring is the whole remainder.
                // The loop still ends because moreParamters is set to false.
                currentParameters = currentParameters.substring(paramIndex+1);
                moreParamters = false;
            }
        }

        return postParameters;
    }

    // Decodes a form-encoded value
    private static String urlDecode(String text)
    {
        try {
            // UTF-8 form decoding turns '+' into a space and %XX sequences into characters. A
            // malformed escape makes decode throw, and the raw text is then returned unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // Escapes text for safe inclusion in HTML content and attribute values
    private static String escapeHtml(String text)
    {
        // Null passes through as null, so callers need no check of their own.
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * actionString goes into the heading without escaping. The success message passes the user
     * name through escapeHtml before calling this.
     */
    private void displayUserMessage(nHTTPOutputStream response,String actionString) throws IOException
    {
        response.write("<html>");
        response.write("<head>");
        response.write("<title>Change Web password Page</title>");
        response.write("</head>");
        response.write("<body bgcolor=\"white\">");
        response.write("<center>");
        response.write("<h2>" + actionString + "</h2>");
        response.write("</center>");
        response.write("</body>");
        response.write("</html>");
        response.flush();
    }
    private void ProcessChangePass(nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        if (myAuth != null)
        {
            try
            {
                // When isValid returns false, this method only sets 403 and writes no page.
                boolean valid = myAuth.isValid(request, response, myMount);
                if (valid)
                {
                    response.setStatusCode(200);
                    // Only the first line of the body is read. A URL-encoded form body has no raw
                    // line breaks, so that line holds every field. An empty body gives null here,
                    // and the resulting exception leads to the 500 branch.
                    BufferedReader in = new BufferedReader(new InputStreamReader(request));

                    Hashtable postParameters = getPostParamters(in.readLine());

                    // Removes the 6-character "Basic " prefix and Base64-decodes the rest into
                    // "user:password". The user is the text before the first colon, trimmed. A
                    // decoded value with no colon makes substring throw, which ends in the 500
                    // branch.
                    String encodedPass = request.getRemoteAuthentication().substring(6);
                    // Decode "{username}:{password}";
                    String detailsLine = new String ( Base64.decode(encodedPass));
                    String user = detailsLine.substring(0,detailsLine.indexOf(":")).trim();
                    String newpass1 = (String) postParameters.get("newpass1");
                    String newpass2 = (String) postParameters.get("newpass2");
                    String oldpass = (String) postParameters.get("oldpass");

                    // Size is checked before confirmation, so an over-long pair is reported as too
                    // long even if it also mismatches. With the default limit of 16, a
                    // 17-character password is rejected here.
                    if (newpass1 != null && newpass1.length() > myMaxPasswordSize)
                    {
                        displayUserMessage(response, "New password exceeds the maximum allowed size.");
                    }
                    else if (newpass1 != null && newpass2 != null && newpass1.equals(newpass2))
                    {
                        fUser u = myAuth.getAuthenticator().getUser(user);
                        if (u != null) {
                            // The current password must come with the form, so a form posted from
                            // another site with the browser's saved credentials changes nothing
                            if (oldpass == null || u.login(oldpass, false, null) == null) {
                                displayUserMessage(response, "Current password is not correct.");
                                return;
                            }
                            try {
                                // setPassword reports a rejected password with an Error, and that
                                // Error's message is shown. The return skips saveState, so nothing
                                // is written.
                                u.setPassword(newpass1);
                            } catch (Error err) {
                                displayUserMessage(response, err.getMessage());
                                return;
                            }
                            // Runs only after setPassword has succeeded, and persists the changed
                            // user through the authenticator.
                            myAuth.getAuthenticator().saveState();
                        }

                        displayUserMessage(response,"Password for user '"+ escapeHtml(user) + "' has successfully been changed.");
                    }
                    else
                    {
                        displayUserMessage(response, "New password does not match with confirmation. Please go back and correct it.");
                    }
                }
                else
                {
                    response.setStatusCode(403);
                }
            }
            catch (Exception e)
            {
                // Any exception during the check or the change, for example a missing body or a
                // malformed Authorization value, gives 500 with a generic message.
                response.setStatusCode(500);
                displayUserMessage(response, "Password could not be changed.");
            }
        }
        else
        {
            // invalid configuration still respond '200 OK' but indicate misconfig to user
            response.setStatusCode(200);
            this.displayUserMessage(response, "You need to be authenticated against a user file. Please contact your Nirvana administrator.");
        }
    }
    private void ShowChangePassPage(nHTTPInputStream request,nHTTPOutputStream response) throws IOException
    {
        if (myAuth != null)
        {
            try
            {
                // Unlike ProcessChangePass, this block swallows an exception without setting a
                // status or writing a body.
                boolean valid = myAuth.isValid(request, response, myMount);
                if (valid)
                {
                    response.setStatusCode(200);
                    String encodedPass = request.getRemoteAuthentication().substring(6);
                    // Decode "{username}:{password}";
                    String detailsLine = new String ( Base64.decode(encodedPass));
                    // The name is escaped once, here, because it is written both as visible text
                    // and inside the value attribute of the hidden input.
                    String user = escapeHtml(detailsLine.substring(0,detailsLine.indexOf(":")).trim());

                    response.write("<html>");
                    response.write("<head>");
                    response.write("<title>Change Web password Page</title>");
                    response.write("</head>");
                    response.write("<body bgcolor=\"white\">");
                    response.write("<center>");
                    response.write("<h2>Change Web password Page</h2>");

                    // The form posts back to the mount path, where doPost passes it to
                    // ProcessChangePass.
                    response.write("<form action=\"" + this.getMount() + "\" method=\"POST\">");
                    response.write("<table border=\"0\" bgcolor=\"#AABBCC\" cellpadding=\"5\" cellspacing=\"0\">");
                    response.write("<tr>");
                    response.write("<td><font=\"+1\">Username:</font>");
                    response.write("<td><font=\"+1\">" + user + "</font><input type=\"hidden\" name=\"user\" value=\""+user+"\">");
                    response.write("<tr>");
                    response.write("<td>");
                    response.write("<tr>");
                    response.write("<td><font=\"+1\">Current password:</font>");
                    // The current-password field gets a size but no maxlength. The two
                    // new-password fields get both, taken from myMaxPasswordSize.
                    response.write("<td><input type=\"password\" size=\""+this.myMaxPasswordSize+"\" name=\"oldpass\">");
                    response.write("<tr>");
                    response.write("<td><font=\"+1\">New password:</font>");
                    response.write("<td><input type=\"password\" maxlength=\""+this.myMaxPasswordSize+"\" size=\""+this.myMaxPasswordSize+"\" name=\"newpass1\">");
                    response.write("<tr>");
                    response.write("<td><font=\"+1\">Confirm new password:</font>");
                    response.write("<td><input type=\"password\" maxlength=\""+this.myMaxPasswordSize+"\" size=\""+this.myMaxPasswordSize+"\" name=\"newpass2\">");
                    response.write("<tr>");
                    response.write("<td>");
                    response.write("<tr>");
                    response.write("<td colspan=\"2\" align=\"center\" bgcolor=\"#FFFFFF\">");
                    response.write("<input type=\"submit\" name=\"change\" value=\"CHANGE\">");
                    response.write("</table>");
                    response.write("</form>");

                    response.write("<p>");

                    response.write("<table><tr><td>");
                    response.write("</td></tr></table>");

                    response.write("</center>");
                    response.write("</body>");
                    response.write("</html>");
                    response.flush();
                }
                else
                {
                    response.setStatusCode(403);
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // invalid configuration still respond '200 OK' but indicate misconfig to user
            response.setStatusCode(200);
            this.displayUserMessage(response, "You need to be authenticated against a user file. Please contact your Nirvana administrator.");
        }
    }

    /**
     * Returns the Authentication built in init, which is null when its creation failed.
     */
    public Authentication getAuthenticator()
    {
        return myAuth;
    }
}
