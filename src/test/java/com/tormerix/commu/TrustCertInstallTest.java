/*
 * Loads a PEM certificate from the test resources through TrustCertInstall and checks that the
 * returned KeyStore holds it as a certificate entry under the alias FinanceCA.
 */
package com.tormerix.commu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class TrustCertInstallTest {

	@Test
	public void installPutsCertificateInKeyStore() throws Exception {
		KeyStore keyStore = new TrustCertInstall(getClass().getResourceAsStream("test_ca.pem")).install();
		assertTrue(keyStore.isCertificateEntry("FinanceCA"));
		X509Certificate cert = (X509Certificate) keyStore.getCertificate("FinanceCA");
		assertEquals("CN=Test Finance CA", cert.getSubjectX500Principal().getName());
	}
}
