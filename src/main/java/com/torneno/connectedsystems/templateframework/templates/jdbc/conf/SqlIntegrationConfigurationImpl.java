/*
 * Exposes two SQL integration limits through the SqlIntegrationConfiguration interface. The
 * superclass is built with the conf.sqlIntegration prefix, and each getter asks the inherited
 * getInt for one key, passing the matching public constant as the default (1000 rows, 600 for the
 * timeout).
 */
package com.torneno.connectedsystems.templateframework.templates.jdbc.conf;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.plugins.jdbcdriver.SqlIntegrationConfiguration;

public class SqlIntegrationConfigurationImpl extends AbstractConfiguration implements SqlIntegrationConfiguration
{
    public static final int DEFAULT_ROWS_MAX = 1000;
    public static final int DEFAULT_TIMEOUT_SEC_MAX = 600;

    private static final String CONF_PREFIX = "conf.sqlIntegration";

    private static final String MAX_ROW_KEY = "limits.maxRowsPerResultSet";
    private static final String MAX_TIMEOUT_KEY = "limits.maxTimeout";

    public SqlIntegrationConfigurationImpl()
    {
        super(CONF_PREFIX, true);
    }

    @Override
    public int getMaxTimeout() {
        return getInt(MAX_TIMEOUT_KEY, DEFAULT_TIMEOUT_SEC_MAX);
    }

    @Override
    public int getMaxRows() {
        return getInt(MAX_ROW_KEY, DEFAULT_ROWS_MAX);
    }
}
