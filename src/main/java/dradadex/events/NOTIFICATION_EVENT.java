package dradadex.events;

/**
 * The notification a meta-operation asks for when a message is sent.
 */
public enum NOTIFICATION_EVENT
{
}
