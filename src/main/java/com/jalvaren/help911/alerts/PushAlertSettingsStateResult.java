/*
 * Result holder for a push registration attempt: it holds either an exception alone, or a settings
 * state with an optional device registration result. Consumers such as
 * RegisterPushTask.postProcessResult check exception first and read state only when it is null.
 */
package com.jalvaren.help911.alerts;

public class PushAlertSettingsStateResult {
    public final Exception exception;
    public final PushAlertSettingsStateV2 state;

    public final DeviceRegistrationResult deviceRegistrationResult;

    public PushAlertSettingsStateResult(PushAlertSettingsStateV2 state, DeviceRegistrationResult deviceRegistrationResult) {
        this.state = state;
        this.deviceRegistrationResult = deviceRegistrationResult;
        this.exception = null;
    }

    public PushAlertSettingsStateResult(PushAlertSettingsStateV2 state) {
        this.state = state;
        this.exception = null;
        this.deviceRegistrationResult = null;
    }

    public PushAlertSettingsStateResult(Exception exception) {
        this.exception = exception;
        this.deviceRegistrationResult = null;
        this.state = null;
    }
}
