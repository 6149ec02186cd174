/*
 * Declares locale-specific display data for content by id, and a value to show for content that is
 * not visible.
 */
package com.torneno.connectedsystems.contracts;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.util.Locale;

public interface ConnectedSystemsDiffService {

    Value createContentDisplayData(Long id, Locale locale) throws TalsatraException;

    Value getNotVisibleDisplayValue();
}
