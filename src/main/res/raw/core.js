/*
 * core: the reader page's own logic. Java calls the global functions defined here and the page
 * answers through window.EPubJavascriptInterface, always with string (or null) arguments.
 * It is injected after jquery, rangy_core, rangy_cssclassapplier, jscfi and lodash, possibly more
 * than once into the same document, so it sets itself up only once per document.
 * Every element it adds carries the class jscfi.ignoreClass, so CFIs do not see it.
 */
(function (window, document) {
    if (window.epubCoreLoaded) {
        return;
    }
    window.epubCoreLoaded = true;

    var MARK = "jscfi-ignore";
    var DEFAULT_HIGHLIGHT = "rgba(255, 236, 146, 1.0)";
    var CSS = ".epub-highlight{cursor:pointer}" +
        ".epub-note,.epub-bookmark{display:inline-block;width:.7em;height:.7em;margin:0 .15em;cursor:pointer}" +
        ".epub-note{background:#f2cc89;border:1px solid #8a6a1e}" +
        ".epub-bookmark{background:#a0e0ec;border:1px solid #2a6f7c}" +
        ".epub-workbook-response{display:block;min-height:2em;margin:.5em 0;padding:.3em;" +
        "border:1px dashed #888;white-space:pre-wrap;cursor:pointer}";
    var spinePrefix = null;
    var scrollTimer = null;

    // Calls a bridge method with exactly the given arguments, as strings; Java exceptions are dropped.
    function bridge(name) {
        var a = [];
        for (var i = 1; i < arguments.length; i++) {
            a.push(arguments[i] === null || arguments[i] === undefined ? null : String(arguments[i]));
        }
        try {
            var b = window.EPubJavascriptInterface;
            if (a.length === 0) {
                b[name]();
            } else if (a.length === 1) {
                b[name](a[0]);
            } else if (a.length === 2) {
                b[name](a[0], a[1]);
            } else {
                b[name](a[0], a[1], a[2], a[3]);
            }
        } catch (e) {
        }
    }

    function parse(json) {
        try {
            return (typeof json === "string" ? JSON.parse(json) : json) || {};
        } catch (e) {
            return {};
        }
    }

    function cfiOf(node, offset) {
        return spinePrefix ? window.jscfi.generate(node, offset, spinePrefix) : null;
    }

    // Screen rectangle of a text position (the character there) or of an element.
    function rectOf(node, offset) {
        if (node.nodeType === 3 && node.length > 0) {
            var r = document.createRange();
            var o = offset === undefined ? 0 : Math.min(offset, node.length - 1);
            r.setStart(node, o);
            r.setEnd(node, offset === undefined ? node.length : o + 1);
            if (typeof r.getBoundingClientRect === "function") {
                var rect = r.getBoundingClientRect();
                if (rect.height) {
                    return rect;
                }
            }
        }
        return (node.nodeType === 1 ? node : node.parentNode).getBoundingClientRect();
    }

    // CFI of the first text that is visible at the top, or of the first text when nothing is laid out.
    function currentCFI() {
        var body = document.body || document.documentElement;
        var walker = document.createTreeWalker(body, 4, null), first = null, t;
        while ((t = walker.nextNode())) {
            if (/\S/.test(t.data)) {
                first = first || t;
                if (rectOf(t).bottom > 0) {
                    return cfiOf(t, 0);
                }
            }
        }
        return first ? cfiOf(first, 0) : cfiOf(body);
    }

    function reportLocation() {
        if (spinePrefix) {
            bridge("onCFILocationChanged", currentCFI());
        }
    }

    function unwrap(el) {
        var p = el.parentNode;
        while (el.firstChild) {
            p.insertBefore(el.firstChild, el);
        }
        p.removeChild(el);
        p.normalize();
    }

    function insertAt(el, pos) {
        if (pos.offset === undefined) {
            pos.node.parentNode.insertBefore(el, pos.node);
        } else {
            var r = document.createRange();
            r.setStart(pos.node, pos.offset);
            r.insertNode(el);
        }
    }

    function drawHighlight(a) {
        var id = String(a.annotationId), range = window.jscfi.toRange(a.cfiRange, document);
        if (!range) {
            return;
        }
        var rangy = window.rangy;
        rangy.init();
        var r = rangy.createRange(document);
        r.setStartAndEnd(range.startContainer, range.startOffset, range.endContainer, range.endOffset);
        rangy.createClassApplier("epub-hl-" + id.replace(/[^\w-]/g, "_"), {
            elementAttributes: { "data-annotation-id": id },
            useExistingElements: false,
            onElementCreate: function (el) {
                el.className += " " + MARK + " epub-highlight";
                el.style.backgroundColor = a.color || DEFAULT_HIGHLIGHT;
            }
        }).applyToRange(r);
    }

    function drawMarker(a, kind) {
        var r = window.jscfi.resolve(a.cfiRange, document);
        if (r) {
            var el = document.createElement("span");
            el.className = MARK + " epub-" + kind;
            el.setAttribute("data-annotation-id", String(a.annotationId));
            insertAt(el, r.start);
        }
    }

    function draw(list, fn) {
        for (var i = 0; list && i < list.length; i++) {
            try {
                window.removeAnnotationById(list[i].annotationId);
                fn(list[i]);
            } catch (e) {
            }
        }
    }

    function workbookAreas() {
        return document.querySelectorAll(".epub-workbook-response");
    }

    function onClick(e) {
        var t = e.target && e.target.nodeType === 1 ? e.target : e.target && e.target.parentNode;
        if (!t || !t.closest) {
            return;
        }
        var el = t.closest("[data-sfi]");
        if (el) {
            e.preventDefault();
            bridge("onScriptureReferenceClicked", el.getAttribute("data-sfi"));
            return;
        }
        el = t.closest("a");
        if (el && (" " + (el.getAttribute("epub:type") || "") + " ").indexOf(" noteref ") >= 0) {
            var href = el.getAttribute("href") || "";
            var target = document.getElementById(href.substring(href.indexOf("#") + 1));
            if (target && spinePrefix) {
                bridge("onFootnoteClicked", cfiOf(target), el.textContent.replace(/^\s+|\s+$/g, ""));
            }
            return;
        }
        el = t.closest(".epub-workbook-response");
        if (el) {
            bridge("onWorkbookResponseClicked", el.getAttribute("data-response-id") || "",
                el.getAttribute("data-question-cfi"), el.getAttribute("data-response-cfi"),
                el.getAttribute("data-question-text"));
            return;
        }
        el = t.closest("[data-annotation-id]");
        if (el) {
            bridge("onAnnotationClicked", el.getAttribute("data-annotation-id"));
        }
    }

    window.setSpineIndex = function (index) {
        var i = parseInt(index, 10);
        spinePrefix = isNaN(i) ? null : "/6/" + (2 * i + 2) + "!";
    };

    window.changeCustomCSS = function (json) {
        try {
            var css = parse(json), root = document.documentElement;
            if (css.fontSize) {
                root.style.fontSize = parseInt(css.fontSize, 10) + "%";
            }
            root.classList.remove("versemode", "paramode", "publisher");
            if (css.scriptureMode) {
                root.classList.add(css.scriptureMode);
            }
        } catch (e) {
        }
        bridge("onCustomCSSChanged");
    };

    window.scrollToCFI = function (cfi) {
        try {
            var r = window.jscfi.resolve(cfi, document);
            if (r) {
                window.scrollTo(0, rectOf(r.start.node, r.start.offset).top + (window.pageYOffset || 0));
            }
        } catch (e) {
        }
        reportLocation();
    };

    window.fireCurrentCFILocationNotification = reportLocation;

    window.fireGetLastCFIOnPageNotification = function () {
        var els = document.querySelectorAll("[data-cfi]");
        if (els.length) {
            bridge("getLastCFIOnPage", els[els.length - 1].getAttribute("data-cfi"));
        }
    };

    window.displayAnnotations = function (json) {
        var data = parse(json);
        draw(data.highlights, drawHighlight);
        draw(data.notes, function (a) { drawMarker(a, "note"); });
        draw(data.bookmarks, function (a) { drawMarker(a, "bookmark"); });
    };

    window.displayHighlights = window.displayAnnotations;

    window.removeAnnotationById = function (id) {
        var els = document.querySelectorAll("[data-annotation-id]");
        for (var i = 0; i < els.length; i++) {
            if (els[i].getAttribute("data-annotation-id") === String(id) && els[i].parentNode) {
                unwrap(els[i]);
            }
        }
    };

    window.displayWorkbookIndexEntriesAndResponses = function (json) {
        var list = parse(json).workbookResponses || [];
        for (var i = 0; i < list.length; i++) {
            var w = list[i], areas = workbookAreas(), j;
            for (j = 0; j < areas.length; j++) {
                if (areas[j].getAttribute("data-response-cfi") === w.responseCFI) {
                    areas[j].parentNode.removeChild(areas[j]);
                }
            }
            var r = w.responseCFI ? window.jscfi.resolve(w.responseCFI, document) : null;
            if (!r) {
                continue;
            }
            var area = document.createElement("div"), host = r.start.node;
            area.className = MARK + " epub-workbook-response";
            area.setAttribute("data-question-cfi", w.questionCFI || "");
            area.setAttribute("data-response-cfi", w.responseCFI);
            if (w.annotationId !== undefined && w.annotationId !== null) {
                area.setAttribute("data-response-id", String(w.annotationId));
            }
            area.textContent = w.responseText || "";
            var q = w.questionCFI ? window.jscfi.resolve(w.questionCFI, document) : null;
            area.setAttribute("data-question-text", q ? q.start.node.textContent.replace(/\s+/g, " ").replace(/^ | $/g, "") : "");
            if (r.start.offset === undefined) {
                host.appendChild(area);
            } else {
                insertAt(area, r.start);
            }
        }
    };

    window.getSelectedTextInfo = function (action) {
        var cfi = null, text = "", overlaps = [];
        try {
            var sel = window.getSelection();
            if (sel && sel.rangeCount && !sel.isCollapsed) {
                text = sel.toString();
                cfi = spinePrefix ? window.jscfi.generateRange(sel.getRangeAt(0), spinePrefix) : null;
                var areas = workbookAreas();
                for (var i = 0; cfi && i < areas.length; i++) {
                    var pair = [areas[i].getAttribute("data-question-cfi"), areas[i].getAttribute("data-response-cfi")];
                    for (var j = 0; j < 2; j++) {
                        if (pair[j] && overlaps.indexOf(pair[j]) < 0 && window.jscfi.intersects(cfi, pair[j])) {
                            overlaps.push(pair[j]);
                        }
                    }
                }
            }
        } catch (e) {
        }
        bridge("onSelectedTextInfo", action, cfi, text, overlaps.length ? JSON.stringify(overlaps) : "");
    };

    window.findVideos = function () {
        var videos = document.getElementsByTagName("video"), found = 0;
        for (var i = 0; i < videos.length; i++) {
            var srcs = [videos[i].getAttribute("src")], sources = videos[i].getElementsByTagName("source");
            for (var j = 0; j < sources.length; j++) {
                srcs.push(sources[j].getAttribute("src"));
            }
            for (j = 0; j < srcs.length; j++) {
                if (srcs[j]) {
                    var url = new URL(srcs[j], document.baseURI).href, k = url.toLowerCase().indexOf("oebps/");
                    bridge("videoFound", k >= 0 ? url.substring(k + 6) : srcs[j], window.location.href);
                    found++;
                }
            }
        }
        if (found) {
            bridge("videoFinish");
        }
    };

    window.finishedDecryptingVideos = function () {
        var videos = document.getElementsByTagName("video");
        for (var i = 0; i < videos.length; i++) {
            try {
                videos[i].load();
            } catch (e) {
            }
        }
        bridge("videoDecrypted");
    };

    try {
        window.rangy.init();
    } catch (e) {
    }
    var style = document.createElement("style");
    style.textContent = CSS;
    (document.head || document.documentElement).appendChild(style);
    document.addEventListener("click", onClick, false);
    window.addEventListener("scroll", function () {
        clearTimeout(scrollTimer);
        scrollTimer = setTimeout(reportLocation, 300);
    }, false);
    bridge("onInitialized");
})(window, document);
