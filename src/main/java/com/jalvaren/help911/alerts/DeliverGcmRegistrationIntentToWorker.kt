/*
 * Receives GCM registration broadcasts and, for the action "com.shake.gcm_registration" only,
 * reads the error, the registration id and the serialized push settings state from the extras. It
 * hands them to SubscribeToJurisdictionAlertsWorker.scheduleRegisterPushTask, which does the
 * server-side follow-up in background work.
 */
package com.jalvaren.help911.alerts

import android.content.Context
import android.content.Intent
import android.os.Build

import com.jalvaren.help911.db.Datasource

import kotlin.jvm.JvmStatic

object DeliverGcmRegistrationIntentToWorker {

    @JvmStatic
    fun deliver(intent: Intent, context: Context)
    {
        if (intent.action == "com.shake.gcm_registration") {
            // The point of this thing is to ignore old ack/nack responses from GCM: only the response
            // to the latest registration request (current flag - 1) is handled.
            val expectedFlag = if (intent.hasExtra("flag"))
                intent.getLongExtra("flag", Long.MIN_VALUE)
            else
                null

            // A missing flag never matches. With a stored current flag of 8, only an intent
            // carrying flag 7 gets through.
            if (expectedFlag != null && expectedFlag == Datasource.getCurrentFlag(context) - 1) {
                val error = intent.getStringExtra("error")
                val reg_id = intent.getStringExtra("fcm_registration_id")
                // From Tiramisu on, the typed overload is used because the untyped one is
                // deprecated there.
                val state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getSerializableExtra("bk_key_state", PushAlertSettingsStateV2::class.java)
                else
                    @Suppress("DEPRECATION")
                    intent.getSerializableExtra("bk_key_state") as PushAlertSettingsStateV2

                SubscribeToJurisdictionAlertsWorker.scheduleRegisterPushTask(state, reg_id, error, context)
            }
        }
    }
}
