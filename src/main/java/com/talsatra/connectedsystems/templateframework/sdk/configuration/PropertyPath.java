package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The location of a property state inside another: each segment is a String (a property key of a
 * local type) or an Integer (a 0-based index into a list). A path is never changed; addSegment
 * returns a new path.
 */
public final class PropertyPath implements Iterable<Object> {

  private final List<Object> segments;

  public PropertyPath(Object... segments) {
    this(Arrays.asList(segments));
  }

  public PropertyPath(List<Object> segments) {
    this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
  }

  public PropertyPath addSegment(String segment) {
    return withSegment(segment);
  }

  public PropertyPath addSegment(int segment) {
    return withSegment(segment);
  }

  private PropertyPath withSegment(Object segment) {
    List<Object> newSegments = new ArrayList<>(segments);
    newSegments.add(segment);
    return new PropertyPath(newSegments);
  }

  @Override
  public Iterator<Object> iterator() {
    return segments.iterator();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PropertyPath && segments.equals(((PropertyPath) other).segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for (Object segment : segments) {
      builder.append('/').append(segment);
    }
    return builder.toString();
  }
}
