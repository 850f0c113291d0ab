@file:JvmName("CoroutineSymbols")

package unnamed

@JvmField
internal val resumeToken: Symbol = Symbol("RESUME_TOKEN")
