#!/usr/bin/env python3
"""Stub server for running and testing the Greek Caller ID app offline. NOT the real services.

It stands in for the outside web sites the app calls and these machines cannot reach: 11888.gr,
whocallsme.gr, reverseaustralia.com, the EU VIES SOAP service, the app's own site (*.example hosts),
the OnlineGR host, the licence server (always refuses), the database downloads and a custom
caller-id URL. Each answer has the shape the app's parser reads and is computed from
work/data.json (start.sh copies data.json there): searches filter it, submissions add to it.
`server.py build` makes the database files in work/ from *.sql and data.json. See README.md.
"""
import datetime, html, json, os, re, shutil, sqlite3, ssl, sys, threading, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
WORK = os.path.join(HERE, 'work')
LIVE = os.path.join(WORK, 'data.json')
LOCK = threading.Lock()
D = {}
SITE = {'www.phonelookup.example', 'www.lookup-service.example', 'www.number-lookup.example',
        'www.phonedirectory.example', 'www.phone-reports.example', 'www.commentsite.example'}
YP_KEYS = ['business_name', 'phone', 'category', 'address', 'other_phones', 'fax', 'website', 'email',
           'business_desc', 'product_desc']
DBS = {'greekbusinesscatalog': 'site_businesses', 'greekpostalcodes': 'postal_codes', 'catalog': 'catalog'}


def save():
    with open(LIVE, 'w', encoding='utf-8') as f:
        json.dump(D, f, ensure_ascii=False, indent=1)


def norm(n):
    """Digits only, without the Greek (30) or Australian (61 -> 0) country code."""
    d = re.sub(r'\D', '', unquote_plus(n or ''))
    d = d[2:] if d.startswith('00') else d
    if d.startswith('30') and len(d) == 12:
        return d[2:]
    return '0' + d[2:] if d.startswith('61') and len(d) == 11 else d


def fold(s):
    s = unicodedata.normalize('NFD', (s or '').lower()).replace('ς', 'σ')
    return ''.join(c for c in s if not unicodedata.combining(c))


def strip_accents(s):
    return unicodedata.normalize('NFC', ''.join(c for c in unicodedata.normalize('NFD', s) if not unicodedata.combining(c)))


def has_words(query, text):
    return all(w in fold(text) for w in fold(query).split())


def today():
    return datetime.date.today().isoformat()


def xml(body):
    return 200, 'text/xml; charset=utf-8', '<?xml version="1.0" encoding="UTF-8"?>\n<response>' + body + '</response>\n'


def tag(name, value):
    return '<%s>%s</%s>' % (name, escape(str(value)), name)


def page(title, body):
    return 200, 'text/html; charset=utf-8', ('<!DOCTYPE html>\n<html><head><meta charset="utf-8"><title>%s</title>'
                                             '</head><body>\n%s\n</body></html>\n' % (escape(title), body))


# ---- www.11888.gr: the data sits in window.vueData = JSON.parse('<json>'), JS-escaped like the real
# site: the JSON keeps non-ASCII as \uXXXX and every backslash becomes \u005C; the app removes
# "u005C" and then decodes \uXXXX, which gives back the JSON text.
def vue_page(obj):
    j = json.dumps(obj, ensure_ascii=True).replace('<', '\\u003c').replace("'", '\\u0027').replace('\\', '\\u005C')
    return page('11888', '<div id="app"></div>\n<script type="application/javascript">window.vueData = JSON.parse(\'%s\');'
                         '\n          window._pageData = JSON.parse(\'{}\');</script>' % j)


def person(p):
    address = {'street1': p['street'], 'number1': p['number'], 'postal_code': p['pc']}
    if p['city']:  # a record without a city has no subregion at all
        address['subregion'] = {'name': p['city']}
    return {'name': {'first': p['first'], 'middle': p['middle'], 'last': p['last']}, 'address': address, 'phones': p['phones']}


def business(b):
    return {'title': '', 'companyName': b['name'], 'displayName': b['name'],
            'verticals': [{'subcategory': {'name': b['category']}}],
            'address': {'street1': b['street'], 'number1': b['number'], 'subregion': {'name': b['city']},
                        'postal_code': b['pc'], 'description': '%s %s, %s, %s' % (b['street'], b['number'], b['city'], b['pc'])},
            'phones': b['phones']}


def has_phone(e, n):
    return any(norm(p['number']) == n for p in e['phones'])


def phone_catalog(m, form, raw):
    n = norm(m.group(1))
    yp = [business(b) for b in D['11888_businesses'] if has_phone(b, n)]
    wp = [person(p) for p in D['11888_people'] if has_phone(p, n)]
    return vue_page({'resultsCount': str(len(yp) + len(wp)), 'results': {'yp': yp, 'wp': wp}})


def directory(m, form, raw):
    who, where = unquote_plus(m.group(2) or ''), form.get('location', '')
    if m.group(1) == 'white':
        rows, size = [person(p) for p in D['11888_people'] if has_words(who, ' '.join((p['first'], p['middle'], p['last'])))
                      and has_words(where, ' '.join((p['street'], p['number'], p['city'], p['pc'])))], 20
    else:
        rows, size = [business(b) for b in D['11888_businesses'] if has_words(who, b['name'] + ' ' + b['category'])
                      and has_words(where, ' '.join((b['street'], b['number'], b['city'], b['pc'])))], 40
    start = int(form.get('page') or 0) * size if (form.get('page') or '0').isdigit() else 0
    return vue_page({'resultsCount': str(len(rows)), 'results': rows[start:start + size]})


# ---- www.whocallsme.gr and www.reverseaustralia.com (HTML pages read with jsoup selectors)
def whocallsme(m, form, raw):
    n = norm(m.group(1))
    cs = [c for e in D['whocallsme'] if norm(e['phone']) == n for c in e['comments']]
    items = ''.join('<div class="comment"><span class="uname">%s says:</span> <span class="udate">%s</span>\n'
                    '<span class="ucomments">%s%s</span></div>\n' % (escape(c['user']), escape(c['date']), escape(c['text']),
                    ' <a class="dynLink" href="%s">link</a>' % escape(c['link'], {'"': '&quot;'}) if c['link'] else '')
                    for c in cs)
    return page('Who calls me: ' + n, '<h1>%s</h1>\n%s' % (n, items or '<p>No comments yet.</p>'))


def australia(m, form, raw):
    n = norm(m.group(1))
    e = next((e for e in D['reverseaustralia'] if norm(e['phone']) == n), None)
    if not e:
        return page('Reverse Australia', '<h1>%s</h1><p>No listing found.</p>' % n)
    return page('Reverse Australia', '<h1>%s</h1>\n<div class="margin-bottom-20"><ul><li>%s</li><li>Business</li></ul></div>\n'
                                     '<div class="margin-bottom-20">%s</div>' % (n, escape(e['name']), escape(e['address'])))


# ---- ec.europa.eu VIES: SOAP checkVatApprox, answer elements un-prefixed (the app selects them by plain name)
def vies(m, form, raw):
    text = raw.decode('utf-8', 'replace')
    get = lambda k: html.unescape((re.search(r'<(?:\w+:)?%s>([^<]*)<' % k, text) or [None, ''])[1]).strip()
    cc, vat = get('countryCode').upper(), re.sub(r'[\s.-]', '', get('vatNumber')).upper()
    env = ('<?xml version="1.0" encoding="UTF-8"?>\n<env:Envelope xmlns:env="http://schemas.xmlsoap.org/soap/envelope/">'
           '<env:Header/><env:Body>%s</env:Body></env:Envelope>\n')
    if cc not in D['vies_countries'] or not re.fullmatch(r'[0-9A-Z+*]{2,12}', vat):
        return 200, 'text/xml; charset=utf-8', env % ('<env:Fault><faultcode>env:Server</faultcode>'
                                                      '<faultstring>INVALID_INPUT</faultstring></env:Fault>')
    t = next((t for t in D['vies'] if t['country'] == cc and t['vat'] == vat), None)
    body = tag('countryCode', cc) + tag('vatNumber', vat) + tag('requestDate', today() + '+01:00') + tag('valid', 'true' if t else 'false')
    body += tag('traderName', t['name'] if t else '---') + tag('traderCompanyType', t['type'] if t else '---')
    body += tag('traderAddress', t['address'] if t else '---') + tag('requestIdentifier', '')
    return 200, 'text/xml; charset=utf-8', env % ('<checkVatApproxResponse xmlns="urn:ec.europa.eu:taxud:vies:services:checkVat:types">'
                                                  '%s</checkVatApproxResponse>' % body)


# ---- the app's own site (same store under every *.example host the code names); jsoup reads the tags
def find_number(n):
    return next((e for e in D['site_numbers'] if norm(e['phone']) == n), None)


def site_search(m, form, raw):
    e = find_number(norm(form.get('phone')))
    if not e:
        return xml(tag('result', '0'))
    # the app hides the new-comment button when allow_comments is "1", so "1" marks a closed thread
    out = tag('result', '1') + tag('allow_comments', '1' if e['closed'] else '0') + tag('phone', e['phone'])
    out += tag('name', e['name']) + tag('comments', len(e['comments']))
    for c in e['comments']:
        out += tag('comment_name', c['name']) + tag('comment_date', c['date']) + tag('comment_text', c['text'])
    return xml(out + tag('phone_id', e['id']))


def phones(b):
    return [norm(b['phone'])] + [norm(x) for x in b['other_phones'].split(',')]


def site_yp(m, form, raw):
    n, what, where = norm(form.get('phone')), form.get('what', ''), form.get('where', '')
    rows = D['site_businesses']
    if n:
        rows = [b for b in rows if n in phones(b)]
    elif what.strip() or where.strip():
        # a "what" made of digits is a phone number, as when a number is typed in "who"
        digits = re.fullmatch(r'[\d\s+-]+', what) and norm(what)
        rows = [b for b in rows if (has_words(what, b['business_name'] + ' ' + b['category']) or (digits and digits in phones(b)))
                and has_words(where, b['address'])]
    else:
        rows = []
    return xml(''.join('<contact>%s</contact>' % ''.join(tag(k, b.get(k, '')) for k in YP_KEYS) for b in rows))


def comment(name, text):
    return {'name': name.strip() or 'Anonymous', 'date': today(), 'text': text.strip()}


def site_add(m, form, raw):
    n, cat, text = norm(form.get('phone')), form.get('phone_category', '').strip(), form.get('comment', '').strip()
    if not n:
        return xml(tag('result', '0'))
    if n in D['protected']:
        return xml(tag('result', '4'))
    e = find_number(n)
    if e:
        if text and not e['closed']:
            e['comments'].append(comment(form.get('user_name', ''), text))
            save()
            return xml(tag('result', '3') + tag('reported_as', e['name']))
        return xml(tag('result', '2') + tag('reported_as', e['name']))
    if not cat:
        return xml(tag('result', '0'))
    D['site_numbers'].append({'id': str(max([int(x['id']) for x in D['site_numbers']] + [0]) + 1), 'phone': n, 'name': cat,
                              'closed': False, 'comments': [comment(form.get('user_name', ''), text)] if text else []})
    save()
    return xml(tag('result', '1') + tag('reported_as', cat))


def site_report(m, form, raw):
    if not norm(form.get('phone')) or not form.get('message', '').strip():
        return xml(tag('result', '0'))
    D['reports'].append({'phone': norm(form.get('phone')), 'message': form['message'].strip(),
                         'email': form.get('email', ''), 'date': today()})
    save()
    return xml(tag('result', '1'))


def site_comment(m, form, raw):
    e = next((e for e in D['site_numbers'] if e['id'] == form.get('phone_id', '').strip()), None)
    if not e or e['closed'] or not form.get('comment', '').strip():
        return xml(tag('result', '0'))
    e['comments'].append(comment(form.get('user_name', ''), form['comment']))
    save()
    return xml(tag('result', '1'))


# ---- lookup.example OnlineGR: raw text cut by regexes; each value is words of \uXXXX only, tk "12345" = none
def onlinegr(m, form, raw):
    n = norm(form.get('i'))
    e = next((e for e in D['onlinegr'] if norm(e['phone']) == n), None)
    enc = lambda s: ' '.join(''.join(c if c < '\x80' else '\\u%04x' % ord(c) for c in w) for w in s.split())
    keys = ['name', 'epag', 'poli', 'adr', 'distr', 'nomos']
    vals = {k: enc(e[k]) if e else '' for k in keys}
    body = '{"tk":"%s",%s,"tel":"%s"}' % (e['tk'] if e else '12345', ','.join('"%s":"%s"' % (k, vals[k]) for k in keys), n)
    return 200, 'text/html; charset=utf-8', body


def licence(m, form, raw):
    # always refuses: <email> is never "1", so the app shows licence_info_email_null
    return xml(tag('email', '0'))


def download(m, form, raw):
    path = os.path.join(WORK, m.group(1) + '.db')
    if m.group(1) not in DBS or not os.path.exists(path):
        return 404, 'text/plain', 'no such file\n'
    with open(path, 'rb') as f:
        return 200, 'application/octet-stream', f.read()


def callerid(m, form, raw):
    n = norm(m.group(1) or form.get('phone'))
    rows = [c for c in D['callerid'] if n and norm(c['phone']) == n]
    return 200, 'application/json; charset=utf-8', json.dumps({'contacts': rows}, ensure_ascii=False)


ROUTES = [({'www.11888.gr'}, r'/phone_catalog/([^/]+)/', phone_catalog),
          ({'www.11888.gr'}, r'/(white|yellow)-pages/(?:([^/]+)/)?$', directory),
          ({'www.whocallsme.gr'}, r'/el/master/lookup/([^/]+)$', whocallsme),
          ({'www.reverseaustralia.com'}, r'/lookup/([^/]+)$', australia),
          ({'ec.europa.eu'}, r'/taxation_customs/vies/services/checkVatService$', vies),
          (SITE, r'/api/search\.php$', site_search),
          (SITE, r'/api/search-yp\.php$', site_yp),
          (SITE, r'/api/add\.php$', site_add),
          (SITE, r'/api/report\.php$', site_report),
          (SITE, r'/api/add-comment\.php$', site_comment),
          ({'lookup.example'}, r'/android/index2\.php$', onlinegr),
          ({'www.licence-server.example'}, r'/api/dev/licence\.php$', licence),
          ({'www.dropbox.com', 'downloads.example'}, r'/(?:s/\w+/)?(\w+)\.db$', download),
          ({'callerid.example'}, r'/lookup(?:/([^/]+))?$', callerid)]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 30

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.settimeout(self.timeout)
            self.request.do_handshake()
        super().setup()

    def do_GET(self):
        self.answer(b'')

    def do_POST(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            raw = b''
            while True:
                size = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                if not size:
                    while self.rfile.readline() not in (b'\r\n', b'\n', b''):
                        pass
                    break
                raw += self.rfile.read(size)
                self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.answer(raw)

    def answer(self, raw):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        url = urlsplit(self.path)
        form = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if 'form' in self.headers.get('Content-Type', ''):
            form.update({k: v[0] for k, v in parse_qs(raw.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        status, ctype, body = 404, 'text/plain', 'not found\n'
        for hosts, pattern, fn in ROUTES:
            m = re.match(pattern, url.path)
            if host in hosts and m:
                with LOCK:
                    status, ctype, body = fn(m, form, raw)
                break
        body = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    do_HEAD = do_GET


def build():
    """Makes work/<name>.db for each <name>.sql; rows from data.json, inserted as parameters."""
    data = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
    os.makedirs(WORK, exist_ok=True)
    for name, key in DBS.items():
        path = os.path.join(WORK, name + '.db')
        if os.path.exists(path):
            os.remove(path)
        con = sqlite3.connect(path)
        sql = open(os.path.join(HERE, name + '.sql'), encoding='utf-8').read()
        con.executescript(sql)
        table = re.search(r'CREATE TABLE (\w+)', sql).group(1)
        cols = [r[1] for r in con.execute('PRAGMA table_info(%s)' % table)]
        # The app strips accents from what the user types: these catalogs hold their text without them.
        plain = (lambda v: v) if name == 'catalog' else strip_accents
        con.executemany('INSERT INTO %s (%s) VALUES (%s)' % (table, ','.join(cols), ','.join('?' * len(cols))),
                        [[plain(row.get(c, '')) for c in cols] for row in data[key]])
        con.commit()
        con.close()


def main():
    if sys.argv[1:] == ['build']:
        return build()
    if not os.path.exists(LIVE):
        os.makedirs(WORK, exist_ok=True)
        shutil.copy(os.path.join(HERE, 'data.json'), LIVE)
    D.update(json.load(open(LIVE, encoding='utf-8')))
    bind = os.environ.get('STUB_BIND', '127.0.0.1')
    plain = ThreadingHTTPServer((bind, 80), Handler)
    secure = ThreadingHTTPServer((bind, 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(WORK, 'cert.pem'), os.path.join(WORK, 'key.pem'))
    # the handshake runs in each request's thread, not in the accept loop
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print('stub server on %s:80 and :443' % bind, flush=True)
    secure.serve_forever()


if __name__ == '__main__':
    main()
