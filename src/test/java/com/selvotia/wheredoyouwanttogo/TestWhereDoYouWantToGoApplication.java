package com.selvotia.wheredoyouwanttogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * The app's Application as a device installs it: the permissions its manifest asks for are
 * granted before it starts, as Robolectric grants none by itself.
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
