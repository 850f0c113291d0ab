/*
 * Rethrows the abort exception unless it belongs to the given collector.
 */
package unnamed


fun AbortFlowException.checkOwnership(owner: FlowCollector<*>) {
    if (this.owner !== owner) throw this
}
