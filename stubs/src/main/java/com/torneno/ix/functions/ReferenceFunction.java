// Stand-in for the platform: sys!reference_talsatra_internal(type id, uuid), the expression form of
// an object reference. It answers the document with that uuid. A missing document fails the
// evaluation, unless the binding BINDING_ALLOW_MISSING_REFERENCES holds a stand-in value for the
// reference's Java class (then that value becomes the document id).
package com.torneno.ix.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.ix.binding.BinderFacade;

public class ReferenceFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "reference_talsatra_internal");
  /** When true, the reference answers the id the object has in this environment. */
  public static final Id UPDATE_REFERENCED_ID = new Id(Domain.SYS, "reference_updateReferencedId");
  /** A dictionary from a Java class name to the value a missing reference of that class answers. */
  public static final Id BINDING_ALLOW_MISSING_REFERENCES = new Id(Domain.SYS, "reference_allowMissingReferences");

  private final transient BinderFacade binderFacade;

  public ReferenceFunction(BinderFacade binderFacade) {
    this.binderFacade = binderFacade;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, TalsatraScriptContext context) throws ScriptException {
    if (args.length != 2) {
      throw new ScriptException("reference_talsatra_internal takes 2 arguments, got " + args.length);
    }
    String uuid = (String) Devariant.devariant(args[1]).getValue();
    Integer id = binderFacade.getDocumentId(uuid);
    if (id != null) {
      return Type.DOCUMENT.valueOf(id);
    }
    Value allowed = context.getBindings() == null ? null : context.getBindings().get(BINDING_ALLOW_MISSING_REFERENCES);
    Value missing = allowed == null ? null
        : ((Dictionary) Devariant.devariant(allowed).getValue()).getValue(Integer.class.getCanonicalName());
    if (missing == null || missing.isNull()) {
      throw new ScriptException("No document with uuid " + uuid);
    }
    return Type.DOCUMENT.valueOf(Devariant.devariant(missing).getValue());
  }
}
