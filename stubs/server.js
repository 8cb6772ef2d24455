// Stand-in for the servers the valet app calls, for this machine's loopback address alone:
// - the sign-in server (a plain stand-in): POST connect/token for the password, refresh_token and
//   authorization_code grants, users from users.json; and MultiLoginAuth/v1/GetTokensForUser;
// - the valet API (a small working replacement): valet requests seeded from requests.json (dates
//   there are minutes from the server's start) and changed while it runs, OData $filter on
//   StatusId, $orderBy, $expand and paging with @odata.nextLink; device registration;
// - error tracking: prints each event that Sentry sends to a DSN pointed at it.
// Run: node stubs/server.js [port]   (default 8642)
const http = require('http');
const zlib = require('zlib');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 8642);
const base = `http://127.0.0.1:${port}/`;
const PAGE_SIZE = 2;
const users = JSON.parse(fs.readFileSync(path.join(__dirname, 'users.json'), 'utf8'));
const started = Date.now();
const requests = JSON.parse(fs.readFileSync(path.join(__dirname, 'requests.json'), 'utf8'));
const accessTokens = new Map();   // access token -> { user, expires }
const refreshTokens = new Map();  // refresh token -> { user, scope }
const devices = new Set();
let counter = 0;

function date(value) {
  const d = typeof value === 'number' ? new Date(started + value * 60000) : new Date(value);
  // The app's Gson format: yyyy-MM-dd'T'HH:mm:ssZ, in UTC.
  return d.toISOString().replace(/\.\d+Z$/, '+0000');
}
for (const r of requests) for (const key of ['RequestDate', 'CreateDate']) if (r[key] != null) r[key] = date(r[key]);

function issue(user, scope) {
  const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const unsigned = (claims) => `${b64({ alg: 'none' })}.${b64({ sub: String(user.id), ...claims, n: ++counter })}.stub`;
  const jwt = unsigned({ scope, user_type: JSON.stringify({ id: user.userType }) });
  const identity = unsigned({ name: user.username });
  const refresh = `refresh-${user.id}-${counter}`;
  accessTokens.set(jwt, { user, expires: Date.now() + 3600 * 1000 });
  refreshTokens.set(refresh, { user, scope });
  return { jwt, refresh, identity };
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

function tokenEndpoint(form, res) {
  const invalid = () => send(res, 400, { error: 'invalid_grant', error_description: 'The grant is not valid.' });
  let user, scope = (form.get('scope') || 'openid offline_access valet_api').split(' ');
  switch (form.get('grant_type')) {
    case 'password':
      user = users.find((u) => u.username === form.get('username') && u.password === form.get('password'));
      break;
    case 'authorization_code':
      user = users.find((u) => u.code === form.get('code'));
      break;
    case 'refresh_token': {
      const grant = refreshTokens.get(form.get('refresh_token'));
      if (grant) { refreshTokens.delete(form.get('refresh_token')); user = grant.user; scope = grant.scope; }
      break;
    }
  }
  if (!user) return invalid();
  const { jwt, refresh } = issue(user, scope);
  send(res, 200, { access_token: jwt, refresh_token: refresh, token_type: 'Bearer', expires_in: 3600, scope: scope.join(' ') });
}

// "Status,Vehicle($expand=Tag,State)" -> Map { Status -> Map {}, Vehicle -> Map { Tag, State } }
function parseExpand(text) {
  const map = new Map();
  for (const part of (text || '').split(/,(?![^(]*\))/)) {
    const m = /^([^(]+)(?:\(\$expand=(.*)\))?$/.exec(part.trim());
    if (m) map.set(m[1], parseExpand(m[2]));
  }
  return map;
}

// Keeps an entity's plain fields, and of its related entities those that are expanded.
function expand(entity, expansions) {
  return Object.fromEntries(Object.entries(entity).flatMap(([key, value]) =>
    value === null || typeof value !== 'object' ? [[key, value]]
      : expansions.has(key) ? [[key, expand(value, expansions.get(key))]] : []));
}

function listRequests(url, res) {
  const q = url.searchParams;
  const statuses = [...(q.get('$filter') || '').matchAll(/StatusId eq (\d+)/g)].map((m) => Number(m[1]));
  let list = requests.filter((r) => statuses.length === 0 || statuses.includes(r.StatusId));
  const order = (q.get('$orderBy') || '').split(',').map((s) => s.trim().split(/\s+/)).filter((s) => s[0]);
  list.sort((a, b) => {
    for (const [field, dir] of order) {
      const c = String(a[field] ?? '').localeCompare(String(b[field] ?? ''));
      if (c) return dir === 'desc' ? -c : c;
    }
    return 0;
  });
  const expansions = parseExpand(q.get('$expand'));
  const skip = Number(q.get('$skip') || 0);
  const body = { value: list.slice(skip, skip + PAGE_SIZE).map((r) => expand(r, expansions)) };
  if (skip + PAGE_SIZE < list.length) {
    const next = new URL(url.href);
    next.searchParams.set('$skip', String(skip + PAGE_SIZE));
    body['@odata.nextLink'] = base + next.pathname.slice(1) + next.search;
  }
  send(res, 200, body);
}

function sentryEvent(body) {
  const text = body.toString('utf8');
  if (text.startsWith('{')) return text;
  try { return zlib.inflateSync(Buffer.from(text, 'base64')).toString('utf8'); } catch (e) { return zlib.gunzipSync(body).toString('utf8'); }
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks);
    const url = new URL(req.url, base);
    console.log(`${req.method} ${url.pathname}${url.search}`);
    if (/^\/api\/[^/]+\/store\/?$/.test(url.pathname)) {
      console.log('tracking event: ' + sentryEvent(body));
      return send(res, 200, { id: 'stub' });
    }
    if (req.method === 'POST' && url.pathname === '/connect/token') {
      return tokenEndpoint(new URLSearchParams(body.toString('utf8')), res);
    }
    const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const token = auth && accessTokens.get(auth[1]);
    if (!token || token.expires < Date.now()) return send(res, 401, { statusCode: 401, message: 'Unauthorized' });

    const forUser = /^\/MultiLoginAuth\/v1\/GetTokensForUser\(userId=(\d+)\)$/.exec(decodeURIComponent(url.pathname));
    if (req.method === 'GET' && forUser) {
      const user = users.find((u) => u.id === Number(forUser[1]));
      if (!user) return send(res, 404, { statusCode: 404, message: 'No such user' });
      const { jwt, refresh, identity } = issue(user, ['openid', 'offline_access', 'valet_api']);
      return send(res, 200, { AccessToken: jwt, RefreshToken: refresh, IdentityToken: identity });
    }
    if (req.method === 'POST' && url.pathname === '/Devices/v2/RegisterNewDevice') {
      const id = `device-${devices.size + 1}`;
      devices.add(id);
      return send(res, 200, { value: id });
    }
    if (!devices.has(url.searchParams.get('device-id'))) {
      return send(res, 400, { statusCode: 400, message: 'Unknown device' });
    }
    if (req.method === 'GET' && url.pathname === '/Valet/PropEmp/v1/Requests') return listRequests(url, res);
    const patch = /^\/Valet\/PropEmp\/v1\/Requests\((\d+)\)$/.exec(decodeURIComponent(url.pathname));
    if (req.method === 'PATCH' && patch) {
      const request = requests.find((r) => r.Id === Number(patch[1]));
      if (!request) return send(res, 404, { statusCode: 404, message: 'No such request' });
      const statusId = JSON.parse(body.toString('utf8')).StatusId;
      request.StatusId = statusId;
      request.Status = { Id: statusId, Name: ['', 'Pending', 'Accepted', 'Closed'][statusId], IsActive: true };
      request[statusId === 2 ? 'AcceptDate' : 'CloseDate'] = date(new Date());
      return send(res, 204);
    }
    send(res, 404, { statusCode: 404, message: 'Not found' });
  });
}).listen(port, '127.0.0.1', () => console.log(`stubs listening on ${base}`));
