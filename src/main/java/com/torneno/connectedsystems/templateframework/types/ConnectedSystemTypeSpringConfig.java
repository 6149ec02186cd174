/*
 * Wires the connected-system template types into Spring. Every TypeSupport bean is collected into
 * one TypeRegistry. That registry then backs the CstfTypeService and a FunctionSupplier exposing
 * GetUiFieldForTypeFunction under its FN_ID. The folder and document supports take the optionally
 * injected ConnectedSystemsDiffService.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.connectedsystems.templateframework.types.functions.GetUiFieldForTypeFunction;
import com.torneno.connectedsystems.templateframework.types.support.TalsatraValueTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.DocumentTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.EncryptedTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.FolderTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.ParagraphTypeSupport;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemTypeSpringConfig {

    /**
     * Not required: with no ConnectedSystemsDiffService bean in the context this field stays null,
     * and that null is what the folder and document supports receive.
     */
    @Autowired(required = false)
    ConnectedSystemsDiffService connectedSystemsDiffService;

    /**
     * Spring passes every TypeSupport bean in the context, not only the five below. A later entry
     * sharing a system type or Talsatra type replaces an earlier one in the registry.
     */
    @Bean
    public TypeRegistry connectedSystemPluginTypeRegistry(List<TypeSupport> typeSupports) {
        return new TypeRegistryImpl(typeSupports);
    }

    @Bean
    public TypeSupport folderTypeSupport() {
        return new FolderTypeSupport(connectedSystemsDiffService);
    }

    @Bean
    public TypeSupport encryptedTypeSupport() {
        return new EncryptedTypeSupport();
    }

    @Bean
    public TypeSupport documentTypeSupport() {
        return new DocumentTypeSupport(connectedSystemsDiffService);
    }

    @Bean
    public TypeSupport talsatraValueTypeSupport() {
        return new TalsatraValueTypeSupport();
    }

    @Bean
    public TypeSupport paragraphTypeSupport() {
        return new ParagraphTypeSupport();
    }

    /**
     * Gets the registry bean built from the supports above, so service lookups see exactly the
     * registered supports.
     */
    @Bean
    public CstfTypeService cstfTypeService(TypeRegistry typeRegistry) {
        return new CstfTypeServiceImpl(typeRegistry);
    }

    @Bean
    public FunctionSupplier connectedSystemsTemplateTypeFunctions(
            TypeRegistry typeRegistry
    ) {
        // The supplier holds a single function keyed by its FN_ID. Guava's builder throws on
        // duplicate keys, so a second function with the same id would fail at startup.
        final ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(GetUiFieldForTypeFunction.FN_ID, new GetUiFieldForTypeFunction(typeRegistry))
                .build();
        return new FunctionSupplier(functions);
    }
}
