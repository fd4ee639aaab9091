// jscfi: CFIs made from and resolved against the page, in the forms the Java CFIParser reads and writes.
const { describe, it } = require('node:test');
const assert = require('node:assert/strict');
const { load } = require('./page');

describe('jscfi', () => {
  it('generates and resolves text and element points', async () => {
    const { window, document } = await load();
    const { jscfi } = window;
    const after = document.getElementById('v16').lastChild;
    const cfi = jscfi.generate(after, 5, '/6/4!');
    assert.equal(cfi, 'epubcfi(/6/4!/4/4/3:5)');
    const start = jscfi.resolve(cfi, document).start;
    assert.ok(start.node === after && start.offset === 5);
    const aside = document.getElementById('fn1');
    assert.equal(jscfi.generate(aside, undefined, '/6/4!'), 'epubcfi(/6/4!/4/12)');
    assert.equal(jscfi.resolve('/6/4[c2]!/4[body]/12[fn1]', document).start.node, aside);
  });

  it('round-trips a range across elements in the common,start,end form', async () => {
    const { window, document } = await load();
    const { jscfi } = window;
    const range = document.createRange();
    range.setStart(document.getElementById('v16').firstChild, 23);
    range.setEnd(document.querySelector('p.question').firstChild, 4);
    const cfi = jscfi.generateRange(range, '/6/4!');
    assert.equal(cfi, 'epubcfi(/6/4!/4,/4/1:23,/8/1:4)');
    assert.equal(jscfi.toRange(cfi, document).toString(), range.toString());
    assert.equal(jscfi.toRange('/6/4[c2]!/4/4,/1:4[God],/1:16', document).toString(), 'God so loved');
  });

  it('ignores marker elements, so drawn markers do not change CFIs', async () => {
    const { window, document } = await load();
    const { jscfi } = window;
    const p = document.getElementById('v16');
    const before = jscfi.generate(p.lastChild, 3, '/6/4!');
    const mark = document.createElement('span');
    mark.className = 'jscfi-ignore';
    const rest = p.firstChild.splitText(4);
    p.insertBefore(mark, rest);
    mark.appendChild(rest);
    assert.equal(jscfi.generate(p.lastChild, 3, '/6/4!'), before);
    assert.equal(jscfi.generate(rest, 2, '/6/4!'), 'epubcfi(/6/4!/4/4/1:6)');
    const start = jscfi.resolve('epubcfi(/6/4!/4/4/1:6)', document).start;
    assert.ok(start.node === rest && start.offset === 2);
  });

  it('orders points and finds overlaps, counting an element as all it contains', async () => {
    const { jscfi } = (await load()).window;
    const sorted = ['/6/4!/4/4/1:4', '/6/2!/4/20', '/6/4!/4/4', '/6/4!/4/4/3:0', '/6/4!/4/10'].sort(jscfi.compare);
    assert.deepEqual(sorted, ['/6/2!/4/20', '/6/4!/4/4', '/6/4!/4/4/1:4', '/6/4!/4/4/3:0', '/6/4!/4/10']);
    assert.equal(jscfi.intersects('epubcfi(/6/4!/4,/8/1:0,/10/1:3)', 'epubcfi(/6/4!/4/10)'), true);
    assert.equal(jscfi.intersects('epubcfi(/6/4!/4/10,/1:0,/1:3)', '/6/4[c2]!/4/10'), true);
    assert.equal(jscfi.intersects('epubcfi(/6/4!/4/8,/1:0,/1:3)', 'epubcfi(/6/4!/4/10)'), false);
  });
});
