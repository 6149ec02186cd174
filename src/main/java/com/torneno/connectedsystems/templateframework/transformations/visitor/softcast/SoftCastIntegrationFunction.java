/*
 * Script function that takes old and new configuration descriptors in UI form. It converts both to
 * Java configuration form, merges the old state into the new descriptor with
 * ConfigurationDescriptorSoftCaster, and converts the result back to UI form. Before any
 * conversion it returns early in three cases: a null new form gives a null dictionary, a new form
 * carrying an error gives its 'value' entry, and a null or erroring old form gives the new form
 * unchanged.
 */
package com.torneno.connectedsystems.templateframework.transformations.visitor.softcast;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.torneno.connectedsystems.templateframework.transformations.Convert;
import com.torneno.core.data.AbstractTalsatraMap;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Takes in two forms CDUI configuration descriptors
 * and soft casts the two together.
 */
public class SoftCastIntegrationFunction extends Function {
    private static final String FN_NAME = "integrations_softCastConfigurationDescriptor";
    public static final Id FN_ID =
            new Id(Domain.SYS,
                    FN_NAME);

    public static final String VALUE = "value";
    public static final String ERROR = "error";

    /**
     * Argument positions in the value array: the old form is read from index 0 and the new form
     * from index 1, matching the keyword order below.
     */
    public int OLD_CONFIG_DESCRIPTOR = 0;
    public int NEW_CONFIG_DESCRIPTOR = 1;

    private static final String[] keywords = {
            "oldConfigurationDescriptor",
            "newConfigurationDescriptor",
    };

    private final transient Convert convert;

    public SoftCastIntegrationFunction(Convert convert) {
        setKeywords(keywords);
        this.convert = convert;
    }

    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext talsatraScriptContext) throws ScriptException {
        check(value, 2, 2);
        Value<AbstractTalsatraMap> oldCDUIForm = value[OLD_CONFIG_DESCRIPTOR];
        Value<AbstractTalsatraMap> newCDUIForm = value[NEW_CONFIG_DESCRIPTOR];
        // The new form is checked first. When it is null there is nothing to merge into, so a null
        // dictionary is returned whatever the old form holds.
        if (newCDUIForm.isNull()) {
            return Type.DICTIONARY.nullValue();
        }
        // An error entry in the new form ends the call with that form's 'value' entry instead of
        // the form itself.
        if (hasErrorKey(newCDUIForm)) {
            return ((AbstractTalsatraMap) newCDUIForm.getValue()).get(VALUE);
        }
        // Without a usable old form there is no state to carry over, so the new form is returned
        // as given.
        if (oldCDUIForm.isNull() || hasErrorKey(oldCDUIForm)) {
            return newCDUIForm;
        }
        ConfigurationDescriptor oldConfigurationDescriptor = convert
                .fromUIForm()
                .toJavaConfigurationForm()
                .convertConfigurationDescriptor(oldCDUIForm);
        ConfigurationDescriptor newConfigurationDescriptor = convert
                .fromUIForm()
                .toJavaConfigurationForm()
                .convertConfigurationDescriptor(newCDUIForm);
        ConfigurationDescriptorSoftCaster configurationDescriptorSoftCaster = new ConfigurationDescriptorSoftCaster();
        ConfigurationDescriptor softCastCD = configurationDescriptorSoftCaster
                .softCast(oldConfigurationDescriptor, newConfigurationDescriptor);
        return convert
                .fromJavaConfigurationForm()
                .toUIForm()
                .convertConfigurationDescriptor(softCastCD);
    }

    private boolean hasErrorKey(Value<AbstractTalsatraMap> newCDUIForm) {
        // Any non-null entry under 'error' counts as an error. Both callers run this only after
        // isNull has returned false for the same form, which the cast of the wrapped value relies
        // on.
        return ((AbstractTalsatraMap) newCDUIForm.getValue()).getAtKey(ERROR) != null;
    }
}
