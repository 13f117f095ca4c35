/*
 * Checks how CrashStackFilter sorts class names. Only the class under the crash package counts as
 * crash reporting. SDK classes also include other SDK internals and the two mediation adapter
 * classes, but not a sibling package that merely shares the prefix text, nor a platform class.
 */
package com.moloco.sdk.internal.error.crash

import org.junit.Assert.assertEquals
import org.junit.Test

class CrashStackFilterTest {

    @Test
    fun classifiesClassNames() {
        val names = listOf(
            "com.moloco.sdk.internal.error.crash.anr.ThreadDumpParser",
            "com.moloco.sdk.internal.gpp.GppDecoder",
            "com.applovin.mediation.adapters.MolocoMediationAdapter",
            "com.google.ads.mediation.moloco.MolocoMediationAdapter",
            "com.moloco.sdkx.Other",
            "android.os.Looper",
        )
        assertEquals(listOf(true, false, false, false, false, false), names.map(CrashStackFilter::isCrashReportingClass))
        assertEquals(listOf(true, true, true, true, false, false), names.map(CrashStackFilter::isSdkClass))
    }
}
