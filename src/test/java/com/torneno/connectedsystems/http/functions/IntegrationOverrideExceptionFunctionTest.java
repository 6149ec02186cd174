package com.torneno.connectedsystems.http.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class IntegrationOverrideExceptionFunctionTest {
  @Test
  void theTraceShownKeepsItsOrderWithoutTheInternalFunctions() {
    TalsatraRuntimeException error = new TalsatraRuntimeException(ErrorCode.GENERIC_ERROR, "rule!alpha x", "fn!error", "rule!beta y");
    assertEquals("rule!alpha x rule!beta y", new IntegrationOverrideExceptionFunction().parseExceptionDetail(error, Locale.US));
  }
}
