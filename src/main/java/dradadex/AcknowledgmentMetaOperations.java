package dradadex;

/**
 * Acknowledged delivery retransmits, so it rests on duplicate elimination.
 */
class AcknowledgmentMetaOperations extends DuplicateEliminationMetaOperations
{
}
