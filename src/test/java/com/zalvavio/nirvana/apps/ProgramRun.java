package com.zalvavio.nirvana.apps;

import com.zalvavio.nirvana.server.RealmTestSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One program started through its main in a child JVM (the java command of
 * RealmTestSupport.javaCommand), RNAME set, and its output collected as it comes.
 */
public final class ProgramRun
{
	private final Process myProcess;
	private final StringBuffer myOut = new StringBuffer();
	private final Thread myReader;

	public ProgramRun(File aDir, String aRname, String aClass, String... someArgs) throws Exception
	{
		this(aDir, new String[] { "-DRNAME=" + aRname }, aClass, someArgs);
	}

	public ProgramRun(File aDir, String[] someProps, String aClass, String... someArgs) throws Exception
	{
		List<String> lCommand = RealmTestSupport.javaCommand();
		lCommand.addAll(Arrays.asList(someProps));
		lCommand.add(aClass);
		lCommand.addAll(Arrays.asList(someArgs));
		ProcessBuilder lBuilder = new ProcessBuilder(lCommand);
		lBuilder.directory(aDir);
		lBuilder.environment().remove("RNAME");
		lBuilder.redirectErrorStream(true);
		myProcess = lBuilder.start();
		myReader = new Thread(() -> {
			try (BufferedReader lIn = new BufferedReader(new InputStreamReader(myProcess.getInputStream(), StandardCharsets.UTF_8)))
			{
				String lLine;
				while ((lLine = lIn.readLine()) != null)
					myOut.append(lLine).append('\n');
			}
			catch (Exception e)
			{
			}
		});
		myReader.setDaemon(true);
		myReader.start();
	}

	/** Waits until the output holds the text; false if it did not come in time */
	public boolean await(String aText, long aMillis) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + aMillis;
		while (myOut.indexOf(aText) < 0)
		{
			if (System.currentTimeMillis() > lEnd || (!myProcess.isAlive() && !myReader.isAlive()))
				return myOut.indexOf(aText) >= 0;
			Thread.sleep(100);
		}
		return true;
	}

	/** Presses a key (the programs that wait for one end then), waits for the end, or kills it */
	public String finish(long aMillis) throws Exception
	{
		try (OutputStream lIn = myProcess.getOutputStream())
		{
			lIn.write('\n');
		}
		catch (Exception e)
		{
		}
		if (!myProcess.waitFor(aMillis, TimeUnit.MILLISECONDS))
			myProcess.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		myReader.join(2000);
		return myOut.toString();
	}

	public int exitValue()
	{
		return myProcess.exitValue();
	}

	public String output()
	{
		return myOut.toString();
	}
}
