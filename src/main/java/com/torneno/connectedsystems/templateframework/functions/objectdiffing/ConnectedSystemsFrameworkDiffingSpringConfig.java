/*
 * Spring configuration that builds the object-diffing beans and publishes three script functions
 * through one FunctionSupplier. Beans it takes as parameters but does not define, such as Convert,
 * ValueMapperFactory, CstfTypeService and TypeRegistry, must come from the imported configurations
 * or elsewhere in the context. The mapping chain runs from SystemTypeConfigurationMapper into
 * LocalTypeStateMapper, then into ConfigurationDescriptorConfigurationMapper, which
 * ConnectedSystemSpecificConfigurationMapper wraps; one DiffConfigurationDescriptorServant is
 * shared across several of these beans.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.connectedsystems.templateframework.transformations.ConnectedSystemTransformationSpringConfig;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.types.ConnectedSystemTypeSpringConfig;
import com.torneno.connectedsystems.templateframework.types.CstfTypeService;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ConnectedSystemTransformationSpringConfig.class, ConnectedSystemTypeSpringConfig.class})
public class ConnectedSystemsFrameworkDiffingSpringConfig {


    // Combines state mapping, type lookup and value filtering; this same singleton is injected
    // into both CreateDiffingConfigMap and the connected-system mapper.
    @Bean
    public ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper(Convert convert, LocalTypeStateMapper localTypeStateMapper,
                                                                                                 DiffConfigurationDescriptorServant diffConfigurationDescriptorServant,
                                                                                                 ValueMapperFactory valueMapperFactory) {
        return new ConfigurationDescriptorConfigurationMapper(convert, localTypeStateMapper, diffConfigurationDescriptorServant, valueMapperFactory);
    }

    // Built from the system-type mapper and the shared servant, both resolved by Spring from the
    // beans defined below.
    @Bean
    public LocalTypeStateMapper localTypeStateMapper(SystemTypeConfigurationMapper systemTypeConfigurationMapper,
                                      DiffConfigurationDescriptorServant diffConfigurationDescriptorServant) {
        return new LocalTypeStateMapper(systemTypeConfigurationMapper, diffConfigurationDescriptorServant);
    }

    @Bean
    public SystemTypeConfigurationMapper systemTypeConfigurationMapper(CstfTypeService cstfTypeService) {
        return new SystemTypeConfigurationMapper(cstfTypeService);
    }

    // One singleton servant, backed by Convert, is shared by the local-type mapper, the
    // configuration descriptor mapper and the local-type dictionary function.
    @Bean
    public DiffConfigurationDescriptorServant diffConfigurationDescriptorServant(Convert convert) {
        return new DiffConfigurationDescriptorServant(convert);
    }

    // Feeds TransformStateForDiffingFunction, which is registered in the function supplier below.
    @Bean
    public ObjectDiffConfigurationTransformer objectDiffConfigurationTransformer(TypeRegistry typeRegistry, ValueMapperFactory valueMapperFactory) {
        return new ObjectDiffConfigurationTransformer(typeRegistry, valueMapperFactory);
    }

    // The bean name comes from the method name, connectedSystemSpecificConfigurationTransformer,
    // not from the class name, so any lookup by name must use it.
    @Bean
    public ConnectedSystemSpecificConfigurationMapper connectedSystemSpecificConfigurationTransformer(ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper) {
        return new ConnectedSystemSpecificConfigurationMapper(configurationDescriptorConfigurationMapper);
    }

    // The function objects are created here with plain new rather than as beans, each holding only
    // the injected collaborators passed to its constructor.
    @Bean
    public FunctionSupplier connectedSystemsTemplateDiffFunctions(ObjectDiffConfigurationTransformer objectDiffConfigurationTransformer,
                                                                  ConfigurationDescriptorConfigurationMapper configurationDescriptorConfigurationMapper,
                                                                  DiffConfigurationDescriptorServant diffConfigurationDescriptorServant,
                                                                  CstfTypeService cstfTypeService,
                                                                  ConnectedSystemSpecificConfigurationMapper connectedSystemSpecificConfigurationMapper) {
        // Guava's builder throws IllegalArgumentException on duplicate keys when build is called,
        // so the three FN_ID values must be distinct.
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function> builder()
            .put(
                TransformStateForDiffingFunction.FN_ID,
                new TransformStateForDiffingFunction(objectDiffConfigurationTransformer))
            .put(
                CreateDiffingConfigMap.FN_ID,
                new CreateDiffingConfigMap(configurationDescriptorConfigurationMapper, connectedSystemSpecificConfigurationMapper))
            .put(
                CreateLocalTypeDictionaryForDiffAnalysis.FN_ID,
                new CreateLocalTypeDictionaryForDiffAnalysis(diffConfigurationDescriptorServant, cstfTypeService))
            .build();
        return new FunctionSupplier(functions);
    }
}
