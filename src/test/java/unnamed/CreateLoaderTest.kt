/*
 * Checks that createLoader, for every AnimeSource value, returns a loader whose getSource gives
 * back that same value.
 */
package unnamed

import io.sa.moviesfree.api.AnimeSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreateLoaderTest {
    @Test
    fun everySourceGetsItsOwnLoader() {
        AnimeSource.values().forEach { assertEquals(it, AnimeLoader.createLoader(it).getSource()) }
    }
}
