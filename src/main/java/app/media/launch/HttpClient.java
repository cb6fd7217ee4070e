/*
 * Sends one HTTP request per call through a freshly built OkHttp client and returns the response
 * body as text, or the string "error" on any failure. sendRequest sets 15-second timeouts, follows
 * redirects, retries on connection failure and turns off the cache, then passes the builder to
 * configureTls. On older API levels, configureTls installs Tls12SocketFactory with the platform
 * default trust checks and a TLS 1.2-first connection spec list. The request is a GET unless form
 * fields are given, in which case it becomes a multipart form POST.
 */
package app.media.launch;

import android.os.Build;

import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient
{
  // Forces TLS 1.2 on API levels 16 to 21
  private OkHttpClient.Builder configureTls(OkHttpClient.Builder builder)
  {
    int sdkInt = Build.VERSION.SDK_INT;
    if ((sdkInt >= Build.VERSION_CODES.JELLY_BEAN) && (sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1)) {
      try
      {
        // init with a null KeyStore makes the factory use the system default trust store, so
        // server certificates are checked as the platform normally would.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore)null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length == 0) {
          // Thrown here so the catch below leaves TLS setup to OkHttp's defaults instead of going
          // on without a trust manager.
          throw new NoSuchAlgorithmException("No trust manager found");
        }
        // A trust manager that is not X509 makes this cast throw, and the catch below handles it
        // like any other setup failure.
        final X509TrustManager defaultTrustManager = (X509TrustManager)trustManagers[0];
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null key managers, trust managers and random source mean the JSSE defaults for each.
        sslContext.init(null, null, null);
        // OkHttp's two-argument sslSocketFactory needs the trust manager explicitly; this
        // anonymous one forwards every check to the default manager unchanged.
        builder.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), new X509TrustManager()
        {
          public void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException
          {
            defaultTrustManager.checkClientTrusted(certificates, authType);
          }
          
          public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException
          {
            defaultTrustManager.checkServerTrusted(certificates, authType);
          }
          
          public X509Certificate[] getAcceptedIssuers()
          {
            return defaultTrustManager.getAcceptedIssuers();
          }
        });
        ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
        // MODERN_TLS cipher suites are kept, but only the TLS 1.2 protocol is allowed for the
        // first spec.
        specBuilder.tlsVersions(TlsVersion.TLS_1_2);
        ConnectionSpec tlsSpec = specBuilder.build();
        // The TLS 1.2 spec comes first, then COMPATIBLE_TLS and CLEARTEXT as given.
        List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
        specs.add(tlsSpec);
        specs.add(ConnectionSpec.COMPATIBLE_TLS);
        specs.add(ConnectionSpec.CLEARTEXT);
        builder.connectionSpecs(specs);
      }
      catch (Exception e)
      {
        // Setup failures are only printed; the builder comes back with whatever was applied before
        // the exception.
        e.printStackTrace();
      }
    }
    // The builder is changed in place, so callers may ignore this return value, as sendRequest
    // does.
    return builder;
  }
  
  public String sendRequest(String url, Map<String, String> formFields, String headersJson, String userAgent)
  {
    // Returned unchanged when the call throws or the response has no body.
    String result = "error";
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    clientBuilder.followSslRedirects(true);
    clientBuilder.followRedirects(true);
    clientBuilder.retryOnConnectionFailure(true);
    clientBuilder.cache(null);
    clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
    clientBuilder.writeTimeout(15L, TimeUnit.SECONDS);
    clientBuilder.readTimeout(15L, TimeUnit.SECONDS);
    // The return value is not needed because configureTls changes clientBuilder itself.
    configureTls(clientBuilder);
    OkHttpClient client = clientBuilder.build();
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(url);
    // A null or empty agent leaves OkHttp's own default User-Agent.
    if ((userAgent != null) && (!userAgent.equals(""))) {
      requestBuilder.header("User-Agent", userAgent);
    }
    if ((headersJson != null) && (!headersJson.equals("")))
    {
      try
      {
        JSONObject headers = new JSONObject(headersJson);
        JSONArray names = headers.names();
        // names() is null for an empty object, but then length() is 0 and the loop body never
        // runs.
        for (int i = 0; i < headers.length(); i++) {
          // Range and User-Agent headers from the JSON are skipped
          if ((names != null) && (!names.getString(i).toLowerCase(Locale.ENGLISH).equals("range")) && (!names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))) {
            // header() replaces any earlier value of the same name, and values are stringified, so
            // {"Referer":"x","Range":"bytes=0-","X-N":5} sets Referer "x" and X-N "5".
            requestBuilder.header(names.getString(i), headers.get(names.getString(i)).toString());
          }
        }
      }
      catch (JSONException e)
      {
        // Headers added before a parse error stay on the request.
        e.printStackTrace();
      }
    }
    else
    {
      // no-cache is only added when no header JSON is given; with JSON, only its own headers
      // apply.
      requestBuilder.header("Cache-Control", "no-cache");
    }
    if ((formFields != null) && (!formFields.isEmpty()))
    {
      MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
      bodyBuilder.setType(MultipartBody.FORM);
      for (Map.Entry<String, String> entry : formFields.entrySet()) {
        // Parts are added in the map's iteration order.
        bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
      }
      requestBuilder.post(bodyBuilder.build());
    }
    Request httpRequest = requestBuilder.build();
    try
    {
      // execute() blocks the calling thread, so this must run off the Android main thread. The
      // body of any status code, such as a 404 page, is returned as the result.
      ResponseBody body = client.newCall(httpRequest).execute().body();
      if (body != null) {
        result = body.string();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
}
