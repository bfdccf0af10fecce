// Stand-in for Google Mobile Ads' banner AdView (an ad service, not rebuilt): an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero height here, unlike a real banner.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }
}
