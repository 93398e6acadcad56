/*
 * Firmware update screen for a lighter that gives the UIBicDeviceUpdate base values taken from the
 * activity-scoped Session. The image, the name and the update source each switch on isMegaLighter,
 * and the MAC address is the session's lighter address. When the update completes, the new version
 * and build are written to the session's lighter before the screen moves on to the info screen.
 */
package com.lanvalio.bic.lighter;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.ble.bic.BicBleSettings;

import javax.annotation.Nonnull;

public class UILighterUpdate extends UIBicDeviceUpdate {

    private static final String DTAG = "UILighterUpdate";
    private static final String LIGHTER_URL = "https://firmware.example/update/lighter/update.pup";
    private static final String MEGA_LIGHTER_URL = "https://firmware.example/update/megalighter/update.pup";

    private Session mSession = null;

    public UILighterUpdate() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(DTAG, "onCreate()...");
        mSession = new ViewModelProvider(requireActivity()).get(Session.class);
        // The session is fetched before super.onCreate so that mSession is already set if the base
        // class calls one of the getters below during its own onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    BicBleSettings getSettings() {
        return Factory.getSettings();
    }

    @Override
    int getDeviceImageRes() {
        return mSession.isMegaLighter() ? R.drawable.megalighter_logo : R.drawable.lighter_logo;
    }

    @Override
    int getDeviceNameRes() {
        return mSession.isMegaLighter() ? R.string.MEGA_LIGHTER_DEVICE_NAME : R.string.LIGHTER_DEVICE_NAME;
    }

    @Nonnull
    @Override
    String getUpdateUrl() {
        return mSession.isMegaLighter() ? MEGA_LIGHTER_URL : LIGHTER_URL;
    }

    /**
     * Get BlueTooth device mac address.
     *
     * @return mac address.
     */
    @Nonnull
    @Override
    String getMacAddress() {
        return mSession.getLighterAddress();
    }

    @Override
    void onDeviceUpdated(String version, String build) {
        // Navigating with popUpTo on the pairing screen, not inclusive, removes this update screen
        // from the back stack, so pressing back on the info screen returns to pairing.
        Log.i(DTAG, "Lighter updated to -> " + version + "(" + build + ")");

        /// Set new settings
        mSession.getLighter()
                .setVersion(version)
                .setVersionBuild(build);

        /// Ready to populate data quickly
        Navigation.findNavController(getContainer())
                .navigate(R.id.UILighterInfo,
                          null,
                          UIMainNavigator.getNavOptionsBuilder()
                                         .setPopUpTo(R.id.UILighterPairing, false)
                                         .build());
    }

    @Override
    void onDeviceUpdating() {
        Log.i(DTAG, "Lighter update ongoing...");
    }

    @Override
    void onDeviceUpdateFailed() {
        Log.i(DTAG, "Lighter update failed....");
    }

    @Override
    boolean shouldAckWrites() {
        return false;
    }
}
