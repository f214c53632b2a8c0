/*
 * Hosts the test_service layout in an activity built on the base view container setup.
 */
package com.brireto

import android.os.Bundle

import com.brireto.baseui.BaseViewContainerActivity

class TestActivity : BaseViewContainerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_service)
    }
}
