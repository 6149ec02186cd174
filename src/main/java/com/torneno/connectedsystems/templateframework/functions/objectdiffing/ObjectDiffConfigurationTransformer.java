/*
 * Prepares a configuration descriptor's state for diffing. The "state" field is walked with
 * ObjectDiffStateTransformationVisitor, which rewrites typed values and records per-value metadata
 * in a map shared through the Context. The collected metadata is then stored in the transformed
 * state under DIFF_METADATA, and the state is written back into the descriptor. The session is
 * used for select and insert, and it is also passed through the context to the visitor for its
 * locale.
 */
package com.torneno.connectedsystems.templateframework.functions.objectdiffing;

import com.torneno.connectedsystems.templateframework.transformations.visitor.Context;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.Mapper;
import com.torneno.connectedsystems.templateframework.transformations.visitor.mapper.factory.ValueMapperFactory;
import com.torneno.connectedsystems.templateframework.types.TypeRegistry;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.HashMap;
import java.util.Map;

public class ObjectDiffConfigurationTransformer {

  /** Context key for diff metadata values */
  public static final String DIFF_METADATA_KEY = "DIFF_METADATA";
  /** Context key for the session */
  public static final String SESSION_KEY = "SESSION";
  /** State field key in ConfigurationDescriptorUiForm */
  private final Value[] STATE_INDEX = {Type.STRING.valueOf("state")};

  private final TypeRegistry typeRegistry;
  private final ValueMapperFactory valueMapperFactory;

  public ObjectDiffConfigurationTransformer(
      TypeRegistry typeRegistry, ValueMapperFactory valueMapperFactory) {
    this.typeRegistry = typeRegistry;
    this.valueMapperFactory = valueMapperFactory;
  }

  public Value transformConfiguration(Value configurationDescriptor, Session session) {
    Value state = configurationDescriptor.select(STATE_INDEX, session);
    Mapper<Object, Context<Object>> objectContextMapper = valueMapperFactory.createValueMapper();
    Context<Object> diffContext = new Context<>();
    // Put diff metadata in diffContext
    Map<String, Value> metadataMap = new HashMap<>();
    // Both entries must be in the context before the walk, because the visitor reads the session
    // and writes metadata into this map.
    diffContext.put(DIFF_METADATA_KEY, metadataMap);
    diffContext.put(SESSION_KEY, session);
    ObjectDiffStateTransformationVisitor visitor =
        new ObjectDiffStateTransformationVisitor(typeRegistry);
    Value transformedState = (Value) objectContextMapper.transform(state, visitor, diffContext);
    // Add diff metadata to state object
    Value[] metadataIndex = {Type.STRING.valueOf(DIFF_METADATA_KEY)};
    // Built only after the walk, when the map holds every recorded entry; an empty map still
    // produces a DIFF_METADATA entry.
    Value metadata = Type.DICTIONARY.valueOf(Dictionary.of(metadataMap, session));
    transformedState = transformedState.insert(metadataIndex, metadata, session);
    // Returns the descriptor with "state" replaced by the transformed state.
    return configurationDescriptor.insert(STATE_INDEX, transformedState, session);
  }
}
