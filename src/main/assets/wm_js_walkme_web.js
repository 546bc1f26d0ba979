// WalkMe web side: answers the calls ScreenListenerManager makes and reports element events.
(function () {
    if (window.WMWeb) return;
    var U = window.WMUtils;
    var W = {tracked: {}, lastCaptured: null, captureClicks: false, timer: null, url: null, logging: false};

    W.send = function (handler, data) {
        if (W.logging) console.log('WalkMe -> ' + handler + ' ' + data);
        if (window.WMNativeBridge) window.WMNativeBridge.send(handler, data);
    };

    W.report = function (handler, el, key) {
        W.send(handler, JSON.stringify(U.info(el, key)));
    };

    W.trackedOf = function (target) {
        var found = [];
        for (var key in W.tracked) {
            var t = W.tracked[key];
            if (t.el && t.el.contains(target)) found.push(key);
        }
        return found;
    };

    W.onClick = function (e) {
        if (W.captureClicks) {
            W.lastCaptured = e.target;
            e.preventDefault();
            e.stopPropagation();
            W.report('onElementClicked', e.target, '');
            return;
        }
        W.trackedOf(e.target).forEach(function (key) { W.report('onTrackElementClicked', W.tracked[key].el, key); });
    };

    W.onFocusOut = function (e) {
        W.trackedOf(e.target).forEach(function (key) { W.report('onTrackElementFocusOut', W.tracked[key].el, key); });
    };

    W.onKeyDown = function (e) {
        if (e.key !== 'Enter' && e.keyCode !== 13) return;
        W.trackedOf(e.target).forEach(function (key) { W.report('onTrackElementEditorAction', W.tracked[key].el, key); });
    };

    // timer tick: screen changes and frame/visibility changes of tracked elements
    W.tick = function () {
        if (location.href !== W.url) {
            W.url = location.href;
            W.send('onScreenChange', W.url);
        }
        for (var key in W.tracked) {
            var t = W.tracked[key];
            if (!t.el || !document.documentElement.contains(t.el)) t.el = U.find(t.desc);
            var vis = U.visibleState(t.el);
            if (vis !== t.vis) {
                t.vis = vis;
                if (t.el) W.report('onTrackElementChangedVisibility', t.el, key);
                else W.send('onTrackElementChangedVisibility', JSON.stringify({elemKey: key, visibleState: -1}));
            }
            var frame = t.el ? U.frame(t.el) : null;
            if (frame && frame !== t.frame) {
                t.frame = frame;
                W.report('onTrackElementChangedFrame', t.el, key);
            }
        }
        if (window.WMAppPlugin) window.WMAppPlugin.tick();
    };

    document.addEventListener('click', W.onClick, true);
    document.addEventListener('focusout', W.onFocusOut, true);
    document.addEventListener('keydown', W.onKeyDown, true);

    // ---- calls from ScreenListenerManager (evaluated as "fn(arg)") ----

    window.enableLogging = function (on) {
        W.logging = !!on;
        return W.logging;
    };

    window.enableTimers = function (on) {
        if (W.timer) clearInterval(W.timer);
        W.timer = on ? setInterval(W.tick, 500) : null;
        if (on) W.tick();
        return !!on;
    };

    window.killBridge = function () {
        if (W.timer) clearInterval(W.timer);
        W.timer = null;
        W.tracked = {};
        W.captureClicks = false;
        return true;
    };

    window.elementDescriptionForTouch = function (arg) {
        var el = document.elementFromPoint(arg.x, arg.y);
        if (!el) return null;
        W.lastCaptured = el;
        return U.info(el, '');
    };

    window.parentElementDescriptionForLastCapturedElement = function () {
        var el = W.lastCaptured ? W.lastCaptured.parentElement : null;
        if (!el || el === document.documentElement) return null;
        W.lastCaptured = el;
        var info = U.info(el, '');
        info.hasParent = el !== document.body;
        return info;
    };

    window.findElement = function (arg) {
        var el = U.find(U.parse(arg.elemDesc));
        if (!el) return null;
        if (arg.scrollAllowed && U.visibleState(el) === 0 && el.scrollIntoView) el.scrollIntoView({block: 'center'});
        return U.info(el, arg.elemKey);
    };

    window.trackElement = function (arg) {
        var desc = U.parse(arg.elemDesc);
        var el = U.find(desc);
        W.tracked[arg.elemKey] = {desc: desc, el: el, vis: U.visibleState(el), frame: el ? U.frame(el) : null};
        return el != null;
    };

    window.untrackElement = function (arg) {
        delete W.tracked[arg.elemKey];
        return true;
    };

    window.captureClicks = function (on) {
        W.captureClicks = !!on;
        return W.captureClicks;
    };

    window.WMWeb = W;
})();
