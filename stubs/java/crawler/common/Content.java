// Stand-in for the host platform's crawler content (crawler.common.Content): what a fetcher returns for one URL.
package crawler.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Content {

  public enum Kind { DOCUMENT, CONTAINER, UNMODIFIED, DISCARDED, DELETED }

  /** Returned for a URL that no longer exists. */
  public static final Content DELETED = new Content(null, 0L, null, Kind.DELETED);

  private final String uri;
  private final long lastModified;
  private final String signature;
  private final Kind kind;
  private byte[] bytes;
  private String discardReason;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();
  private final Map<String, String> links = new LinkedHashMap<>();
  private List<Content> embeddedContent;

  private Content(String uri, long lastModified, String signature, Kind kind) {
    this.uri = uri;
    this.lastModified = lastModified;
    this.signature = signature;
    this.kind = kind;
  }

  /** A document with a body. */
  public Content(String uri, long lastModified, String signature, byte[] bytes) {
    this(uri, lastModified, signature, Kind.DOCUMENT);
    this.bytes = bytes;
  }

  /** A content without a body; {@code kind} is "Container" or "unmodified" (any case). */
  public Content(String uri, long lastModified, String signature, String kind) {
    this(uri, lastModified, signature, Kind.valueOf(kind.toUpperCase()));
  }

  /** A content left out of the index for {@code reason}; {@code fields} are kept as its fields. */
  public static Content createDiscardContent(String uri, long lastModified, String signature, String reason,
      Map<String, Object> fields) {
    Content content = new Content(uri, lastModified, signature, Kind.DISCARDED);
    content.discardReason = reason;
    fields.forEach((key, value) -> content.set(key, new Object[]{value}));
    return content;
  }

  /** Replaces the field's values; a value that is a collection adds its elements. */
  public void set(String field, Object[] values) {
    List<Object> list = new ArrayList<>();
    for (Object value : values) {
      if (value instanceof Collection) {
        list.addAll((Collection<?>) value);
      } else {
        list.add(value);
      }
    }
    fields.put(field, list);
  }

  public void setString(String field, String value) {
    set(field, new Object[]{value});
  }

  /** Adds a link for the crawler to fetch next, with the signature to pass along. */
  public void addLinkMap(String uri, String signature) {
    links.put(uri, signature);
  }

  /** The entries a splitter made of this content's body. */
  public void setEmbeddedContent(List<Content> embeddedContent) {
    this.embeddedContent = embeddedContent;
  }

  public String getURI() {
    return uri;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getSignature() {
    return signature;
  }

  public Kind getKind() {
    return kind;
  }

  /** The body, or null when there is none. */
  public byte[] getBytes() {
    return bytes;
  }

  public String getDiscardReason() {
    return discardReason;
  }

  public Map<String, List<Object>> getFields() {
    return fields;
  }

  /** Link URL to signature, in the order added. */
  public Map<String, String> getLinks() {
    return links;
  }

  public List<Content> getEmbeddedContent() {
    return embeddedContent;
  }
}
