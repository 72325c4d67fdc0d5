package app.upgrade

import util.ByteFormatter
import util.Logger

/**
 * Opening step of an upgrade: sends the request body and the head block, then validates battery,
 * side and version data from the device before moving to FirmwareInfoStage.
 */
class StartUpgradeState : UpgradeState() {
    companion object {
        private val tag = StartUpgradeState::class.java.simpleName
    }

    override fun onStart() {
        context().uiListener?.updateUi(100012, "开始升级")
    }

    override fun onEnter(upgradeContext: UpgradeContext) {
        super.onEnter(upgradeContext)
        session.apply {
            isLocked = false
            startTime = System.currentTimeMillis()
        }
        // The request body goes out before state is set to 1 and before the head block, so the
        // device sees them in that order.
        sendBody(session.buildRequest())
        session.state = 1
        send(context().headBlock)
    }

    override fun onUpdate() {
        super.onUpdate()
        // State -2 means paused waiting for the user's answer to the warning dialog, so nothing
        // advances until it changes.
        if (session.state == -2) {
            Logger.i(tag, "暂停升级")
            return
        }
        if (session.state == -1) {
            Logger.i(tag, tag + " 退出升级")
            context().uiListener?.updateUi(-100001)
            return
        }
        context().uiListener?.updateUi(100012, if (session.isAsync) "双耳非同步升级" else "双耳同步升级")
        context().uiListener?.updateUi(100012, if (session.isDualEarReady) "双耳准备升级" else "单设备准备升级")
        session.times.add("完成读取固件信息耗时 ${(System.currentTimeMillis() - startTime) / 1000.0f}")
        context().uiListener?.updateUi(100016, session.times)
        // The next stage is entered directly here, so onEnter runs at once rather than on a later
        // tick.
        context().state = FirmwareInfoStage()
        context().state!!.onEnter(context())
    }

    override fun onResponse(response: ByteArray) {
        Logger.d(tag, ByteFormatter.format(response, false))
        val array = context().parseChecksum(response)
        // A 200 result re-runs this same state through switchTo instead of moving forward.
        if (array != null && array[0] == 200) {
            switchTo(StartUpgradeState::class)
        } else if (array != null && array[0] == 300) {
            session.isAsync = array[3] as Boolean
            val isLeft = array[4] as Boolean
            session.isLocked = (array[5] as Boolean)
            val batteries = array[2] as Array<Int?>

            //判断是否满足条件,如果某一边电池少于50,分双耳和单耳
            val canUpdate: Boolean = if (session.isDualEarReady) (batteries[0]
                ?: 0) >= 50 && (batteries[1] ?: 0) >= 50 else (batteries[0]
                ?: 0) >= 50
            if (!session.isAsync) {
                //判断是双耳，告知用户是哪一边先升级
                if (session.isDualEarReady) {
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
                if (session.isDualEarReady) {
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
            if (!session.isDualEarReady || !canUpdate) {
                //弹出框询问
                session.state = -2

                var message = ""

                if (!session.isDualEarReady) {
                    message = "TWS设备主附耳连接断开了，如果继续升级以后可能在使用中造成未知问题，还需要继续进行OTA升级吗？\n"
                }
                if (!canUpdate) {
                    message = "${message}目前的电量低于50%可能升级失败，继续OTA升级吗？"
                }
                context().uiListener?.updateUi(100013, message)

            }
            context().uiListener?.updateUi(100015, *session.messages)
            // onUpdate returns early while paused, so the flow only advances when no warning was
            // raised.
            onUpdate()
        } else {
            context().uiListener?.updateUi(200000, "$tag 命令异常")
        }
    }

}
