/*
 * Asks the device whether it can be upgraded and picks the next step from the type in its reply.
 * start sends the query frame. onDataReceived parses the reply into an array that handleResponse
 * dispatches on by its first element. A 300 reply stores the type and calls nextState. If the
 * session is not paused or exited, nextState records the elapsed time and starts EnterUpgradeStep
 * for type 3 or PassiveStage for type 0.
 */
package app.upgrade

import app.ble.ByteFormatter
import app.ble.Logger

import android.util.Log

class QueryUpgradeState : UpgradeState() {
    private val tag: String = QueryUpgradeState::class.java.simpleName
    /**
     * Parsed reply from the latest onDataReceived; a null parse result falls through to the
     * command error report in handleResponse.
     */
    private var response: Array<Any?>? = null
    var upgradeType = -1
    /**
     * Only types 0 and 3 advance; any other type, e.g. 5, sends code 200000 with the device
     * message and leaves the flow where it is.
     */
    fun handleNextState(type: Int, message: String?) {
        //2.升级准备，开始升级
        Log.e(tag, "handleNextState $type")
        // range: { 3-通知输入升级模式 0-对接下来结果没有影响，只需要等待即可 }
        upgradeType = type
        // upgradeType is stored first because nextState reads it to choose the following step.
        if (type == 0 || type == 3) {
            nextState()
        } else {
            context.uiListener?.updateUi(200000, "$tag 命令异常 $message")
        }
    }

    fun handleResponse() {
        // A 200 result (a wrong sequence number) is ignored. A 300 result carries the type at index 1 and a message
        // at index 2.
        if (response != null && response!![0] == 200) {
            ignoreSnError(QueryUpgradeState::class)
        } else if (response != null && response!![0] == 300) {
            // The cast throws if index 1 of the parsed reply is not an Int.
            val type = response!![1] as Int

            handleNextState(type, response!![2].toString())
        } else {
            context.uiListener?.updateUi(200000, "$tag 命令异常")
        }
    }


    override fun reportProgress() {
        context.uiListener?.updateUi(100012, "升级数据获取")
    }

    override fun start(upgradeContext: UpgradeContext) {
        super.start(upgradeContext)
        sendData(context.queryUpgradeFrame)
        Logger.i(tag, "询问是否能够升级")

    }

    override fun nextState() {
        super.nextState()
        // Status -2 (logged as pause) and -1 (logged as exit) both stop here, before the timing is
        // recorded or any step is started.
        if (session.upgradeStatus == -2) {
            Logger.i(tag, "暂停升级")
            return
        }
        if (session.upgradeStatus == -1) {
            Logger.i(tag, tag + " 退出升级")
            context.uiListener?.updateUi(-100001, null)
            return
        }
        // Elapsed seconds since startTime, e.g. 2500 ms gives 2.5.
        session.timings.add("完成询问是否能够升级耗时 ${(System.currentTimeMillis() - startTime) / 1000.0f}")
        context.uiListener?.updateUi(100016, session.timings)
        // upgradeType starts at -1, so if nextState() runs before a valid reply arrives, nothing is
        // entered.
        if (upgradeType == 3) {
            context.state = EnterUpgradeStep()
            context.state!!.start(context)
        } else if (upgradeType == 0) {
            context.state = PassiveStage()
            context.state!!.start(context)
        }
    }

    override fun onDataReceived(response: ByteArray) {
        Logger.i(tag, ByteFormatter.INSTANCE.formatHex(response, false))
        this.response = context.parseQueryUpgradeResponse(response) as Array<Any?>?
        handleResponse()
    }

}
