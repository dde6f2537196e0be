// Stand-in for Apache Cordova's CordovaPlugin: a plugin that receives the result of an activity
// it started through CordovaInterface.startActivityForResult.
package org.apache.cordova;

import android.content.Intent;

public class CordovaPlugin {
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
