package com.lanvalio.bic.lighter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvalio.bic.lighter.databinding.ActivityMainBinding;

/**
 * The launcher activity. Its layout hosts UIMain, which runs the navigation graph.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityMainBinding.inflate(getLayoutInflater()).getRoot());
    }
}
