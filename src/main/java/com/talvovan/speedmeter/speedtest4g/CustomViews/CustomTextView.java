/*
 * A TextView that, in every constructor given XML attributes, loads a typeface from the app's
 * assets under fonts/ and applies it. The font file is named by the first attribute of the
 * CustomTextView styleable.
 */
package com.talvovan.speedmeter.speedtest4g.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talvovan.speedmeter.speedtest4g.R;

public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(attrs);
    }
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        applyFont(null);
    }

    /**
     * With no attributes (construction from code) or no font attribute set, the default typeface
     * is kept; the TypedArray is recycled once it has been read.
     */
    private void applyFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray val = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = val.getString(0);
            if (fontName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(myTypeface);
            }

            val.recycle();
        }
    }
}
