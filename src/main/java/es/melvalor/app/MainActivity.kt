/*
 * Hosts the Flutter UI and exposes the method channel "melvalor/geofence". A Dart call to
 * "registerGeofence" starts geofence registration with the application context and gets true back
 * at once, and any other method is answered notImplemented. This activity is also what the
 * geofence notification opens.
 */
package es.melvalor.app

import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must use exactly this channel name.
     */
    private val CHANNEL = "melvalor/geofence"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        Log.d("MainActivity", "⚙️ Configurando canal nativo de geofence...")

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->

            Log.d("MainActivity", "📩 Método recibido desde Flutter => ${call.method}")

            if (call.method == "registerGeofence") {
                Log.d("MainActivity", "🛠 Llamando a GeofenceHelper.registrarGeofence()...")
                // The application context is passed because the helper's asynchronous listeners
                // and PendingIntent can outlive this activity.
                GeofenceHelper.registrarGeofence(applicationContext)
                // true means only that registration started. Missing permissions and asynchronous
                // failures reach the log alone, not Flutter.
                result.success(true)

            } else {
                Log.w("MainActivity", "⚠️ Método no implementado: ${call.method}")
                result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "🚀 MainActivity.onCreate() ejecutado")
    }
}
