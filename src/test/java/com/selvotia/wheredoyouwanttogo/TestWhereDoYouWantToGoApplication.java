package com.selvotia.wheredoyouwanttogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * The app's Application as a device installs it: the permissions its manifest asks for are
 * granted before it starts. Without this Robolectric answers Parse's checkCallingOrSelfPermission
 * for ACCESS_NETWORK_STATE with "denied", so Parse never starts the queue that sends the
 * analytics events, and Parse.destroy fails on it.
 */
public class TestWhereDoYouWantToGoApplication extends WhereDoYouWantToGoApplication {
    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
