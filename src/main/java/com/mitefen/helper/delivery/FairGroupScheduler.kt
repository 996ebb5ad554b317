/*
 * Limits how many consecutive starts may use the global immediate path while normal work is
 * eligible, forcing a normal start after immediateBurst in a row.
 */
package com.mitefen.helper.delivery

class FairGroupScheduler(private val immediateBurst: Int = 3) {
    private var immediateStreak = 0

    fun onStarted(usedGlobalImmediate: Boolean) {
        immediateStreak = if (usedGlobalImmediate) (immediateStreak + 1).coerceAtMost(immediateBurst) else 0
    }

    fun chooseImmediate(hasReady: Boolean, hasEligibleNormal: Boolean): Boolean {
        // With the default 3, after three immediate starts this returns false while normal work is
        // eligible, and true again after one normal start resets the streak.
        return hasReady && (!hasEligibleNormal || immediateStreak < immediateBurst)
    }
}
