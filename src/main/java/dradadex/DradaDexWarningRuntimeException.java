package dradadex;

/**
 * Thrown when an operation fails but the router can go on.
 */
public class DradaDexWarningRuntimeException extends RuntimeException
{
	public DradaDexWarningRuntimeException(String message)
	{
		super(message);
	}

	public DradaDexWarningRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DradaDexWarningRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
