/*
 * Declares an abstract collector base with no members of its own.
 */
package unnamed

abstract class SafeCollector<T> : FlowCollector<T>
