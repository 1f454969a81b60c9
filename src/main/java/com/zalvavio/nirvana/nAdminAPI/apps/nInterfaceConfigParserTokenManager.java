package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.foundation.scheduler.parser.grammer.Token;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the commands of nInterfaceConfig into tokens of the kinds in
 * nInterfaceConfigParserConstants. Spaces, tabs, '\r' and '\f' are skipped and '\n' ends a line
 * (EOL). Keywords match in any case. At each point the longest token wins; of tokens of the same
 * length the one with the lower kind wins, so "list" is LIST and "listall" LISTALL, "9000" is a
 * NUMBER and "127.0.0.1" or "localhost" a STRING. The token kinds:
 * <pre>
 * NSP NHP NSPS NHPS                nsp nhp nsps nhps
 * INTERFACE_OPTIONS                backlog poolsize authtimeout         (value: NUMBER)
 * INTERFACE_BOOLEAN_OPTIONS        autostart advertise                  (value: BOOLEAN)
 * HTTP_OPTIONS                     pluginname                           (value: STRING)
 * SSL_OPTIONS                      keystore truststore certificatename cipherlist (value: STRING)
 * SSL_BOOLEAN_OPTIONS              clientcertrequired                   (value: BOOLEAN)
 * SSL_PHRASE_OPTIONS               keystorepassword truststorepassword privatekeypassword (value: PHRASE)
 * BOOLEAN                          true false yes no
 * INTERFACE_IDENTIFIER             nsp, nhp, nsps, nhps, shm or rdma followed by digits, e.g. nsp0
 * ADD MOD MONITOR DEL LIST LISTALL STOP START EXIT HELP
 * NUMBER                           digits
 * STRING                           letters, digits and . _ - , / \ ~ @ + *, optionally after a
 *                                  drive such as C:\ or C:/
 * HOSTURL_DELIMITER                ://
 * PHRASE                           text between single quotes on one line, quotes included
 * STR_QUOTE                        a single quote that is not closed on its line
 * ":" (54) and "=" (55)
 * </pre>
 * A character no token starts with gives a token of a kind no rule expects, so the parser reports
 * it as a parse error.
 */
public class nInterfaceConfigParserTokenManager implements nInterfaceConfigParserConstants
{
	/**
	 * Kind of the token made of one character that starts no token
	 */
	private static final int sUnknown = tokenImage.length;

	private static final int[] sKinds = { NSP, NHP, NSPS, NHPS, INTERFACE_OPTIONS, BOOLEAN, INTERFACE_BOOLEAN_OPTIONS,
			HTTP_OPTIONS, SSL_OPTIONS, SSL_BOOLEAN_OPTIONS, SSL_PHRASE_OPTIONS, INTERFACE_IDENTIFIER, ADD, MOD, MONITOR, DEL,
			LIST, LISTALL, STOP, START, EXIT, HELP, NUMBER, STRING, HOSTURL_DELIMITER, 54, 55 };

	private static final Pattern[] sPatterns = {
			compile("nsp"),
			compile("nhp"),
			compile("nsps"),
			compile("nhps"),
			compile("backlog|poolsize|authtimeout"),
			compile("true|false|yes|no"),
			compile("autostart|advertise"),
			compile("pluginname"),
			compile("keystore|truststore|certificatename|cipherlist"),
			compile("clientcertrequired"),
			compile("keystorepassword|truststorepassword|privatekeypassword"),
			compile("(?:nsps|nhps|nsp|nhp|shm|rdma)[0-9]+"),
			compile("add"),
			compile("mod"),
			compile("monitor"),
			compile("del"),
			compile("list"),
			compile("listall"),
			compile("stop"),
			compile("start"),
			compile("exit"),
			compile("help"),
			compile("[0-9]+"),
			compile("(?:[a-z]:[/\\\\])?[a-z0-9._,/\\\\~@+*-]+"),
			compile("://"),
			compile(":"),
			compile("=") };

	private JavaCharStream input_stream;

	public nInterfaceConfigParserTokenManager(JavaCharStream aStream)
	{
		input_stream = aStream;
	}

	public void ReInit(JavaCharStream aStream)
	{
		input_stream = aStream;
	}

	/**
	 * Reads and returns the next token; at the end of input a token of kind EOF, again on every
	 * later call.
	 */
	public Token getNextToken()
	{
		char lChar;
		while (true)
		{
			try
			{
				lChar = input_stream.BeginToken();
			}
			catch (IOException e)
			{
				Token lEof = new Token(EOF, "");
				lEof.beginLine = lEof.endLine = input_stream.getNextLine();
				lEof.beginColumn = lEof.endColumn = input_stream.getNextColumn();
				return lEof;
			}
			if (lChar != ' ' && lChar != '\t' && lChar != '\r' && lChar != '\f')
			{
				break;
			}
		}

		if (lChar == '\n')
		{
			return makeToken(EOL);
		}
		if (lChar == '\'')
		{
			return readPhrase();
		}

		// Reads the run of characters up to the next blank, quote, line end or end of input; the
		// longest token at its start is taken and the rest is given back.
		StringBuilder lRun = new StringBuilder();
		lRun.append(lChar);
		try
		{
			while (true)
			{
				char lNext = input_stream.readChar();
				if (lNext == ' ' || lNext == '\t' || lNext == '\r' || lNext == '\f' || lNext == '\n' || lNext == '\'')
				{
					input_stream.backup(1);
					break;
				}
				lRun.append(lNext);
			}
		}
		catch (IOException e)
		{
			// end of input ends the run
		}

		int lKind = sUnknown;
		int lLength = 1;
		int lBest = 0;
		for (int i = 0; i < sPatterns.length; i++)
		{
			Matcher lMatcher = sPatterns[i].matcher(lRun);
			if (lMatcher.lookingAt() && lMatcher.end() > lBest)
			{
				lBest = lMatcher.end();
				lKind = sKinds[i];
			}
		}
		if (lBest > 0)
		{
			lLength = lBest;
		}
		input_stream.backup(lRun.length() - lLength);
		return makeToken(lKind);
	}

	/**
	 * After an opening quote: the text up to the closing quote on the same line is a PHRASE, quotes
	 * included; without a closing quote the quote alone is a STR_QUOTE.
	 */
	private Token readPhrase()
	{
		int lRead = 0;
		try
		{
			while (true)
			{
				char lNext = input_stream.readChar();
				lRead++;
				if (lNext == '\'')
				{
					return makeToken(PHRASE);
				}
				if (lNext == '\n')
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			// end of input before the closing quote
		}
		input_stream.backup(lRead);
		return makeToken(STR_QUOTE);
	}

	private Token makeToken(int aKind)
	{
		Token lToken = new Token(aKind, input_stream.GetImage());
		lToken.beginLine = input_stream.getBeginLine();
		lToken.beginColumn = input_stream.getBeginColumn();
		lToken.endLine = input_stream.getEndLine();
		lToken.endColumn = input_stream.getEndColumn();
		return lToken;
	}

	private static Pattern compile(String aRegex)
	{
		return Pattern.compile(aRegex, Pattern.CASE_INSENSITIVE);
	}
}
