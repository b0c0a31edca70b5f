// The Bible reader (RV1909) inside the frame. Requests go to the parent page as
// {kind, id, ...fields}; replies arrive as {kind, id, data} or {kind, id, error}.
var b = { view: 'Hoy', daily: null, books: [], book: null, chapter: 0, verses: [], q: '', results: [], favorites: [], message: '' }, asked = 0;
function ask(kind, fields) {
  var m = fields || {};
  m.kind = kind; m.id = kind + '-' + (++asked);
  parent.postMessage(m, '*');
}
function esc(t) { return String(t == null ? '' : t).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }
function view(name) { b.view = name; b.message = ''; if (name === 'Favoritos') ask('favorites'); render(); }
function chapter(code, n) { b.book = b.books.filter(function (x) { return x.code === code; })[0] || { code: code, name: code, chapters: n }; b.chapter = n; b.verses = []; b.view = 'Capítulo'; ask('chapter', { book: code, chapter: n }); render(); }
function verse(v, actions) {
  var args = "('" + esc(v.book_code) + "'," + v.chapter + ',' + v.verse + ')';
  return '<p><b>' + esc(v.book_name + ' ' + v.chapter + ':' + v.verse) + '</b> ' + esc(v.text) + '<br>' +
    actions.map(function (a) { return '<button onclick="' + a[1] + args + '">' + a[0] + '</button>'; }).join('') + '</p>';
}
function listen(code, c, v) { ask('audio', { book: code, chapter: c, verse: v }); }
function save(code, c, v) { ask('addFavorite', { book: code, chapter: c, verse: v }); }
function remove(code, c, v) { ask('removeFavorite', { book: code, chapter: c, verse: v }); }
function read(code, c) { chapter(code, c); }
function render() {
  var cs = parent.getComputedStyle(parent.document.body), h = '';
  document.body.style.cssText = 'margin:0;font:' + cs.font + ';color:' + cs.color;
  h += '<style>button{font:inherit;margin:2px 4px 2px 0;padding:4px 10px;border-radius:14px;border:1px solid currentColor;background:none;color:inherit}' +
    'button.on{font-weight:700}input{font:inherit;padding:4px}</style><h2>Biblia</h2>' +
    ['Hoy', 'Libros', 'Buscar', 'Favoritos'].map(function (t) { return '<button' + (b.view === t ? ' class="on"' : '') + ' onclick="view(\'' + t + '\')">' + t + '</button>'; }).join('');
  if (b.message) h += '<p><i>' + esc(b.message) + '</i></p>';
  if (b.view === 'Hoy') h += b.daily ? verse(b.daily, [['Escuchar', 'listen'], ['Guardar', 'save'], ['Leer capítulo', 'read']]) : '<p>Cargando el versículo del día…</p>';
  if (b.view === 'Libros') {
    if (b.book) {
      h += '<h3>' + esc(b.book.name) + '</h3><button onclick="b.book=null;render()">Todos los libros</button><br>';
      for (var n = 1; n <= b.book.chapters; n++) h += '<button onclick="chapter(\'' + esc(b.book.code) + '\',' + n + ')">' + n + '</button>';
    } else ['OT', 'NT'].forEach(function (t) {
      h += '<h3>' + (t === 'OT' ? 'Antiguo Testamento' : 'Nuevo Testamento') + '</h3>' + b.books.filter(function (x) { return x.testament === t; })
        .map(function (x) { return '<button onclick="b.book=b.books.filter(function(y){return y.code===\'' + esc(x.code) + '\'})[0];render()">' + esc(x.name) + '</button>'; }).join('');
    });
  }
  if (b.view === 'Capítulo') {
    var last = b.book.chapters || b.chapter;
    h += '<h3>' + esc(b.book.name + ' ' + b.chapter) + '</h3>' +
      (b.chapter > 1 ? '<button onclick="chapter(\'' + esc(b.book.code) + '\',' + (b.chapter - 1) + ')">‹</button>' : '') +
      (b.chapter < last ? '<button onclick="chapter(\'' + esc(b.book.code) + '\',' + (b.chapter + 1) + ')">›</button>' : '') +
      '<button onclick="listen(\'' + esc(b.book.code) + '\',' + b.chapter + ',0)">Escuchar capítulo</button>' +
      b.verses.map(function (v) { return verse(v, [['Escuchar', 'listen'], ['Guardar', 'save']]); }).join('');
  }
  if (b.view === 'Buscar') h += '<form onsubmit="b.q=this.q.value;ask(\'search\',{q:b.q});return false"><input name="q" minlength="2" maxlength="80" value="' + esc(b.q) + '"> <button>Buscar</button></form>' +
    b.results.map(function (v) { return verse(v, [['Leer capítulo', 'read']]); }).join('');
  if (b.view === 'Favoritos') h += b.favorites.length ? b.favorites.map(function (v) { return verse(v, [['Escuchar', 'listen'], ['Quitar', 'remove']]); }).join('') : '<p>Aún no guardas versículos.</p>';
  document.body.innerHTML = h;
}
addEventListener('message', function (e) {
  var r = e.data, d = r.data || {};
  if (e.source !== parent) return;
  if (r.error) b.message = r.error;
  else if (r.kind === 'daily') b.daily = d;
  else if (r.kind === 'books') b.books = d.books || [];
  else if (r.kind === 'chapter') b.verses = d.verses || [];
  else if (r.kind === 'search') b.results = d.results || [];
  else if (r.kind === 'audio') b.message = d.message;
  else { b.favorites = d.favorites || []; if (r.kind === 'addFavorite') b.message = 'Versículo guardado en Favoritos.'; }
  // A daily refresh only repaints while the daily verse is shown, so typing elsewhere is kept.
  if (r.kind !== 'daily' || b.view === 'Hoy') render();
});
render();
ask('daily');
ask('books');
