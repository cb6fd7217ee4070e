/*
 * An SSLSocketFactory that wraps the default "TLS" context's factory and enables TLSv1.1 and
 * TLSv1.2 on every SSL socket it creates. Each createSocket overload passes its arguments to the
 * delegate and runs the result through enableProtocols. Cipher suite lists are passed through
 * unchanged.
 */
package app.media.launch;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls11SocketFactory
  extends SSLSocketFactory
{
  private SSLSocketFactory delegate;
  
  public Tls11SocketFactory()
    throws KeyManagementException, NoSuchAlgorithmException
  {
    // getInstance and init throw the checked exceptions declared on this constructor; init with
    // nulls uses the default key managers, trust managers and random source.
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, null, null);
    this.delegate = sslContext.getSocketFactory();
  }
  
  private Socket enableProtocols(Socket socket)
  {
    // Null or non-SSL sockets are returned as they are. setEnabledProtocols throws
    // IllegalArgumentException if the platform does not support a listed protocol.
    if ((socket != null) && ((socket instanceof SSLSocket))) {
      ((SSLSocket)socket).setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
    }
    return socket;
  }
  
  /**
   * The unconnected-socket overload, so callers that connect later also get the protocol
   * restriction.
   */
  public Socket createSocket()
    throws IOException
  {
    return enableProtocols(this.delegate.createSocket());
  }
  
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
    // Layers TLS over an already connected socket; autoClose decides whether closing the SSL
    // socket also closes the underlying one.
    return enableProtocols(this.delegate.createSocket(socket, host, port, autoClose));
  }
  
  public String[] getDefaultCipherSuites()
  {
    // Only protocols are narrowed; cipher choices stay the delegate's.
    return this.delegate.getDefaultCipherSuites();
  }
  
  public String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }
}
