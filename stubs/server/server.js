// Stand-in for the Zenvolix server (signaling and HTTP), which can't be had here; see the README's
// "Stand-ins". It listens on loopback only, on ZENVOLIX_SERVER_PORT (or the first argument;
// default 8787), and speaks what the app's SocketSignalingClient and IceServersClient expect:
//
// - Socket.IO: the handshake's auth.token must be an ID token issued by the app's Firebase Auth
//   stand-in (StandInIdTokens: an HS256 JWT over ZENVOLIX_AUTH_SECRET, the same default on both
//   sides). device:register {deviceId, role} -> device:registered. A controller asks for a device
//   with session:request {targetDeviceId}; the host then gets session:incoming {sessionId,
//   requesterDeviceId, requesterUid}. session:accepted/rejected/end and webrtc:offer/answer/
//   ice-candidate are relayed to targetDeviceId with fromDeviceId stamped. Failures come back as
//   signaling:error {code, message, sessionId}. Hosts only take requests from their own account.
//   A request for a host that is offline is kept and delivered when it registers: the real server
//   wakes it meanwhile with a WAKE_AND_SHARE push carrying the sessionId, which has no stand-in.
// - HTTP: GET /health -> {ok, firebaseConfigured, turnConfigured}; GET /ice-servers (Bearer ID
//   token) -> {iceServers: [{urls, username?, credential?}]} from ZENVOLIX_STUN_URLS (comma
//   separated) and ZENVOLIX_TURN_URL/_USERNAME/_CREDENTIAL.
'use strict';

const crypto = require('crypto');
const http = require('http');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = Number(process.env.ZENVOLIX_SERVER_PORT || process.argv[2] || 8787);
const SECRET = process.env.ZENVOLIX_AUTH_SECRET || 'zenvolix-local-auth-secret';
const TURN_URL = process.env.ZENVOLIX_TURN_URL || '';

/** The claims of a valid, unexpired token, or the reason it is refused. */
function verifyIdToken(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return { error: 'Unauthorized: missing or malformed id-token' };
  const expected = crypto.createHmac('sha256', SECRET).update(`${parts[0]}.${parts[1]}`).digest('base64url');
  const a = Buffer.from(expected);
  const b = Buffer.from(parts[2]);
  if (a.length !== b.length || !crypto.timingSafeEqual(a, b)) return { error: 'Unauthorized: invalid id-token signature' };
  let claims;
  try {
    claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
  } catch (e) {
    return { error: 'Unauthorized: unreadable id-token' };
  }
  if (!claims.sub) return { error: 'Unauthorized: id-token has no subject' };
  if (!(claims.exp * 1000 > Date.now())) return { error: 'Unauthorized: id-token expired' };
  return { claims };
}

function iceServers() {
  const list = (process.env.ZENVOLIX_STUN_URLS || '')
    .split(',').map((u) => u.trim()).filter(Boolean)
    .map((urls) => ({ urls }));
  if (TURN_URL) {
    list.push({
      urls: TURN_URL,
      username: process.env.ZENVOLIX_TURN_USERNAME || '',
      credential: process.env.ZENVOLIX_TURN_CREDENTIAL || '',
    });
  }
  return list;
}

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const httpServer = http.createServer((req, res) => {
  const path = new URL(req.url, `http://${HOST}`).pathname;
  if (req.method === 'GET' && path === '/health') {
    return sendJson(res, 200, { ok: true, firebaseConfigured: Boolean(SECRET), turnConfigured: Boolean(TURN_URL) });
  }
  if (req.method === 'GET' && path === '/ice-servers') {
    const bearer = (req.headers.authorization || '').replace(/^Bearer\s+/i, '');
    const { error } = verifyIdToken(bearer);
    if (error) return sendJson(res, 401, { error });
    return sendJson(res, 200, { iceServers: iceServers() });
  }
  // socket.io answers its own path; anything else is unknown.
  if (!path.startsWith('/socket.io')) sendJson(res, 404, { error: 'Not found' });
});

const io = new Server(httpServer, { cors: { origin: false } });
/** deviceId -> socket of the registered device (host or controller). */
const devices = new Map();
/** deviceId -> the session:incoming payload kept for an offline host. */
const waiting = new Map();

io.use((socket, next) => {
  const { claims, error } = verifyIdToken(socket.handshake.auth && socket.handshake.auth.token);
  if (error) return next(new Error(error));
  socket.data.uid = claims.sub;
  next();
});

io.on('connection', (socket) => {
  const fail = (code, message, sessionId) => socket.emit('signaling:error', { code, message, sessionId: sessionId || '' });

  socket.on('device:register', (payload) => {
    const deviceId = String((payload && payload.deviceId) || '').trim();
    if (!deviceId) return fail('INVALID_REGISTER', 'deviceId is required');
    // A device that registers again (a reconnect) replaces its older socket.
    socket.data.deviceId = deviceId;
    socket.data.role = (payload && payload.role) || 'host';
    devices.set(deviceId, socket);
    socket.emit('device:registered', { deviceId });
    const request = waiting.get(deviceId);
    if (request && request.requesterUid === socket.data.uid) {
      waiting.delete(deviceId);
      socket.emit('session:incoming', request);
    }
  });

  socket.on('session:request', (payload) => {
    const from = socket.data.deviceId;
    const targetDeviceId = String((payload && payload.targetDeviceId) || '').trim();
    if (!from) return fail('NOT_REGISTERED', 'Register this device before requesting a session');
    const host = devices.get(targetDeviceId);
    if (host && host.data.uid !== socket.data.uid) return fail('FORBIDDEN', 'That device belongs to another account');
    const sessionId = crypto.randomUUID();
    const request = { sessionId, requesterDeviceId: from, requesterUid: socket.data.uid };
    if (host) host.emit('session:incoming', request);
    else waiting.set(targetDeviceId, request);
    socket.emit('session:requested', { sessionId, targetDeviceId });
  });

  for (const event of ['session:accepted', 'session:rejected', 'session:end', 'webrtc:offer', 'webrtc:answer', 'webrtc:ice-candidate']) {
    socket.on(event, (payload) => {
      const body = payload && typeof payload === 'object' ? payload : {};
      if (!socket.data.deviceId) return fail('NOT_REGISTERED', 'Register this device first', body.sessionId);
      const target = devices.get(String(body.targetDeviceId || ''));
      if (!target || target.data.uid !== socket.data.uid) {
        return fail('TARGET_OFFLINE', `Device ${body.targetDeviceId || ''} is not reachable`, body.sessionId);
      }
      target.emit(event, { ...body, fromDeviceId: socket.data.deviceId });
    });
  }

  socket.on('disconnect', () => {
    const id = socket.data.deviceId;
    if (id && devices.get(id) === socket) devices.delete(id);
  });
});

httpServer.listen(PORT, HOST, () => {
  console.log(`Zenvolix server stand-in listening on http://${HOST}:${PORT}`);
});
