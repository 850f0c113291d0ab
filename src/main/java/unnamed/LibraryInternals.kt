package unnamed

import okhttp3.internal.concurrent.TaskQueue

// The few private parts of stdlib and okhttp that the unnamed copies call, and the marker interfaces they implement.

/** The stdlib's private ReverseOrderComparator, as its public reverseOrder() hands it out. */
internal val ReverseOrderComparator: Comparator<Comparable<Any>> = reverseOrder()

/** TaskQueue's internal name, which its toString() returns. */
val TaskQueue.name: String get() = toString()

/** The marker interfaces EmptyHandle and EmptyHandleImpl implement. */
interface Collector
interface Source
