package telbevan.app

import android.app.Application
import android.webkit.WebView

import telbevan.app.net.ActiveNetwork
import telbevan.app.net.Network
import telbevan.app.net.NetworkConfig

/**
 * Process start. Installs the build's [NetworkConfig] and pins the WebView data directory
 * suffix it names.
 */
class WalletApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    // Runs before any activity starts. WebView.setDataDirectorySuffix only works before the
    // process creates its first WebView.
    val config = NetworkConfig.of(Network.BUILD)
    ActiveNetwork.install(config)
    // WebView data isolation per mode; no suffix is set when `webViewDataSuffix` is null.
    config.webViewDataSuffix?.let { WebView.setDataDirectorySuffix(it) }
  }
}
