/*
 * Fetches the current Firebase Messaging token in background work and passes it, with a refresh
 * switch and an optional flag, to RegistrationIntentService.processToken. Any failure goes to
 * RegistrationIntentService.handleError instead. The companion's schedule enqueues the work with
 * those two inputs and doWork reads them back, so both sides must use the same "flag" and
 * "refresh" keys.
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
import com.jalvaren.help911.util.Analytics
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.tasks.await

class RegistrationIntentWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        @JvmStatic
        fun schedule(flag: Long?, refreshToken: Boolean, context: Context) {
            val workManager = WorkManager.getInstance(context)
            val work = OneTimeWorkRequestBuilder<RegistrationIntentWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresCharging = false,
                        requiresBatteryNotLow = false,
                        requiresStorageNotLow = false,
                    )
                )
            val data = Data.Builder()
            // The flag key is left out when the flag is null, which is how doWork tells a missing
            // flag apart from a real value.
            if (flag != null) {
                data.putLong("flag", flag)
            }
            data.putBoolean("refresh", refreshToken)

            workManager.enqueue(work.setInputData(data.build()).build())
        }
    }

    /**
     * WorkManager needs this notification when it runs expedited work as a foreground service; id
     * 100 is also used by the other alert workers.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(100, getNotification())
    }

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

    /**
     * Always returns success, so WorkManager never retries. A failed token fetch is thrown out of
     * await and routed to handleError with the same flag.
     */
    override suspend fun doWork(): Result {
        val flag: Long? = if (inputData.hasKeyWithValueOfType("flag", Long::class.javaObjectType)) {
            inputData.getLong("flag", Long.MIN_VALUE)
        } else {
            null
        }

        val refresh = inputData.getBoolean("refresh", false)
        try {
            val firebaseToken = FirebaseMessaging.getInstance().token.await()
            RegistrationIntentService.processToken(firebaseToken, refresh, flag, 1000)
        } catch (ex: Exception) {
            Analytics.logFirebase("RegistrationIntentService.onHandleIntent failed: ${ex.message}")

            RegistrationIntentService.handleError(flag, ex, 1000)
        }

        return Result.success()
    }
}
