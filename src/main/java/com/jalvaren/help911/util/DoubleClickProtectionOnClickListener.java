/*
 * Click listener base that runs doClickAction only when no earlier call on this listener is still
 * in progress.
 */
package com.jalvaren.help911.util;

import android.view.View;

public abstract class DoubleClickProtectionOnClickListener implements View.OnClickListener {

  private boolean clicked = false;
  
  @Override
  public void onClick(View v) {
    if (!clicked) {
      try {
        clicked = true;
        doClickAction(v);
      } finally {
        // Reset in finally so an exception in doClickAction doesn't leave clicks blocked.
        clicked = false;
      }
    }
  }

  public abstract void doClickAction(View v);
}
