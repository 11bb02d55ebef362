/* Client side of the traditional captcha API: BotDetect.Init(...) is appended by the servlet. */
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

  function Captcha(captchaId, instanceId, inputId, autoUppercase, autoFocus, autoClear,
      autoReloadExpired, codeTimeout, autoReloadTimeout, soundStartDelay, limitSoundRegeneration,
      colorMode, javaScriptRequired, testMode) {
    this.CaptchaId = captchaId;
    this.InstanceId = instanceId;
    this.InputId = inputId;
    this.AutoUppercaseInput = autoUppercase;
    this.AutoFocusInput = autoFocus;
    this.AutoClearInput = autoClear;
    this.AutoReloadExpiredCaptchas = autoReloadExpired;
    this.CodeTimeout = codeTimeout;
    this.AutoReloadTimeout = autoReloadTimeout;
    this.SoundStartDelay = soundStartDelay;
    this.LimitSoundRegeneration = limitSoundRegeneration;
    this.ColorMode = colorMode;
    this.JavaScriptRequired = javaScriptRequired;
    this.TestMode = testMode;
    this.Image = byId(captchaId + '_CaptchaImage');
    this.Handler = this.Image ? this.Image.src.split('?')[0] : '';
    this.Audio = null;
    this.Expired = false;
    this.LastActive = new Date().getTime();
    this.Timer = null;
  }

  Captcha.prototype.Url = function (command) {
    return this.Handler + '?get=' + command + '&c=' + encodeURIComponent(this.CaptchaId) +
        '&t=' + this.InstanceId;
  };

  Captcha.prototype.GetInput = function () { return this.InputId ? byId(this.InputId) : null; };

  Captcha.prototype.Bind = function () {
    var self = this, input = this.GetInput(), back = field('BDC_BackWorkaround_' + this.CaptchaId);
    var reloadLink = byId(this.CaptchaId + '_ReloadLink'), soundLink = byId(this.CaptchaId + '_SoundLink');
    on(reloadLink, 'click', function (e) {
      e.preventDefault();
      self.LastActive = new Date().getTime();
      self.ReloadImage(true);
    });
    on(soundLink, 'click', function (e) {
      e.preventDefault();
      if (soundLink.className.indexOf('BDC_SoundLink') !== -1) {
        self.LastActive = new Date().getTime();
        self.PlaySound();
      }
    });
    on(input, 'input', function () {
      self.LastActive = new Date().getTime();
      if (self.AutoUppercaseInput) {
        var start = input.selectionStart, end = input.selectionEnd;
        input.value = input.value.toUpperCase();
        if (typeof start === 'number') { input.setSelectionRange(start, end); }
      }
    });
    on(input, 'focus', function () {
      self.LastActive = new Date().getTime();
      if (self.Expired) { self.ReloadImage(false); }
    });
    on(window, 'pageshow', function (e) { if (e.persisted) { self.ReloadImage(false); } });
    this.RevealImage();
    if (back && back.value === '1') {
      this.ReloadImage(false);
    } else {
      this.StartTimer();
    }
    if (back) { back.value = '1'; }
  };

  Captcha.prototype.RevealImage = function () {
    var img = this.Image;
    if (!img || this.ColorMode === 'none') { return; }
    function show() { img.style.setProperty('visibility', 'visible', 'important'); }
    if (img.complete && img.naturalWidth > 0) { show(); } else { img.onload = show; }
  };

  Captcha.prototype.StartTimer = function () {
    var self = this;
    if (this.Timer) { clearTimeout(this.Timer); }
    this.Expired = false;
    if (!this.AutoReloadExpiredCaptchas || !(this.CodeTimeout > 0)) { return; }
    this.Timer = setTimeout(function () {
      self.Timer = null;
      if (new Date().getTime() - self.LastActive < self.AutoReloadTimeout * 1000) {
        self.ReloadImage(false);
      } else {
        self.Expired = true;
      }
    }, this.CodeTimeout * 1000);
  };

  Captcha.prototype.ReloadImage = function (userAction) {
    var input = this.GetInput(), vcid = field('BDC_VCID_' + this.CaptchaId);
    var soundLink = byId(this.CaptchaId + '_SoundLink'), placeholder = byId(this.CaptchaId + '_AudioPlaceholder');
    if (!this.Image) { return; }
    this.InstanceId = newId();
    this.Image.src = this.Url('image');
    this.RevealImage();
    if (vcid) { vcid.value = this.InstanceId; }
    if (soundLink && soundLink.className.indexOf('BDC_SoundLink') !== -1) { soundLink.href = this.Url('sound'); }
    if (this.Audio) { this.Audio.pause(); this.Audio = null; }
    if (placeholder) { placeholder.innerHTML = '&nbsp;'; }
    if (input && this.AutoClearInput) { input.value = ''; }
    if (input && this.AutoFocusInput && userAction) { input.focus(); }
    this.RefreshP();
    this.StartTimer();
  };

  Captcha.prototype.RefreshP = function () {
    var hs = field('BDC_Hs_' + this.CaptchaId), sp = field('BDC_SP_' + this.CaptchaId);
    if (!hs || !sp) { return; }
    get(this.Url('p'), function (text) {
      if (!text) { return; }
      var p = JSON.parse(text);
      hs.value = p.hs;
      sp.value = p.sp;
    });
  };

  Captcha.prototype.PlaySound = function () {
    var self = this, input = this.GetInput(), placeholder = byId(this.CaptchaId + '_AudioPlaceholder');
    if (!placeholder || typeof Audio === 'undefined') {
      window.location.href = this.Url('sound');
      return;
    }
    if (!this.Audio || !this.LimitSoundRegeneration) {
      if (this.Audio) { this.Audio.pause(); }
      this.Audio = document.createElement('audio');
      this.Audio.src = this.Url('sound') + '&d=' + new Date().getTime();
      placeholder.innerHTML = '';
      placeholder.appendChild(this.Audio);
    }
    setTimeout(function () {
      var playing;
      self.Audio.currentTime = 0;
      playing = self.Audio.play();
      if (playing && playing.catch) { playing.catch(function () {}); }
    }, this.SoundStartDelay > 0 ? this.SoundStartDelay : 0);
    if (input && this.AutoFocusInput) { input.focus(); }
  };

  Captcha.prototype.Validate = function (userInput, callback) {
    var self = this, input = this.GetInput();
    if (userInput === null || userInput === undefined) { userInput = input ? input.value : ''; }
    get(this.Url('validation-result') + '&i=' + encodeURIComponent(userInput), function (text) {
      var valid = text !== null && text.replace(/\s/g, '') === 'true';
      if (!valid) { self.ReloadImage(false); }
      if (callback) { callback(valid); }
    });
  };

  BD.Init = function () {
    var c = Object.create(Captcha.prototype);
    Captcha.apply(c, arguments);
    if (instances[c.CaptchaId] && instances[c.CaptchaId].Timer) { clearTimeout(instances[c.CaptchaId].Timer); }
    instances[c.CaptchaId] = c;
    function bindParsed() {
      c.Image = byId(c.CaptchaId + '_CaptchaImage');
      if (c.Image) { c.Handler = c.Image.src.split('?')[0]; c.Bind(); }
    }
    if (document.readyState === 'loading') { on(document, 'DOMContentLoaded', bindParsed); } else { bindParsed(); }
    return c;
  };

  BD.GetInstance = function (captchaId) { return instances[captchaId] || null; };
})(BotDetect);
