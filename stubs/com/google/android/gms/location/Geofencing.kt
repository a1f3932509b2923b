// Stand-in for Google Play services' geofencing, whose client only talks to a phone's Play services
// app. It keeps what was added and removed and, told the device's position (moveDeviceTo), sends a
// geofence's PendingIntent ENTER or EXIT as the device crosses its radius, if the geofence asks for it.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

data class Geofence(
    val requestId: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Float = 0f,
    val expirationDuration: Long = 0,
    val transitionTypes: Int = 0,
    val loiteringDelay: Int = 0,
) {
    class Builder {
        private var geofence = Geofence()
        fun setRequestId(requestId: String) = apply { geofence = geofence.copy(requestId = requestId) }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { geofence = geofence.copy(latitude = latitude, longitude = longitude, radius = radius) }
        fun setExpirationDuration(durationMillis: Long) = apply { geofence = geofence.copy(expirationDuration = durationMillis) }
        fun setTransitionTypes(transitionTypes: Int) = apply { geofence = geofence.copy(transitionTypes = transitionTypes) }
        fun setLoiteringDelay(loiteringDelayMs: Int) = apply { geofence = geofence.copy(loiteringDelay = loiteringDelayMs) }
        /**
         * Returns whatever was set, with no checks. Play services' Geofence.Builder.build() throws
         * when the request id, region or transition types are missing.
         */
        fun build() = geofence
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
        const val NEVER_EXPIRE = -1L
    }
}

data class GeofencingRequest(val initialTrigger: Int, val geofences: List<Geofence>) {
    class Builder {
        private var request = GeofencingRequest(0, emptyList())
        fun setInitialTrigger(initialTrigger: Int) = apply { request = request.copy(initialTrigger = initialTrigger) }
        fun addGeofence(geofence: Geofence) = apply { request = request.copy(geofences = request.geofences + geofence) }
        fun build() = request
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_DWELL = 4
    }
}

class GeofencingEvent private constructor(private val errorCode: Int, val geofenceTransition: Int) {
    fun hasError() = errorCode != -1

    companion object {
        const val EXTRA_TRANSITION = "gms.geofence.transition"
        const val EXTRA_ERROR = "gms.geofence.error"

        /** null when the intent carries no geofencing data. */
        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? =
            if (!intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR)) null
            else GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1))
    }
}

object LocationServices {
    @JvmStatic
    fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

class GeofencingClient(private val context: Context) {

    fun removeGeofences(geofenceRequestIds: List<String>): Task<Void> {
        geofenceRequestIds.forEach { added.remove(it); inside.remove(it) }
        return Tasks.forResult(null)
    }

    fun addGeofences(geofencingRequest: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("ACCESS_FINE_LOCATION not granted")
        }
        val initialEnter = geofencingRequest.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0
        for (geofence in geofencingRequest.geofences) {
            added[geofence.requestId] = Added(geofence, pendingIntent, context)
            update(geofence.requestId, announce = initialEnter)
        }
        return Tasks.forResult(null)
    }

    class Added(val geofence: Geofence, val pendingIntent: PendingIntent, val context: Context)

    companion object {
        /** The geofences registered now, by request id. */
        val added = mutableMapOf<String, Added>()
        private val inside = mutableSetOf<String>()
        private var position: Pair<Double, Double>? = null

        fun moveDeviceTo(latitude: Double, longitude: Double) {
            position = latitude to longitude
            added.keys.forEach { update(it, announce = true) }
        }

        private fun update(requestId: String, announce: Boolean) {
            val (latitude, longitude) = position ?: return
            val entry = added.getValue(requestId)
            val distance = FloatArray(1)
            Location.distanceBetween(latitude, longitude, entry.geofence.latitude, entry.geofence.longitude, distance)
            val isInside = distance[0] <= entry.geofence.radius
            if (isInside == requestId in inside) return
            val transition = if (isInside) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
            if (isInside) inside.add(requestId) else inside.remove(requestId)
            // Only ENTER and EXIT are ever sent. Play services also sends DWELL once the loitering
            // delay has passed, and honours INITIAL_TRIGGER_DWELL, which this code ignores.
            if (announce && entry.geofence.transitionTypes and transition != 0) {
                // The intent carries only the transition. A Play services event also gives the
                // triggering geofences and location.
                entry.pendingIntent.send(entry.context, 0, Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition))
            }
        }
    }
}
