/*
 * Foreground service that, while running, listens for location updates from the GPS and network
 * providers and posts each fix to the server, publishing the outcome on PositionBus. demarrer()
 * starts it only when location permission is granted; arreter() or an expired session stops it.
 * onStartCommand goes to the foreground on every start but registers the listener only once,
 * guarded by ecoute, and onDestroy unregisters only if that happened. A successful send clears the
 * error and records the fix, the server's reply and the send time; other API errors set the error
 * text.
 */
package com.renvorio.deneigepro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Partage de position pendant la tournée : service au premier plan qui envoie chaque relevé GPS
 * au serveur et en rend compte par PositionBus.
 */
class PositionService : Service() {

    private val scope = MainScope()
    private lateinit var lm: LocationManager
    /**
     * Set once listeners are requested, so repeated start commands do not register twice and
     * onDestroy knows whether to remove them.
     */
    private var ecoute = false
    /**
     * Updates are requested on the main looper, so envoyer() runs on the main thread.
     */
    private val ecouteur = LocationListener { loc -> envoyer(loc) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set here, before any start command can use it.
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Permission is checked at runtime with permissionOk before any request.
     */
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first, before any listener is set up; from Android Q the location
        // service type is passed as well.
        val notif = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, notif)
        // Without permission the service still runs in the foreground but receives no fixes.
        if (!ecoute && permissionOk(this)) {
            ecoute = true
            for (f in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (lm.isProviderEnabled(f))
                        // At most one update per 15 000 ms and per 20 m from each enabled
                        // provider; both feed the same listener, so a fix from either is sent.
                        lm.requestLocationUpdates(f, 15_000L, 20f, ecouteur, Looper.getMainLooper())
                } catch (_: Exception) {
                    // Fournisseur indisponible : on garde les autres.
                }
            }
        }
        // START_STICKY lets the system restart the service after killing it; the intent is never
        // read.
        return START_STICKY
    }

    override fun onDestroy() {
        // Listeners are removed only if they were registered, then the scope is cancelled, which
        // drops sends still in flight.
        if (ecoute) lm.removeUpdates(ecouteur)
        scope.cancel()
        super.onDestroy()
    }

    private fun envoyer(loc: Location) {
        scope.launch {
            try {
                // The optional values are sent only when the fix reports them; otherwise null.
                val proches = Api(this@PositionService).position(
                    loc.latitude, loc.longitude,
                    loc.accuracy.takeIf { loc.hasAccuracy() },
                    loc.speed.takeIf { loc.hasSpeed() },
                    loc.bearing.takeIf { loc.hasBearing() })
                PositionBus.erreur.value = null
                PositionBus.dernierEnvoi.value = PositionBus.EnvoiPosition(loc, proches, System.currentTimeMillis())
            } catch (e: ApiException) {
                if (e.sessionExpiree) {
                    // An expired session is reported once on the bus and the service stops itself,
                    // which runs onDestroy and removes the listeners.
                    PositionBus.sessionExpiree.tryEmit(Unit)
                    stopSelf()
                } else {
                    PositionBus.erreur.value = e.message
                }
            }
        }
    }

    private fun notification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Low importance; Android ignores the creation of a channel that already exists, so
            // calling this on each start is harmless.
            nm.createNotificationChannel(NotificationChannel(CANAL, getString(R.string.notif_titre), NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification opens the tour screen; the intent is immutable.
        val ouvrir = PendingIntent.getActivity(this, 0, Intent(this, TourneeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.notif_titre))
            .setContentText(getString(R.string.notif_texte))
            .setContentIntent(ouvrir)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CANAL = "tournee"
        private const val NOTIF_ID = 1

        /**
         * Either fine or coarse location is enough.
         */
        fun permissionOk(ctx: Context): Boolean =
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
                ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
            }

        fun demarrer(ctx: Context) {
            // Without permission this returns silently and nothing starts.
            if (!permissionOk(ctx)) return
            ContextCompat.startForegroundService(ctx, Intent(ctx, PositionService::class.java))
        }

        fun arreter(ctx: Context) {
            // Stops the service whether it was started by demarrer or restarted by the system.
            ctx.stopService(Intent(ctx, PositionService::class.java))
        }
    }
}
