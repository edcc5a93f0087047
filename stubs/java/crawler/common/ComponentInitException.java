// Stand-in for the host platform's crawler exception thrown when a crawl component cannot start.
package crawler.common;

public class ComponentInitException extends Exception {

  public ComponentInitException(String message) {
    super(message);
  }
}
