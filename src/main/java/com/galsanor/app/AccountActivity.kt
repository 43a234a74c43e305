package com.galsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Cuenta de Galsanor: iniciar sesión o crear cuenta. Cuando se acaban los días gratis se abre
 * obligatoria: no se vuelve a la app sin cuenta (atrás cierra la app).
 */
class AccountActivity : Activity() {

    companion object {
        fun open(activity: Activity, origin: String, mandatory: Boolean) {
            activity.startActivity(Intent(activity, AccountActivity::class.java)
                .putExtra("origin", origin).putExtra("mandatory", mandatory))
        }
    }

    private val mandatory get() = intent.getBooleanExtra("mandatory", false)
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.applyMainTheme(this)
        super.onCreate(savedInstanceState)
        ThemeUtil.applySystemBars(this)
        val pal = Neon.palette(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(36), dp(28), dp(24))
        }
        setContentView(ScrollView(this).apply {
            background = Neon.screenBackground(this@AccountActivity)
            addView(root)
        })

        root.addView(ImageView(this).apply { setImageDrawable(GiftDrawable(pal.accent)) },
            LinearLayout.LayoutParams(dp(64), dp(64)))
        val days = ServerLink.daysLeft(this)
        root.addView(TextView(this).apply {
            text = if (mandatory) "Tus días gratis terminaron" else "Tu cuenta Galsanor"
            textSize = 22f; setTextColor(pal.textPrimary); gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(6))
        })
        root.addView(TextView(this).apply {
            text = if (mandatory) "Crea tu cuenta gratis o inicia sesión para seguir escuchando. Tus listas y favoritas se guardan en ella."
            else if (days in 1..365) "Te quedan $days días gratis. Con una cuenta tus listas y favoritas se guardan en ella."
            else "Con una cuenta tus listas y favoritas se guardan en ella."
            textSize = 14f; setTextColor(pal.textSecondary); gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(18))
        })

        val email = EditText(this).apply {
            hint = "Correo"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            background = Neon.inputBackground(this@AccountActivity); setTextColor(pal.textPrimary)
            setHintTextColor(pal.textSecondary); setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        root.addView(email, LinearLayout.LayoutParams(-1, -2))
        val pass = EditText(this).apply {
            hint = "Contraseña"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            typeface = Typeface.DEFAULT
            background = Neon.inputBackground(this@AccountActivity); setTextColor(pal.textPrimary)
            setHintTextColor(pal.textSecondary); setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        // Ojo: muestra u oculta la contraseña.
        var shown = false
        val eye = ImageButton(this).apply {
            setImageDrawable(EyeDrawable(pal.textSecondary, shown)); setBackgroundColor(0)
            contentDescription = "Mostrar contraseña"
            setOnClickListener {
                shown = !shown
                pass.inputType = InputType.TYPE_CLASS_TEXT or
                    (if (shown) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD)
                pass.typeface = Typeface.DEFAULT; pass.setSelection(pass.text.length)
                setImageDrawable(EyeDrawable(pal.textSecondary, shown))
            }
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(10), 0, dp(10))
            addView(pass, LinearLayout.LayoutParams(0, -2, 1f))
            addView(eye, LinearLayout.LayoutParams(dp(44), dp(44)))
        }, LinearLayout.LayoutParams(-1, -2))

        val status = TextView(this).apply { textSize = 13f; setTextColor(pal.accent); gravity = Gravity.CENTER }
        val signIn = Button(this).apply {
            text = "Iniciar sesión"; isAllCaps = false
            background = Neon.neonButton(this@AccountActivity); setTextColor(Neon.neonButtonInk(this@AccountActivity))
        }
        val create = Button(this).apply {
            text = "Crear cuenta"; isAllCaps = false
            background = Neon.ghostButton(this@AccountActivity); setTextColor(pal.accent)
        }
        fun go(isNew: Boolean) {
            val e = email.text.toString(); val p = pass.text.toString()
            if (e.isBlank() || p.isBlank()) { status.text = "Escribe tu correo y tu contraseña"; return }
            signIn.isEnabled = false; create.isEnabled = false
            status.text = if (isNew) "Creando tu cuenta…" else "Entrando…"
            Thread {
                val error = ServerLink.signIn(applicationContext, e, p, isNew)
                runOnUiThread {
                    signIn.isEnabled = true; create.isEnabled = true
                    if (error != null) { status.text = error; return@runOnUiThread }
                    // Con sesión: trae el respaldo (o sube lo local).
                    BackupSync.onSession(this)
                    Toast.makeText(this, "¡Listo! Sesión iniciada", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.start()
        }
        signIn.setOnClickListener { go(false) }
        create.setOnClickListener { go(true) }
        root.addView(signIn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        root.addView(create, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        root.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Obligatoria: sin cuenta no se vuelve a la app.
        if (mandatory && !ServerLink.hasAccount(this)) finishAffinity() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}
