package io.nekohasekai.sfa

import android.app.Activity
import android.content.Context

/** Holds the kit's context, through which the service is started, and the app's main activity class. */
object Application {
    /**
     * Set once by setApplication; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context
        private set
    lateinit var mainActivity: Class<Activity>
        private set

    fun setApplication(context: Context) {
        appContext = context
    }

    fun setMainActivityClass(activityClass: Class<Activity>) {
        mainActivity = activityClass
    }
}
