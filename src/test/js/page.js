// Loads the reader page scripts from src/main/res/raw into a jsdom window the way EPubWebView does,
// with a recording stand-in for the Java bridge (window.EPubJavascriptInterface).
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const RAW = path.join(__dirname, '..', '..', 'main', 'res', 'raw');
// EPubWebView.loadRequiredJavascript order.
const ORDER = ['jquery', 'rangy_core', 'rangy_cssclassapplier', 'jscfi', 'lodash', 'core'];
const SOURCES = ORDER.map((name) => fs.readFileSync(path.join(RAW, name + '.js'), 'utf8'));

// The @JavascriptInterface methods of EPubJavascriptInterface with their parameter counts: the
// Android bridge finds a method by name and argument count, and every parameter is a String.
const JAVA_METHODS = {
  log: 1, videoFound: 2, videoStart: 0, videoFinish: 0, videoDecrypted: 0, onInitialized: 0,
  onCustomCSSChanged: 0, onCFILocationChanged: 1, getLastCFIOnPage: 1, onScriptureReferenceClicked: 1,
  onFootnoteClicked: 2, onAnnotationClicked: 1, onWorkbookResponseClicked: 4, onSelectedTextInfo: 4,
};

const CHAPTER = `<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
<head><title>John 3</title></head>
<body>
<h1 id="c3">John 3</h1>
<p id="v16">For God so loved the world, <b>that</b> he gave his only Son.</p>
<p>See <a href="#" data-sfi="sfi(/John/3/16)">John 3:16</a> and the note <a epub:type="noteref" href="#fn1">1</a>.</p>
<p class="question">What did God give?</p>
<div class="workbook-answer"></div>
<aside epub:type="footnote" id="fn1"><p>A footnote.</p></aside>
</body>
</html>`;

function inject(window) {
  for (const src of SOURCES) {
    window.eval('javascript:' + src);
  }
}

async function load(html = CHAPTER, url = 'http://localhost:8080/books/B1/OEBPS/john3.xhtml') {
  const dom = new JSDOM(html, { runScripts: 'outside-only', url, pretendToBeVisual: true });
  const window = dom.window;
  if (window.document.readyState !== 'complete') {
    await new Promise((resolve) => window.addEventListener('load', resolve));
  }
  const calls = [];
  const bridge = {};
  for (const [name, count] of Object.entries(JAVA_METHODS)) {
    bridge[name] = (...args) => {
      if (args.length !== count || args.some((a) => a !== null && typeof a !== 'string')) {
        throw new Error(`no Java method ${name} for (${args.map((a) => typeof a)})`);
      }
      calls.push([name, ...args]);
    };
  }
  window.EPubJavascriptInterface = bridge;
  inject(window);
  const named = (name) => calls.filter((c) => c[0] === name);
  return { window, document: window.document, calls, named, inject: () => inject(window) };
}

// The JavaScript call text that EPubJavascriptHelper builds, with the JSON escaped for a
// single-quoted literal (backslash and quote), the form core.js expects.
function javaCall(fn, json) {
  return `javascript:${fn}('${json.replace(/\\/g, '\\\\').replace(/'/g, "\\'")}');`;
}

// What the Java side needs of a CFI sent by the page: the form CFIParser.parse reads (wrapped,
// comma parts, child steps > 0, an offset only last), rooted at the spine item /6/<2i+2>! with no
// [idref], and for a range three parts.
function assertSpineCfi(assert, cfi, spineIndex, isRange) {
  const m = /^epubcfi\((.*)\)$/.exec(cfi);
  assert.ok(m, cfi);
  const parts = m[1].split(',');
  assert.equal(parts.length, isRange ? 3 : 1, cfi);
  const head = `^/6/${2 * spineIndex + 2}!(/[1-9]\\d*)*`;
  assert.match(parts[0], new RegExp(head + (isRange ? '$' : '(:\\d+)?$')));
  for (const part of parts.slice(1)) {
    assert.match(part, /^(\/[1-9]\d*)+(:\d+)?$/);
  }
}

module.exports = { load, javaCall, assertSpineCfi, CHAPTER };
