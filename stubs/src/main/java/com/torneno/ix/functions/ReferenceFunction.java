// Stand-in for the platform: the expression function reference_talsatra_internal(typeId, uuid)
// that export writes for a design-object reference. It answers the object's id in this environment
// as a value of the type; a reference that binds to nothing answers the value bound under
// BINDING_ALLOW_MISSING_REFERENCES for the type's Java class, or fails.
package com.torneno.ix.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.binding.BinderFacade;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ReferenceFunction extends Function {
  public static final String FN_NAME = "reference_talsatra_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final Id UPDATE_REFERENCED_ID = new Id(Domain.SYS, "ix_updateReferencedId");
  public static final Id BINDING_ALLOW_MISSING_REFERENCES = new Id(Domain.SYS, "ix_allowMissingReferences");

  private final transient BinderFacade binderFacade;

  public ReferenceFunction(BinderFacade binderFacade) {
    this.binderFacade = binderFacade;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException {
    check(args, 2, 2);
    Type type = Type.getType(((Number) args[0].getValue()).longValue());
    String uuid = String.valueOf(args[1].getValue());
    Long id = binderFacade.getId(uuid);
    if (id != null) {
      return type.valueOf(id.intValue());
    }
    Value allowed = context == null || context.getBindings() == null ? null : context.getBindings().get(BINDING_ALLOW_MISSING_REFERENCES);
    if (allowed != null && allowed.getValue() instanceof Dictionary) {
      Value missing = ((Dictionary) allowed.getValue()).getDevariantValue(Integer.class.getCanonicalName());
      if (missing != null) {
        return type.valueOf(missing.getValue());
      }
    }
    throw new ScriptException("No object of type " + type.getTypeName() + " with uuid " + uuid);
  }
}
