/* Stand-in for Equinox secure storage (org.eclipse.equinox.security.storage, which fails outside OSGi):
 * the exception of its value accessors. The stand-in keeps values unencrypted, so it raises none itself. */
package org.eclipse.equinox.security.storage;

/**
 * Failure to store or read a secure preference value.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception.
	 *
	 * @param errorCode The error code of the failure.
	 * @param message The description of the failure.
	 */
	public StorageException(int errorCode, String message) {
		// This stub drops errorCode, unlike Equinox, which keeps it for getErrorCode().
		super(message);
	}
}
