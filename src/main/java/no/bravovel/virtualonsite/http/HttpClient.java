/*
 * Talks to one device at a fixed address over HTTP or HTTPS, fetching XML documents, posting XML
 * configuration and exchanging JSON, all through one pooled client that carries the configured
 * credentials, ignores cookies at the library level and never follows redirects. The useHttps flag
 * is shared state: probeGetXml, postJSON and getJSON set it, and every later getLocation call
 * builds URLs with that scheme, so getXml and putXml use whatever scheme the last such call chose.
 * A session cookie captured from a Set-Cookie header in executeHttp is sent again by later POSTs
 * and by getJSON. Authentication failures surface as HttpAuthException, while I/O and parse
 * failures are logged and turned into null. A separate client fetches a SIP password from a
 * provisioning host.
 */
package no.bravovel.virtualonsite.http;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import no.bravovel.virtualonsite.digest.DigestUtils;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpClient {
	private static Logger log = Logger.getLogger("HttpClient");

	/**
	 * Shared by every instance and built once in the static block, with https on port 443 and http
	 * on port 80.
	 */
	private static SchemeRegistry schemeRegistry;


	private String username;
	private InetAddress ip;
	private String password;

	/**
	 * Scheme picked by getLocation; it persists between calls, so a method that does not set it
	 * inherits the last choice.
	 */
	private boolean useHttps = false;
	/**
	 * Pooled client for every request to the device, configured by createHttpClient;
	 * setCredentials replaces the credentials it holds.
	 */
	private final DefaultHttpClient client;
	/**
	 * Plain default client used only by getSipPassword, so it has neither the device credentials
	 * nor the shared scheme registry.
	 */
	private final DefaultHttpClient provisioningClient = new DefaultHttpClient();

	/**
	 * Most recent Set-Cookie header seen by executeHttp; its whole value is sent back as the
	 * Cookie header, and once set it is never cleared.
	 */
	private Header cookie;
    
    static {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
        };
        try {
        	SSLContext sc = SSLContext.getInstance("SSL");
        	sc.init(null, trustAllCerts, new SecureRandom());
        	SSLSocketFactory sf = new SSLSocketFactory(sc, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        	Scheme httpsScheme = new Scheme("https", 443, sf);

        	// The registry is created only after the SSL context has initialised, so a failure
        	// above leaves it null and is logged as fatal.
        	schemeRegistry = new SchemeRegistry();
        	schemeRegistry.register(httpsScheme);
            schemeRegistry.register(new Scheme("http", 80, new PlainSocketFactory()));

        	} catch (Exception e) {
            log.fatal("Cannot install all-trusting manager",e);
        }
    }

	/**
	 * Credentials are stored before createHttpClient runs because that method reads them through
	 * getCredentials; reversing the order would register null credentials.
	 */
	public HttpClient(InetAddress ip, String username, String password) {
		this.ip=ip;
		this.username=username;
		this.password=password;
		client = createHttpClient();
	}
	/**
	 * Removes DIGEST from the client's scheme registry, so later challenges can only be answered
	 * with the schemes still registered.
	 */
	public void disableDigestAuthentication() {
		client.getAuthSchemes().unregister("DIGEST");
	}

	private UsernamePasswordCredentials getCredentials() {
		return new UsernamePasswordCredentials(username,password);
	}

	/**
	 * Tries plain HTTP first and falls back to HTTPS only when getXml returned null, which covers
	 * redirects, non-XML content, parse errors and connection failures; an auth failure on HTTP is
	 * thrown at once without trying HTTPS. The flag keeps the scheme of the last attempt, so later
	 * getXml calls reuse it.
	 */
	public Document probeGetXml(String path) throws HttpAuthException {
		useHttps = false;
		log.info("Attempting HTTP probe on: "+path);
		Document doc = getXml(path);
		if (doc==null) {
			log.info("HTTP probe failed, trying HTTPS on: "+path);
			useHttps = true;
			doc = getXml(path);
		}
		return doc;
	}

	/**
	 * Returns null for a 302, a missing body, non-XML content, bad XML or an I/O failure, and
	 * throws only on 401; other statuses such as 500 still reach readXML and are parsed if their
	 * content type is XML. When the response has no entity, neither 302 nor 401 is checked.
	 */
	public Document getXml(String path) throws HttpAuthException {
		String location=getLocation(path);
		try {
			HttpUriRequest request=new HttpGet(location);
			request.addHeader("Accept-Charset", "utf-8");
			HttpResponse response = client.execute(request);
			HttpEntity entity=response.getEntity();
			if (entity != null) {
				if (response.getStatusLine().getStatusCode() == 302) {
					// Was redirected, cannot us url
					log.info("Got 302 redirect on "+location);
					// Closing the content lets the pooled connection be released before returning.
					entity.getContent().close();
					return null;
				}
				if (response.getStatusLine().getStatusCode() == 401) {
					// Invalid username or pwd
					response.getEntity().getContent().close();
					throw new HttpAuthException();
				}
				try {
					return readXML(entity.getContent(), entity.getContentType());
				}
				finally {
					entity.getContent().close();
				}
			} else
				log.info("No response from "+location);
		} catch (FileNotFoundException e) {
			log.info("URL does not exist "+location);
		} catch (ConnectException e) {
			log.info("Could not connect to http port of "+location);
		} catch (IOException e) {
			log.info("Unable to read from "+location);
		}
		return null;
	}

	/**
	 * Updates both the stored fields and the client's provider, because the provider was filled
	 * once in createHttpClient and does not read the fields again.
	 */
	public void setCredentials(String username,String password) {
		this.username=username;
		this.password=password;
		client.getCredentialsProvider().setCredentials(AuthScope.ANY, getCredentials());
	}

	private DefaultHttpClient createHttpClient() {
		// Built from the shared scheme registry, so the https and http schemes registered in the
		// static block apply to this client.
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(schemeRegistry);
		DefaultHttpClient cli = new DefaultHttpClient(connectionManager);
		// Disable cookies
		cli.getParams().setParameter("http.protocol.cookie-policy", "ignoreCookies");

		// Disable retry
		cli.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));

		// Initialise authentication
		cli.getCredentialsProvider().setCredentials(AuthScope.ANY,getCredentials());

		// Disable redirect
		cli.setRedirectStrategy(new RedirectStrategy() {
			@Override
			public boolean isRedirected(HttpRequest request, HttpResponse response,
					HttpContext context) throws ProtocolException {
				return false;
			}

			@Override
			public HttpUriRequest getRedirect(HttpRequest request,
					HttpResponse response, HttpContext context)
					throws ProtocolException {
				return null;
			}
		});
		return cli;
	}

	/**
	 * Accepts only content types containing "/xml", so text/xml and application/xml pass, while
	 * application/json or a missing header gives null. The body is read fully into a string before
	 * parsing, and every parse or read error is logged and becomes null.
	 */
	private Document readXML(InputStream is, Header contentType) {
		if (contentType == null || contentType.getValue() == null || !contentType.getValue().contains("/xml")) {
			log.info("Ignoring non-xml content type:"+contentType);
			return null;
		}
		String xml = convertStreamToString(is);
		if (xml != null) {
			try {
				StringReader reader = new StringReader(xml);
				return new Builder().build(reader);
			} catch (ValidityException e) {
				log.fatal("Invalid XML in URL, but we do not validate!" ,e);
			} catch (ParsingException e) {
				log.error("Bad XML in URL" ,e);
			} catch (IOException e) {
				log.error("IOException in XML stream: " ,e);
			}
		} else {
			log.error("Unable to read xml from inputsteam");
		}

		return null;
	}

	/**
	 * Forces HTTPS for this and later calls, then sends the JSON through executeHttp. Any status
	 * not treated as an auth failure has its body returned as text, and I/O errors return null.
	 */
	public String postJSON(String path, String json) throws HttpAuthException {
	    useHttps = true;
	    String location=getLocation(path);
		log.debug("Posting JSON to location: "+location);
		log.debug("JSON: "+json);

		String returnValue = null;
		try {
			HttpPost method=new HttpPost(location);

			StringEntity output = new StringEntity(json,
					"application/json",
					"UTF-8");
			method.setEntity(output);

			// Passing 403 makes executeHttp treat a forbidden reply like 401 and throw
			// HttpAuthException.
			HttpResponse response = executeHttp(method, 403);

			String data = convertStreamToString(response.getEntity().getContent());

			log.debug("POST operation answered with: "+data);

			returnValue = data;
		} catch (MalformedURLException e) {
			log.error("Cannot connect to url.",e);
		} catch (IOException e) {
			log.error("Unable to save configuration.", e);
		}
		return returnValue;
	}

	/**
	 * Like postJSON, but a GET sent straight through the client, so it sends the stored cookie yet
	 * never records a new one. Only 403 becomes HttpAuthException; a 401 body is returned like any
	 * other.
	 */
	public String getJSON(String path) throws HttpAuthException {
	    useHttps = true;
	    String location=getLocation(path);
		log.debug("GET JSON from location: "+location);

		String returnValue = null;
		try {
			HttpUriRequest request=new HttpGet(location);
			request.addHeader("Accept-Charset", "utf-8");
			if (cookie != null)
				request.addHeader("Cookie", cookie.getValue());

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 403) {
				response.getEntity().getContent().close();
				throw new HttpAuthException();
			}

			String data = convertStreamToString(response.getEntity().getContent());

			log.debug("GET operation answered with: "+data);

			returnValue = data;
		} catch (MalformedURLException e) {
			log.error("Cannot connect to url.",e);
		} catch (IOException e) {
			log.error("Unable to save configuration.", e);
		}
		return returnValue;
	}

	/**
	 * Posts a configuration document to /putxml using the current scheme and parses the reply as
	 * XML without checking its content type; parse errors are logged and give null, while a 401
	 * from executeHttp throws.
	 */
	public Document putXml(String xml) throws HttpAuthException {
		String location=getLocation("/putxml");
		log.debug("Posting configuration XML to location: "+location);
		log.debug("XML: "+xml);

		Document newDoc = null;
		try {
			HttpPost method=new HttpPost(location);

			StringEntity output = new StringEntity(xml,
					"text/xml",
					"UTF-8");
			method.setEntity(output);

			HttpResponse response = executeHttp(method);

			Builder builder = new Builder();
			try {
				newDoc = builder.build(response.getEntity().getContent());
				log.debug("POST operation answered with: "+newDoc.toXML());
			} catch(ValidityException e) {
				log.warn("Not valid response document from codec:"+e);
			} catch(ParsingException e) {
				log.error("Parsing error in response document from codec:"+e);
			} finally {
				response.getEntity().getContent().close();
			}

		} catch (MalformedURLException e) {
			log.error("Cannot connect to url.",e);
		} catch (IOException e) {
			log.error("Unable to save configuration.", e);
		}
		return newDoc;
	}


	private String getLocation(String path) {
		return (useHttps?"https://":"http://")+ip.getHostAddress()+path;
	}

	/**
	 * Shared by the POST methods: adds the fixed User-Agent and any stored cookie, then runs the
	 * request. On 401, or on any status listed in additionalCodes, it closes the body and throws
	 * HttpAuthException. Otherwise it stores a new Set-Cookie and returns the response still open,
	 * which the caller must read and close.
	 */
	private HttpResponse executeHttp(HttpEntityEnclosingRequestBase method, int... additionalCodes) throws ClientProtocolException, IOException, HttpAuthException {
		// Should set user agent
		method.setHeader( "User-Agent", "voss/1.0 (Virtual OnSite Service) bravovel/20110516" );
		if (cookie != null)
			method.setHeader("Cookie", cookie.getValue());

		// Execute the method.
		HttpResponse response = client.execute(method);
		int code=response.getStatusLine().getStatusCode();
		if (code == 401) {
			// We have not authenticated, clean up and quit
			response.getEntity().getContent().close();
			throw new HttpAuthException();
		}
		// With no extra codes the loop does nothing; postJSON passes 403 here.
		for (int c:additionalCodes) {
			if (c==code) {
				// We have not authenticated, fail
				response.getEntity().getContent().close();
				throw new HttpAuthException();
			}
		}
		// Only the first Set-Cookie header is kept, and a reply without one leaves the previous
		// cookie in place.
		if (response.getFirstHeader("Set-Cookie")!=null) {
			cookie=response.getFirstHeader("Set-Cookie");
		}
		return response;
	}
	public String getHost() {
		return ip.getHostAddress();
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public boolean hasCookie() {
		return cookie!=null;
	}
	/**
	 * Builds an HTTPS URL from the provisioning host and the uuid and authenticates with an
	 * X-Activation header that DigestUtils derives from the uuid. It returns the first line of a
	 * 200 body, trimmed and decoded from Base64 into a string using the platform charset; any
	 * other status, an empty body or an I/O error gives null.
	 */
	public String getSipPassword(String provisioningHost, String uuid) {
		String location = "https://"+provisioningHost+"/prov/api/internal/sip/password/"+uuid;
		try {

			HttpUriRequest request=new HttpGet(location);
			request.addHeader("X-Activation", DigestUtils.SHA1sum(uuid+"ACTIVATION_SALT_PLACEHOLDER","invalid"));

			HttpResponse response = provisioningClient.execute(request);
			HttpEntity entity=response.getEntity();
			if (entity != null) {
				if (response.getStatusLine().getStatusCode()!=200) {
					// Wait... information is not fetched
					log.info("Could not fetch internal information: http code="+response.getStatusLine().getStatusCode());
					entity.getContent().close();
					return null;
				}

				try {
					String encoded = new BufferedReader(new InputStreamReader(entity.getContent())).readLine();
					return encoded == null ? null : new String(Base64.decodeBase64(encoded.trim()));
				}
				finally {
					entity.getContent().close();
				}
			} else
				log.info("No response from "+location);
		} catch (ConnectException e) {
			log.info("Could not connect to http port of "+location);
		} catch (IOException e) {
			log.info("Unable to read from "+location);
		}
		return null;
	}
	/**
	 * The \A delimiter matches only at the start of input, so next() returns the whole stream as
	 * one token, and an empty stream has no token and gives "". Closing the Scanner also closes
	 * the stream.
	 */
	public static String convertStreamToString(InputStream is)
	{
		Scanner s = new Scanner(is).useDelimiter("\\A");
		try {
			return s.hasNext() ? s.next() : "";
		}
		finally {
			s.close();
		}
	}
}
