// Stand-in for Cling's Android UPnP configuration (org.fourthline.cling.android), which no registry serves.
// jUPnP's own transports are Jetty-based; this one sends its HTTP requests with HttpURLConnection and, as
// the app is a control point only, runs no HTTP server (needed only for local devices and GENA events). Network
// interfaces and addresses are jUPnP's (NetworkAddressFactoryImpl), except that an interface or address
// named with its properties org.jupnp.network.useInterfaces / useAddresses is used even when it is
// loopback (jUPnP skips loopback), so that a run can keep UPnP on lo / 127.0.0.1.
package org.fourthline.cling.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Map;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

	public AndroidUpnpServiceConfiguration() {
		// jUPnP refuses its default configuration on Android unless told not to check the runtime.
		super(0, 0, false);
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
			@Override
			protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
				return useInterfaces.contains(iface.getName()) && iface.isUp() || super.isUsableNetworkInterface(iface);
			}

			@Override
			protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
				return useAddresses.contains(address.getHostAddress()) || super.isUsableAddress(iface, address);
			}
		};
	}

	@Override
	public StreamClient createStreamClient() {
		final StreamClientConfiguration configuration = new AbstractStreamClientConfiguration(getSyncProtocolExecutorService()) {
		};
		return new StreamClient<StreamClientConfiguration>() {
			public StreamResponseMessage sendRequest(StreamRequestMessage request) {
				try {
					HttpURLConnection c = (HttpURLConnection) request.getUri().toURL().openConnection();
					c.setRequestMethod(request.getOperation().getHttpMethodName());
					for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
						for (String value : header.getValue()) {
							c.addRequestProperty(header.getKey(), value);
						}
					}
					if (request.hasBody()) {
						c.setDoOutput(true);
						c.getOutputStream().write(request.getBodyBytes());
					}
					StreamResponseMessage response = new StreamResponseMessage(new UpnpResponse(c.getResponseCode(), c.getResponseMessage()));
					UpnpHeaders headers = new UpnpHeaders();
					for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
						// The status line comes under the null key.
						if (header.getKey() == null) continue;
						for (String value : header.getValue()) {
							headers.add(header.getKey(), value);
						}
					}
					response.setHeaders(headers);
					InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						in.transferTo(body);
						in.close();
					}
					if (body.size() > 0) {
						response.setBodyCharacters(body.toByteArray());
					}
					return response;
				} catch (IOException e) {
					return null;
				}
			}

			public void stop() {
			}

			public StreamClientConfiguration getConfiguration() {
				return configuration;
			}
		};
	}

	/** The app is a control point only: no HTTP server. */
	@Override
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return null;
	}
}
