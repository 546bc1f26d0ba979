// Element helpers for the WalkMe web scripts: describe, find, frame and visibility of page elements.
(function () {
    if (window.WMUtils) return;
    var U = {};

    U.text = function (el) {
        return String(el.innerText || el.textContent || '').replace(/\s+/g, ' ').trim().substring(0, 200);
    };

    U.isInput = function (el) {
        var tag = el.tagName;
        return tag === 'INPUT' || tag === 'TEXTAREA' || tag === 'SELECT' || el.isContentEditable === true;
    };

    U.label = function (el) {
        return el.getAttribute('aria-label') || el.getAttribute('placeholder') || el.getAttribute('title') || U.text(el);
    };

    // css path from <html>, one :nth-child step per level
    U.path = function (el) {
        var steps = [];
        for (; el && el.nodeType === 1 && el !== document.documentElement; el = el.parentElement) {
            var i = 1;
            for (var s = el.previousElementSibling; s; s = s.previousElementSibling) i++;
            steps.unshift(el.tagName.toLowerCase() + ':nth-child(' + i + ')');
        }
        steps.unshift('html');
        return steps.join('>');
    };

    U.describe = function (el) {
        return {tag: el.tagName, id: el.id || '', text: U.text(el), path: U.path(el)};
    };

    // "x,y,width,height" in css pixels relative to the viewport, the format ElementInfo.parseRect reads
    U.frame = function (el) {
        var r = el.getBoundingClientRect();
        return [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)].join(',');
    };

    // 1 visible, 0 invisible (hidden or outside the viewport), -1 gone (detached, display none or no size)
    U.visibleState = function (el) {
        if (!el || !document.documentElement.contains(el)) return -1;
        var r = el.getBoundingClientRect();
        if (r.width <= 0 || r.height <= 0) return -1;
        var style = window.getComputedStyle(el);
        if (style.visibility === 'hidden' || style.opacity === '0') return 0;
        if (r.bottom <= 0 || r.right <= 0 || r.top >= window.innerHeight || r.left >= window.innerWidth) return 0;
        return 1;
    };

    U.scrollParent = function (el) {
        for (var p = el.parentElement; p && p !== document.body; p = p.parentElement) {
            var o = window.getComputedStyle(p).overflowY;
            if ((o === 'auto' || o === 'scroll') && p.scrollHeight > p.clientHeight) return p;
        }
        return null;
    };

    U.byText = function (tag, text) {
        var list = document.getElementsByTagName(tag);
        for (var i = 0; i < list.length; i++) {
            if (U.text(list[i]) === text) return list[i];
        }
        return null;
    };

    // desc: the elemDesc object (U.describe plus IsIgnoreId, IsIdentifyByText, IsIgnoreText)
    U.find = function (desc) {
        if (!desc || !desc.tag) return null;
        var el = null;
        if (!desc.IsIgnoreId && desc.id) {
            el = document.getElementById(desc.id);
            if (el && el.tagName !== desc.tag) el = null;
        }
        if (!el && desc.IsIdentifyByText && desc.text) el = U.byText(desc.tag, desc.text);
        if (!el && desc.path) {
            try { el = document.querySelector(desc.path); } catch (e) { el = null; }
            if (el && (el.tagName !== desc.tag || (!desc.IsIgnoreText && U.text(el) !== desc.text))) el = null;
        }
        if (!el && !desc.IsIgnoreText && desc.text) el = U.byText(desc.tag, desc.text);
        return el;
    };

    // the object ElementInfo(String json, int[] offset) parses
    U.info = function (el, key) {
        var sp = U.scrollParent(el);
        return {
            elemKey: key || '',
            elemFrame: U.frame(el),
            scrollParentRect: sp ? U.frame(sp) : '',
            elemDesc: JSON.stringify(U.describe(el)),
            elemProps: {label: U.label(el), type: U.isInput(el) ? 'input' : el.tagName.toLowerCase()},
            visibleState: U.visibleState(el)
        };
    };

    U.parse = function (s) {
        if (typeof s !== 'string') return s;
        try { return JSON.parse(s); } catch (e) { return null; }
    };

    window.WMUtils = U;
})();
