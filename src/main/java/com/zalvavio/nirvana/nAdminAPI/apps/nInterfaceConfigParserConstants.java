/*
 * Numbers the token kinds that the parser switches on and passes to jj_consume_token, alongside a
 * printable name for each kind.
 */
package com.zalvavio.nirvana.nAdminAPI.apps;

public interface nInterfaceConfigParserConstants {

	int EOF = 0;
	int EOL = 5;
	int NSP = 6;
	int NHP = 7;
	int NSPS = 8;
	int NHPS = 9;
	int INTERFACE_OPTIONS = 10;
	int BACKLOG = 11;
	int POOLSIZE = 12;
	int AUTHTIMEOUT = 13;
	int BOOLEAN = 14;
	int TRUE = 15;
	int FALSE = 16;
	int YES = 17;
	int NO = 18;
	int INTERFACE_BOOLEAN_OPTIONS = 19;
	int AUTOSTART = 20;
	int ADVERTISE = 21;
	int HTTP_OPTIONS = 22;
	int PLUGINNAME = 23;
	int SSL_OPTIONS = 24;
	int KEYSTORE = 25;
	int TRUSTSTORE = 26;
	int CERTIFICATENAME = 27;
	int CIPHERLIST = 28;
	int SSL_BOOLEAN_OPTIONS = 29;
	int SSL_PHRASE_OPTIONS = 30;
	int KEYSTOREPASSWORD = 31;
	int TRUSTSTOREPASSWORD = 32;
	int PRIVATEKEYPASSWORD = 33;
	int INTERFACE_IDENTIFIER = 34;
	int ADD = 35;
	int MOD = 36;
	int MONITOR = 37;
	int DEL = 38;
	int LIST = 39;
	int LISTALL = 40;
	int STOP = 41;
	int START = 42;
	int EXIT = 43;
	int HELP = 44;
	int NUMBER = 45;
	int DIGIT = 46;
	int LETTER = 47;
	int STRING = 48;
	int PATH_DELIMITER = 49;
	int HOSTURL_DELIMITER = 50;
	int DRIVE_NAME = 51;
	int PHRASE = 52;
	int STR_QUOTE = 53;

	int DEFAULT = 0;

	/**
	 * Indexed by token kind, so entry 29 belongs to SSL_BOOLEAN_OPTIONS. Entry 0 is printed when
	 * the error token is end of input, and entries 54 and 55, the ":" and "=" that the parser
	 * requests by number, have no named constant above.
	 */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\t\"", "\"\\r\"", "\"\\f\"", "\"\\n\"", "\"NSP\"", "\"NHP\"",
			"\"NSPS\"", "\"NHPS\"", "<INTERFACE_OPTIONS>", "\"BACKLOG\"", "\"POOLSIZE\"", "\"AUTHTIMEOUT\"",
			"<BOOLEAN>", "\"TRUE\"", "\"FALSE\"", "\"YES\"", "\"NO\"", "<INTERFACE_BOOLEAN_OPTIONS>", "\"AUTOSTART\"",
			"\"ADVERTISE\"", "<HTTP_OPTIONS>", "\"PLUGINNAME\"", "<SSL_OPTIONS>", "\"KEYSTORE\"", "\"TRUSTSTORE\"",
			"\"CERTIFICATENAME\"", "\"CIPHERLIST\"", "\"CLIENTCERTREQUIRED\"", "<SSL_PHRASE_OPTIONS>",
			"\"KEYSTOREPASSWORD\"", "\"TRUSTSTOREPASSWORD\"", "\"PRIVATEKEYPASSWORD\"", "<INTERFACE_IDENTIFIER>",
			"\"ADD\"", "\"MOD\"", "\"MONITOR\"", "\"DEL\"", "\"LIST\"", "\"LISTALL\"", "\"STOP\"", "\"START\"",
			"\"EXIT\"", "\"HELP\"", "<NUMBER>", "<DIGIT>", "<LETTER>", "<STRING>", "<PATH_DELIMITER>", "\"://\"",
			"<DRIVE_NAME>", "<PHRASE>", "\"\\'\"", "\":\"", "\"=\"" };

}
