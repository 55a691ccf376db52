/*
 * Lets a type receive a forwarded activity result.
 */
package com.jalvaren.help911.activity;

import android.content.Intent;

public interface DeliverResultActivity {

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
