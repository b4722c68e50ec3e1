// Stand-in for the app's outside servers: licence (always refuses), update info, audience page and socket relay.
const http = require('http'), fs = require('fs'), { WebSocketServer } = require('ws');
const rooms = {};
const server = http.createServer((req, res) => {
  res.setHeader('Content-Type', 'text/html; charset=utf-8');
  if (req.method === 'POST' && req.url === '/activate') return res.end('{"success":false,"message":"激活码无效"}');
  if (req.url === '/version') return res.end(fs.readFileSync(__dirname + '/version.json'));
  const room = (req.url.match(/^\/r\/([^/?]+)$/) || [])[1];
  if (!room) return res.writeHead(404).end();
  let body = '';
  req.on('data', d => (body += d)).on('end', () => {
    const number = (new URLSearchParams(body).get('number') || '').trim();
    let said = '';
    if (req.method === 'POST') {
      if (!number) res.statusCode = 400;
      else (rooms[room] || []).forEach(ws => ws.send(number));
      said = number ? "<p>已发送</p>" : '<p>请输入号码</p>';
    }
    res.end(`${said}<form method="post"><input name="number" type="tel"><button>发送</button></form>`);
  });
});
new WebSocketServer({ server }).on('connection', (ws, req) => {
  const room = req.url.replace(/^\/ws\//, '');
  (rooms[room] ||= new Set()).add(ws);
  ws.on('close', () => rooms[room].delete(ws));
});
server.listen(+process.argv[2] || 8080);
