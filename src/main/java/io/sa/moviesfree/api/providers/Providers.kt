package io.sa.moviesfree.api.providers

import unnamed.EmbedExtractor
import unnamed.EmbedExtractor.Given.LANGUAGE
import unnamed.EmbedExtractor.Given.QUALITY

// Embed hosts of AnimeLoader.dispatchLink; each reads its embed pages as EmbedExtractor does.

object OkRu : EmbedExtractor()
object Rovideo : EmbedExtractor(LANGUAGE)
object ZippyShare : EmbedExtractor(QUALITY)
