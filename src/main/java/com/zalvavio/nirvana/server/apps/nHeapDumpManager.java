/*
 * Compresses one heap dump file into a zip archive beside it and trims a dump directory down to
 * its newest matching files, as a command line tool that ends through System.exit with a status
 * from ErrorCodes. main first calls parseCommandLineOptions, which fills the static fields (flags,
 * dump directory, file argument, pattern, keep count) and exits on any bad or missing option.
 * Compression runs before trimming, so when both are requested the original dump is already
 * deleted and, if the pattern matches its name, the new archive counts among the files kept.
 * Trimming sorts the candidates by modification time through FileLastModifiedInfo and deletes from
 * the oldest end.
 */
package com.zalvavio.nirvana.server.apps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Command line tool that compresses a heap dump file into a zip archive and
 * deletes the oldest heap dump files from a dump directory.
 */
public class nHeapDumpManager
{


	/**
	 * Prefix shared by every option name; parsing also uses it to decide whether the token after
	 * the -deloldest pattern is a keep count or the next option.
	 */
	private static final String OPTION_PREFIX = "-";
	
	
	public static final String HELP_OPTION = OPTION_PREFIX + "help";
	
	public static final String DEL_OLDEST_OPTION = OPTION_PREFIX + "deloldest";
	
	public static final String COMPRESS_OPTION = OPTION_PREFIX + "compress";
	
	public static final String DUMP_DIR_OPTION = OPTION_PREFIX + "dumpdir";
	
	
	/**
	 * Used when -deloldest is given without a count; parsing replaces it only with a parsed value
	 * of at least 1.
	 */
	public static final int DEFAULT_MAX_DUMP_FILES_TO_KEEP = 10;	
	
	
	/**
	 * Set only by -dumpdir, after checking that it names an existing directory; while it stays
	 * null, a relative -compress path or any -deloldest run makes the tool exit with an error.
	 */
	private static File dumpDir;
	
	
	/**
	 * Raw -compress value; main resolves it against dumpDir when it is not absolute, e.g.
	 * heap.hprof with -dumpdir /dumps becomes /dumps/heap.hprof.
	 */
	private static String dumpFileArg;
	
	
	/**
	 * Compiled from the -deloldest value and applied with matches(), so it must match the whole
	 * file name, not just part of it.
	 */
	private static Pattern dumpFilePattern;
	
		
	private static int maxDumpFilesToKeep = DEFAULT_MAX_DUMP_FILES_TO_KEEP;	
			
	
	/**
	 * Each flag is set by its option; parsing exits unless at least one of compress and
	 * deleteOldestHeapDumps is true.
	 */
	private static boolean compress = false;
	

	
	private static boolean deleteOldestHeapDumps = false;

	
	
	public static void main(String[] args) throws Exception
	{
		parseCommandLineOptions(args);
		
		if( compress )
		{
			File file = new File(dumpFileArg);
			if( file.isAbsolute() == false )
			{
				if( dumpDir == null )
				{
					System.out.printf("Specified heap dump file does not denote an absolute path and dump directory is not specified: %s\n", dumpFileArg);
					System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
				}
				file = new File(dumpDir, dumpFileArg);
			}
			
			if( file.exists() == false || file.isFile() == false )
			{
				System.out.printf("Specified heap dump file does not exist or not a file: %s\n", dumpFileArg);
				System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
			}
			
			// The archive sits beside the dump with .zip appended to the full name, e.g.
			// /dumps/heap.hprof gives /dumps/heap.hprof.zip.
			File archiveFile = new File(file.getAbsolutePath() + ".zip");
			// An archive left from an earlier run is removed first; if that fails the tool exits
			// with HEAP_DUMP_DELETION_FAILED and leaves the dump untouched.
			if( archiveFile.exists() == true )
			{
				System.out.printf("Heap dump archive file already exists, deleting it: %s\n", archiveFile.getAbsolutePath());
				if( archiveFile.delete() == false )
				{
					System.out.printf("Failed to delete existing heap dump archive file: %s\n", archiveFile.getAbsolutePath());
					System.exit(ErrorCodes.HEAP_DUMP_DELETION_FAILED);
				}
			}
			
			try
			{
				compress(file, archiveFile);
				
				// The dump is deleted only after compress returns normally; a failed delete is
				// reported but does not change the exit status.
				if( file.delete() == false )
				{
					System.out.printf("Failed to delete heap dump file after compression: %s\n", file.getAbsolutePath());
				}
			}
			catch(IOException ioe)
			{
				System.out.printf("Failed to compress heap dump file: %s\n", file.getAbsolutePath());
				
				// On failure the partial archive is scheduled for removal, which runs as
				// System.exit shuts the JVM down; the original dump is kept.
				archiveFile.deleteOnExit();
				
				System.exit(ErrorCodes.HEAP_DUMP_COMPRESSION_FAILED);
			}
			
		}
		
		if( deleteOldestHeapDumps )
		{
			
			// Only names matched in full by dumpFilePattern become candidates; the filter checks
			// names only, so a matching subdirectory is listed as well.
			File[] files = dumpDir.listFiles(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							return dumpFilePattern.matcher(name).matches();
						}
			
					});
			
			FileLastModifiedInfo[] fimi = new FileLastModifiedInfo[files.length];
			for(int i = 0; i < files.length; i++)
			{
				fimi[i] = new FileLastModifiedInfo(files[i]);
			}
			
			// Ascending order by cached modification time puts the oldest files at the front of
			// the array.
			Arrays.sort(fimi);
			
			// Example: 13 matches with the default keep count of 10 delete indexes 0 to 2, the
			// three oldest; 10 or fewer matches delete nothing. A failed delete is only printed
			// and the loop goes on.
			if( fimi.length > maxDumpFilesToKeep)
			{
				for(int i = 0; i < (fimi.length - maxDumpFilesToKeep); i++)
				{
					File file = fimi[i].getFile();
					System.out.printf("Deleting oldest heap dump file: %s\n", file.getAbsolutePath());
					if( file.delete() == false )
					{
						System.out.printf("Failed to delete heap dump file: %s\n", file.getAbsolutePath());
					}
				}
			}
		}
	}
	
	
	
	
	
	private static void parseCommandLineOptions(String[] args)
	{
		if( args.length == 0 )
		{
			printUsage();
			System.exit(ErrorCodes.INSUFFICIENT_ARGUMENTS);		
		}
		
		// Options are consumed from the front of this list and their values are taken from it by
		// getOptionValue, so each option must be directly followed by its value; option names are
		// compared ignoring case.
		LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));
		
		while(argList.isEmpty() == false)
		{
			String opt = argList.removeFirst();
			if( opt.equalsIgnoreCase(HELP_OPTION) )
			{
				printUsage();
				System.exit(ErrorCodes.SUCCESS);
			}
			else if( opt.equalsIgnoreCase(DEL_OLDEST_OPTION) )
			{
				deleteOldestHeapDumps = true;
				String optValue = getOptionValue(argList, DEL_OLDEST_OPTION);
				
				try
				{
					dumpFilePattern = Pattern.compile(optValue);
				}
				catch(PatternSyntaxException pse)
				{
					System.out.printf("Invalid heap dump file pattern specified: '%s', reason: %s\n", optValue, pse.getMessage());
					System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
				}
				
				// The keep count is optional: the next token is only peeked and is taken as a
				// count only if it does not start with -, so in -deloldest p -compress x the
				// -compress stays an option, while a token such as -5 is also read as an option
				// and then rejected as invalid.
				String numDumpFilesArg = argList.peekFirst();
				if( numDumpFilesArg != null )
				{
					if( numDumpFilesArg.startsWith(OPTION_PREFIX ) == false )
					{
						try
						{
							maxDumpFilesToKeep = Integer.parseInt(numDumpFilesArg);
							if( maxDumpFilesToKeep < 1 )
							{
								System.out.printf("The value for maximum dump files to keep must be greater than 1: %s\n", numDumpFilesArg);
								System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
							}
							// The count token is consumed only after it parses and passes the
							// range check.
							argList.removeFirst();
						}
						catch(NumberFormatException nfe)
						{
							System.out.printf("The value for maximum dump files to keep is not an integer: %s\n", numDumpFilesArg);
							System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
						}						
					}
				}
			}
			else if( opt.equalsIgnoreCase(COMPRESS_OPTION) )
			{
				compress = true;
				dumpFileArg = nHeapDumpManager.getOptionValue(argList, COMPRESS_OPTION);
			}
			else if( opt.equalsIgnoreCase(DUMP_DIR_OPTION) )
			{
				String optValue = getOptionValue(argList, DUMP_DIR_OPTION);
				dumpDir = new File(optValue);
				
				if( dumpDir.exists() == false || dumpDir.isDirectory() == false )
				{
					System.out.printf("Specified heap dump directory does not exist or not a directory: %s\n", optValue);
					System.exit(ErrorCodes.INVALID_ARGUMENT_VALUE);
				}
			}
			else
			{
				System.out.printf("Invalid option specified: %s", opt);
				printUsage();
				System.exit(ErrorCodes.ILLEGAL_ARGUMENT);
			}
		}
		
		// These checks run after all options are read, so option order does not affect them.
		if( compress == false && deleteOldestHeapDumps == false)
		{
			System.out.printf("Neither %s nor %s option specified, nothing to do.\n", DEL_OLDEST_OPTION, COMPRESS_OPTION);
			printUsage();
			System.exit(ErrorCodes.INSUFFICIENT_ARGUMENTS);
		}
		else if( deleteOldestHeapDumps == true && dumpDir == null )
		{
			System.out.printf("Option %s specified, but no %s given.\n", DEL_OLDEST_OPTION, DUMP_DIR_OPTION);
			printUsage();
			System.exit(ErrorCodes.INSUFFICIENT_ARGUMENTS);
		}
	}

	

	
	/**
	 * Removes and returns the token after an option whatever it looks like, so -compress -dumpdir
	 * takes -dumpdir as the file name; no remaining token or an empty one exits with
	 * MISSING_ARGUMENT_VALUE.
	 */
	private static String getOptionValue(LinkedList<String> argList, String opt)
	{
		String value = null;
		if( argList.size() == 0 || (value = argList.removeFirst()).isEmpty() )
		{
			System.out.printf("Missing value for %s option",opt);
			printUsage();
			System.exit(ErrorCodes.MISSING_ARGUMENT_VALUE);
		}

		return value;
	}
	
	

	/**
	 * This writes one zip entry named after the source file without its directory. A failure to
	 * close the source is only printed; an IOException from opening, reading, writing or closing
	 * the archive reaches the caller.
	 */
	private static void compress(File srcFile, File destinationLocation) throws IOException
	{
		if( srcFile == null )
		{
			throw new IllegalArgumentException("Source file to compress must not be null");
		}
		if(destinationLocation == null )
		{
			throw new IllegalArgumentException("Destination file must not be null");
		}
		
		FileInputStream inputStream = null;
		ZipOutputStream zipOut = null;
		
		try
		{
			// If the input opens but the archive cannot be created, the finally block still closes
			// the input before the exception reaches main.
			inputStream = new FileInputStream(srcFile);
			zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destinationLocation)));
		
			zipOut.putNextEntry(new ZipEntry(srcFile.getName()));
		
			int bytesRead = -1;
			// Copies in 1024-byte chunks until read returns -1, so an empty dump yields an archive
			// holding one empty entry.
			byte[] buffer = new byte[1024];
			while( (bytesRead = inputStream.read(buffer)) != -1 )
			{
				zipOut.write(buffer, 0, bytesRead);
			}
		
			// Closing the entry writes its trailing data; close in the finally block then finishes
			// the archive.
			zipOut.closeEntry();
		}
		finally
		{
			if(  inputStream != null )
			{
				try
				{
					inputStream.close();
				}
				catch(IOException ioe)
				{
					System.out.printf("Failed to close stream to source file: %s\n", destinationLocation.getAbsolutePath());
				}
			}
			
			if( zipOut != null )
			{
				try
				{
					// A close failure is rethrown because close is what finishes the archive, so
					// main treats it as a compression failure.
					zipOut.close();
				}
				catch(IOException ioe)
				{
					System.out.printf("Failed to close stream to destination file: %s\n", destinationLocation.getAbsolutePath());
					throw ioe;
				}
			}
		}
		
	}

	
	
	
	private static void printUsage()
	{
		// Each row holds the option with its arguments, a description, and an optional second line
		// that is null when absent.
		String[][] usages = {
				{ HELP_OPTION, "print this usage message", null },
				{ DEL_OLDEST_OPTION + " <dumpFilePattern> [<numFilesToKeep>]", 
					"deletes oldest heap dump files in the directory specified via " + DUMP_DIR_OPTION 
					+ ", preserving maximum of <numFilesToKeep> most recent ones", 
					"The <dumpFilePattern> is a Java-style regular expression to select the dump files to delete. Default value of <numFilesToKeep> is " 
							+ DEFAULT_MAX_DUMP_FILES_TO_KEEP},
				{ COMPRESS_OPTION + " <heapDumpFile>", 
					"compresses the specified <heapDumpFile> into a zip archive. The name of the archive will be the "
					+ "same as the original heap dump file, adding a .zip extension",
					"If specified heap dump file does not use an absolute path, the " + DUMP_DIR_OPTION + " argument "
					+ "must be used to specify the directory to resolve it against"},
				{ DUMP_DIR_OPTION + " <directory>", 
					"specifies directory containing heap dumps, required if " 
					+ DEL_OLDEST_OPTION + " is specified or if " + COMPRESS_OPTION + " is specified "
					+ "with a relative heap dump file path", null }
			};
		

		System.out
				.printf("Usage: java com.zalvavio.nirvana.server.apps.nHeapDumpManager [options]\n");
		System.out.printf("where options can be:\n");
		
		for (int i = 0; i < usages.length; i++)
		{
			// %-50s pads the option column to 50 characters so descriptions line up; a longer
			// option text pushes its description to the right.
			System.out.printf("  %-50s %s\n", usages[i][0], usages[i][1]);
			if( usages[i][2] != null )
			{
				System.out.printf("  %-50s %s\n", "", usages[i][2]);
			}
		}

	}

	
	
	/**
	 * Pairs a file with its modification time, read once at construction, so sorting compares
	 * fixed values even if a file changes during the run; a file that no longer exists reads as 0
	 * and sorts first.
	 */
	private static class FileLastModifiedInfo implements Comparable
	{
		private final File file;
		
		private final long lastModified;
		
		
		public FileLastModifiedInfo(File file)
		{
			this.file = file;
			this.lastModified = file.lastModified();
		}
		
		public long getLastModified()
		{
			return lastModified;
		}
		
		public File getFile()
		{
			return file;
		}
		
		
		/**
		 * Orders by ascending modification time, with equal times comparing as 0; comparing with
		 * any other type throws ClassCastException.
		 */
		public int compareTo(Object o)
		{
			long compLastModified = ((FileLastModifiedInfo)o).getLastModified();
			if( getLastModified() < compLastModified )
			{
				return -1;
			}
			else if( getLastModified() == compLastModified )
			{
				return 0;
			}
			else
			{
				return 1;
			}				
		}
		
	}
	
	
	/**
	 * Exit statuses passed to System.exit; -help exits with SUCCESS, and the other values name the
	 * check that stopped the tool.
	 */
	public static final class ErrorCodes
	{
		public static final int SUCCESS = 0; 
		
		public static final int INSUFFICIENT_ARGUMENTS = 1; 
		
		public static final int ILLEGAL_ARGUMENT = 2;
		
		public static final int MISSING_ARGUMENT_VALUE = 3;
		
		public static final int INVALID_ARGUMENT_VALUE = 4;

		public static final int HEAP_DUMP_COMPRESSION_FAILED = 5;
		
		public static final int HEAP_DUMP_DELETION_FAILED = 6;

	}		
}
