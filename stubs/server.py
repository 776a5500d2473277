#!/usr/bin/env python3
"""Stand-in for the app's own server (JsonReader.severHost), which is not available.

Not the real server: a plain replacement for tests and demos, standard library only.
It speaks the app's protocol (DESIGN.md section 4): POST /<name> with one form field <name>
holding a JSON object; the reply is a JSON object with the answer under <name> (fetchcomment:
the whole object). Everything lives in memory, seeded from stubs/data.json.
It also serves (GET) what the app's URLs point at, all built on the address it was reached at
(Host header):
  /news/<id>        article pages, marked up the way NewsWebView2 extracts each site
  /product/<itemid> product pages
  /pic/<name>.png   a small solid-colour PNG, one colour per name
  /app              the app's download page
Usage: python3 stubs/server.py [port]   (default 8080)
"""
import hashlib
import html
import itertools
import json
import os
import struct
import sys
import threading
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Codes the server must know, mirrored from Utils.java (keep them equal).
NOTIFICATION_FOLLOW, NOTIFICATION_REPLY, NOTIFICATION_ZAN, NOTIFICATION_SYSTEM = 0, 1, 2, 3
FREIND_PAGE_PROFILE, FRIEND_PAGE_COMMENT_ITEM = 0, 1
PROD, PROD_TICKET = 0, 1
ACTION_REPLY = 120

HERE = os.path.dirname(os.path.abspath(__file__))
CST = timezone(timedelta(hours=8))
LOCK = threading.Lock()
SEQ = itertools.count()

STARS = []          # [{name, keywords, pics}] in rank order
ARTICLES = {}       # key -> article; key is the id for our own, the link for others
PRODUCTS = []
USERS = {}          # (loginmethod, uid) -> {uid, loginmethod, screenname, profilepic, status}
OFFICIAL = None     # key of the official account
FOLLOWS = {}        # (follower key, followee key) -> seq
STARFOLLOWS = set() # (user key or ("device", imei), starname)
DEVICES = {}        # imei -> user key or None
COMMENTS = {}       # hashkey -> {hashkey, article, user, content, time, seq, zan, zanby}
NOTIFS = []         # {to, type, time, seq, from, hashkey, read}
SYSTEM = []         # {content, time, seq, readby: set of user keys / imeis}
FEEDBACK = []


def now():
    return datetime.now(CST).strftime("%Y-%m-%d %H:%M")


def ukey(uid, met):
    """A user's key, or None when not logged in (the app sends "null" or "")."""
    if not uid or not met or uid == "null" or met == "null":
        return None
    return (met, str(uid))


def get_user(k, create=False):
    if k is not None and k not in USERS and create:
        USERS[k] = {"uid": k[1], "loginmethod": k[0], "screenname": "", "profilepic": "", "status": ""}
    return USERS.get(k)


def notify(to, typ, frm, hashkey=None, time=None):
    if to is not None and frm is not None and to != frm:
        NOTIFS.append({"to": to, "type": typ, "time": time or now(), "seq": next(SEQ),
                       "from": frm, "hashkey": hashkey, "read": False})


def add_comment(art, user, content, time=None, zan=0, hashkey=None):
    seq = next(SEQ)
    hashkey = hashkey or hashlib.md5(("%s|%s|%s" % (seq, user, content)).encode()).hexdigest()
    COMMENTS[hashkey] = {"hashkey": hashkey, "article": art, "user": user, "content": content,
                         "time": time or now(), "seq": seq, "zan": zan, "zanby": set()}
    return hashkey


def load():
    global OFFICIAL
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        data = json.load(f)
    STARS.extend(data["stars"])
    for a in data["articles"]:
        ARTICLES[a["id"]] = dict(a, ding=a.get("ding", 0), cai=a.get("cai", 0), voted={})
    PRODUCTS.extend(data["products"])
    for u in data["users"]:
        k = ukey(u["uid"], u["loginmethod"])
        USERS[k] = {f: u[f] for f in ("uid", "loginmethod", "screenname", "profilepic", "status")}
        if u.get("official"):
            OFFICIAL = k
    for f in data["follows"]:
        a, b = ukey(f["from"], "renren"), ukey(f["to"], "renren")
        FOLLOWS[(a, b)] = next(SEQ)
        notify(b, NOTIFICATION_FOLLOW, a, time=f["time"])
    for c in data["comments"]:
        user = ukey(c["uid"], "renren")
        add_comment(c["article"], user, c["content"], c["time"], c.get("zan", 0), c["hashkey"])
        if c.get("replyto"):
            notify(COMMENTS[c["replyto"]]["user"], NOTIFICATION_REPLY, user, c["hashkey"], c["time"])
    for s in data["system"]:
        SYSTEM.append({"content": s["content"], "time": s["time"], "seq": next(SEQ), "readby": set()})


# ---- JSON of the item classes (field names as their JSON constructors read them) ----

def pic(base, name):
    return name if not name or "://" in name else "%s/pic/%s.png" % (base, name)


def article_key(link):
    """Our own articles are known by the path of their link, whatever host it names."""
    path = urlsplit(link or "").path
    if path.startswith("/news/") and path[6:] in ARTICLES:
        return path[6:]
    return link


def news_json(base, key):
    a = ARTICLES[key]
    own = key == a.get("id")
    return {"newslink": "%s/news/%s" % (base, key) if own else a["link"],
            "newstitle": a["title"], "newstxt": a["text"].split("\n")[0],
            "newstime": a["time"], "site": a["site"],
            "pics": "##".join(pic(base, p) for p in a["pics"]),
            "commentnum": sum(1 for c in COMMENTS.values() if c["article"] == key),
            "zannum": a["ding"]}


def comment_json(base, c, imei):
    u = USERS.get(c["user"]) or get_user(c["user"], True)
    return {"hashkey": c["hashkey"], "content": c["content"], "screenname": u["screenname"],
            "profilepic": pic(base, u["profilepic"]), "commenttime": c["time"],
            "zan": c["zan"] + len(c["zanby"]), "yizan": imei in c["zanby"],
            "uid": u["uid"], "loginmethod": u["loginmethod"]}


def social_json(base, k, asker):
    u = USERS[k]
    return {"uid": u["uid"], "loginmethod": u["loginmethod"],
            "isfollow": (asker, k) in FOLLOWS, "isfan": (k, asker) in FOLLOWS,
            "screenname": u["screenname"], "profilepic": pic(base, u["profilepic"]),
            "status": u["status"]}


def newest(items):
    return sorted(items, key=lambda x: (x["time"], x["seq"]), reverse=True)


def follow_list(k, fans):
    pairs = sorted(FOLLOWS.items(), key=lambda p: -p[1])
    return [a if fans else b for (a, b), _ in pairs if (b if fans else a) == k]


# ---- the endpoints: each takes the request object and the base URL ----

API = {}


def api(f):
    API[f.__name__] = f
    return f


@api
def followstar(r, base):
    if r.get("starname") not in [s["name"] for s in STARS]:
        return False
    k = ukey(r.get("uid"), r.get("loginmethod")) if r.get("islogin") else None
    STARFOLLOWS.add((k or ("device", r.get("imei")), r["starname"]))
    return True


@api
def unfollowstar(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod")) if r.get("islogin") else None
    STARFOLLOWS.discard((k or ("device", r.get("imei")), r.get("starname")))
    return True


@api
def followuyule(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod"))
    if k is None or OFFICIAL is None:
        return False
    get_user(k, True)
    if k != OFFICIAL:
        FOLLOWS.setdefault((k, OFFICIAL), next(SEQ))
    return True


@api
def runonopen(r, base):
    if not r.get("imei"):
        return False
    k = ukey(r.get("uid"), r.get("loginmethod")) if r.get("islogin") else None
    if r.get("islogin") and k is None:
        return False
    DEVICES[r["imei"]] = k
    if k is not None:
        u = get_user(k, True)
        for f in ("screenname", "profilepic", "status"):
            if r.get(f):
                u[f] = r[f]
    return True


@api
def queryfriend(r, base):
    asker, q = ukey(r.get("uid"), r.get("loginmethod")), (r.get("query") or "").lower()
    return [social_json(base, k, asker) for k, u in USERS.items()
            if k != asker and u["screenname"] and q in u["screenname"].lower()]


def _follows(r, base, fans):
    k = ukey(r.get("uid"), r.get("loginmethod"))
    asker = ukey(r.get("requestuid"), r.get("requestloginmethod"))
    return [social_json(base, x, asker) for x in follow_list(k, fans) if x in USERS]


@api
def fetchfollow(r, base):
    return _follows(r, base, False)


@api
def fetchfan(r, base):
    return _follows(r, base, True)


@api
def followuser(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod"))
    asker = ukey(r.get("requestuid"), r.get("requestloginmethod"))
    if k not in USERS or asker is None or asker == k:
        return False
    get_user(asker, True)
    if (asker, k) not in FOLLOWS:
        FOLLOWS[(asker, k)] = next(SEQ)
        notify(k, NOTIFICATION_FOLLOW, asker)
    return True


@api
def unfollowuser(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod"))
    asker = ukey(r.get("requestuid"), r.get("requestloginmethod"))
    if k not in USERS or asker is None:
        return False
    FOLLOWS.pop((asker, k), None)
    return True


@api
def friendact(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod"))
    asker = ukey(r.get("requestuid"), r.get("requestloginmethod"))
    if k not in USERS:
        return []
    u = USERS[k]
    profile = {"type": FREIND_PAGE_PROFILE, "screenname": u["screenname"],
               "profilepic": pic(base, u["profilepic"]),
               "numfans": len(follow_list(k, True)), "numfollows": len(follow_list(k, False)),
               "status": u["status"], "uid": u["uid"], "loginmethod": u["loginmethod"],
               "isfollow": (asker, k) in FOLLOWS}
    authors = {k} if r.get("isown") else set(follow_list(k, False))
    items = [dict(comment_json(base, c, r.get("imei")), type=FRIEND_PAGE_COMMENT_ITEM,
                  newsitem=news_json(base, c["article"]))
             for c in newest(c for c in COMMENTS.values() if c["user"] in authors)]
    return [profile] + items


@api
def fetchcomment(r, base):
    key, imei = article_key(r.get("newslink")), r.get("imei")
    res = {"commentlst": [comment_json(base, c, imei)
                          for c in newest(c for c in COMMENTS.values() if c["article"] == key)]}
    if r.get("withvote"):
        a = ARTICLES.get(key, {"ding": 0, "cai": 0, "voted": {}})
        res.update(dingnum=a["ding"], cainum=a["cai"],
                   isding=a["voted"].get(imei) == "ding", iscai=a["voted"].get(imei) == "cai")
    return res


@api
def dingcomment(r, base):
    c, imei = COMMENTS.get(r.get("hashkey")), r.get("imei")
    if c is None or not imei or imei in c["zanby"]:
        return False
    c["zanby"].add(imei)
    liker = ukey(r.get("uid"), r.get("loginmethod"))
    if liker in USERS:
        notify(c["user"], NOTIFICATION_ZAN, liker, c["hashkey"])
    return True


@api
def dingcai(r, base):
    a, imei, typ = ARTICLES.get(article_key(r.get("newslink"))), r.get("imei"), r.get("type")
    if a is None or not imei or typ not in ("ding", "cai") or imei in a["voted"]:
        return False
    a["voted"][imei] = typ
    a[typ] += 1
    return True


@api
def getnotification(r, base):
    k = ukey(r.get("uid"), r.get("loginmethod")) if r.get("islogin") else None
    reader = k or r.get("imei")
    mine = [n for n in NOTIFS if k is not None and n["to"] == k]
    res = []
    for n in newest(mine + SYSTEM):
        if "content" in n:
            res.append({"type": NOTIFICATION_SYSTEM, "notificationtime": n["time"],
                        "isread": reader in n["readby"], "content": n["content"]})
            continue
        frm = USERS[n["from"]]
        item = {"type": n["type"], "notificationtime": n["time"], "isread": n["read"],
                "fromloginmethod": frm["loginmethod"], "fromuid": frm["uid"],
                "hostscreenname": frm["screenname"], "hostpic": pic(base, frm["profilepic"])}
        if n["type"] != NOTIFICATION_FOLLOW:
            c = COMMENTS[n["hashkey"]]
            item["newsitem"] = news_json(base, c["article"])
            item["commentitem"] = comment_json(base, c, r.get("imei"))
        res.append(item)
    if r.get("markread"):
        for n in mine:
            n["read"] = True
        for s in SYSTEM:
            s["readby"].add(reader)
    return res


@api
def comment(r, base):
    k, content = ukey(r.get("uid"), r.get("loginmethod")), r.get("content") or ""
    if k is None or not content.strip() or not r.get("newslink"):
        return False
    get_user(k, True)
    key = article_key(r["newslink"])
    if key not in ARTICLES:  # an article the server does not know: keep what it was sent
        ARTICLES[key] = {"link": key, "site": "", "time": now(), "title": r.get("newstitle") or "",
                         "text": r.get("newstxt") or "", "stars": [], "ding": 0, "cai": 0, "voted": {},
                         "pics": [p for p in (r.get("pics") or "").split("##") if p]}
    hashkey = add_comment(key, k, content)
    target = COMMENTS.get(r.get("target"))
    if r.get("actiontype") == ACTION_REPLY and target is not None:
        notify(target["user"], NOTIFICATION_REPLY, k, hashkey)
    return True


def own_articles(star=None):
    arts = [a for a in ARTICLES.values() if "id" in a and (star is None or star in a["stars"])]
    return sorted(arts, key=lambda a: a["time"], reverse=True)


@api
def fetchnews(r, base):
    return [news_json(base, a["id"]) for a in own_articles()]


@api
def fetchstarnews(r, base):
    return [news_json(base, a["id"]) for a in own_articles(r.get("starname"))]


@api
def fetchrank(r, base):
    return [{"name": s["name"], "keywords": s["keywords"],
             "pics": "##".join(pic(base, p) for p in s["pics"])} for s in STARS]


@api
def fetchstarlst(r, base):
    return [s["name"] for s in STARS]


@api
def fetchproduct(r, base):
    return [{"productlink": "%s/product/%s" % (base, p["itemid"]),
             "smallpic": pic(base, p["pics"][0]), "bigpic": pic(base, p["pics"][1]),
             "title": p["title"], "price": p["price"], "level": p["level"],
             "salenum": p["salenum"], "site": p["site"], "itemid": p["itemid"],
             "type": PROD_TICKET if p["type"] == "PROD_TICKET" else PROD,
             "description": p["description"]} for p in PRODUCTS]


@api
def feedback(r, base):
    if not (r.get("content") or "").strip():
        return False
    FEEDBACK.append({"imei": r.get("imei"), "content": r["content"], "time": now()})
    return True


# ---- pages and pictures ----

def png(name, w=160, h=120):
    rgb = hashlib.md5(name.encode("utf-8")).digest()[:3]
    raw = (b"\x00" + rgb * w) * h

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>%s'
            '</body></html>' % (html.escape(title), body))


def article_page(base, key):
    a, e = ARTICLES[key], html.escape
    paras = "".join("<p>%s</p>" % e(t) for t in a["text"].split("\n"))
    imgs = "".join('<p><img src="%s" alt=""></p>' % pic(base, p) for p in a["pics"])
    site = a["site"]
    if site == "新浪娱乐":
        main = '<div id="artibody">%s%s<div id="ad_text">广告</div></div>' % (imgs, paras)
    elif site == "搜狐娱乐":
        main = ('<div id="contentText">%s%s<table class="tableImg"><tr><td>广告</td></tr></table>'
                '<iframe src="%s/app"></iframe></div>' % (imgs, paras, base))
    elif site == "新华网":
        main = '<div id="content">%s%s</div>' % (imgs, paras)
    elif site == "南都网":
        main = '<div class="content BSHARE_POP">%s%s</div>' % (imgs, paras)
    elif site == "中新网":
        ph = '<div class="left_ph">%s</div>' % imgs if imgs else ""
        main = '%s<div class="left_zw">%s<div id="adhzh">广告</div></div>' % (ph, paras)
    else:  # a site NewsWebView2 does not know: the app shows this page as it is
        main = '<div class="article-body">%s%s</div>' % (imgs, paras)
    return page(a["title"], '<div class="nav">%s | 首页 | 娱乐 | 明星</div><h1>%s</h1><div class="time">%s'
                '</div>%s<div class="footer">%s 版权所有</div>' % (e(site), e(a["title"]), a["time"], main, e(site)))


def product_page(base, p):
    e = html.escape
    # As the app shows them: a ticket's price in yuan, other prices in fen.
    price = "%d元起" % p["price"] if p["type"] == "PROD_TICKET" else "￥%d.%02d" % (p["price"] // 100, p["price"] % 100)
    return page(p["title"], '<h1>%s</h1><img src="%s" alt=""><p class="price">%s</p><p>%s</p>'
                '<p>%s 已售 %d 件</p>' % (e(p["title"]), pic(base, p["pics"][1]), price,
                                       e(p["description"]), e(p["site"]), p["salenum"]))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("server.py: %s\n" % (fmt % args))

    def base(self):
        return "http://" + self.headers.get("Host", "localhost:%d" % self.server.server_port)

    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        name = urlsplit(self.path).path.strip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        try:
            req = json.loads(parse_qs(body, keep_blank_values=True)[name][0])
        except (KeyError, ValueError):
            return self.send(400, "text/plain", b"expected form field %s holding JSON" % name.encode())
        if name not in API:
            return self.send(404, "text/plain", b"no such call")
        with LOCK:
            res = API[name](req, self.base())
        out = res if name == "fetchcomment" else {name: res}
        self.send(200, "application/json; charset=utf-8", json.dumps(out, ensure_ascii=False).encode("utf-8"))

    def do_GET(self):
        path, base = urlsplit(self.path).path, self.base()
        with LOCK:
            if path.startswith("/pic/") and path.endswith(".png"):
                return self.send(200, "image/png", png(path[5:-4]))
            if path.startswith("/news/") and "id" in ARTICLES.get(path[6:], {}):
                doc = article_page(base, path[6:])
            elif path.startswith("/product/") and any(p["itemid"] == path[9:] for p in PRODUCTS):
                doc = product_page(base, next(p for p in PRODUCTS if p["itemid"] == path[9:]))
            elif path == "/app":
                doc = page("下载应用", '<h1>下载应用</h1><img src="%s/pic/logo.png" alt="">'
                           '<p>明星新闻，一手掌握。</p>' % base)
            else:
                return self.send(404, "text/html; charset=utf-8", page("404", "<h1>404</h1>").encode("utf-8"))
        self.send(200, "text/html; charset=utf-8", doc.encode("utf-8"))


def main():
    load()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
