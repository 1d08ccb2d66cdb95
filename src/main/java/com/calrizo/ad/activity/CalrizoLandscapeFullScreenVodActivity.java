package com.calrizo.ad.activity;

/**
 * The full-screen video screen in landscape.
 */
public class CalrizoLandscapeFullScreenVodActivity extends CalrizoFullScreenVodActivity {

    @Override
    public boolean isLandscape() {
        return true;
    }
}
