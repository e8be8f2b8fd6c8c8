// The page half of the wallet bridge, run at the start of every platform document. It registers
// the app as a Wallet Standard Solana wallet and passes each request to the app over the bridge
// object as JSON ({id, method, params}); the app answers {id, result} or {id, error}. Byte strings
// travel as base64. It also reports the page's API session ({method: "session"}) once per load.
(function () {
  'use strict';
  var config = __TELBEVAN_CONFIG__;
  var bridge = window[config.bridge];
  if (!bridge || location.origin !== config.origin) return;

  var waiting = {};
  var next = 1;
  bridge.onmessage = function (event) {
    var answer;
    try { answer = JSON.parse(event.data); } catch (e) { return; }
    var call = waiting[answer.id];
    if (!call) return;
    delete waiting[answer.id];
    if (answer.error) {
      var error = new Error(answer.error.message);
      error.code = answer.error.code;
      error.reason = answer.error.reason;
      call.reject(error);
    } else call.resolve(answer.result);
  };
  function request(method, params) {
    return new Promise(function (resolve, reject) {
      var id = next++;
      waiting[id] = { resolve: resolve, reject: reject };
      bridge.postMessage(JSON.stringify({ id: id, method: method, params: params || {} }));
    });
  }

  function toBase64(bytes) {
    var text = '';
    for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }
  function fromBase64(text) {
    var raw = atob(text);
    var bytes = new Uint8Array(raw.length);
    for (var i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
    return bytes;
  }
  var ALPHABET = '123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz';
  function fromBase58(text) {
    var bytes = [];
    for (var i = 0; i < text.length; i++) {
      var carry = ALPHABET.indexOf(text[i]);
      for (var j = 0; j < bytes.length; j++) {
        carry += bytes[j] * 58;
        bytes[j] = carry & 0xff;
        carry >>= 8;
      }
      while (carry) { bytes.push(carry & 0xff); carry >>= 8; }
    }
    for (var k = 0; k < text.length && text[k] === '1'; k++) bytes.push(0);
    return new Uint8Array(bytes.reverse());
  }

  var FEATURES = ['solana:signMessage', 'solana:signTransaction', 'solana:signIn'];
  var accounts = [];
  var listeners = [];
  function account(address) {
    return Object.freeze({
      address: address,
      publicKey: fromBase58(address),
      chains: [config.chain],
      features: FEATURES,
    });
  }
  function setAccounts(addresses) {
    accounts = addresses.map(account);
    listeners.forEach(function (listener) { listener({ accounts: accounts }); });
    return accounts;
  }

  var wallet = {
    version: '1.0.0',
    name: config.name,
    icon: config.icon,
    chains: [config.chain],
    get accounts() { return accounts.slice(); },
    features: {
      'standard:connect': {
        version: '1.0.0',
        connect: function (input) {
          return request('connect', { silent: !!(input && input.silent) })
            .then(function (result) { return { accounts: setAccounts(result.accounts) }; });
        },
      },
      'standard:disconnect': {
        version: '1.0.0',
        disconnect: function () {
          return request('disconnect').then(function () { setAccounts([]); });
        },
      },
      'standard:events': {
        version: '1.0.0',
        on: function (event, listener) {
          if (event !== 'change') return function () {};
          listeners.push(listener);
          return function () { listeners = listeners.filter(function (l) { return l !== listener; }); };
        },
      },
      'solana:signMessage': {
        version: '1.0.0',
        signMessage: function () {
          return Promise.all(Array.prototype.map.call(arguments, function (input) {
            return request('signMessage', { message: toBase64(input.message) }).then(function (result) {
              return {
                signedMessage: fromBase64(result.signedMessage),
                signature: fromBase64(result.signature),
                signatureType: 'ed25519',
              };
            });
          }));
        },
      },
      'solana:signTransaction': {
        version: '1.0.0',
        supportedTransactionVersions: ['legacy', 0],
        signTransaction: function () {
          return Promise.all(Array.prototype.map.call(arguments, function (input) {
            return request('signTransaction', { transaction: toBase64(input.transaction) }).then(function (result) {
              return { signedTransaction: fromBase64(result.signedTransaction) };
            });
          }));
        },
      },
      'solana:signIn': {
        version: '1.0.0',
        signIn: function () {
          return Promise.all(Array.prototype.map.call(arguments, function (input) {
            input = input || {};
            return request('signIn', {
              domain: input.domain,
              address: input.address,
              statement: input.statement,
              nonce: input.nonce,
              issuedAt: input.issuedAt,
              expirationTime: input.expirationTime,
            }).then(function (result) {
              setAccounts([result.account]);
              return {
                account: accounts[0],
                signedMessage: fromBase64(result.signedMessage),
                signature: fromBase64(result.signature),
                signatureType: 'ed25519',
              };
            });
          }));
        },
      },
    },
  };

  // The Wallet Standard's registration handshake, from either side's start.
  function register(api) { api.register(wallet); }
  try {
    window.dispatchEvent(new CustomEvent('wallet-standard:register-wallet', { detail: register }));
  } catch (e) {}
  try {
    window.addEventListener('wallet-standard:app-ready', function (event) { register(event.detail); });
  } catch (e) {}

  // The page's API session, for the app to renew when it has gone.
  fetch(config.api + '/sessions/current', { credentials: 'include' }).then(function (response) {
    if (response.status === 401) return { signedIn: false, wallet: null };
    if (!response.ok) return null;
    return response.json().then(function (body) { return { signedIn: true, wallet: body.wallet || null }; });
  }).then(function (session) {
    if (session) bridge.postMessage(JSON.stringify({ method: 'session', params: session }));
  }, function () {});
})();
