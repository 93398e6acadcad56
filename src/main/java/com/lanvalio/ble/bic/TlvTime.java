package com.lanvalio.ble.bic;

/**
 * TLV time management for: {@link TlvCore#CMD_TIME_SET}
 */
/*package*/ final class TlvTime extends TlvCore {

    /*package*/ TlvTime(byte[] data) {
        // Adds no parsing; command name, status and raw bytes come from TlvCore.
        super(data);
    }
}
