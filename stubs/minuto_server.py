#!/usr/bin/env python3
# Stand-in for the app's server, for runs and tests on this machine: it serves both
# MinutoApi's base (BuildConfig.API_BASE) and the public site's live prayer-call endpoint
# (BuildConfig.SITE_API_BASE), all under http://HOST:PORT/api. Python 3 standard library only.
# State (accounts, tokens, sessions, commitments, favorites) lives in memory; the data file
# (current call and sample Bible) is read again on every request.
import argparse, base64, json, math, os, re, secrets, sys, threading, unicodedata, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DURATIONS = (1, 5, 10)
VERSION = "RV1909"


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def now():
    return datetime.now(timezone.utc)


def iso(dt):
    s = dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S")
    return s + (".%03d" % (dt.microsecond // 1000) if dt.microsecond // 1000 else "") + "Z"


INSTANT = re.compile(r"(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(?::\d{2})?)(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})")


def parse_instant(value):
    m = INSTANT.fullmatch(value) if isinstance(value, str) else None
    if not m:
        return None
    try:
        frac = (m.group(2) or "")[:6].ljust(6, "0")
        tz = "+00:00" if m.group(3) == "Z" else m.group(3)
        return datetime.fromisoformat(f"{m.group(1)}.{frac}{tz}").astimezone(timezone.utc)
    except ValueError:
        return None


def b64url(part):
    return base64.urlsafe_b64decode(part + "=" * (-len(part) % 4))


def fold(text):
    return "".join(c for c in unicodedata.normalize("NFD", text) if not unicodedata.combining(c)).casefold()


def is_int(v):
    return isinstance(v, int) and not isinstance(v, bool)


class State:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.accounts, self.sessions, self.commitments, self.idempotent = {}, {}, {}, {}
        self.access = {}     # token -> (account id, expiry)
        self.refresh = {}    # token -> account id
        self.favorites = {}  # account id -> [(book, chapter, verse)]

    def issue(self, account_id):
        access, refresh = "at_" + secrets.token_urlsafe(24), "rt_" + secrets.token_urlsafe(32)
        self.access[access] = (account_id, now() + timedelta(seconds=self.args.token_ttl))
        self.refresh[refresh] = account_id
        return {"session": {"accessToken": access, "refreshToken": refresh}, "user": self.accounts[account_id]}


class Handler(BaseHTTPRequestHandler):
    state: State = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.handle_api()

    do_POST = do_DELETE = do_GET

    def send_json(self, status, payload):
        raw = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(raw)

    def handle_api(self):
        method = self.command
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length > 0 else b""
            parts = urlsplit(self.path)
            self.query = {k: v[-1] for k, v in parse_qs(parts.query).items()}
            self.raw_body, self._data, self._body = raw, None, None
            path = parts.path
            if not (path == "/api" or path.startswith("/api/")):
                raise ApiError(404, "NOT_FOUND", "Ruta no encontrada.")
            path = path[4:].rstrip("/") or "/"
            allowed = False
            for route_method, pattern, name in ROUTES:
                m = re.fullmatch(pattern, path)
                if m:
                    allowed = True
                    if route_method == method:
                        with self.state.lock:
                            status, payload = 200, getattr(self, name)(*[unquote(g) for g in m.groups()])
                        break
            else:
                if allowed:
                    raise ApiError(405, "METHOD_NOT_ALLOWED", "Método no permitido.")
                raise ApiError(404, "NOT_FOUND", "Ruta no encontrada.")
        except ApiError as e:
            status, payload = e.status, {"message": e.message, "code": e.code}
        except Exception as e:
            status, payload = 500, {"message": f"Error interno del servidor: {e}", "code": "INTERNAL_ERROR"}
        self.send_json(status, payload)

    # ----- helpers -----
    @property
    def body(self):
        if self._body is None:
            try:
                self._body = json.loads(self.raw_body.decode("utf-8")) if self.raw_body.strip() else {}
            except (ValueError, UnicodeDecodeError):
                raise ApiError(400, "INVALID_JSON", "El cuerpo no es JSON válido.")
            if not isinstance(self._body, dict):
                raise ApiError(400, "INVALID_JSON", "El cuerpo debe ser un objeto JSON.")
        return self._body

    @property
    def data(self):
        if self._data is None:
            try:
                with open(self.state.args.data, encoding="utf-8") as f:
                    self._data = json.load(f)
            except (OSError, ValueError) as e:
                raise ApiError(500, "DATA_UNAVAILABLE", f"No se pudo leer el archivo de datos: {e}")
        return self._data

    def auth(self):
        header = self.headers.get("Authorization") or ""
        token = header[7:].strip() if header[:7].lower() == "bearer " else ""
        entry = self.state.access.get(token)
        if not entry:
            raise ApiError(401, "UNAUTHORIZED", "Inicia sesión para continuar.")
        if entry[1] <= now():
            raise ApiError(401, "TOKEN_EXPIRED", "La sesión expiró.")
        return entry[0]

    def current_post(self):
        call = self.data.get("current_call")
        if not isinstance(call, dict) or call.get("status") != "published":
            return None
        return call

    def post_title(self, slug):
        call = self.current_post()
        return call.get("title") or slug if call and call.get("slug") == slug else slug

    def duration(self, code="INVALID_DURATION"):
        minutes = self.body.get("durationMinutes")
        if not is_int(minutes) or minutes not in DURATIONS:
            raise ApiError(400, code, "La duración debe ser 1, 5 o 10 minutos.")
        return minutes

    def bible(self):
        bible = self.data.get("bible") or {}
        version = self.query.get("version") or (self.body.get("version") if self.command == "POST" else None)
        if version and version != bible.get("version", VERSION):
            raise ApiError(404, "VERSION_NOT_FOUND", "Versión de la Biblia no disponible.")
        return bible

    def book(self, bible, code):
        for b in bible.get("books", []):
            if b.get("code") == str(code).upper():
                return b
        raise ApiError(404, "BOOK_NOT_FOUND", "Libro no encontrado.")

    @staticmethod
    def verse_obj(book, chapter, number, text):
        return {"book_code": book["code"], "book_name": book["name"], "chapter": int(chapter), "verse": number, "text": text}

    def all_verses(self, bible):
        for book in bible.get("books", []):
            chapters = bible.get("verses", {}).get(book["code"], {})
            for ch in sorted(chapters, key=int):
                for i, text in enumerate(chapters[ch], 1):
                    yield self.verse_obj(book, ch, i, text)

    @staticmethod
    def chapter_texts(bible, book, chapter):
        texts = bible.get("verses", {}).get(book["code"], {}).get(str(int(chapter)))
        if texts is None:
            raise ApiError(404, "CHAPTER_NOT_FOUND", "Capítulo no disponible.")
        return texts

    def find_verse(self, bible, code, chapter, verse):
        book = self.book(bible, code)
        texts = self.chapter_texts(bible, book, chapter)
        if not (1 <= verse <= len(texts)):
            raise ApiError(404, "VERSE_NOT_FOUND", "Versículo no encontrado.")
        return self.verse_obj(book, chapter, verse, texts[verse - 1])

    def favorites_payload(self, account, bible):
        out = []
        for code, ch, v in self.state.favorites.get(account, []):
            try:
                out.append(self.find_verse(bible, code, ch, v))
            except ApiError:
                pass
        return {"favorites": out}

    # ----- auth -----
    def google(self):
        args, cred = self.state.args, self.body.get("credential")
        try:
            claims = json.loads(b64url(cred.split(".")[1]).decode("utf-8"))
            sub, email = claims.get("sub"), claims.get("email")
            assert isinstance(email, str) and "@" in email and isinstance(sub, (str, int))
        except Exception:
            raise ApiError(401, "INVALID_CREDENTIAL", "Credencial de Google inválida.")
        aud = claims.get("aud")
        if aud != args.client_id and not (isinstance(aud, list) and args.client_id in aud):
            raise ApiError(401, "INVALID_AUDIENCE", "La credencial de Google no es para esta aplicación.")
        if not email.lower().endswith("@gmail.com"):
            raise ApiError(403, "GMAIL_ONLY", "Solo se aceptan cuentas Gmail.")
        email = email.lower()
        account_id = str(uuid.uuid5(uuid.NAMESPACE_URL, "minuto-stub:" + email))
        name = claims.get("name") if isinstance(claims.get("name"), str) else None
        name = name or self.state.accounts.get(account_id, {}).get("display_name") or email.split("@")[0]
        self.state.accounts[account_id] = {"id": account_id, "email": email, "display_name": name}
        return self.state.issue(account_id)

    def refresh(self):
        token = self.body.get("refreshToken")
        if not isinstance(token, str) or not token:
            raise ApiError(400, "INVALID_REQUEST", "Falta refreshToken.")
        account_id = self.state.refresh.pop(token, None)
        if account_id is None:
            raise ApiError(401, "INVALID_REFRESH_TOKEN", "La sesión ya no es válida.")
        return self.state.issue(account_id)

    def me(self):
        return {"user": self.state.accounts[self.auth()]}

    def logout(self):
        for key, store in (("accessToken", self.state.access), ("refreshToken", self.state.refresh)):
            if isinstance(self.body.get(key), str):
                store.pop(self.body[key], None)
        return {"ok": True}

    # ----- prayer call and sessions -----
    def prayer_call(self):
        call = self.current_post()
        if call is None:
            raise ApiError(404, "NO_CURRENT_PRAYER_CALL", "No hay llamado publicado.")
        post = {"slug": "", "title": "", "excerpt": "", "body_html": "", "image_url": "", "published_at": "",
                "duration_options": list(DURATIONS), "prayer_enabled": True, **call}
        post["id"] = str(post.get("id") or uuid.uuid5(uuid.NAMESPACE_URL, "minuto-post:" + post["slug"]))
        post["cover_image_url"] = post.get("cover_image_url") or post["image_url"]
        post["updated_at"] = post.get("updated_at") or post["published_at"]
        return {"post": post}

    def session_start(self):
        account = self.auth()
        slug = self.body.get("postSlug")
        if not isinstance(slug, str) or not slug:
            raise ApiError(400, "INVALID_REQUEST", "Falta postSlug.")
        minutes = self.duration()
        call = self.current_post()
        post = {"slug": slug, "title": slug, "excerpt": ""}
        if call and call.get("slug") == slug:
            post.update(title=call.get("title") or slug, excerpt=call.get("excerpt", ""))
        ends = now() + timedelta(seconds=minutes * self.state.args.minute_seconds)
        ends = ends.replace(microsecond=ends.microsecond // 1000 * 1000)
        sid, token = str(uuid.uuid4()), "st_" + secrets.token_urlsafe(24)
        self.state.sessions[sid] = {"id": sid, "account": account, "token": token, "minutes": minutes,
                                    "slug": slug, "ends": ends, "completed": None}
        return {"sessionToken": token, "session": {"id": sid, "endsAt": iso(ends), "durationMinutes": minutes}, "post": post}

    def owned_session(self, sid):
        account = self.auth()
        s = self.state.sessions.get(sid)
        if not s or s["account"] != account:
            raise ApiError(404, "SESSION_NOT_FOUND", "Sesión de oración no encontrada.")
        if self.body.get("sessionToken") != s["token"]:
            raise ApiError(403, "INVALID_SESSION_TOKEN", "El token de la sesión no es válido.")
        return s

    def session_status(self, sid):
        s = self.owned_session(sid)
        left = max(0, math.ceil((s["ends"] - now()).total_seconds()))
        return {"session": {"id": sid, "secondsRemaining": left, "completed": s["completed"] is not None}}

    def session_complete(self, sid):
        s = self.owned_session(sid)
        if s["completed"] is None:
            if now() < s["ends"]:
                raise ApiError(409, "PRAYER_IN_PROGRESS", "La oración aún no termina.")
            s["completed"] = now()
        return {"ok": True, "session": {"id": sid, "completed": True}}

    # ----- commitments and calendar -----
    def schedule_any(self, kind):
        # Same account + clientRequestId (per endpoint) replays the first result.
        account, body = self.auth(), self.body
        crid = body.get("clientRequestId")
        key = (account, kind, crid) if isinstance(crid, str) and crid else None
        if key in self.state.idempotent:
            return self.state.idempotent[key]
        slug, tz = body.get("postSlug"), body.get("timeZone", "UTC")
        if not isinstance(slug, str) or not slug:
            raise ApiError(400, "INVALID_SCHEDULE", "Falta el llamado a programar.")
        minutes = self.duration("INVALID_SCHEDULE")
        if not isinstance(tz, str) or not tz:
            raise ApiError(400, "INVALID_SCHEDULE", "La zona horaria no es válida.")
        values = body.get("scheduledFor")
        if kind == "single":
            result = {"ok": True, **self.add_commitment(account, slug, minutes, tz, values, self.check_instant(values))}
        else:
            if not isinstance(values, list) or not 2 <= len(values) <= 31:
                raise ApiError(400, "INVALID_SCHEDULE", "La serie debe tener entre 2 y 31 fechas.")
            whens = [self.check_instant(v) for v in values]
            if any(a >= b for a, b in zip(whens, whens[1:])):
                raise ApiError(400, "INVALID_SCHEDULE", "Las fechas deben ir en orden creciente y sin repetirse.")
            items = [self.add_commitment(account, slug, minutes, tz, v, w) for v, w in zip(values, whens)]
            result = {"ok": True, "count": len(items), "items": items}
        if key:
            self.state.idempotent[key] = result
        return result

    def check_instant(self, value):
        when = parse_instant(value)
        if when is None:
            raise ApiError(400, "INVALID_SCHEDULE", "La fecha programada no es válida.")
        if when <= now():
            raise ApiError(400, "INVALID_SCHEDULE", "La fecha programada debe estar en el futuro.")
        return when

    def add_commitment(self, account, slug, minutes, tz, value, when):
        cid = str(uuid.uuid4())
        self.state.commitments[cid] = {"id": cid, "account": account, "slug": slug, "minutes": minutes,
                                       "timeZone": tz, "scheduledFor": value, "when": when}
        return {"commitment": {"id": cid, "scheduledFor": value},
                "reminder": {"id": str(uuid.uuid4())}, "notificationJob": {"id": str(uuid.uuid4())}}

    def schedule(self):
        return self.schedule_any("single")

    def schedule_batch(self):
        return self.schedule_any("batch")

    def calendar(self):
        account = self.auth()
        month = self.query.get("month", "")
        if not re.fullmatch(r"\d{4}-(0[1-9]|1[0-2])", month):
            raise ApiError(400, "INVALID_MONTH", "El mes debe tener la forma AAAA-MM.")
        done = [s for s in self.state.sessions.values() if s["account"] == account and s["completed"]]
        days, dates = {}, set()
        for s in done:
            day = s["completed"].date()
            dates.add(day)
            if day.isoformat()[:7] == month:
                d = days.setdefault(day.isoformat(), {"day": day.isoformat(), "sessions": 0, "seconds": 0})
                d["sessions"] += 1
                d["seconds"] += s["minutes"] * 60
        best = run = 0
        prev = None
        for day in sorted(dates):
            run = run + 1 if prev and (day - prev).days == 1 else 1
            best, prev = max(best, run), day
        current, day = 0, now().date()
        if day not in dates:
            day -= timedelta(days=1)
        while day in dates:
            current, day = current + 1, day - timedelta(days=1)
        t = now()
        upcoming = sorted((c for c in self.state.commitments.values() if c["account"] == account and c["when"] > t),
                          key=lambda c: c["when"])
        return {
            "month": month,
            "days": [days[k] for k in sorted(days)],
            "upcoming": [{"id": c["id"], "scheduledFor": c["scheduledFor"], "title": self.post_title(c["slug"]),
                          "durationMinutes": c["minutes"]} for c in upcoming],
            "stats": {"completed": len(done), "minutes": sum(s["minutes"] for s in done),
                      "currentStreak": current, "bestStreak": best},
        }

    def cancel_commitment(self, cid):
        account = self.auth()
        c = self.state.commitments.get(cid.lower())
        if not c or c["account"] != account:
            raise ApiError(404, "COMMITMENT_NOT_FOUND", "Compromiso no encontrado.")
        del self.state.commitments[c["id"]]
        return {"ok": True}

    # ----- bible -----
    def bible_versions(self):
        bible = self.data.get("bible") or {}
        return {"versions": [{"code": bible.get("version", VERSION), "name": bible.get("name", "Reina-Valera 1909")}]}

    def bible_books(self):
        return {"books": self.bible().get("books", [])}

    def bible_daily(self):
        verses = list(self.all_verses(self.bible()))
        if not verses:
            raise ApiError(404, "NO_DAILY_VERSE", "El versículo del día aún no está publicado.")
        v = verses[now().date().toordinal() % len(verses)]
        return {**v, "reference": f"{v['book_name']} {v['chapter']}:{v['verse']}"}

    def bible_chapter(self, code, chapter):
        bible = self.bible()
        book = self.book(bible, code)
        texts = self.chapter_texts(bible, book, chapter)
        return {"book_code": book["code"], "book_name": book["name"], "chapter": int(chapter),
                "verses": [self.verse_obj(book, chapter, i, t) for i, t in enumerate(texts, 1)]}

    def bible_search(self):
        bible = self.bible()
        q = fold(self.query.get("q", "").strip())
        if len(q) < 2:
            raise ApiError(400, "INVALID_QUERY", "La búsqueda debe tener al menos 2 caracteres.")
        try:
            limit = max(1, min(200, int(self.query.get("limit", 40))))
        except ValueError:
            raise ApiError(400, "INVALID_QUERY", "El límite no es válido.")
        results = [v for v in self.all_verses(bible) if q in fold(v["text"])]
        return {"results": results[:limit]}

    def favorites_get(self):
        return self.favorites_payload(self.auth(), self.bible())

    def favorites_add(self):
        account, bible, b = self.auth(), self.bible(), self.body
        if not isinstance(b.get("book"), str) or not is_int(b.get("chapter")) or not is_int(b.get("verse")):
            raise ApiError(400, "INVALID_VERSE", "Indica libro, capítulo y versículo.")
        v = self.find_verse(bible, b["book"], b["chapter"], b["verse"])
        key = (v["book_code"], v["chapter"], v["verse"])
        favs = self.state.favorites.setdefault(account, [])
        if key not in favs:
            favs.append(key)
        return self.favorites_payload(account, bible)

    def favorites_remove(self, code, chapter, verse):
        account, bible = self.auth(), self.bible()
        key = (code.upper(), int(chapter), int(verse))
        favs = self.state.favorites.get(account, [])
        if key in favs:
            favs.remove(key)
        return self.favorites_payload(account, bible)


ROUTES = [
    ("POST", r"/v1/auth/mobile/google", "google"),
    ("POST", r"/v1/auth/mobile/refresh", "refresh"),
    ("GET", r"/v1/auth/mobile/me", "me"),
    ("POST", r"/v1/auth/mobile/logout", "logout"),
    ("GET", r"/v1/prayer-call/current", "prayer_call"),
    ("POST", r"/v1/prayer-sessions/start", "session_start"),
    ("POST", r"/v1/prayer-sessions/([^/]+)/status", "session_status"),
    ("POST", r"/v1/prayer-sessions/([^/]+)/complete", "session_complete"),
    ("POST", r"/v1/prayer-commitments/schedule", "schedule"),
    ("POST", r"/v1/prayer-commitments/schedule-batch", "schedule_batch"),
    ("GET", r"/v1/prayer-calendar", "calendar"),
    ("DELETE", r"/v1/prayer-calendar/commitments/([^/]+)", "cancel_commitment"),
    ("GET", r"/v1/bible/versions", "bible_versions"),
    ("GET", r"/v1/bible/books", "bible_books"),
    ("GET", r"/v1/bible/daily", "bible_daily"),
    ("GET", r"/v1/bible/books/([^/]+)/chapters/(\d{1,4})", "bible_chapter"),
    ("GET", r"/v1/bible/search", "bible_search"),
    ("GET", r"/v1/bible/favorites", "favorites_get"),
    ("POST", r"/v1/bible/favorites", "favorites_add"),
    ("DELETE", r"/v1/bible/favorites/([^/]+)/(\d{1,4})/(\d{1,4})", "favorites_remove"),
]


def main(argv=None):
    p = argparse.ArgumentParser(description="Stand-in for the Minuto app's server.")
    p.add_argument("--port", type=int, default=8787)
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "minuto_data.json"))
    p.add_argument("--client-id", default=os.environ.get("MINUTO_GOOGLE_CLIENT_ID") or "minuto-stub-client")
    p.add_argument("--token-ttl", type=float, default=3600)
    p.add_argument("--minute-seconds", type=float, default=60)
    args = p.parse_args(argv)
    Handler.state = State(args)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://{args.host}:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main(sys.argv[1:])
