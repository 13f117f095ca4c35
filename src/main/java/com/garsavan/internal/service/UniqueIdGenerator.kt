package com.garsavan.internal.service

import java.util.UUID

/** Random UUID strings, for event, load and request ids. */
internal open class UniqueIdGenerator {
    /**
     * Open so a subclass can return fixed ids. Each call gives a new random UUID.
     */
    open operator fun invoke(): String = UUID.randomUUID().toString()
}
