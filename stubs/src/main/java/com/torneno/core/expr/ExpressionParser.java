// Stand-in for the platform: a recursive-descent parser of the expression language, as far as the
// project writes and checks expressions: literals ("text" with "" for a quote, numbers, true,
// false, null), lists {a, b}, dictionaries {key: value}, variables and calls domain!name(args)
// with keyword arguments (name: value), type!{namespace}Name, indexes x[i], fields x.key, the
// operators : (assignment) = <> < > <= >= & + - * / and parentheses.
package com.torneno.core.expr;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.bind.TalsatraBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.AssignOperator;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.ListAtIndices;
import com.torneno.core.expr.tree.SpecialFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

@SuppressWarnings({"rawtypes", "unchecked"})
final class ExpressionParser {
  private final String text;
  private int pos;

  ExpressionParser(String text) {
    this.text = text == null ? "" : text;
  }

  Tree parse() throws ScriptException {
    Tree tree = assignment();
    skipSpace();
    if (pos < text.length()) {
      throw error("Unexpected \"" + text.charAt(pos) + "\"");
    }
    return tree;
  }

  private ScriptException error(String message) {
    return new ScriptException("Expression evaluation error: " + message + " at position " + (pos + 1) + " of: " + text);
  }

  private void skipSpace() {
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (Character.isWhitespace(c)) {
        pos++;
      } else if (text.startsWith("/*", pos)) {
        int end = text.indexOf("*/", pos + 2);
        pos = end < 0 ? text.length() : end + 2;
      } else {
        return;
      }
    }
  }

  private boolean accept(String token) {
    skipSpace();
    if (text.startsWith(token, pos)) {
      pos += token.length();
      return true;
    }
    return false;
  }

  private void expect(String token) throws ScriptException {
    if (!accept(token)) {
      throw error("Expected \"" + token + "\"");
    }
  }

  private Tree assignment() throws ScriptException {
    int start = pos;
    Tree left = comparison();
    if (accept(":")) {
      Tree right = assignment();
      return new AssignOperator(source(start), left, right);
    }
    return left;
  }

  private Tree comparison() throws ScriptException {
    int start = pos;
    Tree left = concatenation();
    while (true) {
      String op = accept("<=") ? "<=" : accept(">=") ? ">=" : accept("<>") ? "<>" : accept("=") ? "="
          : accept("<") ? "<" : accept(">") ? ">" : null;
      if (op == null) {
        return left;
      }
      left = new Binary(source(start), op, left, concatenation());
    }
  }

  private Tree concatenation() throws ScriptException {
    int start = pos;
    Tree left = additive();
    while (accept("&")) {
      left = new Binary(source(start), "&", left, additive());
    }
    return left;
  }

  private Tree additive() throws ScriptException {
    int start = pos;
    Tree left = multiplicative();
    while (true) {
      String op = accept("+") ? "+" : accept("-") ? "-" : null;
      if (op == null) {
        return left;
      }
      left = new Binary(source(start), op, left, multiplicative());
    }
  }

  private Tree multiplicative() throws ScriptException {
    int start = pos;
    Tree left = unary();
    while (true) {
      String op = accept("*") ? "*" : accept("/") ? "/" : null;
      if (op == null) {
        return left;
      }
      left = new Binary(source(start), op, left, unary());
    }
  }

  private Tree unary() throws ScriptException {
    int start = pos;
    if (accept("-")) {
      return new Binary(source(start), "-", new IsLiteral(source(start), Type.INTEGER.valueOf(0)), unary());
    }
    return postfix();
  }

  private Tree postfix() throws ScriptException {
    int start = pos;
    Tree tree = primary();
    while (true) {
      if (accept("[")) {
        List<Tree> indices = new ArrayList<>();
        do {
          indices.add(assignment());
        } while (accept(","));
        expect("]");
        tree = new ListAtIndices(source(start), tree, indices.toArray(new Tree[0]));
      } else if (accept(".")) {
        String name = identifier();
        if (name == null) {
          throw error("Expected a field name");
        }
        tree = new Field(source(start), tree, name);
      } else {
        return tree;
      }
    }
  }

  private TokenText source(int start) {
    return new TokenText(text.substring(start, pos).trim());
  }

  private String identifier() {
    skipSpace();
    int start = pos;
    while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
      pos++;
    }
    return pos > start && !Character.isDigit(text.charAt(start)) ? text.substring(start, pos) : null;
  }

  private Tree primary() throws ScriptException {
    skipSpace();
    int start = pos;
    if (pos >= text.length()) {
      throw error("Unexpected end");
    }
    char c = text.charAt(pos);
    if (c == '"') {
      return new IsLiteral(null, Type.STRING.valueOf(string()));
    }
    if (Character.isDigit(c) || c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
      return number();
    }
    if (accept("(")) {
      Tree inner = assignment();
      expect(")");
      return inner;
    }
    if (accept("{")) {
      return braces(start);
    }
    String name = identifier();
    if (name == null) {
      throw error("Unexpected \"" + c + "\"");
    }
    if (text.startsWith("!", pos)) {
      pos++;
      if ("type".equalsIgnoreCase(name) && text.startsWith("{", pos)) {
        int end = text.indexOf('}', pos);
        if (end < 0) {
          throw error("Unclosed type name");
        }
        pos = end + 1;
        int localStart = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "(),}]".indexOf(text.charAt(pos)) < 0) {
          pos++;
        }
        String qname = text.substring(text.indexOf('{', start), localStart) + text.substring(localStart, pos);
        Type type;
        try {
          type = Type.getType(QName.valueOf(qname));
        } catch (IllegalArgumentException e) {
          throw error("Unknown type " + qname);
        }
        IsLiteral literal = new IsLiteral(source(start), Type.TYPE.valueOf(type));
        skipSpace();
        if (text.startsWith("(", pos)) {
          return new Call(source(start), new Id(Domain.SYS, "cast"), new Tree[] {literal, braces(pos++)});
        }
        return literal;
      }
      String local = identifier();
      if (local == null) {
        throw error("Expected a name after " + name + "!");
      }
      Domain domain = Domain.fromPrefix(name);
      // A domain the stand-in does not hold (a!, rule!, cons! ...) is kept in the name; such names
      // parse but do not evaluate.
      return nameOrCall(start, domain == null ? new Id(null, name + "!" + local) : new Id(domain, local));
    }
    if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
      return new IsLiteral(source(start), Type.BOOLEAN.valueOf("true".equalsIgnoreCase(name) ? 1 : 0));
    }
    if ("null".equalsIgnoreCase(name)) {
      return new IsLiteral(source(start), Type.NULL.nullValue());
    }
    skipSpace();
    if (text.startsWith("(", pos)) {
      return nameOrCall(start, new Id(Domain.SYS, name));
    }
    return new Variable(source(start), new Id(null, name));
  }

  private String string() throws ScriptException {
    StringBuilder sb = new StringBuilder();
    pos++;
    while (true) {
      if (pos >= text.length()) {
        throw error("Unclosed text");
      }
      char c = text.charAt(pos++);
      if (c == '"') {
        if (pos < text.length() && text.charAt(pos) == '"') {
          sb.append('"');
          pos++;
        } else {
          return sb.toString();
        }
      } else {
        sb.append(c);
      }
    }
  }

  private Tree number() {
    int start = pos;
    while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
      pos++;
    }
    boolean decimal = false;
    if (pos < text.length() && text.charAt(pos) == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
      decimal = true;
      pos++;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        pos++;
      }
    }
    String digits = text.substring(start, pos);
    return new IsLiteral(source(start), decimal ? Type.DOUBLE.valueOf(Double.valueOf(digits)) : Type.INTEGER.valueOf(Integer.valueOf(digits)));
  }

  /** {a, b} is a list; {key: value, ...} a dictionary (so are the arguments of a type's constructor). */
  private Tree braces(int start) throws ScriptException {
    boolean constructor = text.charAt(start) == '(';
    String close = constructor ? ")" : "}";
    List<Tree> items = new ArrayList<>();
    if (!accept(close)) {
      do {
        items.add(assignment());
      } while (accept(","));
      expect(close);
    }
    boolean dictionary = !items.isEmpty() && items.stream().allMatch(t -> t instanceof AssignOperator && keyOf(((AssignOperator) t).getBody()[0]) != null);
    if (dictionary) {
      return new DictionaryLiteral(source(start), items.toArray(new Tree[0]));
    }
    return new ListLiteral(source(start), items.toArray(new Tree[0]));
  }

  static String keyOf(Tree tree) {
    if (tree instanceof Variable && ((Variable) tree).id.getDomain() == null) {
      return ((Variable) tree).id.getName();
    }
    if (tree instanceof IsLiteral && ((IsLiteral) tree).getValue().getValue() instanceof String) {
      return (String) ((IsLiteral) tree).getValue().getValue();
    }
    return null;
  }

  private Tree nameOrCall(int start, Id id) throws ScriptException {
    if (!accept("(")) {
      return new Variable(source(start), id);
    }
    List<Tree> args = new ArrayList<>();
    if (!accept(")")) {
      do {
        args.add(assignment());
      } while (accept(","));
      expect(")");
    }
    Tree[] body = args.toArray(new Tree[0]);
    SpecialFactory special = SpecialFunctionSupplier.find(id);
    if (special != null) {
      return (Tree) special.newInstance(source(start), id, Args.of(id.getName(), body));
    }
    return new Call(source(start), id, body);
  }

  // ---- nodes ----

  static Value lookup(TalsatraScriptContext context, Id id) {
    for (TalsatraScriptContext c = context; c != null; c = c.getTalsatraScriptParent()) {
      TalsatraBindings bindings = c.getBindings();
      if (bindings.containsKey(id)) {
        return bindings.get(id);
      }
    }
    throw new InvalidVariableScriptException(id.toString());
  }

  static final class Variable extends Tree {
    final Id id;

    Variable(TokenText source, Id id) {
      super(source, null);
      this.id = id;
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) {
      return lookup(context, id);
    }
  }

  static final class Field extends Tree {
    private final String name;

    Field(TokenText source, Tree target, String name) {
      super(source, new Tree[] {target});
      this.name = name;
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      Value target = getBody()[0].eval(evalPath, context);
      return target.select(new Value[] {Type.STRING.valueOf(name)}, context.getSession());
    }
  }

  static final class ListLiteral extends Tree {
    ListLiteral(TokenText source, Tree[] items) {
      super(source, items);
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      List<Object> values = new ArrayList<>();
      for (Tree item : getBody()) {
        values.add(item.eval(evalPath, context));
      }
      return Value.valueOf(context.getSession(), values);
    }
  }

  static final class DictionaryLiteral extends Tree {
    DictionaryLiteral(TokenText source, Tree[] entries) {
      super(source, entries);
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Tree entry : getBody()) {
        Tree[] pair = entry.getBody();
        map.put(keyOf(pair[0]), pair[1].eval(evalPath, context));
      }
      return Value.valueOf(context.getSession(), map);
    }
  }

  /** A call of a function the expression engine holds (see FunctionSupplier); with() binds locals. */
  static final class Call extends Tree {
    private final Id id;

    Call(TokenText source, Id id, Tree[] args) {
      super(source, args);
      this.id = id;
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      Tree[] args = getBody();
      if (id.getDomain() == Domain.SYS && "with".equalsIgnoreCase(id.getName())) {
        return with(args, evalPath, context);
      }
      Function function = FunctionSupplier.find(id);
      if (function == null && id.getDomain() == Domain.SYS && "cast".equalsIgnoreCase(id.getName()) && args.length == 2) {
        Type type = (Type) args[0].eval(evalPath, context).getValue();
        return type.cast(args[1].eval(evalPath, context), context.getSession());
      }
      if (function == null) {
        throw new ScriptException("Expression evaluation error: the function " + id + " does not exist");
      }
      String[] keywords = function.getKeywords();
      List<Value> positional = new ArrayList<>();
      Map<String, Value> named = new LinkedHashMap<>();
      for (Tree arg : args) {
        String key = arg instanceof AssignOperator ? keyOf(arg.getBody()[0]) : null;
        if (key != null && keywords != null) {
          named.put(key.toLowerCase(), arg.getBody()[1].eval(evalPath, context));
        } else {
          positional.add(arg.eval(evalPath, context));
        }
      }
      if (!named.isEmpty()) {
        int last = -1;
        Value[] byKeyword = new Value[keywords.length];
        for (int i = 0; i < keywords.length; i++) {
          byKeyword[i] = named.remove(keywords[i].toLowerCase());
          if (byKeyword[i] != null) {
            last = i;
          }
        }
        if (!named.isEmpty() || !positional.isEmpty()) {
          throw new ScriptException("Expression evaluation error: invalid keyword arguments for " + id);
        }
        for (int i = 0; i <= last; i++) {
          positional.add(byKeyword[i] == null ? Type.NULL.nullValue() : byKeyword[i]);
        }
      }
      return function.eval(evalPath, positional.toArray(new Value[0]), context);
    }

    private static Value with(Tree[] args, EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      if (args.length == 0) {
        throw new ScriptException("Expression evaluation error: with() needs an expression");
      }
      TalsatraBindings locals = new TalsatraBindings();
      TalsatraScriptContext inner = TalsatraScriptContextBuilder.init().parent(context).bindings(locals).build();
      for (int i = 0; i < args.length - 1; i++) {
        if (!(args[i] instanceof AssignOperator) || !(args[i].getBody()[0] instanceof Variable)) {
          throw new ScriptException("Expression evaluation error: with() takes local!name: value definitions");
        }
        locals.set(((Variable) args[i].getBody()[0]).id, args[i].getBody()[1].eval(evalPath, inner));
      }
      return args[args.length - 1].eval(evalPath, inner);
    }
  }

  /** Comparisons (=, <>, <, >, <=, >=), text joining (&) and arithmetic (+, -, *, /). */
  static final class Binary extends Tree {
    private final String op;

    Binary(TokenText source, String op, Tree left, Tree right) {
      super(source, new Tree[] {left, right});
      this.op = op;
    }

    @Override
    public Value eval(EvalPath evalPath, TalsatraScriptContext context) throws ScriptException {
      Session session = context == null ? DefaultSession.getDefaultSession() : context.getSession();
      Value left = Devariant.devariant(getBody()[0].eval(evalPath, context));
      Value right = Devariant.devariant(getBody()[1].eval(evalPath, context));
      switch (op) {
        case "&":
          return Type.STRING.valueOf(left.toString() + right.toString());
        case "=":
          return Type.getBooleanValue(equal(left, right));
        case "<>":
          return Type.getBooleanValue(!equal(left, right));
        default:
          break;
      }
      boolean decimal = left.getValue() instanceof Double || right.getValue() instanceof Double || "/".equals(op);
      if (op.length() <= 2 && "<><=>=".contains(op)) {
        int cmp = left.getValue() instanceof String && right.getValue() instanceof String
            ? ((String) left.getValue()).compareToIgnoreCase((String) right.getValue())
            : Double.compare(Type.DOUBLE.castStorage(left, session), Type.DOUBLE.castStorage(right, session));
        boolean result = "<".equals(op) ? cmp < 0 : ">".equals(op) ? cmp > 0 : "<=".equals(op) ? cmp <= 0 : cmp >= 0;
        return Type.getBooleanValue(result);
      }
      if (decimal) {
        double a = nz(Type.DOUBLE.castStorage(left, session));
        double b = nz(Type.DOUBLE.castStorage(right, session));
        double r = "+".equals(op) ? a + b : "-".equals(op) ? a - b : "*".equals(op) ? a * b : a / b;
        return Type.DOUBLE.valueOf(r);
      }
      int a = left.intValue();
      int b = right.intValue();
      return Type.INTEGER.valueOf("+".equals(op) ? a + b : "-".equals(op) ? a - b : a * b);
    }

    private static double nz(Double d) {
      return d == null ? 0d : d;
    }

    private static boolean equal(Value a, Value b) {
      if (a.getValue() instanceof String && b.getValue() instanceof String) {
        return ((String) a.getValue()).equalsIgnoreCase((String) b.getValue());
      }
      if (a.getValue() instanceof Number && b.getValue() instanceof Number && a.getType() != Type.BOOLEAN) {
        return ((Number) a.getValue()).doubleValue() == ((Number) b.getValue()).doubleValue();
      }
      return new Variant(a).equals(new Variant(b));
    }
  }
}
