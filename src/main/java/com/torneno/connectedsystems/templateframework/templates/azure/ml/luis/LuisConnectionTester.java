package com.torneno.connectedsystems.templateframework.templates.azure.ml.luis;

import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for testing the Luis connected system configuration.
 * The starter (programmatic) key is used to list apps.
 * The endpoint key is used to query luis apps, optionally together with the spell check key.
 */
public final class LuisConnectionTester {
  private final LuisClient client;
  private final LuisErrorMessageFactory validationFactory;

  public static final String TEST_PROGRAMMATIC_CREDENTIALS_RESOURCE_KEY = "programmaticCredentials";
  private static final String TEST_ENDPOINT_CREDENTIALS_RESOURCE_KEY = "endpointCredentials";
  private static final String TEST_BING_SPELL_CHECK_CREDENTIALS_RESOURCE_KEY = "bingSpellCheck";

  public LuisConnectionTester(LuisClient client, LuisErrorMessageFactory validationFactory) {
    this.client = client;
    this.validationFactory = validationFactory;
  }

  /**
   * Overall connection test method. Tests the programmatic and endpoint credentials, and the
   * spell check key if one is provided.
   * @return TestConnectionResult
   */
  public TestConnectionResult getTestConnectionResult() {
    // Duplicate messages collapse into one, and messages stay in test order: programmatic,
    // endpoint, then spell check.
    Set<String> errorMessagesSet = new LinkedHashSet<>();
    errorMessagesSet.addAll(testProgrammaticCredentials());
    errorMessagesSet.addAll(testEndpointCredentials());
    // The spell check key is optional and only tested when provided
    String spellCheckKey = client.getProperties().getSpellCheckKey();
    // The spell check key must be non-null; an empty key skips its test.
    if (!spellCheckKey.isEmpty()) {
      errorMessagesSet.addAll(testSpellCheckKey());
    }
    List<String> errorMessages = new ArrayList<>(errorMessagesSet);
    if (errorMessages.size() == 0) {
      return TestConnectionResult.success();
    } else {
      return TestConnectionResult.error(errorMessages);
    }
  }

  /**
   * Determines if the Spell Check key is valid.
   * @return boolean
   */
  public boolean spellCheckKeyIsValid() {
    // Any exception, checked or not, is reported as an invalid key.
    try {
      client.trySpellCheckTestQuery();
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Instrumenting a lightweight query through the query endpoint to test it in the test connection tester.
   * @throws HttpException
   * @throws IOException
   * @throws MissingFieldsException
   */
  public void testConnectionLuisQuery() throws HttpException, IOException, MissingFieldsException {
    try {
      // Uses placeholder text and app id with every flag false, timezone offset 0, and logging
      // off.
      client.queryLuis(
          "test",
          "test",
          false,
          false,
          0,
          false
      );
    } catch (HttpException e) {
      // Any status other than 400 is rethrown and reported as an endpoint-credential error.
      if (e.getStatusLine().getStatusCode() == 400) {
        // A 400 response is accepted, since the test query uses a placeholder app id.
      } else {
        throw e;
      }
    }
  }

  /**
   * Helper method to manage the shared error handling between the credential tests.
   *
   * @param testFunction
   * @param httpExceptionResourceKey
   * @return variable strings of error messages
   */
  public List<String> testCredentialSet(LuisTestConnectionFunctionCaller testFunction, String httpExceptionResourceKey) {
    // Only these three exception types become messages; other runtime exceptions reach the caller.
    try {
      testFunction.call();
    } catch (MissingFieldsException | HttpException | IOException e) {
      return validationFactory.getTestConnectionErrors(e, httpExceptionResourceKey);
    }
    // An empty list means the credential set passed.
    return new ArrayList<>();
  }

  private List<String> testEndpointCredentials() {
    return testCredentialSet(this::testConnectionLuisQuery, TEST_ENDPOINT_CREDENTIALS_RESOURCE_KEY);
  }

  private List<String> testProgrammaticCredentials() {
    return testCredentialSet(client::getAppDataList, TEST_PROGRAMMATIC_CREDENTIALS_RESOURCE_KEY);
  }

  private List<String> testSpellCheckKey() {
    return testCredentialSet(client::trySpellCheckTestQuery, TEST_BING_SPELL_CHECK_CREDENTIALS_RESOURCE_KEY);
  }
}
