package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * Base for directory types that read attributes from files.
 */
public abstract class fFileDirectory extends fLookupAdapter {

	/** Property defining an alternate path to the file that contains usernames and attribute values */
	public static final String SYSPROP_REPOPATH = "Nirvana.auth.filedirectory.path";

	/**
	 * Minimum time in milliseconds between checks of the repository file - default=2s
	 */
	public static final long MAXRELOADFREQ = getReloadFrequency("Nirvana.auth.minreloadtime", 2) * 1000L;

	/**
	 * Configure the file containing all user attributes.
	 * @param fullfilename
	 */
	fFileDirectory(final String fullfilename){
		dtoryPath = new File(fullfilename);
	}

	/**
	 * @return the location of the file
	 */
	public File getPath(){ return dtoryPath; }

	/**
	 * Parse the repository file into the supplied directory.
	 * @param users
	 * @param src
	 * @throws IOException
	 */
	protected abstract void loadUsers(final fMemoryDirectory users, final InputStream src) throws IOException;

	/** The file containing all user-attributes */
	private final File dtoryPath;

	
	
	/** Current use-attributes (can be swapped with a new version if the file is edited) */
	private volatile fMemoryDirectory directory;
	
	/** Modification time of the file when it was last loaded */
	private volatile long lastModified;
	
	/** Last time we checked the file */
	private volatile long lastChecked;


	@Override
	public List<fAttribute> lookup(final String username, final List<String> attrlist) throws IOException {
		reloadUsers();
		final fMemoryDirectory dir = directory;
		if (dir == null)
			return null;
		return dir.lookup(username, attrlist);
	}

	/** 
	 * @return number of known users
	 * @throws IOException 
	 */
	public int size() throws IOException {
		reloadUsers();
		return directory.size();
	}

	/**
	 * @param username
	 * @return true if the username is known
	 * @throws IOException
	 */
	public boolean exists(final String username) throws IOException {
		reloadUsers();
		return directory.exists(username);
	}
	
	/**
	 * @return the known usernames
	 * @throws IOException 
	 */
	public Set<String> getUsernames() throws IOException{
		reloadUsers();
		return directory.getUsernames();
	}	

	/**
	 * Load the user file into memory if it has changed since the last load.
	 * @throws IOException 
	 */
	private void reloadUsers() throws IOException{
		
		final long now = System.currentTimeMillis();
		if (now - lastChecked < MAXRELOADFREQ)
			return;

		final long modtime = dtoryPath.lastModified();
		if (modtime == 0L){
			directory = new fMemoryDirectory();
			lastModified = 0L;
			return;
		}
		
		if (modtime <= lastModified) 
			return;
		
		//load new users
		final fMemoryDirectory newuser = new fMemoryDirectory();
		final FileInputStream in = new FileInputStream(dtoryPath);
		try{
			loadUsers(newuser, in);
		}finally{
			in.close();
		}
		
		//ensure USERNAME always present
		newuser.ensureUsernameAttributes();
		
		//new userfile ok, setup tracking info
		directory = newuser;
		lastModified = modtime;
		lastChecked = now;
		fLogger.log.report(fLogger.sLog, "Directory="+getClass().getName()+" loaded userfile="+dtoryPath.getAbsolutePath()+" - entries="+size()+"/"+getUsernames());
	}


	private static long getReloadFrequency(final String propname, final long dflt){
		//get property
		final String propval = System.getProperty(propname, String.valueOf(dflt) );
		try{
			return Long.parseLong(propval);
		}catch(Throwable x){
			System.out.println("Failed to parse system-property as an Int, falling back to default="+dflt+" - "+propname+"="+propval+" - "+x);
			return dflt;
		}
	}
	
	@Override
	public String toString(){
		try{
			return getClass().getSimpleName()+"/size="+size()+"/"+getUsernames();
		}catch(Exception x){
			return getClass().getSimpleName()+"/"+x;
		}
	}


}
