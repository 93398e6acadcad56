/*
 * Checks that BicDeviceUpdateModel gives the build as lowercase hex without leading zeros, whether
 * it was set by setStateUpdated or by setFirmwareInfo, and that it keeps the version as given.
 */
package com.lanvalio.bic.lighter;

import static org.junit.Assert.assertEquals;

import com.lanvalio.bic.lighter.model.BicDeviceUpdateModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The build number reaches the lighter (and Session.hasDataCollectionSupport) as lowercase hex.
 */
@RunWith(RobolectricTestRunner.class)
public class BicDeviceUpdateModelTest {

    @Test
    public void buildIsFormattedAsHex() {
        final BicDeviceUpdateModel model = new BicDeviceUpdateModel();
        model.setInfo("00:11:22:33:44:55", "https://firmware.example/update/lighter/update.pup", false);
        model.setStateUpdated("lighter-2.1.0", 255);
        // 255 is 0xff, so the result is "ff".
        assertEquals("ff", model.getBuild());
        assertEquals("lighter-2.1.0", model.getVersion());
        model.setFirmwareInfo("lighter-2.1.0", 105900110L);
        // A later setFirmwareInfo replaces the build: 105900110 = 0x64fe84e, seven digits with no
        // padding.
        assertEquals("64fe84e", model.getBuild());
        model.setFirmwareInfo("x", -1L);
        // -1L gives sixteen f's, its unsigned 64-bit form, not a minus sign.
        assertEquals("ffffffffffffffff", model.getBuild());
    }
}
