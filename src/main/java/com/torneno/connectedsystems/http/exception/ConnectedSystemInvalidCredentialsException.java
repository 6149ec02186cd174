/*
 * Checked exception that carries only a detail message, passed straight to Exception.
 */
package com.torneno.connectedsystems.http.exception;

public class ConnectedSystemInvalidCredentialsException extends Exception {

	public ConnectedSystemInvalidCredentialsException(String detailedMessage) {
		super(detailedMessage);
	}
}
