package com.zalvavio.nirvana.nAdminTool.gui.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The nFileStream class is a simple way of logging system output to a 
 * file
 */
public class nFileStream
{
    private final File myFile;
    private PrintStream myPrintStream;
    
    /**
     * Construct with an absolute path to the file that is to be used for
     * logging
     */
    public nFileStream(String aAbsoluteFilename)
    {
        // The file is not opened until start or the first stream call.
        myFile = new File(aAbsoluteFilename);
    }
    
    /**
     * Start streaming into the file
     */
    public void start() throws IOException
    {
        // Opening without append truncates any existing file, so every start overwrites it.
        FileOutputStream fos = new FileOutputStream(myFile);
        // Autoflush pushes each println to the file straight away.
        myPrintStream = new PrintStream(fos, true);
    }
    
    /**
     * Stop the file stream
     */
    public void stop()
    {
        // Must follow start or a stream call, because myPrintStream is null otherwise.
        myPrintStream.close();
        myPrintStream = null;
    }
    
    /**
     * Get the name of the file
     */
    public String getName()
    {
        return myFile.getAbsolutePath();
    }
    
    /**
     * Add the line to the stream
     */
    public void stream(String aLine)
    {
        try
        {
            // Opens lazily; a stream call after stop reopens the file and overwrites what was
            // written before.
            if(myPrintStream == null)
            {
                start();
            }
            
            myPrintStream.println(aLine);
        }
        catch(Exception e){} // Errors writing to the file are ignored
    }
}
