package co.telmelin.app

import android.content.Context
import android.util.Log
import com.cySdkyc.clx.Helper
import io.flutter.app.FlutterApplication

// -----------------------------------------------------------------------------
// TelmelinApplication
//
// Installs the DJI SDK helper as early as possible, in attachBaseContext.
// Failures are logged and otherwise ignored.
// -----------------------------------------------------------------------------
class TelmelinApplication : FlutterApplication() {
    /**
     * This runs before onCreate. Any Throwable from the install is caught and only logged as a
     * warning, so a failed install never stops the application from starting.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            Helper.install(this)
        } catch (e: Throwable) {
            Log.w("TelmelinApp", "DJI Helper.install failed: ${e.message}")
        }
    }
}
