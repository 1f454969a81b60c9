/*
 * Parses text commands that add, modify, start, stop, delete, monitor and list the interfaces held
 * by an nInterfaceConfig, and runs each one as soon as it is read. A chain of tokens, with token
 * as the last one consumed and jj_nt as the one-token lookahead, feeds one_line, which picks a
 * command method from the lookahead kind; those methods then read through url, inter, inter_mod
 * and the option readers. Four fields carry one command's state: option readers fill myFields,
 * inter stores the looked-up status, url stores the newly built interface, and the command method
 * hands these to nInterfaceConfig. One constructor runs a single line taken from a string; another
 * loops on standard input and resets that state before each command.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

import com.zalvavio.foundation.scheduler.parser.grammer.Token;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zalvavio.nirvana.nAdminAPI.nHTTPInterface;
import com.zalvavio.nirvana.nAdminAPI.nHTTPSInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterface;
import com.zalvavio.nirvana.nAdminAPI.nInterfaceStatus;
import com.zalvavio.nirvana.nAdminAPI.nSSLInterface;
import com.zalvavio.nirvana.nAdminAPI.nSocketInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * A Parser for configuring nInterfaceConfig
 * 
 */
public class nInterfaceConfigParser implements nInterfaceConfigParserConstants {

	/**
	 * Text of the last interface identifier read, set by inter and inter_mod alongside the status
	 * lookup.
	 */
	private String myProtocolId;
	/**
	 * Result of the last lookup; null means no identifier was given, the name was unknown, or the
	 * lookup threw.
	 */
	private nInterfaceStatus myInterfaceStatus;
	private nInterfaceConfig myInConfig;
	private nInterface myNewInterface;
	/**
	 * Option keyword text mapped to value text, filled by the option readers during url or
	 * inter_mod and passed on by add and mod.
	 */
	private Hashtable myFields;

	/**
	 * Parses and executes a single command
	 * 
	 * @param interfaceConfig
	 *            nInterfaceConfig to configure
	 * @param msg
	 *            the message to parse
	 */
	public nInterfaceConfigParser(String msg, nInterfaceConfig interfaceConfig) {
		// Delegating to the Reader constructor primes jj_nt with the first token before the state
		// below is set. one_line then reads exactly one command, and any exception, including a
		// ParseException, is printed rather than thrown to the caller.
		this(new BufferedReader(new StringReader(msg)));
		myInConfig = interfaceConfig;
		myFields = new Hashtable();
		myNewInterface = null;
		myInterfaceStatus = null;
		myProtocolId = "";
		try {
			one_line();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs an interactive command loop on standard input
	 * 
	 * @param interfaceConfig
	 *            nInterfaceConfig to configure
	 */
	public nInterfaceConfigParser(nInterfaceConfig interfaceConfig) {
		// Reads commands from standard input until EOF, EXIT or a parse error, each of which ends
		// the process through System.exit, so this constructor does not return normally.
		this(System.in);
		myInConfig = interfaceConfig;
		myFields = new Hashtable();
		myNewInterface = null;
		myInterfaceStatus = null;
		myProtocolId = "";

		while (true) {
			try {
				System.out.print("Command: ");
				System.out.flush();
				// Fresh state for each command, so options or a looked-up interface from the
				// previous command cannot leak into this one.
				myFields = new Hashtable();
				myNewInterface = null;
				myInterfaceStatus = null;
				myProtocolId = "";
				// one_line returns -1 for EOF or EXIT, 0 for an empty line or HELP, and 1 after a
				// command has run, which adds a blank line to the output.
				switch (one_line()) {
				case -1:
					System.exit(0);
					break;
				case 0:
					break;
				case 1:
					System.out.println();
					System.out.flush();
					break;
				default:
					break;
				}
			} catch (ParseException pe) {
				System.out.println("Exiting.");
				pe.printStackTrace();
				System.exit(0);
			}
		}
	}

	/**
	 * Find the Status for the interface name
	 * 
	 * @param interfaceName
	 *            to find status for
	 * @return nInterfaceStatus for the passed interface or null if not found
	 */
	protected nInterfaceStatus findStatus(String interfaceName) {
		// Any exception from the lookup is printed and turned into null, so callers treat a failed
		// lookup the same as an unknown name.
		try {
			return myInConfig.findInterface(interfaceName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Process a line
	 * 
	 * @return the current command status
	 */
	final public int one_line() throws ParseException {
		// Each case only peeks at the lookahead, because the command method consumes its own
		// keyword. Commands must end with EOL, but that token is checked only after the command
		// has already taken effect.
		switch (jj_nt.kind) {
		case EOF:
			jj_consume_token(EOF);
			return -1;
		case EXIT:
			jj_consume_token(EXIT);
			return -1;
		case EOL:
			jj_consume_token(EOL);
			return 0;
		case HELP:
			jj_consume_token(HELP);
			jj_consume_token(EOL);
			nInterfaceConfig.Usage();
			return 0;
		case ADD:
			add();
			jj_consume_token(EOL);
			return 1;
		case MOD:
			mod();
			jj_consume_token(EOL);
			return 1;
		case MONITOR:
			monitor();
			jj_consume_token(EOL);
			return 1;
		case START:
			start();
			jj_consume_token(EOL);
			return 1;
		case STOP:
			stop();
			jj_consume_token(EOL);
			return 1;
		case DEL:
			del();
			jj_consume_token(EOL);
			return 1;
		case LIST:
			list();
			jj_consume_token(EOL);
			return 1;
		case LISTALL:
			listall();
			jj_consume_token(EOL);
			return 1;
		default:
			// Kind -1 matches no token, so this call always throws the positioned exception from
			// generateParseException.
			jj_consume_token(-1);
			throw new ParseException();
		}
	}

	/**
	 * Reads an interface identifier and looks up its status
	 * 
	 */
	final public void inter() throws ParseException {
		Token t0;
		t0 = jj_consume_token(INTERFACE_IDENTIFIER);
		myProtocolId = t0.toString();
		// A null status makes del, mod, start and stop do nothing, and makes monitor, list and
		// listall act on all interfaces.
		myInterfaceStatus = findStatus(t0.toString());
	}

	/**
	 * Adds the interface described by the following URL
	 * 
	 */
	final public void add() throws ParseException {
		jj_consume_token(ADD);
		url();

		// myNewInterface stays null when the URL's interface could not be constructed, so nothing
		// is added; myFields holds the options url read after the port.
		if (myNewInterface != null) {
			try {
				System.out.println("Adding interface " + myNewInterface.getURL());
				myInConfig.addInterface(myNewInterface, myFields);
				System.out.println("Added interface " + myNewInterface.getURL());
			} catch (Exception e) {
				System.out.println("Add failed due to " + e.getMessage());
			}

		}
		// Cleared so a later add cannot reuse this interface.
		myNewInterface = null;
	}

	/**
	 * Reads an interface identifier followed by the options to modify
	 * 
	 */
	final public void inter_mod() throws ParseException {
		Token t0;
		t0 = jj_consume_token(INTERFACE_IDENTIFIER);
		// The first switch only peeks to decide whether another option follows; the second reads
		// it. Every option kind is accepted here, whatever the interface's type, and the name is
		// looked up only after all options are read. A keyword given twice keeps its last value,
		// because Hashtable.put replaces the earlier entry.
		label_1: while (true) {
			switch (jj_nt.kind) {
			case INTERFACE_OPTIONS:
				;
				break;
			case INTERFACE_BOOLEAN_OPTIONS:
				;
				break;
			case HTTP_OPTIONS:
				;
				break;
			case SSL_BOOLEAN_OPTIONS:
				;
				break;
			case SSL_PHRASE_OPTIONS:
				;
				break;
			case SSL_OPTIONS:
				;
				break;
			default:
				break label_1;
			}
			switch (jj_nt.kind) {
			case INTERFACE_OPTIONS:
				interface_options();
				break;
			case INTERFACE_BOOLEAN_OPTIONS:
				interface_boolean_options();
				break;
			case HTTP_OPTIONS:
				http_options();
				break;
			case SSL_OPTIONS:
				ssl_options();
				break;
			case SSL_BOOLEAN_OPTIONS:
				ssl_boolean_options();
				break;
			case SSL_PHRASE_OPTIONS:
				ssl_phrase_options();
				break;
			default:
				jj_consume_token(-1);
				throw new ParseException();
			}
		}
		myProtocolId = t0.toString();
		myInterfaceStatus = findStatus(t0.toString());
	}

	/**
	 * Extracts the URL from the configuration and sets up the rest of the transport parameters
	 * 
	 */
	final public void url() throws ParseException {
		Token t0, t1;
		String localIp = null, hostIp = null;

		// The scheme picks the interface class and which option kinds may follow the port: NSP
		// takes interface options only, NSPS adds the SSL kinds, NHP adds HTTP options, and NHPS
		// takes all of them. An option that is not allowed ends the loop, so the interface is
		// still built and added, and the EOL check in one_line then throws on that option.
		switch (jj_nt.kind) {
		case NSP:
			jj_consume_token(NSP);
			jj_consume_token(HOSTURL_DELIMITER);
			t0 = jj_consume_token(STRING);
			// Kind 54 is the ":" between host and port, per tokenImage; it has no named constant.
			jj_consume_token(54); // ":"
			t1 = jj_consume_token(NUMBER);
			label_2: while (true) {
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					;
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					;
					break;
				default:
					break label_2;
				}
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					interface_options();
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					interface_boolean_options();
					break;
				default:
					jj_consume_token(-1);
					throw new ParseException();
				}
			}
			// Printed before construction, so it appears even when the constructor fails and
			// myNewInterface stays null.
			System.out.println("Add NSP");
			try {
				// A port too large for an int makes parseInt throw NumberFormatException, which
				// is printed like a construction failure.
				myNewInterface = new nSocketInterface(t0.toString(), Integer.parseInt(t1.toString()));
			} catch (nBaseAdminException | NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case NSPS:
			jj_consume_token(NSPS);
			jj_consume_token(HOSTURL_DELIMITER);
			t0 = jj_consume_token(STRING);
			jj_consume_token(54); // ":"
			t1 = jj_consume_token(NUMBER);
			label_3: while (true) {
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					;
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					;
					break;
				case SSL_BOOLEAN_OPTIONS:
					;
					break;
				case SSL_PHRASE_OPTIONS:
					;
					break;
				case SSL_OPTIONS:
					;
					break;
				default:
					break label_3;
				}
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					interface_options();
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					interface_boolean_options();
					break;
				case SSL_OPTIONS:
					ssl_options();
					break;
				case SSL_BOOLEAN_OPTIONS:
					ssl_boolean_options();
					break;
				case SSL_PHRASE_OPTIONS:
					ssl_phrase_options();
					break;
				default:
					jj_consume_token(-1);
					throw new ParseException();
				}
			}
			System.out.println("Add NSPS");

			try {
				myNewInterface = new nSSLInterface(t0.toString(), Integer.parseInt(t1.toString()));
			} catch (nBaseAdminException | NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case NHP:
			jj_consume_token(NHP);
			jj_consume_token(HOSTURL_DELIMITER);
			t0 = jj_consume_token(STRING);
			jj_consume_token(54); // ":"
			t1 = jj_consume_token(NUMBER);
			label_4: while (true) {
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					;
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					;
					break;
				case HTTP_OPTIONS:
					;
					break;
				default:
					break label_4;
				}
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					interface_options();
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					interface_boolean_options();
					break;
				case HTTP_OPTIONS:
					http_options();
					break;
				default:
					jj_consume_token(-1);
					throw new ParseException();
				}
			}
			System.out.println("Add NHP");

			try {
				myNewInterface = new nHTTPInterface(t0.toString(), Integer.parseInt(t1.toString()));
			} catch (nBaseAdminException | NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		case NHPS:
			jj_consume_token(NHPS);
			jj_consume_token(HOSTURL_DELIMITER);
			t0 = jj_consume_token(STRING);
			jj_consume_token(54); // ":"
			t1 = jj_consume_token(NUMBER);
			label_5: while (true) {
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					;
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					;
					break;
				case HTTP_OPTIONS:
					;
					break;
				case SSL_BOOLEAN_OPTIONS:
					;
					break;
				case SSL_PHRASE_OPTIONS:
					;
					break;
				case SSL_OPTIONS:
					;
					break;
				default:
					break label_5;
				}
				switch (jj_nt.kind) {
				case INTERFACE_OPTIONS:
					interface_options();
					break;
				case INTERFACE_BOOLEAN_OPTIONS:
					interface_boolean_options();
					break;
				case HTTP_OPTIONS:
					http_options();
					break;
				case SSL_OPTIONS:
					ssl_options();
					break;
				case SSL_BOOLEAN_OPTIONS:
					ssl_boolean_options();
					break;
				case SSL_PHRASE_OPTIONS:
					ssl_phrase_options();
					break;
				default:
					jj_consume_token(-1);
					throw new ParseException();
				}
			}
			System.out.println("Add NHPS");

			try {
				myNewInterface = new nHTTPSInterface(t0.toString(), Integer.parseInt(t1.toString()));
			} catch (nBaseAdminException | NumberFormatException e) {
				e.printStackTrace();
			}
			break;
		default:
			jj_consume_token(-1);
			throw new ParseException();
		}
	}

	/**
	 * Deletes the named interface
	 * 
	 */
	final public void del() throws ParseException {
		jj_consume_token(DEL);
		inter();
		// The name for both messages comes from the status found by inter, so it is the stored
		// interface's name rather than the text that was typed.
		if (myInterfaceStatus != null) {
			try {
				System.out.println("Deleting interface " + myInterfaceStatus.getInterface().getName());
				myInConfig.delInterface(myInterfaceStatus.getInterface());
				System.out.println("Deleted interface " + myInterfaceStatus.getInterface().getName());
			} catch (Exception e) {
				System.out.println("Delete failed due to " + e.getMessage());
			}
		}
	}

	/**
	 * Modifies the named interface with the given options
	 * 
	 */
	final public void mod() throws ParseException {
		jj_consume_token(MOD);
		inter_mod();
		// Nothing is printed when the name is unknown; myFields holds every option read by
		// inter_mod.
		if (myInterfaceStatus != null) {
			System.out.println("Modifying interface " + myInterfaceStatus.getInterface().getName());
			try {
				myInConfig.modInterface(myInterfaceStatus.getInterface(), myFields);
			} catch (Exception e) {
				System.out.println("Modify failed due to " + e.getMessage());
			}
		}
	}

	/**
	 * Stops the named interface
	 * 
	 */
	final public void stop() throws ParseException {
		jj_consume_token(STOP);
		inter();
		// Same pattern as del: act only on a found interface and report a failure by its message
		// without rethrowing.
		if (myInterfaceStatus != null) {
			try {
				System.out.println("Stopping interface " + myInterfaceStatus.getInterface().getName());
				myInConfig.stopInterface(myInterfaceStatus.getInterface());
				System.out.println("Stopped interface " + myInterfaceStatus.getInterface().getName());
			} catch (Exception e) {
				System.out.println("Stop failed due to " + e.getMessage());
			}
		}
	}

	/**
	 * Starts the named interface
	 * 
	 */
	final public void start() throws ParseException {
		jj_consume_token(START);
		inter();
		if (myInterfaceStatus != null) {
			try {
				System.out.println("Starting interface " + myInterfaceStatus.getInterface().getName());
				myInConfig.startInterface(myInterfaceStatus.getInterface());
				System.out.println("Started interface " + myInterfaceStatus.getInterface().getName());
			} catch (Exception e) {
				System.out.println("Start failed due to " + e.getMessage());
			}
		}
	}

	/**
	 * Monitors the named interface, or all interfaces if none is given
	 * 
	 */
	final public void monitor() throws ParseException {
		jj_consume_token(MONITOR);
		// The identifier is optional. Without one, or with a name that findStatus cannot resolve,
		// myInterfaceStatus stays null and every interface is monitored.
		switch (jj_nt.kind) {
		case INTERFACE_IDENTIFIER:
			inter();
			break;
		default:
			;
		}
		if (myInterfaceStatus != null) {
			myInConfig.monitorInterface(myInterfaceStatus);
		} else {
			myInConfig.monitorAll();
		}
	}

	/**
	 * Lists the named interface, or all interfaces if none is given
	 * 
	 */
	final public void list() throws ParseException {
		jj_consume_token(LIST);
		switch (jj_nt.kind) {
		case INTERFACE_IDENTIFIER:
			inter();
			break;
		default:
			;
		}
		// list passes false where listall passes true; an unknown name falls back to all
		// interfaces, as in monitor.
		if (myInterfaceStatus != null) {
			myInConfig.displayInterface(myInterfaceStatus, false);
		} else {
			myInConfig.displayAll(false);
		}
	}

	/**
	 * Lists the named interface, or all interfaces if none is given, in full detail
	 * 
	 */
	final public void listall() throws ParseException {
		jj_consume_token(LISTALL);
		switch (jj_nt.kind) {
		case INTERFACE_IDENTIFIER:
			inter();
			break;
		default:
			;
		}

		if (myInterfaceStatus != null) {
			myInConfig.displayInterface(myInterfaceStatus, true);
		} else {
			myInConfig.displayAll(true);
		}
	}

	/**
	 * Sets up the interface options
	 * 
	 */
	final public void interface_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(INTERFACE_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(NUMBER);
		// Both key and value are stored as token text; the value must be a NUMBER token here, but
		// no range is checked.
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Sets up the boolean interface options
	 * 
	 */
	final public void interface_boolean_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(INTERFACE_BOOLEAN_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(BOOLEAN);
		// The value must be a BOOLEAN token and is stored as its text.
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Sets up the http options
	 * 
	 */
	final public void http_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(HTTP_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(STRING);
		// Unlike the SSL password options, which require a PHRASE token, this value must be a
		// STRING token.
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Sets up the ssl options
	 * 
	 */
	final public void ssl_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(SSL_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(STRING);
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Sets up the boolean ssl options
	 * 
	 */
	final public void ssl_boolean_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(SSL_BOOLEAN_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(BOOLEAN);
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Sets up the ssl phrase options
	 * 
	 */
	final public void ssl_phrase_options() throws ParseException {
		Token t0;
		Token t1;
		t0 = jj_consume_token(SSL_PHRASE_OPTIONS);
		jj_consume_token(55); // "="
		t1 = jj_consume_token(PHRASE);
		// PHRASE is the only value kind used for the three SSL password options; other readers
		// take NUMBER, BOOLEAN or STRING.
		myFields.put(t0.toString(), t1.toString());
	}

	/**
	 * Supplies tokens on demand, both to extend the chain at its end and to prime it after
	 * construction or ReInit.
	 */
	public nInterfaceConfigParserTokenManager token_source;
	JavaCharStream jj_input_stream;
	/**
	 * Once a constructor or ReInit has run, token.next is always jj_nt, which lets
	 * generateParseException find the offending token from token alone.
	 */
	public Token token, jj_nt;

	public nInterfaceConfigParser(InputStream stream) {
		this(stream, null);
	}

	public nInterfaceConfigParser(InputStream stream, String encoding) {
		try {
			// The one-argument constructor passes a null encoding; an unsupported name is rethrown
			// unchecked, so constructors declare no checked exception.
			jj_input_stream = new JavaCharStream(stream, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		token_source = new nInterfaceConfigParserTokenManager(jj_input_stream);
		token = new Token();
		// Priming the lookahead here is what lets one_line switch on jj_nt.kind without reading
		// first.
		token.next = jj_nt = token_source.getNextToken();
	}

	public void ReInit(InputStream stream) {
		ReInit(stream, null);
	}

	public void ReInit(InputStream stream, String encoding) {
		try {
			jj_input_stream.ReInit(stream, encoding, 1, 1);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		token_source.ReInit(jj_input_stream);
		token = new Token();
		token.next = jj_nt = token_source.getNextToken();
	}

	public nInterfaceConfigParser(Reader stream) {
		jj_input_stream = new JavaCharStream(stream, 1, 1);
		token_source = new nInterfaceConfigParserTokenManager(jj_input_stream);
		token = new Token();
		token.next = jj_nt = token_source.getNextToken();
	}

	public void ReInit(Reader stream) {
		jj_input_stream.ReInit(stream, 1, 1);
		token_source.ReInit(jj_input_stream);
		token = new Token();
		token.next = jj_nt = token_source.getNextToken();
	}

	public nInterfaceConfigParser(nInterfaceConfigParserTokenManager tm) {
		token_source = tm;
		token = new Token();
		token.next = jj_nt = token_source.getNextToken();
	}

	public void ReInit(nInterfaceConfigParserTokenManager tm) {
		token_source = tm;
		token = new Token();
		token.next = jj_nt = token_source.getNextToken();
	}

	private Token jj_consume_token(int kind) throws ParseException {
		Token oldToken = token;
		// Advances first, reusing a token already read by getToken when one exists, and checks the
		// kind afterwards.
		if ((token = jj_nt).next != null)
			jj_nt = jj_nt.next;
		else
			jj_nt = jj_nt.next = token_source.getNextToken();
		if (token.kind == kind) {
			return token;
		}
		// On a mismatch both pointers are restored, leaving the unmatched token as the lookahead
		// that generateParseException reports.
		jj_nt = token;
		token = oldToken;
		throw generateParseException();
	}

	public final Token getNextToken() {
		// Advances without any kind check, following the same lazy extension of the chain as
		// jj_consume_token.
		if ((token = jj_nt).next != null)
			jj_nt = jj_nt.next;
		else
			jj_nt = jj_nt.next = token_source.getNextToken();
		return token;
	}

	public final Token getToken(int index) {
		Token t = token;
		// Index 0 gives the last consumed token and 1 the lookahead; reaching further reads new
		// tokens and links them into the chain, so later consumes reuse them instead of reading
		// again.
		for (int i = 0; i < index; i++) {
			if (t.next != null)
				t = t.next;
			else
				t = t.next = token_source.getNextToken();
		}
		return t;
	}

	public ParseException generateParseException() {
		// Because token.next equals jj_nt, this is the token that failed to match, and its begin
		// line and column locate the error.
		Token errortok = token.next;
		int line = errortok.beginLine, column = errortok.beginColumn;
		// Kind 0 prints the "<EOF>" entry of tokenImage rather than the token's own image.
		String mess = (errortok.kind == 0) ? tokenImage[0] : errortok.image;
		return new ParseException("Parse error at line " + line + ", column " + column + ".  Encountered: " + mess);
	}

	/**
	 * Both tracing methods have empty bodies, so calling them has no effect.
	 */
	public final void enable_tracing() {
	}

	public final void disable_tracing() {
	}

}
