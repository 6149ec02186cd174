package com.torneno.connectedsystems.http.converter;

import org.apache.http.entity.ContentType;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * Enum to communicate to bundle the display hint for the ContentType in a multipart form part
 * <p>TEXT hint would be for text/plain and its subtypes, and for unregistered types</p>
 * <p>BINARY hint would be for everything else</p>
 */
public enum ContentTypeDisplayHint {
  BINARY,
  TEXT;

  /**
   * Determines the display hint based on the content type
   *
   * @param contentType The content type of the request body
   * @return BINARY if the media type is considered to be binary or TEXT otherwise
   */
  public static ContentTypeDisplayHint getHint(ContentType contentType) {
    boolean isBinary = isBinary(contentType);
    ContentTypeDisplayHint displayHint = (isBinary) ? BINARY : TEXT;
    return displayHint;
  }
  
  /**
   * This method will decide if the {@link ContentType} is a media type that has binary data.
   * Mime types that are not registered with the default MimeTypes are not considered binary.
   *
   * @param contentType The content type of the request body
   * @return true if the media type is considered to be binary
   */
  private static boolean isBinary(ContentType contentType) {
    MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();
    try {
      // getMimeType excludes parameters, so "text/csv; charset=UTF-8" is looked up as "text/csv".
      final MimeType mimeType = mimeTypes.getRegisteredMimeType(contentType.getMimeType());
      // Types unknown to Tika's default registry fall back to TEXT.
      if (mimeType == null) {
        return false;
      }
      MediaType mediaType = mimeType.getType();
      return isBinary(mediaType);      
    } catch (MimeTypeException ex) {
      return false;
    }
    
  }
  
  /**
   * This method recursively walks the supertypes of the {@link MediaType}. Reaching text/plain means
   * the type is textual; reaching a type without a supertype means it is binary.
   * @param mediaType  The media type to evaluate
   * @return true if the input MediaType does not descend from text/plain
   */
  private static boolean isBinary(MediaType mediaType) {
    // text/plain and its subtypes are not binary
    if (mediaType.equals(MediaType.TEXT_PLAIN)) {
      return false;
    }
    final MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();
    final MediaTypeRegistry mediaTypeRegistry = mimeTypes.getMediaTypeRegistry();
    final MediaType superType = mediaTypeRegistry.getSupertype(mediaType);
    // A type that is its own supertype counts as having none, which also ends the recursion; a
    // chain that reaches text/plain gives TEXT, and one that stops anywhere else gives BINARY.
    final boolean hasSuperType = superType != null && !superType.equals(mediaType);
    if (!hasSuperType) {
      return true;
    }
    
    return isBinary(superType);
  }
}
