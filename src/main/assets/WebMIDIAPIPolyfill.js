// Web MIDI API 的页面端：navigator.requestMIDIAccess 经由 window.Android（WebMidiJavaScript）
// 与 native 通信；native 通过 _callback_* 函数通知端口变化与收到的 MIDI 消息。
// 端口按 native 给的序号存放：0 为虚拟音源，1 为钢琴。
(function (window) {
    if (window._callback_onReady) {
        return; // 同一页面重复注入时保留已有状态
    }

    function listeners(target) {
        target._listeners = {};
        target.addEventListener = function (type, fn) {
            (this._listeners[type] = this._listeners[type] || []).push(fn);
        };
        target.removeEventListener = function (type, fn) {
            var list = this._listeners[type] || [];
            var i = list.indexOf(fn);
            if (i >= 0) list.splice(i, 1);
        };
        target._dispatch = function (type, event) {
            if (typeof this['on' + type] === 'function') this['on' + type](event);
            (this._listeners[type] || []).slice().forEach(function (fn) { fn(event); });
        };
    }

    function MIDIPort(index, info, type) {
        listeners(this);
        this._index = index;
        this.id = String(info.id);
        this.manufacturer = info.manufacturer;
        this.name = info.name;
        this.version = String(info.version);
        this.type = type;
        this.state = 'connected';
        this.connection = 'open';
    }
    MIDIPort.prototype.open = function () { return Promise.resolve(this); };
    MIDIPort.prototype.close = function () { return Promise.resolve(this); };

    function MIDIInput(index, info) {
        MIDIPort.call(this, index, info, 'input');
        this.onmidimessage = null;
    }
    MIDIInput.prototype = Object.create(MIDIPort.prototype);

    function MIDIOutput(index, info) {
        MIDIPort.call(this, index, info, 'output');
    }
    MIDIOutput.prototype = Object.create(MIDIPort.prototype);
    // WebMidiManager.onSend 取第一对方括号内的字节，再读 timestamp / now / outputPortIndex
    MIDIOutput.prototype.send = function (data, timestamp) {
        window.Android.send(JSON.stringify({
            data: Array.prototype.slice.call(data),
            timestamp: timestamp || window.performance.now(),
            now: Date.now(),
            outputPortIndex: this._index
        }));
    };
    MIDIOutput.prototype.clear = function () {
        window.Android.clear(JSON.stringify({outputPortIndex: this._index}));
    };

    var access = {inputs: new Map(), outputs: new Map(), sysexEnabled: false, onstatechange: null};
    listeners(access);
    var sources = {}, destinations = {}, pending = [];

    function add(ports, map, port) {
        remove(ports, map, port._index);
        ports[port._index] = port;
        map.set(port.id, port);
        stateChange(port);
    }

    function remove(ports, map, index) {
        var port = ports[index];
        if (!port) return;
        delete ports[index];
        map.delete(port.id);
        port.state = 'disconnected';
        port.connection = 'closed';
        stateChange(port);
    }

    function stateChange(port) {
        var event = {port: port, target: port};
        port._dispatch('statechange', event);
        access._dispatch('statechange', event);
    }

    window.navigator.requestMIDIAccess = function (options) {
        var sysex = !!(options && options.sysex);
        return new Promise(function (resolve, reject) {
            pending.push({resolve: resolve, reject: reject, sysex: sysex});
            window.Android.onready(JSON.stringify({url: window.location.href, options: {sysex: sysex}}));
        });
    };

    // 参数为 JSON 数组字符串：虚拟设备的输入与输出
    window._callback_onReady = function (sourcesJson, destinationsJson) {
        JSON.parse(sourcesJson).forEach(function (info, i) {
            add(sources, access.inputs, new MIDIInput(i, info));
        });
        JSON.parse(destinationsJson).forEach(function (info, i) {
            add(destinations, access.outputs, new MIDIOutput(i, info));
        });
        pending.splice(0).forEach(function (p) {
            access.sysexEnabled = access.sysexEnabled || p.sysex;
            p.resolve(access);
        });
    };

    window._callback_onNotReady = function () {
        pending.splice(0).forEach(function (p) {
            p.reject(new Error('NotSupportedError'));
        });
    };

    window._callback_addSource = function (index, infoJson) {
        add(sources, access.inputs, new MIDIInput(Number(index), JSON.parse(infoJson)));
    };

    window._callback_addDestination = function (index, infoJson) {
        add(destinations, access.outputs, new MIDIOutput(Number(index), JSON.parse(infoJson)));
    };

    window._callback_removeSource = function (index) {
        remove(sources, access.inputs, Number(index));
    };

    window._callback_removeDestination = function (index) {
        remove(destinations, access.outputs, Number(index));
    };

    // data 为 base64 编码的 MIDI 字节
    window._callback_receiveMIDIMessage = function (index, timestamp, data, length) {
        var input = sources[Number(index)];
        if (!input) return;
        var raw = window.atob(data);
        var bytes = new Uint8Array(Number(length));
        for (var i = 0; i < bytes.length; i++) {
            bytes[i] = raw.charCodeAt(i);
        }
        var time = parseFloat(timestamp);
        input._dispatch('midimessage', {data: bytes, receivedTime: time, timeStamp: time, target: input});
    };
})(window);
