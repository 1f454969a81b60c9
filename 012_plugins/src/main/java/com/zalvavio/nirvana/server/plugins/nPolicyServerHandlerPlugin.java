/*
 * Answers policy-file requests arriving on a driver connection. handlePolicyRequest queues an
 * nPolicyFileRequest task on the plugin thread pool. That task hands the streams either to the
 * client-supplied nPolicyServerHandler loaded by class name in the constructor or to
 * defaultPolicyServer, then closes the driver and both streams. The default path matches the
 * request text and replies with clientaccesspolicy.xml and/or crossdomain.xml, reading them from
 * myPolicyPath on every request. The no-argument instance serves as a factory: createInstance
 * returns a new, configured instance.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fPolicyServerHandler;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.server.initialisation.nFinalTask;
import com.zalvavio.nirvana.server.plugins.extensions.policyServer.nPolicyServerHandler;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class nPolicyServerHandlerPlugin implements fPolicyServerHandler
{
    /**
     * Both file names are joined to myPolicyPath with File.separator on each request, so edits to
     * the files take effect without a restart.
     */
    private static final String sPolicyFile = "clientaccesspolicy.xml";
    private static final String sCrossDomainFile = "crossdomain.xml";
    private String myPolicyPath;
    /**
     * Stays null unless the constructor loaded an object of type nPolicyServerHandler; execute
     * picks the default server whenever it is null.
     */
    private nPolicyServerHandler myClientPolicyServer;
    
    
    public nPolicyServerHandlerPlugin()
    {
    }

    public fPolicyServerHandler createInstance(String policyPath, String clientPolicyPluginClassName)
    {
        return new nPolicyServerHandlerPlugin(policyPath, clientPolicyPluginClassName);
    }

    public nPolicyServerHandlerPlugin(String policyPath, String clientPolicyPluginClassName)
    {
        myPolicyPath = policyPath;
        // Names of length 0 or 1 are ignored and the default server is used. A loaded object of
        // the wrong type also leaves the field null, and nothing is logged in that case.
        if (clientPolicyPluginClassName != null && clientPolicyPluginClassName.length() > 1)
        {
            try
            {
                Object implObj = nFinalTask.getExtensionClassLoader().getInstance(clientPolicyPluginClassName);
                if (implObj instanceof nPolicyServerHandler)
                {
                    myClientPolicyServer = (nPolicyServerHandler) implObj;
                    nConstants.logger.log("Startup> PolicyServer is using client supplied " +myClientPolicyServer.getClass().toString());
                }
            }
            catch (Throwable e)
            {
                nConstants.logger.log("Startup> PolicyServer: Failed to load class " +clientPolicyPluginClassName+", using default");
                nConstants.logger.log(e);
            }
        }
    }

    public void handlePolicyRequest(fDriver myDriver, InputStream input, OutputStream myOutput)
    {
    	// The task runs on a pool thread, so this returns at once and the task takes over closing
    	// the driver and streams; defaultPolicyServer later lowers this timeout to 10000.
    	myDriver.setTimeout(60000);
        nPolicyServerHandlerPlugin.nPolicyFileRequest request = new nPolicyServerHandlerPlugin.nPolicyFileRequest(myDriver, input, myOutput);
        nPluginManager.getPluginThreadPool().addTask(request);
    }

    /**
     * Reads exactly 22 bytes, the length of "<policy-file-request/>", one at a time. End of stream
     * (-1) is below Character.MIN_CODE_POINT, so toChars throws IllegalArgumentException, which
     * defaultPolicyServer catches and logs.
     */
    private String read(InputStream inputStream) throws IOException, EOFException, InterruptedIOException
    {
        StringBuffer buffer = new StringBuffer();
        boolean looping = true;
        while (looping)
        {
            buffer.append(toChars((byte) inputStream.read()));
            if (buffer.length() >= 22)
            {
                looping = false;
            }
        }
        return buffer.toString();
    }

    /**
     * Code points up to 0xFFFF give one char; higher ones give a surrogate pair. Example: 0x1F600
     * has offset 0xF600, which gives high 0x3D + 0xD800 = 0xD83D and low 0x200 + 0xDC00 = 0xDE00.
     */
    public static char[] toChars(int codePoint)
    {
        if (codePoint < Character.MIN_CODE_POINT || codePoint > Character.MAX_CODE_POINT)
            throw new IllegalArgumentException();
        if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT)
        {
            return new char[]
                { (char) codePoint };
        }
        char[] result = new char[2];
        toSurrogates(codePoint, result, 0);
        return result;
    }

    /**
     * The caller must provide room at index and index + 1; the high surrogate goes first.
     */
    static void toSurrogates(int codePoint, char[] dst, int index)
    {
        int offset = codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT;
        dst[index + 1] = (char) ((offset & 0x3ff) + Character.MIN_LOW_SURROGATE);
        dst[index] = (char) ((offset >>> 10) + Character.MIN_HIGH_SURROGATE);
    }

    private void defaultPolicyServer(fDriver myDriver, InputStream input, OutputStream myOutput)
    {
        // Two modes. With fewer than 22 bytes available, it blocks for one 22-byte request and
        // answers only with clientaccesspolicy.xml. Otherwise it splits the pending bytes into
        // tokens and answers each request token with both files.
        StringBuffer buffer = new StringBuffer();
        boolean looping = true;
        myDriver.setTimeout(10000);
        try
        {
            // fewer bytes than a full request are available yet
            boolean partialRequest = ("<policy-file-request/>".length() - input.available() > 0);
            if (partialRequest)
            {
              	PrintWriter printWriter = new PrintWriter(myOutput, true);
                String request = read(input);
                if (request.equals("<policy-file-request/>"))
                {

                        byte[] byteFile = loadFile(myPolicyPath + File.separator + sPolicyFile );
                        if(byteFile != null){
                        // println appends the platform line separator after the file; this branch
                        // writes no access-log line.
                        printWriter.println(new String(byteFile));                        
                        printWriter.flush();
                        }
                        return;
                    
    
                }
                // Any other 22-character text ends the call without a reply.
                return;
            }
            while (looping)
            {
                Thread.sleep(10);
                byte temp;
                // Reading stops at -1. Because of the byte cast, a 0xFF byte also reads as -1 and
                // ends the loop.
                while ((temp = (byte) input.read()) > -1)
                { 
                    // A byte below 20 (0, CR, LF and, after the cast, every byte from 0x80 up)
                    // closes the current token, which is then compared.
                    if (temp == 0 || temp < 20)
                    {
                        String value = buffer.toString();
                        if (value.equals("<policy-file-request/>"))
                        {
                            byte[] byteFile = loadFile(myPolicyPath + File.separator +sPolicyFile );
                            byte[] crossDomainFile = loadFile(myPolicyPath + File.separator + sCrossDomainFile);
                            int len = 0;
                            if(byteFile != null){
                                myOutput.write(byteFile);
                                // Each file sent is followed by a zero byte.
                                myOutput.write(0);
                                len = byteFile.length;
                            }
                            if(crossDomainFile != null)
                            {
                                myOutput.write(crossDomainFile);
                                myOutput.write(0);                                
                                len += crossDomainFile.length;
                            }
                            
                            Date when = new Date();
                            String log = "";
                            // len is the total size of the files written; when neither file
                            // exists, a 404 with length 0 is logged instead.
                            if(byteFile != null || crossDomainFile != null)
                            {
                                myOutput.flush(); 
                                log = myDriver.getId() + " - - [" + when.toString() + "] \"policy-file-request\" 200 " + len + " \"PolicyServerHandlerPlugin\"";
                            }
                            else{
                                nPluginManager.logPluginException("Can not locate file crossdomain.xml or  clientaccesspolicy.xml in the directory "+myPolicyPath);
                                log = myDriver.getId() + " - - [" + when.toString() + "] \"policy-file-request\" 404 " + 0 + " \"PolicyServerHandlerPlugin\"";
                            }
                            nPluginManager.logAccessPluginMessage(log);
                        }
                        else if (value.equals("exit"))
                        {
                        	int len = 0;
                            return;
                        }
                        // The buffer is cleared after every delimiter, so unrecognised tokens are
                        // dropped.
                        buffer.setLength(0);
                    }
                    else
                    {
                        byte[] otherBytes = new byte[1];
                        otherBytes[0] = temp;
                        // new String(byte[]) decodes with the platform default charset.
                        buffer.append(new String(otherBytes));
                    }
                }
                // The outer loop body runs once, since looping only ever changes to false.
                looping = false;
            }
        }
        catch (Throwable e)
        {
            // Every failure ends here; execute still closes the driver and streams afterwards.
            nConstants.logger.log(e);
        }
    }

    /**
     * Returns null when the file is missing (logged at info). Otherwise it reads exactly
     * f.length() bytes (cast to int) and throws IOException if the stream ends early. Errors on
     * close are ignored.
     */
    private byte[] loadFile(final String name) throws java.io.IOException
    {
        int count;
        int totalRead = 0;
        byte[] byteArray = null;
        File f = new File(name);
        if (f.exists())
        {
            int filelength = (int) f.length();
            byteArray = new byte[filelength];
            FileInputStream fIn = null;
            try
            {
                fIn = new FileInputStream(f);
                while (totalRead < filelength)
                {
                    count = fIn.read(byteArray, totalRead, filelength - totalRead);
                    if (count == -1)
                    {
                        throw new java.io.IOException("Unexpected end of file reached");
                    }
                    totalRead += count;
                }
            }
            finally
            {
                try
                {
                    if (fIn != null)
                        fIn.close();
                }
                catch (java.io.IOException ex)
                {

                }
            }
        }
        else
        {
            nConstants.logger.info("Can not locate file <"+name+"> for policy server");
        }
        return byteArray;
    }

    /**
     * Holds one connection's driver and streams until a pool thread runs execute.
     */
    private class nPolicyFileRequest implements fTask
    {
        private fDriver driver;
        private InputStream input;
        private OutputStream output;

        public nPolicyFileRequest(fDriver driver, InputStream input, OutputStream output)
        {
            this.driver = driver;
            this.input = input;
            this.output = output;
        }

        public void execute()
        {
            if(myClientPolicyServer != null){
                // The client handler receives only the driver's id, not the driver itself.
                myClientPolicyServer.handlePolicyRequest(driver.getId(), input, output);    
            }else{ 
                defaultPolicyServer(driver,input, output);
            }
            // The driver is closed in its own try block, so a failure there does not stop the
            // streams from being closed.
            try
            {
                driver.close();
            }
            catch (Exception ex)
            {
            }

            try
            {
                input.close();
                output.close();
            }
            catch (Exception ex)
            {

            }
        }

        public boolean reQueue()
        {
            // The task runs once and is not put back on the queue.
            return false;
        }
    }
}
