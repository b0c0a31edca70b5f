// Native-to-page events: RedesignActivity calls these through window.MinutoReplica once the page is ready.
window.MinutoReplica = {
  // Only the countdown number changes, so forms on other tabs keep their focus.
  setSeconds: function (n) { s.seconds = n; var e = document.getElementById('secs'); if (e && s.prayer === 'running') e.textContent = n; },
  // state is 'running', 'done' or 'ready'.
  setPrayer: function (state, seconds) { s.prayer = state; s.seconds = seconds; draw(false); },
  toast: function (message) {
    var t = document.getElementById('toast');
    t.textContent = message; t.hidden = false;
    clearTimeout(t.timer); t.timer = setTimeout(function () { t.hidden = true; }, 4000);
  },
  // post: {active, id, slug, title, excerpt, body, imageUrl}; the first load and live updates show alike.
  applyPost: function (post) { s.post = post; draw(false); },
  applyLivePost: function (post) { s.post = post; draw(false); },
  // account: {name, email} or null.
  setAccount: function (account) { s.account = account; draw(false); },
  // prefs: {theme, voice, font, contrast, reduced}, as saved by the 'preferences' action.
  setPreferences: function (prefs) { s.prefs = prefs; draw(false); },
  closeSchedule: function (message) { s.modal = ''; draw(false); MinutoReplica.toast(message); }
};
