package com.zalvavio.nirvana.server.jdk;

/**
 * Node details; nJDKHelper loads a per-version implementation or nDefaultNodeInformation.
 */
public interface nNodeInformationInt {
	public int getNumberOfProcessors();
	public String getOperatingSytem();
	public String getOperatingSystemVersion();
	public String getCPUArchitecture();
	public long getMaxConfiguredMemory();
}
