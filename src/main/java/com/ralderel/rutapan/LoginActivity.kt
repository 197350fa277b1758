/*
 * Shows the login screen, or skips it when the stored session already has both a token and a role.
 * Pressing the button posts the credentials and a device identity to "login" and copies the
 * returned token, user fields and config into the session. Only the "repartidor" role then
 * downloads offline route data, showing its progress in a card, and schedules periodic sync before
 * moving on. Every successful path ends in openHome, which chooses the next activity by role.
 */
package com.ralderel.rutapan

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import java.util.UUID

class LoginActivity : BaseActivity() {
    private lateinit var root: LinearLayout
    private lateinit var loginButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank token or a blank role forces a fresh login; the return skips building a form
        // that openHome has already left behind.
        if (session.token.isNotBlank() && session.role.isNotBlank()) {
            openHome()
            return
        }

        root = Ui.vertical(this, 28)
        val hero = Ui.vertical(this, 0).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(0, Ui.dp(this@LoginActivity, 22), 0, Ui.dp(this@LoginActivity, 24))
        }
        val logo = ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Logo RutaPan"
        }
        hero.addView(logo, LinearLayout.LayoutParams(Ui.dp(this, 104), Ui.dp(this, 104)).apply {
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            bottomMargin = Ui.dp(this@LoginActivity, 12)
        })
        hero.addView(Ui.heroTitle(this, "RutaPan").apply { gravity = android.view.Gravity.CENTER })
        hero.addView(Ui.muted(this, "Ruta, ventas e inventario siempre contigo.").apply {
            gravity = android.view.Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        })
        root.addView(hero)
        val (emailLayout, email) = Ui.field(this, "Correo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val (passwordLayout, password) = Ui.field(this, "Contraseña", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        root.addView(emailLayout)
        root.addView(passwordLayout)
        val (downloadCard, downloadProgress, downloadStatus) = Ui.progressCard(this, "Validando acceso…")
        // The progress card stays hidden until a request starts, and onError hides it again.
        downloadCard.visibility = View.GONE
        loginButton = Ui.button(this, "Iniciar sesión") {
            val emailValue = email.text?.toString()?.trim().orEmpty()
            val passValue = password.text?.toString().orEmpty()
            if (emailValue.isBlank() || passValue.isBlank()) {
                Ui.toast(this, "Captura correo y contraseña.")
                return@button
            }
            // The button stays disabled while the request runs and is re-enabled only by onError,
            // so a second tap cannot start a parallel login.
            loginButton.isEnabled = false
            downloadCard.visibility = View.VISIBLE
            downloadProgress.progress = 5
            downloadStatus.text = "Iniciando sesión…"
            runApi(onError = { loginButton.isEnabled = true; downloadCard.visibility = View.GONE }) {
                val response = api.post(
                    "login",
                    JSONObject()
                        .put("email", emailValue)
                        .put("password", passValue)
                        .put("device_id", UUID.nameUUIDFromBytes(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).toByteArray(Charsets.UTF_8)).toString())
                        .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
                        .put("app_version", BuildConfig.VERSION_NAME),
                    false
                )
                // getJSONObject and getString throw JSONException when user, token, rol or nombre
                // is missing; optInt gives 0 for a missing id.
                val user = response.getJSONObject("user")
                session.token = response.getString("token")
                session.role = user.getString("rol")
                session.userName = user.getString("nombre")
                session.userId = user.optInt("id")
                // If config or gps_pulse_seconds is missing, the current session value stays
                // unchanged.
                session.gpsPulseSeconds = response.optJSONObject("config")?.optInt("gps_pulse_seconds", session.gpsPulseSeconds) ?: session.gpsPulseSeconds
                BusinessIdentity.absorb(response, session)
                // Roles other than repartidor skip the offline download and go straight home.
                if (session.role != "repartidor") {
                    downloadProgress.progress = 100
                    downloadStatus.text = "Información lista"
                    openHome()
                    return@runApi
                }
                downloadStatus.text = "Preparando la ruta para trabajar sin internet…"
                // load reports progress through the callback as a percent and a label, for example
                // "40% · label".
                OfflineRouteManager(this).load(api) { percent, label ->
                    downloadProgress.progress = percent
                    downloadStatus.text = "$percent% · $label"
                }
                // Periodic sync is scheduled only after the route load returns.
                OfflineSyncScheduler.ensurePeriodic(this)
                downloadProgress.progress = 100
                downloadStatus.text = "Información lista"
                openHome()
            }
        }
        root.addView(loginButton)
        root.addView(downloadCard)
        setContentView(Ui.scroll(this, root))
    }

    /**
     * "admin" and "almacen" have their own screens, and every other role, including repartidor,
     * opens DriverActivity. finish removes login from the back stack.
     */
    fun openHome() {
        startActivity(Intent(
            this,
            when (session.role) {
                "admin" -> AdminActivity::class.java
                "almacen" -> AdminWarehouseActivity::class.java
                else -> DriverActivity::class.java
            }
        ))
        finish()
    }
}
