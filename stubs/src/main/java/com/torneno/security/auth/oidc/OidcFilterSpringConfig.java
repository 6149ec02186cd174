// Stand-in for the platform: the OpenID Connect sign-in filters; the stand-in host signs no one in
// through OpenID Connect, so it declares none.
package com.torneno.security.auth.oidc;

import org.springframework.context.annotation.Configuration;

@Configuration
public class OidcFilterSpringConfig {
}
