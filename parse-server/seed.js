// Fills each class of seed.json that is still empty on the Parse Server, so that the app has
// posters, categories and facilities to show at its start. A poster's children name other
// posters of the file by title. Usage: node seed.js SERVER_URL APP_ID MASTER_KEY
const fs = require('fs');
const path = require('path');

const [server, appId, masterKey] = process.argv.slice(2);
const headers = {'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json'};

async function call(method, url, body) {
    const response = await fetch(server + url, {method, headers, body: body && JSON.stringify(body)});
    if (!response.ok) {
        throw new Error(`${method} ${url}: ${response.status} ${await response.text()}`);
    }
    return response.json();
}

(async () => {
    const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
    for (const [className, rows] of Object.entries(seed)) {
        if ((await call('GET', `classes/${className}?limit=1`)).results.length > 0) {
            continue;
        }
        const ids = {};
        // Rows without children first, so that the parents' pointers have ids to name.
        for (const row of [...rows].sort((a, b) => (a.children ? 1 : 0) - (b.children ? 1 : 0))) {
            const fields = {...row};
            if (row.children) {
                fields.children = row.children.map((title) => ({__type: 'Pointer', className, objectId: ids[title]}));
            }
            ids[row.title] = (await call('POST', `classes/${className}`, fields)).objectId;
        }
    }
})().catch((error) => {
    console.error(error.message);
    process.exit(1);
});
