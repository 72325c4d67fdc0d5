/*
 * Drives a firmware upgrade from a local file, with a lazily created BatteryProtocol client that
 * parses device replies and holds the addresses, lengths and flags they carry. Builder methods
 * read file chunks at the offsets the client last stored and wrap them into frames or split them
 * into pieces. Parse methods pass each reply to the client and return {200} or a {300, ...} array
 * with the details, or null for any other code. Because builders read what earlier parses stored,
 * a reply must be parsed before the matching frame is built, and buildQueryUpgradeFrame must run
 * before getProgress to set totalBytes.
 */
package device.upgrade;

import app.upgrade.BatteryProtocol;

import app.upgrade.UpgradeContext;

import app.ble.ByteUtils;
import app.ble.ChecksumUtils;
import app.ble.FileChunkReader;
import app.ble.Logger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpgradeManager {
    public static final Companion Companion = new Companion(null);
    /**
     * Static and shared by every instance; buildFirstDataPieces overwrites it from the client's
     * result code, or 512 when that is null.
     */
    public static int packetSize = 128;
    public final Lazy clientLazy;
    /**
     * Message lookups for parseDataResponse, keyed by the result byte as an Integer;
     * statusMessages serves parseQueryUpgradeResponse and upgradeResultMessages serves
     * parseConfirmResponse.
     */
    public final Map commandResultMessages;
    public String filePath;
    public long progressBytes;
    public final Map statusMessages;
    public final String logTag;
    /**
     * File size in bytes, set by buildQueryUpgradeFrame and used as the divisor in getProgress; it
     * stays 0 until then.
     */
    public long totalBytes;
    public final Map upgradeResultMessages;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * When bit 8 of mask is set, cleanCache is forced to false before delegating; marker is
     * ignored. Every caller shown passes 8.
     */
    public static byte[] readFileDataDefaults(UpgradeManager upgradeManager, byte[] address, byte[] length, Byte type, boolean cleanCache, int mask, Object marker) {
        if ((mask & 8) != 0) {
            cleanCache = false;
        }
        return upgradeManager.readFileData(address, length, type, cleanCache);
    }

    /**
     * Offset comes from a 4-byte unsigned address and size from a 2-byte unsigned length; type and
     * cleanCache are not read here.
     */
    public final byte[] readFileData(byte[] address, byte[] length, Byte type, boolean cleanCache) {
        long offset = ByteUtils.readUInt32(address, 0, false);
        int size = ByteUtils.readUInt16(length, 0, false);
        byte[] fileData = FileChunkReader.readFileChunk(this.filePath, offset, size);
        Intrinsics.checkNotNullExpressionValue(fileData, "readFileChunk(...)");
        return fileData;
    }

    /**
     * Reads the info block at the address and length the client stored from a firmware info reply,
     * and records the whole file size for progress.
     */
    public final byte[] buildQueryUpgradeFrame() {
        long offset = ByteUtils.readUInt32(getClient().getInfoAddress(), 0, false);
        int size = ByteUtils.readUInt16(getClient().getInfoLength(), 0, false);
        byte[] fileData = FileChunkReader.readFileChunk(this.filePath, offset, size);
        this.totalBytes = new File(this.filePath).length();
        BatteryProtocol client = getClient();
        Intrinsics.checkNotNull(fileData);
        return client.buildQueryUpgradeFrame(fileData);
    }

    /**
     * Appends a checksum to the block, then prefixes a length one more than the data plus
     * checksum: a 102-byte frameData gets a length field of 103.
     */
    public final byte[] buildFirstDataFrame() {
        byte[] fileData = readFileDataDefaults(this, getClient().getBlockAddress(), getClient().getBlockLength(), getClient().getVersion(), false, 8, null);
        byte[] frameData = ByteUtils.concat(fileData, new byte[][]{ChecksumUtils.checksum(fileData, false)});
        BatteryProtocol client = getClient();
        byte[] lengthBytes = ByteUtils.writeUInt16(frameData.length + 1, false);
        Intrinsics.checkNotNullExpressionValue(lengthBytes, "writeUInt16(...)");
        Intrinsics.checkNotNull(frameData);
        return client.buildDataFrame(lengthBytes, frameData);
    }

    /**
     * The chunk is split by the client instead of being framed here, and packetSize is refreshed
     * before the split.
     */
    public final List buildFirstDataPieces(boolean cleanCache) {
        Integer count = getClient().getResultCode();
        packetSize = count != null ? count.intValue() : 512;
        byte[] fileData = readFileData(getClient().getBlockAddress(), getClient().getBlockLength(), getClient().getVersion(), cleanCache);
        return getClient().splitUpdateFrames(fileData);
    }

    /**
     * A next address of four zero bytes together with a next length of two zero bytes means no
     * data is left, and the pair carries a null frame; the delay is read from the client in both
     * cases.
     */
    public final Pair buildNextDataFrame() {
        int delay = ByteUtils.readUInt16(getClient().getDelay(), 0, false);
        if (Arrays.equals(getClient().getNextAddress(), new byte[]{0, 0, 0, 0}) && Arrays.equals(getClient().getNextLength(), new byte[]{0, 0})) {
            return TuplesKt.to(null, Integer.valueOf(delay));
        }
        byte[] fileData = readFileDataDefaults(this, getClient().getNextAddress(), getClient().getNextLength(), getClient().getVersion(), false, 8, null);
        byte[] frameData = ByteUtils.concat(fileData, new byte[][]{ChecksumUtils.checksum(fileData, false)});
        BatteryProtocol client = getClient();
        byte[] lengthBytes = ByteUtils.writeUInt16(frameData.length + 1, false);
        Intrinsics.checkNotNullExpressionValue(lengthBytes, "writeUInt16(...)");
        Intrinsics.checkNotNull(frameData);
        return TuplesKt.to(client.buildDataFrame(lengthBytes, frameData), Integer.valueOf(delay));
    }

    /**
     * Same end-of-data test as buildNextDataFrame, but it returns an empty list rather than null.
     */
    public final Pair buildNextDataPieces(boolean cleanCache) {
        int delay = ByteUtils.readUInt16(getClient().getDelay(), 0, false);
        if (Arrays.equals(getClient().getNextAddress(), new byte[]{0, 0, 0, 0}) && Arrays.equals(getClient().getNextLength(), new byte[]{0, 0})) {
            return TuplesKt.to(CollectionsKt.emptyList(), Integer.valueOf(delay));
        }
        byte[] fileData = readFileData(getClient().getNextAddress(), getClient().getNextLength(), getClient().getVersion(), cleanCache);
        return TuplesKt.to(getClient().splitUpdateFrames(fileData), Integer.valueOf(delay));
    }

    /**
     * One client per manager, created on first use; all builders and parsers share its stored
     * fields.
     */
    public final BatteryProtocol getClient() {
        return (BatteryProtocol) this.clientLazy.getValue();
    }

    public static final BatteryProtocol createClient() {
        return new BatteryProtocol();
    }

    public UpgradeManager(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        this.clientLazy = LazyKt.lazy(() -> {
            return createClient();
        });
        this.filePath = filePath;
        this.statusMessages = new HashMap();
        this.upgradeResultMessages = new HashMap();
        this.commandResultMessages = new HashMap();
        this.logTag = UpgradeContext.class.getSimpleName();
        // statusMessages covers keys 0 to 3 and 16 to 19. Codes outside the three maps fall back
        // to the generic text in the parse methods.
        this.statusMessages.put(0, "可以更新且系统是单备份");
        this.statusMessages.put(1, "设备低电量");
        this.statusMessages.put(2, "升级固件信息错误");
        this.statusMessages.put(3, "可以更新且系统是双备份");
        this.statusMessages.put(16, "双耳断连，请关盖后开盖重新升级");
        this.statusMessages.put(17, "充电盒被关闭");
        this.statusMessages.put(18, "无设备或单设备放入充电盒");
        this.statusMessages.put(19, "单耳模式不可升级，请重新配对");
        this.upgradeResultMessages.put(0, "升级完成");
        this.upgradeResultMessages.put(1, "升级数据校验出错");
        this.upgradeResultMessages.put(2, "升级失败");
        this.upgradeResultMessages.put(3, "加密key不匹配");
        this.upgradeResultMessages.put(4, "升级文件出错");
        this.upgradeResultMessages.put(5, "uboot不匹配");
        this.commandResultMessages.put(0, "命令执行成功");
        this.commandResultMessages.put(1, "命令执行失败");
        this.commandResultMessages.put(2, "未知命令");
        this.commandResultMessages.put(3, "命令处理繁忙");
        this.commandResultMessages.put(4, "没有响应");
        this.commandResultMessages.put(5, "CRC校验失败");
        this.commandResultMessages.put(6, "所有数据CRC校验失败");
        this.commandResultMessages.put(7, "参数错误");
        this.commandResultMessages.put(8, "数据\u2ed3度超范围");
        this.commandResultMessages.put(9, "设备不支持此操作");
        this.commandResultMessages.put(10, "批量操作，部分操作失败");
        this.commandResultMessages.put(11, "命令无法送达");
    }

    /**
     * Clears local progress and then all client state, so a new upgrade must start again from the
     * query step.
     */
    public final void cancelUpgrade() {
        Logger.i(this.logTag, "upgradeFileMapper.cancel()");
        resetProgress();
        getClient().clearAll();
    }

    public final void resetProgress() {
        this.progressBytes = 0L;
    }

    /**
     * Treats the next address the device asked for as bytes done. For example, 51200 of a
     * 102400-byte file gives 50. When both next address and length are zero, it reports 100. The
     * float ratio is cut down to an int.
     */
    public final int getProgress() {
        int length = ByteUtils.readUInt16(getClient().getNextLength(), 0, false);
        long progress = ByteUtils.readUInt32(getClient().getNextAddress(), 0, false);
        this.progressBytes = progress;
        return (progress != 0 || length != 0) ? (int) ((float) progress / this.totalBytes * 100) : 100;
    }

    public final void reset() {
        getClient().resetSequence();
    }

    /**
     * Only code 300 counts as success; any other code is logged and yields false.
     */
    public final boolean checkSwitchResult(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseSwitchResponse(response);
        if (resultCode == 300) {
            return true;
        }
        Logger.i(this.logTag, "设备主附耳切换结果 错误码" + resultCode);
        return false;
    }

    /**
     * On 300, returns state, block address, block length and version, with a null version sent as
     * 0. A null state after 300 makes checkNotNull throw.
     */
    public final Object[] parseUpgradeResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseUpgradeAck(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Byte state = getClient().getState();
        Intrinsics.checkNotNull(state);
        Integer stateValue = Integer.valueOf(state.byteValue());
        byte[] blockAddress = getClient().getBlockAddress();
        byte[] blockLength = getClient().getBlockLength();
        Byte version = getClient().getVersion();
        return new Object[]{300, stateValue, blockAddress, blockLength, Byte.valueOf(version != null ? version.byteValue() : (byte) 0)};
    }

    /**
     * On 300, returns the upgrade type byte and its status text, or the unknown text for unmapped
     * types.
     */
    public final Object[] parseQueryUpgradeResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseQueryUpgradeResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Map map = this.statusMessages;
        Byte type = getClient().getUpgradeType();
        Intrinsics.checkNotNull(type);
        String message = (String) map.get(Integer.valueOf(type.byteValue()));
        if (message == null) {
            message = "未知";
        }
        return new Object[]{300, Integer.valueOf(type.byteValue()), message};
    }

    /**
     * On 300, returns versions, battery levels, three flags with null read as false, and firmware
     * and hardware version strings with null read as empty.
     */
    public final Object[] parseDeviceInfoResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseTlvResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        String hardware = "";
        if (resultCode != 300) {
            return null;
        }
        Log.e("tranDeviceInformationResponse", "SUCCESS");
        String[] versions = getClient().getVersions();
        Integer[] batteryLevels = getClient().getBatteryLevels();
        Boolean syncFlag = getClient().getSyncFlag();
        boolean syncFlagValue = syncFlag != null ? syncFlag.booleanValue() : false;
        Boolean isLeft = getClient().isLeft();
        boolean isLeftValue = isLeft != null ? isLeft.booleanValue() : false;
        Boolean isDual = getClient().isDual();
        boolean isDualValue = isDual != null ? isDual.booleanValue() : false;
        String firmwareVersion = getClient().getFirmwareVersion();
        if (firmwareVersion == null) {
            firmwareVersion = "";
        }
        String hardwareVersion = getClient().getHardwareVersion();
        if (hardwareVersion != null) {
            hardware = hardwareVersion;
        }
        return new Object[]{300, versions, batteryLevels, Boolean.valueOf(syncFlagValue), Boolean.valueOf(isLeftValue), Boolean.valueOf(isDualValue), firmwareVersion, hardware};
    }

    /**
     * The confirm result byte is looked up in upgradeResultMessages, with the same unknown
     * fallback.
     */
    public final Object[] parseConfirmResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseConfirmResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Map map = this.upgradeResultMessages;
        Byte result = getClient().getConfirmResult();
        Intrinsics.checkNotNull(result);
        String message = (String) map.get(Integer.valueOf(result.byteValue()));
        if (message == null) {
            message = "未知";
        }
        return new Object[]{300, Integer.valueOf(result.byteValue()), message};
    }

    /**
     * On 300, returns only the reboot result byte as an Integer.
     */
    public final Object[] parseRebootResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseRebootResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Byte result = getClient().getRebootResult();
        Intrinsics.checkNotNull(result);
        return new Object[]{300, Integer.valueOf(result.byteValue())};
    }

    public final Object[] parseSyncStateResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseSyncStateResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Byte syncState = getClient().getSyncState();
        Intrinsics.checkNotNull(syncState);
        return new Object[]{300, Integer.valueOf(syncState.byteValue())};
    }

    /**
     * Returns the info address as a long and the info length as an int, the same values
     * buildQueryUpgradeFrame later reads from the client.
     */
    public final Object[] parseFirmwareInfoResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseFirmwareInfoResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        return new Object[]{300, Long.valueOf(ByteUtils.readUInt32(getClient().getInfoAddress(), 0, false)), Integer.valueOf(ByteUtils.readUInt16(getClient().getInfoLength(), 0, false))};
    }

    /**
     * The result byte is looked up in commandResultMessages. A null result after 300 makes
     * checkNotNull throw.
     */
    public final Object[] parseDataResponse(byte[] response) {
        Intrinsics.checkNotNullParameter(response, "response");
        int resultCode = getClient().parseDataResponse(response);
        if (resultCode == 200) {
            return new Object[]{200};
        }
        if (resultCode != 300) {
            return null;
        }
        Map map = this.commandResultMessages;
        Byte result = getClient().getResult();
        Intrinsics.checkNotNull(result);
        String message = (String) map.get(Integer.valueOf(result.byteValue()));
        if (message == null) {
            message = "未知";
        }
        return new Object[]{300, Integer.valueOf(result.byteValue()), message};
    }
}
