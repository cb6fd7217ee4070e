/*
 * Wraps a given SSLSocketFactory so that every SSL socket it creates has only TLSv1.2 enabled.
 * HttpClient.configureTls builds it over a TLSv1.2 SSLContext's factory for API levels 16 to 21.
 * Each overload delegates and then calls enableProtocols.
 */
package app.media.launch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory
  extends SSLSocketFactory
{
  /**
   * One shared array is passed to every socket.
   */
  private String[] protocols = { "TLSv1.2" };
  private SSLSocketFactory delegate;
  
  /**
   * Package-private, so it is built only from within app.media.launch, as HttpClient does.
   */
  Tls12SocketFactory(SSLSocketFactory delegate)
  {
    this.delegate = delegate;
  }
  
  private Socket enableProtocols(Socket socket)
  {
    // instanceof is false for null, so a null socket is returned unchanged.
    if ((socket instanceof SSLSocket)) {
      ((SSLSocket)socket).setEnabledProtocols(this.protocols);
    }
    return socket;
  }
  
  /**
   * There is no no-argument createSocket override here, so the version inherited from the standard
   * socket factory applies.
   */
  public Socket createSocket(String host, int port)
    throws IOException
  {
    return enableProtocols(this.delegate.createSocket(host, port));
  }
  
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    return enableProtocols(this.delegate.createSocket(host, port, localAddress, localPort));
  }
  
  public Socket createSocket(InetAddress address, int port)
    throws IOException
  {
    return enableProtocols(this.delegate.createSocket(address, port));
  }
  
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
  {
    return enableProtocols(this.delegate.createSocket(address, port, localAddress, localPort));
  }
  
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException
  {
    // The overload used when TLS is layered over an already connected socket; the protocol
    // restriction applies here too.
    return enableProtocols(this.delegate.createSocket(socket, host, port, autoClose));
  }
  
  public String[] getDefaultCipherSuites()
  {
    // Cipher suites come straight from the delegate; only the protocol list is changed.
    return this.delegate.getDefaultCipherSuites();
  }
  
  public String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }
}
