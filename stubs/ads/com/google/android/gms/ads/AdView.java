// Stand-in for the ad service's banner view: no ad service is reached here. It is a plain, empty view
// that the layout inflates, and loadAd only logs the request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The real AdView starts an asynchronous ad request here.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "no ad service here: nothing loaded");
    }
}
