/*
 * Loads font typefaces from the app's assets and caches them in a process-wide singleton built on
 * the application context, so an Activity passed in is not held. Each getter creates its Typeface
 * on its first call and returns that same object afterwards.
 */
package com.selvotia.wheredoyouwanttogo;

import android.content.Context;
import android.graphics.Typeface;

/**
 * This class manages typefaces.
 */
public class TypeFaces {

    private static TypeFaces sInstance;
    private final Context mContext;

    private Typeface mTypefaceAvantGardeBook;
    private Typeface mTypefaceITCAvantGardeStdBk;
    private Typeface mTypefaceAvantGardeDemi;

    public static TypeFaces getInstance(Context context){
        // Only the first call creates the instance; the context of later calls is ignored.
        if (sInstance == null){
            sInstance = new TypeFaces(context);
        }
        return sInstance;
    }

    private TypeFaces(Context context) {
        mContext = context.getApplicationContext();
    }

    public Typeface AvantGardeBook() {
        if(mTypefaceAvantGardeBook == null){
            mTypefaceAvantGardeBook = Typeface.createFromAsset(mContext.getAssets(), "fonts/AvantGarde-Book.ttf");
        }
        return mTypefaceAvantGardeBook;
    }

    public Typeface ITCAvantGardeStdBook() {
        if(mTypefaceITCAvantGardeStdBk == null){
            mTypefaceITCAvantGardeStdBk = Typeface.createFromAsset(mContext.getAssets(), "fonts/ITCAvantGardeStd-Bk.otf");
        }
        return mTypefaceITCAvantGardeStdBk;
    }

    public Typeface AvantGardeDemi() {
        if(mTypefaceAvantGardeDemi == null){
            mTypefaceAvantGardeDemi = Typeface.createFromAsset(mContext.getAssets(), "fonts/AvantGarde-Demi.ttf");
        }
        return mTypefaceAvantGardeDemi;
    }

}
