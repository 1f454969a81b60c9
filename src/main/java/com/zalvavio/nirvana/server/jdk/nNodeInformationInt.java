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
	/**
	 * @return the CPU time used by this process in nanoseconds, or -1 when unknown
	 */
	public long getProcessCpuTime();
}
