// Stand-in for the platform: the host's tracing library.
package com.torneno.tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the tracer the project's configurations autowire.
 */
@Configuration
public class TracingSpringConfig {
    @Bean
    public SafeTracer safeTracer() {
        return new ThreadLocalSafeTracer();
    }
}
