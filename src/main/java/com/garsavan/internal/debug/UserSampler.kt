package com.garsavan.internal.debug

import java.nio.ByteBuffer
import java.security.MessageDigest

/** Picks a stable share of users: the same user id always lands in the same bucket. */
internal object UserSampler {
    /** True for about [percent] % of user ids. */
    fun isSampled(userId: String, percent: Int): Boolean {
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
        // The first four digest bytes as an unsigned int (0 to 4294967295), taken mod 100, give a
        // bucket from 0 to 99. A percent of 0 samples nobody; 100 samples everyone.
        val bucket = (ByteBuffer.wrap(digest).int.toLong() and 0xffffffffL) % 100
        return bucket < percent
    }
}
