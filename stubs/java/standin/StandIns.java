// Stand-in servers for the systems the connector talks to (SharePoint's web services and content for now), started
// from one farm file.
package standin;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.sharepoint.SharePointServer;

/**
 * {@code standin.StandIns <farm.json> [--sharepoint-port <port>]}: starts the stand-in servers on 127.0.0.1 and runs
 * until stopped.
 */
public class StandIns {

  public static void main(String[] args) throws Exception {
    if (args.length == 0 || args.length % 2 == 0) {
      usage();
    }
    Path farm = Paths.get(args[0]);
    int sharepointPort = 8380;
    for (int i = 1; i < args.length; i += 2) {
      switch (args[i]) {
        case "--sharepoint-port":
          sharepointPort = Integer.parseInt(args[i + 1]);
          break;
        default:
          usage();
      }
    }
    SharePointServer sharepoint = new SharePointServer(farm, sharepointPort);
    sharepoint.start();
    System.out.println("SharePoint stand-in: http://127.0.0.1:" + sharepoint.port() + "/ (farm " + farm + ")");
  }

  private static void usage() {
    System.err.println("Usage: standin.StandIns <farm.json> [--sharepoint-port <port>]");
    System.exit(2);
  }
}
