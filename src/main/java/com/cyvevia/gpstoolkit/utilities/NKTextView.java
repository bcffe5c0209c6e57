/*
 * Auto-fitting text view that reads a font name from its XML attributes and applies the matching
 * typeface from Typefaces at construction.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cyvevia.gpstoolkit.R;

import me.grantland.widget.AutofitTextView;

//To create text view to manage TTF  text
public class NKTextView extends AutofitTextView {
    String ttfName;

    public NKTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray ta = null;

        // The TypedArray is recycled in finally so it is released even if reading the attribute
        // throws.
        try {
            ta = getContext().obtainStyledAttributes(attrs, R.styleable.NKTextView);
            // Index 0 is the first attribute of the NKTextView styleable; it stays null when the
            // XML does not set it.
            ttfName = ta.getString(0);
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }

        init();
    }


    private void init() {

        setTypeface(Typefaces.get(getContext(), ttfName));

    }
}
