/*
 * Drives the login screen end to end against the server state shared through AppTest. A refused
 * attempt leaves no token and keeps the screen open. Each role's credentials open that role's
 * home. A token the server no longer knows sends any screen back to login. Sessions are cleared
 * between logins so each login starts signed out.
 */
package com.ralderel.rutapan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        val screen = start(LoginActivity::class.java)
        click(screen, "Iniciar sesión")
        assertEquals("Captura correo y contraseña.", toast())
        // The email field comes first and the password second in the screen's view order, and the
        // indexes below rely on that order.
        val inputs = views(screen).filterIsInstance<android.widget.EditText>()
        inputs[0].setText("chofer@rutapan.test")
        inputs[1].setText("equivocada")
        click(screen, "Iniciar sesión")
        waitUntil("refusal") { toast() == "Correo o contraseña incorrectos." }
        assertEquals("", SessionStore(app).token)
        assertFalse(screen.isFinishing)
        assertEquals("chofer@rutapan.test", inputs[0].text.toString())
    }

    @Test
    fun eachRoleLandsOnItsHome() {
        assertTrue(login("admin@rutapan.test", "admin123") is AdminActivity)
        SessionStore(app).clear()
        assertTrue(login("almacen@rutapan.test", "almacen123") is AdminWarehouseActivity)
        SessionStore(app).clear()
        val home = login("chofer@rutapan.test", "ruta123")
        assertTrue(home is DriverActivity)
        // The route package was downloaded before the home opened.
        assertTrue(OfflineRouteStore(app).offlineCoverage(SessionStore(app).activeRouteId).complete)
    }

    @Test
    fun aRefusedTokenBringsTheLoginBack() {
        val home = login("admin@rutapan.test", "admin123")
        // Copying the session keys into a list first lets the loop remove them without changing
        // the object it is iterating; afterwards the server knows no token at all.
        server.getJSONObject("sesiones").keys().asSequence().toList().forEach { server.getJSONObject("sesiones").remove(it) }
        val routes = start(AdminRoutesActivity::class.java)
        waitUntil("401") { routes.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(routes).nextStartedActivity.component!!.className)
        assertEquals("", SessionStore(app).token)
        home.finish()
    }
}
