// The Google sign-in gate: a cover over the page until the account is known to be signed in.
(function () {
  var gate = document.createElement('div');
  gate.id = 'minuto-auth-gate';
  document.body.appendChild(gate);
  function show(text, button, action) {
    gate.hidden = false;
    gate.innerHTML = '<div><h1>Oración Ejemplo</h1><p>' + esc(text) + '</p>' + (button ? '<button>' + button + '</button>' : '') + '</div>';
    if (button) gate.querySelector('button').onclick = function () { send(action); };
  }
  window.MinutoAuthGate = {
    checking: function () { show('Comprobando tu sesión…'); },
    signedOut: function (message) { show(message || 'Inicia sesión con tu cuenta de Google para orar con nosotros.', 'Continuar con Google', 'auth-google'); },
    authenticated: function () { gate.hidden = true; },
    unavailable: function () { show('No pudimos comprobar tu sesión. Revisa tu conexión.', 'Reintentar', 'auth-retry'); },
    loading: function () { show('Conectando con Google…'); },
    failed: function (reason) { show(reason, 'Continuar con Google', 'auth-google'); }
  };
  MinutoAuthGate.checking();
  send('ready');
})();
