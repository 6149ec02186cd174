/*
 * Wraps the call to an integration so that failures reaching the user carry a trace with internal
 * platform functions and rules removed. It takes exactly one child. When exception details are
 * parsed, an invalid-variable exception is first turned into an expression runtime exception. If
 * any error-code argument mentions a name from the internal set, the arguments that do are dropped
 * and the rest are joined into the trace; otherwise the exception is rethrown. An
 * IntegrationErrorFieldException, whether caught directly or found as the cause, is passed on as
 * is, so the field message from IntegrationErrorFieldOverrideExceptionFunction survives.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.exception.IntegrationErrorFieldException;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.OverrideExceptionFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.Sets;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

/**
 * overrideException that handles exceptions thrown from the call to an
 * integration.
 */
public class IntegrationOverrideExceptionFunction extends OverrideExceptionFunction {

   public final static String FN_NAME = "integration_override_exception_talsatra_internal";
   public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

   private static final String IGD_HTTP_HEADER = "integrationdesigner_httpheader";
   private static final String IGD_HTTP_QUERY_PARAMETER = "integrationdesigner_httpqueryparameter";
   private static final String IGD_HTTP_READ_V3 = "integrationdesigner_httpread_v3";
   private static final String IGD_HTTP_WRITE_V3 = "integrationdesigner_httpwrite_v3";
   private static final String INTEGRATION_READ = "integration_httpread_talsatra_internal";
   private static final String INTEGRATION_WRITE = "integration_httpwrite_talsatra_internal";
   private static final String IGD_EVALUATION_FUNCTION = "evaluateoutboundintegrationexpression_talsatra_internal";
   private static final String IGD_ERROR_HANDLING_OVERRIDE = "integrationdesigner_errorhandlingoverride";
   private static final String ERROR_FUNCTION = "fn!error";
   private static final String CSTF_SERVICE_INVOKER = "connectedsystems_serviceinvoker_v2";
   private static final String GET_RUNTIME_URL_FUNCTION = "getoutboundintegrationruntimeurl_talsatra_internal";
   /**
    * Also matched as a substring, so any argument containing this type name is treated as
    * internal.
    */
   private static final String INTEGRATION_AUTH_BASIC = "type!{http://www.talsatra.com/ae/types/2009}OutboundIntegrationAuthBasic";

   /**
    * Names searched for case-insensitively as substrings inside each error-code argument; an
    * argument containing any one of them counts as internal.
    */
   private static final Set<String> INTERNAL_FUNCTIONS_AND_RULES = Sets.newHashSet(
         IGD_HTTP_HEADER,
         IGD_HTTP_QUERY_PARAMETER,
         IGD_HTTP_READ_V3,
         IGD_HTTP_WRITE_V3,
         INTEGRATION_READ,
         INTEGRATION_WRITE,
         IGD_EVALUATION_FUNCTION,
         IGD_ERROR_HANDLING_OVERRIDE,
         ERROR_FUNCTION,
         CSTF_SERVICE_INVOKER,
         GET_RUNTIME_URL_FUNCTION,
         INTEGRATION_AUTH_BASIC);

   public static SpecialFactory getSpecialFactory() {
      return new SpecialFactory() {
         @Override
         public SpecialFunction newInstance() {
            return new IntegrationOverrideExceptionFunction();
         }

         @Override
         public SpecialFunction newInstance(TokenText source, Id id, Args args) {
            return new IntegrationOverrideExceptionFunction(source, id, args);
         }
      };
   }

   public IntegrationOverrideExceptionFunction() {
      this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
   }

   public IntegrationOverrideExceptionFunction(TokenText source, Id id, Args args) {
      this(null, null, source, id, args);
   }

   private IntegrationOverrideExceptionFunction(EvalPath lexicalEvalPath, TalsatraScriptContext lexicalContext,
         TokenText source, Id id, Args args) {
      super(lexicalEvalPath, lexicalContext, source, id, args);
   }

   protected IntegrationOverrideExceptionFunction(IntegrationOverrideExceptionFunction copy,
         Type castType) {
      super(copy, castType);
   }

   private IntegrationOverrideExceptionFunction(IntegrationOverrideExceptionFunction copy, Tree[] body) {
      super(copy, body);
   }

   @Override
   public IntegrationOverrideExceptionFunction withChildren(Tree[] body) {
      return new IntegrationOverrideExceptionFunction(this, body);
   }

   @Override
   public IntegrationOverrideExceptionFunction withCastType(Type castType) {
      if (sameCastType(castType)) {
         return this;
      } else {
         return new IntegrationOverrideExceptionFunction(this, castType);
      }
   }

   @Override
   protected void validateNumParameters(Tree[] body) {
      // Exactly one child is accepted.
      ParameterCountException.check(body, 1, 1);
   }

   @Override
   @SneakyThrows
   protected String parseExceptionDetail(TalsatraRuntimeException e, Locale locale) {
      Throwable exception = e;
      // Invalid-variable errors are re-expressed as EE_INVALID_VARIABLE, with the variable's name
      // as the argument, so their arguments can be filtered like any other.
      if (exception instanceof InvalidVariableScriptException) {
         exception = new ExpressionRuntimeException(ErrorCode.EE_INVALID_VARIABLE,
               ((InvalidVariableScriptException) exception).getInvalidVariable());

      }
      // The arguments are rendered as strings for the caller's locale.
      String[] errorCodeArguments = ((TalsatraRuntimeException) exception).getErrorCodeArgumentsAsStringArray(locale);

      // A trace is returned only when all three conditions hold. An
      // IntegrationErrorFieldException, an exception with no arguments, or one whose arguments
      // name nothing internal is thrown on instead.
      if (!(exception instanceof IntegrationErrorFieldException) && errorCodeArguments.length != 0
            && containsInternalFunctionOrRule(errorCodeArguments)) {
         // Strip the internal functions and rules from the trace shown to the user
         errorCodeArguments = Arrays.stream(errorCodeArguments)
               .filter(s -> !containsInternalFunctionOrRule(s))
               .toArray(String[]::new);
         // The rest keep their order, e.g. ["b x", "c y"] gives "b x c y". If every argument was
         // internal, the result is "".
         String errorTrace = String.join(" ", errorCodeArguments);
         return errorTrace;
      }
      throw exception;
   }

   private boolean containsInternalFunctionOrRule(String[] errorCodeArguments) {
      // True as soon as any one argument matches.
      return Arrays.stream(errorCodeArguments).anyMatch(this::containsInternalFunctionOrRule);
   }

   private boolean containsInternalFunctionOrRule(final String key) {
      // Both sides are lowercased with the default locale. E.g. "Error in
      // IntegrationDesigner_HttpHeader" matches "integrationdesigner_httpheader", and "fn!error x"
      // matches "fn!error".
      final String normalized = key.toLowerCase();
      return INTERNAL_FUNCTIONS_AND_RULES.stream().anyMatch(k -> normalized.contains(k.toLowerCase()));
   }

   @Override
   protected String parseTalsatraRuntimeCauseDetails(TalsatraRuntimeException e, Locale locale) {
      Throwable cause = e.getCause();
      // Unwraps a field error carried as a cause and rethrows it directly, so the superclass does
      // not reformat the field message.
      if (cause instanceof IntegrationErrorFieldException) {
         throw (IntegrationErrorFieldException) cause;
      }
      return super.parseTalsatraRuntimeCauseDetails(e, locale);
   }

   @Override
   protected IntegrationOverrideExceptionFunction defer0(EvalPath lexicalEvalPath,
         TalsatraScriptContext lexicalContext) {
      // Rebinds to the given lexical path and context while keeping the inherited source, id and
      // args.
      return new IntegrationOverrideExceptionFunction(lexicalEvalPath, lexicalContext, source, id, args);
   }

}
