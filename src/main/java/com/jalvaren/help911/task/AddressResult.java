package com.jalvaren.help911.task;

import com.jalvaren.help911.model.AppAddress;

/**
 * Result of an address lookup. The address is null when geocoding found nothing or failed.
 */
public class AddressResult extends TaskResult<AppAddress> {

    public AddressResult(AppAddress appAddress) {
        super(appAddress);
    }

    public AddressResult(Throwable exception) {
        super(exception);
    }

    public AppAddress getAppAddress() {
        return getResult();
    }
}
