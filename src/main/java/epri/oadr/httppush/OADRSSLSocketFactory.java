/*
 * Builds an SSLContext from a JKS key store and trust store and hands out TLS sockets that are
 * limited to the configured cipher suites and protocols. Every createSocket overload asks the
 * context's own factory for a socket and then passes it through prepareSocket, so all sockets get
 * the same restriction. Both lists come from comma-separated strings given to the constructor.
 */
package epri.oadr.httppush;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class OADRSSLSocketFactory extends SSLSocketFactory
{
	private String[] m_cipherSuites;
	private String[] m_protocols;
	private SSLContext m_sslContext;
	
	/**
	 * Both store files must exist. The key store password both loads the store and unlocks its
	 * private keys, so keys under a different password fail with UnrecoverableKeyException.
	 */
	public OADRSSLSocketFactory(String keyStoreFile, String keyStorePassword, String trustStoreFile, String trustStorePassword, String cipherSuites, String protocols) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException
	{
		KeyStore keyStore = KeyStore.getInstance("jks");		
		KeyStore trustStore = KeyStore.getInstance("jks");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		
		// Try-with-resources closes both streams even when loading throws.
		try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile);
				FileInputStream trustStoreStream = new FileInputStream(trustStoreFile)) {
			keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
			trustStore.load(trustStoreStream, trustStorePassword.toCharArray());
		}
		kmf.init(keyStore, keyStorePassword.toCharArray());
	    
		m_sslContext = SSLContext.getInstance("SSL");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		
		tmf.init(trustStore);
		m_sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

		// "TLSv1.2,TLSv1.3" gives two entries, but split does not trim, so names must be written
		// without spaces around the commas.
		m_cipherSuites = cipherSuites.split(",");
		m_protocols = protocols.split(",");
	}

	// restricts a new socket to the configured cipher suites and protocols
	private Socket prepareSocket(Socket aSocket)
	{
		// The cast holds because every caller passes a socket made by the SSLContext's factory.
		SSLSocket socket = (SSLSocket) aSocket;
		socket.setEnabledCipherSuites(m_cipherSuites);
		socket.setEnabledProtocols(m_protocols);
		
		return socket;
	}
	
	
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes s.
		Socket socket = m_sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
		
		return prepareSocket(socket);
	}

	@Override
	public String[] getDefaultCipherSuites() 
	{
		// Reports the configured list rather than everything the context supports.
		return m_cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() 
	{
		// Like the default list, this returns the configured suites and not the context's full
		// set.
		return m_cipherSuites;
	}



	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException 
	{
		// This overload and the ones below differ only in how the remote and local endpoints are
		// given.
		Socket socket = m_sslContext.getSocketFactory().createSocket(host, port);
		
		return prepareSocket(socket);
	}



	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException 
	{
		Socket socket = m_sslContext.getSocketFactory().createSocket(host, port);
		
		return prepareSocket(socket);
	}


	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException 
	{
		Socket socket = m_sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
		
		return prepareSocket(socket);
	}


	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException 
	{
		Socket socket = m_sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
		
		return prepareSocket(socket);
	}

}
