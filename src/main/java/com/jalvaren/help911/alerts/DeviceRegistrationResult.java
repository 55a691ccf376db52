package com.jalvaren.help911.alerts;

/**
 * What the app server answered to a device registration: success only for a "success" status.
 */
public class DeviceRegistrationResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
