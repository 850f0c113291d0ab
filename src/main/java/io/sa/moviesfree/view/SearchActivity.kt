package io.sa.moviesfree.view

/** The search screen. */
class SearchActivity : BaseActivity()
