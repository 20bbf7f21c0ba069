// Stand-in for the ads SDK's banner view (an ad service that cannot be had here): a plain view
// that shows where the banner sits.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
