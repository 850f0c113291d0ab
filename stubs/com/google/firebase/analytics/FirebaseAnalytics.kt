/*
 * Stand-in (stubs/) for the Firebase Analytics SDK (com.google.firebase:firebase-analytics), which
 * needs a Firebase project and Google Play services to start. It keeps the logged events in
 * [FirebaseAnalytics.events] instead of sending them.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events.add(name to params) }
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** The events logged so far in this process: name and parameters. */
        @JvmStatic
        val events = ArrayList<Pair<String, Bundle?>>()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
