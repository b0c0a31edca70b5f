// Headless Chromium check of RedesignActivity's page (assets under src/main/assets).
// Usage: node check.js [repo-dir] [screenshot-dir]    (needs /usr/bin/chromium; no npm packages)
// Loads the page the way RedesignActivity does (same base URL, same status-row strip, scripts injected
// in the same order, same readiness probe), with a fake window.MinutoNative recording perform calls.
'use strict';
const fs = require('fs'), path = require('path'), os = require('os'), { spawn } = require('child_process');
const repo = process.argv[2] || '/work/main', shots = process.argv[3];
const assets = path.join(repo, 'src/main/assets'), kt = path.join(repo, 'src/main/java/com/elneria/app');
const read = f => fs.readFileSync(path.join(assets, f), 'utf8');
const BASE = 'https://appassets.androidplatform.net/minuto/';
const html = read('minuto_design_reference.html').replace('<div class="status"><span>9:41</span><span>●●● ▰ 100%</span></div>', '');
const modes = [...fs.readFileSync(path.join(kt, 'ui/ScheduleMode.kt'), 'utf8').matchAll(/[A-Z]+\("([^"]+)"\)/g)].map(m => m[1]);

const profile = fs.mkdtempSync(path.join(os.tmpdir(), 'web-check-profile-'));
const chrome = spawn('/usr/bin/chromium', ['--headless', '--no-sandbox', '--disable-gpu', '--disable-background-networking',
  '--disable-component-update', '--disable-sync', '--no-first-run', '--user-data-dir=' + profile,
  '--remote-debugging-pipe', '--window-size=412,900', 'about:blank'], { stdio: ['ignore', 'ignore', 'pipe', 'pipe', 'pipe'] });
let seq = 0, buf = '', session;
const waiting = new Map(), listeners = [];
chrome.stdio[4].on('data', d => {
  buf += d;
  let i;
  while ((i = buf.indexOf('\0')) >= 0) {
    const m = JSON.parse(buf.slice(0, i)); buf = buf.slice(i + 1);
    if (m.id && waiting.has(m.id)) { const [ok, ko] = waiting.get(m.id); waiting.delete(m.id); m.error ? ko(new Error(JSON.stringify(m.error))) : ok(m.result); }
    else listeners.forEach(l => l(m));
  }
});
const cdp = (method, params = {}, sessionId = session) => new Promise((ok, ko) => {
  const id = ++seq; waiting.set(id, [ok, ko]);
  chrome.stdio[3].write(JSON.stringify({ id, method, params, sessionId }) + '\0');
});
const once = method => new Promise(ok => listeners.push(function l(m) { if (m.method === method) { listeners.splice(listeners.indexOf(l), 1); ok(m.params); } }));
async function js(expression) {
  const r = await cdp('Runtime.evaluate', { expression, awaitPromise: true, returnByValue: true });
  if (r.exceptionDetails) throw new Error('JS error in ' + expression.slice(0, 120) + ': ' + JSON.stringify(r.exceptionDetails.exception?.description || r.exceptionDetails.text));
  return r.result.value;
}
const tick = () => js('new Promise(r=>setTimeout(r,60))');
let failures = 0, checks = 0;
function check(name, ok, detail) { checks++; if (!ok) { failures++; console.log('FAIL', name, detail === undefined ? '' : JSON.stringify(detail)); } else console.log('ok  ', name); }
const pool = [];
async function took(name, action, expect) {        // expect: [action, payload subset]
  await tick();
  pool.push(...JSON.parse(await js('JSON.stringify(__calls.splice(0))')).map(([a, p]) => [a, JSON.parse(p)]));
  const hit = pool.find(([a, p]) => a === expect[0] && Object.entries(expect[1]).every(([k, v]) => JSON.stringify(p[k]) === JSON.stringify(v)));
  check(name, hit, pool);
  pool.splice(0, hit ? pool.indexOf(hit) + 1 : pool.length);   // calls up to the match are used up
  return hit && hit[1];
}
const click = (sel, text, inFrame) => js(`(()=>{const d=${inFrame ? "document.querySelector('#bible iframe').contentDocument" : 'document'};
  const e=[...d.querySelectorAll(${JSON.stringify(sel)})].find(e=>e.textContent.trim()===${JSON.stringify(text)}&&!e.closest('[hidden]'));
  if(!e)throw new Error('no '+${JSON.stringify(sel + ' ' + text)});e.click();return true})()`);
const text = sel => js(`(document.querySelector(${JSON.stringify(sel)})||{}).textContent||''`);
const frameText = () => js("document.querySelector('#bible iframe').contentDocument.body.textContent");
const shot = async name => { if (shots) fs.writeFileSync(path.join(shots, name + '.png'), Buffer.from((await cdp('Page.captureScreenshot')).data, 'base64')); };

(async () => {
  const { targetId } = await cdp('Target.createTarget', { url: 'about:blank' }, undefined);
  session = (await cdp('Target.attachToTarget', { targetId, flatten: true }, undefined)).sessionId;
  await cdp('Page.enable'); await cdp('Runtime.enable');
  listeners.push(m => {   // the page's confirm(): answered "Sí, cancelar" like RedesignActivity's dialog
    if (m.method === 'Page.javascriptDialogOpening') { dialogs.push(m.params.message); cdp('Page.handleJavaScriptDialog', { accept: true }); }
    if (m.method === 'Runtime.exceptionThrown') pageErrors.push(m.params.exceptionDetails.exception?.description || m.params.exceptionDetails.text);
    if (m.method === 'Fetch.requestPaused') cdp('Fetch.' + (m.params.request.url === BASE ? 'fulfillRequest' : 'failRequest'), m.params.request.url === BASE
      ? { requestId: m.params.requestId, responseCode: 200, responseHeaders: [{ name: 'Content-Type', value: 'text/html; charset=utf-8' }], body: Buffer.from(html).toString('base64') }
      : { requestId: m.params.requestId, errorReason: 'BlockedByClient' });
  });
  const dialogs = [], pageErrors = [];
  await cdp('Fetch.enable', { patterns: [{ urlPattern: '*' }] });
  await cdp('Page.addScriptToEvaluateOnNewDocument', { source: 'window.__calls=[];window.MinutoNative={perform:function(a,p){__calls.push([String(a),String(p)])}}' });
  const loaded = once('Page.loadEventFired');
  await cdp('Page.navigate', { url: BASE });
  await loaded;

  // The startup chain of onPageFinished.
  await js(read('minuto_bridge.js'));
  await js(read('minuto_auth_gate.js'));
  check('readiness probe', await js("Boolean(window.MinutoReplica && window.MinutoAuthGate && document.getElementById('minuto-auth-gate'))") === true);
  await js(read('minuto_bible_parent.js'));
  await js('window.MinutoBibleHost?.install(' + JSON.stringify(read('minuto_bible_frame.js')).replace(/<\//g, '<\\/') + ')');
  await js(read('minuto_schedule_live.js'));
  check('status row stripped', !(await js('document.body.innerHTML')).includes('9:41'));
  check('globals s and draw', await js("typeof s==='object'&&typeof draw==='function'&&'tab' in s&&'modal' in s&&'audio' in s&&s.tab==='Inicio'"));
  for (const [obj, names] of [['MinutoReplica', 'setSeconds setPrayer toast applyPost applyLivePost setAccount setPreferences closeSchedule'],
    ['MinutoAuthGate', 'checking signedOut authenticated unavailable loading failed'], ['MinutoBibleHost', 'install refreshDaily receive'],
    ['MinutoScheduleLive', 'receive receiveError reload receivePicker']])
    check(obj + ' API', await js(`${JSON.stringify(names.split(' '))}.every(n=>typeof window.${obj}[n]==='function')`));
  check('gate shows checking', (await text('#minuto-auth-gate')).includes('Comprobando') && !(await js("document.getElementById('minuto-auth-gate').hidden")));
  await took('ready sent', null, ['ready', {}]);
  await took('frame asks daily', null, ['bible', { kind: 'daily' }]);
  await took('frame asks books', null, ['bible', { kind: 'books' }]);
  await shot('1-gate');

  // Every script literal RedesignActivity and its helpers evaluate, with sample values for the templates.
  const sample = { 'JSONObject.quote(message)': '"Mensaje"', 'JSONObject.quote(partial)': '"Parcial"', 'JSONObject.quote(reason)': '"Motivo"',
    'JSONObject.quote(field)': '"date"', 'JSONObject.quote(iso)': '"2030-01-06"', 'JSONObject.quote(label)': '"07:30"', remaining: '42', seconds: '42',
    payload: '{"kind":"audio","id":"x","data":{"message":"Leyendo."}}', value: 'null', 'JSONObject.quote(msg)': '"Aviso"',
    it: '{"month":"2000-01","days":[],"upcoming":[],"stats":{}}', 'JSONObject.quote(errorMessage(it as Exception))': '"Error"' };
  const literals = fs.readdirSync(kt).filter(f => f.endsWith('.kt')).flatMap(f => [...fs.readFileSync(path.join(kt, f), 'utf8')
    .matchAll(/(?:\bjs|evaluateJavascript)\(\s*"((?:[^"\\]|\\.)*)"/g)].map(m => m[1]));
  let ran = 0;
  for (let lit of literals) {
    if (lit.includes('$name(') || lit.endsWith('(')) continue;   // event(name, payload): covered by the MinutoReplica calls below
    const src = lit.replace(/\$\{([^}]*(?:\([^)]*\))?[^}]*)\}|\$(\w+)/g, (all, a, b) => { const v = sample[a || b]; if (v === undefined) throw new Error('no sample for ' + all); return v; }).replace(/\\"/g, '"').replace(/\\\\/g, '\\');
    await js(src); ran++;
  }
  check('all ' + ran + ' Kotlin script literals evaluate', ran >= 20, ran);
  await js("s.modal='';s.tab='Inicio';s.audio=false;s.prayer='ready';s.cal=null;s.calError='';Object.assign(s.form,{time:'',date:today,endDate:today});draw(true)");
  await tick(); await js('__calls.splice(0)'); pool.length = 0;

  // Auth gate states and their buttons.
  await js('window.MinutoAuthGate?.signedOut()'); await click('#minuto-auth-gate button', 'Continuar con Google');
  await took('signed out -> auth-google', null, ['auth-google', {}]);
  await js('window.MinutoAuthGate?.unavailable()'); await click('#minuto-auth-gate button', 'Reintentar');
  await took('unavailable -> auth-retry', null, ['auth-retry', {}]);
  await js('window.MinutoAuthGate?.loading()'); check('loading shown', (await text('#minuto-auth-gate')).includes('Google'));
  await js('window.MinutoAuthGate?.failed("Google no autorizo el acceso a esta cuenta.")');
  check('failed shows reason', (await text('#minuto-auth-gate')).includes('no autorizo'));
  await js("window.MinutoAuthGate?.signedOut('Tu sesion esta cerrada. Inicia sesion para continuar.')");
  check('signed out message', (await text('#minuto-auth-gate')).includes('Tu sesion esta cerrada'));
  await js('window.MinutoAuthGate?.authenticated()');
  check('authenticated hides gate', await js("document.getElementById('minuto-auth-gate').hidden"));

  // Current call, live update, share and listen.
  const post = { active: true, id: 'p1', slug: 'llamado', title: 'Por la paz', excerpt: 'Oremos un minuto.', body: 'Texto completo.', imageUrl: 'https://admin.oracion-ejemplo.example/x.webp' };
  await js('window.MinutoReplica?.applyPost(' + JSON.stringify(post) + ')');
  check('call shown', (await text('#view')).includes('Por la paz'));
  await js('window.MinutoReplica?.applyLivePost(' + JSON.stringify({ ...post, title: 'Por las familias' }) + ')');
  check('live update shown', (await text('#view')).includes('Por las familias'));
  await shot('2-inicio');
  await click('#view button', 'Leer y compartir');
  check('post modal open', await js("s.modal==='post'") && (await text('#modal')).includes('Texto completo.'));
  await click('#modal button', 'Escuchar'); await took('listen -> audio', null, ['audio', {}]);
  await js('s.audio=true;draw(false)'); check('audio on shows stop', (await text('#modal')).includes('Detener lectura'));
  await js('s.audio=false;draw(false)');
  await click('#modal button', 'Compartir'); await took('share', null, ['share', {}]);
  const back = "if(s.modal){s.modal='';draw(false)}else if(s.tab!=='Inicio'){s.tab='Inicio';draw(true)}";
  await js(back); check('back closes modal', await js("s.modal===''&&document.getElementById('modal').hidden"));
  await js("window.MinutoReplica?.applyLivePost(" + JSON.stringify({ ...post, active: false }) + ')');
  check('no active call', (await text('#view')).includes('No hay un llamado vigente'));
  await js('window.MinutoReplica?.applyLivePost(' + JSON.stringify(post) + ')');

  // Tabs.
  for (const t of ['Orar', 'Calendario', 'Cuenta', 'Inicio']) {
    await click('#tabs button', t);
    check('tab ' + t, await js(`s.tab===${JSON.stringify(t)}&&document.querySelector('#tabs .on').textContent===${JSON.stringify(t)}`) &&
      (t === 'Inicio' ? (await text('#view')).includes('Oración Ejemplo') : (await text('#view h1')) === t));
    if (t === 'Calendario') await took('calendar asked on open', null, ['calendar', { month: await js('s.month') }]);
  }
  check('Bible only on Inicio', !(await js("document.getElementById('bible').hidden")));
  await click('#tabs button', 'Orar'); await js(back); check('back returns to Inicio', await js("s.tab==='Inicio'"));

  // Prayer.
  await click('#tabs button', 'Orar');
  await click('#view button', 'Orar 1 minuto'); await took('pray -> prayer-toggle', null, ['prayer-toggle', {}]);
  await js("s.tab='Orar';window.MinutoReplica?.setPrayer('running',60)"); await js('window.MinutoReplica?.setSeconds(42)');
  check('countdown shows 42', (await text('#secs')) === '42');
  await shot('3-orar');
  await js("window.MinutoReplica?.setPrayer('done',0)"); check('done shown', (await text('#view')).includes('completada'));
  await js("window.MinutoReplica?.setPrayer('ready',60)"); check('ready shows 60', (await text('#secs')) === '60');
  await js('window.MinutoReplica?.toast("Hola")'); check('toast', (await text('#toast')) === 'Hola' && !(await js("document.getElementById('toast').hidden")));

  // Account and preferences.
  await click('#tabs button', 'Cuenta');
  await click('#view button', 'Iniciar sesión con Google'); await took('signed-out account -> account', null, ['account', {}]);
  await js('window.MinutoReplica?.setAccount({"name":"Ana","email":"ana@example.com"})');
  check('account shown', (await text('#view')).includes('ana@example.com'));
  await click('#view button', 'Mi cuenta'); await took('account dialog -> account', null, ['account', {}]);
  await js('window.MinutoReplica?.setPreferences({"theme":"Claro","voice":"Voz 1","font":1.0,"contrast":false,"reduced":false})');
  await js("(e=>{e.value='Oscuro';e.dispatchEvent(new Event('change'))})(document.querySelectorAll('#view select')[0])");
  await took('theme -> preferences', null, ['preferences', { theme: 'Oscuro', voice: 'Voz 1', font: 1, contrast: false, reduced: false }]);
  check('dark theme applied', await js("document.body.classList.contains('dark')"));
  await js("(e=>{e.value='Voz 3';e.dispatchEvent(new Event('change'))})(document.querySelectorAll('#view select')[1])");
  await took('voice -> preferences', null, ['preferences', { voice: 'Voz 3' }]);
  await js("(e=>{e.value='1.2';e.dispatchEvent(new Event('change'))})(document.querySelector('#view input[type=range]'))");
  await took('font -> preferences', null, ['preferences', { font: 1.2 }]);
  await js("document.querySelectorAll('#view input[type=checkbox]')[0].click()");
  await took('contrast -> preferences', null, ['preferences', { contrast: true }]);
  await js("document.querySelectorAll('#view input[type=checkbox]')[1].click()");
  await took('reduced -> preferences', null, ['preferences', { reduced: true, theme: 'Oscuro', voice: 'Voz 3', font: 1.2, contrast: true }]);
  await js('window.MinutoReplica?.setPreferences({"theme":"Auto","voice":"Voz 2","font":1.3,"contrast":false,"reduced":false})');
  check('preferences sent at start shown', await js("document.querySelectorAll('#view select')[1].value==='Voz 2'&&document.querySelectorAll('#view select')[0].value==='Auto'"));
  await shot('4-cuenta');
  await js('window.MinutoReplica?.setAccount(null)');

  // Calendar, cancel, schedule.
  await click('#tabs button', 'Calendario');
  const month = await js('s.month');
  await took('calendar month', null, ['calendar', { month }]);
  const id = '0f8fad5b-d9cb-469f-a165-70867728950e';
  await js('window.MinutoScheduleLive?.receive(' + JSON.stringify({ month, days: [{ day: month + '-03', sessions: 1, seconds: 60 }],
    upcoming: [{ id, scheduledFor: '2030-01-06T12:30:00Z', title: 'Por la paz' }], stats: { completed: 1, minutes: 1, currentStreak: 1, bestStreak: 2 } }) + ')');
  check('verified day marked', await js("document.querySelectorAll('.grid .ok').length===1&&document.querySelector('.grid .ok').textContent==='3'"));
  check('upcoming listed', (await text('#view')).includes('Por la paz'));
  await shot('5-calendario');
  await click('#view button', 'Cancelar');
  check('confirm text', dialogs.at(-1) === '¿Cancelar este recordatorio?', dialogs);
  await took('cancel-schedule', null, ['cancel-schedule', { id }]);
  await js("window.MinutoScheduleLive?.receive({month:'1999-01',days:[],upcoming:[],stats:{}})");
  check('stale month ignored', (await text('#view')).includes('Por la paz'));
  await js("window.MinutoScheduleLive?.receiveError('Inicia sesión en Cuenta para consultar tu calendario.')");
  check('calendar error shown', (await text('#view .err')).includes('Inicia sesión'));
  await click('#view button', '›'); await took('next month', null, ['calendar', {}]);
  check('month moved', await js('s.month') !== month);
  await click('#view button', '‹'); await took('previous month', null, ['calendar', { month }]);
  await js('window.MinutoScheduleLive?.reload()'); await took('reload', null, ['calendar', { month }]);

  await click('#view button', 'Agendar oración');
  check('schedule modal', await js("s.modal==='schedule'"));
  check('mode labels are ScheduleMode titles', JSON.stringify(await js("[...document.querySelectorAll('#modal select option')].map(o=>o.value)")) === JSON.stringify(modes), modes);
  const today = await js('s.form.date');
  await js("document.querySelector('#modal label:nth-of-type(2) button').click()");
  await took('pick-schedule-date', null, ['pick-schedule-date', { date: today }]);
  await js("window.MinutoScheduleLive?.receivePicker(\"date\",\"2030-01-06\")");
  await js("(e=>{e.value='Días específicos';e.dispatchEvent(new Event('change'))})(document.querySelector('#modal select'))");
  await js("[...document.querySelectorAll('#modal label')].find(l=>l.textContent.startsWith('Hasta')).querySelector('button').click()");
  await took('pick-schedule-end', null, ['pick-schedule-end', { endDate: today }]);
  await js("window.MinutoScheduleLive?.receivePicker(\"endDate\",\"2030-01-20\")");
  await click('#modal button', 'Elegir hora'); await took('pick-schedule-time', null, ['pick-schedule-time', { time: '' }]);
  check('Agendar waits for a time', await js("[...document.querySelectorAll('#modal button')].find(b=>b.textContent==='Agendar').disabled"));
  await js("window.MinutoScheduleLive?.receivePicker('time',\"07:30\")");
  await js("document.querySelectorAll('#modal input[type=checkbox]')[2].click()");
  await js("document.querySelectorAll('#modal input[type=checkbox]')[0].click()");
  await shot('6-agendar');
  await click('#modal button', 'Agendar');
  await took('schedule Días específicos', null, ['schedule', { mode: 'Días específicos', date: '2030-01-06', endDate: '2030-01-20', time: '07:30', weekdays: [1, 3] }]);
  await js("(e=>{e.value='Personalizada';e.dispatchEvent(new Event('change'))})(document.querySelector('#modal select'))");
  await js("(e=>{e.value='5';e.dispatchEvent(new Event('change'))})(document.querySelector('#modal input[type=number]'))");
  await click('#modal button', 'Agendar');
  await took('schedule Personalizada', null, ['schedule', { mode: 'Personalizada', intervalDays: 5 }]);
  for (const m of modes.filter(m => !['Días específicos', 'Personalizada'].includes(m))) {
    await js(`(e=>{e.value=${JSON.stringify(m)};e.dispatchEvent(new Event('change'))})(document.querySelector('#modal select'))`);
    await click('#modal button', 'Agendar');
    await took('schedule ' + m, null, ['schedule', { mode: m, date: '2030-01-06', time: '07:30' }]);
  }
  await js('window.MinutoReplica?.closeSchedule("Confirmados 3 recordatorios en el VPS.")');
  check('closeSchedule closes and tells', await js("s.modal===''") && (await text('#toast')).includes('Confirmados'));
  await click('#tabs button', 'Inicio');

  // Bible frame: daily, books, chapter, audio, favorites, search.
  const v = (n, t) => ({ book_code: 'JHN', book_name: 'Juan', chapter: 3, verse: n, text: t });
  const reply = (kind, data) => js(`window.MinutoBibleHost?.receive(${JSON.stringify({ kind, id: kind + '-x', data })})`);
  await reply('daily', v(16, 'Porque de tal manera amó Dios al mundo'));
  await reply('books', { books: [{ code: 'GEN', name: 'Génesis', chapters: 50, testament: 'OT' }, { code: 'JHN', name: 'Juan', chapters: 21, testament: 'NT' }] });
  await tick();
  check('daily verse shown', (await frameText()).includes('amó Dios'));
  await shot('7-biblia');
  await click('button', 'Escuchar', true); await took('daily audio', null, ['bible', { kind: 'audio', book: 'JHN', chapter: 3, verse: 16 }]);
  await reply('audio', { message: 'Lectura iniciada con tu voz seleccionada.' }); await tick();
  check('audio message shown', (await frameText()).includes('Lectura iniciada'));
  await click('button', 'Guardar', true); await took('daily save', null, ['bible', { kind: 'addFavorite', book: 'JHN', chapter: 3, verse: 16 }]);
  await js("window.MinutoBibleHost?.receive({kind:'addFavorite',id:'x',error:'Inicia sesión para guardar tus versículos.'})"); await tick();
  check('bible error shown', (await frameText()).includes('Inicia sesión para guardar'));
  await js('window.MinutoBibleHost?.refreshDaily()'); await took('refreshDaily', null, ['bible', { kind: 'daily' }]);
  await click('button', 'Libros', true); await click('button', 'Juan', true); await click('button', '3', true);
  await took('chapter', null, ['bible', { kind: 'chapter', book: 'JHN', chapter: 3 }]);
  await reply('chapter', { verses: [v(16, 'Porque de tal manera'), v(17, 'Porque no envió Dios')] }); await tick();
  check('chapter shown', (await frameText()).includes('Juan 3:17'));
  await click('button', 'Escuchar capítulo', true); await took('chapter audio', null, ['bible', { kind: 'audio', book: 'JHN', chapter: 3, verse: 0 }]);
  await click('button', '›', true); await took('next chapter', null, ['bible', { kind: 'chapter', book: 'JHN', chapter: 4 }]);
  await js("window.MinutoBibleHost?.receive({kind:'chapter',id:'x',error:'Capítulo no disponible.'})"); await tick();
  check('unavailable chapter drops the old verses', (await frameText()).includes('Juan 4') && !(await frameText()).includes('Juan 3:17'));
  await click('button', 'Favoritos', true); await took('favorites', null, ['bible', { kind: 'favorites' }]);
  await reply('favorites', { favorites: [v(16, 'Porque de tal manera')] }); await tick();
  await click('button', 'Quitar', true); await took('remove favorite', null, ['bible', { kind: 'removeFavorite', book: 'JHN', chapter: 3, verse: 16 }]);
  await click('button', 'Buscar', true);
  await js("(d=>{d.querySelector('input[name=q]').value='amor';d.querySelector('form button').click()})(document.querySelector('#bible iframe').contentDocument)");
  await took('search', null, ['bible', { kind: 'search', q: 'amor' }]);
  await reply('search', { results: [v(16, 'Porque de tal manera amó')] }); await tick();
  check('search results shown', (await frameText()).includes('Juan 3:16'));

  check('no page errors', pageErrors.length === 0, pageErrors);
  const size = fs.readdirSync(assets).filter(f => f.startsWith('minuto_')).reduce((n, f) => n + fs.statSync(path.join(assets, f)).size, 0);
  console.log(`assets ${size} bytes; ${checks - failures}/${checks} checks passed`);
  return failures;
})().then(f => finish(f ? 1 : 0), e => { console.error(e); finish(2); });
function finish(code) { chrome.on('exit', () => { fs.rmSync(profile, { recursive: true, force: true }); process.exit(code); }); chrome.kill(); }
