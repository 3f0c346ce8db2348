/*
 * Wraps the socket factory of a given SSLContext and limits every SSL socket it creates to TLS
 * 1.2. Each createSocket overload forwards its arguments unchanged to the delegate and passes the
 * result through enableTls12. Cipher suite queries are forwarded to the delegate without change.
 */
package com.altatro.paycontrol.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {
	
	private SSLSocketFactory delegate;
    
    public TlsSocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException {
		delegate = sslContext.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTls12(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s; when autoClose is true, closing the new socket
		// also closes s.
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override 
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port));
    }
    
	@Override 
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }
    
	@Override 
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}
    
	@Override 
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * The new protocol list replaces the socket's default list, so TLSv1.2 is the only protocol
	 * left enabled. A null socket, or one that is not an SSLSocket, is returned as it is.
	 */
	private Socket enableTls12(Socket socket) {
		if (socket != null && (socket instanceof SSLSocket)) {
			((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
		}
		return socket;
	}
}
