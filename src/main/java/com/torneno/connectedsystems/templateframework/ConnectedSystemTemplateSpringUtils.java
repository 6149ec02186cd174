package com.torneno.connectedsystems.templateframework;

import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.registry.LegacyConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.LegacyConnectedSystemTemplateRegistryImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Utilities intended to help in the {@code @Bean} Methods of the ConnectedSystemTemplatesSpringConfig class.
 * This class contains some generic helper methods leveraged by the individual templates.
 */
public final class ConnectedSystemTemplateSpringUtils {
    /**
     * Holder of static helpers for the Spring configuration classes; it is never instantiated.
     */
    private ConnectedSystemTemplateSpringUtils() {

    }

    /**
     * Get an optional of the {@code LegacyConnectedSystemTemplate}. If the feature toggle is enabled, returns an
     * instance of {@code LegacyConnectedSystemTemplate} constructed by the {@code constructor}.
     *
     * @param constructor  Parameterless method that instantiates an instance of
     *                     {@code LegacyConnectedSystemTemplate}, or any of its subtypes.
     * @param isEnabled    Boolean condition of the feature toggle in which should be the top level method decide this
     *                     state.
     * @return If the {@code isEnabled} is true, the contents return the value of {@code constructor}, otherwise an
     * empty object.
     */
    public static Optional<LegacyConnectedSystemTemplate> getOptionalTemplate(Supplier<LegacyConnectedSystemTemplate> constructor, boolean isEnabled) {
        // The supplier runs only when the toggle is on, so a disabled template's constructor never
        // executes. Optional.of throws NullPointerException if the supplier returns null.
        if (isEnabled) {
            return Optional.of(constructor.get());
        }
        return Optional.empty();
    }

    /**
     * Constructs a new instance of {@code LegacyConnectedSystemTemplateRegistry} containing the
     * {@code LegacyConnectedSystemTemplate} provided as parameters.
     *
     * @param templates    Zero or more instances of {@link LegacyConnectedSystemTemplate}
     * @return an instance of {@link LegacyConnectedSystemTemplateRegistry} containing each of the provided templates.
     */
    public static LegacyConnectedSystemTemplateRegistry constructLegacyRegistry(Collection<LegacyConnectedSystemTemplate> templates) {
        LegacyConnectedSystemTemplateRegistry registry = new LegacyConnectedSystemTemplateRegistryImpl();
        for (LegacyConnectedSystemTemplate template : templates) {
            // Templates are keyed by service name read with Locale.US, so the key does not depend
            // on the server's default locale.
            registry.registerConnectedSystemTemplate(template.getInfo(Locale.US).getServiceName(), template);
        }
        return registry;
    }
    /**
     * With no arguments this yields an empty registry. The registry config relies on that when no
     * template beans exist.
     */
    public static LegacyConnectedSystemTemplateRegistry constructLegacyRegistry(LegacyConnectedSystemTemplate... templates) {
        return constructLegacyRegistry(Arrays.asList(templates));
    }
}
