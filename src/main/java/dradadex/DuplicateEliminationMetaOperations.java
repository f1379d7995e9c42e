/*
 * Answers every meta-operation permissively: each message is valid, is forwarded by the store, and
 * is processed when it is intermediate unicast.
 */
package dradadex;

import dradadex.events.NOTIFICATION_EVENT;

class DuplicateEliminationMetaOperations implements FiniteStateMachineMetaOperations
{
	public boolean messageStoreWillForwardMessage(OL_Message currentMessage)
	{
		return true;
	}

	public boolean isValidMessage(OL_Message OL_msg)
	{
		return true;
	}

	public boolean processIntermediateUnicastMessage(OL_Message currentMessage)
	{
		return true;
	}

	public NOTIFICATION_EVENT notifyOnSend(OL_Message currentMessage)
	{
		// Returns no notification event for a send.
		return null;
	}
}
