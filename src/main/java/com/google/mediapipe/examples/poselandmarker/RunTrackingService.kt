/*
 * The foreground service that keeps GPS running while a run is timed: each fix joins
 * EnduranceState's route, and the distance from the previous fix is added to its meters.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

class RunTrackingService : Service(), LocationListener {
    private var last: Location? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("run_tracking", "מדידת ריצה", NotificationManager.IMPORTANCE_LOW))
        startForeground(1001, NotificationCompat.Builder(this, "run_tracking").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("מודד ריצה ב־GPS").setOngoing(true).build())
        val store = EnduranceState
        store.load(this)
        store.start(this)
        try {
            getSystemService(LocationManager::class.java).requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 5f, this)
        } catch (e: SecurityException) {
            store.pause(this); store.status = "נדרש מיקום מדויק ל־GPS. אפשר להמשיך במדידה ידנית."; stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val store = EnduranceState
        if (!store.active) return
        last?.let { store.meters += it.distanceTo(location) }
        last = location
        store.route.put(JSONArray().put(location.latitude).put(location.longitude))
        store.status = "GPS פעיל"
        store.persist(this)
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        // A pause leaves a gap, so the route does not join the two stretches.
        if (last != null) EnduranceState.route.put(JSONObject.NULL)
        super.onDestroy()
    }
}
