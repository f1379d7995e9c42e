package dradadex;

/**
 * A message of the overlay network, as handed to the meta-operations.
 */
public class OL_Message
{
}
