/*
 * Script function that builds a default ConnectedSystemDefinition and returns it as a script
 * Value. eval accepts zero to two arguments, name then integration type, and uses an empty string
 * for any that is missing. getDefaultDefinition fills a builder with those values plus the default
 * HTTP shared parameters.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.ConnectedSystemDefinitionBuilder;
import com.torneno.connectedsystems.http.HttpParameterConstants;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.ConnectedSystemDefinition;

public class ConnectedSystemDefinitionDefaultFunction extends PublicFunction {
	private static final String FN_NAME = "defaultConnectedSystemDefinition_talsatra_internal";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	private final ExtendedDataTypeProvider datatypeProvider;

	public ConnectedSystemDefinitionDefaultFunction(ExtendedDataTypeProvider datatypeProvider) {
		this.datatypeProvider = datatypeProvider;
	}

	public Value eval(EvalPath evalPath, Value value[], final TalsatraScriptContext context) {
		check(value, 0, 2);
		// With one argument only the name is read: ("Crm") yields name "Crm" and type "".
		String nameString = value.length == 0 ? "" : (String) Type.STRING.castStorage(value[0], context);
		String type = value.length < 2 ? "" : (String) Type.STRING.castStorage(value[1], context);

		ConnectedSystemDefinition connectedSystemDefinition = getDefaultDefinition(nameString, type);
		TypedValue connectedSystemDefinitionTv = connectedSystemDefinition.toTypedValue();
		return API.typedValueToValue(connectedSystemDefinitionTv);
	}

	public ConnectedSystemDefinition getDefaultDefinition(String nameString, String type) {
		// The shared parameters are a dictionary built from the default key and value lists in
		// HttpParameterConstants. It is converted to a DICTIONARY typed value before being passed
		// to the builder.
		return ConnectedSystemDefinitionBuilder.builder(datatypeProvider).name(nameString).integrationType(type)
				.sharedParameters(convertDictionaryToTypedValue(new Dictionary(HttpParameterConstants.getDefaultSharedParametersKeys(), HttpParameterConstants.getDefaultSharedParametersValues())))
				.build();
	}

	/**
	 * API.coreToJava turns the core Dictionary into the Java form stored in the TypedValue, which
	 * is tagged with the DICTIONARY type.
	 */
	private TypedValue convertDictionaryToTypedValue(Dictionary dictionary) {
		return new TypedValue(TalsatraTypeLong.DICTIONARY, API.coreToJava(TalsatraTypeLong.DICTIONARY, dictionary));
	}
}
