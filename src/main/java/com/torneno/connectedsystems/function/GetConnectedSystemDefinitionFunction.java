/*
 * Script function that reads a connected system definition by uuid and returns it as a Value. It
 * takes the uuid and an optional version number. ConnectedSystemObjectType.read loads that
 * version, and the result is converted through its TypedValue form.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.ConnectedSystemObjectType;
import com.torneno.core.API;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.exceptions.TalsatraObjectActionException;
import com.torneno.suiteapi.content.ContentConstants;

public class GetConnectedSystemDefinitionFunction extends Function {
	private static final long serialVersionUID = 1L;

	public static final String FN_NAME = "getconnectedsystemdefinition_talsatra_internal";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	private transient ConnectedSystemObjectType connectedSystemObjectType;

	public GetConnectedSystemDefinitionFunction(
			ConnectedSystemObjectType connectedSystemObjectType) {
		this.connectedSystemObjectType = connectedSystemObjectType;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext scriptContext) throws ScriptException {
		super.check(value, 1, 2);
		// Accepts one or two arguments; the first is coerced to a String uuid with
		// Type.STRING.castStorage, and a second is read with intValue.
		String uuid = (String) Type.STRING.castStorage(value[0], scriptContext);

		// If no version is provided, use the current version
		Integer version = value.length == 1 ? ContentConstants.VERSION_CURRENT : value[1].intValue();
		try {
			return API.typedValueToValue(connectedSystemObjectType.read(uuid, version).toTypedValue());
		} catch (TalsatraObjectActionException e) {
			throw new RuntimeException(e);
		}
	}
}
