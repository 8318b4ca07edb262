/*
 * Checks how the app is wired at start-up on a Robolectric host. It covers the method channels and
 * platform-view factories that are registered, checks that a failing Helper install in
 * attachBaseContext is logged under TelmelinApp rather than thrown, and checks the fixed replies
 * of the upload lifecycle channel.
 */
package co.telmelin.app

import android.content.Context
import com.cySdkyc.clx.Helper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appAndActivityRegisterChannelsAndViews() {
        val host = Host.start()
        assertTrue(host.activity.application is TelmelinApplication)
        assertTrue(host.messenger.handlers.keys.containsAll(listOf(
            "co.telmelin/camera_intrinsics", "co.telmelin/native_camera", "co.telmelin/upload_lifecycle",
            "co.telmelin/upload_service", "co.telmelin/keyframe_capture", "co.telmelin/drone")))
        assertEquals(setOf("co.telmelin/ar_camera", "co.telmelin/native_camera_preview"),
            host.engine.platformViewsController.registry.factories.keys)
    }

    @Test
    fun failingHelperInstallIsOnlyLogged() {
        // installError is reset in finally, so later tests do not get a failing install even if
        // this call throws.
        Helper.installError = UnsatisfiedLinkError("no native part")
        try {
            // attachBaseContext is not public, so it is called through reflection on a new
            // application, with the Robolectric application as the base context.
            ReflectionHelpers.callInstanceMethod<Unit>(TelmelinApplication(), "attachBaseContext",
                ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()))
        } finally {
            Helper.installError = null
        }
        assertTrue(ShadowLog.getLogsForTag("TelmelinApp").any { it.msg.contains("no native part") })
    }

    @Test
    fun uploadLifecycleAnswersZeroNullAndNotImplemented() {
        val host = Host.start()
        val channel = "co.telmelin/upload_lifecycle"
        // beginBackgroundTask must answer 0 and endBackgroundTask null, and any other method gets
        // notImplemented rather than an error.
        assertEquals(Host.Reply("success", 0), host.callAndWait(channel, "beginBackgroundTask"))
        assertEquals(Host.Reply("success", null), host.callAndWait(channel, "endBackgroundTask"))
        assertEquals(Host.Reply("notImplemented"), host.callAndWait(channel, "other"))
    }
}
