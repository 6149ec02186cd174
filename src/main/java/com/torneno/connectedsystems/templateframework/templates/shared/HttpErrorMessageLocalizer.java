/*
 * Produces localized validation messages for HTTP connected systems from one TemplateLocalizer.
 * Shared messages live under the validation prefix joined to a fixed key, and most take the system
 * name as their only argument. The required-field message takes a property label instead, and the
 * unrecognized-error message adds the exception message. Subclasses reach keys under
 * validation.root through getRootValidation with their own arguments.
 */
package com.torneno.connectedsystems.templateframework.templates.shared;

/**
 * Provides localized error messages for HTTP connected system failures.
 */
public class HttpErrorMessageLocalizer {

    /**
     * Public key pieces, each joined to the validation prefix before lookup.
     */
    public static final String IO_EXCEPTION_VALIDATION_KEY = "ioException";
    public static final String UNKNOWN_HOST_EXCEPTION_VALIDATION_KEY = "unknownHostException";
    public static final String INTERNAL_SERVER_ERROR_VALIDATION_KEY = "internalServerError";
    public static final String SERVER_TEMPORARILY_DOWN_VALIDATION_KEY = "serverTemporarilyDown";
    public static final String UNRECOGNIZED_ERROR_VALIDATION_KEY = "unrecognizedError";
    public static final String PROXY_AUTHENTICATION_VALIDATION_KEY = "proxyAuthException";

    private static final String ROOT_VALIDATION_PREFIX = "validation.root";
    private static final String SHARED_VALIDATION_PREFIX = "validation";
    private static final String REQUIRED_VALIDATION_KEY = "required";

    protected final TemplateLocalizer templateLocalizer;
    private final String systemName;

    public HttpErrorMessageLocalizer(TemplateLocalizer templateLocalizer, String systemName) {
        this.templateLocalizer = templateLocalizer;
        this.systemName = systemName;
    }

    /**
     * Formats the shared required message with the localized label of the given property key, not
     * the raw key.
     */
    public String getRequiredMessage(String key) {
        String resourceName = getSharedValidationResourceName(REQUIRED_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, templateLocalizer.getPropertyLabel(key));
    }


    public String getIoExceptionValidationMessage() {
        String resourceName = getSharedValidationResourceName(IO_EXCEPTION_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName);
    }

    public String getProxyAuthenticationValidationMessage() {
        String resourceName = getSharedValidationResourceName(PROXY_AUTHENTICATION_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName);
    }

    public String getUnknownHostValidationMessage() {
        String resourceName = getSharedValidationResourceName(UNKNOWN_HOST_EXCEPTION_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName);
    }


    public String getInternalServerErrorValidationMessage() {
        String resourceName = getSharedValidationResourceName(INTERNAL_SERVER_ERROR_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName);
    }

    public String getServerTemporarilyDownValidationMessage() {
        String resourceName = getSharedValidationResourceName(SERVER_TEMPORARILY_DOWN_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName);
    }

    /**
     * The second argument is the exception's getMessage text, after the system name.
     */
    public String getUnrecognizedErrorException(HttpException e) {
        String resourceName = getSharedValidationResourceName(UNRECOGNIZED_ERROR_VALIDATION_KEY);
        return templateLocalizer.getText(resourceName, systemName, e.getMessage());
    }

    /**
     * Subclass hook: the key is joined to validation.root, and the parameters are passed through
     * unchanged.
     */
    protected String getRootValidation(String key, Object... parameters) {
        String resourceName = getRootValidationResourceName(key);
        return templateLocalizer.getText(resourceName, parameters);
    }

    /**
     * Both name builders leave the joining to TemplateLocalizer.combineResourceKeyPieces, so the
     * separator is whatever it applies.
     */
    private String getSharedValidationResourceName(String key) {
        return TemplateLocalizer.combineResourceKeyPieces(SHARED_VALIDATION_PREFIX, key);
    }


    private String getRootValidationResourceName(String key) {
        return TemplateLocalizer.combineResourceKeyPieces(ROOT_VALIDATION_PREFIX, key);
    }
}
