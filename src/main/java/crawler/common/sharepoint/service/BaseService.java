/*
 * Wraps one SharePoint SOAP port in a CXF client and gives subclasses two helpers for calling it.
 * A subclass passes its port interface, service path and service QName to the constructor. init
 * must then run once to build soap and configure the transport: time-outs, proxy, credentials or
 * Online cookies, the TLS name check and an optional clean-up of responses. close releases the
 * client. Subclasses start each asynchronous operation inside call(), which adds retries, and
 * waitForResponse() turns the outcome into a plain return or a typed SharepointException; every
 * setting comes from the shared SharepointPropertiesWrapper.
 */
package crawler.common.sharepoint.service;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.google.common.base.Throwables;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;

import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointIOException;
import crawler.common.sharepoint.exception.SharepointInternalServerErrorException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.exception.SharepointServiceUnavailableException;
import crawler.common.sharepoint.retryer.Retryer;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SharepointResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPException;
import org.apache.cxf.transport.http.auth.DefaultBasicAuthSupplier;
import org.apache.cxf.transport.http.auth.HttpAuthSupplier;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.apache.http.HttpHost;

/**
 * A CXF client of one SharePoint SOAP service (endpoint plus service path) with the crawl account's
 * credentials, time-outs, proxy and SharePoint Online cookies; calls run through call() and wait
 * through waitForResponse().
 */
public abstract class BaseService<T> {
  /** Character references XML 1.0 does not allow (control characters other than tab, LF and CR). */
  private static final Pattern INVALID_XML_ENTITY =
      Pattern.compile("&#(0*([0-8]|1[124-9]|2[0-9]|3[01])|[xX]0*([0-8bBcCeEfF]|1[0-9a-fA-F]));");

  /**
   * Null until init creates it; subclasses call its async operations, and close destroys it.
   */
  protected T soap;
  protected String endpoint;
  protected String endpointAddress;
  protected SharepointPropertiesWrapper sharepointPropertiesWrapper;
  /**
   * Kept for init, which builds the proxy from the port interface and service name.
   */
  private final Class<T> portType;
  private final QName serviceName;

  public BaseService(String endpoint, Class<T> portType, String servicePath, QName serviceName,
                     SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.endpoint = endpoint;
    this.endpointAddress = endpoint + servicePath;
    this.portType = portType;
    this.serviceName = serviceName;
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
  }

  /**
   * Builds the CXF client on the JDK's URLConnection conduit, which answers NTLM and Negotiate
   * (Kerberos) challenges itself; a Basic challenge is answered by the conduit with the same account.
   */
  public void init() {
    SharepointPropertiesWrapper wrapper = sharepointPropertiesWrapper;
    JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
    factory.setServiceClass(portType);
    factory.setServiceName(serviceName);
    factory.setAddress(endpointAddress);
    // The feature goes on the factory before create(), so the client it builds includes message
    // logging.
    if (wrapper.logSoapMessages) {
      factory.getFeatures().add(new LoggingFeature());
    }
    soap = portType.cast(factory.create());
    Client client = ClientProxy.getClient(soap);
    // The property selects CXF's URLConnection-based conduit; it is placed in the request context
    // before getConduit, which returns the conduit the client will use.
    client.getRequestContext().put("force.urlconnection.http.conduit", Boolean.TRUE);
    HTTPConduit conduit = (HTTPConduit) client.getConduit();

    HTTPClientPolicy policy = new HTTPClientPolicy();
    // Both limits take the same value in milliseconds; for example, 60000 gives a one-minute
    // connect limit and a one-minute read limit.
    policy.setConnectionTimeout(wrapper.servicesTimeout);
    policy.setReceiveTimeout(wrapper.servicesTimeout);
    // NTLM's handshake resends the request, which a chunked stream cannot do
    policy.setAllowChunking(false);
    // A proxy is set only with a non-blank host and a positive port; otherwise requests go direct
    // and proxyType is ignored.
    if (StringUtils.isNotBlank(wrapper.proxyHost) && wrapper.proxyPort != null && wrapper.proxyPort > 0) {
      policy.setProxyServer(wrapper.proxyHost);
      policy.setProxyServerPort(wrapper.proxyPort);
      policy.setProxyServerType(wrapper.proxyType == null ? ProxyServerType.HTTP : wrapper.proxyType);
    }
    conduit.setClient(policy);

    AuthorizationPolicy authorization = new AuthorizationPolicy();
    // With Kerberos too: nothing is sent up front and the JDK answers a Negotiate challenge itself when it
    // can get Kerberos credentials, else it takes the next scheme the server offers.
    if (!wrapper.sharepointOnline) {
      // With domain EXAMPLECORP and user crawler, the name becomes EXAMPLECORP\crawler; a blank
      // domain leaves the bare user name.
      authorization.setUserName(StringUtils.isBlank(wrapper.domain) ? wrapper.username
          : wrapper.domain + "\\" + wrapper.username);
      authorization.setPassword(wrapper.password);
      // The policy only stores the account; ChallengedBasicAuthSupplier decides when it is sent.
      conduit.setAuthorization(authorization);
      conduit.setAuthSupplier(new ChallengedBasicAuthSupplier());
    }

    // Only the host-name (CN) check is turned off, through a fresh set of TLS parameters given to
    // the conduit.
    if (wrapper.avoidSslHostnameVerification) {
      TLSClientParameters tlsClientParameters = new TLSClientParameters();
      tlsClientParameters.setDisableCNCheck(true);
      conduit.setTlsClientParameters(tlsClientParameters);
    }

    if (wrapper.replaceInvalidXmlEntities) {
      // RECEIVE is the first inbound phase, so the body is rewritten before any XML parsing sees
      // it; the whole response is read into memory to do so.
      client.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
        @Override
        public void handleMessage(Message message) {
          InputStream in = message.getContent(InputStream.class);
          if (in != null) {
            try {
              // ISO-8859-1 keeps every byte as it is; the references replaced are plain ASCII
              String body = IOUtils.toString(in, StandardCharsets.ISO_8859_1);
              // Each match becomes a single space: "a&#11;b" and "a&#x1F;b" both turn into "a b",
              // while "&#9;", "&#10;" and "&#13;" stay as they are; leading zeros are matched too,
              // as in "&#0011;".
              body = INVALID_XML_ENTITY.matcher(body).replaceAll(" ");
              message.setContent(InputStream.class, new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
            } catch (IOException e) {
              // Fault is CXF's runtime exception, so the checked IOException can leave
              // handleMessage, and the call fails with it.
              throw new Fault(e);
            }
          }
        }
      });
    }

    if (wrapper.sharepointOnline) {
      URI uri = URI.create(endpointAddress);
      String sharePointUrlString = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
      HttpHost proxy = StringUtils.isNotBlank(wrapper.proxyHost) ? new HttpHost(wrapper.proxyHost, wrapper.proxyPort, "http") : null;
      SharepointOnlineAuthenticator authenticator = new SharepointOnlineAuthenticator(
          SharepointOnlineAuthenticator.getStsAuthUrl(wrapper.username, wrapper.diagnosticMode, proxy));
      SharepointOnlineHeaderUtil headerUtil = new SharepointOnlineHeaderUtil();
      // SETUP runs on every outgoing message, so each request first calls
      // setSharePointOnlineCookies and then has headerUtil's headers copied in.
      client.getOutInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.SETUP) {
        @Override
        public void handleMessage(Message message) {
          try {
            headerUtil.setSharePointOnlineCookies(authenticator, wrapper, sharePointUrlString);
          } catch (ExecutionException | RetryException e) {
            throw new Fault(e);
          }
          Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
          // A message may have no header map yet; a case-insensitive TreeMap is created so header
          // names match regardless of case.
          if (headers == null) {
            headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            message.put(Message.PROTOCOL_HEADERS, headers);
          }
          headerUtil.writeHeadersToHeaderMap(headers);
        }
      });
    }
  }

  /**
   * Runs the callable, through Retryer when retries are enabled; the exception of the last attempt
   * is thrown as it is, so callers see the SharepointException subtype.
   */
  protected <V> V call(Callable<V> callable) throws Exception {
    // With retries off, the callable runs once and whatever it throws reaches the caller
    // unchanged.
    if (!sharepointPropertiesWrapper.enableRetry) {
      return callable.call();
    }
    try {
      // guava-retrying throws RetryException when the attempts run out, and ExecutionException
      // when an attempt fails with an exception it does not retry on; both are unwrapped to that
      // attempt's own exception.
      return Retryer.newRetryerBuilder(RetryerBuilder.<V>newBuilder(), sharepointPropertiesWrapper.retryAttempts)
          .build().call(callable);
    } catch (RetryException e) {
      throw unwrap(e.getLastFailedAttempt().getExceptionCause(), e);
    } catch (ExecutionException e) {
      throw unwrap(e.getCause(), e);
    }
  }

  /**
   * A cause that is not an Exception, such as an Error or null, does not fit the return type, so
   * the library's wrapper is returned in its place.
   */
  private static Exception unwrap(Throwable cause, Exception wrapper) {
    return cause instanceof Exception ? (Exception) cause : wrapper;
  }

  /**
   * Waits servicesTimeout milliseconds for the answer the wrapper collects; a failure is thrown as
   * the SharepointException its HTTP status calls for.
   */
  protected void waitForResponse(SharepointResponseWrapper<?> sharepointResponseWrapper, Future<?> future)
      throws Exception {
    // False means no answer arrived in time; the pending request is cancelled, with interruption
    // if it is running, before the failure is thrown.
    if (!sharepointResponseWrapper.waitForResponse()) {
      future.cancel(true);
      throw new SharepointIOException("No answer from " + endpointAddress + " within "
          + sharepointPropertiesWrapper.servicesTimeout + " ms");
    }
    if (!sharepointResponseWrapper.exceptions.isEmpty()) {
      // Only the first collected exception is examined; any later ones are dropped.
      Exception e = sharepointResponseWrapper.exceptions.get(0);
      String message = "Error calling " + endpointAddress;
      // The chain runs from e down to its root, and the first HTTPException, socket time-out or
      // SOAP fault found decides the type. For example, a Fault wrapping an HTTPException with 404
      // Not Found becomes a SharepointNotFoundException reading "Error calling <address>: HTTP 404
      // Not Found", while a 401 becomes a plain SharepointHttpException.
      for (Throwable cause : Throwables.getCausalChain(e)) {
        if (cause instanceof HTTPException) {
          int status = ((HTTPException) cause).getResponseCode();
          message += ": HTTP " + status + " " + ((HTTPException) cause).getResponseMessage();
          switch (status) {
            case 404:
              throw new SharepointNotFoundException(message, e);
            case 500:
              throw new SharepointInternalServerErrorException(message, e);
            case 503:
              throw new SharepointServiceUnavailableException(message, e);
            default:
              throw new SharepointHttpException(message, e);
          }
        }
        if (cause instanceof SocketTimeoutException) {
          throw new SharepointIOException(message + ": " + cause.getMessage(), e);
        }
        if (cause instanceof SOAPFaultException || cause instanceof SoapFault) {
          // SharePoint sends its SOAP faults with HTTP status 500
          throw new SharepointInternalServerErrorException(message + ": " + cause.getMessage(), e);
        }
      }
      // Nothing in the chain was recognised, so the root cause enters the message through its
      // toString.
      throw new SharepointHttpException(message + ": " + Throwables.getRootCause(e), e);
    }
  }

  /**
   * Does nothing before init, since soap is still null then.
   */
  public void close() {
    if (soap != null) {
      ClientProxy.getClient(soap).destroy();
    }
  }

  /**
   * Sends no credentials up front, so the JDK answers NTLM and Negotiate challenges itself, and
   * answers a Basic challenge with the crawl account.
   */
  private static class ChallengedBasicAuthSupplier implements HttpAuthSupplier {
    @Override
    public boolean requiresRequestCaching() {
      // True asks CXF to keep a copy of the request body so it can resend it after a 401
      // challenge.
      return true;
    }

    @Override
    public String getAuthorization(AuthorizationPolicy authPolicy, URI currentURI, Message message, String fullHeader) {
      // fullHeader is null on the first send, so no Authorization header goes out then. After a
      // 401 it holds the challenge, and only one starting with "Basic", in any case, gets an
      // answer built from the user name set in init and the password; null for any other scheme
      // sends nothing from here.
      if (fullHeader != null && StringUtils.startsWithIgnoreCase(fullHeader, "Basic")) {
        return DefaultBasicAuthSupplier.getBasicAuthHeader(authPolicy.getUserName(), authPolicy.getPassword());
      }
      return null;
    }
  }
}
