/*
 * Sorts a Google Play services status code into exactly one of three states. It is available when
 * the code equals SUCCESS, recoverable when GoogleApiAvailability deems the error user-resolvable,
 * and unavailable otherwise.
 */
package com.jalvaren.help911.util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesAvailability {

  private int status;
  
  public GooglePlayServicesAvailability(int status) {
    this.status = status;
  }

  public boolean isAvailable() {
    return status == ConnectionResult.SUCCESS;
  }
  
  public boolean isRecoverableError() {
    return !isAvailable() && GoogleApiAvailability.getInstance().isUserResolvableError(status);
  }
  
  public boolean isUnavailable() {
    return !isAvailable() && !isRecoverableError();
  }
  
  public int getStatus() {
    return status;
  }
  
}
