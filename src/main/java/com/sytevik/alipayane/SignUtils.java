/*
 * Produces a SHA1withRSA signature over the content's UTF-8 bytes. The signature is returned as
 * Base64 with no line breaks, so it stays on one line.
 */
package com.sytevik.alipayane;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import android.util.Base64;

import com.adobe.fre.FREContext;

public class SignUtils {

	private static final String ALGORITHM = "RSA";

	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * RSA-signs content with a PKCS#8 private key given in Base64; null when it fails.
	 */
	public static String sign(String content, String privateKey, FREContext ctx) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance(ALGORITHM).generatePrivate(priPKCS8);

			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			signature.update(content.getBytes(DEFAULT_CHARSET));

			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure, such as a malformed Base64 key or a key that is not RSA PKCS#8, reaches
			// the host as an error:sign status event before null is returned.
			ctx.dispatchStatusEventAsync("error:sign", e.toString());
		}

		return null;
	}
}
