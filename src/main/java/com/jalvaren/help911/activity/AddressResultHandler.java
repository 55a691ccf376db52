/*
 * Callback that receives one AppAddress result through handleAddress.
 */
package com.jalvaren.help911.activity;

import com.jalvaren.help911.model.AppAddress;

public interface AddressResultHandler {
    void handleAddress(AppAddress result);
}
