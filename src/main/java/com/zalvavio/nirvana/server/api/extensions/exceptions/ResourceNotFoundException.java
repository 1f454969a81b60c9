/*
 * Checked exception carrying only a message, declared by ResourceManager.lookup.
 */
package com.zalvavio.nirvana.server.api.extensions.exceptions;

public class ResourceNotFoundException extends Exception {

	public ResourceNotFoundException(final String message) {
		super(message);
	}
}
