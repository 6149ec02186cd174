/*
 * Evaluates an output expression tree against bindings that combine a fixed starting set with the
 * entries of an integration result. The starting bindings are either given directly or built from
 * a dictionary whose "diagnostics" entry is dropped. Each execution copies every result key into
 * those bindings in the FV domain, then evaluates the tree at the stored path. A static check
 * tells whether a stored value holds a usable output expression.
 */
package com.torneno.connectedsystems.http.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.TalsatraScriptContext;
import com.torneno.core.expr.TalsatraScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.services.ServiceContext;

public class IntegrationOutputExecutor {
   
   private final ServiceContext context;
   private final Tree tree;
   private final EvalPath evalPath;
   private final TalsatraBindings initialBindings;


   public IntegrationOutputExecutor(ServiceContext serviceContext, 
                              TalsatraBindings bindings, 
                              Tree tree, 
                              EvalPath evalPath) {
      this.context = serviceContext;
      this.tree = tree;
      this.initialBindings = bindings;
      this.evalPath = evalPath;
   }  

   public IntegrationOutputExecutor(ServiceContext serviceContext, 
                              Value<Dictionary> bindings, 
                              Tree tree, 
                              EvalPath evalPath) {
      this.context = serviceContext;
      this.tree = tree;
      // Builds a fresh bindings object from the dictionary, so values added later during execution
      // go into that object and not into the caller's dictionary.
      this.initialBindings = getBindingsFromDictionary(bindings);
      this.evalPath = evalPath;
   }  
   
   /**
    * Evaluation runs with the initialBindings object itself, after the result's entries have been
    * written into it.
    */
   public Value execWithRuntimeBindingsFromResult(Value<Dictionary> integrationResult) {
      //Actual execution
      TalsatraScriptContext scriptContext = TalsatraScriptContextBuilder.init()
                                                .serviceContext(context)
                                                .bindings(generateNewFunctionVariables(initialBindings, integrationResult))
                                                .build();
      // A checked ScriptException is wrapped in an unchecked RuntimeException, so callers handle
      // no checked exception.
      try {
         return tree.eval(evalPath, scriptContext);
      } catch (ScriptException e) {
         throw new RuntimeException(e);
      }
   }

  /**
   * True only for a non-null PARSE_TREE value whose content is a FreeformRule, or a ListAtIndices
   * with a non-null indices value; any other content gives false.
   */
  public static boolean isOutputExpressionPopulated(Value value) {
      return (value != null) && !value.isNull() && 
               Type.PARSE_TREE.getTypeId().equals(value.getLongType()) && 
               ((value.getValue() instanceof FreeformRule) ||
               isPopulatedListOfIndices(value));
   }

   private static boolean isPopulatedListOfIndices(Value value) {
      // Only the indices reference is checked for null; its contents are not inspected.
      return (value.getValue() instanceof ListAtIndices) && ((ListAtIndices) value.getValue()).getIndices() != null;
   }

   /**
    * Writes into the bindings object passed in rather than a copy; because that object is the
    * initialBindings field, keys from one result stay present in later calls.
    */
   private TalsatraBindings generateNewFunctionVariables(TalsatraBindings bindings, Value<Dictionary> dictionaryValue) {
      Dictionary dictionary = dictionaryValue.getValue();
      for (String key : dictionary.getKeys()) {
         bindings.set(Domain.FV, key, dictionary.getValue(key));
      }

      return bindings;
   } 

   private TalsatraBindings getBindingsFromDictionary(Value<Dictionary> bindings) {
      Dictionary bindingsDictionary = bindings.getValue();
      
      TalsatraBindings bindingsFromDictionary = new TalsatraBindings();

      for (String key : bindingsDictionary.getKeys()) {
         // Result diagnostics are not exposed as a binding; every other key becomes one.
         if("diagnostics".equals(key)) {
            continue;
         }

         Id currentId = new Id(key);
         bindingsFromDictionary.set(currentId, bindingsDictionary.getValue(key));
      }

      return bindingsFromDictionary;
   }

}
