/*
 * Abstract flow collector base for one element type, adding no members.
 */
package unnamed

abstract class ElementFlow<T> : FlowCollector<T>
