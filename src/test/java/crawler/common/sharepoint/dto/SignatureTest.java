package crawler.common.sharepoint.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureTest {

  @Test
  void aWrittenSignatureReadsBackWithTheTypeTheFetcherDispatchesOn() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    ListItemSignature written = new ListItemSignature();
    written.setType("List_Item");
    written.setParentId("{list-guid}");
    written.setId("7");
    written.setToken("1;3;token");
    written.setACLsHash("\u001f\ufffd\u0000hash");
    written.setAttachment(true);

    String json = mapper.writeValueAsString(written);
    assertEquals("List_Item", mapper.readValue(json, Map.class).get("type"));
    ListItemSignature read = mapper.readValue(json, ListItemSignature.class);
    assertEquals(written.getACLsHash(), read.getACLsHash());
    assertEquals("{list-guid}", read.getParentId());
    assertEquals("1;3;token", read.getToken());
    assertTrue(read.isAttachment());

    ListSignature list = new ListSignature();
    list.setType("DocumentLibrary");
    list.setParentUrl("http://sp/");
    ListSignature listRead = mapper.readValue(mapper.writeValueAsString(list), ListSignature.class);
    assertEquals("http://sp/", listRead.getParentUrl());
    assertEquals("Site", mapper.readValue(mapper.writeValueAsString(new SiteSignature() {{ setType("Site"); }}), Map.class).get("type"));
  }
}
