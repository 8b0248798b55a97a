/*
 * Provides a TLS socket factory for the Apache HTTP client, built from a client key store and a
 * trust store. The constructor hands both stores to the parent, then builds its own TLS SSLContext
 * from the same stores. Both createSocket overrides open sockets from that context rather than
 * from the parent's setup.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class InterpttSSLSocketFactory extends SSLSocketFactory
{
	private SSLContext sslContext;

	public InterpttSSLSocketFactory(KeyStore clientCertificates, KeyStore trustedCertificates)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		super(clientCertificates, null, trustedCertificates);

		KeyManager[] keyManagers;
		sslContext = SSLContext.getInstance("TLS");

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trust store makes the factory fall back to the platform's default trusted
		// certificates.
		tmf.init(trustedCertificates);
		TrustManager[] trustManagers = tmf.getTrustManagers();

		if (clientCertificates != null)
		{
			Log.i("pttlib", "Loaded " + clientCertificates.size() + " client certificate(s).");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key store is opened with a null password, so its keys must be readable without
			// one.
			kmf.init(clientCertificates, null);
			keyManagers = kmf.getKeyManagers();
		}
		else
			keyManagers = null;

		// When keyManagers is null, SSLContext uses the default key managers of the installed
		// providers instead of the given client certificates.
		sslContext.init(keyManagers, trustManagers, new SecureRandom());
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
