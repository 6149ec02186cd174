/*
 * Builds the local type descriptors for the NFT test template from a config of counts.
 * generateNFTTypes asks one helper per kind of field for its property descriptors, and the nested
 * and tree helpers also append each local type they build to a shared list. It then builds the
 * top-level NFT_TYPE holding all those properties and appends it last. Inner types are always
 * added before the types that contain them, so the list runs from the deepest types up to
 * NFT_TYPE.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ListTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypePropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.SystemType;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.DomainSpecificLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class NFTTypeGenerator {

  public static final int CHOICES_IN_DROPDOWN = 100;
  public static final String NFT_TYPE = "NFT_TYPE";

  private NFTTypeGenerator() {
  }

  public static NFTTypeGeneratorResult generateNFTTypes(NFTTypeGeneratorConfig conf) {
    List<LocalTypeDescriptor> typeDescriptorList = new ArrayList<>();

    LocalTypeDescriptor.Builder typeBuilder = DomainSpecificLanguage.type().name(NFT_TYPE);

    // The text, dropdown and list helpers only return properties, while the two local helpers also
    // fill typeDescriptorList; both local helpers run before the top-level type is added at the
    // end.
    PropertyDescriptor[] textFieldPropertyDescriptors = generateTextFields(conf.numTextFields);
    PropertyDescriptor[] dropdownPropertyDescriptors = generateDropdownFields(conf.numDropdownFields);

    PropertyDescriptor[] listPropertyDescriptors = generateListTypeFields(conf.numListTypeFields);
    PropertyDescriptor[] localPropertyDescriptors = generateLocalTypeFields(conf.numLocalTypeFields, typeDescriptorList);
    PropertyDescriptor[] localTreePropertyDescriptors =
        generateTreeLocalTypeFields(conf.numTreeLocalTypeFields, conf.treeLocalFanOut, typeDescriptorList);

    typeBuilder.properties(textFieldPropertyDescriptors);
    typeBuilder.properties(dropdownPropertyDescriptors);
    typeBuilder.properties(listPropertyDescriptors);
    typeBuilder.properties(localPropertyDescriptors);
    typeBuilder.properties(localTreePropertyDescriptors);

    LocalTypeDescriptor topLevelLocal = typeBuilder.build();
    typeDescriptorList.add(topLevelLocal);

    return new NFTTypeGeneratorResult(typeDescriptorList, topLevelLocal);
  }

  /**
   * A count of 0 gives an empty array and a negative count throws NegativeArraySizeException; keys
   * run textField0, textField1 and so on.
   */
  private static PropertyDescriptor[] generateTextFields(Integer numTextFields) {
    PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[numTextFields];
    for (int i = 0; i < numTextFields; i++) {
      String key = "textField" + i;
      propertyDescriptors[i] = createDefaultTextPropertyBuilder(key).build();
    }
    return propertyDescriptors;
  }

  private static PropertyDescriptor[] generateDropdownFields(Integer numChoiceFields) {
    PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[numChoiceFields];
    for (int i = 0; i < numChoiceFields; i++) {
      String key = "dropdownField" + i;
      TextPropertyDescriptor.TextPropertyDescriptorBuilder builder = createDefaultTextPropertyBuilder(key);
      Choice[] choices = new Choice[CHOICES_IN_DROPDOWN];

      for (int j = 0; j < CHOICES_IN_DROPDOWN; j++) {
        // Choice names embed both the field index and the choice index, so they are unique across
        // fields: field 1, choice 5 gives "choice1,5", which is used as both name and value.
        String choiceName = "choice" + i + "," + j;
        choices[j] = DomainSpecificLanguage.choice().name(choiceName).value(choiceName).build();
      }

      propertyDescriptors[i] = builder.choices(choices).build();
    }
    return propertyDescriptors;
  }

  private static PropertyDescriptor[] generateListTypeFields(Integer numListFields) {
    PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[numListFields];
    for (int i = 0; i < numListFields; i++) {
      String listKey = "listType" + i;

      ListTypePropertyDescriptor.Builder builder = DomainSpecificLanguage.listProperty().key(listKey).label(listKey);

      ListTypePropertyDescriptor listTypePropertyDescriptor = builder.itemType(SystemType.STRING).build();

      propertyDescriptors[i] = listTypePropertyDescriptor;
    }
    return propertyDescriptors;
  }

  /**
   * Builds a chain of nestingLevel + 1 local types and returns one property for the outermost. For
   * nestingLevel 2, LocalType2 holds a text field, localType1 holds LocalType2, and localType0
   * holds localType1, and the list receives them in that order. A count of 0 or less still yields
   * LocalType<n> as a single nested type.
   */
  private static PropertyDescriptor[] generateLocalTypeFields(Integer nestingLevel, List<LocalTypeDescriptor> typeDescriptorList) {
    LocalTypeDescriptor.Builder currentBuilder;

    LocalTypeDescriptor prevType = DomainSpecificLanguage.type().name("LocalType" + nestingLevel)
        .properties(createDefaultTextPropertyBuilder("text").build()).build();

    for (int i = nestingLevel - 1; i >= 0; i--) {
      String key = "localType" + i;
      typeDescriptorList.add(prevType);
      currentBuilder = DomainSpecificLanguage.type().name(key).properties(createLocalType(prevType));
      prevType = currentBuilder.build();
    }

    typeDescriptorList.add(prevType);
    return new PropertyDescriptor[]{createLocalType(prevType)};
  }

  /**
   * For counts of 3 or more, the tree has that many levels from rootTreeLocalType down to the
   * leaves. For 2 or fewer, including 0, only fanOut leaf types are made and returned directly as
   * properties, and rootTreeLocalType is never built. Every tree key starts from the parent number
   * "0".
   */
  private static PropertyDescriptor[] generateTreeLocalTypeFields(Integer nestingLevel, int fanOut, List<LocalTypeDescriptor> typeDescriptorList) {
    LocalTypeDescriptor.Builder builder;
    String parentPathNumber = "0";
    builder = DomainSpecificLanguage.type().name("rootTreeLocalType");
    String parentNumber = "0";
    return getChildrenForNode(builder, nestingLevel - 1, parentNumber, fanOut, typeDescriptorList);
  }

  /**
   * At nestingLevel 1 or below, makes fanOut leaf types that each hold a text field. Above that,
   * it builds fanOut children one level down, then builds currentBuilder over them and returns a
   * single property for it. For count 3 and fanOut 2, leaves treeLocalType000 and 001 go into
   * treeLocalType00, leaves 010 and 011 go into treeLocalType01, and both go into
   * rootTreeLocalType, listed in that order.
   */
  private static PropertyDescriptor[] getChildrenForNode(LocalTypeDescriptor.Builder currentBuilder, Integer nestingLevel, String parentNumber,
      int fanOutNum, List<LocalTypeDescriptor> typeDescriptorList) {
    List<LocalTypeDescriptor> localTypeDescriptors = new ArrayList<>();
    LocalTypeDescriptor currentDescriptor = null;

    if (nestingLevel <= 1) {
      for (int i = 0; i < fanOutNum; i++) {
        String key = "treeLocalType" + parentNumber + i;
        LocalTypeDescriptor currentLocalTypeDescriptor =
            DomainSpecificLanguage.type().name(key).properties(createDefaultTextPropertyBuilder("text").build()).build();
        localTypeDescriptors.add(currentLocalTypeDescriptor);
        typeDescriptorList.add(currentLocalTypeDescriptor);
      }

      List<PropertyDescriptor> typePropertyDescriptors =
          localTypeDescriptors.stream().map(NFTTypeGenerator::createLocalType).collect(Collectors.toList());

      // The list holds exactly fanOutNum entries, so the array is filled completely; a fan-out of
      // 0 returns an empty array.
      return typePropertyDescriptors.toArray(new PropertyDescriptor[fanOutNum]);
    }

    LocalTypeDescriptor localDescriptor = null;
    for (int i = 0; i < fanOutNum; i++) {

      String key = "treeLocalType" + parentNumber + i;

      LocalTypeDescriptor.Builder builder = DomainSpecificLanguage.type().name(key);

      PropertyDescriptor[] childDescriptors = getChildrenForNode(builder, nestingLevel - 1, parentNumber + i, fanOutNum, typeDescriptorList);

      if (nestingLevel - 1 > 1) {
        // The recursive call has already built this child and listed it as the last element.
        localTypeDescriptors.add(typeDescriptorList.get(typeDescriptorList.size() - 1));
        continue;
      }

      // At this depth the recursive call returned leaf properties without building builder, so
      // this child is built and listed here.
      localDescriptor = builder.properties(childDescriptors).build();

      localTypeDescriptors.add(localDescriptor);
      typeDescriptorList.add(localDescriptor);
    }

    List<PropertyDescriptor> typePropertyDescriptors =
        localTypeDescriptors.stream().map(NFTTypeGenerator::createLocalType).collect(Collectors.toList());

    currentDescriptor = currentBuilder.properties(typePropertyDescriptors).build();
    typeDescriptorList.add(currentDescriptor);

    return new PropertyDescriptor[]{createLocalType(currentDescriptor)};
  }

  /**
   * Key and label both take the referenced type's name, so each nested property is keyed like its
   * type, e.g. localType0.
   */
  private static LocalTypePropertyDescriptor createLocalType(LocalTypeDescriptor prevType) {
    return DomainSpecificLanguage.localTypeProperty(prevType).key(prevType.getName()).label(prevType.getName()).build();
  }

  private static TextPropertyDescriptor.TextPropertyDescriptorBuilder createDefaultTextPropertyBuilder(String key) {
    return DomainSpecificLanguage.textProperty().key(key).label(key);
  }
}
