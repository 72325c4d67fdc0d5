package ble

/**
 * State of the Bluetooth link: status -1 while disconnected, 2 while connected, and the MTU.
 */
object BleManager {
    @Volatile
    var status: Int = -1
    var mtu: Int = 23

    /**
     * True when a piece of mtu - 3 bytes would pass 550 bytes, so pieces are cut at 550.
     */
    fun isLargeMtu(): Boolean = mtu - 3 > 550
}
