/*
 * Wraps the platform's default X509 trust manager. Client checks and accepted issuers pass
 * straight through to it, and only a rejected server chain gets a second test.
 */
package com.galratix.android.net.sandbox;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * サンドボックス・開発サーバー用のTrustManager。
 * 端末が信頼する証明書に加えて、自己署名証明書一枚のチェーンを受け入れる。
 */
public class DmmSelfSignedCertificateTrustManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager;

	public DmmSelfSignedCertificateTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			// When the factory returns several X509 trust managers, the last one is kept.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
				}
			}
			defaultTrustManager = found;
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// The original exception is rethrown unless the chain holds exactly one certificate
			// whose subject equals its issuer.
			if (chain == null || chain.length != 1) {
				throw e;
			}
			X509Certificate certificate = chain[0];
			if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
				throw e;
			}
			// The fallback then requires the certificate to be within its validity dates and
			// signed by its own public key. checkValidity throws its own CertificateException
			// subtypes, while a failed signature check is wrapped in a new CertificateException.
			certificate.checkValidity();
			try {
				certificate.verify(certificate.getPublicKey());
			} catch (Exception invalid) {
				throw new CertificateException(invalid);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
