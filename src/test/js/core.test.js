// core.js against the calls EPubWebView, EPubPaneFragment and EPubPopUp make and the answers they read.
const { describe, it } = require('node:test');
const assert = require('node:assert/strict');
const { load, javaCall, assertSpineCfi } = require('./page');

async function chapter() {
  const page = await load();
  page.window.eval('javascript:setSpineIndex(1);');
  return page;
}

function select(page, node, start, endNode, end) {
  const range = page.document.createRange();
  range.setStart(node, start);
  range.setEnd(endNode, end);
  const sel = page.window.getSelection();
  sel.removeAllRanges();
  sel.addRange(range);
}

function click(page, el) {
  const event = new page.window.MouseEvent('click', { bubbles: true, cancelable: true });
  el.dispatchEvent(event);
  return event;
}

const HIGHLIGHT = '{"highlights":[{"annotationId":-7,"cfiRange":"epubcfi(/6/4!/4/4,/1:4,/1:16)","color":"rgba(204, 128, 120, 1.0)"}]}';

describe('page setup', () => {
  it('calls onInitialized once even when the scripts are injected twice', async () => {
    const page = await chapter();
    page.inject();
    assert.equal(page.named('onInitialized').length, 1);
    assert.equal(page.window.$('#v16')[0].id, 'v16');
    page.window.eval(javaCall('displayHighlights', HIGHLIGHT));
    assert.equal(page.document.querySelectorAll('[data-annotation-id="-7"]').length, 1);
  });

  it('changeCustomCSS applies font size and scripture mode, then reports', async () => {
    const page = await chapter();
    page.window.eval(javaCall('changeCustomCSS', '{"fontSize":155,"scriptureMode":"versemode"}'));
    page.window.eval(javaCall('changeCustomCSS', '{"fontSize":80,"scriptureMode":"paramode"}'));
    const root = page.document.documentElement;
    assert.equal(root.style.fontSize, '80%');
    assert.ok(root.classList.contains('paramode') && !root.classList.contains('versemode'));
    assert.equal(page.named('onCustomCSSChanged').length, 2);
  });

  it('changeCustomCSS still reports when the JSON is broken', async () => {
    const page = await chapter();
    page.window.eval("javascript:changeCustomCSS('{\"fontSize\":');");
    assert.equal(page.named('onCustomCSSChanged').length, 1);
  });

  it('a Java exception in the bridge does not stop the page', async () => {
    const page = await chapter();
    page.window.EPubJavascriptInterface.onCustomCSSChanged = () => { throw new Error('java'); };
    page.window.eval(javaCall('changeCustomCSS', '{"fontSize":130,"scriptureMode":"publisher"}'));
    assert.equal(page.document.documentElement.style.fontSize, '130%');
  });
});

describe('location', () => {
  it('scrollToCFI scrolls to the target and reports a spine-rooted CFI', async () => {
    const page = await chapter();
    const scrolls = [];
    page.window.scrollTo = (x, y) => scrolls.push(y);
    const target = page.document.querySelector('p.question');
    target.getBoundingClientRect = () => ({ top: 420, bottom: 440, height: 20 });
    page.window.eval("javascript:scrollToCFI('/6/4[c2]!/4/8');");
    assert.deepEqual(scrolls, [420]);
    const reported = page.named('onCFILocationChanged');
    assert.equal(reported.length, 1);
    assertSpineCfi(assert, reported[0][1], 1, false);
  });

  it('fireCurrentCFILocationNotification reports the first visible text', async () => {
    const page = await chapter();
    const { Element } = page.window;
    const below = new Set(['P', 'DIV', 'ASIDE', 'A', 'B']);
    Element.prototype.getBoundingClientRect = function () {
      const visible = below.has(this.tagName) && !(this.id === 'v16' || this.parentNode.id === 'v16');
      return { top: visible ? 10 : -50, bottom: visible ? 30 : -30, height: 20 };
    };
    page.window.eval('javascript:fireCurrentCFILocationNotification();');
    assert.deepEqual(page.named('onCFILocationChanged'), [['onCFILocationChanged', 'epubcfi(/6/4!/4/6/1:0)']]);
  });

  it('without layout the location is the first text of the chapter', async () => {
    const page = await chapter();
    page.window.eval('javascript:fireCurrentCFILocationNotification();');
    assert.deepEqual(page.named('onCFILocationChanged'), [['onCFILocationChanged', 'epubcfi(/6/4!/4/2/1:0)']]);
  });

  it('reports the location when scrolling ends', async () => {
    const page = await chapter();
    page.window.dispatchEvent(new page.window.Event('scroll'));
    page.window.dispatchEvent(new page.window.Event('scroll'));
    await new Promise((resolve) => setTimeout(resolve, 400));
    assert.equal(page.named('onCFILocationChanged').length, 1);
  });

  it('a popup page reports its data-cfi through getLastCFIOnPage', async () => {
    const page = await load('<html><body><div data-cfi="epubcfi(/6/4!/4/34)"><p>For God so loved</p></div></body></html>',
      'https://content.example/api/content/library/library_decorated/X/scripture/sfi(%2FJohn%2F3%2F16)');
    page.window.eval('javascript:fireGetLastCFIOnPageNotification();');
    assert.deepEqual(page.named('getLastCFIOnPage'), [['getLastCFIOnPage', 'epubcfi(/6/4!/4/34)']]);
  });
});

describe('selection', () => {
  it('getSelectedTextInfo answers with a range CFI and the text', async () => {
    const page = await chapter();
    const text = page.document.getElementById('v16').firstChild;
    select(page, text, 4, text, 16);
    page.window.eval("javascript:getSelectedTextInfo('highlight')");
    const [call] = page.named('onSelectedTextInfo');
    assert.deepEqual(call, ['onSelectedTextInfo', 'highlight', 'epubcfi(/6/4!/4/4,/1:4,/1:16)', 'God so loved', '']);
    assertSpineCfi(assert, call[2], 1, true);
  });

  it('drawn highlights do not change the CFI of a later selection', async () => {
    const page = await chapter();
    page.window.eval(javaCall('displayHighlights', HIGHLIGHT));
    const text = page.document.getElementById('v16').lastChild;
    select(page, text, 1, text, 8);
    page.window.eval("javascript:getSelectedTextInfo('highlight')");
    assert.equal(page.named('onSelectedTextInfo')[0][2], 'epubcfi(/6/4!/4/4,/3:1,/3:8)');
  });

  it('a selection over a workbook answer reports the workbook CFIs', async () => {
    const page = await chapter();
    page.window.eval(javaCall('displayWorkbookIndexEntriesAndResponses',
      '{"workbookResponses":[{"questionCFI":"epubcfi(/6/4!/4/10)","responseCFI":"epubcfi(/6/4!/4/10)"}]}'));
    const question = page.document.querySelector('p.question').firstChild;
    const area = page.document.querySelector('.epub-workbook-response');
    select(page, question, 0, area, 0);
    page.window.eval("javascript:getSelectedTextInfo('note')");
    const [call] = page.named('onSelectedTextInfo');
    assert.equal(call[4], '["epubcfi(/6/4!/4/10)"]');
  });

  it('without a selection the CFI is null', async () => {
    const page = await chapter();
    page.window.eval("javascript:getSelectedTextInfo('copy')");
    assert.deepEqual(page.named('onSelectedTextInfo'), [['onSelectedTextInfo', 'copy', null, '', '']]);
  });
});

describe('annotations', () => {
  it('draws highlights, notes and bookmarks by id and a tap reports the id', async () => {
    const page = await chapter();
    page.window.eval(javaCall('displayAnnotations', HIGHLIGHT.replace('}]}', '}],' +
      '"notes":[{"annotationId":12,"cfiRange":"epubcfi(/6/4!/4/8,/1:0,/1:4)"}],' +
      '"bookmarks":[{"annotationId":13,"cfiRange":"epubcfi(/6/4!/4/2,/1:0,/1:4)"}]}')));
    const marks = page.document.querySelectorAll('[data-annotation-id="-7"]');
    assert.equal([...marks].map((m) => m.textContent).join(''), 'God so loved');
    assert.equal(marks[0].style.backgroundColor, 'rgb(204, 128, 120)');
    const note = page.document.querySelector('[data-annotation-id="12"]');
    assert.equal(note.nextSibling.data, 'What did God give?');
    click(page, marks[0]);
    click(page, note);
    click(page, page.document.querySelector('[data-annotation-id="13"]'));
    assert.deepEqual(page.named('onAnnotationClicked').map((c) => c[1]), ['-7', '12', '13']);
  });

  it('drawing an id again replaces it, and removeAnnotationById restores the text', async () => {
    const page = await chapter();
    const before = page.document.body.innerHTML;
    page.window.eval(javaCall('displayAnnotations', HIGHLIGHT));
    page.window.eval(javaCall('displayHighlights', HIGHLIGHT.replace('204, 128, 120', '160, 224, 236')));
    const marks = page.document.querySelectorAll('[data-annotation-id="-7"]');
    assert.equal(marks.length, 1);
    assert.equal(marks[0].style.backgroundColor, 'rgb(160, 224, 236)');
    page.window.eval('javascript:removeAnnotationById(99);');
    page.window.eval('javascript:removeAnnotationById(-7);');
    assert.equal(page.document.body.innerHTML.replace(/<style>.*<\/style>/, ''), before);
  });
});

describe('workbook', () => {
  const ENTRY = {
    questionCFI: 'epubcfi(/6/4!/4/10)', responseCFI: 'epubcfi(/6/4!/4/10)', annotationId: 31,
    responseText: 'He gave "his Son" \\ all\tof it,\nfreely; it\'s love',
  };

  it('renders the answer text at responseCFI, again without duplicates', async () => {
    const page = await chapter();
    const json = JSON.stringify({ workbookResponses: [ENTRY] });
    page.window.eval(javaCall('displayWorkbookIndexEntriesAndResponses', json));
    page.window.eval(javaCall('displayWorkbookIndexEntriesAndResponses', json));
    const areas = page.document.querySelectorAll('div.workbook-answer > .epub-workbook-response');
    assert.equal(areas.length, 1);
    assert.equal(areas[0].textContent, ENTRY.responseText);
  });

  it('a tap on the second answer area reports the CFIs unchanged and the text of its question', async () => {
    const page = await chapter();
    page.document.querySelector('div.workbook-answer').insertAdjacentHTML('afterend', '<div class="workbook-answer"></div>');
    const answered = { questionCFI: 'epubcfi(/6/4!/4/8)', responseCFI: 'epubcfi(/6/4!/4/10)', responseText: 'His Son' };
    const unanswered = { questionCFI: 'epubcfi(/6/4[c2]!/4/8)', responseCFI: '/6/4!/4/12' };
    page.window.eval(javaCall('displayWorkbookIndexEntriesAndResponses', JSON.stringify({ workbookResponses: [answered, unanswered] })));
    click(page, page.document.querySelectorAll('.epub-workbook-response')[1]);
    assert.deepEqual(page.named('onWorkbookResponseClicked'),
      [['onWorkbookResponseClicked', '', 'epubcfi(/6/4[c2]!/4/8)', '/6/4!/4/12', 'What did God give?']]);
  });
});

describe('links', () => {
  it('a footnote tap reports the target CFI and marker without cancelling the link', async () => {
    const page = await chapter();
    const event = click(page, page.document.querySelector('a[href="#fn1"]'));
    assert.deepEqual(page.named('onFootnoteClicked'), [['onFootnoteClicked', 'epubcfi(/6/4!/4/12)', '1']]);
    assert.equal(event.defaultPrevented, false);
  });

  it('a scripture reference tap reports the SFI and cancels the link', async () => {
    const page = await chapter();
    const event = click(page, page.document.querySelector('[data-sfi]'));
    assert.deepEqual(page.named('onScriptureReferenceClicked'), [['onScriptureReferenceClicked', 'sfi(/John/3/16)']]);
    assert.equal(event.defaultPrevented, true);
  });
});

describe('videos', () => {
  it('findVideos reports each video below OEBPS and then finishes', async () => {
    const url = 'http://localhost:8080/data/books/B3/OEBPS/Text/study.xhtml';
    const page = await load('<html><body><video><source src="../media/clip.mp4"/></video></body></html>', url);
    const reloaded = [];
    page.window.HTMLMediaElement.prototype.load = function () { reloaded.push(this.tagName); };
    page.window.eval('javascript:findVideos();');
    page.window.eval('javascript:finishedDecryptingVideos();');
    assert.deepEqual(page.calls.slice(1), [['videoFound', 'media/clip.mp4', url], ['videoFinish'], ['videoDecrypted']]);
    assert.deepEqual(reloaded, ['VIDEO']);
  });

  it('findVideos calls nothing when the page has no video', async () => {
    const page = await chapter();
    page.window.eval('javascript:findVideos();');
    assert.deepEqual(page.calls, [['onInitialized']]);
  });
});
