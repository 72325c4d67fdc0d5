package app.upgrade;

import connection.DataReader;
import connection.DeviceContext;
import connection.HandlerHolder;

/**
 * Routes incoming device bytes to whichever stage is set. Subclasses decide how a stage is bound
 * and how bytes are sent to the device.
 */
public abstract class ResponseDispatcher {
    public DeviceContext channel;
    public ResponseListener listener;
    public UpgradeState stage;

    public final DeviceContext getChannel() {
        return this.channel;
    }

    public final ResponseListener getListener() {
        return this.listener;
    }

    public final UpgradeState getStage() {
        return this.stage;
    }

    public abstract void bindStage(UpgradeState upgradeState);

    public abstract void send(byte[] data);

    public final void setListener(ResponseListener responseListener) {
        this.listener = responseListener;
    }

    public final void setStage(UpgradeState upgradeState) {
        this.stage = upgradeState;
    }

    public ResponseDispatcher(DeviceContext deviceContext) {
        HandlerHolder holder;
        this.channel = deviceContext;
        // Only a context that is also a HandlerHolder gets a reader installed. For any other
        // context, nothing arrives through this path.
        if (deviceContext instanceof HandlerHolder) {
            holder = (HandlerHolder) deviceContext;
        } else {
            holder = null;
        }
        if (holder != null) {
            // responses go to the current stage, or to the listener while no stage is set
            holder.setReader(new DataReader() {
                @Override
                public void read(byte[] response) {
                    // The stage is read again on each response, so setStage takes effect for the
                    // next message with no re-registration.
                    if (ResponseDispatcher.this.getStage() == null) {
                        ResponseListener responseListener = ResponseDispatcher.this.getListener();
                        if (responseListener != null) {
                            responseListener.onResponse(response);
                        }
                    } else {
                        UpgradeState currentStage = ResponseDispatcher.this.getStage();
                        currentStage.receiveOriginalData(response);
                    }
                }
            });
        }
    }
}
