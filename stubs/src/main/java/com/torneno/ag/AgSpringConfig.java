// Stand-in for the platform: the configuration of users and groups. The user service 003 takes is
// declared with the binding configuration (BindingSpringConfig), so this one declares no beans.
package com.torneno.ag;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AgSpringConfig {
}
