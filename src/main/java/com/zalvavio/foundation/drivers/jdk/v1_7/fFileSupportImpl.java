/*
 * Renames a file with a java.nio move, atomic when the file system allows it. renameFile checks
 * its arguments and delegates to renameFileJava7, which refuses an existing target unless
 * overwriting is allowed and then tries ATOMIC_MOVE before a plain or replacing move. Only a
 * failure that is not an IOException sends the call on to the inherited fDefaultFileSupport
 * rename.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class fFileSupportImpl extends fDefaultFileSupport
{
    @Override
    public void renameFile (File src, File dest, boolean allowOverwrite) throws IOException
    {
        if (src == null)
        {
            throw new IllegalArgumentException("File to rename must not be null");
        }
        // Directories are rejected before any move is tried, so through this method neither the
        // NIO path nor the inherited rename ever receives one.
        if (src.isDirectory())
        {
            throw new IllegalArgumentException("File to rename must not be a directory");
        }
    
        if (dest == null)
        {
            throw new IllegalArgumentException("File to rename to must not be null");
        }
        
        try
        {
            renameFileJava7(src, dest, allowOverwrite);
        }
        catch (Exception e)
        {
            // IOExceptions, including the refusal of an existing target, go straight to the
            // caller; only other exceptions, such as runtime errors from converting a File to a
            // Path, reach the inherited rename.
            if (e instanceof IOException) 
            {
                throw (IOException) e;
            }
            log("Failed to rename file "+src+" to file "+dest+" using Java NIO API, falling back to standard rename", e);
            super.renameFile(src, dest, allowOverwrite);
        }
    }
    
    /**
     * Public, so calling it directly skips the null and directory checks done in renameFile.
     */
    public void renameFileJava7(File src, File dest, boolean allowOverwrite) throws IOException
    {
        // check destination
        if (dest.exists() && !allowOverwrite)
        {
            throw new IOException(
                    "Failed to rename file " + src.getAbsolutePath() + " to " +
                    dest.getAbsolutePath() + ". New file " + 
                    dest.getAbsolutePath() + " exists and replaceExisting " +
                    "is false");
        }
        
        // Any IOException from the atomic attempt, such as AtomicMoveNotSupportedException, leads
        // to a second, non-atomic move; without allowOverwrite that plain move throws
        // FileAlreadyExistsException if the target exists by then.
        try
        {
            Files.move(src.toPath(), dest.toPath(), 
                    StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException e)
        {
            log("Failed to rename file "+src+" to file "+dest+" using atomic move, falling back to non-atomic", e);
            if (allowOverwrite)
            {
                Files.move(src.toPath(), dest.toPath(), 
                        StandardCopyOption.REPLACE_EXISTING);
            }
            else
            {
                Files.move(src.toPath(), dest.toPath());
            }
        }
    }
}
