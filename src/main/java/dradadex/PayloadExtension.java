package dradadex;

/**
 * An extension that carries the payload of a message.
 */
public abstract class PayloadExtension extends Extension
{
	protected byte[] Payload;

	public abstract byte[] getPayload();

	public abstract void setPayload(byte[] payload);
}
