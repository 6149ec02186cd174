/*
 * Turns an uploaded document into a dictionary of service-account credentials for a script caller.
 * eval resolves the document id, reactivates the document when the caller can administrate it,
 * downloads the current version and hands it to getDictionary. getDictionary checks extension and
 * size, decrypts the stored bytes with the ENCRYPTED_FILE cryptographer, parses them as JSON and
 * requires the keys that GSAKeyValidator checks for. Field names are turned into camel case, and
 * the private key is encrypted again as encrypted text. Whatever the outcome, the document is
 * deleted in a finally block, and failures reach the caller as ScriptException carrying a
 * validation code.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.connectedsystems.http.gsa.GSAKeyValidator;
import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.DocumentInputStream;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ConnectedSystemParseGSAKeyFunction extends PublicFunction {

    private static final Logger LOG = Logger.getLogger(ConnectedSystemParseGSAKeyFunction.class);
    /**
     * Sentinel document id; eval returns a null dictionary when the cast id equals it, before any
     * content service call, so nothing is downloaded or deleted in that case.
     */
    private static int MISSING_REFERENCE_ID = -9001;

    private static final long serialVersionUID = 1L;
    private static final String FN_NAME = "connectedsystem_parseGSAKey_talsatra_internal";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final transient LegacyServiceProvider legacyServiceProvider;
    private final transient Supplier<KeyStoreConfig> keyStoreConfigSupplier;
    private final transient InternalEncryptionService encryptionService;

    private static final String FILE_EXTENSION_EXCEPTION_CODE = "gsa.file.extension.validation";
    private static final String FILE_SIZE_EXCEPTION_CODE = "gsa.file.maxSize.validation";
    private static final String DELETED_EXCEPTION_CODE = "gsa.file.deleted.validation";
    private static final String BASE_CASE_EXCEPTION_CODE = "gsa.file.parse.validation";
    protected static final String KEYS_PRESENT_EXCEPTION_CODE = "gsa.file.keysPresent.validation";
    /**
     * The six field names in the snake_case form the file uses; in the result they appear in camel
     * case through convertKeyCase, e.g. private_key becomes privateKey.
     */
    public static final List<String> GSA_KEYS_LIST = Collections.unmodifiableList(
            Arrays.asList(
                    "project_id",
                    "private_key_id",
                    "private_key",
                    "client_email",
                    "client_id",
                    "token_uri"
            )
    );

    public ConnectedSystemParseGSAKeyFunction(
            LegacyServiceProvider legacyServiceProvider, Supplier<KeyStoreConfig> keyStoreConfigSupplier, InternalEncryptionService encryptionService) {

        this.legacyServiceProvider = legacyServiceProvider;
        this.encryptionService = encryptionService;
        this.keyStoreConfigSupplier = keyStoreConfigSupplier;
    }

    /**
     * Walks every top-level field of the parsed object and stores each value's asText form under
     * its camel-case name, so a nested object or array field becomes Jackson's text for that node
     * rather than a structure.
     */
    private Dictionary generateGSACredentialsDictionary(JsonNode jsonNode) throws IOException {
        FluentDictionary fluentDictionary = FluentDictionary.create();
        Iterator<String> fieldIter = jsonNode.fieldNames();
        while (fieldIter.hasNext()) {
            String gsaKey = fieldIter.next();
            String convertedGsaKey = convertKeyCase(gsaKey);
            Value<String> value;
            // The match is on the converted name, so private_key and PRIVATE_KEY both reach this
            // branch; only that field is stored as ENCRYPTED_TEXT, and all others are plain STRING
            // values.
            if ("privateKey".equals(convertedGsaKey)) {
                String encryptedPrivateKey = encryptionService.encryptToString(jsonNode.get(gsaKey).asText());
                value = getEncryptedValue(encryptedPrivateKey);
            } else {
                value = Type.STRING.valueOf(jsonNode.get(gsaKey).asText());
            }
            fluentDictionary.put(convertedGsaKey, value);
        }
        return fluentDictionary.toDictionary();
    }

    /**
     * String.split drops trailing empty pieces, so a key made only of underscores such as "__"
     * yields no pieces and raises the parse code, while "" yields one empty piece and converts to
     * "". Example: token_uri splits into token and uri and becomes tokenUri.
     */
    private String convertKeyCase(String key) throws IOException {
        String[] keyPieces = key.split("_");
        if (keyPieces.length == 0) {
            throw new IOException(BASE_CASE_EXCEPTION_CODE);
        }

        StringBuilder camelCaseBuilder = new StringBuilder("");
        for (int i = 0; i < keyPieces.length; i++) {
            camelCaseBuilder.append(convertProperCase(keyPieces[i], i));
        }
        return camelCaseBuilder.toString();
    }

    /**
     * The first piece is lowercased whole; later pieces get an upper-case first letter and a
     * lower-case rest. Pieces of length 0 or 1 are just uppercased, so the empty piece from
     * client__email adds nothing and the result is clientEmail.
     */
    private String convertProperCase(String part, int order) {
        if (order == 0) {
            return part.toLowerCase();
        }
        if (part.length() <= 1) {
            return part.toUpperCase();
        }
        return part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, TalsatraScriptContext context) throws ScriptException {
        // Exactly one argument, the document.
        check(value, 1, 1);
        Value docVal = Devariant.devariant(value[0]);

        Dictionary gsaDictionary = null;

        // The document value's storage form is an Integer id, which is widened to long for the
        // content service.
        Long docId = (long) ((Integer) Type.DOCUMENT.castStorage(docVal, context.getSession())).intValue();
        if (MISSING_REFERENCE_ID == docId) {
            return Type.DICTIONARY.nullValue();
        }

        ContentService contentService = legacyServiceProvider.getContentService();

        try {
            // Reactivation is attempted only when the caller can administrate the document;
            // otherwise the download goes ahead without it.
            if (contentService.canAdministrate(docId)) {
                contentService.reactivate(docId);
            }
            Document document = contentService.download(docId, Content.VERSION_CURRENT, false)[0];
            gsaDictionary = getDictionary(document);
        } catch (ScriptException e) {
            LOG.error(e, e);
            throw e;
        } catch (InvalidContentException e) {
            LOG.error(e, e);
            throw new ScriptException(DELETED_EXCEPTION_CODE);
        } catch (Exception e) {
            LOG.error(e, e);
            throw new ScriptException(BASE_CASE_EXCEPTION_CODE);
        } finally {
            try {
                contentService.delete(docId, true);
            } catch (Exception e) {
                LOG.error(e, e);
                throw new ScriptException(BASE_CASE_EXCEPTION_CODE);
            }

        }

        return Type.DICTIONARY.valueOf(gsaDictionary);

    }

    /**
     * When both checks fail, the size code wins over the extension code.
     */
    private Dictionary getDictionary(Document document) throws Exception {
        Boolean isFileTypeJSON = GSAKeyValidator.isFileTypeJSON(document.getDisplayName());
        Boolean isFileSizeValid = GSAKeyValidator.isFileSizeValid(document);
        if (isFileTypeJSON && isFileSizeValid) {
            try (DocumentInputStream inputStream = document.getInputStream();) {
                // The stored bytes are encrypted, so they must be decrypted before JSON parsing;
                // the try-with-resources closes the stream on every path.
                byte[] content = decrypt(IOUtils.toByteArray(inputStream));
                return getGSADictionaryFromContent(content);
            }
        } else {
            if (!isFileSizeValid) {
                throw new ScriptException(FILE_SIZE_EXCEPTION_CODE);
            } else {

                throw new ScriptException(FILE_EXTENSION_EXCEPTION_CODE);
            }
        }
    }

    private Dictionary getGSADictionaryFromContent(byte[] decryptedContent) throws ScriptException, IOException {
        ObjectMapper gsaObjectMapper = new ObjectMapper();
        JsonNode gsaJsonNode = gsaObjectMapper.readTree(decryptedContent);
        // A document that parses but lacks the keys the validator requires is rejected with the
        // keys-present code before any conversion or encryption.
        if (!GSAKeyValidator.areKeysPresent(gsaJsonNode)) {
            ScriptException e = new ScriptException(KEYS_PRESENT_EXCEPTION_CODE);
            throw e;
        }
        return generateGSACredentialsDictionary(gsaJsonNode);
    }

    /**
     * A null from the encryption service becomes the typed null of ENCRYPTED_TEXT instead of a
     * value wrapping null.
     */
    private Value<String> getEncryptedValue(String encryptedValue) {
        if (encryptedValue == null) {
            return Type.ENCRYPTED_TEXT.nullValue();
        }
        return Type.ENCRYPTED_TEXT.valueOf(encryptedValue);
    }

    private byte[] decrypt(byte[] encryptedContent) throws Exception {
        // The cryptographer is fetched from the supplier on each call, so whatever key store
        // config the supplier currently gives is used.
        Cryptographer cryptographer = keyStoreConfigSupplier.get()
                .getCryptographer(KeyAlias.ENCRYPTED_FILE);
        return cryptographer.decrypt(encryptedContent);
    }
}
