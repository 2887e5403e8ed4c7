// node src/test/js/WebMIDIAPIPolyfillTest.js: runs the polyfill against a fake window.Android
const assert = require('assert');
const fs = require('fs');
const vm = require('vm');

const calls = [];
const fake = (name) => (param) => calls.push([name, JSON.parse(param)]);
const window = {
    Android: {onready: fake('onready'), send: fake('send'), clear: fake('clear')},
    navigator: {}, location: {href: 'file:///score.html'},
    performance: {now: () => 42}, atob: (s) => Buffer.from(s, 'base64').toString('binary')
};
window.window = window;
const polyfill = fs.readFileSync(__dirname + '/../../main/assets/WebMIDIAPIPolyfill.js', 'utf8');
vm.runInNewContext(polyfill, window);
const run = (script) => vm.runInNewContext(script, window);

(async () => {
    const promise = window.navigator.requestMIDIAccess({sysex: true});
    assert.deepStrictEqual(calls.pop(), ['onready', {url: 'file:///score.html', options: {sysex: true}}]);
    // the scripts WebMidiManager evaluates
    const virt = (id) => `[{"id":${id},"manufacturer":"XYZVirtualDest","name":"XYZVirtualDest","version":0}]`;
    run(`_callback_onReady('${virt(987654)}','${virt(456789)}')`);
    const access = await promise;
    assert.ok(access.sysexEnabled);
    const changes = [];
    access.onstatechange = (e) => changes.push(e.port.type + ':' + e.port.state);
    const piano = (id) => `{"id":${id},"manufacturer":"Piano","name":"Piano","version":0}`;
    run(`_callback_removeSource(1)`);
    run(`_callback_addSource('1','${piano(123456)}')`);
    run(`_callback_addDestination('1','${piano(654321)}')`);
    assert.deepStrictEqual(changes, ['input:connected', 'output:connected']);
    assert.deepStrictEqual([...access.inputs.keys()], ['987654', '123456']);

    const received = [];
    access.inputs.get('123456').onmidimessage = (e) => received.push([...e.data, e.timeStamp]);
    run(`_callback_receiveMIDIMessage('1','12.0','kDxk','3')`);
    run(`_callback_receiveMIDIMessage('0','0.0','gDwA','3')`);
    assert.deepStrictEqual(received, [[0x90, 60, 100, 12]]);

    const out = access.outputs.get('654321');
    out.send(new Uint8Array([0x90, 60, 100]), 1000);
    out.send([0x80, 60, 0]);
    out.clear();
    const [send1, send2, clear] = calls.splice(0);
    assert.strictEqual(JSON.stringify(send1[1]).indexOf('[144,60,100]'), 8); // first [..] holds the bytes
    assert.deepStrictEqual([send1[1].timestamp, send1[1].outputPortIndex, typeof send1[1].now], [1000, 1, 'number']);
    assert.deepStrictEqual([send2[1].data, send2[1].timestamp], [[128, 60, 0], 42]);
    assert.deepStrictEqual(clear, ['clear', {outputPortIndex: 1}]);

    run(`_callback_removeDestination(1)`);
    assert.ok(!access.outputs.has('654321') && out.state === 'disconnected');
    access.outputs.get('456789').send([0x90, 64, 90], 5);
    assert.strictEqual(calls.pop()[1].outputPortIndex, 0);
    console.log('ok');
})().catch((e) => { console.error(e); process.exit(1); });
