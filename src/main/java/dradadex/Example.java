/*
 * Reads each certificate file named after the message, installs the first as the trusted CA and
 * puts the rest in a CertificateCache, then prints each entry's trust and next needed issuer,
 * followed by the cache itself. It then encrypts the UTF-8 message with a fresh AES key through an
 * outgoing EncryptedPayloadExtension and hands the resulting bytes to a second extension built in
 * incoming mode, printing the recovered text.
 */
package dradadex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

import javax.crypto.KeyGenerator;

/**
 * Usage: Example <message> <trusted CA certificate .der> [certificate .der ...]
 *
 * Installs the CA, caches the other certificates and prints their trust, then
 * encrypts the message in a payload extension and decrypts it again.
 */
public class Example
{
	public static void main(String[] args) throws IOException, NoSuchAlgorithmException
	{
		// args[0] is the message, so at least one certificate path must follow; with fewer
		// arguments the program exits with status 2.
		if (args.length < 2)
		{
			System.err.println("Usage: Example <message> <trusted CA certificate .der> [certificate .der ...]");
			System.exit(2);
		}

		CertificateCache			cache	= new CertificateCache();
		// Slot i - 1 holds the entry for args[i]; for example, three arguments give two entries.
		CertificateCache.Entry[]	entries	= new CertificateCache.Entry[args.length - 1];

		for (int i = 1; i < args.length; i++)
		{
			byte[]		bytes		= Files.readAllBytes(Paths.get(args[i]));
			Certificate	certificate	= CertificateCache.decodeCertificate(bytes, 0, bytes.length);

			// Only the first certificate argument becomes trusted; the others are merely cached.
			entries[i - 1]	= (i == 1 ? cache.installTrustedCertificate(certificate) : cache.put(certificate));
		}

		for (CertificateCache.Entry entry : entries)
		{
			System.out.println(entry.getSubjectCommonName()+": trusted "+entry.isTrusted()+", next needed issuer "+entry.getNextNeededIssuerInChain());
		}

		System.out.println(cache);

		KeyGenerator	keyGenerator	= KeyGenerator.getInstance("AES");
		Key				messageKey		= keyGenerator.generateKey();
		KeyVault		keyVault		= new KeyVault("AES");

		EncryptedPayloadExtension	outgoing	= new EncryptedPayloadExtension(args[0].getBytes("UTF-8"), false, keyVault);

		// Both sides need the same message key set before toByteArray or getPayload; the vault
		// only names the cipher.
		outgoing.setMessageKey(messageKey);

		byte[]	wire	= outgoing.toByteArray();

		System.out.println("Encrypted payload: "+wire.length+" bytes");

		EncryptedPayloadExtension	incoming	= new EncryptedPayloadExtension(wire, true, keyVault);

		incoming.setMessageKey(messageKey);

		System.out.println("Decrypted payload: "+new String(incoming.getPayload(), "UTF-8"));
	}
}
