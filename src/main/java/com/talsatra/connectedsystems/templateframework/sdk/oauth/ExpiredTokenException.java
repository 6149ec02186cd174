package com.talsatra.connectedsystems.templateframework.sdk.oauth;

/**
 * Thrown when a user tries to call a system request but their token has expired.
 */
public class ExpiredTokenException extends RuntimeException {
}
