/*
 * Single callback through which upgrade stages push a status code and payload to the UI.
 */
package app.upgrade;

public interface UpdateUiListener {
    void updateUi(int code, Object obj);

    abstract class UpdateUiDefaults {
        public static void updateUi(UpdateUiListener uiListener, int code, Object obj, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateUI");
            }
            // Bit 2 set means the payload was omitted, so null is passed.
            if ((mask & 2) != 0) {
                obj = null;
            }
            uiListener.updateUi(code, obj);
        }
    }

}
