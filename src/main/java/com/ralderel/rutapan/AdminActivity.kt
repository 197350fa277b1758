package com.ralderel.rutapan

import android.content.Intent
import android.os.Bundle

class AdminActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.vertical(this)
        root.addView(Ui.eyebrow(this, "Panel de administración"))
        root.addView(Ui.heroTitle(this, session.userName.ifBlank { "Administrador" }))
        root.addView(Ui.button(this, "Etiquetas térmicas") {
            startActivity(Intent(this, AdminLabelsActivity::class.java))
        })
        root.addView(Ui.secondaryButton(this, "Cerrar sesión") {
            runApi {
                api.post("logout")
                session.clear()
                stopService(Intent(this, TrackingService::class.java))
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
            }
        })
        setContentView(Ui.moduleScaffold(this, root, AppNavigation.admin(this, "panel")))
    }
}
