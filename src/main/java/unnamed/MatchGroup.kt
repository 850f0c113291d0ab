/*
 * Pairs a captured text value with its IntRange position.
 */
package unnamed

data class MatchGroup(val value: String, val range: IntRange)
