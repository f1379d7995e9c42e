/*
 * Checks that a payload encrypted by an outgoing EncryptedPayloadExtension comes back through an
 * incoming one under the same AES key, that Clone and a replaced payload keep the plaintext, and
 * that a bad key, ciphertext or missing state raises the expected exception.
 */
package dradadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptedPayloadExtensionTest
{
	private final KeyVault	keyVault	= new KeyVault("AES");

	/**
	 * The true flag builds the extension from ciphertext, and the key must be set before
	 * getPayload can decrypt it.
	 */
	private byte[] decrypt(byte[] ciphertext, Key key)
	{
		EncryptedPayloadExtension	incoming	= new EncryptedPayloadExtension(ciphertext, true, keyVault);

		incoming.setMessageKey(key);
		return incoming.getPayload();
	}

	@Test
	public void payloadSurvivesEncryptionAndReplacement() throws Exception
	{
		Key							key			= KeyGenerator.getInstance("AES").generateKey();
		EncryptedPayloadExtension	outgoing	= new EncryptedPayloadExtension("first payload".getBytes(), false, keyVault);

		outgoing.setMessageKey(key);

		byte[]	ciphertext	= outgoing.toByteArray();

		// getSize must match the length of the serialized bytes.
		assertEquals(ciphertext.length, outgoing.getSize());
		assertArrayEquals("first payload".getBytes(), decrypt(ciphertext, key));
		assertArrayEquals("first payload".getBytes(), ((PayloadExtension) outgoing.Clone()).getPayload());

		// A payload set after one serialization must be what the next toByteArray encrypts.
		outgoing.setPayload("second".getBytes());
		assertArrayEquals("second".getBytes(), decrypt(outgoing.toByteArray(), key));
	}

	@Test
	public void missingOrBadKeyOrPayloadIsRefused() throws Exception
	{
		// A 5-byte key is no valid AES key length.
		assertThrows(IllegalArgumentException.class, () -> decrypt(new byte[16], new SecretKeySpec(new byte[5], "AES")));
		// 15 bytes is not a whole number of 16-byte AES blocks.
		assertThrows(DradaDexWarningRuntimeException.class, () -> decrypt(new byte[15], KeyGenerator.getInstance("AES").generateKey()));
		// No message key was set.
		assertThrows(DradaDexWarningRuntimeException.class, () -> new EncryptedPayloadExtension(new byte[16], true, keyVault).getPayload());
		// A default-built extension has nothing to write.
		assertThrows(DradaDexWarningRuntimeException.class, () -> new EncryptedPayloadExtension().toByteArray());
	}
}
