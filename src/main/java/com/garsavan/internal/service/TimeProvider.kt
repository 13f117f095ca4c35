/*
 * Wall-clock milliseconds behind an interface, so the clock can be replaced.
 */
package com.garsavan.internal.service

internal interface TimeProvider {
    fun currentTimeMillis(): Long
}

internal class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
