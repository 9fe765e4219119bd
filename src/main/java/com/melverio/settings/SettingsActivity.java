package com.melverio.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melverio.AppRepository;
import com.melverio.util.LocalHelper;

/**
 * The settings on a screen of their own; a new language shows at once. The fragment is made anew
 * on each start, as it takes this screen as its listener.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.SettingsActionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        LocalHelper.setLocal(AppRepository.getInstance(this).getLanguage(), this);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment(this))
                .commit();
    }

    @Override
    public void onSavePinClick(String pin) {
    }

    @Override
    public void onSaveParentalClick(boolean isParental) {
    }

    @Override
    public void onClearCacheClick() {
    }

    @Override
    public void onAutoIntroSaveClick(boolean isPlay) {
    }

    @Override
    public void onSaveLanguageClick(String lang) {
        startActivity(getIntent());
        finish();
    }
}
