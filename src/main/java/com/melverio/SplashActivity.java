package com.melverio;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melverio.util.LocalHelper;

/**
 * The launcher: applies the stored language, then opens the home screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalHelper.setLocal(AppRepository.getInstance(this).getLanguage(), this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
