package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleApiClient (sign-in services are not rebuilt here). connect()
 * signs a local player in and reports onConnected on the main thread; while SignInRequired is set
 * it reports a SIGN_IN_REQUIRED failure instead, as a device without a signed-in account does.
 * disconnect() drops the connection until the next connect().
 */
public class GoogleApiClient {
	/** Set by a run that plays a device whose player has not signed in yet. */
	public static boolean SignInRequired = false;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> _failedListeners = new ArrayList<OnConnectionFailedListener>();
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _connected = false;

	public void connect() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_connected) return;
				if (SignInRequired) {
					for (OnConnectionFailedListener l : _failedListeners)
						l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					return;
				}
				_connected = true;
				for (ConnectionCallbacks c : _callbacks) c.onConnected(null);
			}
		});
	}

	public void disconnect() {
		_connected = false;
	}

	public void reconnect() {
		_connected = false;
		connect();
	}

	public boolean isConnected() {
		return _connected;
	}

	public static final class Builder {
		private final GoogleApiClient _client = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			_client._callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			_client._failedListeners.add(listener);
			return this;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return _client;
		}
	}
}
