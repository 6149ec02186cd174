// Stand-in for the platform: the content-store steps the import takes for a rule-like design
// object (create it under its uuid, store an update as a new version, refuse a rename onto a name
// in use).
package com.torneno.ix.data.content;

import com.torneno.ix.data.ContentHaul;
import com.torneno.rules.util.RuleValidation;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.DuplicateExpressionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.ContentExpiredException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.NotLockOwnerException;
import com.torneno.suiteapi.content.exceptions.PendingApprovalException;

public final class RuleContentHelperUtils {
  private RuleContentHelperUtils() {
  }

  public static Long createStandardRule(Content rule, ContentHaul haul, String uuid, ServiceContext sc) throws TalsatraException {
    rule.setUuid(uuid);
    try {
      return ServiceLocator.getContentService(sc).create(rule, ContentConstants.UNIQUE_NONE);
    } catch (InsufficientNameUniquenessException | DuplicateUuidException e) {
      throw new TalsatraException(e, ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, rule.getName(), uuid);
    }
  }

  /** Role maps are not kept apart from the object here: the object keeps its id. */
  public static Long setRoleMapOnUpdate(Content rule, ContentHaul haul, Long id, String uuid, ServiceContext sc) {
    rule.setId(id);
    rule.setUuid(uuid);
    return id;
  }

  public static void setFieldsOnUpdate(Content rule, Long id, Long newId, ServiceContext sc) throws TalsatraException {
    rule.setId(newId);
    try {
      ServiceLocator.getContentService(sc).createVersion(rule, ContentConstants.UNIQUE_NONE);
    } catch (InsufficientNameUniquenessException | DuplicateUuidException e) {
      throw new TalsatraException(e, ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, rule.getName(), rule.getUuid());
    } catch (NotLockOwnerException | PendingApprovalException | ContentExpiredException e) {
      throw new TalsatraException(e, ErrorCode.GENERIC_RUNTIME_ERROR);
    }
  }

  public static void setFieldsOnUpdateIncomplete(Content rule, Long id, Long newId, ServiceContext sc) throws TalsatraException {
    setFieldsOnUpdate(rule, id, newId, sc);
  }

  public static void checkForRuleRename(Long existingContentId, String uuid, ServiceContext sc, Content rule) throws TalsatraException {
    ContentService contentService = ServiceLocator.getContentService(sc);
    Content existing = contentService.getVersion(existingContentId, ContentConstants.VERSION_CURRENT);
    String name = rule.getName();
    if (name != null && !name.equals(existing.getName()) && RuleValidation.isExistingFunctionName(name)) {
      throw new DuplicateExpressionException(ErrorCode.RULE_IMPORT_DUPLICATE_EXPRESSION, name, uuid);
    }
  }
}
