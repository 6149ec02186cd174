package com.torneno.connectedsystems.http.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.crypto.KeyAlias;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading an uploaded (encrypted) Google service-account key file. */
class ConnectedSystemParseGSAKeyFunctionTest {
  @TempDir
  Path folder;

  @Test
  void keyFileBecomesCamelCasedCredentialsWithAnEncryptedPrivateKey() throws Exception {
    ContentService contentService = new ContentService(folder.toFile());
    KeyStoreConfig keyStoreConfig = new KeyStoreConfig();
    String key = "{\"type\":\"service_account\",\"project_id\":\"demo\",\"private_key_id\":\"k1\","
        + "\"private_key\":\"-----BEGIN PRIVATE KEY-----\\nabc\\n-----END PRIVATE KEY-----\\n\","
        + "\"client_email\":\"sa@demo.example\",\"client_id\":\"42\",\"token_uri\":\"http://localhost:8080/token\"}";
    Long id;
    try (ContentOutputStream out = contentService.upload(new Document(null, "key", "json"), 0)) {
      out.write(keyStoreConfig.getCryptographer(KeyAlias.ENCRYPTED_FILE).encrypt(key.getBytes(StandardCharsets.UTF_8)));
      id = out.getContentId();
    }
    contentService.setSizeOfDocumentVersion(id);
    InternalEncryptionService encryptionService = new InternalEncryptionService();
    ConnectedSystemParseGSAKeyFunction function = new ConnectedSystemParseGSAKeyFunction(
        new LegacyServiceProvider(contentService), () -> keyStoreConfig, encryptionService);

    Value<?> result = function.eval(EvalPath.init(), new Value[] {Type.DOCUMENT.valueOf(id.intValue())},
        TalsatraScriptContextBuilder.init().buildTop());

    Dictionary credentials = (Dictionary) result.getValue();
    assertEquals("demo", credentials.getAtKey("projectId"));
    assertEquals("http://localhost:8080/token", credentials.getAtKey("tokenUri"));
    Value<?> privateKey = Devariant.devariant(credentials.getValue("privateKey"));
    assertEquals(Type.ENCRYPTED_TEXT, privateKey.getType());
    assertFalse(((String) privateKey.getValue()).contains("PRIVATE KEY"));
    assertEquals("-----BEGIN PRIVATE KEY-----\nabc\n-----END PRIVATE KEY-----\n",
        encryptionService.decryptFromString((String) privateKey.getValue()));
    assertThrows(InvalidContentException.class, () -> contentService.download(id, -1, false));
  }
}
