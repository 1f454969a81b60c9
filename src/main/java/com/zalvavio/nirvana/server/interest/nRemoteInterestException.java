package com.zalvavio.nirvana.server.interest;

/**
 * Used to report error occurred during interest updaters and published
 */
public class nRemoteInterestException extends Exception
{

}
