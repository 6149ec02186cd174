/*
 * Fills two hash maps from the supports it is given and answers every lookup from them. Order of
 * registration matters. A later support sharing only one key with an earlier one overwrites that
 * entry. The earlier support then stays reachable through its other key. Type references resolve
 * only when they denote a system type, and other references yield empty without touching the maps.
 */
package com.torneno.connectedsystems.templateframework.types;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.torneno.connectedsystems.contracts.ConnectedSystemsDiffService;
import com.torneno.connectedsystems.templateframework.types.support.TalsatraValueTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.DocumentTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.EncryptedTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.FolderTypeSupport;
import com.torneno.connectedsystems.templateframework.types.support.ParagraphTypeSupport;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Each support is indexed twice, by SDK system type and by core Talsatra type.
 */
public class TypeRegistryImpl implements TypeRegistry {

    /**
     * Written only by registerType, which is called only from the constructors, so the maps do not
     * change after construction.
     */
    private Map<SystemType, TypeSupport> systemTypeTypeSupportMap = new HashMap<>();
    private Map<Type, TypeSupport> coreTypeTypeSupportMap = new HashMap<>();

    public TypeRegistryImpl(List<TypeSupport> typeSupports) {
        typeSupports.forEach(this::registerType);
    }

    /**
     * Builds the five supports itself with a stub diff service whose two methods throw
     * UnsupportedOperationException. Folder and document supports made this way cannot produce
     * diff display data.
     */
    @Deprecated
    public TypeRegistryImpl() {

        ConnectedSystemsDiffService subDiffService = new ConnectedSystemsDiffService() {
            @Override
            public Value createContentDisplayData(Long revision, Locale locale) {
                throw new UnsupportedOperationException("Must use injected type registry for diffs");
            }

            @Override
            public Value getNotVisibleDisplayValue() {
               throw new UnsupportedOperationException("Must use injected type registry for diffs");
            }
        };

        registerType(new FolderTypeSupport(subDiffService));
        registerType(new DocumentTypeSupport(subDiffService));
        registerType(new EncryptedTypeSupport());
        registerType(new TalsatraValueTypeSupport());
        registerType(new ParagraphTypeSupport());
    }

    private void registerType(TypeSupport type) {
        // HashMap.put replaces any earlier support under the same key, which is why registration
        // order decides the winner.
        systemTypeTypeSupportMap.put(type.getSystemType(), type);
        coreTypeTypeSupportMap.put(type.getTalsatraType(), type);
    }

    @Override
    public Optional<TypeSupport> getTypeSupport(SystemType systemType) {
        return Optional.ofNullable(systemTypeTypeSupportMap.get(systemType));
    }

    @Override
    public Optional<TypeSupport> getTypeSupport(TypeReference typeReference) {
        // Lookup goes through the system-type map, so a system-type reference and its SystemType
        // resolve to the same support.
        if (typeReference.isSystemType()) {
            return getTypeSupport(typeReference.toSystemType());
        }
        return Optional.empty();
    }

    @Override
    public Optional<TypeSupport> getTypeSupport(Type coreType) {
        // Matching relies on Type's equals and hashCode, as the key was stored from
        // getTalsatraType.
        return Optional.ofNullable(coreTypeTypeSupportMap.get(coreType));
    }
}
