package cn.ixdabex.market.activity

import android.os.Bundle
import cn.ixdabex.market.base.BaseNoVmActivity
import cn.ixdabex.market.databinding.ActivityScanQrBinding
import cn.ixdabex.market.fragment.ScanQrFragment

class ScanQrActivity : BaseNoVmActivity<ActivityScanQrBinding>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hosts ScanQrFragment in the binding's root view; commitAllowingStateLoss skips the
        // state-saved check. A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(mBinding.root.id, ScanQrFragment())
            .commitAllowingStateLoss()
    }

}
