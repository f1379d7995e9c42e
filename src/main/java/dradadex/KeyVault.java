package dradadex;

/**
 * Holds the security parameters that payload encryption uses.
 */
public class KeyVault
{
	private final String confidentialityAlgorithm;

	public KeyVault(String confidentialityAlgorithm)
	{
		this.confidentialityAlgorithm = confidentialityAlgorithm;
	}

	/**
	 * the javax.crypto Cipher transformation payloads are encrypted with, for example "AES"
	 */
	public String getConfidentialityAlgorithm()
	{
		return this.confidentialityAlgorithm;
	}
}
