/*
 * Turns a failure inside an expression into an IntegrationErrorFieldException that names the field
 * involved. The function takes two or three child trees. When exception details are parsed, the
 * first error-code argument becomes the reason. The remaining arguments are sorted in reverse
 * order into a trace, and a localized field description built from the literal children is
 * appended to it. Instances are immutable: withChildren, withCastType and defer0 each build a new
 * copy, and the factory hands the runtime fresh instances.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.connectedsystems.http.exception.IntegrationErrorFieldException;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.OverrideExceptionFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.suiteapi.common.exceptions.TalsatraRuntimeException;
import com.torneno.util.BundleUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

public class IntegrationErrorFieldOverrideExceptionFunction extends OverrideExceptionFunction {

    public final static String FN_NAME = "errorFieldOverrideException_talsatra_internal";
    /**
     * Pairs the SYS domain with FN_NAME; the no-argument constructor reuses both as its source
     * text and id.
     */
    public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Hands the runtime either a bare instance or one built from parsed source text, id and
     * arguments; both paths leave the lexical path and context null.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new IntegrationErrorFieldOverrideExceptionFunction();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new IntegrationErrorFieldOverrideExceptionFunction(source, id, args);
            }
        };
    }

    public IntegrationErrorFieldOverrideExceptionFunction() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public IntegrationErrorFieldOverrideExceptionFunction(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    private IntegrationErrorFieldOverrideExceptionFunction(
            EvalPath lexicalEvalPath,
            TalsatraScriptContext lexicalContext,
            TokenText source,
            Id id,
            Args args
    ) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    /**
     * Copy constructor used by withCastType to produce an instance that differs only in its cast
     * type.
     */
    protected IntegrationErrorFieldOverrideExceptionFunction(IntegrationErrorFieldOverrideExceptionFunction copy,
            Type castType) {
        super(copy, castType);
    }

    /**
     * Copy constructor used by withChildren to swap in a new child array.
     */
    private IntegrationErrorFieldOverrideExceptionFunction(IntegrationErrorFieldOverrideExceptionFunction copy,
            Tree[] body) {
        super(copy, body);
    }

    @Override
    public IntegrationErrorFieldOverrideExceptionFunction withChildren(Tree[] body) {
        return new IntegrationErrorFieldOverrideExceptionFunction(this, body);
    }

    @Override
    public IntegrationErrorFieldOverrideExceptionFunction withCastType(Type castType) {
        // Returning this when the cast type is unchanged avoids an allocation, so callers may get
        // back the same object.
        if (sameCastType(castType)) {
            return this;
        } else {
            return new IntegrationErrorFieldOverrideExceptionFunction(this, castType);
        }
    }

    @Override
    protected void validateNumParameters(Tree[] body) {
        // With two children, body[1] is read as a bundle key; a third child makes body[1] a format
        // key and body[2] the value filled into it (see getFieldInfo).
        ParameterCountException.check(body, 2, 3);
    }

    @Override
    protected String parseOtherCauseDetails(TalsatraRuntimeException e, Locale locale) {
            return parseExceptionDetail(e, locale);
    }

    protected String parseExceptionDetail(TalsatraRuntimeException e, Locale locale) {

        // Argument 0 is the reason; any further arguments form the trace.
        String[] errorCodeArguments = e.getErrorCodeArgumentsAsStringArray(locale);
        String[] errorTrace;
        // With one argument or none, the trace is a single empty string, so the join below yields
        // "" and only the field info is used.
        if (errorCodeArguments.length > 1) {
            errorTrace = Arrays.copyOfRange(errorCodeArguments, 1, errorCodeArguments.length);
        } else {
            errorTrace = new String[] { "" };
        }
        // Descending natural order, e.g. ["a x", "c y", "b z"] becomes ["c y", "b z", "a x"].
        Arrays.sort(errorTrace, Collections.reverseOrder());
        String errorReason = errorCodeArguments.length > 0 ? errorCodeArguments[0] : "";
        String fieldInfo = getFieldInfo(locale);
        String stackTrace = String.join(" ", errorTrace);
        // E.g. arguments ["Bad value", "a", "b"] with field info "Field: Name" give the trace "b a
        // Field: Name"; with only ["Bad value"] the trace is just "Field: Name".
        stackTrace = "".equals(stackTrace) ? fieldInfo : stackTrace + " " + fieldInfo;
        // This method always throws, so it never returns a string normally.
        throw new IntegrationErrorFieldException(errorReason, stackTrace);
    }

    private String getFieldInfo(Locale locale) {
        Tree[] body = getBody();
        // The bundle is looked up on every call with the caller's locale; ResourceBundle.getBundle
        // throws MissingResourceException if no bundle by that name exists.
        ResourceBundle bundle = ResourceBundle.getBundle("text.java.com.torneno.core.designer.integration", locale);
        String fieldInfo;
        // body[0] is never read here; only the literal children at positions 1 and 2 feed the
        // message.
        if (body.length > 2) {
            String formatTextKey = getLiteralValue(body[1]);
            String fieldName = getLiteralValue(body[2]);
            fieldInfo = BundleUtils.getText(bundle, formatTextKey, new String[] { fieldName });
        } else {
            String fieldKey = getLiteralValue(body[1]);
            fieldInfo = BundleUtils.getText(bundle, fieldKey);
        }
        return fieldInfo;
    }

    private String getLiteralValue(Tree literal) {
        // A non-literal child yields "", which is then used as the bundle key or as the format
        // argument.
        if (!(literal instanceof IsLiteral)) {
            return "";
        }
        return ((IsLiteral) literal).getValue().toString();
    }

    @Override
    protected IntegrationErrorFieldOverrideExceptionFunction defer0(
            EvalPath lexicalEvalPath,
            TalsatraScriptContext lexicalContext
    ) {
        // Rebinds to the given lexical path and context while keeping the inherited source, id and
        // args.
        return new IntegrationErrorFieldOverrideExceptionFunction(lexicalEvalPath, lexicalContext, source, id, args);
    }

}
