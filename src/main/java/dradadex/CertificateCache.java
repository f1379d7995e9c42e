package dradadex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class implements a certificate vault with the following responsibilities:
 *
 * 1. Read, parse, and cache X.509 certificates, kept in a DER backing store.
 * 2. Convert private key blobs to PrivateKey objects.
 * 3. Provide methods to test certificate validity.
 * 4. Provide methods to extract certificate contents.
 */

final class CertificateCache
{
	// Constants

	private final static boolean	debug			= false,
									debugValidate	= false,
									debugBackingStore	= false;

	// Attributes

	/**
	 * This is the backing store used for the cache
	 */

	private HashMap	cache					= new HashMap();

	/**
	 * this is the public API
	 */

	/**
	 * Get a certificate cache entry from the vault by the subject common name
	 */

	public CertificateCache.Entry get(String subjectCommonName)
	{
	    return (CertificateCache.Entry) this.cache.get(subjectCommonName);
	}

	/**
	 * Check to see if the certificate is contained in the vault
	 */

	public boolean contains(Certificate certificate)
	{
		return this.cache.get(extractSubjectCommonName(certificate)) != null;
	}

	/**
	 * Add a new certificate cache entry
	 */

	public CertificateCache.Entry put(Certificate certificate)
	{
		return this.put(certificate, null, false);
	}

	/**
	 * Add a new certificate cache entry with a private key
	 */

	public CertificateCache.Entry put(Certificate certificate, PrivateKey privateKey)
	{
		return this.put(certificate, privateKey, false);
	}

	/**
	 * Add a new certificate cache entry for a trusted CA certicate
	 */

	public CertificateCache.Entry installTrustedCertificate(Certificate certificate)
	{
		return this.put(certificate, null, true);
	}

	/**
	 * Add a new certificate cache entry for a trusted CA certicate
	 */

	public CertificateCache.Entry installTrustedCertificate(Certificate certificate, PrivateKey privateKey)
	{
		return this.put(certificate, privateKey, true);
	}

	/**
	 * Put a certificate in the cache
	 */

	private CertificateCache.Entry put(Certificate certificate, PrivateKey privateKey, boolean trusted)
	{
		if (certificate == null)
			throw new DradaDexWarningRuntimeException("CertificateCache.put(Certificate,PrivateKey,boolean)", new NullPointerException("certificate == null"));

		String	subjectCommonName	= extractSubjectCommonName(certificate);

		CertificateCache.Entry	certificateEntry	= (CertificateCache.Entry) this.cache.get(subjectCommonName);

		if (certificateEntry != null && trusted && !certificateEntry.getCertificate().equals(certificate))
		{
			// a trusted certificate replaces a different one cached under the same name
			certificateEntry	= null;
		}

		if (certificateEntry != null)
		{
			if (privateKey != null)
				certificateEntry.privateKey = privateKey;
			if (trusted && !certificateEntry.trusted)
			{
				certificateEntry.trusted = true;
			}
		}
		else
		{
			certificateEntry	= new Entry(certificate, privateKey, trusted);
			this.cache.put(certificateEntry.getSubjectCommonName(), certificateEntry);
		}

		return certificateEntry;
	}
	/**
	 * return a string representation of the cache
	 */

	public String toString()
	{
		StringBuffer	buffer	= new StringBuffer("Certificate Cache:\n\n");

		for (Iterator i = this.cache.entrySet().iterator(); i.hasNext();)
		{
			CertificateCache.Entry	entry	= (CertificateCache.Entry) ((Map.Entry) i.next()).getValue();

			buffer.append(entry.toString()+"\n");
		}

		return buffer.toString();
	}


	/**
	 * Internal class to hold entries for the certificate cache
	 */

	public final class Entry
	{
		// Attributes
	
	
	
		/**
		 * this is a reference to the backing-store of the certificate cache
		 * object being cached.  If there is sufficient memory, this will not be
		 * invalidated by the garbage collector until the object is no longer
		 * needed.  This will prevent us from reading certificates from disk too
		 * veru often.
		 */
	
			private SoftReference	certificateReference;
	
		/**
		 * This is the common name of the certificate subject. It is used as a
		 * hash key.
		 */
	
			private final String				subjectCommonName;
	
		/**
		 * This is the common name of the certificate issuer.
		 */
	
			private final String				issuerCommonName;
	
		/**
		 * This is the private key belonging to the certificate, if known.
		 */
	
		private PrivateKey			privateKey;
	
		/**
		 * This is the time that the certificate will expire.  It is used for
		 * performance reasons.  In order to check for certificate expiration,
		 * we can quickly check the System's clock against this value to get a
		 * quick less than result.
		 */
	
		private final long						expirationTime;
	
		/**
		 * This attribute specifies that a certificate is trusted, either as an
		 * installed certificate authority certificate or through a validated chain.
		 */
	
		private boolean				trusted;
	
		/**
		 * This attribute specifies if the certificates signature has been
		 * verified by the certification authority.
		 */
	
		private boolean				signatureVerified		= false;
	
		/**
		 * This attribute specifies that a certificate has expired or does not
		 * come from a trusted root.
		 */
	
		private boolean				invalidated				= false;
	
		// Constructors
	
		public Entry(Certificate certificate, PrivateKey privateKey, boolean trusted)
		{
			this.certificateReference	= new SoftReference(certificate);
			this.privateKey				= privateKey;
			this.trusted				= trusted;
	
			this.subjectCommonName		= extractSubjectCommonName(certificate);
			this.issuerCommonName		= extractIssuerCommonName(certificate);
	
			Date	expirationDate			= ((X509Certificate) certificate).getNotAfter();
	
			calendar.setTime(expirationDate);
	
			this.expirationTime	= calendar.getTimeInMillis();
	
			this.saveCertificateToBackingStore(certificate);
		}
	
		// Private instance API
	
		/**
		 * write the certificate into the backing store directory
		 */
	
		private void saveCertificateToBackingStore(Certificate certificate)
		{
			String	certDirectoryName	= certificateCacheFilename + File.separator + this.subjectCommonName.substring(0, 2);
			File	certDirectory		= new File(certDirectoryName);
	
			// create a file name
	
			String	certFileName		= certificateFileName(this.subjectCommonName);
	
			// make sure that the directory exists
	
			if (!certDirectory.isDirectory() && !certDirectory.mkdirs())
			{
				throw new DradaDexWarningRuntimeException("Could not create directory \""+certDirectoryName+"\" "
						+ "when attempting to write certificate \""
						+ this.subjectCommonName+"\" to backing store: " + certFileName);
			}
			// write the file
	
			writeX509Certificate(certFileName, (X509Certificate) certificate);
		}
	
		/**
		 * this read a certificate from the backing store.  It is assumed that the
		 * certificate is in the backing store before the reference to its soft
		 * reference is discarded.
		 *
		 * the soft reference should not be discarded until it or one of its
		 * children in the chain of command is no longer needed.
		 */
	
		private Certificate readCertificateFromBackingStore()
		{
			return readX509Certificate(certificateFileName(this.subjectCommonName));
		}
	
		/**
		 * identify the next required certificate in the chain of command
		 */
	
		public String getNextNeededIssuerInChain()
		{
			return this.getNextNeededIssuerInChain("");
		}
	
		/**
		 * identify the next required certificate in the chain of command
		 */
	
		private String getNextNeededIssuerInChain(String indent)
		{
			String	result;
	
			if (this.trusted)
			{
				result	= null;
			}
			else
			{
				Entry	parentEntry	= get(this.issuerCommonName);
	
				if (this.issuerCommonName.equals(this.subjectCommonName))
				{
					result	= null;
				}
				else
				{
					if (parentEntry == null)
					{
						result	= this.issuerCommonName;
					}
					else
					{
						result	= parentEntry.getNextNeededIssuerInChain(indent+" ");
					}
				}
			}
	
			return result;
		}
	
		/**
		 * validate the certificate based on its issuer and provided and installed certificates
		 */
	
		private void validate()
		{
			this.validate(System.currentTimeMillis(), "");
		}
	
		/**
		 * validate the certificate based on expiration time and its issuer chain
		 */
	
		private void validate(long currentTime, String indent)
		{
			if (indent.length() > 64)
			{
				System.err.println(indent+"Certificate Validation Recursion Limit Reached  - giving up! "+this);
	
				return;
			}
	
			// test for certificate expiration. Consider everything invalidated.
			// Note that trusted can only make sense before expiration.
	
			if (currentTime > this.expirationTime)
			{
				this.trusted		= false;
				this.invalidated	= true;
			}
	
			// if we've been invalidated, done
	
			if (this.invalidated)
			{
				return;
			}
			else if (this.trusted)
			{
				if (this.signatureVerified)
				{
					return;
				}
				else if (this.issuerCommonName.equals(this.subjectCommonName))
				{
					// test the signature and if it fails, set trusted to false
	
					if (!(this.signatureVerified = this.verify(this.getCertificate())))
					{
						this.trusted		= false;
						this.invalidated	= true;
					}
				}
			}
			else if (this.signatureVerified)
			{
				CertificateCache.Entry	issuerEntry	= (CertificateCache.Entry) cache.get(this.issuerCommonName);
	
				if (this.issuerCommonName.equals(this.subjectCommonName))
				{
					// we can't validate a certificate purporting to be a self signed CA without the certificate
	
				}
	
				issuerEntry.validate(currentTime, indent+"  ");
	
				if (issuerEntry.trusted && (this.signatureVerified = this.verify(issuerEntry.getCertificate())))
				{
					this.trusted	= true;
				}
				else if (issuerEntry.invalidated)
				{
					this.invalidated	= true;
					this.signatureVerified	= false;
				}
			}
			else
			{
				CertificateCache.Entry	parentEntry	= (CertificateCache.Entry) cache.get(this.issuerCommonName);
	
				if (parentEntry == null)
				{
					// incomplete chain, remains untrusted
				}
				else if (this.issuerCommonName.equals(this.subjectCommonName))
				{
					// a self signed certificate that is not trusted remains untrusted
				}
				else
				{
					// we're not self signed, so resolve our parent and check our signature against the parent cert
					// if there is a parent, this means it is not self signed (and we've ruled that out as the case
					// by now).  run validate on the parent to make sure that the signature is a good one.
	
					parentEntry.validate(currentTime, indent+"  ");
	
					if (!parentEntry.invalidated)
					{
						// if our signature is verified, then trust cascades up the certificate chain
	
						this.signatureVerified	= this.verify(parentEntry.getCertificate());
	
						if (parentEntry.trusted)
						{
							if (this.signatureVerified)
							{
								this.trusted	= true;
							}
							else
							{
								this.invalidated	= true;
							}
						}
					}
				}
			}
		}
	
		/**
		 * return whether or not our signature is valid
		 */
	
		private boolean verify(Certificate parentCertificate)
		{
			boolean	invalidSignature	= false;
	
			try
			{
				this.getCertificate().verify(parentCertificate.getPublicKey());
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new DradaDexWarningRuntimeException(nsae);
			}
			catch (NoSuchProviderException nspe)
			{
				throw new DradaDexWarningRuntimeException(nspe);
			}
			catch (SignatureException se)
			{
				invalidSignature	= true;
			}
			catch (CertificateException ce)
			{
				throw new DradaDexWarningRuntimeException(ce);
			}
			catch (InvalidKeyException ike)
			{
				invalidSignature	= true;
			}
	
			return !invalidSignature;
		}
	
		/**
		 * return the local trust status of this certificate
		 */
	
		public boolean isTrusted()
		{
			if (this.invalidated)
			{
				return false;
			}
	
			if (!this.trusted || System.currentTimeMillis() > this.expirationTime)
			{
				this.validate();
			}
	
			return this.trusted;
		}
	
		public String getSubjectCommonName()
		{
			return this.subjectCommonName;
		}
	
		public String getIssuerCommonName()
		{
			return this.issuerCommonName;
		}
	
		/**
		 * ensure that we have a hard reference to the certificate object.
		 * Maintain a soft reference in the certificateReference attribute.
		 */
	
		public Certificate getCertificate()
		{
			Certificate	certificate	= (Certificate) this.certificateReference.get();
	
			if (certificate == null)
			{
				certificate				= this.readCertificateFromBackingStore();
	
				this.certificateReference	= new SoftReference(certificate);
			}
	
			return certificate;
		}
	
		public PrivateKey getPrivateKey()
		{
			return this.privateKey;
		}
	
		public PublicKey getPublicKey()
		{
			return this.getCertificate().getPublicKey();
		}
	
		public String toString()
		{
			return
					"Subject ("+this.subjectCommonName+") "+
					"Issuer (" + this.issuerCommonName+") "+
					"PrivateKey (" + (this.privateKey != null ? "Yes" : "No") + ") "+
					"Trusted (" + (this.trusted ? "Yes" : "No") + ") "+
					"Verified (" + (this.signatureVerified ? "Yes" : "No") + ")";
		}
	}

	/**
	 * implementation note: this stuff might not be thread safe.
	 */

	private static GregorianCalendar	calendar	= new GregorianCalendar();

	// Constants

	private static final String	certificateCacheFilename	= "."+File.separator+".certcache";

	// Security Constants

	private static final String	securityProvider			= "BC";
	private static final String	certificateFormat			= "X.509";
	private static final String	asymmetricEncryptionAlgorithm	= "RSA";

	// Internal Initialization

	static
	{
		if (Security.getProvider(securityProvider) == null)
		{
			System.out.println("Certificate Cache: Adding BC provider");
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * initialize a certificate factory
	 */

	private static final CertificateFactory	certificateFactory;
	static
	{
		try
		{
			certificateFactory	= CertificateFactory.getInstance(certificateFormat, securityProvider);
		}
		catch (CertificateException ce)
		{
			throw new DradaDexFatalRuntimeException("Could not instanciate " + certificateFormat + " certificate factory", ce);
		}
		catch (NoSuchProviderException nspe)
		{
			throw new DradaDexFatalRuntimeException("Could not instanciate " + certificateFormat + " certificate factory, or " + asymmetricEncryptionAlgorithm + " key factory because provider "+securityProvider+" is unknown", nspe);
		}
	}

	/**
	 * Initialize a private key factory
	 */

	private static final KeyFactory keyFactory;
	static
	{
		try
		{
			keyFactory	= KeyFactory.getInstance(asymmetricEncryptionAlgorithm, securityProvider);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new DradaDexWarningRuntimeException("Could not decode private key", nsae);
		}
		catch (NoSuchProviderException nspe)
		{
			throw new DradaDexFatalRuntimeException("Could not instanciate " + certificateFormat + " certificate factory, or " + asymmetricEncryptionAlgorithm + " key factory because provider "+securityProvider+" is unknown", nspe);
		}
	}

	/**
	 * build the backing store file name for a subject common name, making sure
	 * that it lies in its subdirectory of the certificate cache directory
	 */

	private static String certificateFileName(String subjectCommonName)
	{
		String	certDirectoryName	= certificateCacheFilename + File.separator + subjectCommonName.substring(0, 2);
		String	certFileName		= certDirectoryName + File.separator + subjectCommonName + ".der";

		try
		{
			File	baseDirectory	= new File(certificateCacheFilename).getCanonicalFile();
			File	certDirectory	= new File(certDirectoryName).getCanonicalFile();
			File	certFile		= new File(certFileName).getCanonicalFile();

			if (!baseDirectory.equals(certDirectory.getParentFile()) || !certDirectory.equals(certFile.getParentFile()))
			{
				throw new DradaDexWarningRuntimeException("Invalid certificate subject name \""+subjectCommonName+"\" for backing store");
			}
		}
		catch (IOException ioe)
		{
			throw new DradaDexWarningRuntimeException("Could not resolve backing store file \""+certFileName+"\"", ioe);
		}

		return certFileName;
	}

	/**
	 * read a file into a byte array on disk and return this as a certificate
	 */

	private static X509Certificate readX509Certificate(String fileName)
	{
		FileInputStream			fileStream			= null;
		DataInputStream			dataStream			= null;
		ByteArrayInputStream	certificateStream	= null;

		X509Certificate	certificate;

		try
		{
			fileStream			= new FileInputStream(fileName);
			dataStream			= new DataInputStream(fileStream);

			byte[]					data				= new byte[dataStream.available()];

			dataStream.readFully(data);

			certificateStream	= new ByteArrayInputStream(data);

			certificate			= (X509Certificate) certificateFactory.generateCertificate(certificateStream);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new DradaDexWarningRuntimeException("Could not read certificate from file \""+fileName+"\"", fnfe);
		}
		catch (IOException ioe)
		{
			throw new DradaDexWarningRuntimeException("Could not read certificate from file \""+fileName+"\"", ioe);
		}
		catch (CertificateException ce)
		{
			throw new DradaDexWarningRuntimeException("Could not read certificate from file \""+fileName+"\"", ce);
		}
		finally
		{
			try
			{
				if (certificateStream != null)
					certificateStream.close();
			}
			catch (IOException ioe)
			{
				// ignore this error
			}

			try
			{
				if (dataStream != null)
					dataStream.close();
			}
			catch (IOException ioe)
			{
				// ignore this error
			}

			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (IOException ioe)
			{
				// ignore this error
			}
		}

		return certificate;
	}

	/**
	 * write a certificate to file
	 */

	public void writeX509Certificate(String fileName, X509Certificate certificate)
	{
		FileOutputStream	fileStream	= null;

		try
		{
			fileStream				= new FileOutputStream(fileName);

			fileStream.write(certificate.getEncoded());
		}
		catch (FileNotFoundException fnfe)
		{
			throw new DradaDexWarningRuntimeException("Could not write certificate \""+certificate+"\" to file \""+fileName+"\"", fnfe);
		}
		catch (IOException ioe)
		{
			throw new DradaDexWarningRuntimeException("Could not write certificate \""+certificate+"\" to file \""+fileName+"\"", ioe);
		}
		catch (CertificateException ce)
		{
			throw new DradaDexWarningRuntimeException("Could not write certificate \""+certificate+"\" to file \""+fileName+"\"", ce);
		}
		finally
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (IOException ioe)
			{
				// nothing
			}
		}
	}

	/**
	 * decode a certificate from a range of a byte array
	 */

	public static Certificate decodeCertificate(byte[] bytes, int offset, int length)
	{
		ByteArrayInputStream	stream	= null;

		try
		{
			stream	= new ByteArrayInputStream(bytes, offset, length);

			return certificateFactory.generateCertificate(stream);
		}
		catch (CertificateException ce)
		{
			throw new DradaDexWarningRuntimeException("Could not decode certificate", ce);
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException ioe)
			{
				// ignore an IOException thrown while closing a byte stream, it can't happen.
			}
		}
	}

	/**
	 * return the encoded form of a certificate
	 */

	public static byte[] encodeCertificate(Certificate certificate)
	{
		try
		{
			return certificate.getEncoded();
		}
		catch (CertificateEncodingException cee)
		{
			throw new DradaDexWarningRuntimeException("Could not encode certificate.",cee);
		}
	}

	/**
	 * decode a PKCS#8 encoded private key from a range of a byte array
	 */

	public static PrivateKey decodePrivateKey(byte[] bytes, int offset, int length)
	{
		try
		{
			byte[]	encodedPrivateKey	= new byte[length];

			System.arraycopy(bytes, offset, encodedPrivateKey, 0, length);

			PKCS8EncodedKeySpec	keySpec	= new PKCS8EncodedKeySpec(encodedPrivateKey);

			return keyFactory.generatePrivate(keySpec);
		}
		catch (InvalidKeySpecException ikse)
		{
			throw new DradaDexWarningRuntimeException("Could not decode private key", ikse);
		}
	}

	/**
	 * extracts the subject or issuer common name from a certificate
	 */

	private static String extractCommonName(Certificate certificate, boolean issuer)
	{
		// verify the param

		if (certificate == null)
		{
			throw new DradaDexWarningRuntimeException("Certificates is null", new NullPointerException());
		}

		// currently, only X509 is supported

		if (certificate instanceof X509Certificate)
		{
			X509Certificate	X509cert	= (X509Certificate) certificate;

			String	X509DN	= (issuer ? X509cert.getIssuerX500Principal().getName() : X509cert.getSubjectX500Principal().getName());

			int		start	= X509DN.indexOf(",CN=") + ",CN=".length();
			int		end		= X509DN.indexOf(',', start);

			return X509DN.substring(start, end < 0 ? X509DN.length() : end);
		}
		else
		{
			throw new DradaDexWarningRuntimeException("Only X.509 v3 certificates are currently supported");
		}
	}

	/**
	 * extracts the issuer common name from a certificate
	 */

	public static String extractIssuerCommonName(Certificate certificate)
	{
		return extractCommonName(certificate, true);
	}

	/**
	 * extracts the subject common name from a certificate
	 */

	public static String extractSubjectCommonName(Certificate certificate)
	{
		return extractCommonName(certificate, false);
	}

	/** 
	 * detemine if the certificate is valid based on its time values.
	 * 
	 */

	public static boolean isCertificateDateValid(Certificate certificate)
	{
		if (certificate instanceof X509Certificate)
		{
			try
			{
				((X509Certificate) certificate).checkValidity();
				return true;
			}
			catch (CertificateExpiredException e)
			{
				return false;
			}
			catch (CertificateNotYetValidException e)
			{
				return false;
			}
		} else {
			return true;
		}
	}
}
