/*
 * Base for script functions that take one template id and return a list of dictionaries describing
 * the integration templates of the connected system it names. eval checks the argument count,
 * parses the id and asks the subclass to resolve the descriptor. It then maps each integration
 * template descriptor to an id/name/description dictionary, localized to the script context's
 * locale. Subclasses supply only the lookup, using the registry held here.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.IntegrationTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.IntegrationTemplateInfo;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;

import java.util.List;
import java.util.Locale;

public abstract class AbstractIntegrationTemplateRetrieverFunction extends Function {

    private static final int TEMPLATE_ID_INDEX = 0;
    /**
     * Transient, so the registry is not part of the function's serialized form; it is set only in
     * the constructor.
     */
    protected final transient ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;

    /**
     * Keys of each returned dictionary, in the same order that mapDescriptorToDictionary pairs
     * them with values.
     */
    public static final String DICTIONARY_ID_KEY = "id";
    public static final String DICTIONARY_DISPLAY_NAME_KEY = "name";
    public static final String DICTIONARY_DESCRIPTION_KEY = "description";

    protected AbstractIntegrationTemplateRetrieverFunction(
        ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry) {
        this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final TalsatraScriptContext context) throws ScriptException {
        check(value, 1, 1); // Check to make sure exactly 1 argument was passed in
        // The argument is cast to String, so a value holding another Java type raises
        // ClassCastException here.
        String id = (String) value[TEMPLATE_ID_INDEX].getValue();

        // A null or empty id short-circuits to an empty list without parsing it or calling the
        // subclass lookup.
        if (Strings.isNullOrEmpty(id)) {
            return Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[]{});
        }

        ConnectedSystemDescriptor csDescriptor = getConnectedSystemTemplateDescriptor(TemplateId.parse(id));

        List<IntegrationTemplateDescriptor> integrationTemplateDescriptors = csDescriptor.getIntegrationTemplateDescriptors();
        // Output order follows the order of the descriptor's integration template list, one
        // dictionary per descriptor.
        Dictionary[] templateInfos = integrationTemplateDescriptors.stream().map(descriptor -> mapDescriptorToDictionary(descriptor, context))
            .toArray(Dictionary[]::new);
        return Type.LIST_OF_DICTIONARY.valueOf(templateInfos);
    }

    protected abstract ConnectedSystemDescriptor getConnectedSystemTemplateDescriptor(TemplateId templateId);

    private Dictionary mapDescriptorToDictionary(IntegrationTemplateDescriptor descriptor, TalsatraScriptContext context) {
        // Keys and values are parallel arrays: index 0 is the id, index 1 the localized name and
        // index 2 the localized description.
        String[] keys = {DICTIONARY_ID_KEY, DICTIONARY_DISPLAY_NAME_KEY, DICTIONARY_DESCRIPTION_KEY};
        Value<String> templateId = Type.STRING.valueOf(descriptor.getId());
        Locale locale = context.getLocale();
        IntegrationTemplateInfo info = descriptor.getInfo(locale);
        Value<String> templateName = Type.STRING.valueOf(info.getLocalizedName());
        Value<String> templateDescription = Type.STRING.valueOf(info.getLocalizedDescription());
        Value[] values = {templateId, templateName, templateDescription};
        return new Dictionary(keys, values);
    }
}
