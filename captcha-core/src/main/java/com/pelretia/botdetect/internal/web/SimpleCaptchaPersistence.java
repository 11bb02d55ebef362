package com.pelretia.botdetect.internal.web;

import com.pelretia.botdetect.internal.core.SimpleCaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.infrastructure.p.PC;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;

/**
 * SimpleCaptchaPersistence defines Captcha object persistence flow using state storage provider.
 */
public final class SimpleCaptchaPersistence {

    /**
     * May be null; every method checks before use.
     */
    private final ISimplePersistenceProvider userState;

    /**
     * Creates a new SimpleCaptchaPersistence instance with Captcha saved to specified persistence storage.
     * @param userState - State storage to save Captcha instance to
     */
    public SimpleCaptchaPersistence(ISimplePersistenceProvider userState) {
        this.userState = userState;
    }

    /**
     * Storage provider
     * @return state storage provider
     */
    public ISimplePersistenceProvider getPersistenceProvider() {
        return this.userState;
    }

    /**
     * Save CaptchaCode to current storage
     * @param captchaId captcha identifier
     * @param code captcha code to save to storage
     */
    public void saveCode(String captchaId, Code code) {
        // With no provider every save is silently skipped, so later loads find nothing.
        if (this.userState != null) {
            if (code != null) {
                this.userState.save(captchaId, code);
            }
            else {
                this.userState.remove(captchaId);
            }
        }
    }


    /**
     * Forms state key from Persistent Code identifier
     * @param pcid - Persistent Code identifier
     * @return state storage key
     */
    public String getPCKey(String pcid) {
        return "BDC_pc_" + pcid;
    }

    /**
     * Load Persistent Code from storage by Persistent Code identifier assigning it to provided Captcha object
     * @param captcha Captcha object
     * @param pcid Persistent Code identifier
     */
    public void loadPC(SimpleCaptchaBase captcha, String pcid) {

        // Codes and persistent codes share one provider, so the "BDC_pc_" prefix keeps a
        // persistent code id from colliding with a captcha id key; "abc" becomes "BDC_pc_abc".
        String key = this.getPCKey(pcid);
        if (this.userState != null && this.userState.contains(key)) {
            // The stored value is cast to PC, so a foreign object saved under the same key throws
            // ClassCastException; a missing key leaves the captcha unchanged.
            captcha.setPC((PC) this.userState.load(key));
        }
    }

    /**
     * Save provided Persistent Code with specified identifier
     * @param pcid Persistent Code identifier
     * @param pc Captcha Persistent Code
     */
    public void savePC(String pcid, PC pc) {

        String key = this.getPCKey(pcid);
        if (this.userState != null) {
            if (pc != null) {
                this.userState.save(key, pc);
            }
            else {
                this.userState.remove(key);
            }
        }
    }
}
