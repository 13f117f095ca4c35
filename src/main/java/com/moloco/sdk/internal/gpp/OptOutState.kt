package com.moloco.sdk.internal.gpp

/**
 * A two-bit opt-out field: 0, 1 and 2 in declaration order.
 */
internal enum class OptOutState { NOT_APPLICABLE, OPTED_OUT, DID_NOT_OPT_OUT }
