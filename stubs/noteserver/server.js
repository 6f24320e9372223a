// Stand-in for the app's note server: pouchdb-server 4.2.0, in memory on 127.0.0.1, set up with
// the database "notes", the design document behind the pull filter "filter/userfilter", and one
// user whose credentials the server checks.
// Settings: NOTESERVER_PORT, NOTESERVER_USER, NOTESERVER_PASSWORD. Prints "ready" when set up.
'use strict';
var fs = require('fs');
var os = require('os');
var path = require('path');
var http = require('http');
var querystring = require('querystring');
var jsonParser = require('body-parser').json();

var port = process.env.NOTESERVER_PORT;
var user = process.env.NOTESERVER_USER;
var password = process.env.NOTESERVER_PASSWORD;
if (!port || !user || !password) {
  console.error('Set NOTESERVER_PORT, NOTESERVER_USER and NOTESERVER_PASSWORD');
  process.exit(2);
}

// Couchbase Lite 1.4.1 posts a filter's parameters in the JSON body of _changes, and
// express-pouchdb reads only doc_ids from there: hand the others on as query parameters.
var createServer = http.createServer;
http.createServer = function (app) {
  return createServer.call(http, function (req, res) {
    if (req.method !== 'POST' || !/\/_changes(\?|$)/.test(req.url)) {
      return app(req, res);
    }
    jsonParser(req, res, function (err) {
      if (err) {
        return app(req, res);
      }
      var query = querystring.parse(req.url.split('?')[1] || '');
      var extra = {};
      Object.keys(req.body || {}).forEach(function (key) {
        if (key !== 'doc_ids' && !(key in query)) {
          var value = req.body[key];
          extra[key] = typeof value === 'string' ? value : JSON.stringify(value);
        }
      });
      if (Object.keys(extra).length) {
        req.url += (req.url.indexOf('?') < 0 ? '?' : '&') + querystring.stringify(extra);
      }
      app(req, res);
    });
  });
};

// pouchdb-server writes config.json and log.txt into its working folder
var serverMain = require.resolve('pouchdb-server');
process.chdir(fs.mkdtempSync(path.join(os.tmpdir(), 'noteserver-')));
process.argv = [process.argv[0], 'pouchdb-server', '--in-memory', '--host', '127.0.0.1', '--port', port];
require(serverMain);

// The pull filter: a document of the asked project that is shared, or whose author (its email
// when it has no author) is the asking user. Design documents never pass.
var userfilter = function (doc, req) {
  if (doc._id.indexOf('_design/') === 0 || doc.project !== req.query.project) {
    return false;
  }
  if (doc.shared === true || doc.shared === 'true') {
    return true;
  }
  var author = doc.author !== undefined ? doc.author : doc.email;
  return author === req.query.email;
};

function request(method, url, body, auth) {
  return new Promise(function (resolve, reject) {
    var req = http.request({
      host: '127.0.0.1', port: port, method: method, path: url, auth: auth,
      headers: {'Content-Type': 'application/json'}
    }, function (res) {
      res.resume();
      res.on('end', function () {
        res.statusCode < 300 ? resolve() : reject(new Error(method + ' ' + url + ': ' + res.statusCode));
      });
    });
    req.on('error', reject);
    req.end(JSON.stringify(body));
  });
}

function setUp() {
  // The database and the design document come before the admin: once an admin exists,
  // express-pouchdb 4.2.0 fails on a PUT of a database by anyone else.
  return request('PUT', '/notes').then(function () {
    return request('PUT', '/notes/_design/filter', {filters: {userfilter: userfilter.toString()}});
  }).then(function () {
    return request('PUT', '/notes/_security', {admins: {names: [], roles: []}, members: {names: [user], roles: []}});
  }).then(function () {
    return request('PUT', '/_config/admins/' + encodeURIComponent(user), password);
  }).then(function () {
    return request('GET', '/notes', undefined, user + ':' + password);
  });
}

(function waitForServer() {
  request('GET', '/').then(function () {
    setUp().then(function () {
      console.log('ready');
    }, function (err) {
      console.error(err.message);
      process.exit(1);
    });
  }, function () {
    setTimeout(waitForServer, 100);
  });
})();
