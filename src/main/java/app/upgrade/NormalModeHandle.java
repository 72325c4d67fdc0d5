/*
 * Passes outgoing upgrade bytes to the device channel, but only when that channel also implements
 * OtaProtocol. It also records the current upgrade stage so that the response reader installed by
 * ResponseDispatcher can deliver replies to it.
 */
package app.upgrade;

import connection.DeviceContext;
import kotlin.jvm.internal.Intrinsics;
import protocol.OtaProtocol;

public final class NormalModeHandle extends ResponseDispatcher {


    public NormalModeHandle(DeviceContext channel) {
        super(channel);
    }

    /**
     * The stage is only recorded; the reader that ResponseDispatcher installs hands each response
     * to it.
     */
    @Override
    public void bindStage(UpgradeState otaState) {
        Intrinsics.checkNotNullParameter(otaState, "otaState");
        setStage(otaState);
    }

    @Override
    public void send(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        DeviceContext channel = this.getChannel();
        OtaProtocol protocol;
        // Any other channel type leaves protocol null, so the bytes are dropped without an error.
        if (channel instanceof OtaProtocol) {
            protocol = (OtaProtocol) channel;
        } else {
            protocol = null;
        }
        if (protocol != null) {
            protocol.handleData(data);
        }
    }

}
