// Hosts the Bible reader in an iframe of its own and relays its requests to the native 'bible'
// action; native replies come back through receive and are posted on to the frame.
(function () {
  var frame = null, daily = 0;
  addEventListener('message', function (e) {
    if (frame && e.source === frame.contentWindow) send('bible', e.data);
  });
  window.MinutoBibleHost = {
    // frameSource is minuto_bible_frame.js; it runs inside the frame's own blank document.
    install: function (frameSource) {
      frame = document.createElement('iframe');
      frame.title = 'Biblia';
      document.getElementById('bible').appendChild(frame);
      var script = frame.contentDocument.createElement('script');
      script.textContent = frameSource;
      frame.contentDocument.body.appendChild(script);
    },
    refreshDaily: function () { send('bible', { kind: 'daily', id: 'refresh-' + (++daily) }); },
    // reply: {kind, id, data} or {kind, id, error}.
    receive: function (reply) { if (frame) frame.contentWindow.postMessage(reply, '*'); }
  };
})();
