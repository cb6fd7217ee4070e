package app.media.launch;

import android.os.Build;

import i.c0;
import i.c_2;
import i.e0;
import i.k;
import i.v;
import i.w;
import i.z;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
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
  private w.b configureTls(w.b builder)
  {
    int sdkInt = Build.VERSION.SDK_INT;
    if ((sdkInt >= 16) && (sdkInt < 22)) {
      // Any exception in this block is logged. The builder then keeps only what was applied before
      // the failure, and the request still goes ahead.
      try
      {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore)null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length == 0) {
          throw new NoSuchAlgorithmException("No trust manager found");
        }
        final X509TrustManager defaultTrustManager = (X509TrustManager)trustManagers[0];
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Null arguments select the default key managers, trust managers and random source.
        sslContext.init(null, null, null);
        // Every check is passed straight to the platform's default trust manager. Only the socket
        // factory's protocol list differs from the default.
        builder.a(new Tls12SocketFactory(sslContext.getSocketFactory()), new X509TrustManager()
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
        k.a specBuilder = new k.a(k.g);
        specBuilder.a(new e0[] { e0.TLS_1_2 });
        k tlsSpec = specBuilder.a();
        // The TLS 1.2 spec comes first, then k.h and k.i_4 as given.
        List<k> specs = new ArrayList<k>();
        specs.add(tlsSpec);
        specs.add(k.h);
        specs.add(k.i_4);
        builder.a(specs);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return builder;
  }
  
  /**
   * Returns the response body text. It returns the literal "error" when the call throws or there
   * is no body, so a body that reads "error" looks the same.
   */
  public String request(String url, HashMap<String, String> formFields, String headersJson, String userAgent)
  {
    String result = "error";
    w.b clientBuilder = new w.b();
    clientBuilder.a(true);
    clientBuilder.b(true);
    clientBuilder.c(true);
    clientBuilder.a((c_2)null);
    // All three timeouts set here are 15 seconds.
    clientBuilder.a(15L, TimeUnit.SECONDS);
    clientBuilder.c(15L, TimeUnit.SECONDS);
    clientBuilder.b(15L, TimeUnit.SECONDS);
    configureTls(clientBuilder);
    w client = clientBuilder.a();
    z.a requestBuilder = new z.a();
    requestBuilder.b(url);
    // A null or empty agent adds no User-Agent header here.
    if ((userAgent != null) && (!userAgent.equals(""))) {
      requestBuilder.a("User-Agent", userAgent);
    }
    if ((headersJson != null) && (!headersJson.equals("")))
    {
      try
      {
        JSONObject headers = new JSONObject(headersJson);
        JSONArray names = headers.names();
        // names() is null for an empty object, and the loop then runs zero times.
        for (int i = 0; i < headers.length(); i++) {
          // Range and User-Agent headers from the JSON are skipped
          if ((names != null) && (!names.getString(i).toLowerCase(Locale.ENGLISH).equals("range")) && (!names.getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent"))) {
            // Values are turned into strings, so {"X-Num": 5} sends the header value "5".
            requestBuilder.a(names.getString(i), headers.get(names.getString(i)).toString());
          }
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      // no-cache is sent only when no header JSON is given. Any JSON, even "{}", suppresses it.
      requestBuilder.a("Cache-Control", "no-cache");
    }
    // A form body is attached only when there is at least one field. Otherwise no body is set.
    if ((formFields != null) && (!formFields.isEmpty()))
    {
      v.a bodyBuilder = new v.a();
      bodyBuilder.a(v.f);
      for (Map.Entry<String, String> entry : formFields.entrySet()) {
        bodyBuilder.a(entry.getKey().toString(), entry.getValue().toString());
      }
      requestBuilder.a(bodyBuilder.a());
    }
    z httpRequest = requestBuilder.a();
    try
    {
      // Network or read failures are logged and leave result as "error".
      c0 body = client.a(httpRequest).f().a();
      if (body != null) {
        result = body.i();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
}
