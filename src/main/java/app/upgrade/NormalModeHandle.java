package app.upgrade;

import device.DeviceContext;
import protocol.OtaProtocol;

public final class NormalModeHandle extends ResponseDispatcher {


    public NormalModeHandle(DeviceContext channel) {
        super(channel);
    }

    /**
     * The stage is only recorded. Responses are routed by handleResponse and not through the
     * stage.
     */
    @Override
    public void bindStage(UpgradeState otaState) {
        f2.l_2.e(otaState, "otaState");
        setStage(otaState);
    }

    @Override
    public void handleResponse(byte[] data) {
        f2.l_2.e(data, "data");
        DeviceContext channel = this.getChannel();
        OtaProtocol protocol;
        // Only a channel that is an OtaProtocol gets the data. For any other channel the bytes are
        // dropped with no error.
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
