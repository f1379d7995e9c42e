package dradadex;

/**
 * Thrown when the router cannot go on, such as a missing security provider.
 */
public class DradaDexFatalRuntimeException extends RuntimeException
{
	public DradaDexFatalRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
