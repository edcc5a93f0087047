// Stand-in servers for the systems the connector talks to (SharePoint on premises and Online, Active Directory, and
// Microsoft Online's sign-in with its proxy), started from the farm files.
package standin;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.ldap.ActiveDirectoryServer;
import standin.online.LoginProxy;
import standin.online.LoginServer;
import standin.sharepoint.SharePointServer;

/**
 * {@code standin.StandIns <farm.json> [--sharepoint-port <port>] [--online-farm <farm-online.json>
 * --online-port <port> --proxy-port <port> --login-port <port>] [--ldap-port <port>]}: starts the stand-in servers on
 * 127.0.0.1 and runs until stopped.
 */
public class StandIns {

  public static void main(String[] args) throws Exception {
    if (args.length == 0 || args.length % 2 == 0) {
      usage();
    }
    Path farm = Paths.get(args[0]);
    int sharepointPort = 8380;
    Path onlineFarm = null;
    int onlinePort = 8381;
    int proxyPort = 8388;
    int loginPort = 0;
    int ldapPort = -1;
    for (int i = 1; i < args.length; i += 2) {
      switch (args[i]) {
        case "--sharepoint-port":
          sharepointPort = Integer.parseInt(args[i + 1]);
          break;
        case "--online-farm":
          onlineFarm = Paths.get(args[i + 1]);
          break;
        case "--online-port":
          onlinePort = Integer.parseInt(args[i + 1]);
          break;
        case "--proxy-port":
          proxyPort = Integer.parseInt(args[i + 1]);
          break;
        case "--login-port":
          loginPort = Integer.parseInt(args[i + 1]);
          break;
        case "--ldap-port":
          ldapPort = Integer.parseInt(args[i + 1]);
          break;
        default:
          usage();
      }
    }
    SharePointServer sharepoint = new SharePointServer(farm, sharepointPort);
    sharepoint.start();
    System.out.println("SharePoint stand-in: http://127.0.0.1:" + sharepoint.port() + "/ (farm " + farm + ")");
    if (ldapPort >= 0) {
      ActiveDirectoryServer ad = new ActiveDirectoryServer(farm, ldapPort);
      ad.start();
      System.out.println("Active Directory stand-in: ldap://127.0.0.1:" + ad.port() + " (domain of " + farm + ")");
    }
    if (onlineFarm != null) {
      SharePointServer online = new SharePointServer(onlineFarm, onlinePort);
      online.start();
      LoginServer login = new LoginServer(onlineFarm, loginPort, Paths.get("data", "tls"));
      login.start();
      LoginProxy proxy = new LoginProxy(proxyPort, login.port());
      proxy.start();
      System.out.println("SharePoint Online stand-in: http://127.0.0.1:" + online.port() + "/ (farm " + onlineFarm
          + "); sign-in stand-in: https://127.0.0.1:" + login.port() + "/ (trust store "
          + LoginServer.trustStore(Paths.get("data", "tls")) + "); proxy: 127.0.0.1:" + proxy.port());
    }
  }

  private static void usage() {
    System.err.println("Usage: standin.StandIns <farm.json> [--sharepoint-port <port>] [--online-farm <farm-online.json>"
        + " --online-port <port> --proxy-port <port> --login-port <port>] [--ldap-port <port>]");
    System.exit(2);
  }
}
