/*
 * Decides once per process whether the media3 ExoPlayer path may be used, and lets later failures
 * switch it off. isAvailable runs probeAvailability under double-checked locking. The probe
 * requires setting "eexop" to be 1, no persisted disable code, and a loadable ExoPlayer class,
 * then records the library version. The failure callbacks set the verdict to false, set state, and
 * store the reason code together with the current SDK and app versions. getPersistedDisabledCode
 * drops that stored reason, and the failure count with it, as soon as either version differs.
 */
package com.lormetix.adn.playback;

import com.lormetix.adn.app.AppInfo;
import com.lormetix.adn.base.PrefsStore;
import com.lormetix.adn.base.SdkVersionInfo;
import com.lormetix.adn.config.SettingsRegistry;
import com.lormetix.adn.core.AppContextHolder;

import java.lang.reflect.Field;

/**
 * Gate that decides whether ExoPlayer paths may be used; the verdict is cached in available, and
 * disable reasons persisted in PrefsStore survive process restarts until the SDK or app version
 * changes.
 */
public abstract class ExoPlayerProbe {

    /**
     * Each code is the integer stored in PrefsStore; stateFromCode maps a stored integer back to
     * its constant.
     */
    public enum ProbeStatus {
        NONE(0),              // 正常，未禁用
        SETTING_OFF(1),       // 配置关闭
        CLASS_NOT_FOUND(2),   // ExoPlayer 类不存在 (SDK 未集成)
        VERSION_MISMATCH(3),  // ExoPlayer 版本不兼容
        INIT_EXCEPTION(4),    // 初始化时发生异常
        PLAYBACK_ERROR(5);    // 运行时播放错误累计达阈值

        /**
         * NONE's 0 is never read back as a disable reason, because getPersistedDisabledCode treats
         * any code of 0 or below as not disabled.
         */
        public final int code;

        ProbeStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static ProbeStatus[] allStates() {
            return new ProbeStatus[]{NONE, SETTING_OFF, CLASS_NOT_FOUND, VERSION_MISMATCH, INIT_EXCEPTION, PLAYBACK_ERROR};
        }
    }

    /**
     * The reason code and the two versions are written together by persistState and removed
     * together by clearPersistedState, along with the failure counter.
     */
    private static final String KEY_DISABLED = "adn_exo_disabled";
    private static final String KEY_DISABLED_SDK_VERSION = "adn_exo_disabled_sdk_ver";
    private static final String KEY_DISABLED_APP_VERSION = "adn_exo_disabled_app_ver";
    private static final String KEY_FAIL_COUNT = "adn_exo_fail_count";

    // 首次探测结果：null=未探测, true=可用, false=不可用
    public static volatile Boolean available = null;
    /**
     * Written by the probe and by every failure callback and read without a lock; volatile makes
     * each write visible to other threads.
     */
    public static volatile ProbeStatus state = ProbeStatus.NONE;
    // ExoPlayer 版本号
    public static volatile String mediaVersion = "unknown";

    /**
     * ExoPlayer 是否可用（线程安全，首次调用时探测并缓存结果）。
     * 需要同时满足：配置开启 + 类可加载 + 非持久化禁用。
     */
    public static boolean isAvailable() {
        // Fast path without the lock once a verdict exists, including a false set later by a
        // failure callback.
        if (available != null) {
            return available;
        }
        synchronized (ExoPlayerProbe.class) {
            // Checked again under the class lock so that only the first of several racing threads
            // runs the probe.
            if (available != null) {
                return available;
            }
            available = probeAvailability();
            return available;
        }
    }

    /**
     * 当前状态码。
     */
    public static ProbeStatus getState() {
        return state;
    }

    /**
     * ExoPlayer 版本号。
     */
    public static String getMediaVersion() {
        return mediaVersion;
    }

    /**
     * 配置中定义的播放失败阈值，默认值 20。
     */
    public static int getFailureLimit() {
        // A configured value of 0 or below turns the cutoff off, because onPlaybackError only acts
        // when limit > 0.
        return SettingsRegistry.getInstance().getInt("eefrt", null, 20);
    }

    /**
     * 播放运行时错误回调，累加计数，达到阈值后永久禁用。
     */
    public static void onPlaybackError(int errorCode, Throwable throwable) {
        // The count lives in PrefsStore, so errors add up across process restarts until a version
        // change clears it. If the store fails, the call returns 0, which can never reach a
        // positive limit.
        int count = incrementFailCount();
        int limit = getFailureLimit();

        describeThrowable(throwable);

        // Example: with the default limit of 20, the twentieth stored error sets the verdict to
        // false and persists PLAYBACK_ERROR, and errors below that only raise the count.
        if (limit > 0 && count >= limit) {
            available = false;
            state = ProbeStatus.PLAYBACK_ERROR;
            persistState(state);
        }
    }

    /**
     * 类加载失败回调。
     */
    public static void onClassNotFound(Throwable throwable) {
        // Overrides a cached true, so later isAvailable calls return false without probing again,
        // and the persisted code keeps the next process off as well.
        available = false;
        state = ProbeStatus.CLASS_NOT_FOUND;
        persistState(state);
    }

    /**
     * 初始化异常回调。
     */
    public static void onInitFailure(Throwable throwable) {
        available = false;
        state = ProbeStatus.INIT_EXCEPTION;
        persistState(state);
    }

    /**
     * 探测 ExoPlayer 可用性（首次调用，结果缓存）。
     */
    public static boolean probeAvailability() {
        // 1) 检查配置开关
        if (!isEnabledBySetting()) {
            // SETTING_OFF is not persisted, so a later process whose setting is on probes
            // normally.
            state = ProbeStatus.SETTING_OFF;
            return false;
        }

        // 2) 检查持久化禁用（版本匹配、未被熔断）
        int disabledState = getPersistedDisabledCode();
        if (disabledState > 0) {
            // A stored code that matches no constant comes back as PLAYBACK_ERROR.
            state = stateFromCode(disabledState);
            return false;
        }

        // 3) 检查类是否存在且可加载（不触发静态初始化）
        try {
            // Passing false loads the class without running its static initializers. Any Throwable
            // here, including NoClassDefFoundError, counts as absent, but unlike onClassNotFound
            // this outcome is not persisted.
            Class.forName("androidx.media3.exoplayer.ExoPlayer", false, ExoPlayerProbe.class.getClassLoader());
        } catch (Throwable t) {
            state = ProbeStatus.CLASS_NOT_FOUND;
            return false;
        }

        // 4) 读取 ExoPlayer 版本号
        mediaVersion = readMediaVersion();

        state = ProbeStatus.NONE; // 正常
        return true;
    }

    public static ProbeStatus stateFromCode(int code) {
        for (ProbeStatus s : ProbeStatus.values()) {
            if (s.getCode() == code) {
                return s;
            }
        }
        // Example: a stored code of 9 maps to PLAYBACK_ERROR, so an unknown reason still keeps
        // ExoPlayer disabled.
        return ProbeStatus.PLAYBACK_ERROR;
    }

    public static boolean isEnabledBySetting() {
        // Only exactly 1 enables the path; an absent setting reads as the default 0, which means
        // off.
        return SettingsRegistry.getInstance().getInt("eexop", null, 0) == 1;
    }

    public static void persistState(ProbeStatus status) {
        try {
            // A null status is stored as PLAYBACK_ERROR, so a positive code is written in every
            // case.
            if (status == null) {
                status = ProbeStatus.PLAYBACK_ERROR;
            }
            PrefsStore.putInt(KEY_DISABLED, status.getCode());
            PrefsStore.putString(KEY_DISABLED_SDK_VERSION, SdkVersionInfo.getVersion());
            String appVer = readAppVersion();
            // With no readable app version, none is stored, and getPersistedDisabledCode then
            // checks only the SDK version.
            if (appVer != null) {
                PrefsStore.putString(KEY_DISABLED_APP_VERSION, appVer);
            }
        } catch (Throwable ignore) {
        }
    }

    public static int getPersistedDisabledCode() {
        try {
            int code = PrefsStore.getInt(KEY_DISABLED, 0);
            if (code <= 0) {
                return 0;
            }

            // SDK 版本升级 → 重置
            String storedSdkVer = PrefsStore.getString(KEY_DISABLED_SDK_VERSION, null);
            String currentSdkVer = SdkVersionInfo.getVersion();
            // A missing stored SDK version counts as a mismatch, so a code written without its
            // version does not survive.
            if (storedSdkVer == null || !storedSdkVer.equals(currentSdkVer)) {
                clearPersistedState();
                return 0;
            }

            // App 版本升级 → 重置
            String appVer = readAppVersion();
            // When the current app version cannot be read, the app check is skipped and the stored
            // code stands.
            if (appVer != null) {
                String storedAppVer = PrefsStore.getString(KEY_DISABLED_APP_VERSION, null);
                if (storedAppVer == null || !storedAppVer.equals(appVer)) {
                    clearPersistedState();
                    return 0;
                }
            }
            // Returns the stored reason code.
            return code;
        } catch (Throwable ignore) {
            // A storage failure reads as not disabled, so the probe goes on to its class check.
            return 0;
        }
    }

    public static void clearPersistedState() {
        try {
            PrefsStore.remove(KEY_DISABLED);
            PrefsStore.remove(KEY_DISABLED_SDK_VERSION);
            PrefsStore.remove(KEY_DISABLED_APP_VERSION);
            // Removing the counter means that, after a version change, failures are counted again
            // from zero.
            PrefsStore.remove(KEY_FAIL_COUNT);
        } catch (Throwable ignore) {
        }
    }

    public static int incrementFailCount() {
        try {
            // Example: a stored count of 4 is written back as 5, and 5 is returned.
            int count = PrefsStore.getInt(KEY_FAIL_COUNT, 0) + 1;
            PrefsStore.putInt(KEY_FAIL_COUNT, count);
            return count;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    public static String readMediaVersion() {
        try {
            // Loading by name means a missing library lands in the catch and not in a linkage
            // error. Initialization is requested here because reading the static field needs the
            // class to be initialized.
            Class<?> cls = Class.forName("androidx.media3.common.MediaLibraryInfo", true, ExoPlayerProbe.class.getClassLoader());
            Field field = cls.getField("VERSION");
            Object value = field.get(null);
            return value == null ? "unknown" : value.toString();
        } catch (Throwable ignore) {
            return "unknown";
        }
    }

    public static String readAppVersion() {
        try {
            AppInfo appInfo = null;
            AppContextHolder holder = AppContextHolder.getInstance();
            if (holder != null) {
                appInfo = holder.getAppInfo();
            }
            if (appInfo == null) {
                return null;
            }
            String version = appInfo.getVersionName();
            // An empty version name is treated like a missing one, so it is neither stored nor
            // compared.
            if (version == null || version.isEmpty()) {
                return null;
            }
            return version;
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Example: an IOException with message "x" gives "IOException: x", and the same exception with
     * no message gives "IOException".
     */
    public static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        String message = throwable.getMessage();
        if (message == null) {
            return throwable.getClass().getSimpleName();
        }
        return throwable.getClass().getSimpleName() + ": " + message;
    }
}
