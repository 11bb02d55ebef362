/*
 * Wraps a simple persistence provider to store Code objects under the ids that callers give and PC
 * objects under keys with a "BDC_pc_" prefix. Passing null to either save method removes the
 * stored entry instead of saving it. The save, load and remove paths do nothing when the provider
 * is null.
 */
package com.pelretia.botdetect.web;

import com.pelretia.botdetect.internal.core.SimpleCaptchaBase;
import com.pelretia.botdetect.internal.core.captchacode.Code;
import com.pelretia.botdetect.internal.infrastructure.p.PC;
import com.pelretia.botdetect.persistence.ISimplePersistenceProvider;
import com.pelretia.botdetect.persistence.StaticMemberPersistenceProvider;

public final class SimpleCaptchaPersistence {

	/** A shared static member persistence provider instance. */
	public static StaticMemberPersistenceProvider cache = StaticMemberPersistenceProvider
			.getInstance();

	private final ISimplePersistenceProvider userState;

	/** Initialize the class */
	public SimpleCaptchaPersistence(ISimplePersistenceProvider userState) {
		this.userState = userState;
	}

	/**
	 * Gets the persistence provider used for saving objects in user state
	 * storage.
	 */
	public final ISimplePersistenceProvider getPersistenceProvider() {
		return this.userState;
	}

	public final void saveCode(String codeId, Code code) {
		if (this.userState != null) {
			if (code != null) {
				// codeId is used as the key exactly as given, with no prefix.
				this.userState.save(codeId, code);
			} else {
				this.userState.remove(codeId);
			}
		}
	}

	public final String getPCKey(String id) {
		// For example, id "abc" becomes the key "BDC_pc_abc".
		return "BDC_pc_" + id;
	}

	public final void loadPC(SimpleCaptchaBase simpleCaptchaBase, String id) {
		String key = getPCKey(id);

		if (this.userState != null) {
			if (this.userState.contains(key)) {
				// A missing key leaves the captcha's current PC untouched. A stored value that is
				// not a PC fails this cast with ClassCastException.
				simpleCaptchaBase.setPC((PC) this.userState
						.load(key));
			}
		}
	}

	public final void savePC(String id, PC pc) {
		String key = getPCKey(id);

		if (this.userState != null) {
			if (pc != null) {
				this.userState.save(key, pc);
			} else {
				this.userState.remove(key);
			}
		}
	}
}
