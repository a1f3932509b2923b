/*
 * Runs the whole flow once with output shown: a local backend that accepts TOKEN, a stored token,
 * granted location permissions, the registerGeofence call, and an entry into the area. It then
 * prints each notification posted, with its channel, title and text.
 */
package es.melvalor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's start (mvn test -Dtest=Start): Robolectric plays Android, the Dart side and the device. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        // Routes android.util.Log output to the console, so the receiver's logs show alongside the
        // printed lines.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendServer(setOf(TOKEN)).start()
        System.setProperty("melvalor.backend", backend.url)
        storeToken(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        println("Dart side: registerGeofence => " + launchAndCall("registerGeofence"))
        enterArea()

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { manager.allNotifications.isNotEmpty() }
        for (n in manager.allNotifications) {
            println("Notification [${n.channelId}] ${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}")
        }
        backend.stop()
    }
}
