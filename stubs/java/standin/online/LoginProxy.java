// Stand-in for the network between the connector and Microsoft Online: an HTTP proxy on 127.0.0.1 (the connector's
// f.proxyHost/f.proxyPort) that tunnels CONNECT login.microsoftonline.com:443 to the local sign-in stand-in, other
// CONNECTs to the same port on 127.0.0.1, and forwards proxied (absolute-URI) requests to 127.0.0.1.
package standin.online;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One request per forwarded connection: both sides are told "Connection: close". */
public class LoginProxy {
  private static final Logger LOG = LoggerFactory.getLogger(LoginProxy.class);
  private final ServerSocket server;
  private final int loginPort;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public LoginProxy(int port, int loginPort) throws IOException {
    this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.loginPort = loginPort;
  }

  public void start() {
    executor.execute(() -> {
      while (!server.isClosed()) {
        try {
          Socket client = server.accept();
          executor.execute(() -> serve(client));
        } catch (IOException e) {
          LOG.debug("Proxy stopped accepting", e);
        }
      }
    });
  }

  public void stop() throws IOException {
    server.close();
    executor.shutdownNow();
  }

  public int port() {
    return server.getLocalPort();
  }

  private void serve(Socket client) {
    try (Socket c = client) {
      InputStream in = c.getInputStream();
      String[] head = readHead(in).split("\r\n");
      String[] requestLine = head[0].split(" ");
      if ("CONNECT".equalsIgnoreCase(requestLine[0])) {
        String[] target = requestLine[1].split(":");
        int port = target[0].equalsIgnoreCase("login.microsoftonline.com") ? loginPort : Integer.parseInt(target[1]);
        // If nothing listens on the target port, this constructor throws and the client socket is
        // simply closed without any status line, where a real proxy would answer with an error
        // status.
        try (Socket upstream = new Socket("127.0.0.1", port)) {
          c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          c.getOutputStream().flush();
          pipe(upstream, c);
        }
        return;
      }
      URI uri = URI.create(requestLine[1]);
      StringBuilder forwarded = new StringBuilder(requestLine[0]).append(' ').append(uri.getRawPath())
          .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(' ').append(requestLine[2]).append("\r\n");
      appendHeaders(forwarded, head);
      try (Socket upstream = new Socket("127.0.0.1", uri.getPort() == -1 ? 80 : uri.getPort())) {
        upstream.getOutputStream().write(forwarded.toString().getBytes(StandardCharsets.ISO_8859_1));
        executor.execute(() -> copy(in, upstream));
        InputStream response = upstream.getInputStream();
        StringBuilder answer = new StringBuilder();
        String[] responseHead = readHead(response).split("\r\n");
        appendHeaders(answer.append(responseHead[0]).append("\r\n"), responseHead);
        OutputStream out = c.getOutputStream();
        out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
        response.transferTo(out);
      }
    } catch (Exception e) {
      LOG.debug("Proxied connection ended", e);
    }
  }

  /** The header lines after the first one, without the connection headers, then "Connection: close". */
  private static void appendHeaders(StringBuilder to, String[] head) {
    for (int i = 1; i < head.length; i++) {
      String name = head[i].substring(0, Math.max(0, head[i].indexOf(':'))).trim();
      if (!name.equalsIgnoreCase("Connection") && !name.equalsIgnoreCase("Proxy-Connection")
          && !name.equalsIgnoreCase("Keep-Alive")) {
        to.append(head[i]).append("\r\n");
      }
    }
    to.append("Connection: close\r\n\r\n");
  }

  /** The request or status line and header lines, up to the empty line. */
  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b;
    int state = 0;
    while (state < 4 && (b = in.read()) != -1) {
      head.write(b);
      state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : b == '\r' ? 1 : 0;
    }
    String text = head.toString(StandardCharsets.ISO_8859_1);
    return text.endsWith("\r\n\r\n") ? text.substring(0, text.length() - 4) : text;
  }

  /** Copies both ways until the upstream side closes; the end of the client's side ends the upstream's input. */
  private void pipe(Socket upstream, Socket client) throws IOException {
    executor.execute(() -> copy(getInput(client), upstream));
    upstream.getInputStream().transferTo(client.getOutputStream());
  }

  private static InputStream getInput(Socket socket) {
    try {
      return socket.getInputStream();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void copy(InputStream in, Socket to) {
    try {
      in.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      LOG.debug("Copy ended", e);
    }
  }
}
