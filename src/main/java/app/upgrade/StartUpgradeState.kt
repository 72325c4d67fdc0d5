package app.upgrade

import app.ble.ByteFormatter
import app.ble.Logger

/**
 * Opening step of an upgrade: resets the session and sends the device information frame, then
 * validates battery, side and version data from the device before moving to FirmwareInfoStage.
 */
class StartUpgradeState : UpgradeState() {
    companion object {
        private val tag = StartUpgradeState::class.java.simpleName
    }

    override fun reportProgress() {
        context.uiListener?.updateUi(100012, "开始升级")
    }

    override fun start(upgradeContext: UpgradeContext) {
        super.start(upgradeContext)
        session.apply {
            isReady = false
            sessionStartMillis = System.currentTimeMillis()
        }
        // The session is reset before state is set to 1 and before the device information frame
        // goes out.
        reset()
        session.upgradeStatus = 1
        sendData(context.deviceInfoFrame)
    }

    override fun nextState() {
        super.nextState()
        // State -2 means paused waiting for the user's answer to the warning dialog, so nothing
        // advances until it changes.
        if (session.upgradeStatus == -2) {
            Logger.i(tag, "暂停升级")
            return
        }
        if (session.upgradeStatus == -1) {
            Logger.i(tag, tag + " 退出升级")
            context.uiListener?.updateUi(-100001, null)
            return
        }
        context.uiListener?.updateUi(100012, if (session.isSync) "双耳同步升级" else "双耳非同步升级")
        context.uiListener?.updateUi(100012, if (session.isReady) "双耳准备升级" else "单设备准备升级")
        session.timings.add("完成读取固件信息耗时 ${(System.currentTimeMillis() - startTime) / 1000.0f}")
        context.uiListener?.updateUi(100016, session.timings)
        // The next stage is entered directly here, so start runs at once rather than on a later
        // tick.
        context.state = FirmwareInfoStage()
        context.state!!.start(context)
    }

    override fun onDataReceived(response: ByteArray) {
        Logger.i(tag, ByteFormatter.INSTANCE.formatHex(response, false))
        val array = context.parseDeviceInfoResponse(response)
        // A 200 result (a wrong sequence number) is ignored instead of moving forward.
        if (array != null && array[0] == 200) {
            ignoreSnError(StartUpgradeState::class)
        } else if (array != null && array[0] == 300) {
            session.isSync = array[3] as Boolean
            val isLeft = array[4] as Boolean
            session.isReady = (array[5] as Boolean)
            val batteries = array[2] as Array<Int?>

            //判断是否满足条件,如果某一边电池少于50,分双耳和单耳
            val canUpdate: Boolean = if (session.isReady) (batteries[0]
                ?: 0) >= 50 && (batteries[1] ?: 0) >= 50 else (batteries[0]
                ?: 0) >= 50
            if (!session.isSync) {
                //判断是双耳，告知用户是哪一边先升级
                if (session.isReady) {
                    session.sideNames[0] = if (isLeft) "Left" else "Right"
                    Logger.i(
                        tag,
                        "目前正在TWS非同步升级过程中"
                    )
                    Logger.i(tag, "第一次升级的是" + session.sideNames[0])
                    session.messages[0] = "第一次升级的是" + session.sideNames[0]
                }


            } else {
                //告知用户-目前是双耳同步升级
                if (session.isReady) {
                    Logger.i(
                        tag,
                        "目前正在TWS同步升级过程中"
                    )
                    session.messages[0] = "目前正在TWS同步升级过程中"
                }
            }
            //双耳或者单耳的版本和日志
            val versions = array[1] as Array<String?>
            session.messages[2] = "主版本：" + versions[0] + " 副版本：" + versions[1]
            // A dropped peer ear or low battery pauses the flow with state -2. The warnings join
            // into one message when both apply.
            if (!session.isReady || !canUpdate) {
                //弹出框询问
                session.upgradeStatus = -2

                var message = ""

                if (!session.isReady) {
                    message = "TWS设备主附耳连接断开了，如果继续升级以后可能在使用中造成未知问题，还需要继续进行OTA升级吗？\n"
                }
                if (!canUpdate) {
                    message = "${message}目前的电量低于50%可能升级失败，继续OTA升级吗？"
                }
                context.uiListener?.updateUi(100013, message)

            }
            context.uiListener?.updateUi(100015, session.messages)
            // nextState returns early while paused, so the flow only advances when no warning was
            // raised.
            nextState()
        } else {
            context.uiListener?.updateUi(200000, "$tag 命令异常")
        }
    }

}
