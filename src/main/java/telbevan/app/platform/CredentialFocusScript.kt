package telbevan.app.platform

/**
 * The page side of the credential-focus signal: a document-start script that tells the app, on
 * the `telbevanCredentialFocus` channel, when a password or code field gains or loses focus and
 * when a passkey prompt opens and settles, so that the system's own prompts count as a brief
 * absence.
 */
object CredentialFocusScript {
    enum class Signal { FOCUS, BLUR, PASSKEY, PASSKEY_DONE }

    val SOURCE: String = """
        (function () {
          var channel = window.telbevanCredentialFocus;
          if (!channel) return;
          function isCredential(el) {
            if (!el || el.tagName !== 'INPUT') return false;
            var auto = (el.getAttribute('autocomplete') || '').toLowerCase();
            return el.type === 'password' || /password|one-time-code|webauthn/.test(auto);
          }
          document.addEventListener('focusin', function (e) {
            if (isCredential(e.target)) channel.postMessage('focus');
          }, true);
          document.addEventListener('focusout', function (e) {
            if (isCredential(e.target)) channel.postMessage('blur');
          }, true);
          var credentials = navigator.credentials;
          if (!credentials) return;
          ['get', 'create'].forEach(function (name) {
            var original = credentials[name] && credentials[name].bind(credentials);
            if (!original) return;
            credentials[name] = function (options) {
              if (!options || !options.publicKey) return original(options);
              channel.postMessage('passkey');
              var done = function () { channel.postMessage('passkey-done'); };
              var asked = original(options);
              asked.then(done, done);
              return asked;
            };
          });
        })();
    """.trimIndent()

    fun parse(message: String?): Signal? = when (message) {
        "focus" -> Signal.FOCUS
        "blur" -> Signal.BLUR
        "passkey" -> Signal.PASSKEY
        "passkey-done" -> Signal.PASSKEY_DONE
        else -> null
    }
}
