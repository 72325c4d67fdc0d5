package connection

import android.os.Handler

/**
 * A link that hands the device's responses to a reader. The shared handler gets message 1 after
 * each piece is written and message 3 to send a whole frame list again.
 */
interface HandlerHolder {
    fun setReader(reader: DataReader)

    companion object {
        @Volatile
        var handler: Handler? = null
    }
}
