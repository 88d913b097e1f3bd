package com.selvotia.wheredoyouwanttogo;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts the Parse SDK that SCRClient's queries and the ParseAnalytics events go through, with
 * the backend settings from res/values/settings.xml.
 */
public class WhereDoYouWantToGoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
