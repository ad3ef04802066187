/*
 * Binds to BoxService, registers itself on the service's LocalBinder, and then keeps status in
 * step with each change the service pushes, passing it on to the callback. The service calls the
 * callback's onServiceAlert directly. Nothing arrives until connect() has been called and the bind
 * has been delivered.
 */
package io.nekohasekai.sfa.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status

/** Binds to BoxService and hands its status changes and alerts to the callback. */
class ServiceConnection(
    private val context: Context,
    internal val callback: Callback,
) : android.content.ServiceConnection {
    interface Callback {
        fun onServiceStatusChanged(status: Status)

        fun onServiceAlert(type: Alert, message: String?)
    }

    var status = Status.Stopped
        private set

    fun connect() {
        context.bindService(Intent(context, BoxService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    internal fun onStatusChanged(status: Status) {
        this.status = status
        callback.onServiceStatusChanged(status)
    }

    /**
     * The cast holds only for the LocalBinder that onBind returns when the intent lacks the
     * VpnService action.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        (binder as BoxService.LocalBinder).service.register(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
