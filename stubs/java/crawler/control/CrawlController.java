// Stand-in for the host platform's crawl controller: the crawl states and a datasource's crawl status.
package crawler.control;

import java.util.HashMap;
import java.util.Map;

public class CrawlController {

  public enum Status { IDLE, RUNNING, FINISHED, STOPPING, STOPPED, ERROR }

  /** The status of one datasource's crawl, set by whoever runs the crawl. */
  public static class CrawlStatus {

    private volatile Status status = Status.IDLE;

    public Status getStatus() {
      return status;
    }

    public void setStatus(Status status) {
      this.status = status;
    }

    /** {"status": Status}. */
    public Map<String, Object> toSimpleMap() {
      Map<String, Object> map = new HashMap<>();
      map.put("status", status);
      return map;
    }

    public boolean isFinished() {
      return status == Status.FINISHED;
    }
  }
}
