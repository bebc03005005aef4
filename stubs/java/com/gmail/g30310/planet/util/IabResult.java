/*
 * Pairs a billing response code with a message; only code 0 succeeds.
 */
package com.gmail.g30310.planet.util;

/** Stand-in for the billing helper's result: a response code and its message. */
public class IabResult {
	private final int _response;
	private final String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return _response;
	}

	public String getMessage() {
		return _message;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message;
	}
}
