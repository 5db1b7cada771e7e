/*
 * Callable that asks the view model to open settings, passing false.
 */
package nl.meldaria.myai

internal class SignInSettingsAction(
    private val vm: DeskViewModel,
) : (() -> Unit) {
    override fun invoke() {
        vm.openSettings(false)
    }
}
