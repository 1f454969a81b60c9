package com.zalvavio.foundation.system.memory;

import java.io.IOException;

/**
 * Something whose memory can be released while idle (swapped out) and brought back on use
 * (swapped in).
 */
public interface Swapable
{
	/**
	 * Bring the memory back in if it was swapped out
	 * @return true if it was swapped in by this call
	 * @throws IOException if the memory cannot be mapped again
	 */
	public boolean swapIn() throws IOException;

	/**
	 * Release the memory; the next swapIn brings it back
	 * @return true if it was swapped out by this call
	 * @throws IOException if the memory cannot be released
	 */
	public boolean swapOut() throws IOException;

	/**
	 * @return true while the memory is swapped in
	 */
	public boolean isSwappedIn();
}
