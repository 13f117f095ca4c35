package com.garsavan.internal.service

import com.garsavan.internal.util.AndroidHandler

/**
 * A test user id set with `adb shell setprop debug.garsavan.test_user_id <id>` replaces the
 * app's user id, so a device can be pinned to a known backend user.
 */
internal class TestUserChecker {
    /**
     * A blank value counts as unset. An unset or unreadable property gives null, and the app's own
     * id stays.
     */
    fun getTestUserId(): String? =
        AndroidHandler.getAndroidSystemProperty(PROPERTY_TEST_USER_ID).takeIf { it.isNotBlank() }

    private companion object {
        const val PROPERTY_TEST_USER_ID = "debug.garsavan.test_user_id"
    }
}
