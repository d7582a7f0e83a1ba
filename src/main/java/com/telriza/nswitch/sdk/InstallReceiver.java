/*
 * Handles the Play Store install-referrer broadcast and sends an install request. It decodes the
 * referrer and saves it with the install time in preferences. It then looks up the app ID and an
 * optional forward-receiver class in manifest meta-data and calls NSWTrackManager.trackInstall.
 * Finally it passes the same intent on to the forward receiver. The lookup first checks receivers
 * whose class name contains the SDK package, then falls back to application-level meta-data for
 * whichever value is still missing.
 */
package com.telriza.nswitch.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class InstallReceiver extends BroadcastReceiver  {
    @Override
    public final void onReceive(Context context, Intent intent) {
        //If app is installed from play store, extract the install referrer then send it to the NSW Tracking Server.
        if (Constants.INSTALL_REFERRER_ACTION.equals(intent.getAction())) {

            NSWTrackManager nswTrackManager = NSWTrackManager.getInstance();
            String udid = UserDevice.getUdid(context);
            String packageName = context.getPackageName();
            // A missing "referrer" extra becomes "", so the install is still tracked, with an
            // empty referrer.
            String referrer = intent.hasExtra("referrer") ? intent.getStringExtra("referrer") : "";
            // The null guard keeps decoding from receiving null when the extra exists but holds no
            // string.
            referrer = Utils.urlDecode(referrer != null ? referrer : "").trim();

            Log.d(Constants.LOG_TAG, "Install Referrer Received: " + referrer);

            //Save referrer; upon call of trackInstall.
            PrefsManager.putString(context, Constants.PREFS_INSTALL_REFERRER, referrer);

            //Save install time.
            PrefsManager.putString(context, Constants.PREFS_INSTALL_TIME,
                    String.valueOf((long) (System.currentTimeMillis() / 1000.0)));

            //Look up the app id and forward receiver in the SDK receivers' meta-data
            String appid = null;
            // Optional class name of another receiver that should get this broadcast as well.
            String fireClass = null;
            try {
                PackageManager pm = context.getPackageManager();
                // GET_RECEIVERS fills pi.receivers and GET_META_DATA fills each receiver's
                // metaData; without both flags, the lookup below hits null and falls through to
                // the catch.
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
                for (int i = 0; i < pi.receivers.length; i++) {
                    final String name = pi.receivers[i].name;
                    // Only receivers declared from the SDK package are checked, so meta-data on
                    // other receivers is ignored.
                    if(name != null && name.indexOf(Constants.SDK_PACKAGE_NAME) != -1) {
                        if(appid == null) {
                            // If this receiver has no meta-data or lacks the key, toString throws
                            // NullPointerException, which ends the scan; the application-level
                            // fallback below then supplies the value.
                            appid = pi.receivers[i].metaData.get("com.telriza.nswitch.sdk.AppId").toString();
                            if (appid != null && appid.length() > 0) {
                                // Keeps only the text after the first colon and trims it, so "app:
                                // 42" becomes "42"; a value with no colon is kept untrimmed.
                                int idx = appid.indexOf(":");
                                if (idx != -1) {
                                    appid = appid.substring(idx + 1);
                                    appid = appid.trim();
                                }
                            }
                        }
                        if(fireClass == null) {
                            fireClass = pi.receivers[i].metaData.get("com.telriza.nswitch.sdk.ForwardInstallReceiver").toString();
                        }
                    }
                    // Stops scanning once both values are found, so the first matching receiver
                    // wins for each.
                    if(appid != null && fireClass != null)break;
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (NullPointerException e) {
            }

            //Fall back to the application's meta-data
            if (appid == null || fireClass == null) {
                // Runs only for values the receiver scan did not find; values already found are
                // never overwritten.
                try {
                    PackageManager manager = context.getPackageManager();
                    ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // If the application declares no meta-data, this is null and the
                    // NullPointerException is caught below, leaving both values as they were.
                    Bundle bundle = info.metaData;
                    if(appid == null) {
                        // Bundle.getString returns null when the value is stored as a non-string
                        // type, which leaves appid null and logs NotFoundAppID.
                        appid = bundle.getString("com.telriza.nswitch.sdk.AppId");
                        if (appid != null && appid.length() > 0) {
                            int idx = appid.indexOf(":");
                            if (idx != -1) {
                                appid = appid.substring(idx + 1);
                                appid = appid.trim();
                            }
                        }
                    }
                    if(fireClass == null) {
                        fireClass = bundle.getString("com.telriza.nswitch.sdk.ForwardInstallReceiver");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                } catch (NullPointerException e) {
                }
            }
            // Each missing prerequisite is logged separately, so one log can show several causes.
            if (nswTrackManager == null ||
                    context == null ||
                    appid == null ||
                    udid == null) {
                if (nswTrackManager == null)
                    Log.d(Constants.LOG_TAG, "Failed to trackInstall, InavlidManager.");
                if (context == null)
                    Log.d(Constants.LOG_TAG, "Failed to trackInstall, InvalidContext.");
                if (appid == null)
                    Log.d(Constants.LOG_TAG, "Failed to trackInstall, NotFoundAppID.");
                if (udid == null)
                    Log.d(Constants.LOG_TAG, "Failed to trackInstall InvalidUserInfo.");
            } else {
                // The referrer here is never null, which satisfies trackInstall's own null check
                // on it.
                NSWTrackManager.trackInstall(context, appid, udid, packageName, referrer);
            }

            //If a forward receiver has been declared, instantiate it and forward the intent.
            if (fireClass != null && fireClass.length() > 0) {
                try {
                    BroadcastReceiver forwardReceiver =
                            (BroadcastReceiver) Class.forName(fireClass).newInstance();
                    forwardReceiver.onReceive(context, intent);
                } catch(ClassNotFoundException cnfe) {
                    Log.w(Constants.LOG_TAG, "Failed to forward install referrer, class not found: " + fireClass, cnfe);
                } catch(IllegalAccessException iae){
                    Log.w(Constants.LOG_TAG, "Failed to forward install referrer, class not accessible: " + fireClass, iae);
                } catch(InstantiationException ie){
                    Log.w(Constants.LOG_TAG, "Failed to forward install referrer, cannot instantiate: " + fireClass, ie);
                }
            }
        }
    }
}
