/* Client side of the simple captcha API: BotDetect.init(...) is appended by the servlet. */
var BotDetect = BotDetect || {};
(function (BD) {
  var instances = {};

  function byId(id) { return document.getElementById(id); }

  function field(name) {
    return byId(name) || document.getElementsByName(name)[0] || null;
  }

  function on(el, type, fn) { if (el) { el.addEventListener(type, fn, false); } }

  function newId() {
    var hex = '', bytes = new Uint8Array(16), i;
    if (window.crypto && window.crypto.getRandomValues) {
      window.crypto.getRandomValues(bytes);
    } else {
      for (i = 0; i < 16; i++) { bytes[i] = Math.floor(Math.random() * 256); }
    }
    for (i = 0; i < 16; i++) { hex += (bytes[i] < 16 ? '0' : '') + bytes[i].toString(16); }
    return hex;
  }

  function get(url, done) {
    var xhr = new XMLHttpRequest();
    xhr.onreadystatechange = function () {
      if (xhr.readyState === 4) { done(xhr.status === 200 ? xhr.responseText : null); }
    };
    xhr.open('GET', url, true);
    xhr.send(null);
  }

  function Captcha(styleName, captchaId, inputId, autoUppercase, autoFocus, autoClear,
      autoReloadExpired, codeTimeout, autoReloadTimeout, soundStartDelay, limitSoundRegeneration,
      colorMode, javaScriptRequired, testMode) {
    this.styleName = styleName;
    this.captchaId = captchaId;
    this.inputId = inputId;
    this.autoUppercaseInput = autoUppercase;
    this.autoFocusInput = autoFocus;
    this.autoClearInput = autoClear;
    this.autoReloadExpiredCaptchas = autoReloadExpired;
    this.codeTimeout = codeTimeout;
    this.autoReloadTimeout = autoReloadTimeout;
    this.soundStartDelay = soundStartDelay;
    this.limitSoundRegeneration = limitSoundRegeneration;
    this.colorMode = colorMode;
    this.javaScriptRequired = javaScriptRequired;
    this.testMode = testMode;
    this.image = byId(styleName + '_CaptchaImage');
    this.handler = this.image ? this.image.src.split('?')[0] : '';
    this.audio = null;
    this.expired = false;
    this.lastActive = new Date().getTime();
    this.timer = null;
  }

  Captcha.prototype.url = function (command) {
    return this.handler + '?get=' + command + '&c=' + encodeURIComponent(this.styleName) +
        '&t=' + this.captchaId;
  };

  Captcha.prototype.getInput = function () { return this.inputId ? byId(this.inputId) : null; };

  Captcha.prototype.bind = function () {
    var self = this, input = this.getInput(), back = field('BDC_BackWorkaround_' + this.styleName);
    var reloadLink = byId(this.styleName + '_ReloadLink'), soundLink = byId(this.styleName + '_SoundLink');
    on(reloadLink, 'click', function (e) {
      e.preventDefault();
      self.lastActive = new Date().getTime();
      self.reloadImage(true);
    });
    on(soundLink, 'click', function (e) {
      e.preventDefault();
      if (soundLink.className.indexOf('BDC_SoundLink') !== -1) {
        self.lastActive = new Date().getTime();
        self.playSound();
      }
    });
    on(input, 'input', function () {
      self.lastActive = new Date().getTime();
      if (self.autoUppercaseInput) {
        var start = input.selectionStart, end = input.selectionEnd;
        input.value = input.value.toUpperCase();
        if (typeof start === 'number') { input.setSelectionRange(start, end); }
      }
    });
    on(input, 'focus', function () {
      self.lastActive = new Date().getTime();
      if (self.expired) { self.reloadImage(false); }
    });
    on(window, 'pageshow', function (e) { if (e.persisted) { self.reloadImage(false); } });
    this.revealImage();
    if (back && back.value === '1') {
      this.reloadImage(false);
    } else {
      this.startTimer();
    }
    if (back) { back.value = '1'; }
  };

  Captcha.prototype.revealImage = function () {
    var img = this.image;
    if (!img || this.colorMode === 'none') { return; }
    function show() { img.style.setProperty('visibility', 'visible', 'important'); }
    if (img.complete && img.naturalWidth > 0) { show(); } else { img.onload = show; }
  };

  Captcha.prototype.startTimer = function () {
    var self = this;
    if (this.timer) { clearTimeout(this.timer); }
    this.expired = false;
    if (!this.autoReloadExpiredCaptchas || !(this.codeTimeout > 0)) { return; }
    this.timer = setTimeout(function () {
      self.timer = null;
      if (new Date().getTime() - self.lastActive < self.autoReloadTimeout * 1000) {
        self.reloadImage(false);
      } else {
        self.expired = true;
      }
    }, this.codeTimeout * 1000);
  };

  Captcha.prototype.reloadImage = function (userAction) {
    var input = this.getInput(), vcid = field('BDC_VCID_' + this.styleName);
    var soundLink = byId(this.styleName + '_SoundLink'), placeholder = byId(this.styleName + '_AudioPlaceholder');
    if (!this.image) { return; }
    this.captchaId = newId();
    this.image.src = this.url('image');
    this.revealImage();
    if (vcid) { vcid.value = this.captchaId; }
    if (soundLink && soundLink.className.indexOf('BDC_SoundLink') !== -1) { soundLink.href = this.url('sound'); }
    if (this.audio) { this.audio.pause(); this.audio = null; }
    if (placeholder) { placeholder.innerHTML = '&nbsp;'; }
    if (input && this.autoClearInput) { input.value = ''; }
    if (input && this.autoFocusInput && userAction) { input.focus(); }
    this.refreshP();
    this.startTimer();
  };

  Captcha.prototype.refreshP = function () {
    var hs = field('BDC_Hs_' + this.styleName), sp = field('BDC_SP_' + this.styleName);
    if (!hs || !sp) { return; }
    get(this.url('p'), function (text) {
      if (!text) { return; }
      var p = JSON.parse(text);
      hs.value = p.hs;
      sp.value = p.sp;
    });
  };

  Captcha.prototype.playSound = function () {
    var self = this, input = this.getInput(), placeholder = byId(this.styleName + '_AudioPlaceholder');
    if (!placeholder || typeof Audio === 'undefined') {
      window.location.href = this.url('sound');
      return;
    }
    if (!this.audio || !this.limitSoundRegeneration) {
      if (this.audio) { this.audio.pause(); }
      this.audio = document.createElement('audio');
      this.audio.src = this.url('sound') + '&d=' + new Date().getTime();
      placeholder.innerHTML = '';
      placeholder.appendChild(this.audio);
    }
    setTimeout(function () {
      var playing;
      self.audio.currentTime = 0;
      playing = self.audio.play();
      if (playing && playing.catch) { playing.catch(function () {}); }
    }, this.soundStartDelay > 0 ? this.soundStartDelay : 0);
    if (input && this.autoFocusInput) { input.focus(); }
  };

  Captcha.prototype.validate = function (userInput, callback) {
    var self = this, input = this.getInput();
    if (userInput === null || userInput === undefined) { userInput = input ? input.value : ''; }
    get(this.url('validation-result') + '&i=' + encodeURIComponent(userInput), function (text) {
      var valid = text !== null && text.replace(/\s/g, '') === 'true';
      if (!valid) { self.reloadImage(false); }
      if (callback) { callback(valid); }
    });
  };

  BD.init = function () {
    var c = Object.create(Captcha.prototype);
    Captcha.apply(c, arguments);
    if (instances[c.styleName] && instances[c.styleName].timer) { clearTimeout(instances[c.styleName].timer); }
    instances[c.styleName] = c;
    function bindParsed() {
      c.image = byId(c.styleName + '_CaptchaImage');
      if (c.image) { c.handler = c.image.src.split('?')[0]; c.bind(); }
    }
    if (document.readyState === 'loading') { on(document, 'DOMContentLoaded', bindParsed); } else { bindParsed(); }
    return c;
  };

  BD.getInstanceByStyleName = function (styleName) { return instances[styleName] || null; };
})(BotDetect);
