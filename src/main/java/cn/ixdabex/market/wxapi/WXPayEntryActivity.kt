/*
 * Implements the WeChat SDK event handler interface, but its onReq and onResp callbacks take no
 * action on what is passed to them.
 */
package cn.ixdabex.market.wxapi

import android.app.Activity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {


    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {

    }


}
