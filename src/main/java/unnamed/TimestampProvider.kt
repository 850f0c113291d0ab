/*
 * Abstracts reading a time in milliseconds so that each subclass decides where the value comes
 * from.
 */
package unnamed

abstract class TimestampProvider {
    abstract fun getMillis(): Long
}
