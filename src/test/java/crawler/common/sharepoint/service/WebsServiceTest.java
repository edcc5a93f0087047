/*
 * Checks that WebsService.processGetSite flattens nested Web elements into a list of sites, parent
 * before child. Each URL ends in exactly one slash whether or not the response had one.
 */
package crawler.common.sharepoint.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WebsServiceTest {

  @Test
  void everyWebAtAnyDepthIsASiteWithATrailingSlash() throws Exception {
    List<Site> sites = new WebsService("http://sp/sites/team/", new SharepointPropertiesWrapper())
        .processGetSite(ListsServiceTest.xml("<Webs>"
            + "<Web Title=\"Projects\" Url=\"http://sp/sites/team/projects\">"
            + "<Web Title=\"Alpha\" Url=\"http://sp/sites/team/projects/alpha/\"/></Web></Webs>"));
    // The projects URL gains a trailing slash; alpha's URL already has one and does not get a
    // second.
    assertEquals(List.of("http://sp/sites/team/projects/", "http://sp/sites/team/projects/alpha/"),
        sites.stream().map(site -> site.url).collect(Collectors.toList()));
    assertEquals("Alpha", sites.get(1).title);
  }
}
