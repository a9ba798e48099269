// Stand-in for the maker's image host (the app's pref "url", + objectId), which can't be had here.
// GET /imagefile/<objectId> answers with the picture uploaded for that MSGES post (its "image"
// ParseFile, see ImageUploader), read from the local Parse Server; 404 when the post has none.
const http = require('http');

const PARSE = process.env.PARSE_URL || 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'lovepics',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'lovepics-master',
};
const PORT = Number(process.env.IMAGE_HOST_PORT || 1338);

http.createServer(async (req, res) => {
  const match = /^\/imagefile\/([A-Za-z0-9]+)$/.exec(req.url);
  if (req.url === '/health') return res.end('ok');
  try {
    if (!match) throw new Error('not found');
    const post = await fetch(`${PARSE}/classes/MSGES/${match[1]}`, { headers: HEADERS });
    const image = post.ok && (await post.json()).image;
    if (!image) throw new Error('not found');
    const file = await fetch(image.url);
    if (!file.ok) throw new Error('not found');
    res.writeHead(200, { 'Content-Type': file.headers.get('content-type') || 'image/png' });
    res.end(Buffer.from(await file.arrayBuffer()));
  } catch (e) {
    res.writeHead(404);
    res.end();
  }
}).listen(PORT, '127.0.0.1');
