/*
 * Parses an uploaded OpenAPI document into an API definition map for a script caller. eval takes a
 * document and an optional boolean flag, downloads the current version, and lets the validator
 * check type and size. The parser then builds either the connected-system map or the integration
 * map, depending on the flag. Content service failures are mapped to validation codes; the
 * document is left in place afterwards.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedsystems.http.openapi.OpenApiTalsatraDocumentParser;
import com.torneno.connectedsystems.http.openapi.OpenApiTalsatraDocumentValidator;
import com.torneno.core.Constants;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

public class ConnectedSystemParseOpenApiDocumentFunction extends PublicFunction {

    private static final Logger LOG = Logger.getLogger(ConnectedSystemParseOpenApiDocumentFunction.class);

    private static final long serialVersionUID = 1L;

    private static final String FN_NAME = "connectedsystem_parseopenapidocument_talsatra_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    public static final String DELETED_EXCEPTION_CODE = "openapi.file.deleted.validation";
    public static final String PRIVILEGE_EXCEPTION_CODE = "openapi.file.privilege.validation";
    public static final String FILE_EXTENSION_EXCEPTION_CODE = "openapi.file.extension.validation";
    public static final String FILE_SIZE_EXCEPTION_CODE = "openapi.file.maxSize.validation";
    public static final String BASE_CASE_EXCEPTION_CODE = "openapi.file.parse.validation";

    private final transient LegacyServiceProvider legacyServiceProvider;
    private final transient OpenApiTalsatraDocumentParser parser;
    private final transient OpenApiTalsatraDocumentValidator validator;

    public ConnectedSystemParseOpenApiDocumentFunction(LegacyServiceProvider legacyServiceProvider) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.parser = new OpenApiTalsatraDocumentParser();
        this.validator = new OpenApiTalsatraDocumentValidator();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // One or two arguments: the document and an optional connected-system flag.
        check(value, 1, 2);
        Value docVal = Devariant.devariant(value[0]);
        // A non-document argument is rejected before the try block, so it surfaces as a
        // RuntimeException and is not mapped to a ScriptException.
        if (!TalsatraTypeLong.DOCUMENT.equals(docVal.getType().getTypeId())) {
            throw new RuntimeException(BASE_CASE_EXCEPTION_CODE);
        }
        // The second parameter is optional and defaults to false
        boolean isConnectedSystem = value.length > 1 && Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(value[1], context));
        try {
            Document document =
                    legacyServiceProvider.getContentService().download((long) ((Integer) docVal.getValue()).intValue(), Content.VERSION_CURRENT, false)[0];
            boolean validFileType = validator.isFileTypeValid(document);
            boolean validFileSize = validator.isFileSizeValid(document);

            // Size is checked first, so a file that fails both checks reports the size code and
            // logs its size.
            if (!validFileSize || !validFileType ) {
                if (!validFileSize) {
                    ScriptException e = new ScriptException(FILE_SIZE_EXCEPTION_CODE);
                    LOG.error("Invalid file size: " + document.getSize(), e);
                    throw e;
                } else {
                    ScriptException e = new ScriptException(FILE_EXTENSION_EXCEPTION_CODE);
                    LOG.error("Invalid file extension: " + document.getExtension(), e);
                    throw e;
                }
            }
            return isConnectedSystem ? parser.createCSApiDefMap(document) : parser.createIntApiDefMap(document);
        } catch (ScriptException e) {
            throw e;
        } catch (PrivilegeException e) {
            LOG.error(e, e);
            throw new ScriptException(PRIVILEGE_EXCEPTION_CODE);
        } catch (InvalidVersionException | InvalidContentException e) {
            LOG.error(e, e);
            throw new ScriptException(DELETED_EXCEPTION_CODE);
        }
        catch (Exception e) {
            LOG.error(e, e);
            throw new ScriptException(BASE_CASE_EXCEPTION_CODE);
        }
    }
}
