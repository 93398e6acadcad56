package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.lighter.cloud.CloudEventListener;
import com.lanvalio.bic.lighter.cloud.CloudManager;
import com.lanvalio.bic.lighter.model.LoadingModel;

import javax.annotation.Nonnull;

/**
 * The settings Screen.
 * Settings screen showing the app version and id, with an action that uploads the app log
 * behind the loading screen.
 */
public class UISettings extends UIBase {

    private static final String DTAG = "UISettingsMain";

    /// Application Settings
    private APPSettings mSettings = null;

    /// Cloud
    private CloudManager mCloudManager = null;

    /// UI
    private View mView = null;

    /// Loading Model
    private LoadingModel mLoadingModel = null;

    public UISettings() {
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
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        /// Create Dependencies
        final Context context = requireContext();
        // Both are needed by the formatters in onViewCreated and by the log upload, so they are
        // set up first.
        mSettings = APPSettingsManager.getInstance(context).getSettings();
        mCloudManager = CloudManager.getInstance(context);
    }

    /**
     * Create main UI.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The
     *                           fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as
     *                           given here.
     * @return the view.
     */
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(DTAG, "onCreateView()");

        /// Create UI
        mView = inflater.inflate(R.layout.settings, container, false);

        /// Fix top position because of the status bar
        final int statusBarHeight = UIUtils.getStatusBarHeight(container.getContext());
        // Pushes the toolbar down by the status bar height.
        UIUtils.offsetMarginTop(mView.findViewById(R.id.toolbar), statusBarHeight);

        // Done
        return mView;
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
        Log.i(DTAG, "onViewCreated()");

        final Context context = view.getContext();

        /// Instantiate the Models
        mLoadingModel = new ViewModelProvider(requireActivity()).get(LoadingModel.class);

        /// Initialize UI
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.empty);
        toolbar.setNavigationContentDescription(R.string.dismiss);
        toolbar.setNavigationIcon(R.drawable.ic_close_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing settings just pops this screen.
                Navigation.findNavController(view).popBackStack();
            }
        });

        // Display App version
        ((TextView) view.findViewById(R.id.settings_main_app_version)).setText(formatAppVersion(context));
        // Display App ID
        ((TextView) view.findViewById(R.id.settings_main_app_id)).setText(formatAppID(context));
        // Send app log
        view.findViewById(R.id.settings_main_send_log).setOnClickListener(mOnClickListener);
    }

    /**
     * Resume the process.
     */
    @Override
    public void onResume() {
        // Stays registered until destroy, so upload progress and results still arrive while
        // UILoading covers this screen.
        super.onResume();
        Log.i(DTAG, "onResume()");

        /// Ask New notification
        CloudManager.register(mCloudEventListener);
    }


    /**
     * Dispose the process.
     */
    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");

        /// Disable All notification
        CloudManager.unregister(mCloudEventListener);

        super.onDestroy();
    }

    /// UI Events

    /**
     * On Click Listener
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.settings_main_send_log) {
                onSendAppLog();
            }
        }
    };

    /**
     * Send application Log
     */
    private void onSendAppLog() {
        // The model is reset and titled before navigating, because UILoading reads the title when
        // its view is created. The upload starts after navigation, and its callbacks drive the
        // progress bar and final state.
        mLoadingModel
                .reset()
                .withTitle(R.string.SEND_APP_LOG_TITLE)
                .setState(LoadingModel.State.STARTED);

        /// Process
        Navigation.findNavController(mView).navigate(R.id.UILoading);
        mCloudManager.uploadAppLog();
    }

    /**
     * Format App Version.
     *
     * @param context Context.
     * @return App Version.
     */
    private CharSequence formatAppVersion(Context context) {
        // Values are HTML-encoded before insertion into the HTML format string, so characters such
        // as < or & show literally instead of being parsed as markup.
        final String version = mSettings.getVersion();
        final String build = String.valueOf(mSettings.getVersionCode());
        return Html.fromHtml(context.getString(R.string.APP_VERSION_FMT,
                                               TextUtils.htmlEncode(version),
                                               TextUtils.htmlEncode(build)));
    }

    /**
     * Format App ID.
     *
     * @param context Context.
     * @return App ID.
     */
    private CharSequence formatAppID(Context context) {
        // Encoded for the same reason as the version text.
        final String installId = mSettings.installID();
        return Html.fromHtml(context.getString(R.string.APP_ID_FMT, TextUtils.htmlEncode(installId)));
    }

    /// Events
    private final CloudEventListener mCloudEventListener = new CloudEventListener() {
        @Override
        public void onAppLogUploadSuccess() {
            mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
        }

        @Override
        public void onAppLogUploadFailed() {
            // FAILED makes UILoading run the model's error runnable, if any. It does not navigate
            // away.
            mLoadingModel.setState(LoadingModel.State.FAILED);
        }

        @Override
        public void onAppLogUploadProgress(float progress) {
            // Forwarded as-is. UILoading hides the bar at 0 and scales 0 to 1 onto drawable levels
            // 0 to 10000.
            mLoadingModel.setProgress(progress);
        }
    };
}
