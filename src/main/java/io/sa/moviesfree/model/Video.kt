package io.sa.moviesfree.model

import java.io.Serializable

/** A trailer: its YouTube key and name. */
class Video(val key: String, val name: String) : Serializable
