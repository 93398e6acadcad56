/*
 * Shows a read-only info screen for the connected lighter: device name with its address, a logo,
 * the battery state and the firmware version, all read from the activity-scoped Session view
 * model. The view binding is created in onCreateView, filled in onViewCreated and dropped in
 * onDestroyView, so the ui accessor is valid only between those calls. The toolbar's back arrow
 * pops the back stack, and the start button navigates to the data collection screen.
 */
package com.lanvalio.bic.lighter

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation

import com.lanvalio.appkit.Log
import com.lanvalio.appkit.UIBase
import com.lanvalio.bic.lighter.Util.UIUtil
import com.lanvalio.bic.lighter.databinding.LighterInfoBinding
import com.lanvalio.bic.lighter.model.Session

class UILighterInfo : UIBase() {
    private val DTAG = "UILighterInfo"

    private var _ui:LighterInfoBinding?= null

    /**
     * Non-null accessor for _ui; it throws if read before onCreateView has run or after
     * onDestroyView has cleared the binding.
     */
    private val ui: LighterInfoBinding
        get() {
            return _ui!!
        }

    private var mView: View?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        Log.i(DTAG, "onCreateView()");

        _ui = LighterInfoBinding.inflate(inflater, container, false)
        mView = ui.getRoot();


        // The toolbar is passed to offsetStatusBar from the base class so that it is laid out with
        // the status bar's space in mind.
        val toolbar = mView!!.findViewById<View>(R.id.toolbar)
        offsetStatusBar(toolbar)

        return mView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.i(DTAG, "onViewCreated()")
        val ctx = view.context

        // The provider is scoped to the activity, so this Session is the same instance that other
        // fragments of that activity get.
        val session = ViewModelProvider(requireActivity()).get(Session::class.java)

        val megaLighter = session.isMegaLighter

        ui.toolbar.inflateMenu(R.menu.empty)
        ui.toolbar.setNavigationContentDescription(R.string.dismiss)
        ui.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_toolbar)
        ui.toolbar.setNavigationOnClickListener { view ->
            Navigation.findNavController(view).popBackStack()
        }

        @StringRes val deviceNameResId: Int
        @DrawableRes val imageResId: Int
        // A single flag picks both the name string and the logo, so the two always match the same
        // device kind.
        if (megaLighter) {
            deviceNameResId = R.string.MEGA_LIGHTER_DEVICE_NAME
            imageResId = R.drawable.megalighter_logo
        }
        else {
            deviceNameResId = R.string.LIGHTER_DEVICE_NAME
            imageResId = R.drawable.lighter_logo
        }


        // Shows the device name, a space, and then the pretty address; when the address is null,
        // x.x.x is shown in its place.
        ui.nameText.text = String.format("%s %s",
            ctx.getString(deviceNameResId),
            session.lighterAddressPretty?: "x.x.x")

        ui.image.setImageResource(imageResId)
        UIUtil.setDeviceBattery(ui.battery, session.batteryPercent,
            session.hasBatteryCharging())

        // Both version parts are HTML-escaped before they go into the format string, because the
        // result is parsed by Html.fromHtml; a null build is shown as unknown-build.
        ui.versionText.text = Html.fromHtml(ctx.getString(R.string.LIGHTER_FIRMWARE_VERSION_FMT,
            TextUtils.htmlEncode(session.lighterVersionPretty),
            TextUtils.htmlEncode (session.lighterVersionBuild?: "unknown-build")))
        ui.btnStart.setOnClickListener{ view ->
            Navigation.findNavController(view).navigate(R.id.UILighterDataCollect)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding and root are cleared here; this stops
        // the destroyed view hierarchy from being held.
        _ui = null
        mView = null
    }
}
