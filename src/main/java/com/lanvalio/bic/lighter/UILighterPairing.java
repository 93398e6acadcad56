package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.bic.lighter.bluetooth.BicDeviceWrapper;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.cloud.CloudEventListener;
import com.lanvalio.bic.lighter.cloud.CloudManager;
import com.lanvalio.bic.lighter.model.LoadingModel;
import com.lanvalio.ble.bic.BicBleSettings;
import com.lanvalio.ble.core.BleDevice;

import javax.annotation.Nonnull;

/**
 * Pairing screen for discovered lighters.
 * Pairing screen that shows the lighter name and, once a device is paired, runs the battery
 * read and cloud fetch behind the loading screen.
 */
public final class UILighterPairing extends UILighterCorePairing {

    private static final String TAG = "UILightersDiscovered";

    /// Cloud
    private CloudManager mCloudManager = null;

    /// Loading
    private LoadingModel mLoadingModel = null;

    public UILighterPairing() {
    }

    /**
     * Instantiate the Presenter Screen.
     * <p>For each process we must associate its main UI & so create controller(s).<p/>
     * <p><strong>It do not instantiate elements but initialize the controller(s). All
     * time consuming operations are performed outside this callback</strong><p/>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Obtained here so it exists before any battery or cloud callback that uses it can arrive.
        super.onCreate(savedInstanceState);

        /// Create Dependencies
        mCloudManager = CloudManager.getInstance(requireContext());
    }

    /**
     * Initialize UI.
     *
     * @param view               UI Main layout.
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading model is scoped to the activity, so UILoading sees the same instance this
        // screen configures after pairing.
        final Context context = view.getContext();

        /// Instantiate the model
        mLoadingModel = new ViewModelProvider(requireActivity()).get(LoadingModel.class);

        /// Devices discovered title
        String title = context.getString(R.string.BIC_DEVICE_SELECT_FMT,
                                         context.getString(getDeviceNameRes()));
        ((TextView) view.findViewById(R.id.lighter_pairing_devices_divider)).setText(title);
    }

    /**
     * Resume the process.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume but only removed on destroy. The listener therefore keeps receiving
        // cloud results while UILoading covers this screen, which is when the timestamp fetch
        // finishes.
        Log.i(TAG, "onResume()...");

        /// Ask New notification
        CloudManager.register(mCloudEventListener);
    }

    /**
     * Dispose the process.
     */
    @Override
    public void onDestroy() {
        // Unregistered before super so no cloud callback reaches the listener during teardown.
        Log.i(TAG, "onDestroy()...");

        /// Disable All notification
        CloudManager.unregister(mCloudEventListener);

        super.onDestroy();
    }

    /**
     * Get the settings.
     *
     * @return Settings.
     */
    @Override
    BicBleSettings getSettings() {
        return Factory.getSettings();
    }

    /**
     * BlueTooth Lighter Connection succeeded.
     *
     * @param view      UI.
     * @param connected connected device.
     */
    @Override
    void onLighterPaired(View view, BicDeviceWrapper connected) {
        Log.i(TAG, "Successfully paired " + connected);

        // The loading screen is set to go from UILighterPairing to UILighterUpdate once the state
        // is SUCCEEDED. The battery read starts 700 ms (250 + 450) after navigating. Every path
        // (battery success, invalid, failed, or read not started) ends in
        // fetchDataCollectTimestamp. Both of its callbacks set SUCCEEDED, so the flow always
        // reaches the update screen.
        final View mainView = getMainContainer();

        /// Enable Loading Dialog
        mLoadingModel.reset()
                     .setMeta(R.string.BIC_CLOUD_CONNECTING_TITLE,
                              R.id.UILighterPairing,
                              R.id.UILighterUpdate,
                              null)
                     .setState(LoadingModel.State.STARTED);

        /// Process
        Navigation.findNavController(mainView).navigate(R.id.UILoading);

        /// Start reading battery state a bit after paging Loading Dialog
        mainView.postDelayed(() -> {
            /// Connect command will read battery state
            if (!readBatteryStatus(connected)) {
                /// Battery status reading failed, Just fetch last collection from cloud
                mCloudManager.fetchDataCollectTimestamp(connected.getAddress());
            }
        }, 250 + 450);
    }

    @Override
    void onDeviceBatteryStatus(BleDevice device, int voltage, int temperature, int level, boolean isCharging) {
        Log.i(TAG, "Battery status received from " + device);

        /// We compute the charging percent as it doesn't provide it
        int percent = level;
        // A negative level means the device sent no percentage, so one is estimated from the
        // voltage with three linear segments. Example: voltage 3700 falls in the middle segment
        // and gives 40 + (3700 - 3650) * 30 / 100 = 55.
        if (percent < 0) {
            if (voltage > 3750) {
                percent = computeBatteryPercent(3750, 5000, 90, 100, voltage);
            }
            else if (voltage > 3650) {
                percent = computeBatteryPercent(3650, 3750, 40, 70, voltage);
            }
            else {
                // Voltages below 3500 extrapolate below 5 and are then raised to 1. Example: 3400
                // computes to about -18, which becomes 1.
                percent = computeBatteryPercent(3500, 3650, 5, 40, voltage);
            }

            Log.i(TAG, "Computed battery percent: " + percent);
        }
        // Stored on the session, using the computed percentage when the device reported none.
        getSession().setBattery(voltage, temperature, percent, isCharging);

        /// Asynchronously down load last data from the cloud
        mCloudManager.fetchDataCollectTimestamp(device.getAddress());
    }

    /**
     * An invalid status still leads to the cloud fetch, so the loading screen is not left waiting.
     */
    @Override
    void onDeviceBatteryStatusInvalid(BleDevice device) {
        Log.i(TAG, "Battery status invalid received from " + device);

        /// Asynchronously down load last data from the cloud
        mCloudManager.fetchDataCollectTimestamp(device.getAddress());
    }

    /**
     * Same fallback as an invalid status: the cloud fetch still runs so the flow can complete.
     */
    @Override
    void onDeviceBatteryStatusFailed(BleDevice device) {
        Log.i(TAG, "Battery status failed from " + device);

        /// Asynchronously down load last data from the cloud
        mCloudManager.fetchDataCollectTimestamp(device.getAddress());
    }

    private void navigateNext() {
        /// We decide to perform the update in any case
        Navigation.findNavController(getMainContainer())
                .navigate(R.id.UILighterUpdate,
                          null,
                          UIMainNavigator.getNavOptionsBuilder()
                                         .setPopExitAnim(R.anim.slide_out_left)
                                         .build());
    }

    /**
     * Maps v linearly so that vmin gives pmin and vmax gives pmax. Values outside that range
     * extrapolate, and the result is never below 1.
     */
    private int computeBatteryPercent(float vmin, float vmax, float pmin, float pmax, float v) {
        float ratio = (pmax - pmin) / (vmax - vmin);
        float offset = pmin - (vmin * ratio);
        return Math.max(1, Math.round((ratio * v) + offset));
    }

    /**
     * Get device name resource.
     *
     * @return Device name resource id.
     */
    @Override
    int getDeviceNameRes() {
        return R.string.LIGHTER_DEVICE_NAME;
    }

    /**
     * Get the class DTag.
     */
    @Override
    String getDTag() {
        return TAG;
    }

    /**
     * Get the main layout resource.
     *
     * @return main layout.
     */
    @Override
    int getMainLayout() {
        return R.layout.lighter_pairing;
    }

    /**
     * Get Toolbar id.
     *
     * @return Toolbar id.
     */
    @Override
    int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Get Toolbar title resource.
     *
     * @return title resource id.
     */
    @Override
    int getDiscoveringTitleRes() {
        return R.string.LIGHTER_PAIRING_TITLE;
    }

    /**
     * Get Recycle View id.
     *
     * @return recycle view id.
     */
    @Override
    int getRecycleViewId() {
        return R.id.lighter_pairing_devices_recycler;
    }

    /**
     * Get permission controller id.
     *
     * @return permission controller id.
     */
    @Override
    int getPermissionControllerId() {
        return R.id.lighter_pairing_location_permission;
    }

    /**
     * Get discovering icon id.
     *
     * @return discovering icon id.
     */
    @Override
    int getDiscoveringId() {
        return R.id.lighter_pairing_discovering;
    }

    /// Events

    private final CloudEventListener mCloudEventListener = new CloudEventListener() {
        @Override
        public void onDataCollectTimestampSuccess(String macAddress) {
            Log.i(TAG, "Successfully fetched last data collection timestamp for " + macAddress);

            /// All set notify the Loading Dialog
            mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
        }

        // A failed fetch is still reported as SUCCEEDED, so pairing moves on to the update without
        // the timestamp.
        @Override
        public void onDataCollectTimestampError(String macAddress) {
            Log.w(TAG, "Failed to fetched last data collection timestamp for " + macAddress);

            /// Notify Loading Dialog and continue
            mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
        }
    };
}
