package unnamed

/** An ad handed over by an [AdLoader]. */
interface Ad

/** Receives what an [AdLoader] loads or shows. */
interface AdCallback<T>
