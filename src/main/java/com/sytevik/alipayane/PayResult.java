/*
 * Splits Alipay's answer into status and result. A null or unmatched input leaves both null, and
 * memo is matched but dropped.
 */
package com.sytevik.alipayane;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay's answer: resultStatus={..};memo={..};result={..}
 */
public class PayResult {
	/**
	 * A lazy value ends only at a brace followed by the next known key or the end of the string,
	 * so a brace inside a value survives. For example, result={a}b};memo={x} gives result a}b.
	 */
	private static final Pattern FIELD = Pattern
			.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;(?:resultStatus|memo|result)=\\{|$)", Pattern.DOTALL);

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		Matcher matcher = FIELD.matcher(rawResult);
		while (matcher.find()) {
			String key = matcher.group(1);
			if ("resultStatus".equals(key)) {
				resultStatus = matcher.group(2);
			} else if ("result".equals(key)) {
				result = matcher.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
