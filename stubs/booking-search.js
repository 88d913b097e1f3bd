// Stand-in for the booking web service's place search, which cannot be reached from here.
// It answers GET .../accommodationsearch/wheredoyouwanttogo?q=...&limit=... (SCRClient.search)
// with the JSON that WhereDoYouWantToGoRequest parses, from its own data file
// booking-search-data.json: places and accommodations whose name holds q, ignoring case,
// at most limit of them in all. Usage: node stubs/booking-search.js PORT
const http = require('http');
const path = require('path');
const fs = require('fs');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'booking-search-data.json'), 'utf8'));

http.createServer((request, response) => {
    const url = new URL(request.url, 'http://localhost');
    if (request.method !== 'GET' || !url.pathname.endsWith('/accommodationsearch/wheredoyouwanttogo')) {
        response.writeHead(404);
        response.end();
        return;
    }
    const q = (url.searchParams.get('q') || '').toLowerCase();
    let left = parseInt(url.searchParams.get('limit') || '20', 10);
    const matching = (items) => {
        const found = items.filter((item) => item.Name.toLowerCase().includes(q)).slice(0, Math.max(left, 0));
        left -= found.length;
        return found;
    };
    const geoNodes = matching(data.GeoNodes);
    const accommodations = matching(data.Accommodations);
    response.writeHead(200, {'Content-Type': 'application/json; charset=utf-8'});
    response.end(JSON.stringify({GeoNodes: {GeoNodes: geoNodes}, Accommodations: accommodations}));
}).listen(parseInt(process.argv[2] || '8089', 10), 'localhost');
