/*
 * Stand-in for the Facebook SDK's com.facebook.Profile (Facebook sign-in), which is not part of
 * this build: nobody is signed in to Facebook here, so getCurrentProfile() always returns null.
 */
package com.facebook;

import android.net.Uri;

public class Profile
{
    private Profile()
    {
    }

    public static Profile getCurrentProfile()
    {
        return null;
    }

    public Uri getProfilePictureUri(int width, int height)
    {
        // No Facebook profile exists here, so there is no picture either.
        return null;
    }
}
