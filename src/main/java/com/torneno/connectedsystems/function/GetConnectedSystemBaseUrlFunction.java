/*
 * Script function that returns the base URL of a connected system given its uuid. eval requires
 * exactly one argument and passes it to getConnectedSystemBaseUrl. That method loads the current
 * version as admin and reads the URL from it with SharedParameterUtil. The URL, or null, is
 * wrapped as a string Value.
 */
package com.torneno.connectedsystems.function;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.utils.SharedParameterUtil;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetConnectedSystemBaseUrlFunction extends PublicFunction {
	
	private static final long serialVersionUID = 1L;
	private static final int CS_UUID_INDEX = 0;
	private static final Logger LOG = LoggerFactory.getLogger(GetConnectedSystemBaseUrlFunction.class);
	private static final String FN_NAME = "connectedsystems_getConnectedSystemBaseUrl_talsatra_internal";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

	private transient ConnectedSystemService connectedSystemService;

	public GetConnectedSystemBaseUrlFunction(
			ConnectedSystemService connectedSystemService) {
		this.connectedSystemService = connectedSystemService;
	}
	
	@Override
	public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) {
		check(value, 1, 1);
		String connectedSystemUuid = (String) value[CS_UUID_INDEX].getValue();
		return Type.STRING.valueOf(getConnectedSystemBaseUrl(connectedSystemUuid));
	}

	private String getConnectedSystemBaseUrl(String connectedSystemUuid) {
		// Blank uuids (null, empty or whitespace only) return null without any lookup.
		if (StringUtils.isBlank(connectedSystemUuid)) {
			return null;
		}

		// Runs as admin, so the lookup does not depend on the caller's rights on the connected
		// system.
		return (String) SpringSecurityContextHelper.runAsAdmin(() -> {
			try {
				ConnectedSystem connectedSystem = connectedSystemService.getVersion(connectedSystemUuid, ContentConstants.VERSION_CURRENT);
				return SharedParameterUtil.getBaseUrl(connectedSystem);
			} catch (Exception e) {
				// A failure caused by InvalidContentException yields null without logging. Any
				// other failure is logged and also yields null, so this method itself never
				// propagates a lookup exception.
				if (e.getCause() instanceof InvalidContentException) {
					return null;
				}
				
				LOG.error(e.getMessage(), e);
				return null;
			}
		});
	}
}
