package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the hosts' part under Robolectric (the Android host here) and calls each part's jobs
 * on input it builds, printing what comes back. Run with `mvn -B -q -Pexample test` (README).
 * Not a test: it asserts nothing and is not shipped.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The application comes from Robolectric; only the Lormetix part takes it as an argument,
        // the other parts fetch it themselves.
        runMolocoExample()
        runLormetixExample(org.robolectric.RuntimeEnvironment.getApplication())
        runUnityExample()
    }
}
