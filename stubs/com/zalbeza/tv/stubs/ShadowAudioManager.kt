/*
 * The host's part, not app code: the TV's audio system, for Robolectric, whose own AudioManager
 * keeps volume and mute per instance (that is per Context) and ignores ADJUST_TOGGLE_MUTE. On a TV
 * they belong to the system: this shadow keeps one volume and one mute per stream for the whole
 * TV, starting at a middle level, and answers only what the app calls.
 */
package com.zalbeza.tv.stubs

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioManager as RobolectricAudio

@Implements(AudioManager::class)
class ShadowAudioManager : RobolectricAudio() {
    companion object {
        const val MAX = 15
        private val volumes = HashMap<Int, Int>()
        private val mutes = HashMap<Int, Boolean>()

        @Resetter
        @JvmStatic
        fun resetTv() = synchronized(volumes) { volumes.clear(); mutes.clear() }
    }

    @Implementation
    override fun getStreamMaxVolume(streamType: Int) = MAX

    @Implementation
    override fun getStreamVolume(streamType: Int) = synchronized(volumes) { volumes[streamType] ?: (MAX / 2) }

    @Implementation
    override fun isStreamMute(streamType: Int) = synchronized(volumes) { mutes[streamType] ?: false }

    @Implementation
    override fun adjustStreamVolume(streamType: Int, direction: Int, flags: Int) = synchronized(volumes) {
        val volume = getStreamVolume(streamType)
        when (direction) {
            AudioManager.ADJUST_RAISE -> { volumes[streamType] = minOf(volume + 1, MAX); mutes[streamType] = false }
            AudioManager.ADJUST_LOWER -> volumes[streamType] = maxOf(volume - 1, 0)
            AudioManager.ADJUST_MUTE -> mutes[streamType] = true
            AudioManager.ADJUST_UNMUTE -> mutes[streamType] = false
            AudioManager.ADJUST_TOGGLE_MUTE -> mutes[streamType] = !isStreamMute(streamType)
        }
    }
}
