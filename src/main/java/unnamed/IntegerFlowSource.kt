/*
 * Abstract base for flows that emit Int values, declaring no members.
 */
package unnamed

abstract class IntegerFlowSource : Flow<Int>
