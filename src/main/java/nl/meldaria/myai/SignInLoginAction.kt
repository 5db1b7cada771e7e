/*
 * Saves the entered base URL through the view model, then opens that server's login page in a
 * Custom Tab.
 */
package nl.meldaria.myai

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState

internal class SignInLoginAction(
    private val vm: DeskViewModel,
    private val ctx: Context,
    private val baseState: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        vm.saveBaseUrl(baseState.value)
        // Trailing slashes are stripped so "host/" and "host" both give
        // "host/oauth/login.php?app=1".
        val base = baseState.value.trim().trimEnd('/')
        val url = "$base/oauth/login.php?app=1"
        CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(url))
    }
}
