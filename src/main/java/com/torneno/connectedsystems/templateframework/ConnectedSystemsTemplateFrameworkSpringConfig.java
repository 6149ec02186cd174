/*
 * Gathers the framework's Spring setup by importing seven configuration classes, so a context that
 * registers only this class also gets every bean those classes declare; it declares no beans of
 * its own.
 */
package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.execution.ConnectedSystemTemplateFrameworkExecutionSpringConfig;
import com.torneno.connectedsystems.templateframework.functions.objectdiffing.ConnectedSystemsFrameworkDiffingSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    ConnectedSystemTransformationSpringConfig.class,
    ConnectedSystemTemplatesSpringConfig.class,
    ConnectedSystemsTemplateFrameworkFunctionSpringConfig.class,
    ConnectedSystemsTemplateFrameworkRegistrySpringConfig.class,
    ConnectedSystemsFrameworkDiffingSpringConfig.class,
    TestConnectedSystemTemplatesSpringConfig.class,
    ConnectedSystemTemplateFrameworkExecutionSpringConfig.class
})
public class ConnectedSystemsTemplateFrameworkSpringConfig {
}
