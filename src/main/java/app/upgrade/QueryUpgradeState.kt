package app.upgrade

import util.ByteFormatter
import util.Logger

import android.util.Log

/**
 * Asks the device whether it can upgrade and picks the next step from the type it returns.
 */
class QueryUpgradeState : UpgradeState() {
    private val tag: String = QueryUpgradeState::class.java.simpleName
    private var response: Array<Any?>? = null
    var nextState = -1
    fun handleNextState(type: Int, message: String?) {
        //2.升级准备，开始升级
        Log.e(tag, "handleNextState $type")
        // range: { 3-通知输入升级模式 0-对接下来结果没有影响，只需要等待即可 }
        nextState = type
        // Only types 3 and 0 lead anywhere. Any other type is reported as a command error and the
        // flow stops.
        if (type == 0 || type == 3) {
            onUpdate()
        } else {
            context().uiListener?.updateUi(200000, "$tag 命令异常 $message")
        }
    }

    fun handleResponse() {
        // A 200 result re-runs this state. A 300 result carries the type at index 1 and a message
        // at index 2.
        if (response != null && response!![0] == 200) {
            switchTo(QueryUpgradeState::class)
        } else if (response != null && response!![0] == 300) {
            val type = response!![1] as Int

            handleNextState(type, response!![2].toString())
        } else {
            context().uiListener?.updateUi(200000, "$tag 命令异常")
        }
    }


    override fun onStart() {
        context().uiListener?.updateUi(100012, "升级数据获取")
    }

    override fun onEnter(upgradeContext: UpgradeContext) {
        super.onEnter(upgradeContext)
        send(context().fileBytes)
        Logger.i(tag, "询问是否能够升级")

    }

    override fun onUpdate() {
        super.onUpdate()
        if (session.state == -2) {
            Logger.i(tag, "暂停升级")
            return
        }
        if (session.state == -1) {
            Logger.i(tag, tag + " 退出升级")
            context().uiListener?.updateUi(-100001)
            return
        }
        session.times.add("完成询问是否能够升级耗时 ${(System.currentTimeMillis() - startTime) / 1000.0f}")
        context().uiListener?.updateUi(100016, session.times)
        // nextState starts at -1, so if onUpdate runs before a valid reply arrives, nothing is
        // entered.
        if (nextState == 3) {
            context().state = EnterUpgradeStep()
            context().state!!.onEnter(context())
        } else if (nextState == 0) {
            context().state = PassiveStage()
            context().state!!.onEnter(context())
        }
    }

    override fun onResponse(response: ByteArray) {
        Logger.d(tag, ByteFormatter.format(response, false))
        this.response = context().parseHeader(response) as Array<Any?>?
        handleResponse()
    }

}
