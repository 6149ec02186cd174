/*
 * Finds the UUIDs of connected systems that use the SAML-bearer-assertion OAuth grant, so that
 * tokens can be fetched for them at login. getAllOAuthSamlConnectedSystemsUuids lists every child
 * of the connected-systems root folder through ConnectedSystemService. It then keeps only HTTP
 * systems whose shared parameters carry the SAML bearer auth type. The root id comes from a
 * content service obtained under an administrator service context. The protected hooks for that
 * context and service let tests replace the lookup.
 */
package com.torneno.connectedsystems.http.oauth;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSamlAuthGrantConnectedSystemRetrieverImpl implements OAuthSamlAuthGrantConnectedSystemRetriever {
  private static final Logger LOG = LoggerFactory.getLogger(OAuthSamlAuthGrantConnectedSystemRetrieverImpl.class);
  /**
   * Used both as the debug log text and as the message of the thrown OAuthSamlException, so the
   * two always match.
   */
  protected static final String FAILED_RETRIEVAL_ERROR_MESSAGE = "Failed to retrieve Connected System Objects for access token retrieval.";

  private final ConnectedSystemService connectedSystemService;

  public OAuthSamlAuthGrantConnectedSystemRetrieverImpl(final ConnectedSystemService connectedSystemService) {
    this.connectedSystemService = connectedSystemService;
  }

  @Override
  public Set<String> getAllOAuthSamlConnectedSystemsUuids() throws OAuthSamlException {
    Content[] contents;
    try {
      contents = connectedSystemService.getAllChildren(getRootId(), getContentFilter(), 0);
    } catch (InvalidContentException | InvalidTypeMaskException e) {
      LOG.debug(FAILED_RETRIEVAL_ERROR_MESSAGE, e);
      // Listing failures surface as OAuthSamlException; the login listener catches any exception
      // and records that run as a failure.
      throw OAuthSamlException.errorRetrievingAllConnectedSystems(FAILED_RETRIEVAL_ERROR_MESSAGE, e);
    }

    // Every child is cast to ConnectedSystem. Collecting into a set drops duplicate UUIDs, and an
    // empty listing yields an empty set, which the listener treats as nothing to fetch.
    return Arrays.stream(contents)
      .map(content -> (ConnectedSystem)content)
      .filter(connectedSystem -> "system.http".equals(connectedSystem.getIntegrationType()))
      .filter(this::isOAuthSamlAuthType)
      .map(Content::getUuid)
      .collect(Collectors.toSet());
  }

  private boolean isOAuthSamlAuthType(final ConnectedSystem connectedSystem) {
    // The shared configuration is held as a typed value; converting it to a plain value gives the
    // Dictionary that holds the authType entry.
    Dictionary sharedParameters = (Dictionary) API.typedValueToValue(connectedSystem.getSharedConfigParameters()).getValue();
    String authType = sharedParameters.get("authType").toString();

    return "OAuth 2.0: SAML Bearer Assertion as Authorization Grant".equals(authType);
  }

  @VisibleForTesting
  protected Long getRootId() {
    ServiceContext adminSc = getAdministratorServiceContext();
    ContentService cs = getContentService(adminSc);
    Long rootId = cs.getIdByUuid("SYSTEM_CONNECTED_SYSTEMS_ROOT_FOLDER");
    // When no content has that UUID, the lookup falls back to the knowledge root, so the listing
    // still has a parent to search under.
    rootId = rootId == null ? ContentConstants.KNOWLEDGE_ROOT : rootId;
    return rootId;
  }

  @VisibleForTesting
  protected ServiceContext getAdministratorServiceContext() {
    return ServiceContextFactory.getAdministratorServiceContext();
  }

  @VisibleForTesting
  protected ContentService getContentService(ServiceContext adminSc) {
    return ServiceLocator.getContentService(adminSc);
  }

  private ContentFilter getContentFilter() {
    return new ContentFilter(64, 200000);
  }
}
