/*
 * Holds a payload as plaintext, ciphertext or both, and converts lazily between them using the
 * message key and the cipher algorithm named by the key vault. toByteArray encrypts on demand and
 * getPayload decrypts on demand; each result is kept so later calls reuse it. A message key must
 * be set with setMessageKey before either conversion is needed. setPayload discards any cached
 * ciphertext so the next toByteArray encrypts again.
 */
package dradadex;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This extension encrypt the payload so that routers contains only keys can
 * read it. It should be used along with @link{KeyVault}.
 */
public class EncryptedPayloadExtension extends PayloadExtension {

	/**
	 * Ciphertext form; null until it is supplied to the constructor or produced by encryptPayload.
	 */
	private byte[] encryptedPayload;
	KeyVault keyVault;
	/**
	 * Key used for both directions; the copy constructor copies it, so clones share it.
	 */
	Key msgKey = null;
	
	/**
	 * Declare an encrypted paylaod, the boolean indicates whether the payload is encrypted.
	 * If it is encrypted, the incoming payload is stored as the encrypted form (even if we
	 * don't have the corresponding message key); otherwise it is stored as plaintext.
	 */
	public EncryptedPayloadExtension(byte[] payload, boolean isEncrypted, KeyVault kv) {
		this.keyVault = kv;
		if(isEncrypted){
			this.encryptedPayload=payload;
			this.Payload = null;
		} else {
			this.Payload=payload;
			this.encryptedPayload = null;
		}
	}
	
	/**
	 * Copies references, so the clone shares the byte arrays and the vault with the source.
	 */
	public EncryptedPayloadExtension(EncryptedPayloadExtension ext) {
			this.keyVault = ext.keyVault;
			this.msgKey = ext.msgKey;
			this.Payload=ext.Payload;
			this.encryptedPayload=ext.encryptedPayload;
	}

	/**
	 *  Creates an empty encrypted payload extension without a KeyVault.
	 */
	public EncryptedPayloadExtension ()
	{
    	this.keyVault = null;
		this.Payload=null;
		this.encryptedPayload=null;
	}

	public Extension Clone() 
	{
        return new EncryptedPayloadExtension(this);
    }

	public void setMessageKey ( Key k) {
    	msgKey=k;
	}

	public byte[] toByteArray() 
	{
    	if(encryptedPayload==null && Payload==null)
    		throw new DradaDexWarningRuntimeException("No payload byte aray is found in payload extension.");
		// Example: when built from plaintext, the first call encrypts and stores the ciphertext,
		// and a second call returns that same array.
		if(encryptedPayload==null)
			encryptPayload();
		return encryptedPayload;
	}

	public int getSize() 
	{
		return toByteArray().length;
	}

    public byte[] getPayload()
	{
    	if(encryptedPayload==null && Payload==null)
    		throw new DradaDexWarningRuntimeException("No payload byte aray is found in payload extension.");
		// Decrypts once, on the first call when only ciphertext is held; later calls return the
		// stored plaintext.
		if(Payload==null)
			decryptPayload();
        return Payload;
    }

	public void setPayload(byte[] payload) 
	{
        Payload=payload;
        // Clearing the ciphertext forces the next toByteArray to encrypt the new plaintext rather
        // than return stale bytes.
        encryptedPayload = null;
    }	
	
	private void decryptPayload () 
	{
    	if(encryptedPayload==null && Payload==null)
    		throw new DradaDexWarningRuntimeException("No payload byte aray is found in payload extension.");
		if(Payload!=null)
			return;
		if(msgKey==null)
    		throw new DradaDexWarningRuntimeException("Try to decrypt an encrypted message without message key.");
		// The algorithm string comes from the vault on each call, so both directions use whatever
		// it names at that moment.
		String algo = keyVault.getConfidentialityAlgorithm();
    	Cipher cipher;
		try
		{
			cipher = Cipher.getInstance( algo );
		}
		catch (NoSuchPaddingException e1)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}
		catch (NoSuchAlgorithmException e1)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}

		try
		{
			cipher.init(Cipher.DECRYPT_MODE, msgKey);
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}

		try
		{
			// A wrong key or truncated ciphertext shows up here as a block-size or padding error,
			// reported with the ciphertext length.
			Payload = cipher.doFinal(encryptedPayload);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			throw new DradaDexWarningRuntimeException("Payload length is "+encryptedPayload.length+", it is corrupted.", e);
		}
		catch (BadPaddingException e)
		{
			throw new DradaDexWarningRuntimeException("Payload length is "+encryptedPayload.length+", it is corrupted.", e);
		}
	}
	
	private void encryptPayload () 
	{
    	if(encryptedPayload==null && Payload==null)
    		throw new DradaDexWarningRuntimeException("No payload byte aray is found in payload extension.");
		if(encryptedPayload!=null)
			return;
		if(msgKey==null)
    		throw new DradaDexWarningRuntimeException("Try to encrypt an plaintext message without message key.");
		String algo = keyVault.getConfidentialityAlgorithm();
    	Cipher cipher;
		try
		{
			cipher = Cipher.getInstance( algo );
		}
		catch (NoSuchPaddingException e1)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}
		catch (NoSuchAlgorithmException e1)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}

		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, msgKey);
		}
		catch (InvalidKeyException e)
		{
		}

		try
		{
			// The ciphertext is cached; later plaintext changes must go through setPayload to be
			// encrypted again.
			encryptedPayload = cipher.doFinal(Payload);
		}
		catch (BadPaddingException e)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}
		catch (IllegalBlockSizeException e)
		{
			throw new IllegalArgumentException("Invalid security parameters");
		}
	}
}
