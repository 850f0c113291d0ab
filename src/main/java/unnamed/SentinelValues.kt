/*
 * Holds three distinct Symbol markers for null, uninitialized and done states, shared within the
 * module.
 */
package unnamed

internal object SentinelValues {
    val NULL_VALUE: Symbol = Symbol("NULL")
    val UNINITIALIZED_VALUE: Symbol = Symbol("UNINITIALIZED")
    val DONE_VALUE: Symbol = Symbol("DONE")
}
