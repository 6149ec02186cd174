// Stand-in for the platform: the configuration of the server's expression environment. The
// stand-in expression engine needs no beans (functions register themselves through
// FunctionSupplier), so it declares none.
package com.torneno.expr.server.environment;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ServerEvaluationEnvironmentSpringConfig {
}
