/*
 * Stand-in (stubs/) for duktape-android's com.squareup.duktape.Duktape, whose native library is
 * Android-only: only the members the app calls (create, evaluate, close); evaluate hands on to
 * Mozilla Rhino and gives the script's value as Duktape does (String, Double, Boolean, else null).
 */
package com.squareup.duktape

import org.mozilla.javascript.Context
import java.io.Closeable

class Duktape private constructor() : Closeable {

    private val scope = Context.enter().let { try { it.initStandardObjects() } finally { Context.exit() } }

    @Synchronized
    fun evaluate(script: String): Any? {
        val context = Context.enter()
        try {
            context.optimizationLevel = -1
            return when (val result = context.evaluateString(scope, script, "?", 1, null)) {
                is CharSequence -> result.toString()
                is Number -> result.toDouble()
                is Boolean -> result
                else -> null
            }
        } finally {
            Context.exit()
        }
    }

    /** Rhino holds nothing to release once a script has run. */
    override fun close() {}

    companion object {
        @JvmStatic
        fun create() = Duktape()
    }
}
