/*
 * Runs an OAuth authorization-code sign-in inside a WebView and reports the result to its host.
 * onStart loads the authorization page. When a finished page matches the redirect URI,
 * handleRedirect either reports the error parameters or exchanges the code for tokens on a
 * background thread, and parseToken hands the tokens on. The host activity must implement
 * OAuthListener, and both results and errors arrive through it. Results from the background thread
 * can arrive after the fragment has detached, so they pass through null checks.
 */
package com.brabevo.vfs.provider.http;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthFragment extends Fragment {
	public static final String TAG = OAuthFragment.class.getSimpleName();
	private OAuthListener listener;
	private WebView webView;
	private Uri authorizationEndpoint;
	private Uri tokenEndpoint;
	private String redirectUri;
	private String scope;
	private String clientId;
	private String clientSecret;

	/**
	 * Settings travel in the arguments Bundle, which Android keeps across fragment recreation, and
	 * are read back in onCreate.
	 */
	public static OAuthFragment newInstance(String authorizationEndpoint, String tokenEndpoint, String redirectUri, String scope, String clientId, String clientSecret) {
		Bundle args = new Bundle();
		args.putString("authorizationEndpoint", authorizationEndpoint);
		args.putString("tokenEndpoint", tokenEndpoint);
		args.putString("redirectUri", redirectUri);
		args.putString("scope", scope);
		args.putString("clientId", clientId);
		args.putString("clientSecret", clientSecret);

		OAuthFragment fragment = new OAuthFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private String readResponse(HttpURLConnection connection) throws IOException {
		InputStream input = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));

		try {
			StringBuilder content = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append('\n');
			}
			return content.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * An error parameter takes precedence over a code and is reported to the listener directly on
	 * the calling thread.
	 */
	private void handleRedirect(Uri redirectUri) {
		if (redirectUri.getQueryParameter("error") != null) {
			String errorCode = redirectUri.getQueryParameter("error");
			String errorDescription = redirectUri.getQueryParameter("error_description");
			String errorUri = redirectUri.getQueryParameter("error_uri");
			listener.onAuthError(errorCode, errorDescription, errorUri);
		} else {
			final String code = redirectUri.getQueryParameter("code");
			final Map<String, String> params = new HashMap<>();
			params.put("client_id", clientId);
			params.put("client_secret", clientSecret);

			// The token request is network I/O, so it runs off the UI thread. exchangeCode reports
			// its own request failures, so this catch sees only errors raised before the request
			// body is sent, such as a malformed endpoint URL.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						exchangeCode(tokenEndpoint, "authorization_code", code, OAuthFragment.this.redirectUri, params);
					} catch (IOException ex) {
						ex.printStackTrace();
						notifyError(ex.getClass().getSimpleName(), ex.getMessage(), null);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * An endpoint E with scope s becomes
	 * E?response_type=code&client_id=...&redirect_uri=...&scope=s; a null redirect URI or scope
	 * drops its parameter.
	 */
	private void loadAuthorizationPage(Uri endpoint, String clientId, String redirectUri, String scope) {
		Uri.Builder url = endpoint.buildUpon()
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", clientId);
		if (redirectUri != null)
			url.appendQueryParameter("redirect_uri", redirectUri);
		if (scope != null)
			url.appendQueryParameter("scope", scope);

		String destination = url.build().toString();
		try {
			webView.loadUrl(RestClient.redirect(new URL(destination)).toString());
		} catch (MalformedURLException ex) {
			listener.onAuthError(ex.getClass().getSimpleName(), ex.getMessage(), null);
		}
	}

	private void exchangeCode(Uri endpoint, String grantType,
	                          String code, String redirectUri,
	                          Map<String, String> params) throws IOException {
		URL url = new URL(endpoint.toString());
		HttpURLConnection connection = (HttpURLConnection) RestClient.redirect(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		// These entries join client_id and client_secret in the map built by handleRedirect.
		params.put("grant_type", grantType);
		params.put("code", code);
		params.put("redirect_uri", redirectUri);

		StringBuilder buffer = new StringBuilder();
		for (String name : params.keySet()) {
			if (buffer.length() > 0) buffer.append('&');
			// Names and values are URL-encoded; String.valueOf turns a null value, such as a
			// missing code, into the text null.
			buffer.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8"));
		}

		// URLEncoder output is ASCII, so the default charset gives the same bytes.
		byte[] data = buffer.toString().getBytes();

		try {
			connection.setDoOutput(true);
			OutputStream output = connection.getOutputStream();
			try {
				output.write(data);
			} finally {
				output.close();
			}

			// Logs the headers and error body through a new RestClient before throwing; the catch
			// just below reports the throw.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				RestClient client = new RestClient();
				client.logHeaders(connection);
				client.logErrorStream(connection);
				throw new IOException(connection.getResponseMessage());
			}

			String response = readResponse(connection);
			parseToken(response);
		} catch (IOException ex) {
			String errorCode = ex.getClass().getSimpleName();
			String errorDescription = ex.getMessage();
			String errorUri = null;
			notifyError(errorCode, errorDescription, errorUri);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The listener is copied once, so a concurrent onDetach cannot null it between the check and
	 * the call.
	 */
	private void notifyError(String errorCode, String errorDescription, String errorUri) {
		OAuthListener current = listener;
		if (current != null)
			current.onAuthError(errorCode, errorDescription, errorUri);
	}

	/**
	 * A missing refresh_token gives null. A missing access_token is logged and reported through
	 * onAuthError.
	 */
	private void parseToken(String response) {
		try {
			JSONObject json = new JSONObject(response);

			String accessToken = json.getString("access_token");
			String refreshToken = json.optString("refresh_token", null);
			OAuthListener current = listener;
			if (current != null)
				current.onTokenReceived(accessToken, refreshToken);
		} catch (JSONException ex) {
			Log.e(TAG, ex.toString());
			notifyError(ex.getClass().getSimpleName(), ex.getMessage(), null);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context itself must be the listener; otherwise attaching fails with a
		// RuntimeException.
		if (context instanceof OAuthListener) {
			listener = (OAuthListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		authorizationEndpoint = Uri.parse(args.getString("authorizationEndpoint"));
		tokenEndpoint = Uri.parse(args.getString("tokenEndpoint"));
		redirectUri = args.getString("redirectUri");
		scope = args.getString("scope");
		clientId = args.getString("clientId");
		clientSecret = args.getString("clientSecret");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Destroys any WebView left from an earlier view before creating a new one.
		if (webView != null)
			webView.destroy();
		webView = new WebView(getContext());
		webView.setWebViewClient(new RedirectClient());

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		return webView;
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that background results arriving after detach are dropped by the null checks.
		listener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the fragment loads the authorization page again.
		loadAuthorizationPage(authorizationEndpoint, clientId, redirectUri, scope);
	}

	public interface OAuthListener {
		void onTokenReceived(String token, String refreshToken);

		void onAuthError(String errorCode, String errorDescription, String errorUri);
	}

	private class RedirectClient extends WebViewClient {
		/**
		 * Parsed from the outer field when the client is created in onCreateView, after onCreate
		 * has filled it.
		 */
		private Uri redirectUri = Uri.parse(OAuthFragment.this.redirectUri);

		/**
		 * Compares scheme, authority and path only, ignoring query and fragment, so a page at the
		 * redirect URI plus ?code=abc still matches.
		 */
		private boolean matchesRedirect(Uri wanted, Uri got) {
			boolean match = wanted.getScheme().equals(got.getScheme());
			if (match) match &= wanted.getAuthority().equals(got.getAuthority());
			if (match) match &= wanted.getPath().equals(got.getPath());
			return match;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Uri newLocation = Uri.parse(url);

			if (matchesRedirect(newLocation, redirectUri))
				handleRedirect(newLocation);
		}
	}
}
