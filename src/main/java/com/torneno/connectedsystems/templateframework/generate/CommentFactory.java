/*
 * Builds the text of a comment that describes a property, for use inside generated expressions.
 * generateComment picks a generator by descriptor kind. A null descriptor yields no comment. A
 * text descriptor lists its choice values and falls back to its placeholder. Any other descriptor
 * renders its placeholder through a localized resource bundle message. Each non-null result passes
 * through sanitize, so it cannot close an enclosing block comment early.
 */
package com.torneno.connectedsystems.templateframework.generate;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

/**
 * Generates a comment from a PropertyDescriptor.
 */
public class CommentFactory {

  public String generateComment(PropertyDescriptor propertyDescriptor, Locale locale) {
    CommentGenerator commentGenerator = getCommentGenerator(propertyDescriptor, locale);
    return commentGenerator.generateComment();
  }

  private CommentGenerator getCommentGenerator(PropertyDescriptor propertyDescriptor, Locale locale) {
    // The bundle is loaded for the given locale on every call, even when the descriptor is null.
    ResourceBundle bundle = ResourceBundle.getBundle("data/com/torneno/connectedsystems/templateframework/resources", locale);
    if (propertyDescriptor == null) {
        return new NullCommentGenerator();
    } else if (propertyDescriptor instanceof TextPropertyDescriptor) {
        TextPropertyDescriptor textPropertyDescriptor = (TextPropertyDescriptor) propertyDescriptor;
        return new TextPropertyCommentGenerator(textPropertyDescriptor, bundle);
    } else {
      return new DefaultCommentGenerator(propertyDescriptor, bundle);
    }
  }

  interface CommentGenerator {
    String generateComment();
  }

  abstract static class AbstractPropertyDescriptorGenerator<T extends PropertyDescriptor>
      implements CommentGenerator {
    protected final T propertyDescriptor;

    public AbstractPropertyDescriptorGenerator(T propertyDescriptor) {
      this.propertyDescriptor = propertyDescriptor;
    }

    @Override
    public String generateComment() {
      // Subclasses supply raw text and sanitizing happens only here. A generator that calls
      // another generator's getUnsanitizedComment directly gets raw text and relies on its own
      // generateComment to sanitize it.
      return sanitize(getUnsanitizedComment(propertyDescriptor));
    }

    abstract String getUnsanitizedComment(T propertyDescriptor);

    private String sanitize(String comment) {
      if (comment == null) {
        return null;
      }
      // Replace */ in the description to avoid escaping comment blocks.
      return comment.replace("*/", "*\\/");
    }
  }

  static final class TextPropertyCommentGenerator extends AbstractPropertyDescriptorGenerator<TextPropertyDescriptor> {
    private DefaultCommentGenerator defaultCommentGenerator;

    private TextPropertyCommentGenerator(
        TextPropertyDescriptor textPropertyDescriptor,
        ResourceBundle resourceBundle) {
      super(textPropertyDescriptor);
      // Delegate for the placeholder fallback. It shares the same descriptor and bundle, and its
      // raw text is sanitized by this generator's generateComment.
      this.defaultCommentGenerator = new DefaultCommentGenerator(textPropertyDescriptor, resourceBundle);
    }

    @Override
    String getUnsanitizedComment(TextPropertyDescriptor propertyDescriptor) {
      String choicesAsComment = choicesAsComment(propertyDescriptor);
      // Choices win over the placeholder. With choice values "A" and "B" the comment is "A, B"
      // whatever the placeholder says; with no choices it falls back to the placeholder message.
      return choicesAsComment == null
          ? defaultCommentGenerator.getUnsanitizedComment(propertyDescriptor)
          : choicesAsComment;
    }

    private String choicesAsComment(TextPropertyDescriptor p) {
      List<Choice> choices = p.getChoices();
      if (choices == null || choices.isEmpty()) {
        return null;
      }
      // Each choice value is cast to String and the values are joined with a comma and a space.
      String choicesAsString =
          choices.stream()
                 .map(c -> (String) c.getValue())
                 .collect(Collectors.joining(", "));
      return choicesAsString;
    }
  }

  static final class DefaultCommentGenerator extends AbstractPropertyDescriptorGenerator<PropertyDescriptor> {
    private NullCommentGenerator nullCommentGenerator = new NullCommentGenerator();

    public static final String COMMENT_PLACEHOLDER_KEY = "generation.comment.placeholder";
    private final ResourceBundle bundle;

    private DefaultCommentGenerator(PropertyDescriptor propertyDescriptor, ResourceBundle bundle) {
      super(propertyDescriptor);
      this.bundle = bundle;
    }

    @Override
    String getUnsanitizedComment(PropertyDescriptor propertyDescriptor) {
      String placeholder = propertyDescriptor.getPlaceholder();
      // Without a placeholder the result is null, meaning no comment. Otherwise BundleUtils
      // inserts the placeholder into the message stored under COMMENT_PLACEHOLDER_KEY.
      return placeholder == null ?
          nullCommentGenerator.generateComment() :
          BundleUtils.getText(bundle, COMMENT_PLACEHOLDER_KEY, placeholder);
    }
  }

  /**
   * Serves a null descriptor and the no-placeholder case. ExprAndComment later renders its null
   * result as an empty string.
   */
  static final class NullCommentGenerator implements CommentGenerator {
    @Override public String generateComment() {
      return null;
    }
  }
}
