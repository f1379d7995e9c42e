/*
 * Checks the answers of both meta-operation policies for one empty message: both forward it,
 * accept it and ask for no notification event. They differ only in whether an intermediate unicast
 * message is processed.
 */
package dradadex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetaOperationsTest
{
	private final OL_Message	message	= new OL_Message();

	@Test
	public void duplicateEliminationProcessesIntermediateMessages()
	{
		FiniteStateMachineMetaOperations	operations	= new DuplicateEliminationMetaOperations();

		assertTrue(operations.messageStoreWillForwardMessage(message));
		assertTrue(operations.isValidMessage(message));
		assertTrue(operations.processIntermediateUnicastMessage(message));
		assertNull(operations.notifyOnSend(message));
	}

	@Test
	public void endToEndLeavesIntermediateMessagesAlone()
	{
		FiniteStateMachineMetaOperations	operations	= new E2EMetaOperations();

		assertTrue(operations.messageStoreWillForwardMessage(message));
		assertTrue(operations.isValidMessage(message));
		// End-to-end handling leaves intermediate nodes out, where duplicate elimination returns
		// true.
		assertFalse(operations.processIntermediateUnicastMessage(message));
		assertNull(operations.notifyOnSend(message));
	}
}
