/*
 * Registers one circular geofence that never expires and delivers its transitions to
 * GeofenceBroadcastReceiver. registrarGeofence first checks fine and background location
 * permissions. It then removes any geofence with the same id and, whether or not that removal
 * succeeds, adds a fresh one, so repeated calls leave a single registration. All of this is
 * callback-driven: the public method returns before registration completes, and outcomes are only
 * logged.
 */
package es.melvalor.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

object GeofenceHelper {

    private const val GEOFENCE_ID = "RECINTO_MELVALOR"
    private const val LAT = 36.3607995
    private const val LNG = -6.1732721
    /**
     * Radius in metres, passed to setCircularRegion.
     */
    private const val RADIO = 30f

    fun registrarGeofence(context: Context) {

        Log.d("GeofenceHelper", "🛠 Iniciando registro del geofence...")

        val fineLocation = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val backgroundLocation = ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Both permissions are required. If either is missing the call ends with a log entry only,
        // and the caller is not told.
        if (!fineLocation || !backgroundLocation) {
            Log.e("GeofenceHelper", "❌ NO HAY PERMISOS → NO REGISTRO GEOFENCE")
            return
        }

        val client = LocationServices.getGeofencingClient(context)

        // 🔁 Limpieza previa opcional
        Log.d("GeofenceHelper", "🧹 Eliminando geofences anteriores...")
        // Removal is asynchronous, and the new geofence is added from both listeners, so the add
        // always runs after removal settles, whatever its outcome.
        client.removeGeofences(listOf(GEOFENCE_ID))
            .addOnSuccessListener {
                Log.d("GeofenceHelper", "🧹 Geofence previo eliminado correctamente")
                registrarNuevoGeofence(context, client)
            }
            .addOnFailureListener {
                Log.w("GeofenceHelper", "⚠️ No había geofence previo o fallo al eliminar: $it")
                registrarNuevoGeofence(context, client)
            }
    }

    private fun registrarNuevoGeofence(
        context: Context,
        client: GeofencingClient
    ) {

        Log.d("GeofenceHelper", "🛠 Creando geofence nuevo...")

        val geofence = Geofence.Builder()
            .setRequestId(GEOFENCE_ID)
            .setCircularRegion(LAT, LNG, RADIO)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)

            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER or
                        Geofence.GEOFENCE_TRANSITION_DWELL
            )


            // ⏱ REQUIERE 5 SEGUNDOS DENTRO PARA ENTRADA HUMANA
            .setLoiteringDelay(5000)

            .build()

        // If the device is already inside the circle when registering, enter (and, after the
        // delay, dwell) fires right away instead of waiting for a crossing.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(
                GeofencingRequest.INITIAL_TRIGGER_ENTER or
                        GeofencingRequest.INITIAL_TRIGGER_DWELL
            )
            .addGeofence(geofence)
            .build()

        Log.d("GeofenceHelper", "📦 GeofencingRequest creado => $request")

        val intent = Intent(
            context,
            GeofenceBroadcastReceiver::class.java
        )

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 1001 before
        // creating a new one. FLAG_MUTABLE is needed because location services add the event data
        // that GeofencingEvent.fromIntent reads.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            1001,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        Log.d("GeofenceHelper", "📦 PendingIntent creado => $pendingIntent")

        // addGeofences throws SecurityException if a permission is revoked between the check above
        // and this call.
        try {
            client.addGeofences(request, pendingIntent)
                .addOnSuccessListener {
                    Log.d("GeofenceHelper", "✅ GEOFENCE REGISTRADO CORRECTAMENTE")
                }
                .addOnFailureListener {
                    Log.e("GeofenceHelper", "❌ ERROR REGISTRANDO GEOFENCE", it)
                }

        } catch (e: SecurityException) {
            Log.e("GeofenceHelper", "❌ PERMISOS INSUFICIENTES PARA GEOFENCE", e)
        }
    }
}
