package com.moloco.sdk.internal.gpp

/**
 * A two-bit consent field: 0, 1 and 2 in declaration order.
 */
internal enum class ConsentState { NOT_APPLICABLE, NO_CONSENT, CONSENT }
