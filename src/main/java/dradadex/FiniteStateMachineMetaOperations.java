package dradadex;

import dradadex.events.NOTIFICATION_EVENT;

/**
 * The policy a message state machine asks when it stores, checks, forwards and sends a message.
 */
interface FiniteStateMachineMetaOperations
{
	public boolean messageStoreWillForwardMessage(OL_Message currentMessage);

	public boolean isValidMessage(OL_Message OL_msg);

	public boolean processIntermediateUnicastMessage(OL_Message currentMessage);

	public NOTIFICATION_EVENT notifyOnSend(OL_Message currentMessage);
}
