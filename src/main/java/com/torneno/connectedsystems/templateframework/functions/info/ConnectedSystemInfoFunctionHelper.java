/*
 * Shared logic behind the connected-system info script functions. It validates script arguments,
 * resolves descriptors from the template registry by parsed template id, and turns them into
 * script values. The two evaluate methods check the argument count and Text types, return false
 * for a null template id, and then apply a predicate supplied by the caller. The remaining methods
 * build localized dictionaries to list versions, to list connected system templates, or to fetch
 * one template by key.
 */
package com.torneno.connectedsystems.templateframework.functions.info;

import com.torneno.connectedsystems.templateframework.functions.InfoToTalsatraTypeConverter;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateDescriptorNotFoundException;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.TalsatraTypeLong;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

public class ConnectedSystemInfoFunctionHelper {

  /**
   * Argument positions: the template id comes first and the connected system template key second.
   * Only the template-descriptor predicate reads the key.
   */
  private static final int TEMPLATE_ID_INDEX = 0;
  private static final int CONNECTED_SYSTEM_TEMPLATE_KEY_INDEX = 1;

  private final ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry;
  private final InfoToTalsatraTypeConverter infoToTalsatraTypeConverter;

  public ConnectedSystemInfoFunctionHelper(
      ConnectedSystemTemplateRegistry connectedSystemTemplateRegistry,
      InfoToTalsatraTypeConverter infoToTalsatraTypeConverter) {
    this.connectedSystemTemplateRegistry = connectedSystemTemplateRegistry;
    this.infoToTalsatraTypeConverter = infoToTalsatraTypeConverter;
  }

  public Value<Integer> evaluateTemplateDescriptorPredicate(
      final Value[] value,
      final Predicate<ConnectedSystemTemplateDescriptor> descriptorPredicate)
      throws ScriptException {
    // Exactly two arguments are required: the template id and the template key.
    ParameterCountException.check(value, 2, 2);
    if (!value[TEMPLATE_ID_INDEX].getLongType().equals(TalsatraTypeLong.STRING)) {
      throw new ScriptException("Service Implementation name is expected to be of type Text");
    }
    // The key argument passes through Devariant.devariant before its type check, while the id
    // argument is checked as given.
    final Value connectedSystemTemplateKeyValue = Devariant.devariant(value[CONNECTED_SYSTEM_TEMPLATE_KEY_INDEX]);
    if (!connectedSystemTemplateKeyValue.getLongType().equals(TalsatraTypeLong.STRING)) {
      throw new ScriptException("Connected System Template Key is expected to be of type Text");
    }
    String templateId = (String) value[TEMPLATE_ID_INDEX].getValue();
    String connectedSystemTemplateKey = (String) connectedSystemTemplateKeyValue.getValue();
    // The type checks come first, so a Text argument whose value is null returns false rather than
    // throwing.
    if (templateId == null) {
      return Type.getBooleanValue(false);
    }

    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry
        .getConnectedSystemDescriptor(TemplateId.parse(templateId));

    // The first descriptor whose key equals the requested key is used. A null key matches nothing,
    // so it ends in false rather than an exception.
    Optional<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptor = connectedSystemDescriptor
        .getConnectedSystemTemplateDescriptors().stream()
        .filter(cst -> connectedSystemTemplateKey != null && connectedSystemTemplateKey.equals(cst.getKey()))
        .findFirst();
    // The predicate runs only when a match exists, so an unknown key yields false without testing
    // anything.
    if (connectedSystemTemplateDescriptor.isPresent()) {
      return Type.getBooleanValue(descriptorPredicate.test(connectedSystemTemplateDescriptor.get()));
    }
    return Type.getBooleanValue(false);
  }

  public Value<Integer> evaluateDescriptorPredicate(
      final Value[] value,
      final Predicate<ConnectedSystemDescriptor> descriptorPredicate)
      throws ScriptException {
    // Only one argument is accepted here: the template id.
    ParameterCountException.check(value, 1, 1);
    if (!value[TEMPLATE_ID_INDEX].getLongType().equals(TalsatraTypeLong.STRING)) {
      throw new ScriptException("Service Implementation name is expected to be of type Text");
    }
    String templateId = (String) value[TEMPLATE_ID_INDEX].getValue();
    if (templateId == null) {
      return Type.getBooleanValue(false);
    }

    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry
        .getConnectedSystemDescriptor(TemplateId.parse(templateId));

    // There is no key lookup here; the predicate sees the whole connected system descriptor.
    return Type.getBooleanValue(descriptorPredicate.test(connectedSystemDescriptor));
  }

  public Value<ImmutableDictionary[]> getConnectedSystemTemplateVersionsSorted(String templateId,
      Locale userLocale) {
    final List<ConnectedSystemDescriptor> templates = connectedSystemTemplateRegistry
        .getAllVersionsOfConnectedSystemDescriptors(TemplateId.parse(templateId));
    // The comparator compares t2 to t1, so descriptors come out in descending template id order:
    // ids that compare as A < B < C are returned as C, B, A. Each entry is then converted from its
    // id and its info localized to userLocale.
    final ImmutableDictionary[] templateInfos = templates.stream().sorted(
        (t1, t2) -> t2.getTemplateId().compareTo(t1.getTemplateId()))
        .map(template -> infoToTalsatraTypeConverter
            .connectedSystemInfoToMap(template.getId(), template.getInfo(userLocale)))
        .toArray(ImmutableDictionary[]::new);

    return Type.LIST_OF_MAP.valueOf(templateInfos);
  }

  public Value<ImmutableDictionary[]> getConnectedSystemTemplatesForConnectedSystem(String templateId, Locale userLocale) {
    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry
        .getConnectedSystemDescriptor(TemplateId.parse(templateId));

    // Each template's localized info dictionary gets an extra "key" entry holding the template
    // key, which is the value getConnectedSystemTemplateForConnectedSystem looks templates up by.
    ImmutableDictionary[] infos = connectedSystemDescriptor.getConnectedSystemTemplateDescriptors().stream().map(
        connectedSystemTemplateDescriptor -> connectedSystemTemplateDescriptor
            .getInfo(userLocale).toImmutableDictionary()
            .set("key", Type.STRING.valueOf(connectedSystemTemplateDescriptor.getKey())))
        .toArray(ImmutableDictionary[]::new);

    return Type.LIST_OF_MAP.valueOf(infos);
  }

  public Value<ImmutableDictionary> getConnectedSystemTemplateForConnectedSystem(String templateId, String cstKey, Locale userLocale) {
    TemplateId parsedTemplateId = TemplateId.parse(templateId);
    ConnectedSystemDescriptor connectedSystemDescriptor = connectedSystemTemplateRegistry.getConnectedSystemDescriptor(parsedTemplateId);
    Optional<ConnectedSystemTemplateDescriptor> templateDescriptor = connectedSystemDescriptor.getConnectedTemplateDescriptor(cstKey);
    // Unlike the list method, no "key" entry is added. An unknown key throws the exception built
    // by connectedSystemTemplateKeyNotFound instead of returning an empty value.
    ImmutableDictionary info = templateDescriptor.map(connectedSystemTemplateDescriptor -> connectedSystemTemplateDescriptor.getInfo(userLocale).toImmutableDictionary())
        .orElseThrow(() -> TemplateDescriptorNotFoundException.connectedSystemTemplateKeyNotFound(cstKey));
    return Type.MAP.valueOf(info);
  }
}
