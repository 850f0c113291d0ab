package io.sa.moviesfree.model

import io.sa.moviesfree.api.AnimeSource
import java.io.Serializable

/** The colour a category is drawn in. */
class CategoryColor(val value: Int) : Serializable

class Category(val url: String, val name: String, val color: CategoryColor, val source: AnimeSource) : Serializable
