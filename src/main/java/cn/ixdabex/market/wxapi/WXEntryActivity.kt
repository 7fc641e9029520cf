/*
 * Forwards WeChat SDK callbacks that arrive by intent: onCreate and onNewIntent pass the current
 * intent to the IWXAPI, which calls back onReq or onResp. Only a mini-program launch response is
 * acted on. Its extMsg is posted to the event bus under ON_WX_TINY_RESULT, and the activity then
 * finishes.
 */
package cn.ixdabex.market.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.ixdabex.market.util.eventbus.EventBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity  : Activity(),IWXAPIEventHandler {


    private lateinit var wxApi : IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",false)
        wxApi.handleIntent(intent,this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent when the existing instance is
        // reused, rather than the one it was first created with.
        setIntent(intent)
        wxApi.handleIntent(intent,this)
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            val extMsg = (resp as WXLaunchMiniProgram.Resp).extMsg
            EventBus.post("ON_WX_TINY_RESULT",extMsg)
            finish()
        }
    }


}
