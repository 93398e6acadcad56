/*
 * Collects data from the session's lighter over BLE, uploads the result to the cloud, reconnects
 * to the lighter and then moves on to the "collection done" screen. LighterDataCollectController
 * performs the BLE exchange and reports its progress as data-collect states in the Session; the
 * observer turns those states into progress UI. When the BLE part completes, the file is uploaded
 * through CloudManager if the network is available, and only cloud results for that same file are
 * acted on. A successful upload resets the controller and reconnects, and the next
 * onDeviceConnected call finalizes and navigates. Network or server failures record an error state
 * and open the shared error screen.
 */
package com.lanvalio.bic.lighter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;
import com.lanvalio.bic.lighter.bluetooth.Factory;
import com.lanvalio.bic.lighter.bluetooth.LighterDataCollectController;
import com.lanvalio.bic.lighter.cloud.CloudEventListener;
import com.lanvalio.bic.lighter.cloud.CloudManager;
import com.lanvalio.bic.lighter.model.BicDataCollectObserver;
import com.lanvalio.bic.lighter.model.BicDeviceDataCollectState;
import com.lanvalio.bic.lighter.model.Session;
import com.lanvalio.bic.lighter.model.UIErrorModel;
import com.lanvalio.bic.lighter.view.HProgressIndeterminateController;
import com.lanvalio.ble.bic.BicBleSettings;
import com.lanvalio.ble.core.BleDevice;

import java.io.File;

import javax.annotation.Nonnull;

public final class UILighterDataCollect extends UIBicDeviceBle {
    private static final String DTAG = "UILighterDataCollect";

    private Session mSession = null;
    private LighterDataCollectController mDataCollectController = null;
    private NetworkController mNetworkController = null;
    private CloudManager mCloudManager = null;

    private APPSettings mSettings = null;

    /**
     * Runs while no measurable progress is available: in the unknown state and during the upload.
     */
    private final HProgressIndeterminateController mProgressIndeterminate = new HProgressIndeterminateController();

    /**
     * Cached across view recreation; onCreateView returns the existing view instead of inflating a
     * new one.
     */
    private View mView = null;

    private TextView mProgressHelp = null;
    private ImageView mProgressBar = null;
    private UIErrorModel mErrorModel = null;

    /**
     * Registered in onCreate with this fragment as lifecycle owner, so it is only active while
     * this screen is started.
     */
    private final OnBackPressedCallback mBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            /* Back is swallowed while collecting data, only logged */
            Log.i(DTAG, "User pressed back...");
        }
    };

    /**
     * CloudManager listeners receive results for other uploads too, so each callback first checks
     * that the tag is the file produced by the current collection; every failure kind leads to the
     * same network error path.
     */
    private final CloudEventListener mCloudEventListener = new CloudEventListener() {
        @Override
        public void onAwsUploadSuccess(final File file) {
            if (isCurrentCollected(file)) {
                onDataCollectedUploaded();
            }
        }

        @Override
        public void onInvalidCredentials(final Object tag) {
            if (tag instanceof File) {
                final File file = (File) tag;
                if (isCurrentCollected(file)) {
                    onDataUploadFailed();
                }
            }
        }

        @Override
        public void onServerAuthFailure(final Object tag) {
            if (tag instanceof File) {
                final File file = (File) tag;
                if (isCurrentCollected(file)) {
                    onDataUploadFailed();
                }
            }
        }

        @Override
        public void onServerTimeout(final Object tag) {
            if (tag instanceof File) {
                final File file = (File) tag;
                if (isCurrentCollected(file)) {
                    onDataUploadFailed();
                }
            }
        }

        @Override
        public void onServerError(final Object tag) {
            if (tag instanceof File) {
                final File file = (File) tag;
                if (isCurrentCollected(file)) {
                    onDataUploadFailed();
                }
            }
        }
    };

    /**
     * The upload states and default do nothing here because upload outcomes are handled by
     * mCloudEventListener.
     */
    private final BicDataCollectObserver mDataCollectObserver = new BicDataCollectObserver() {
        @Override
        public void onChanged(final BicDeviceDataCollectState state) {
            switch (state) {
                default:
                case DATA_COLLECT_STATE_UPLOAD_STARTED:
                case DATA_COLLECT_STATE_UPLOAD_ERROR:
                case DATA_COLLECT_STATE_UPLOAD_COMPLETE:
                    /* Do Nothing */
                    break;
                case DATA_COLLECT_STATE_UNKNOWN:
                    onDeviceDataCollectUnknown();
                    break;
                case DATA_COLLECT_STATE_BLE_CONNECTING:
                    onDeviceDataCollectConnecting();
                    break;
                case DATA_COLLECT_STATE_BLE_PROGRESS_CHANGED:
                    onDeviceDataCollectProgressChanged();
                    break;
                case DATA_COLLECT_STATE_BLE_COMPLETE:
                    onDeviceDataCollectComplete();
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(DTAG, "onCreate()");

        final Context context = requireContext();
        final ViewModelProvider provider = new ViewModelProvider(requireActivity());

        mErrorModel = provider.get(UIErrorModel.class);
        mSession = provider.get(Session.class);

        mNetworkController = NetworkController.getInstance(context);
        mCloudManager = CloudManager.getInstance(context);
        mSettings = APPSettingsManager.getInstance(context).getSettings();

        setAutoReconnect(true);

        final BicDeviceDataCollectState state = mSession.getDataCollectState();

        /* Only instantiate controller if we don't complete the data exchange. */
        if (mDataCollectController == null &&
                state != BicDeviceDataCollectState.DATA_COLLECT_STATE_BLE_COMPLETE) {
            // Settings supply the app version, install ID and FCM token passed to the controller.
            mDataCollectController = new LighterDataCollectController(
                    getController(),
                    mSession,
                    mSettings.getVersion(),
                    mSettings.installID(),
                    mSettings.getFcmToken());
        }

        // When the state is already BLE_COMPLETE no controller is created, so the forwarding and
        // lifecycle hook are skipped.
        if (mDataCollectController != null) {
            // BLE controller callbacks go to the collection controller until
            // onDeviceDataCollectComplete sets the forwarding to null.
            setForwardingControllerCB(mDataCollectController.getControllerCB());
            getLifecycle().addObserver(mDataCollectController);
        }

        requireActivity().getOnBackPressedDispatcher()
                .addCallback(this, mBackPressedCallback);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        if (mView != null) {
            return mView;
        }

        mView = inflater.inflate(R.layout.lighter_data_collect, container, false);

        /* Set top margin to avoid overlapping with the status bar */
        final View title = mView.findViewById(R.id.lighter_data_collect_title);
        offsetStatusBar(title);

        return mView;
    }

    @Override
    public void onViewCreated(final @Nonnull View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i(DTAG, "onViewCreated()");

        mProgressHelp = view.findViewById(R.id.lighter_data_collect_help);
        mProgressBar = view.findViewById(R.id.lighter_data_collect_progress);

        mProgressIndeterminate.onViewCreated(view, savedInstanceState);

        final boolean isMegaLighter = mSession.isMegaLighter();
        final ImageView image = view.findViewById(R.id.lighterImage);
        // The lighter image follows the session's mega-lighter flag.
        image.setImageResource(isMegaLighter ? R.drawable.megalighter_logo : R.drawable.lighter_logo);

        // Observing with this fragment as owner delivers state changes only while the fragment is
        // active, and those changes drive the private handlers below.
        mSession.observe(this, mDataCollectObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without location permission nothing else runs on this resume, including the listener
        // registration and the start of the collection.
        if (hasLocationNotGranted()) {
            Log.i(DTAG, "Location not yet granted...");
            return;
        }

        keepScreenStateOn();

        CloudManager.register(mCloudEventListener);

        // Resuming after the error screen retries the upload: onDeviceDataCollectComplete checks
        // the network again and either uploads or shows the error again.
        if (mSession.hasDataCollectNetworkError()) {
            Log.i(DTAG, "Resumed while in network error state...");
            onDeviceDataCollectComplete();
            return;
        }

        /* The following checks ensure that data is collected once. */
        if (mSession.hasDataCollectUploadPending()) {
            Log.i(DTAG, "Data collect upload is pending...");
            return;
        }

        if (mSession.hasDataCollectUploadComplete()) {
            Log.i(DTAG, "Data collected upload completed...");
            return;
        }

        if (hasBtDisabled()) {
            Log.i(DTAG, "BT adapter is off...");
            return;
        }

        /* Start only if data collect has not started previously.
         * Resume might be called multiple times while data collect is
         * still ongoing, hence make sure data collect is not repeatedly accepted. */
        if (mDataCollectController.hasDataCollectOngoing()) {
            Log.i(DTAG, "Data collect is ongoing...");
            return;
        }
        // The last collection time stored in settings is passed to the controller's start.
        final long lastStartTime = mSettings.getLastDataCollectedTime();
        mDataCollectController.start(lastStartTime);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()...");
        releaseScreenStateOn();

        CloudManager.unregister(mCloudEventListener);

        super.onDestroy();
    }

    @Override
    int getDeviceNameRes() {
        return R.string.LIGHTER_DEVICE_NAME;
    }

    @Override
    int getDiscoveringId() {
        return R.id.lighter_data_collection_discovering;
    }

    @Override
    int getDiscoveringTitleRes() {
        return R.string.BIC_DATA_COLLECTION_TITLE;
    }

    @Override
    int getPermissionControllerId() {
        return R.id.lighter_data_collection_location_permission;
    }

    @Override
    BicBleSettings getSettings() {
        return Factory.getSettings();
    }

    /**
     * Reached after onDataCollectedUploaded reopens the connection, so a connection here means the
     * collection flow is finished.
     */
    @Override
    void onDeviceConnected(BleDevice device) {
        Log.i(DTAG, "Successfully Connected " + device);
        onDataCollectionFinalize();
    }

    void onDeviceResetSessionsDataFailed(BleDevice device) {
        Log.i(DTAG, "Failed to reset session data for " + device);
        onDataCollectionFinalize();
    }

    void onDeviceResetSessionsDataSent(BleDevice device) {
        Log.i(DTAG, "Successfully reset session data for " + device);
        onDataCollectionFinalize();
    }

    private void onDeviceDataCollectUnknown() {
        Log.i(DTAG, "Data collect state unknown...");
        mProgressHelp.setText(R.string.BIC_DATA_COLLECTION_IN_PROGRESS);
        mProgressIndeterminate.start();
        bindProgressBar(0.0f);
    }

    private void onDeviceDataCollectConnecting() {
        Log.i(DTAG, "Data collect state connecting...");
    }

    private void onDeviceDataCollectProgressChanged() {
        // Progress is expected in the range 0 to 1, which bindProgressBar scales to a drawable
        // level.
        final float progress = mDataCollectController.getProgress();
        bindProgressBar(progress);
        mProgressHelp.setText(R.string.BIC_DATA_COLLECTION_IN_PROGRESS);
        mProgressIndeterminate.stop();
    }

    private void onDeviceDataCollectComplete() {
        Log.i(DTAG, "Shaver/Base data collect completed...");

        // Stops forwarding BLE callbacks to the collection controller now that the exchange is
        // over.
        setForwardingControllerCB(null);

        if (mNetworkController.networkAvailable()) {
            mProgressIndeterminate.start();
            bindProgressBar(0.0f);

            // UPLOAD_STARTED is recorded before the upload call; the observer ignores it, so it
            // only marks the session state.
            mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_STARTED);

            final File file = mDataCollectController.getFile();
            // The upload result arrives asynchronously through mCloudEventListener, matched
            // against this same file.
            mCloudManager.uploadAwsFile(file);
        } else {
            showNetworkError();
        }
    }

    private void onDataCollectedUploaded() {
        Log.i(DTAG, "Data collected successfully uploaded to cloud...");

        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_COMPLETE);
        resetController();

        setAutoReconnect(true);
        // Reconnects to the session lighter; it must still be set here, because its address is
        // read without a null check.
        setMacAddress(mSession.getLighter().getAddress());
        openConnections();
    }

    private void onDataUploadFailed() {
        Log.e(DTAG, "Collected data upload failed...");
        showNetworkError();
    }

    private void onDataCollectionFinalize() {
        mProgressHelp.setText(R.string.BIC_DATA_COLLECTION_COMPLETED);
        mProgressIndeterminate.stop();
        bindProgressBar(1.0f);

        final NavController controller = Navigation.findNavController(mView);
        final NavOptions options = UIMainNavigator.getNavOptionsBuilder()
                .setPopUpTo(R.id.UILighterDataCollectionDone, true).build();
        controller.navigate(R.id.UILighterDataCollectionDone, null, options);
    }

    private void showNetworkError() {
        // The error screen reads its title and message from the activity-scoped UIErrorModel, so
        // the model is filled before navigating.
        mSession.setDataCollectState(BicDeviceDataCollectState.DATA_COLLECT_STATE_UPLOAD_ERROR);
        mErrorModel.reset()
                .withTitle(R.string.BIC_ERROR_TITLE)
                .withMessage(R.string.BIC_ERROR_NETWORK_MESSAGE);

        final NavController controller = Navigation.findNavController(mView);
        controller.navigate(R.id.UIError);
    }

    private void bindProgressBar(final float progress) {
        // Drawable levels run from 0 to 10000; for example, a progress of 0.42 gives level 4200
        // and 1.0 gives 10000.
        final int level = Math.round(10_000 * progress);

        final LayerDrawable layers = (LayerDrawable) mProgressBar.getDrawable();
        final Drawable progressBar = layers.findDrawableByLayerId(R.id.progress_custom_horizontal_level);
        // setLevel returns true only when the new level changes the drawable, so a redraw is
        // requested only then.
        if (progressBar.setLevel(level)) {
            progressBar.invalidateSelf();
        }
    }

    private boolean isCurrentCollected(final File file) {
        // A null current file never matches, so cloud results that arrive while no file exists are
        // ignored.
        final File current = mDataCollectController.getFile();
        return current != null && current.equals(file);
    }
}
