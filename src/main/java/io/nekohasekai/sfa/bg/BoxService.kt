/*
 * Runs the libbox engine as a started service and passes each status change to the
 * ServiceConnections that bound through LocalBinder. A start request moves status from Stopped
 * through Starting to Started. If Libbox.startService throws, it sends a StartService alert and
 * goes back to Stopped. The companion's stop() reaches the live instance recorded in onCreate and
 * moves Started through Stopping to Stopped. setStatus sends every change to each registered
 * connection in turn, and register gives a late binder the current status at once.
 */
package io.nekohasekai.sfa.bg

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import java.util.concurrent.CopyOnWriteArrayList

/** The kit's VPN service: runs the libbox engine and reports its status to the bound connections. */
class BoxService : VpnService() {
    inner class LocalBinder : Binder() {
        val service: BoxService
            get() = this@BoxService
    }

    private val binder = LocalBinder()
    private val connections = CopyOnWriteArrayList<ServiceConnection>()
    @Volatile
    private var status = Status.Stopped

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    // The system binds with the VpnService action and gets VpnService's own binder.
    override fun onBind(intent: Intent): IBinder? = if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any status but Stopped means a run is under way or ending, so a repeated start request
        // leaves the engine alone.
        if (status != Status.Stopped) return START_NOT_STICKY
        setStatus(Status.Starting)
        try {
            Libbox.startService()
        } catch (e: Exception) {
            // The alert goes out while status is still Starting, so listeners see the reason
            // before the final Stopped.
            connections.forEach { it.callback.onServiceAlert(Alert.StartService, e.message) }
            setStatus(Status.Stopped)
            stopSelf()
            return START_NOT_STICKY
        }
        setStatus(Status.Started)
        return START_NOT_STICKY
    }

    internal fun register(connection: ServiceConnection) {
        connections += connection
        connection.onStatusChanged(status)
    }

    private fun stopEngine() {
        // Stopping is only done from Started, so a stop during Starting or a second stop does
        // nothing.
        if (status != Status.Started) return
        setStatus(Status.Stopping)
        Libbox.stopService()
        setStatus(Status.Stopped)
        stopSelf()
    }

    private fun setStatus(status: Status) {
        this.status = status
        connections.forEach { it.onStatusChanged(status) }
    }

    companion object {
        @Volatile
        private var instance: BoxService? = null

        fun start() {
            val context = Application.appContext
            context.startService(Intent(context, BoxService::class.java))
        }

        fun stop() {
            instance?.stopEngine()
        }
    }
}
