// Stand-in for the platform: Spring MVC for the web context behind /suite/api/* (JSON message
// converters, request mappings, exception resolvers).
package com.torneno.suite.host;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration
@EnableWebMvc
public class ApiWebSpringConfig {
}
