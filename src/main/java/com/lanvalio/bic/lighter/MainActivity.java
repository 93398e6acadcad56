package com.lanvalio.bic.lighter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvalio.bic.lighter.alarms.AlarmsController;
import com.lanvalio.bic.lighter.background.BackgroundService;
import com.lanvalio.bic.lighter.databinding.ActivityMainBinding;

/**
 * The launcher activity. Its layout hosts UIMain, which runs the navigation graph.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityMainBinding.inflate(getLayoutInflater()).getRoot());
        // The daily reminder and the periodic job are armed at each start; boot re-arms the alarm.
        AlarmsController.getInstance(this).scheduleDaily();
        BackgroundService.schedule(this);
    }
}
