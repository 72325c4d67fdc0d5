package app.upgrade;

/**
 * Placeholder state that sends nothing and reports no progress.
 */
public final class PassiveStage extends UpgradeState {
    @Override
    public void onDataReceived(byte[] response) {
        // responses are ignored in this stage
    }

    @Override
    public void reportProgress() {
    }
}
