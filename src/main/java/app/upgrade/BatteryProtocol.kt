/*
 * Builds the request frames of a battery firmware-upgrade exchange and parses the device's replies
 * to them. Each build method advances the instance sequence byte through nextSequence, stores the
 * frame in the companion's sentCache under that byte and returns it. Each parse method checks a
 * reply's header and length, passes the echoed sequence byte through checkAckSequence to
 * consumeAck, which removes the pending entry, and then copies reply fields into the public
 * properties. Parse results are 300 for accepted, 200 for an unknown sequence and -300 for a
 * malformed or rejected reply. parseSwitchResponse can also return a device status value.
 * Addresses from parseUpgradeAck and parseDataResponse feed splitUpdateFrames, which wraps data in
 * the 0x70 0x07 0x6E … 0x33 envelope and splits it to fit the BLE packet size.
 */
package app.upgrade

import android.util.Log
import ble.BleManager
import java.util.concurrent.ConcurrentHashMap
import app.ble.ByteFormatter
import app.ble.ByteUtils
import app.ble.ChecksumUtils
import app.ble.Logger

class BatteryProtocol {

    companion object {
        val TAG: String = BatteryProtocol::class.java.simpleName
        /**
         * Chunks produced by splitUpdateFrames, keyed by sequence byte. The maps live in the
         * companion object, so every instance shares them.
         */
        val chunkCache: MutableMap<Byte, List<ByteArray>> = ConcurrentHashMap()
        /**
         * Frames awaiting a reply, keyed by the sequence byte they carry. An entry is removed only
         * by consumeAck or cleared by clearAll.
         */
        val sentCache: MutableMap<Byte, ByteArray> = ConcurrentHashMap()
        /**
         * In this class the map is only ever cleared, when nextSequence wraps to zero.
         */
        val frameAges: MutableMap<Byte, Long> = ConcurrentHashMap()

        /**
         * Returns true and drops both cache entries when the sequence is pending. A second reply
         * with the same byte returns false, because the first one already removed the entry.
         */
        fun consumeAck(argSequence: Byte): Boolean {
            Logger.i(
                TAG,
                "当前的已发送的数据 $sentCache${ByteUtils.toHex(argSequence)}${argSequence.toInt()}".trimMargin()
            )
            var equal = true
            if (sentCache.containsKey(argSequence)) {
                sentCache.remove(argSequence)
                chunkCache.remove(argSequence)
            } else {
                equal = false
                Logger.i(TAG, "接收不正确SN的数据 ${ByteUtils.toHex(argSequence)} -- $sentCache")
            }
            return equal
        }
    }

    // ===== 回包解析用的状态/字段 =====
    private var cursor: Int = 0
    var state: Byte? = null
    var confirmResult: Byte? = null
    var rebootResult: Byte? = null
    var upgradeType: Byte? = null
    var syncState: Byte? = null
    var result: Byte? = null
    var dataFlag: Byte? = null
    var isLeft: Boolean? = null
    var isDual: Boolean? = null
    var nextAddress: ByteArray? = null
    var firmwareVersion: String? = null
    var hardwareVersion: String? = null
    var version: Byte? = null
    var resultCode: Int? = null
    var syncFlag: Boolean? = null

    /**
     * nextLength and delay are filled by parseDataResponse from an accepted reply and set back to
     * null by a rejected one.
     */
    var nextLength: ByteArray? = null
    var delay: ByteArray? = null
    /**
     * Holds the last assigned sequence byte. Build methods read it right after nextSequence to key
     * sentCache with the byte that went into the frame.
     */
    var sequence: Byte = 0
    /**
     * Filled in place by parseFirmwareInfoResponse. buildQueryUpgradeFrame derives its length
     * field from infoLength.
     */
    var infoAddress: ByteArray = byteArrayOf(0, 0, 0, 0)
    var infoLength: ByteArray = byteArrayOf(0, 0)
    /**
     * Filled in place by parseUpgradeAck and replaced with zeros by parseQueryUpgradeResponse.
     * splitUpdateFrames uses it when nextAddress is null.
     */
    var blockAddress: ByteArray = byteArrayOf(0, 0, 0, 0)
    val blockLength: ByteArray = byteArrayOf(0, 0)
    /**
     * Set from TLV tag 0x00 as decimal strings of 16-bit values. batteryLevels comes from tag
     * 0x02.
     */
    var versions = arrayOf<String?>(null, null)
    var batteryLevels = arrayOf<Int?>(null, null)

    /**
     * Because the caches are companion-level, this also discards frames that other instances have
     * pending. frameAges is left untouched.
     */
    fun clearAll() {
        resetSequence()
        sentCache.clear()
        chunkCache.clear()
    }

    fun resetSequence() {
        sequence = 0
    }


    // ===== 构帧方法 =====

    fun buildSwitchFrame(): ByteArray {
        val nextSequence = nextSequence()
        val array = byteArrayOf(
            0xc0.toByte(), 0xe7.toByte(), 0x00, 0x01, nextSequence
        )
        val frame = ByteUtils.concat(array)
        sentCache[sequence] = frame
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return frame
    }

    /**
     * The length field is infoLength plus one. For example, infoLength decoding to 16 yields 17,
     * which covers the sequence byte plus identification when identification is infoLength bytes
     * long.
     */
    fun buildQueryUpgradeFrame(identification: ByteArray): ByteArray {
        val array = byteArrayOf(0xC0.toByte(), 0xE2.toByte())
        val length = ByteUtils.readUInt16(infoLength, 0, false)
        val lengthBytes = ByteUtils.writeUInt16(length + 1, false)
        val command = byteArrayOf(nextSequence())
        val frame = ByteUtils.concat(array, lengthBytes, command, identification)
        sentCache[sequence] = frame
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return frame
    }

    /**
     * Same 5-byte layout as the switch frame. Only the second byte differs: E0 here, E6 for
     * confirm, E8 for sync state, E1 for firmware info and E3 for entering upgrade.
     */
    fun buildDeviceInfoFrame(): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(), 0xE0.toByte(), 0x00, 0x01, nextSequence())
        sentCache[sequence] = byteArray
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return byteArray
    }

    fun buildConfirmFrame(): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(), 0xE6.toByte(), 0x00, 0x01, nextSequence())
        sentCache[sequence] = byteArray
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return byteArray
    }

    fun buildSyncStateFrame(): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(), 0xE8.toByte(), 0x00, 0x01, nextSequence())
        sentCache[sequence] = byteArray
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return byteArray
    }

    fun buildFirmwareInfoFrame(): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(), 0xE1.toByte(), 0x00, 0x01, nextSequence())
        sentCache[sequence] = byteArray
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return byteArray
    }

    fun buildEnterUpgradeFrame(): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(),  0xE3.toByte(), 0x00,  0x01,nextSequence())
        sentCache[sequence] = byteArray
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return byteArray
    }

    /**
     * The caller supplies the length bytes. Unlike splitUpdateFrames, this adds no envelope,
     * address or checksum.
     */
    fun buildDataFrame(lengthByteArray: ByteArray, updateData: ByteArray): ByteArray {
        val byteArray = byteArrayOf(0xC0.toByte(), 0xE4.toByte())
        val command = byteArrayOf(nextSequence())
        val frame = ByteUtils.concat(byteArray, lengthByteArray, command, updateData)
        sentCache[sequence] = frame
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return frame
    }

    /**
     * Unlike a wrap in nextSequence, this does not clear frameAges. The next built frame carries
     * sequence 1.
     */
    fun zeroSequence(): Byte {
        sequence = 0
        return sequence
    }

    // 序号回绕到 0 时清空 frameAges
    fun nextSequence(): Byte {
        // Byte arithmetic wraps: 127 becomes -128, and -1 (0xFF) becomes 0. After 255 frames, one
        // is therefore stored under key 0.
        sequence = ++sequence
        if (sequence == 0.toByte()) frameAges.clear()
        return sequence
    }

    /**
     * Both this method and concatData produce the same envelope: three prefix bytes, the data,
     * then 0x33.
     */
    fun concatPayload(data: ByteArray): ByteArray {
        return ByteUtils.concat(byteArrayOf(0x70, 0x07, 0x6E), data, byteArrayOf(0x33))
    }

    fun concatData(data: ByteArray): ByteArray {
        return ByteUtils.concat(byteArrayOf(0x70, 0x07, 0x6E), data, byteArrayOf(0x33))
    }

    // 组帧后按最大包长拆分
    fun splitUpdateFrames(update: ByteArray): List<ByteArray> {
        // The checksum covers only the update bytes. For 100 update bytes and a 4-byte address,
        // the length field is 100 + 4 + 1 + 4 = 109.
        val crc = ChecksumUtils.checksum(update, false)
        // An address from the last accepted data reply takes precedence. After
        // parseQueryUpgradeResponse nulls it, blockAddress is used.
        val address = if (nextAddress==null) blockAddress else nextAddress
        val prefix = byteArrayOf(0x70, 0x07, 0x6E)
        val length = ByteUtils.writeUInt16(update.size + 4 + 1 + address!!.size, false)
        val command = byteArrayOf(nextSequence())
        val frame = ByteUtils.concat(prefix, byteArrayOf(0xC0.toByte(), 0xE4.toByte()), length, command, address, update, crc, byteArrayOf(0x33))
        val parts = mutableListOf<ByteArray>()
        // The 3 bytes subtracted match the BLE ATT write header.
        val max = if (BleManager.isLargeMtu()) 550  else BleManager.mtu -3

        if (frame.size > max) {
            Log.e(TAG,"${frame.size} = ${ByteFormatter.INSTANCE.formatHex(update, false)}")
            var i = 0
            while (i < frame.size) {
                // For a 1200-byte frame and max 550, the loop yields chunks of 550, 550 and 100
                // bytes.
                val len = if (frame.size - i > max) max else frame.size - i
                val chunk = ByteUtils.copyRange(frame, i, len)
                parts.add(chunk)
                i += max
            }
        } else {
            parts.add(frame)
        }
        // The whole frame and its chunks share one key, so a single matching reply clears both.
        sentCache[sequence] = frame
        chunkCache[sequence] = parts
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return parts
    }

    fun buildRebootFrame(reset: ByteArray): ByteArray {
        // The length field is fixed at 00 02, which covers the sequence byte plus one byte of
        // reset.
        val frame = ByteUtils.concat(byteArrayOf(0xC0.toByte(), 0x03.toByte(), 0x00, 0x02, nextSequence()), reset)
        sentCache[sequence] = frame
        Log.e(TAG, "$this${ByteUtils.toHex(sequence)}")
        return frame
    }
    // ===== 解析 =====
    fun unwrapFrame(response: ByteArray): ByteArray {
        val prefix = byteArrayOf(0x70, 0x07, 0x6E)
        val suffix = byteArrayOf(0x33)
        // Needs at least 3 bytes, because copyOfRange(0, 3) throws on shorter input. A reply
        // without the prefix and suffix yields four zero bytes instead of a payload.
        val payload = if (response.copyOfRange(0,3).contentEquals(prefix) && response.copyOfRange(response.size - 1,response.size).contentEquals(suffix)) response.copyOfRange(3, response.size - 1) else byteArrayOf(0,0,0,0)
        return payload
    }

    fun unwrapPayload(response: ByteArray): ByteArray {
        val prefix = byteArrayOf(0x70, 0x07, 0x6E)
        val suffix = byteArrayOf(0x33)
        // Same behaviour as unwrapFrame.
        val payload = if (response.copyOfRange(0,3).contentEquals(prefix) && response.copyOfRange(response.size - 1,response.size).contentEquals(suffix)) response.copyOfRange(3, response.size - 1) else byteArrayOf(0,0,0,0)
        return payload
    }

    // 读取一个单字节长度前缀的字段，并推进 cursor
    fun readLengthPrefixed(bs: ByteArray): ByteArray {
        if (cursor < 0 || cursor >= bs.size) {
            cursor = bs.size
            return byteArrayOf()
        }
        // The length byte is signed, so values 0x80 and above become negative and take the invalid
        // branch below.
        val len = bs.copyOfRange(cursor, cursor + 1)[0].toInt()
        cursor++
        if (len < 0 || len > bs.size - cursor) {
            cursor = bs.size
            return byteArrayOf()
        }
        val value = bs.copyOfRange(cursor, cursor + len)
        cursor += len
        return value
    }

    /**
     * The first byte is the tag and the rest is the value. Callers pass at least 2 bytes, so
     * value[0] exists, and unknown tags are ignored.
     */
    fun parseTlv(tlv: ByteArray) {
        val tag = tlv.copyOfRange(0, 1)[0]
        val value = tlv.copyOfRange(1, tlv.size)
        when (tag) {
            0x00.toByte() -> when{
                // Tag 0 holds one version in 3 bytes or two versions in 5 bytes. Any other size
                // leaves versions unchanged.
                tlv.size == 3 -> versions[0] = ByteUtils.readUInt16(tlv.copyOfRange(1, 3), 0, false).toString()
                tlv.size == 5 -> {
                    versions[0] = ByteUtils.readUInt16(tlv.copyOfRange(1, 3), 0, false).toString()
                    versions[1] = ByteUtils.readUInt16(tlv.copyOfRange(3, 5), 0, false).toString()
                }
            }
            0x01.toByte() -> if (value.size >= 4) {
                firmwareVersion = ByteUtils.bytesToHex(value.copyOfRange(0, 2), false)
                hardwareVersion = ByteUtils.bytesToHex(value.copyOfRange(2, 4), false)
            }
            0x02.toByte() -> if (value.size >= 2) {
                // Levels are the signed byte values, so a byte of 0xC8 would read as -56.
                batteryLevels[0] = value[0].toInt()
                batteryLevels[1] = value[1].toInt()
                println("batteryLevels ${batteryLevels.contentToString()}")
            }
            0x03.toByte() -> {
                // Tags 0x03 to 0x05 become true only for the byte 0x01, and false for any other
                // value.
                syncFlag = (value[0] == 0x01.toByte())
                println("$syncFlag")
            }
            0x04.toByte() -> {
                isLeft = (value[0] == 0x01.toByte())
                println("isLeft $isLeft")

            }
            0x05.toByte() -> {
                isDual = (value[0] == 0x01.toByte())
                println("isDual $isDual")

            }
        }
    }

    fun parseSwitchResponse(response: ByteArray): Int {
        // copyOf(4) pads short replies with zeros, so short input fails the header match instead
        // of throwing.
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0xE7.toByte(), 0x00, 0x03)
        return when {
            prefix.contentEquals(expected) && response.size == 7 -> {
                // The sequence is at index 5 and the status at index 6. Status 0 maps to 300, and
                // any other status is returned as its signed value, for example 0x01 returns 1.
                if (!checkAckSequence(response, 5, 6)) return 200
                val value = response[6]
                when (value) {
                    0x00.toByte() -> 300
                    else -> value.toInt()
                }
            }
            else -> -300
        }
    }

    fun parseQueryUpgradeResponse(response: ByteArray): Int {
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0xE2.toByte(), 0x00, 0x03)
        return when {
            prefix.contentEquals(expected) && response.size == 7 -> {
                if (!checkAckSequence(response, 5, 6)) return 200
                // Resets both addresses, so the next splitUpdateFrames starts from the zeroed
                // blockAddress until parseUpgradeAck fills it.
                upgradeType = response[6]
                blockAddress = byteArrayOf(0,0,0,0)
                nextAddress = null
                300
            }
            else -> -300
        }
    }

    fun parseTlvResponse(response: ByteArray): Int {
        if (response.size < 4) return -300
        // Bytes 2 and 3 give the payload length. The payload starts at index 4 and must begin with
        // 0x00, followed by the sequence byte.
        val length = ByteUtils.readUInt16(response.copyOfRange(2, 4), 0, false)
        if (length < 2 || length > response.size - 4) return -300
        val payload = response.copyOfRange(4, length + 4)
        cursor = 0
        val requestType = payload.copyOfRange(0, 1)[0]
        if (requestType != 0x00.toByte()) return -300
        // The pre-increment sets cursor to 1 before end is evaluated, so the range is 1 to 2. The
        // ack is consumed before any TLV is read, so a later -300 still clears the pending frame.
        if (!checkAckSequence(payload, ++cursor, cursor + 1)) return 200
        cursor++
        while (cursor < length) {
            readLengthPrefixed(payload).apply {
                if (this.size > 1) {
                    parseTlv(this)
                } else {
                    return -300
                }
            }
        }
        return 300
    }

    fun parseConfirmResponse(response: ByteArray): Int {
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0xE6.toByte(), 0x00, 0x03)
        return when {
            prefix.contentEquals(expected) && response.size == 7 -> {
                if (!checkAckSequence(response, 5, 6)) {
                    return 200
                } else {
                    // Any confirm value is accepted and stored.
                    confirmResult = response[6]
                    return 300
                }
            }
            else -> -300
        }
    }

    fun parseSyncStateResponse(response: ByteArray): Int {
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0xE8.toByte(), 0x00, 0x03)
        return when {
            prefix.contentEquals(expected) && response.size == 7 -> {
                if (!checkAckSequence(response, 5, 6)) {
                    return 200
                } else {
                    syncState = response[6]
                    // Only state 0 is accepted, even though the sequence has already been
                    // consumed.
                    return when (syncState) {
                        0x00.toByte() -> 300
                        else -> -300
                    }
                }
            }
            else -> -300
        }
    }

    fun parseRebootResponse(response: ByteArray): Int {
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0x03, 0x00, 0x02)
        return when {
            // The reply is 6 bytes long. The sequence is its last byte, at index 5, and the result
            // is at index 4.
            prefix.contentEquals(expected) && response.size == 6 -> {
                if (!checkAckSequence(response, 5, 6)) {
                    return 200
                } else {
                    rebootResult = response[4]
                    return 300
                }
            }
            else -> -300
        }
    }

    fun parseDataResponse(response: ByteArray): Int {
        val prefix = response.copyOf(2)
        val expected = byteArrayOf(0xC0.toByte(), 0xE4.toByte())
        // Only two header bytes are checked. The result byte sits at index 4.
        if (!prefix.contentEquals(expected) || response.size <= 4) return -300
        result = response[4]
        return when (result) {
            0x00.toByte() -> {
                if (response.size < 7) return -300
                // The sequence is at index 5 and the flag at index 6.
                if (!checkAckSequence(response, 5, 6)) return 200
                dataFlag = response[6]
                // With flag 0 and at least 15 bytes, the address comes from bytes 7 to 10, the
                // length from 11 to 12 and the delay from 13 to 14. Existing arrays are
                // overwritten in place.
                if (dataFlag == 0x00.toByte() && response.size >= 15) {
                    if (nextAddress == null) nextAddress = byteArrayOf(0,0,0,0)
                    if (nextLength == null) nextLength = byteArrayOf(0,0)
                    if (delay == null) delay = byteArrayOf(0,0)
                    System.arraycopy(response, 7, nextAddress!!, 0, 4)
                    System.arraycopy(response, 7 + 4, nextLength!!, 0, 2)
                    System.arraycopy(response, 7 + 4 + 2, delay!!, 0, 2)
                    return 300
                } else {
                    // Clearing nextAddress makes splitUpdateFrames fall back to blockAddress.
                    nextAddress = null
                    nextLength = null
                    delay = null
                    return -300
                }
            }
            else -> {
                // A nonzero result returns 300 without reading the sequence, so its sentCache
                // entry stays.
                return 300
            }
        }
    }

    fun parseFirmwareInfoResponse(response: ByteArray): Int {
        val prefix = response.copyOf(4)
        val expected = byteArrayOf(0xC0.toByte(), 0xE1.toByte(), 0x00, 0x08)
        return when {
            // The reply is 12 bytes with the sequence at index 5. The address comes from bytes 6
            // to 9 and the length from bytes 10 to 11.
            prefix.contentEquals(expected) && response.size == 12 -> {
                if (!checkAckSequence(response, 5, 6)) {
                    return 200
                } else {
                    System.arraycopy(response, 6, infoAddress, 0, 4)
                    System.arraycopy(response, 10, infoLength, 0, 2)
                    return 300
                }
            }
            else -> -300
        }
    }

    fun parseUpgradeAck(response: ByteArray): Int {
        // Only the first three bytes are matched, so the fourth byte, the length low byte, may
        // take any value.
        return if (response.size >= 7 && response.copyOfRange(0,3).contentEquals(byteArrayOf(0xC0.toByte(), 0xE3.toByte(), 0x00))) {
                if (!checkAckSequence(response, 5, 6)) {
                    200
                } else if (response.size < 13 || (response[6] == 0x01.toByte())) {
                    state = null
                    -300
                } else {
                    state = response[6]
                    // The block address comes from bytes 7 to 10 and the block length from 11 to
                    // 12. The version is read at index 13 (8 + 4 + 1) only when that byte exists.
                    System.arraycopy(response, 7, blockAddress, 0, 4)
                    System.arraycopy(response, 7 + 4, blockLength, 0, 2)
                    version = if (response.size >= 14) response[8 + 4 + 1] else null
                    300
                }
            } else {
                Logger.i(TAG, "设备是否进入了升级模式响应命令校验不合格")
                -300
            }
            }

    /**
     * Only data[start] is used, and end just bounds the copy. start must be less than end, and end
     * must not exceed data.size, or copyOfRange throws.
     */
    fun checkAckSequence(
        data: ByteArray,
        start: Int,
        end: Int
    ): Boolean {
        // 檢查指令序列號
        val subdata = data.copyOfRange(start, end)
        val argSequence = subdata[0]
        return consumeAck(argSequence)
    }
}
