package com.torneno.connectedsystems.http.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Backend function for ReceiveBase64Document SAIL that produces validations.
 * It takes in the entries of a ReceiveBase64Document: a list of dictionaries, each with a documentName and location.
 * This function checks for duplicate response document locations and returns validation messages for each duplicate entry
 * encountered.
 *
 * This function returns a dictionary with keys "hasValidation" which is a boolean indicating whether there
 * are validations present, and "validations", which is a list of strings containing the validation message for each entry.
 */
public class ReceiveBase64DocumentValidationsFunction extends Function {
    private static final long serialVersionUID = 1L;
    static final String FN_NAME = "receiveBase64_documentValidations";
    public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final String DUPLICATE_LOCATION_KEY = "responseSection.duplicateResponseBodyLocationValidation";

    public static final String HAS_VALIDATION = "hasValidation";
    public static final String VALIDATIONS = "validations";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        check(value, 1, 1);

        // The duplicate message is looked up once per call, in the caller's locale.
        ResourceBundle bundle = BundleUtils.getBundle("text.java.com.torneno.core.designer.integration", context.getLocale());
        String duplicateLocationText = BundleUtils.getText(bundle, DUPLICATE_LOCATION_KEY);

        // If the list is null, return dictionary with hasValidation = false and a null list of validations.
        if (value[0].getValue() == null) {
            return FluentDictionary.create()
                    .put(HAS_VALIDATION, Value.FALSE)
                    .put(VALIDATIONS, Type.LIST_OF_STRING.nullValue())
                    .toValue();
        }

        // Only reached for a non-null list. An empty list yields hasValidation false and an empty
        // validations list.
        Dictionary[] documentRows = (Dictionary[]) Type.LIST_OF_DICTIONARY.castStorage(value[0], context);

        Map<String, List<Integer>> locationToIndex = new HashMap<>();
        for (int i = 0; i < documentRows.length; i++) {
            Dictionary documentNameAndLocation = documentRows[i];
            // A missing location is a null key, which HashMap allows. Rows without a location are
            // therefore grouped together and flagged as duplicates of each other.
            String location = (String) documentNameAndLocation.getAtKey("location");

            // Collects row indices per location, e.g. locations [A, B, A] give {A: [0, 2], B:
            // [1]}.
            locationToIndex.computeIfAbsent(location, newLocation -> new ArrayList<>()).add(i);
        }

        boolean hasDuplicateValidation = false;
        // Every row belongs to exactly one group, so every slot is filled and the list lines up
        // one-to-one with the input rows.
        String[] validations = new String[documentRows.length];
        for (Map.Entry<String, List<Integer>> entry : locationToIndex.entrySet()) {
            List<Integer> indices = entry.getValue();
            if (indices.size() > 1) { // If there are more than one location with a given value, we have duplicates
                hasDuplicateValidation = true;
                for (int index : indices) {
                    validations[index] = duplicateLocationText;
                }
            } else {
                // Unique rows get "" rather than null, e.g. [A, B, A] gives [duplicate text, "",
                // duplicate text].
                validations[indices.get(0)] = "";
            }
        }

        return FluentDictionary.create()
                .put(HAS_VALIDATION, hasDuplicateValidation ? Value.TRUE: Value.FALSE)
                .put(VALIDATIONS, Type.LIST_OF_STRING.valueOf(validations))
                .toValue();
    }
}
