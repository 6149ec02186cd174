/*
 * Builds a configuration whose types are shaped by integer counts stored under a "root" map in the
 * current state. The counts cover text, dropdown, list, nested local and tree local fields, plus a
 * tree fan-out. getConfigurationDescriptor reads these counts through typesToGenerate and passes
 * them to NFTTypeGenerator. It then builds a default state for the generated top-level type with a
 * NonTokenizingStateGenerator and returns all generated types together with that state. execute
 * and testConnection return null, and getConnectedSystemKeys returns an empty set.
 */
package com.torneno.connectedsystems.templateframework.templates.test;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.torneno.connectedsystems.DomainSpecificLanguage;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.legacy.LegacyConnectedSystemTemplateInfo;
import com.torneno.connectedsystems.templateframework.transformations.visitor.NonTokenizingStateGenerator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A simple template for testing the CSTF engine. This template can create an arbitrary number of text, choice and list
 * fields. It can also create an arbitrary number of nested local types or local tree types based on the respective
 * depth inputs to the template.
 */
public class NFTConnectedSystemTemplate implements LegacyConnectedSystemTemplate {

  public static final String NFT_TEMPLATE_SERVICE_NAME = "nft";
  public static final String ROOT_KEY = "root";
  public static final String NUM_TEXT_FIELDS_KEY = "numTextFields";
  public static final String NUM_DROPDOWN_FIELDS_KEY = "numDropdownFields";
  public static final String NUM_LOCAL_FIELDS_KEY = "numLocalFields";
  public static final String NUM_LOCAL_TREE_FIELDS_KEY = "numTreeLocalFields";
  public static final String NUM_LIST_FIELDS_KEY = "numListFields";
  public static final String FAN_OUT_KEY = "fanOut";
  /**
   * Every count lives one level under the "root" property, so each path is root followed by the
   * count's key, e.g. root/numTextFields.
   */
  public static final PropertyPath PATH_TO_NUM_TEXT_FIELDS = new PropertyPath(ROOT_KEY, NUM_TEXT_FIELDS_KEY);
  public static final PropertyPath PATH_TO_NUM_DROPDOWN_FIELDS = new PropertyPath(ROOT_KEY, NUM_DROPDOWN_FIELDS_KEY);
  public static final PropertyPath PATH_TO_NUM_LOCAL_TYPE_FIELDS = new PropertyPath(ROOT_KEY, NUM_LOCAL_FIELDS_KEY);
  public static final PropertyPath PATH_TO_NUM_TREE_LOCAL_TYPE_FIELDS = new PropertyPath(ROOT_KEY, NUM_LOCAL_TREE_FIELDS_KEY);
  public static final PropertyPath PATH_TO_NUM_LIST_TYPE_FIELDS = new PropertyPath(ROOT_KEY, NUM_LIST_FIELDS_KEY);
  public static final PropertyPath PATH_TO_FAN_OUT = new PropertyPath(ROOT_KEY, FAN_OUT_KEY);
  /**
   * Built once when the class loads; getInfo returns this same instance whatever locale is asked
   * for.
   */
  private static final LegacyConnectedSystemTemplateInfo TEMPLATE_INFO = new LegacyConnectedSystemTemplateInfo(NFT_TEMPLATE_SERVICE_NAME, "CSTF NFT test",
      "Helps test CSTF", Arrays.asList("obj_connected_system_default_logo80px.svg"));

  @Override
  public LegacyConnectedSystemTemplateInfo getInfo(Locale locale) {
    return TEMPLATE_INFO;
  }

  @Override
  public ConfigurationDescriptor getConfigurationDescriptor(ConfigurationDescriptor currentConfigurationDescriptor,
      PropertyPath updatedProperty, ExecutionContext executionContext) {

    // Wraps the incoming descriptor's state so counts can be looked up by path; the descriptor
    // must be non-null, as getState is called on it directly.
    PropertyState rootState = DomainSpecificLanguage.state().setValue(currentConfigurationDescriptor.getState());
    NFTTypeGeneratorConfig nftTypeGeneratorConfig = typesToGenerate(rootState);

    // The result carries both the full type list and the top-level NFT_TYPE, which is the list's
    // last element.
    NFTTypeGeneratorResult nftTypeGeneratorResult = NFTTypeGenerator.generateNFTTypes(nftTypeGeneratorConfig);

    List<LocalTypeDescriptor> allTypeDescriptors = nftTypeGeneratorResult.getTypeDescriptorList();
    LocalTypeDescriptor typesToGenerate = nftTypeGeneratorResult.getTopLevelLocalType();

    // The state generator receives every generated type, not only the top-level one, since the
    // top-level type's properties point at the nested local types.
    StateGenerator stateGenerator = new NonTokenizingStateGenerator(allTypeDescriptors);
    // The returned state is a fresh default for the generated types; neither the counts read above
    // nor any earlier values are copied into it.
    PropertyState state = stateGenerator.generateDefaultState(typesToGenerate);

    return ConfigurationDescriptor.builder()
        .withTypes(allTypeDescriptors)
        .withState(state)
        .build();
  }

  /**
   * Turns the root map's counts into a generator config; when the root map is empty every count
   * stays 0 and fan-out stays at its default of 2. The root value must be a Map, otherwise the
   * cast throws ClassCastException.
   */
  private NFTTypeGeneratorConfig typesToGenerate(PropertyState rootState) {
    NFTTypeGeneratorConfig nftTypeGeneratorConfig = new NFTTypeGeneratorConfig();
    if (!((Map) rootState.getValue()).isEmpty()) {
      int numTextFields = getNumFieldsToGenerate(PATH_TO_NUM_TEXT_FIELDS, rootState);
      int numDropdownFields = getNumFieldsToGenerate(PATH_TO_NUM_DROPDOWN_FIELDS, rootState);
      int numListFields = getNumFieldsToGenerate(PATH_TO_NUM_LIST_TYPE_FIELDS, rootState);
      int numLocalFields = getNumFieldsToGenerate(PATH_TO_NUM_LOCAL_TYPE_FIELDS, rootState);
      int numTreeLocalFields = getNumFieldsToGenerate(PATH_TO_NUM_TREE_LOCAL_TYPE_FIELDS, rootState);
      // Once the root map has any entry, the two-argument setter below always overwrites fan-out,
      // so a missing fanOut entry yields 0 rather than the default 2.
      int treeLocalFanOut = getFanOut(rootState);

      nftTypeGeneratorConfig.numTextFields(numTextFields)
          .numDropdownFields(numDropdownFields)
          .numListTypeFields(numListFields)
          .numLocalTypeFields(numLocalFields)
          .numTreeLocalTypeFields(numTreeLocalFields, treeLocalFanOut);
    }

    return nftTypeGeneratorConfig;
  }

  private int getFanOut(PropertyState rootState) {
    return getNumFieldsToGenerate(PATH_TO_FAN_OUT, rootState);
  }

  /**
   * Returns 0 when nothing is stored at the path. A stored value must be an Integer because the
   * cast unboxes it: a Long or String throws ClassCastException and a null value throws
   * NullPointerException.
   */
  private int getNumFieldsToGenerate(PropertyPath path, PropertyState state) {
    int numFieldsToGenerate = 0;
    PropertyState fieldPropertyState = state.getPropertyStateAtPath(path);
    if (fieldPropertyState != null) {
      numFieldsToGenerate = (int) fieldPropertyState.getValue();
    }
    return numFieldsToGenerate;
  }

  @Override
  public IntegrationResponse execute(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    return null;
  }

  @Override
  public TestConnectionResult testConnection(ConfigurationDescriptor configurationDescriptor, ExecutionContext executionContext) {
    return null;
  }

  @Override
  public Set<String> getConnectedSystemKeys() {
    return new HashSet<>();
  }
}
