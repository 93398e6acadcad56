package com.lanvalio.bic.lighter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Customize "fragment" navigator.
 */
@Navigator.Name("fragment")
public final class UIMainNavigator extends FragmentNavigator {

    /// Setup Log
    private static final String DTAG = "UIMainNavigator";

    /**
     * Default slide transitions, shared by the prebuilt options and getNavOptionsBuilder.
     */
    private static final int DEFAULT_ENTER_ANIM = R.anim.slide_in_right;
    private static final int DEFAULT_EXIT_ANIM = R.anim.slide_out_left;
    private static final int DEFAULT_POP_ENTER_ANIM = R.anim.slide_in_left;
    private static final int DEFAULT_POP_EXIT_ANIM = R.anim.slide_out_right;

    /// Pre Build transition Navigation Options
    private static final NavOptions mNaveOptions = new NavOptions.Builder()
            .setEnterAnim(DEFAULT_ENTER_ANIM)
            .setExitAnim(DEFAULT_EXIT_ANIM)
            .setPopEnterAnim(DEFAULT_POP_ENTER_ANIM)
            .setPopExitAnim(DEFAULT_POP_EXIT_ANIM)
            .build();

    /// Fragment to skip
    private static final List<String> mSkipOptions = ImmutableList
            .<String>builder()
            .build();

    /**
     * Constructor.
     *
     * @param context          context.
     * @param fragmentManager  Fragment Manager.
     * @param containerId      Container Id.
     */
    UIMainNavigator(Context context, FragmentManager fragmentManager, int containerId) {
        super(context, fragmentManager, containerId);
    }

    /**
     * Navigate (@see {@link FragmentNavigator#navigate(Destination, Bundle, NavOptions,
     * androidx.navigation.Navigator.Extras)}).
     *
     * @param destination Destination.
     * @param args        Destination arguments.
     * @param navOptions  NavOptions (can be null).
     * @param navExtras   NavExtras.
     * @return The NavDestination that should be added to the back stack or {@code null} if none.
     */
    @Override
    public NavDestination navigate(Destination destination,
            Bundle args,
            NavOptions navOptions,
            Navigator.Extras navExtras) {
        // Destinations in the skip list navigate with no options at all, discarding the caller's.
        // Calls without options get the default slide animations. Options given by the caller are
        // used unchanged. The skip list is empty, so only the last two cases currently occur.
        final String className = destination.getClassName();

        /// Skip default options if any
        if (mSkipOptions.contains(className)) {
            //noinspection UnusedAssignment
            navOptions = null;
        }

        /// Apply default if none
        else if (navOptions == null) {
            navOptions = mNaveOptions;
        }

        return super.navigate(destination, args, navOptions, navExtras);
    }

    /**
     * Get custom Navigation Options.
     *
     * @return Navigation Options Builder.
     */
    static NavOptions.Builder getNavOptionsBuilder() {
        // Returns a new builder each time, so callers can add popUpTo or other animations without
        // changing the shared defaults.
        return new NavOptions.Builder()
                .setEnterAnim(DEFAULT_ENTER_ANIM)
                .setExitAnim(DEFAULT_EXIT_ANIM)
                .setPopEnterAnim(DEFAULT_POP_ENTER_ANIM)
                .setPopExitAnim(DEFAULT_POP_EXIT_ANIM);
    }
}
