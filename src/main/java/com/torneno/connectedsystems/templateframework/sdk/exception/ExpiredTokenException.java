/*
 * Declares an unchecked exception with no fields and only the default constructor.
 */
package com.torneno.connectedsystems.templateframework.sdk.exception;

public class ExpiredTokenException extends RuntimeException{
}
