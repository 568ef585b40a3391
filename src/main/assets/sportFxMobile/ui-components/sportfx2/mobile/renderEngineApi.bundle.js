/*
 * The SportFx render engine: window.sportFx, driven by SportFx2View, SportFxOverlayRenderer and
 * SportFxRenderer through evaluateJavascript. It draws the media area's effects on one canvas in
 * #sportfx-root (plain bands, boxes, text and circles) at the current time, and reports every
 * change as a 'sportFxStateChange' window event (the page relays it to SportFxBridge) and to
 * window.sportFxStateChange.notify when that bridge is there (SportFxRenderer).
 */
(function () {
    var MEDIA_TYPES = {video: 'video', picture: 'picture'};
    var MEDIA_MODES = {static: 'static', animated: 'animated'};
    var FONT_DIR = (window.gData && window.gData.uiCdn ? window.gData.uiCdn : './ui-components') + '/sportfx2/mobile/fonts/';
    var FONTS = {
        fridayNightLights: 'FNL[AlexSample].ttf', raider: 'Raiderfont.ttf', nimbusSanNovConBla: 'NimbusSanNovConDBla.ttf',
        openSans: 'Open-Sans-regular.ttf', Grinched: 'Grinched-2.0.otf', InsigniaLT: 'insigniaLT.ttf', edoRegular: 'Edo_Pro.otf'
    };
    var PAUSE_SECONDS = 2;

    function variation(name, values) {
        var options = [];
        for (var i = 0; i < values.length; i++) options.push({value: values[i]});
        return {label: 'Style', inputType: 'variationSwapper', name: name, inputParams: {options: options}};
    }

    function text(type, name, label, placeholder) {
        return {label: label, inputType: type, name: name, inputParams: {placeholderText: placeholder}};
    }

    var SHOW_AT = {label: 'Show here', inputType: 'timePicker', name: 'playAt'};
    var TEAM = {label: 'Team', inputType: 'gameTeamIdChooser', name: 'highlightedTeamId', inputParams: {showNeutralOption: false}};
    var COLOR = {label: 'Color', inputType: 'colorIdPicker', name: 'colorId'};
    var FONT = {label: 'Font', inputType: 'fontPicker', name: 'font', inputParams: {}};

    // Each effect: what the editor asks for (inputs), its first values, and how it is drawn.
    var EFFECTS = {
        _blank: {overlay: true, inputs: [], values: {}, draw: function () {}},
        bigPlay: {
            overlay: true,
            inputs: [variation('bigPlayVariation', ['bottom', 'top']), TEAM,
                text('string', 'firstLine', 'First line', 'BIG'), text('string', 'secondLine', 'Second line', 'PLAY'),
                text('textarea', 'playText', 'Play', 'What happened?'), SHOW_AT],
            values: {bigPlayVariation: 'bottom', firstLine: 'BIG', secondLine: 'PLAY', playText: '', playAt: 0},
            draw: function (c, e, w, h) {
                var y = e.bigPlayVariation === 'top' ? 0 : h * 0.7;
                band(c, 0, y, w, h * 0.3, teamColor(e, 1));
                label(c, (e.firstLine || '') + ' ' + (e.secondLine || ''), w / 2, y + h * 0.12, h * 0.1, e.font, '#ffffff');
                label(c, lines(e.playText)[0] || teamName(e), w / 2, y + h * 0.24, h * 0.06, e.font, '#ffffff');
            }
        },
        headToHead: {
            overlay: true,
            inputs: [variation('headToHeadVariation', ['bottom', 'top']), TEAM,
                {label: 'Score', inputType: 'gameScore', name: 'lastScore', inputParams: {showGameSegment: true}},
                text('string', 'segmentSubText', 'Below the score', 'FINAL')],
            values: {headToHeadVariation: 'bottom', segmentSubText: ''},
            draw: function (c, e, w, h) {
                var y = e.headToHeadVariation === 'top' ? 0 : h * 0.78;
                var s = e.lastScore || {};
                band(c, 0, y, w / 2, h * 0.22, color(game('homeTeam'), 1));
                band(c, w / 2, y, w / 2, h * 0.22, color(game('awayTeam'), 1));
                label(c, name(game('homeTeam')) + ' ' + (s.homeTeamScore || 0), w / 4, y + h * 0.12, h * 0.08, e.font, '#ffffff');
                label(c, name(game('awayTeam')) + ' ' + (s.awayTeamScore || 0), w * 3 / 4, y + h * 0.12, h * 0.08, e.font, '#ffffff');
                label(c, e.segmentSubText, w / 2, y + h * 0.2, h * 0.05, e.font, '#ffffff');
            }
        },
        jumboScoreboard: {
            overlay: true,
            inputs: [variation('jumboScoreboardVariation', ['center', 'bottom']), TEAM,
                {label: 'Score', inputType: 'gameScore', name: 'lastScore', inputParams: {showGameSegment: true}},
                text('string', 'callToActionText', 'Call to action', 'GO TEAM'),
                {label: 'When to show big scoreboard', inputType: 'offsetTimePicker', name: 'playAt'}],
            values: {jumboScoreboardVariation: 'center', callToActionText: '', playAt: 0.1},
            draw: function (c, e, w, h) {
                var bh = h * 0.4, y = e.jumboScoreboardVariation === 'bottom' ? h - bh : (h - bh) / 2;
                var s = e.lastScore || {};
                band(c, w * 0.1, y, w * 0.8, bh, 'rgba(0,0,0,0.75)');
                label(c, (s.homeTeamScore || 0) + ' - ' + (s.awayTeamScore || 0), w / 2, y + bh * 0.5, bh * 0.35, e.font, teamColor(e, 1));
                label(c, e.callToActionText || teamName(e), w / 2, y + bh * 0.85, bh * 0.15, e.font, '#ffffff');
            }
        },
        blockText: {
            overlay: true,
            inputs: [variation('blockTextVariation', ['center', 'top', 'bottom']),
                text('textarea', 'bigPhrase', 'Big phrase', 'Say it big'), COLOR, FONT],
            values: {blockTextVariation: 'center', bigPhrase: '', colorId: 1, font: 'fridayNightLights'},
            draw: function (c, e, w, h) {
                var rows = lines(e.bigPhrase), size = h * 0.14;
                var y = e.blockTextVariation === 'top' ? size : e.blockTextVariation === 'bottom' ? h - rows.length * size : (h - (rows.length - 1) * size) / 2;
                for (var i = 0; i < rows.length; i++) label(c, rows[i], w / 2, y + i * size, size, e.font, colorById(e.colorId));
            }
        },
        gameDay: {
            overlay: true,
            inputs: [TEAM, text('string', 'gameDayText', 'Title', 'GAME DAY'), text('string', 'gameDaySubText', 'Subtitle', ''),
                {label: 'Lines', inputType: 'arrayOfStrings', name: 'gameDayMultiLine', inputParams: {rowsMax: '4'}},
                {label: 'Corner', inputType: 'arrayOfStrings', name: 'cornerText', inputParams: {rowsMax: '2'}}],
            values: {gameDayText: 'GAME DAY', gameDaySubText: '', gameDayMultiLine: [], cornerText: []},
            draw: function (c, e, w, h) {
                c.strokeStyle = teamColor(e, 1);
                c.lineWidth = h * 0.03;
                c.strokeRect(c.lineWidth / 2, c.lineWidth / 2, w - c.lineWidth, h - c.lineWidth);
                label(c, e.gameDayText, w / 2, h * 0.2, h * 0.12, e.font, '#ffffff');
                label(c, e.gameDaySubText, w / 2, h * 0.3, h * 0.06, e.font, '#ffffff');
                var rows = e.gameDayMultiLine || [];
                for (var i = 0; i < rows.length; i++) label(c, rows[i], w / 2, h * (0.5 + 0.08 * i), h * 0.06, e.font, '#ffffff');
                var corner = e.cornerText || [];
                for (var j = 0; j < corner.length; j++) label(c, corner[j], w * 0.85, h * (0.1 + 0.06 * j), h * 0.045, e.font, '#ffffff');
            }
        },
        playerCard: {
            overlay: true,
            inputs: [TEAM, text('string', 'playerNumber', 'Number', '00'), text('string', 'playerName', 'Name', 'Player'),
                text('string', 'playerPosition', 'Position', ''), text('string', 'playerDescription', 'Description', ''),
                text('string', 'playerStatsTitle', 'Stats title', 'STATS'),
                {label: 'Stats', inputType: 'arrayOfStrings', name: 'playerStats', inputParams: {rowsMax: '5'}}, SHOW_AT],
            values: {playerNumber: '', playerName: '', playerPosition: '', playerDescription: '', playerStatsTitle: '', playerStats: [], playAt: 0},
            draw: function (c, e, w, h) {
                band(c, 0, 0, w * 0.4, h, 'rgba(0,0,0,0.7)');
                band(c, 0, 0, w * 0.4, h * 0.25, teamColor(e, 1));
                label(c, '#' + (e.playerNumber || '') + ' ' + (e.playerName || ''), w * 0.2, h * 0.15, h * 0.07, e.font, '#ffffff');
                label(c, (e.playerPosition || '') + ' ' + (e.playerDescription || ''), w * 0.2, h * 0.33, h * 0.05, e.font, '#ffffff');
                label(c, e.playerStatsTitle, w * 0.2, h * 0.45, h * 0.06, e.font, teamColor(e, 2));
                var rows = e.playerStats || [];
                for (var i = 0; i < rows.length; i++) label(c, rows[i], w * 0.2, h * (0.55 + 0.08 * i), h * 0.05, e.font, '#ffffff');
            }
        },
        textSticker: {
            inputs: [text('textarea', 'text', 'Text', 'Your text'), COLOR, FONT, {label: 'Show here', inputType: 'timePicker', name: 'playAt'}],
            values: {text: 'TEXT', colorId: 1, font: 'openSans', playAt: 0, positionX: 0.5, positionY: 0.5, duration: '3'},
            draw: function (c, e, w, h) {
                var rows = lines(e.text), size = h * 0.08;
                for (var i = 0; i < rows.length; i++) label(c, rows[i], w * e.positionX, h * e.positionY + i * size, size, e.font, colorById(e.colorId), true);
            }
        },
        spotlight: {
            inputs: [variation('spotlightVariation', ['ring', 'dim']), COLOR, {label: 'Show here', inputType: 'timePicker', name: 'playAt'}],
            values: {spotlightVariation: 'ring', colorId: 1, playAt: 0, positionX: 0.5, positionY: 0.5, duration: String(PAUSE_SECONDS)},
            draw: function (c, e, w, h) {
                var x = w * e.positionX, y = h * e.positionY, r = Math.min(w, h) * 0.15;
                if (e.spotlightVariation === 'dim') {
                    c.fillStyle = 'rgba(0,0,0,0.6)';
                    c.beginPath();
                    c.rect(0, 0, w, h);
                    c.arc(x, y, r, 0, Math.PI * 2, true);
                    c.fill();
                }
                c.strokeStyle = colorById(e.colorId);
                c.lineWidth = r * 0.12;
                c.beginPath();
                c.arc(x, y, r, 0, Math.PI * 2);
                c.stroke();
            }
        }
    };

    var collections = {};
    var gameId = Number((/[?&]gameId=(-?\d+)/.exec(location.search) || [0, -1])[1]);
    var media = [];
    var effects = [];
    var nextId = 1;
    var editing = null;
    var editBackup = null;
    var currentTime = 0;
    var canvas = null;

    // ---- data the overlays show, from the collections the app hands over ----

    function row(collection, key, id) {
        var list = collections[collection] && collections[collection].list || [];
        for (var i = 0; i < list.length; i++) if (list[i][key] === id) return list[i];
        return null;
    }

    function game(side) {
        var games = collections.gameCollection && collections.gameCollection.list || [];
        var g = row('gameCollection', 'gameId', gameId) || games[0] || {};
        return side ? row('teamCollection', 'teamId', g[side + 'Id']) || {} : g;
    }

    function name(team) {
        return team.minTeamName || team.acronymTeamName || team.teamName || '';
    }

    function rgb(c) {
        return c ? 'rgb(' + c.r + ',' + c.g + ',' + c.b + ')' : null;
    }

    function colorById(colorId) {
        return rgb(row('colorCollection', 'colorId', colorId)) || '#ffffff';
    }

    function color(team, n) {
        return rgb(row('colorCollection', 'colorId', team['color' + n + 'Id'])) || (n === 1 ? '#1565c0' : '#ffc107');
    }

    function highlighted(e) {
        var g = game();
        return e.highlightedTeamId && e.highlightedTeamId === g.awayTeamId ? game('awayTeam') : game('homeTeam');
    }

    function teamColor(e, n) {
        return color(highlighted(e), n);
    }

    function teamName(e) {
        return name(highlighted(e));
    }

    function lines(value) {
        if (value instanceof Array) return value;
        return value ? String(value).split('\n') : [];
    }

    // ---- drawing ----

    function band(c, x, y, w, h, fill) {
        c.fillStyle = fill;
        c.fillRect(x, y, w, h);
    }

    function label(c, value, x, y, size, font, fill, outline) {
        if (!value) return;
        c.font = Math.round(size) + 'px ' + (FONTS[font] ? font : 'sans-serif') + ', sans-serif';
        c.textAlign = 'center';
        c.textBaseline = 'middle';
        if (outline) {
            c.lineWidth = Math.max(2, size / 10);
            c.strokeStyle = '#000000';
            c.strokeText(value, x, y);
        }
        c.fillStyle = fill;
        c.fillText(value, x, y);
    }

    function area() {
        return media.length ? media[0] : {width: window.innerWidth, height: window.innerHeight, duration: 0};
    }

    function visible(e) {
        var start = Number(e.playAt) || 0;
        if (e.effectId === 'spotlight') return currentTime >= start && currentTime <= start + PAUSE_SECONDS;
        if (e.effectId === 'textSticker') return currentTime >= start && currentTime <= start + Number(e.duration);
        return currentTime >= start;
    }

    function draw() {
        if (!canvas) {
            canvas = document.createElement('canvas');
            canvas.style.display = 'block';
            canvas.style.width = '100vw';
            canvas.style.height = '100vh';
            canvas.addEventListener('touchmove', move, false);
            canvas.addEventListener('mousemove', function (ev) {
                if (ev.buttons) move({touches: [ev], preventDefault: function () {}});
            }, false);
            document.getElementById('sportfx-root').appendChild(canvas);
        }
        var a = area();
        canvas.width = a.width;
        canvas.height = a.height;
        var c = canvas.getContext('2d');
        c.clearRect(0, 0, a.width, a.height);
        for (var i = 0; i < effects.length; i++) {
            var e = effects[i];
            if (visible(e)) {
                c.save();
                // animated media fade an effect in over its first 0.3 s
                c.globalAlpha = a.mediaType === MEDIA_TYPES.video ? Math.min(1, (currentTime - (Number(e.playAt) || 0)) / 0.3 + 0.01) : 1;
                EFFECTS[e.effectId].draw(c, e, a.width, a.height);
                c.restore();
            }
            e.isDrawn = true;
            e.isLoading = false;
        }
    }

    // Moves the text sticker or spotlight being edited to where the finger is.
    function move(ev) {
        if (!editing || editing.positionX === undefined || !ev.touches.length) return;
        var r = canvas.getBoundingClientRect();
        editing.positionX = Math.max(0, Math.min(1, (ev.touches[0].clientX - r.left) / r.width));
        editing.positionY = Math.max(0, Math.min(1, (ev.touches[0].clientY - r.top) / r.height));
        ev.preventDefault();
        changed();
    }

    // ---- state ----

    function copy(value) {
        return value === undefined ? undefined : JSON.parse(JSON.stringify(value));
    }

    function find(editorId) {
        for (var i = 0; i < effects.length; i++) if (effects[i].editorId === Number(editorId)) return effects[i];
        return null;
    }

    function saved(e) {
        var out = copy(e);
        delete out.isDrawn;
        delete out.isLoading;
        delete out.childMediaPlaybackEffects;
        return out;
    }

    // A spotlight holds the picture still for a while: the media timeline gets a paused stretch.
    function pauseOf(e) {
        return e.effectId === 'spotlight' && area().mediaType === MEDIA_TYPES.video;
    }

    function timeline() {
        var out = [];
        if (!media.length) return out;
        var m = media[0], pauses = [], t = 0;
        for (var i = 0; i < effects.length; i++) if (pauseOf(effects[i])) pauses.push(effects[i]);
        pauses.sort(function (x, y) { return x.playAt - y.playAt; });
        var mediaAt = 0;
        function piece(desc, to, rate, ids) {
            var length = rate ? to - mediaAt : PAUSE_SECONDS;
            out.push({desc: desc, mediaIndex: 0, duration: length, playerStart: t, playerEnd: t + length, rate: rate,
                mediaStart: mediaAt, mediaEnd: to, mediaEffectEditorIds: ids, mediaEffects: [], mediaEditorId: m.editorId});
            t += length;
            mediaAt = to;
        }
        for (var j = 0; j < pauses.length; j++) {
            var at = Math.min(m.duration, Math.max(mediaAt, Number(pauses[j].playAt) || 0));
            if (at > mediaAt) piece('play', at, 1, []);
            piece('pause', at, 0, [pauses[j].editorId]);
        }
        if (m.duration > mediaAt || !out.length) piece('play', m.duration, 1, []);
        return out;
    }

    function projectDuration() {
        var list = timeline();
        return list.length ? list[list.length - 1].playerEnd : 0;
    }

    function state() {
        var list = [];
        for (var i = 0; i < effects.length; i++) {
            var e = copy(effects[i]);
            if (pauseOf(effects[i])) {
                e.offset = String(Number(e.playAt) || 0);
                e.duration = String(PAUSE_SECONDS);
                e.childMediaPlaybackEffects = [{effectId: 'pause', offset: e.offset, duration: e.duration}];
            }
            list.push(e);
        }
        var a = area();
        return {
            mediaMode: a.mediaType === MEDIA_TYPES.video ? MEDIA_MODES.animated : MEDIA_MODES.static,
            isLoading: false,
            duration: projectDuration(),
            currentTime: currentTime,
            editingEffect: editing ? copy(editing) : null,
            effectsList: list,
            mediaList: copy(media),
            artboard: {displayFontSize: 16, displayWidth: window.innerWidth, displayHeight: window.innerHeight,
                width: a.width, height: a.height, isCapturing: false, isForced: false, mediaTypesToMount: [a.mediaType]},
            mediaTimeline: timeline()
        };
    }

    function changed() {
        draw();
        var detail = state();
        window.dispatchEvent(new CustomEvent('sportFxStateChange', {detail: detail}));
        if (window.sportFxStateChange && window.sportFxStateChange.notify) {
            window.sportFxStateChange.notify(JSON.stringify(detail));
        }
    }

    function error(message, fatal) {
        window.dispatchEvent(new CustomEvent(fatal ? 'sportFxFatalError' : 'sportFxError', {detail: {message: message}}));
    }

    // Values as the editor sends them: team ids and colour ids as numbers, times as seconds.
    function apply(e, values) {
        for (var key in values) {
            if (!values.hasOwnProperty(key) || key === 'editorId' || key === 'effectId') continue;
            e[key] = copy(values[key]);
        }
    }

    window.sportFx = {
        constants: {MEDIA_TYPES: MEDIA_TYPES, MEDIA_MODES: MEDIA_MODES},

        receiveCollections: function (value) {
            collections = value || {};
            changed();
        },

        addMedia: function (options) {
            media = [{editorId: nextId++, gameId: gameId, mediaType: options.mediaType || MEDIA_TYPES.picture,
                isLoading: false, isAnimated: options.mediaType === MEDIA_TYPES.video, sourceIsExternal: false,
                width: options.width, height: options.height, duration: Number(options.duration) || 0,
                trimFromStart: 0, trimFromEnd: 0}];
            changed();
        },

        updateMedia: function (options) {
            if (!media.length) return;
            media[0].width = options.width;
            media[0].height = options.height;
            changed();
        },

        addEffect: function (effectId, values) {
            var kind = EFFECTS[effectId];
            if (!kind) {
                error('Unknown effect ' + effectId);
                return null;
            }
            var e = copy(kind.values);
            e.effectId = effectId;
            e.editorId = nextId++;
            e.gameId = gameId;
            e.mediaEditorId = media.length ? media[0].editorId : 0;
            e.isDrawn = false;
            e.isLoading = true;
            var g = game();
            if (kind.inputs.indexOf(TEAM) >= 0) e.highlightedTeamId = g.homeTeamId || 0;
            if (g.homeTeamScore !== undefined) {
                e.lastScore = {gameSegmentId: String(g.gameSegmentId || ''), homeTeamScore: String(g.homeTeamScore), awayTeamScore: String(g.awayTeamScore)};
            } else {
                e.lastScore = {gameSegmentId: '', homeTeamScore: '0', awayTeamScore: '0'};
            }
            if (!e.font) e.font = 'nimbusSanNovConBla';
            if (!e.colorId) e.colorId = 1;
            if (effectId === 'spotlight' || effectId === 'textSticker') e.playAt = currentTime;
            apply(e, values || {});
            effects.push(e);
            changed();
            return e.editorId;
        },

        updateEffect: function (editorId, values) {
            var e = find(editorId);
            if (!e) return;
            var known = {};
            var inputs = EFFECTS[e.effectId].inputs;
            for (var i = 0; i < inputs.length; i++) known[inputs[i].name] = true;
            // The editor sends all the values it holds; an effect takes those it has inputs for.
            var own = {};
            for (var key in values) if (known[key]) own[key] = values[key];
            apply(e, own);
            changed();
        },

        removeEffects: function (editorIds) {
            for (var i = 0; i < editorIds.length; i++) {
                var e = find(editorIds[i]);
                if (e) effects.splice(effects.indexOf(e), 1);
                if (editing && editing.editorId === Number(editorIds[i])) editing = null;
            }
            changed();
        },

        editEffect: function (editorId) {
            editing = find(editorId);
            editBackup = editing ? copy(editing) : null;
            changed();
        },

        // Ends the edit keeping the changes.
        cancelEditEffect: function () {
            editing = null;
            editBackup = null;
            changed();
        },

        // Puts the edited effect back as it was when editing began.
        revertEditEffect: function () {
            if (editing && editBackup) {
                var at = effects.indexOf(editing);
                if (at >= 0) effects[at] = editBackup;
            }
            editing = null;
            editBackup = null;
            changed();
        },

        getUserInputs: function (editorId) {
            var e = find(editorId);
            return e ? copy(EFFECTS[e.effectId].inputs) : [];
        },

        getOverlayEffects: function (mediaMode, mediaType, sport) {
            var out = [];
            for (var effectId in EFFECTS) {
                if (EFFECTS[effectId].overlay) out.push({effectId: effectId, gameId: gameId, mediaMode: mediaMode, mediaType: mediaType});
            }
            return out;
        },

        seek: function (time) {
            currentTime = Math.max(0, Number(time) || 0);
            draw();
        },

        reset: function () {
            effects = [];
            editing = null;
            editBackup = null;
            currentTime = 0;
            changed();
        },

        getState: state,

        getSaveState: function () {
            var list = [];
            for (var i = 0; i < effects.length; i++) list.push(saved(effects[i]));
            return {gameId: gameId, media: copy(media), effects: {effectsList: list}};
        },

        // The time at which the effects show best, for a still preview: when the last one has come in.
        getPreviewFrameTimes: function () {
            var t = 0;
            for (var i = 0; i < effects.length; i++) {
                if (effects[i].effectId !== 'spotlight') t = Math.max(t, (Number(effects[i].playAt) || 0) + 0.5);
            }
            var d = media.length ? media[0].duration : 0;
            t = Math.min(t, d);
            return {mediaTime: t, projectTime: t, mediaIndex: 0};
        }
    };

    // The fonts the editor's font picker names, under those names.
    var faces = '';
    for (var f in FONTS) faces += "@font-face { font-family: '" + f + "'; src: url('" + FONT_DIR + FONTS[f] + "'); }\n";
    var style = document.createElement('style');
    style.textContent = faces;
    document.head.appendChild(style);
    if (document.fonts && document.fonts.ready) document.fonts.ready.then(function () { if (effects.length) changed(); });
})();
