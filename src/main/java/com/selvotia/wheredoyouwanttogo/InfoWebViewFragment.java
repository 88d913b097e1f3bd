package com.selvotia.wheredoyouwanttogo;

import android.os.Bundle;

/**
 * Shows one of the app's own HTML pages from src/main/assets.
 */
public class InfoWebViewFragment extends WebViewFragment {

    /**
     * Arguments for Fragment.instantiate: the page is a file name in the app's assets.
     */
    public static Bundle newArguments(String page) {
        return newArgumentsForUrl("file:///android_asset/" + page);
    }
}
