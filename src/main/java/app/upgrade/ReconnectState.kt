/*
 * After a role switch and reconnect, rereads device information to confirm the second side differs
 * from the first before continuing. start sends the device information frame, and onDataReceived
 * parses the reply. A 300 reply records the sync flag and puts the current side into slot 1 of
 * session.sideNames and messages, then compares it with slot 0. Matching or missing sides call
 * rollBack, which retries SwitchDeviceStep with a higher count until the limit. Distinct sides
 * with session.isReady reach nextState, which moves to FirmwareInfoStage unless paused or exited.
 */
package app.upgrade

import app.ble.ByteFormatter
import app.ble.Logger

import android.util.Log

/**
 * With retryCount 2, rollBack still retries using 3; with 3 or more it stops and reports failure.
 */
class ReconnectState(private val retryCount: Int) : UpgradeState() {
    private val tag: String = ReconnectState::class.java.simpleName

    fun rollBack() {
        Logger.i(tag, "$tag rollBackState $retryCount")
        if (this.retryCount > 2) {
            Logger.i(
                tag,
                "rollBackState切换不成功,升级失败"
            )
            context.uiListener?.updateUi(200000, "切换不成功,升级失败")
        } else {
            context.uiListener?.updateUi(100012, "角色切换之后，没有成功，重试")
            context.state = SwitchDeviceStep(retryCount + 1)
            context.state!!.start(context)
        }
    }

    override fun reportProgress() {
        // The text depends on session.isReady, which is not changed by this state's reply
        // handling.
        context.uiListener?.updateUi(
            100012,
            if (session.isReady) "角色切换成功，副耳开始升级" else "未知状态"
        )
    }

    override fun start(upgradeContext: UpgradeContext) {
        super.start(upgradeContext)
        sendData(context.deviceInfoFrame)
        Logger.i(
            tag,
            "ReConnectAfterAttachDeviceInformationState 重连蓝牙之后"
        )
    }

    override fun nextState() {
        super.nextState()
        if (session.upgradeStatus == -2) {
            Logger.i(tag, "暂停升级")
            return
        }
        if (session.upgradeStatus == -1) {
            Logger.i(tag, tag + " 退出升级")
            context.uiListener?.updateUi(-100001, null)
            return
        }
        session.timings.add("完成重连之后设备状态判断耗时 ${(System.currentTimeMillis() - startTime) / 1000.0f}")
        context.uiListener?.updateUi(100016, session.timings)
        context.state = FirmwareInfoStage()
        context.state!!.start(context)
    }

    override fun onDataReceived(response: ByteArray) {
        Logger.i(tag, ByteFormatter.INSTANCE.formatHex(response, false))
        val array = context.parseDeviceInfoResponse(response)
        // In a 300 result, index 3 is the sync flag and index 4 the isLeft flag; the casts throw
        // if they are not Booleans.
        if (array != null && array[0] == 300) {
            session.isSync = array[3] as Boolean
            val isLeft = array[4] as Boolean
            session.apply {
                // Slot 0 is set by StartUpgradeState only for a ready, non-sync pair, so other
                // paths may leave it null here.
                sideNames[1] = if (isLeft) "Left" else "Right"
                messages[1] = "第二次升级的是" + session.sideNames[1]
            }
            context.uiListener?.updateUi(100015, session.messages)
            //第一次升级--- 升级完一边 获取信息**
            //第二次升级--- 切换角色 **
            //判断
            Log.e(
                tag,
                " isDoubleDeviceBranchReady " + session.isReady + " isLeft " + isLeft
            )

            Logger.i(
                tag,
                "第一次升级的数据 " + session.sideNames[0] + "  第二次升级的数据" + session.sideNames[1]
            )

            // Equal sides, e.g. Left and Left, mean the switch did not reach the other device, so
            // rollBack retries.
            if (session.sideNames[0] == session.sideNames[1] || session.sideNames[0] == null || session.sideNames[1] == null) {
                Logger.i(
                    tag,
                    "rollBackState切换不成功,升级失败"
                )

                //5.回滚到触发升级步骤
                rollBack()
            } else {
                // Distinct sides without isReady only send code 200000 and do not advance.
                if (session.isReady) {
                    nextState()
                } else {
                    context.uiListener?.updateUi(200000, "切换之后TWS，没有连接")
                }
            }
        } else if (array != null && array[0] == 200) {
            ignoreSnError(ReconnectState::class)
        } else {
            context.uiListener?.updateUi(200000, "$tag 命令异常")
        }
    }
}
