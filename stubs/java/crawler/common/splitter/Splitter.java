// Stand-in for the host platform's crawler splitter (crawler.common.splitter.Splitter): splits zip archives into their entries.
package crawler.common.splitter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Splitter {

  /** True for a zip content type or a URL path ending in ".zip". */
  public boolean shouldSplit(String uri, String contentType) throws MalformedURLException {
    String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
    if (type.equals("application/zip") || type.equals("application/x-zip-compressed")) {
      return true;
    }
    return new URL(uri).getPath().toLowerCase(Locale.ROOT).endsWith(".zip");
  }

  /**
   * One document per file entry, with the URL {@code uri#entryName}, the entry's time, the signature
   * in {@code metadata}'s "contentSignature" and the other metadata as fields.
   */
  public List<Content> split(String uri, String contentType, Callable<InputStream> input, CrawlConfig config,
      Map<String, Object> metadata) throws Exception {
    Object signature = metadata.get("contentSignature");
    List<Content> entries = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(input.call())) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (entry.isDirectory()) {
          continue;
        }
        Content content = new Content(uri + "#" + entry.getName(), entry.getTime(),
            signature == null ? null : signature.toString(), zip.readAllBytes());
        metadata.forEach((key, value) -> {
          if (!key.equals("contentSignature")) {
            content.set(key, new Object[]{value});
          }
        });
        entries.add(content);
      }
    }
    return entries;
  }
}
