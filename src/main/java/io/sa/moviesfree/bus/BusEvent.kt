/*
 * Defines two event kinds, identified only by constant name and carrying no data.
 */
package io.sa.moviesfree.bus

enum class BusEvent {
    UPDATE_PROGRESS_PLAY_EPISODES,
    CHANGED_CURRENT_EPISODE
}
