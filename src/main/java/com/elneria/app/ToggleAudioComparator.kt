/*
 * Sorts text-to-speech voices by name in ascending string order.
 */
package com.elneria.app

import android.speech.tts.Voice

class ToggleAudioComparator : Comparator<Voice> {
    override fun compare(a: Voice, b: Voice): Int {
        return compareValues(a.name, b.name)
    }
}
