/*
 * Builds the settings screen from fragment_settings and wires each control first to
 * SettingsViewModel, then to the SettingsActionListener given to the constructor. The two
 * checkboxes are filled from the stored values in onResume, and clicks write them back. As a
 * result, the stored setting and the box agree whenever the screen is visible.
 */
package com.melverio.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melverio.R;
import com.melverio.data.observable.SettingsViewModel;

/**
 * The settings: parental PIN, hiding rated content, trailer auto play, the cache and the language.
 * Each control saves its value, then tells the listener.
 */
public class SettingsFragment extends Fragment {

    public interface SettingsActionListener {
        void onSavePinClick(String pin);

        void onSaveParentalClick(boolean isParental);

        void onClearCacheClick();

        void onAutoIntroSaveClick(boolean isPlay);

        void onSaveLanguageClick(String lang);
    }

    /**
     * Called on every control's action, so it must not be null.
     */
    private final SettingsActionListener listener;
    private SettingsViewModel settings;
    private CheckBox parental;
    private CheckBox autoIntro;

    public SettingsFragment(SettingsActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Made here, before onResume, which reads it to fill the checkboxes.
        settings = new SettingsViewModel(getActivity());

        EditText pin = view.findViewById(R.id.edit_pin);
        view.findViewById(R.id.button_save_pin).setOnClickListener(v -> {
            String newPin = pin.getText().toString();
            // An empty field saves nothing: there is no toast, no listener call, and the old PIN
            // stays.
            if (newPin.isEmpty()) return;
            settings.setPassword(newPin);
            // The field is emptied once saved, so the PIN doesn't stay on screen.
            pin.getText().clear();
            Toast.makeText(getActivity(), R.string.message_saved, Toast.LENGTH_SHORT).show();
            listener.onSavePinClick(newPin);
        });

        // Only a click saves a box: the boxes' restored state changes them without one
        parental = view.findViewById(R.id.check_parental);
        parental.setOnClickListener(v -> {
            // A CheckBox toggles before its click listener runs, so isChecked() already returns
            // the new value.
            settings.setHideContent(parental.isChecked());
            listener.onSaveParentalClick(parental.isChecked());
        });

        autoIntro = view.findViewById(R.id.check_auto_intro);
        autoIntro.setOnClickListener(v -> {
            settings.setAutoIntro(autoIntro.isChecked());
            listener.onAutoIntroSaveClick(autoIntro.isChecked());
        });

        view.findViewById(R.id.button_clear_cache).setOnClickListener(v -> {
            settings.clearCache();
            Toast.makeText(getActivity(), R.string.message_cache_cleared, Toast.LENGTH_SHORT).show();
            listener.onClearCacheClick();
        });

        // Stores "en" or "ar" and then tells the listener; SettingsActivity reacts by restarting
        // itself so that the new language shows.
        view.findViewById(R.id.button_english).setOnClickListener(v -> saveLanguage(settings, "en"));
        view.findViewById(R.id.button_arabic).setOnClickListener(v -> saveLanguage(settings, "ar"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the view's restored state, and again on coming back from another settings screen
        parental.setChecked(settings.getHideContent());
        autoIntro.setChecked(settings.getAutoIntro());
    }

    /**
     * Receives the same SettingsViewModel as the field; the save happens before the listener call,
     * so a host that restarts reads the new language.
     */
    private void saveLanguage(SettingsViewModel settings, String language) {
        settings.setLanguage(language);
        listener.onSaveLanguageClick(language);
    }
}
