package com.elvalio.app.widgets.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elvalio.app.R;

/**
 * Settings entry with the user's profile picture beside its title.
 */
public class SettingsPreferenceScreen extends Preference
{
    private ImageView imageView;

    public SettingsPreferenceScreen(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The layout must contain settings_preference_image, or getImageView keeps returning null.
        setLayoutResource(R.layout.settings_preference_screen);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        // Refreshed on every bind, so it refers to the row view bound most recently.
        imageView = (ImageView) view.findViewById(R.id.settings_preference_image);
    }

    /**
     * The profile picture view, or null until the preference has been bound to its layout.
     */
    public ImageView getImageView()
    {
        return imageView;
    }
}
