/*
 * Tests CertificateCache against RSA certificates issued on the fly with Bouncy Castle: lookup by
 * common name, trust that spreads down a chain once its root is installed, refusal of expired or
 * wrongly signed certificates, the on-disk store under .certcache, and the static encoding and
 * name helpers. The issue helpers build names of the form O=net,CN=name,OU=nodes, with validity
 * given in whole days relative to now. Each test uses its own name prefix, so certificates that
 * different tests write to the shared .certcache folder never share a name.
 */
package dradadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class CertificateCacheTest
{
	/**
	 * A long constant, so notBefore * DAY is computed in long arithmetic; for example, -2 * DAY is
	 * -172,800,000 milliseconds.
	 */
	private static final long	DAY	= 24L * 60 * 60 * 1000;

	private final CertificateCache	cache	= new CertificateCache();

	static KeyPair newKeyPair() throws Exception
	{
		KeyPairGenerator	generator	= KeyPairGenerator.getInstance("RSA");

		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * issue a certificate for subject with the key of issuer, valid from notBefore days to notAfter days from now
	 */
	static X509Certificate issue(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey, int notBefore, int notAfter) throws Exception
	{
		// The common name sits between O and OU here, so the name extractors cannot rely on CN
		// coming first.
		return issue(new X500Principal("O=net,CN="+subject+",OU=nodes"), subjectKeys, new X500Principal("O=net,CN="+issuer+",OU=nodes"), issuerKey, notBefore, notAfter);
	}

	static X509Certificate issue(X500Principal subject, KeyPair subjectKeys, X500Principal issuer, PrivateKey issuerKey, int notBefore, int notAfter) throws Exception
	{
		// The current time serves both as the serial number and as the base for the dates;
		// notBefore -2 and notAfter -1 give a certificate that expired a day ago.
		long	now	= System.currentTimeMillis();

		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				issuer, BigInteger.valueOf(now), new Date(now + notBefore * DAY), new Date(now + notAfter * DAY),
				subject, subjectKeys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static X509Certificate selfSigned(String name, KeyPair keys) throws Exception
	{
		// Issuer and subject share the name and key, and the certificate is valid from one day ago
		// to one day ahead.
		return issue(name, keys, name, keys.getPrivate(), -1, 1);
	}

	@Test
	public void storeFindsEntriesAndMergesTrustAndKeys() throws Exception
	{
		KeyPair					keys	= newKeyPair();
		X509Certificate			cert	= selfSigned("storeNode", keys);
		CertificateCache.Entry	entry	= cache.put(cert);

		assertSame(entry, cache.get("storeNode"));
		assertTrue(cache.contains(cert));
		// Installing a certificate that is already cached is expected to return the existing entry
		// and mark it trusted, not to create a second entry.
		assertSame(entry, cache.installTrustedCertificate(cert));
		assertTrue(entry.isTrusted());
		assertNull(entry.getPrivateKey());
		// Putting the same certificate again with a private key is expected to attach the key to
		// the entry that already exists.
		cache.put(cert, keys.getPrivate());
		assertEquals(keys.getPrivate(), entry.getPrivateKey());
		assertThrows(DradaDexWarningRuntimeException.class, () -> cache.put(null));
	}

	@Test
	public void trustFollowsTheChainOnceTheRootIsInstalled() throws Exception
	{
		KeyPair					rootKeys	= newKeyPair(), intermediateKeys = newKeyPair(), leafKeys = newKeyPair();
		// The intermediate and the leaf are cached before any root exists, so the chain walk stops
		// at the intermediate's issuer: leaf, then chainIntermediate (cached), then chainRoot
		// (missing), which is the next needed issuer.
		CertificateCache.Entry	intermediate	= cache.put(issue("chainIntermediate", intermediateKeys, "chainRoot", rootKeys.getPrivate(), -1, 1));
		CertificateCache.Entry	leaf		= cache.put(issue("chainLeaf", leafKeys, "chainIntermediate", intermediateKeys.getPrivate(), -1, 1));

		assertFalse(leaf.isTrusted());
		assertEquals("chainRoot", leaf.getNextNeededIssuerInChain());

		// Installing the root afterwards must make the entries that are already cached trusted
		// without putting them again.
		cache.installTrustedCertificate(selfSigned("chainRoot", rootKeys));

		assertTrue(leaf.isTrusted());
		assertTrue(intermediate.isTrusted());
		assertNull(leaf.getNextNeededIssuerInChain());
	}

	@Test
	public void expiredOrForgedCertificatesAreNotTrusted() throws Exception
	{
		KeyPair	caKeys	= newKeyPair(), nodeKeys = newKeyPair();

		// The CA validity ended one day ago, so even an explicitly installed CA stays untrusted.
		assertFalse(cache.installTrustedCertificate(issue("badOldCa", caKeys, "badOldCa", caKeys.getPrivate(), -2, -1)).isTrusted());

		// a node certificate issued under a CA's name before the real CA is installed
		CertificateCache.Entry	impostor	= cache.put(issue("badNode", nodeKeys, "badCa", nodeKeys.getPrivate(), -1, 1));

		// This certificate is only put, not installed, and it is signed with the node's own key,
		// so it gives the impostor no trust.
		cache.put(selfSigned("badCa", nodeKeys));
		assertFalse(impostor.isTrusted());

		X509Certificate			caCert		= selfSigned("badCa", caKeys);

		// Installing the real CA must leave its certificate in the badCa entry; the impostor stays
		// untrusted because its signature does not match caKeys.
		assertEquals(caCert, cache.installTrustedCertificate(caCert).getCertificate());
		assertTrue(cache.get("badCa").isTrusted());
		assertFalse(impostor.isTrusted());

		// Signed by the real CA, but its validity ended a day ago.
		assertFalse(cache.put(issue("badExpired", nodeKeys, "badCa", caKeys.getPrivate(), -2, -1)).isTrusted());

		// Names badCa as its issuer, but it is signed with the node key instead of the CA key.
		CertificateCache.Entry	forged	= cache.put(issue("badForged", nodeKeys, "badCa", nodeKeys.getPrivate(), -1, 1));

		assertFalse(forged.isTrusted());
	}

	@Test
	public void backingStoreKeepsEachCertificateInsideItsFolder() throws Exception
	{
		KeyPair			keys	= newKeyPair();
		X509Certificate	cert	= selfSigned("diskNode", keys);

		cache.put(cert);

		// The store path is .certcache/<first two characters of the CN>/<CN>.der, so "diskNode"
		// lands in di/diskNode.der.
		byte[]	stored	= Files.readAllBytes(new File(".certcache/di/diskNode.der").toPath());

		assertEquals(cert, CertificateCache.decodeCertificate(stored, 0, stored.length));

		// A common name starting with ".." would give the folder "..", pointing outside
		// .certcache; the put must fail and leave nothing cached under that name.
		assertThrows(DradaDexWarningRuntimeException.class, () -> cache.put(selfSigned("..escape", keys)));
		assertNull(cache.get("..escape"));
	}

	@Test
	public void encodingHelpersRoundTripAndReadNames() throws Exception
	{
		KeyPair			caKeys	= newKeyPair(), keys = newKeyPair();
		X509Certificate	cert	= issue("codecNode", keys, "codecCa", caKeys.getPrivate(), -1, 1);
		byte[]			encoded	= CertificateCache.encodeCertificate(cert);
		byte[]			padded	= new byte[encoded.length + 7];

		// The encoding is placed at offset 3 with 4 spare bytes after it, so the decoder must
		// honour offset and length rather than the whole array.
		System.arraycopy(encoded, 0, padded, 3, encoded.length);
		assertEquals(cert, CertificateCache.decodeCertificate(padded, 3, encoded.length));

		byte[]	pkcs8	= keys.getPrivate().getEncoded();

		assertArrayEquals(pkcs8, CertificateCache.decodePrivateKey(pkcs8, 0, pkcs8.length).getEncoded());
		// A short byte array that is no certificate must raise the warning exception.
		assertThrows(DradaDexWarningRuntimeException.class, () -> CertificateCache.decodeCertificate(new byte[] {0x30, 3, 2, 1, 1}, 0, 5));

		assertEquals("codecNode", CertificateCache.extractSubjectCommonName(cert));
		assertEquals("codecCa", CertificateCache.extractIssuerCommonName(cert));
		// The CN is last in this subject and first in the issuer, so extraction must find it at
		// any position.
		assertEquals("codecFlat", CertificateCache.extractSubjectCommonName(issue(new X500Principal("OU=nodes,O=net,CN=codecFlat"), keys,
				new X500Principal("CN=codecCa,O=net"), caKeys.getPrivate(), -1, 1)));
		assertTrue(CertificateCache.isCertificateDateValid(cert));
		assertFalse(CertificateCache.isCertificateDateValid(issue("codecOld", keys, "codecCa", caKeys.getPrivate(), -2, -1)));
	}
}
