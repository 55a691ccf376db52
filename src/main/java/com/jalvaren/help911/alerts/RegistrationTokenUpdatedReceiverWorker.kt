/*
 * Re-registers saved push alert settings on the app server in background work and reports the
 * outcome to RegistrationTokenUpdatedReceiver. schedule stores the settings state as JSON and its
 * categories separately encoded under "cats". doWork decodes both and puts the decoded categories
 * back onto the state. It then calls RegisterPushTask.registerOnServer with no flag and hands the
 * result to RegisterPushTask.postProcessResult with success and failure callbacks.
 */
package com.jalvaren.help911.alerts

import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.jalvaren.help911.core.R
import com.jalvaren.help911.util.Utils

import kotlin.jvm.JvmStatic

class RegistrationTokenUpdatedReceiverWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        @JvmStatic
        fun schedule(state: PushAlertSettingsStateV2, context: Context) {
            val workManager = WorkManager.getInstance(context)
            val work = OneTimeWorkRequestBuilder<RegistrationTokenUpdatedReceiverWorker>()
            val data = Data.Builder()
                .putString("state", Utils.objectMapper().toJson(state))
                .putString("cats", PushCategory.encode(state.categories.orEmpty()))
                .build()

            work
                .setInputData(data)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresCharging = false,
                        requiresBatteryNotLow = false,
                        requiresStorageNotLow = false,
                    )
                )
            workManager.enqueue(work.build())
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(100, getNotification())
    }

    /**
     * The channel is created before building because the notification is posted on the
     * "subscribe-to-jurisdiction" channel.
     */
    private fun getNotification(): Notification {
        SubscribeToJurisdictionAlertsService.createChannel(applicationContext)
        return NotificationCompat.Builder(applicationContext, "subscribe-to-jurisdiction")
            .setContentText(applicationContext.getString(R.string.updating_alert_settings))
            .setContentTitle(applicationContext.getString(R.string.alert_settings))
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_stat_gcm)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override suspend fun doWork(): Result {
        val state = Utils.objectMapper().fromJson(
            inputData.getString("state"),
            PushAlertSettingsStateV2::class.java
        )
        // The "cats" encoding overwrites whatever categories the JSON round trip produced, so the
        // encoded list is the one sent to the server.
        state.categories = PushCategory.decode(inputData.getString("cats")).toList()

        val result = state.let {
            RegisterPushTask.registerOnServer(it, applicationContext, null)
        }
        // The second argument is false here. On success the callback value goes to
        // onSuccessRegistration, and on failure onFailedRegistration is called. The work returns
        // success once postProcessResult returns.
        RegisterPushTask.postProcessResult(
            result, false,
            applicationContext, { RegistrationTokenUpdatedReceiver.onSuccessRegistration(it, applicationContext) },
            { RegistrationTokenUpdatedReceiver.onFailedRegistration(applicationContext) }
        )

        return Result.success()
    }

}
