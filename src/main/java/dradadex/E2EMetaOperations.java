/*
 * Narrows the inherited acknowledgment behavior: intermediate unicast messages are not processed,
 * and sends return no notification event.
 */
package dradadex;

import dradadex.events.NOTIFICATION_EVENT;

class E2EMetaOperations extends AcknowledgmentMetaOperations
{
	public boolean processIntermediateUnicastMessage(OL_Message currentMessage)
	{

		return false;

	}

	public NOTIFICATION_EVENT notifyOnSend(OL_Message currentMessage)
	{

		return  null;

	}
}
