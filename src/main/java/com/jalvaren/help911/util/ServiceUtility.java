/*
 * Opens a service through the first channel available: a valid email address opens an email
 * chooser; otherwise a valid web link opens a PDF viewer or an in-app web screen; otherwise a
 * phone number asks for confirmation before calling. It returns false only when none applies. The
 * email body is a short address text built from the AppAddress.
 */
package com.jalvaren.help911.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalvaren.help911.activity.ScreenGroup;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.model.AppAddress;

public class ServiceUtility {
  public static boolean openService(String requestToString, String email, String webLink, String fullPhone, ScreenGroup activity, AppAddress address, Runnable onPhoneCall) {
    // Email takes priority, even when a link or phone number is also given.
    if (!Utils.isBlank(email) && Utils.isValidEmail(email)) {
      handleRequestEmail(email, requestToString, activity, address);
      return true;
    }

    Uri serviceUri = Utils.extractValidLink(webLink);
    if (serviceUri != null) {
      // Matches case-insensitively on the end of the whole URI: ".../form.PDF" opens the PDF
      // viewer, but ".../form.pdf?x=1" goes to the web screen.
      if (serviceUri.toString().toLowerCase().endsWith(".pdf")) {
        Utils.startPdfView(serviceUri.toString(), requestToString, activity, true);
      } else {
        Utils.startWebViewScreen(activity, serviceUri.toString(), requestToString);
      }
      return true;
    }

    if (!Utils.isBlank(fullPhone)) {
      buildCallConfirmationDialog(fullPhone, onPhoneCall, activity).show();
      return true;
    }
    return false;
  }

  /**
   * Confirming dials the number and then runs the optional callback; Cancel and back only dismiss,
   * so the callback runs only after a call is placed.
   */
  public static AlertDialog buildCallConfirmationDialog(final String fullPhone, final Runnable onSubmitRunner, final Activity context) {
    return new AlertDialog.Builder(context)
      .setMessage(fullPhone)
      .setTitle(context.getString(R.string.our_app_name))
      .setPositiveButton(R.string.btn_call_now, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Utils.makePhoneCall(fullPhone, false, null, context);
          if (onSubmitRunner != null) {
            onSubmitRunner.run();
          }
          dialog.dismiss();
        }
      }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          dialogInterface.dismiss();
        }
      }).create();
  }

  private static void handleRequestEmail(String email, String requestToString, Activity activity, AppAddress address) {
    Intent emailIntent = new Intent(Intent.ACTION_SEND);

    emailIntent.putExtra(Intent.EXTRA_SUBJECT, requestToString);
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

    if (address != null) {
      StringBuilder addressString = new StringBuilder();

      if (!Utils.isBlank(address.getThoroughfare()) && !Utils.isBlank(address.getAddressLine1())) {
        addressString.append(address.getAddressLine1()).append("\n");
      }

      // City "Springfield" with state "IL" gives "Springfield, IL"; state alone gives "IL";
      // neither adds nothing.
      if (!Utils.isBlank(address.getCity())) {
        addressString.append(address.getCity());
        if (!Utils.isBlank(address.getState())) {
          addressString.append(", ").append(address.getState());
        }
      } else if(!Utils.isBlank(address.getState())) {
        addressString.append(address.getState());
      }

      emailIntent.putExtra(Intent.EXTRA_TEXT, addressString.toString());
    }

    // The message/rfc822 MIME type asks for apps that send email messages.
    emailIntent.setType("message/rfc822");
    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_chooser_title)));
  }
}
