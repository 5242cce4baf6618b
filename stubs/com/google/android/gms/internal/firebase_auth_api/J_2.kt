// Stand-in for the auth api's calls: J_2 carries app, user (d) and callbacks (e, f); m_2 updates a
// profile, r_2 links a phone credential; O_2.a() is a static hook.
package com.google.android.gms.internal.firebase_auth_api

abstract class J_2 {
    var app: Any? = null
    var d: Any? = null
    var e: Any? = null
    var f: Any? = null
    fun b(app: Any?) { this.app = app }
}

class m_2(val request: Any) : J_2()

class r_2(val credential: Any, val kind: Int) : J_2()

object O_2 { @JvmStatic fun a() {} }
