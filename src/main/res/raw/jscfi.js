/*
 * jscfi: a small EPUB CFI engine for the reader page (plain script, defines the global "jscfi").
 *
 * Paths are counted from the document element, as in an EPUB content document: /4 is <body>,
 * even steps are elements, odd steps are the runs of text around them, ":n" is a character offset.
 * Elements that carry the class jscfi.ignoreClass (markers the page adds) are transparent: they
 * are not counted and their children count as children of their parent, so CFIs stay the same
 * whether or not highlights are drawn.
 *
 *   jscfi.generate(node, offset, base)  -> "epubcfi(<base>/4/2/1:10)"; offset is left out for an element target
 *   jscfi.generateRange(range, base)    -> "epubcfi(<base>/4/2,/1:3,/1:10)"
 *   jscfi.resolve(cfi, doc)             -> {start: {node, offset}, end: {node, offset}, isRange} or null
 *   jscfi.toRange(cfi, doc)             -> a DOM Range or null
 *   jscfi.compare(a, b)                 -> <0, 0, >0 by start points
 *   jscfi.intersects(a, b)              -> true when the two CFIs (points or ranges) overlap
 * base is the package part, e.g. "/6/4!". resolve ignores everything up to the first "!",
 * and accepts wrapped or bare CFIs, points or ranges, with or without [assertions].
 */
(function (root) {
    var api = { ignoreClass: "jscfi-ignore" };

    function isIgnored(node) {
        return node.nodeType === 1 &&
            (" " + (node.getAttribute("class") || "") + " ").indexOf(" " + api.ignoreClass + " ") >= 0;
    }

    function logicalParent(node) {
        var p = node.parentNode;
        while (p && isIgnored(p)) {
            p = p.parentNode;
        }
        return p;
    }

    // Element and text children of parent, looking through ignored elements, with their CFI index.
    function children(parent) {
        var out = [], last = 0;
        (function walk(p) {
            for (var c = p.firstChild; c; c = c.nextSibling) {
                if (c.nodeType === 1) {
                    if (isIgnored(c)) {
                        walk(c);
                    } else {
                        last += 2;
                        out.push({ node: c, index: last });
                    }
                } else if (c.nodeType === 3 || c.nodeType === 4) {
                    out.push({ node: c, index: last + 1 });
                }
            }
        })(parent);
        return out;
    }

    function elementSteps(el) {
        var steps = [];
        var docEl = el.ownerDocument.documentElement;
        while (el && el !== docEl) {
            var p = logicalParent(el), items = children(p);
            for (var i = 0; i < items.length; i++) {
                if (items[i].node === el) {
                    steps.unshift("/" + items[i].index);
                    break;
                }
            }
            el = p;
        }
        return steps;
    }

    // Steps of a DOM boundary point (container, offset) as a text-run position.
    function pointSteps(node, offset) {
        var parent = (node.nodeType === 1 && !isIgnored(node)) ? node : logicalParent(node);
        var items = children(parent), last = 0, chars = 0, boundary = null, i;
        if (node.nodeType === 1) {
            boundary = node.ownerDocument.createRange();
            boundary.setStart(node, offset);
        }
        for (i = 0; i < items.length; i++) {
            var item = items[i].node;
            if (item === node) {
                chars += offset;
                break;
            }
            if (boundary && boundary.comparePoint(item.parentNode, indexIn(item) + 1) > 0) {
                break;
            }
            if (item.nodeType === 1) {
                last = items[i].index;
                chars = 0;
            } else {
                chars += item.length;
            }
        }
        return elementSteps(parent).concat(["/" + (last + 1) + ":" + chars]);
    }

    function indexIn(node) {
        var i = 0;
        while ((node = node.previousSibling)) {
            i++;
        }
        return i;
    }

    function wrap(path) {
        return "epubcfi(" + path + ")";
    }

    api.generate = function (node, offset, base) {
        var steps = (node.nodeType === 1 && offset === undefined) ? elementSteps(node) : pointSteps(node, offset || 0);
        return wrap((base || "") + steps.join(""));
    };

    api.generateRange = function (range, base) {
        var s = pointSteps(range.startContainer, range.startOffset);
        var e = pointSteps(range.endContainer, range.endOffset);
        var k = 0;
        while (k < s.length - 1 && k < e.length - 1 && s[k] === e[k]) {
            k++;
        }
        return wrap((base || "") + s.slice(0, k).join("") + "," + s.slice(k).join("") + "," + e.slice(k).join(""));
    };

    // Splits a CFI into its comma parts, skipping commas that are escaped or inside [assertions].
    function parts(cfi) {
        var s = String(cfi).replace(/^\s+|\s+$/g, ""), out = [], cur = "", depth = 0;
        var m = /^epubcfi\(([\s\S]*)\)$/.exec(s);
        if (m) {
            s = m[1];
        }
        for (var i = 0; i < s.length; i++) {
            var c = s.charAt(i);
            if (c === "^") {
                cur += c + s.charAt(++i);
                continue;
            }
            if (c === "[") {
                depth++;
            } else if (c === "]") {
                depth--;
            } else if (c === "," && depth === 0) {
                out.push(cur);
                cur = "";
                continue;
            }
            cur += c;
        }
        out.push(cur);
        return out;
    }

    // Tokens of one point: {t: "/" | ":" | "!", v: number}. Assertions and spatial/temporal parts are dropped.
    function tokens(path) {
        var out = [], re = /\[(?:\^[\s\S]|[^\]^])*\]|@[\d.]*:[\d.]*|~[\d.]*|([\/:!])(\d*)/g, m;
        while ((m = re.exec(path))) {
            if (m[1]) {
                out.push({ t: m[1], v: parseInt(m[2], 10) || 0 });
            }
        }
        return out;
    }

    function points(cfi) {
        var p = parts(cfi);
        if (p.length === 3) {
            return { start: tokens(p[0] + p[1]), end: tokens(p[0] + p[2]), isRange: true };
        }
        var t = tokens(p[0]);
        return { start: t, end: t, isRange: false };
    }

    function locate(toks, doc, atEnd) {
        for (var b = 0; b < toks.length; b++) {
            if (toks[b].t === "!") {
                toks = toks.slice(b + 1);
                break;
            }
        }
        var cur = doc.documentElement;
        for (var i = 0; i < toks.length; i++) {
            if (toks[i].t !== "/") {
                break;
            }
            var v = toks[i].v, items = children(cur), found = null, j;
            if (v % 2 === 1) {
                var offset = (toks[i + 1] && toks[i + 1].t === ":") ? toks[i + 1].v : 0, lastText = null;
                for (j = 0; j < items.length; j++) {
                    if (items[j].index === v) {
                        lastText = items[j].node;
                        if (offset < lastText.length || (atEnd && offset === lastText.length)) {
                            return { node: lastText, offset: offset };
                        }
                        offset -= lastText.length;
                    }
                }
                if (lastText) {
                    return { node: lastText, offset: lastText.length };
                }
                for (j = 0; j < items.length; j++) {
                    if (items[j].index === v + 1) {
                        return { node: items[j].node.parentNode, offset: indexIn(items[j].node) };
                    }
                    if (items[j].index === v - 1) {
                        found = items[j].node;
                    }
                }
                return found ? { node: found.parentNode, offset: indexIn(found) + 1 } : { node: cur, offset: cur.childNodes.length };
            }
            for (j = 0; j < items.length; j++) {
                if (items[j].index === v) {
                    found = items[j].node;
                }
            }
            if (!found) {
                return null;
            }
            cur = found;
        }
        return { node: cur };
    }

    api.resolve = function (cfi, doc) {
        var p = points(cfi);
        doc = doc || root.document;
        var start = locate(p.start, doc, false), end = p.isRange ? locate(p.end, doc, true) : start;
        return (start && end) ? { start: start, end: end, isRange: p.isRange } : null;
    };

    api.toRange = function (cfi, doc) {
        var r = api.resolve(cfi, doc);
        if (!r) {
            return null;
        }
        var range = (doc || root.document).createRange();
        if (!r.isRange && r.start.offset === undefined) {
            range.selectNode(r.start.node);
            return range;
        }
        if (r.start.offset === undefined) {
            range.setStartBefore(r.start.node);
        } else {
            range.setStart(r.start.node, r.start.offset);
        }
        if (!r.isRange) {
            range.collapse(true);
        } else if (r.end.offset === undefined) {
            range.setEndAfter(r.end.node);
        } else {
            range.setEnd(r.end.node, r.end.offset);
        }
        return range;
    };

    var precedence = { ":": 1, "/": 2, "!": 3 };

    // Orders token lists; deepB makes b count as infinitely deep, so that b's descendants sort before it.
    function compareTokens(a, b, deepB) {
        for (var i = 0; i < a.length && i < b.length; i++) {
            var d = (precedence[a[i].t] - precedence[b[i].t]) || (a[i].v - b[i].v);
            if (d !== 0) {
                return d;
            }
        }
        if (a.length === b.length) {
            return 0;
        }
        return a.length > b.length ? (deepB ? -1 : 1) : -1;
    }

    api.compare = function (a, b) {
        return compareTokens(points(a).start, points(b).start, false);
    };

    api.intersects = function (a, b) {
        var pa = points(a), pb = points(b);
        return compareTokens(pa.start, pb.end, true) <= 0 && compareTokens(pb.start, pa.end, true) <= 0;
    };

    root.jscfi = api;
})(window);
