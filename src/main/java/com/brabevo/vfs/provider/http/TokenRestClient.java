/*
 * Makes subclasses supply the bearer token and the handler run on each 401 response.
 */
package com.brabevo.vfs.provider.http;

import java.io.IOException;

public abstract class TokenRestClient extends RestClient {
	@Override
	public abstract String getToken() throws IOException;

	@Override
	protected abstract void onUnauthorized();
}
