/*
 * Shows SeriesGridFragment over the whole content area, adding it only on first creation because a
 * recreated activity gets the fragment back from its saved state.
 */
package com.melverio.series;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts SeriesGridFragment, the series browse pages.
 */
public class SeriesGridActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SeriesGridFragment()).commit();
        }
    }
}
