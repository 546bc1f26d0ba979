// Android transport to abbi.io.abbisdk.jsbridge.WMJsBridgeInterface. Android M and later: the SDK posts the
// message "_WM" with a port, and each message is {"handler": method, "data": string}. Earlier versions: the
// object added with addJavascriptInterface as window.WMJsBridgeInterface. Messages wait until a channel exists.
(function () {
    if (window.WMNativeBridge) return;
    var B = {port: null, queue: []};

    B.send = function (handler, data) {
        var direct = window.WMJsBridgeInterface;
        if (direct && typeof direct[handler] === 'function') {
            direct[handler](data);
        } else if (B.port) {
            B.port.postMessage(JSON.stringify({handler: handler, data: data}));
        } else {
            B.queue.push([handler, data]);
        }
    };

    window.addEventListener('message', function (e) {
        if (e.data !== '_WM' || !e.ports || !e.ports.length) return;
        B.port = e.ports[0];
        var pending = B.queue;
        B.queue = [];
        pending.forEach(function (m) { B.send(m[0], m[1]); });
    });

    window.isBridgeLoaded = function () {
        return !!(window.WMUtils && window.WMWeb);
    };

    window.WMNativeBridge = B;
})();
