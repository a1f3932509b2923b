/*
 * Runs the app's geofence flow under Robolectric, with the tests playing the Dart side and the
 * device. A registerGeofence call on the melvalor/geofence channel registers a circular area with
 * GeofencingClient. Moving the device into that area fires the geofence's PendingIntent at
 * GeofenceBroadcastReceiver, and the tests then check the backend request count, the notification
 * and the receiver's logs. GeofencingClient keeps its geofences and position in a companion object
 * that outlives each test, so setUp clears them before every test. A test that expects a request
 * to the backend must call storeToken before the entry.
 */
package es.melvalor.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.BackendServer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The same value is passed to BackendServer as its only accepted visitor token and stored by
 * storeToken, so a stored token passes the server's 401 check.
 */
const val TOKEN = "visitante-1"

/** As the Flutter side's shared_preferences plugin stores it. */
fun storeToken(app: Application) =
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        .putString("flutter.token_visitante", TOKEN).commit()

/** Android launches MainActivity and the Dart side calls [method] on the channel. */
fun launchAndCall(method: String): Any? {
    // setup() takes the activity through create, start and resume, so onCreate has built
    // flutterEngine before the call. If nothing was registered for melvalor/geofence,
    // invokeMethod's getValue throws.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The reply is read as soon as the handler returns, so it is null if the handler answers only
    // later.
    val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod("melvalor/geofence", method)
    // Runs what the call queued on the main looper, so its effects are in place before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

fun enterArea() {
    // These are the registered geofence's centre (see the equality check in the first test), so
    // the distance is 0, within the 30 m radius, and an ENTER is sent if the device was outside.
    GeofencingClient.moveDeviceTo(36.3607995, -6.1732721)
    shadowOf(Looper.getMainLooper()).idle()
}

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Polls every 20 ms, because the receiver's work finishes off the test thread (it goes
        // async).
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class GeofenceJobsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * JUnit builds a new instance for each test, so every test gets its own started server on a
     * fresh port, with its own request count and entry days; tearDown stops it.
     */
    private val backend = BackendServer(setOf(TOKEN)).start()

    @Before
    fun setUp() {
        // Publishes this test's server URL, whose port changes per instance, under
        // melvalor.backend.
        System.setProperty("melvalor.backend", backend.url)
        // The client's companion state survives between tests. Clearing added and moving to 0,0,
        // far from the area, starts each test with nothing registered and the device outside, so
        // enterArea yields a fresh ENTER.
        GeofencingClient.added.clear()
        GeofencingClient.moveDeviceTo(0.0, 0.0)
        // Both are granted by default; the refusal tests deny one afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun registerGeofenceRepliesTrueAndRegistersTheArea() {
        assertEquals(true, launchAndCall("registerGeofence"))
        val added = GeofencingClient.added.getValue("RECINTO_MELVALOR")
        val enterOrDwell = Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_DWELL
        // Geofence is a data class, so this compares every field. Here ENTER|DWELL is 1|4 = 5, the
        // radius is 30 m, the geofence never expires and the loitering delay is 5000 ms.
        assertEquals(Geofence("RECINTO_MELVALOR", 36.3607995, -6.1732721, 30f, Geofence.NEVER_EXPIRE, enterOrDwell, 5000), added.geofence)
        assertEquals(1001, shadowOf(added.pendingIntent).requestCode)
        assertEquals(GeofenceBroadcastReceiver::class.java.name, shadowOf(added.pendingIntent).savedIntent.component!!.className)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        // A method other than registerGeofence gets notImplemented(), which invokeMethod maps to
        // BinaryMessenger.NotImplemented.
        assertEquals(BinaryMessenger.NotImplemented, launchAndCall("unregisterGeofence"))
    }

    @Test
    fun nothingIsRegisteredWithoutBackgroundLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        launchAndCall("registerGeofence")
        assertTrue(GeofencingClient.added.isEmpty())
    }

    @Test
    fun permissionRevokedBeforeTheAddIsCaught() {
        // Registers without an activity, then revokes fine location before idling. Any add queued
        // on the main looper then meets addGeofences' permission check, which throws
        // SecurityException before touching added; the test fails if that exception escapes
        // idle().
        GeofenceHelper.registrarGeofence(app)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GeofencingClient.added.isEmpty())
    }

    @Test
    fun enteringPostsTheEntryAndShowsTheWelcome() {
        storeToken(app)
        launchAndCall("registerGeofence")
        enterArea()
        // The notification arrives asynchronously, so the test waits for it instead of asserting
        // at once.
        waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("geofence_channel", notification.channelId)
        assertEquals("Bienvenid@ a Expo Sur", notification.extras.getString("android.title"))
        // Only the start is checked, because the text goes on after this sentence.
        assertTrue(notification.extras.getString("android.text")!!.startsWith("Espero pases un buen día."))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Built from the package name and the raw resource id, as a channel sound URI.
        val sound = Uri.parse("android.resource://es.melvalor.app/${R.raw.notificacion}")
        assertEquals(sound, manager.getNotificationChannel("geofence_channel").sound)
        // single() fails unless exactly one receiver is registered.
        val receiver = shadowOf(shadowOf(app).registeredReceivers.single().broadcastReceiver)
        assertTrue(receiver.wentAsync())
        // Waits until the receiver's pending result is finished, so its async work cannot run into
        // the next test.
        waitFor { shadowOf(receiver.originalPendingResult).future.isDone }
    }

    @Test
    fun noTokenSendsNothing() {
        launchAndCall("registerGeofence")
        enterArea()
        // The test cannot wait for a request that never comes, so it sleeps, then checks that none
        // arrived. requests is volatile, so this read sees increments made on the server's thread.
        Thread.sleep(500)
        assertEquals(0, backend.requests)
    }

    @Test
    fun repeatEntryTheSameDayShowsNoSecondNotification() {
        storeToken(app)
        launchAndCall("registerGeofence")
        enterArea()
        waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        // Leaving sends EXIT, which is not among the geofence's types (5), so only the second
        // ENTER reaches the receiver.
        GeofencingClient.moveDeviceTo(0.0, 0.0)
        enterArea()
        // Waits for the receiver's log line showing that it handled the repeat entry.
        waitFor { ShadowLog.getLogsForTag("GeofenceReceiver").any { "NO se debe notificar" in it.msg } }
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun intentsWithoutGeofencingDataOrWithAnErrorAreIgnored() {
        storeToken(app)
        // An Intent with neither extra makes GeofencingEvent.fromIntent return null.
        GeofenceBroadcastReceiver().onReceive(app, Intent())
        // Any error extra other than -1 makes hasError() true, even though an ENTER transition is
        // present.
        GeofenceBroadcastReceiver().onReceive(app, Intent().putExtra(GeofencingEvent.EXTRA_ERROR, 1000).putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER))
        Thread.sleep(500)
        assertEquals(0, backend.requests)
    }
}
