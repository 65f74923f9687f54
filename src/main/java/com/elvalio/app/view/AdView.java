package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * STAND-IN for the ad service's banner, which is not here: initialize() shows a plain
 * placeholder bar with a word on it.
 */
public class AdView extends TextView {

    /**
     * This constructor lets layouts inflate the view. It stays blank until initialize() is called.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        setText("Advertisement");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.GRAY);
    }
}
