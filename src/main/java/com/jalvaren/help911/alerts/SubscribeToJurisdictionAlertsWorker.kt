/*
 * Runs push alert registration work in two modes, chosen by the input data. Requests from
 * scheduleRegisterPushTask carry the type "registration_reaction": doWork sends the registration
 * id from a GCM reply to the app server, or shows a toast if GCM reported an error. Requests from
 * schedule carry an endpoint and an address: doWork adds the address to the saved settings for
 * that jurisdiction, then either registers on the server directly or asks GCM for a new
 * registration. The current flag in Datasource ties the two modes together.
 */
package com.jalvaren.help911.alerts

import android.app.Notification
import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.jalvaren.help911.core.R
import com.jalvaren.help911.db.Datasource
import com.jalvaren.help911.model.ApiEndPoint
import com.jalvaren.help911.model.AppAddress
import com.jalvaren.help911.util.Analytics
import com.jalvaren.help911.util.Logger
import com.jalvaren.help911.util.Utils

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SubscribeToJurisdictionAlertsWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        private const val LOG_TAG = "SubToJurisAlWrk"

        /**
         * Work is unique per endpoint key, named "registerEndpoint" followed by the key.
         * APPEND_OR_REPLACE queues a new request behind a pending one for the same endpoint and
         * replaces the chain if its earlier work failed or was cancelled, so requests for one
         * jurisdiction run one at a time.
         */
        fun schedule(endPoint: ApiEndPoint, address: AppAddress, context: Context) {
            val workManager = WorkManager.getInstance(context)

            val name = "registerEndpoint${endPoint.key}"
            var request = OneTimeWorkRequestBuilder<SubscribeToJurisdictionAlertsWorker>()

            val data = Data.Builder()
                .putString("endpoint", endPoint.encode().toString())
                .putString("address", address.toJSON().toString())
            request = request
                .setInputData(data.build()).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresCharging = false,
                        requiresBatteryNotLow = false,
                        requiresStorageNotLow = false,
                    )
                )
            workManager
                .beginUniqueWork(name, ExistingWorkPolicy.APPEND_OR_REPLACE, request.build())
                .enqueue()
        }

        @JvmStatic
        fun scheduleRegisterPushTask(state: PushAlertSettingsStateV2?, registrationId: String?, error: String?, context: Context) {
            val workManager = WorkManager.getInstance(context)
            val work = OneTimeWorkRequestBuilder<SubscribeToJurisdictionAlertsWorker>()
            val data = Data.Builder()
                .putString("type", "registration_reaction")
            registrationId?.let {
                data.putString("regId", it)
            }
            error?.let {
                data.putString("e", it)
            }
            state?.let {
                val json = Utils.objectMapper().toJson(it)
                val cats = PushCategory.encode(it.categories.orEmpty())
                data.putString("state", json)
                data.putString("cats", cats)
            }

            work
                .setInputData(data.build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresCharging = false,
                        requiresBatteryNotLow = false,
                        requiresStorageNotLow = false,
                    )
                )
            workManager.beginUniqueWork("registration-reaction", ExistingWorkPolicy.APPEND_OR_REPLACE, work.build())
                .enqueue()
        }
    }

    override suspend fun doWork(): Result {
        // Only scheduleRegisterPushTask sets "type". Requests from schedule leave it unset and
        // fall through to the jurisdiction branches.
        if (inputData.getString("type") == "registration_reaction") {
            val regId = inputData.getString("regId")
            val error = inputData.getString("e")
            // Categories come from the separately encoded "cats" value and replace those from the
            // JSON.
            val state = inputData.getString("state")?.let {
                val state = Utils.objectMapper().fromJson(
                    it,
                    PushAlertSettingsStateV2::class.java
                )
                state.apply {
                    categories = PushCategory.decode(inputData.getString("cats")).toList()
                }
            }

            // An error takes precedence over a registration id: nothing is sent to the server. The
            // toast is shown on the main thread, as the work runs on a background one.
            if (error != null) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, R.string.push_registration_failed_on_gcm, Toast.LENGTH_LONG).show()
                }
            } else {
                // Unless both an id and a state are present, nothing is sent. The server
                // registration uses the current flag. Success marks push as auto-subscribed, and
                // failure does nothing here.
                if (regId != null && state != null) {
                    state.registrationId = regId
                    RegisterPushTask.postProcessResult(
                        RegisterPushTask.registerOnServer(state, applicationContext, Datasource.getCurrentFlag(applicationContext)),
                        false,
                        applicationContext, {
                            Datasource.setPushAutoSubscribed(applicationContext)
                        }, {}
                    )
                }
            }
        } else if (!Datasource.hasPhone(applicationContext)) {
            Logger.info(LOG_TAG, "No phone set, we don't subscribe to jurisdiction")
        } else {
            // A missing endpoint or address throws here and fails the work. An endpoint that
            // decodes to null is skipped silently.
            val endPointString = checkNotNull(inputData.getString("endpoint"))
            val endPoint = ApiEndPoint.decode(JSONObject(endPointString))
            if (endPoint != null) {
                val addressString = checkNotNull(inputData.getString("address"))
                val address = AppAddress.fromJSON(JSONObject(addressString))!!
                handleRegistrationForJurisdiction(endPoint, address)
            }
        }

        return Result.success()
    }

    /**
     * Works on the saved settings state. It stops early if the jurisdiction is already present or
     * no address was added, and only saves the state when every category is off. Otherwise it
     * registers either on the app server or with GCM.
     */
    private fun handleRegistrationForJurisdiction(jurisdiction: ApiEndPoint, address: AppAddress) {
        val originalState =
            Datasource.getPushAlertSettingsState(applicationContext)

        if (originalState.hasJurisdiction(jurisdiction)) {
            Logger.info(LOG_TAG, "There is already setting for jurisdiction ${jurisdiction.apiEndpoint}")
            return
        }

        // newState is the same object as originalState and holds whatever
        // addAddressesToJurisdiction changed. A false return stops here, with no save and no
        // registration.
        val newState = if (originalState.addAddressesToJurisdiction(jurisdiction, address)) {
            originalState
        } else {
            return
        }

        if (!originalState.hasSelectedCategories()) {
            Logger.info(LOG_TAG, "All PUSH categories disabled, not registering PUSH for jurisdiction${jurisdiction.apiEndpoint}")
            Analytics.logFirebase("All PUSH categories disabled, not registering PUSH for jurisdiction ${jurisdiction.apiEndpoint}, saving savePushAlertSettingsState")
            Datasource.savePushAlertSettingsState(newState, applicationContext)
            return
        }

        // An app-server registration already exists, so the updated state goes straight to the
        // server. PushRegistrationException is only logged, and other exceptions propagate out of
        // doWork.
        if (newState.isRegisteredOnAppServer) {
            Analytics.logFirebase("SubscribeToJurisdictionAlertsService: calling RegisterForPushTask()")

            try {
                RegisterPushTask.registerOnServer(newState, applicationContext, Datasource.getCurrentFlag(applicationContext))
            } catch (ex: PushRegistrationException) {
                Log.e(LOG_TAG, "Failed to register${jurisdiction.apiEndpoint}", ex)
            }
        } else {
            Analytics.logFirebase("SubscribeToJurisdictionAlertsService.handleRegistrationForJurisdiction()")
            // The flag passed here is the counter before the increment below. For example, with
            // the counter at 7 the request uses 7 and the counter becomes 8.
            // DeliverGcmRegistrationIntentToWorker then accepts only a reply flagged 7 (8 - 1) and
            // drops replies to older requests.
            GCMIntegrationUtility.registerForPush(
                newState.subscribedLocations,
                newState.categories,
                applicationContext,
                Datasource.getCurrentFlag(applicationContext)
            )
            Datasource.incrementCurrentFlag(applicationContext)
        }
    }

    /**
     * Notification id 100 and the "subscribe-to-jurisdiction" channel are shared with the other
     * alert workers.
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
}
