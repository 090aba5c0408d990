// STAND-IN for the NAS's WebDAV server (the backup target of WebDavBackup): npm's webdav-server
// serving a folder on 127.0.0.1 over HTTPS with HTTP Basic auth, using the certificate from
// stubs/tls.sh. Prints its URL on the first line of output.
// usage: node stubs/webdav/server.js <folder> <port> <user> <password> <tls dir>
const fs = require('fs');
const path = require('path');
const { v2: webdav } = require('webdav-server');

const [folder, port, user, password, tlsDir] = process.argv.slice(2);
fs.mkdirSync(folder, { recursive: true });
const users = new webdav.SimpleUserManager();
const owner = users.addUser(user, password, false);
const privileges = new webdav.SimplePathPrivilegeManager();
privileges.setRights(owner, '/', ['all']);
const server = new webdav.WebDAVServer({
  hostname: '127.0.0.1',
  port: Number(port),
  https: { key: fs.readFileSync(path.join(tlsDir, 'key.pem')), cert: fs.readFileSync(path.join(tlsDir, 'cert.pem')) },
  httpAuthentication: new webdav.HTTPBasicAuthentication(users, 'NAS'),
  privilegeManager: privileges,
  rootFileSystem: new webdav.PhysicalFileSystem(folder),
});
server.start(() => console.log(`https://127.0.0.1:${port}/`));
