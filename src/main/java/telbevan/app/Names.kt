package telbevan.app

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The string [id] with the app's name in its placeholder, for texts shown outside Compose. */
fun Context.withAppName(@StringRes id: Int): CharSequence = getString(id, getString(R.string.app_name))

/** The app's name as the launcher shows it. */
@Composable
fun appName(): String = stringResource(R.string.app_name)

/** The service's name, for texts about the service rather than this app. */
@Composable
fun brandName(): String = stringResource(R.string.brand_name)

/** The string [id] with the app's name in its placeholder, if it has one. */
@Composable
fun named(@StringRes id: Int): String = stringResource(id, appName())
