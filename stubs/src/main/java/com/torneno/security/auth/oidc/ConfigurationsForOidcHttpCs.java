// Stand-in for the platform: the OpenID Connect provider settings HTTP connected systems refresh against.
package com.torneno.security.auth.oidc;

public record ConfigurationsForOidcHttpCs(String clientId, String clientSecret, String scopes, String tokenRequestUrl) {
}
