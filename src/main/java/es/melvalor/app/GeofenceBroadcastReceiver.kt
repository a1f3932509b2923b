/*
 * Turns geofence broadcasts into a welcome notification. On an entry transition it reads the
 * visitor token that Flutter saved, posts an entry event to the backend with that token as a
 * bearer credential, and does so on a worker thread. Only when the backend's JSON reply approves
 * it does it show a high-priority local notification with a custom sound that opens MainActivity.
 * The broadcast is held open with goAsync until the worker calls finish. Exit transitions are only
 * logged.
 */
package es.melvalor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // fromIntent gives null when the intent carries no geofencing data, and such broadcasts
        // are dropped silently, as are events that report an error.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return

        // Only enter and exit have branches, so any other transition, such as the dwell transition
        // GeofenceHelper also requests, does nothing here.
        when (event.geofenceTransition) {

            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                Log.d("GeofenceReceiver", "🚪 ENTRADA DETECTADA")
                enviarEntrada(context)
            }

            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                // 🔕 NO hacemos nada: no se notifica la salida
                Log.d("GeofenceReceiver", "🏃‍♂️ SALIDA DETECTADA (NO NOTIFICAMOS)")
            }
        }
    }

    private fun enviarEntrada(context: Context) {

        // The Flutter shared_preferences plugin stores values in this file and prefixes every key
        // with "flutter.", so the Dart key "token_visitante" is read here as
        // "flutter.token_visitante".
        val prefs = context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )

        val token = prefs.getString("flutter.token_visitante", null)

        // A missing token and an empty one are treated alike: nothing is sent and no notification
        // appears.
        if (token.isNullOrEmpty()) {
            Log.e("GeofenceReceiver", "❌ token_visitante NO ENCONTRADO")
            return
        }

        enviarNotificacionEntrada(context, token)
    }

    private fun enviarNotificacionEntrada(context: Context, token: String) {

        val client = OkHttpClient()

        // The body looks like {"evento":"entrada_recinto","timestamp":<milliseconds since epoch>}.
        val bodyJson = JSONObject().apply {
            put("evento", "entrada_recinto")
            put("timestamp", System.currentTimeMillis())
        }

        val body = RequestBody.create(
            "application/json".toMediaTypeOrNull(),
            bodyJson.toString()
        )

        // The base URL comes from the JVM system property "melvalor.backend", with a built-in
        // default, and the path is appended as is, so a base ending in a slash would give a double
        // slash.
        val request = Request.Builder()
            .url(System.getProperty("melvalor.backend", "https://api.eventos.example") + "/api/notificaciones/entrada-recinto")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept", "application/json")
            .build()

        // Android does not allow blocking network calls on the main thread, so the call runs on
        // its own thread. goAsync keeps the broadcast, and so the process, alive until it ends.
        // Failures are only logged.
        val pendingResult = goAsync()
        Thread {
            try {
                val response = client.newCall(request).execute()

                // The HTTP status is not checked, so any response whose body parses is judged the
                // same way. An absent body becomes an empty string, which fails parsing below and
                // is only logged.
                val bodyText = response.body?.string() ?: ""
                Log.d("GeofenceReceiver", "🌐 Respuesta backend => $bodyText")

                // The inner try keeps parse failures separate from network failures, so the log
                // shows which stage broke.
                try {
                    val json = JSONObject(bodyText)

                    // Both fields default when absent, to false and "", so a reply without them
                    // never notifies. A notification needs ok true and msg exactly equal to the
                    // expected text, accent included.
                    val ok = json.optBoolean("ok", false)
                    val msg = json.optString("msg", "")

                    // 🔔 SOLO notificar si el backend indica "Notificación enviada"
                    if (ok && msg == "Notificación enviada") {

                        val mensaje =
                            "Espero pases un buen día. Estamos abiertos hasta la 1:00. " +
                                    "Consigue muchas papeletas para el sorteo y ofertas exclusivas."

                        enviarNotificacionLocal(context, mensaje)

                    } else {
                        Log.d("GeofenceReceiver", "⛔ Backend indica que NO se debe notificar (ok=$ok, msg=$msg)")
                    }

                } catch (e: Exception) {
                    Log.e("GeofenceReceiver", "❌ Error parseando JSON de respuesta", e)
                }

            } catch (e: Exception) {
                Log.e("GeofenceReceiver", "❌ ERROR enviando notificación", e)
            } finally {
                // This runs on success and on every exception path, so the pending broadcast is
                // always released.
                pendingResult.finish()
            }
        }.start()
    }

    private fun enviarNotificacionLocal(context: Context, mensaje: String) {

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.notificacion}"
        )

        // Channels exist from API 26 on. Creating an existing channel id again keeps its first
        // settings, so a later change to the sound or importance here does not reach devices that
        // already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val channel = NotificationChannel(
                "geofence_channel",
                "Geofence Alerts",
                NotificationManager.IMPORTANCE_HIGH
            )

            channel.setSound(soundUri, audioAttributes)
            manager.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from a non-activity context.
            // CLEAR_TOP reuses an existing MainActivity and drops any activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Every notification shares request code 2001, and FLAG_UPDATE_CURRENT makes them all
        // reuse one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            2001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val builder = NotificationCompat.Builder(context, "geofence_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Bienvenid@ a Expo Sur")
            .setContentText(mensaje)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        // A random id in 1000..9999 lets successive entries show separate notifications. When two
        // draws match, the later notification replaces the earlier one.
        val id = (1000..9999).random()
        manager.notify(id, builder.build())
    }
}
