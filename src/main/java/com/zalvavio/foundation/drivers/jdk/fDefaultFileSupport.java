package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.IOException;

/**
 * File operations with plain java.io, for JVMs without a more specific version.
 */
public class fDefaultFileSupport
{
	/**
	 * Renames src to dest.
	 *
	 * @param src the file to rename
	 * @param dest the new name
	 * @param allowOverwrite whether an existing dest is replaced
	 * @throws IOException if dest exists and may not be replaced, or the rename fails
	 */
	public void renameFile(File src, File dest, boolean allowOverwrite) throws IOException
	{
		if (dest.exists())
		{
			if (!allowOverwrite)
			{
				throw new IOException("Failed to rename file " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + ". New file "
						+ dest.getAbsolutePath() + " exists and replaceExisting is false");
			}
			if (!dest.delete())
			{
				throw new IOException("Failed to rename file " + src.getAbsolutePath() + " to " + dest.getAbsolutePath()
						+ ". Unable to delete existing file");
			}
		}
		if (!src.renameTo(dest))
		{
			throw new IOException("Failed to rename file " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
		}
	}

	protected void log(String aMessage, Throwable aCause)
	{
		fLogger.println(fLogger.sFatal, aMessage);
		fLogger.println(fLogger.sFatal, aCause);
	}
}
