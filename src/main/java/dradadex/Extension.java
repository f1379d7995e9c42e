package dradadex;

/**
 * A part of a message that can be copied and written as bytes.
 */
public abstract class Extension
{
	public abstract Extension Clone();

	public abstract byte[] toByteArray();

	public abstract int getSize();
}
