package com.zalvavio.nirvana.nAdminAPI.apps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The character source of nInterfaceConfigParserTokenManager: reads characters from a Reader,
 * keeps those of the current token so that the token manager can back up over characters it read
 * ahead, and knows the line and column of each character (both start at the values given, a new
 * line starts after '\n', or after a '\r' not followed by '\n'). Backslashes are passed through as
 * written (no unicode escapes are translated), so Windows paths keep their separators. The end of
 * input is reported as an IOException from BeginToken and readChar.
 */
public class JavaCharStream
{
	private Reader myReader;

	/**
	 * Characters read since the current token began, with their positions
	 */
	private char[] myBuffer = new char[256];
	private int[] myLines = new int[256];
	private int[] myColumns = new int[256];
	/**
	 * Number of characters held in myBuffer
	 */
	private int myAvailable;
	/**
	 * Index in myBuffer of the last character handed out, -1 before the first
	 */
	private int myPos;

	/**
	 * Position of the next character read from the Reader
	 */
	private int myLine;
	private int myColumn;
	private boolean myPrevCR;

	public JavaCharStream(Reader aStream, int aStartLine, int aStartColumn)
	{
		ReInit(aStream, aStartLine, aStartColumn);
	}

	public JavaCharStream(InputStream aStream, String anEncoding, int aStartLine, int aStartColumn) throws UnsupportedEncodingException
	{
		ReInit(aStream, anEncoding, aStartLine, aStartColumn);
	}

	public void ReInit(Reader aStream, int aStartLine, int aStartColumn)
	{
		myReader = aStream;
		myAvailable = 0;
		myPos = -1;
		myLine = aStartLine;
		myColumn = aStartColumn;
		myPrevCR = false;
	}

	public void ReInit(InputStream aStream, String anEncoding, int aStartLine, int aStartColumn) throws UnsupportedEncodingException
	{
		ReInit(anEncoding == null ? new InputStreamReader(aStream) : new InputStreamReader(aStream, anEncoding), aStartLine, aStartColumn);
	}

	/**
	 * Starts a new token with the next character and returns it. The characters of the previous
	 * token are dropped, those read ahead of it are kept.
	 */
	public char BeginToken() throws IOException
	{
		int lKeep = myAvailable - (myPos + 1);
		System.arraycopy(myBuffer, myPos + 1, myBuffer, 0, lKeep);
		System.arraycopy(myLines, myPos + 1, myLines, 0, lKeep);
		System.arraycopy(myColumns, myPos + 1, myColumns, 0, lKeep);
		myAvailable = lKeep;
		myPos = -1;
		return readChar();
	}

	/**
	 * Returns the next character, first those given back by backup
	 */
	public char readChar() throws IOException
	{
		if (myPos + 1 < myAvailable)
		{
			return myBuffer[++myPos];
		}
		int lRead = myReader.read();
		if (lRead == -1)
		{
			throw new IOException("End of input");
		}
		char lChar = (char) lRead;
		if (myAvailable == myBuffer.length)
		{
			grow();
		}
		if (myPrevCR && lChar != '\n')
		{
			myLine++;
			myColumn = 1;
		}
		myBuffer[myAvailable] = lChar;
		myLines[myAvailable] = myLine;
		myColumns[myAvailable] = myColumn;
		myAvailable++;
		myPrevCR = (lChar == '\r');
		if (lChar == '\n')
		{
			myLine++;
			myColumn = 1;
		}
		else
		{
			myColumn++;
		}
		return myBuffer[++myPos];
	}

	/**
	 * Gives back the last aCount characters read, so that readChar returns them again
	 */
	public void backup(int aCount)
	{
		myPos -= aCount;
	}

	/**
	 * The text of the current token: from its first character to the last one read
	 */
	public String GetImage()
	{
		return new String(myBuffer, 0, myPos + 1);
	}

	public int getBeginLine()
	{
		return myLines[0];
	}

	public int getBeginColumn()
	{
		return myColumns[0];
	}

	public int getEndLine()
	{
		return myPos < 0 ? myLines[0] : myLines[myPos];
	}

	public int getEndColumn()
	{
		return myPos < 0 ? myColumns[0] : myColumns[myPos];
	}

	/**
	 * Position the next character will have; used for the end-of-input token
	 */
	int getNextLine()
	{
		return myPos + 1 < myAvailable ? myLines[myPos + 1] : myLine;
	}

	int getNextColumn()
	{
		return myPos + 1 < myAvailable ? myColumns[myPos + 1] : myColumn;
	}

	private void grow()
	{
		int lSize = myBuffer.length * 2;
		char[] lBuffer = new char[lSize];
		int[] lLines = new int[lSize];
		int[] lColumns = new int[lSize];
		System.arraycopy(myBuffer, 0, lBuffer, 0, myAvailable);
		System.arraycopy(myLines, 0, lLines, 0, myAvailable);
		System.arraycopy(myColumns, 0, lColumns, 0, myAvailable);
		myBuffer = lBuffer;
		myLines = lLines;
		myColumns = lColumns;
	}
}
