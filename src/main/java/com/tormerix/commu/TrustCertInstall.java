/*
 * Creates an empty in-memory KeyStore of the platform default type at construction. The first
 * install() call parses one X.509 certificate from the supplied stream and stores it as a trusted
 * entry under a fixed alias. Later calls return the same keystore without touching the stream.
 * Certificate or keystore errors print a stack trace and make install() return null.
 */
package com.tormerix.commu;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class TrustCertInstall {
	private InputStream mcertInfo;
	private KeyStore keystore = null;
	/**
	 * Gets one alias per successful install.
	 */
	private List<String> listAliase = new ArrayList<String>();
	private boolean hasLoad;

	public TrustCertInstall(InputStream certInfo) {
		this.mcertInfo = certInfo;
		init();
	}

	private void init() {
		if (!hasLoad) {
			try {
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream and password initialises an empty keystore; setEntry
				// throws KeyStoreException on one never loaded.
				keystore.load(null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public KeyStore install() {
		if (hasLoad) {
			return keystore;
		}

		String name = "FinanceCA";
		InputStream trustFile = null;
		try {
			trustFile = mcertInfo;
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(trustFile);
			keystore.setEntry(name, new KeyStore.TrustedCertificateEntry(cert), null);

			listAliase.add(name);
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the stream on success and failure alike, so it cannot be read again.
			try {
				trustFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			trustFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Set only after the entry is stored, so a failed install leaves later calls free to try
		// again.
		hasLoad = true;
		return keystore;
	}
}
