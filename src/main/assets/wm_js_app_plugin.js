// App plugin: hands the page's app data and its marked screen elements to the native side.
// The page sets window.wmAppData = {key: value} (or calls WMAppPlugin.setAppData) and marks screen elements
// with data-wm-screen-element="name".
(function () {
    if (window.WMAppPlugin) return;
    var U = window.WMUtils;
    var P = {visibilities: '{}', sentData: null};

    P.setAppData = function (data) {
        var json = JSON.stringify(data || {});
        if (json === P.sentData) return;
        P.sentData = json;
        window.WMWeb.send('onAppDataLoaded', json);
    };

    P.tick = function () {
        if (window.wmAppData) P.setAppData(window.wmAppData);
        var map = {};
        var list = document.querySelectorAll('[data-wm-screen-element]');
        for (var i = 0; i < list.length; i++) {
            map[list[i].getAttribute('data-wm-screen-element')] = U.visibleState(list[i]);
        }
        var json = JSON.stringify(map);
        if (json !== P.visibilities) {
            P.visibilities = json;
            window.WMWeb.send('onScreenElementsChangedVisibility', json);
        }
    };

    document.addEventListener('click', function (e) {
        var el = e.target.closest ? e.target.closest('[data-wm-screen-element]') : null;
        if (el) window.WMWeb.send('onScreenElementClicked', el.getAttribute('data-wm-screen-element'));
    }, true);

    window.WMAppPlugin = P;
})();
