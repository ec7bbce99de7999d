package com.drarara.platform.accessmgmt;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.host.Launcher;

/**
 * Starts the host stand-in from the example settings on free loopback ports, and a browser-like
 * HTTP client (cookies kept, redirects not followed) against it.
 */
public final class HostTestSupport {
	private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
	private static final Random RANDOM = new Random();

	private HostTestSupport() {
	}

	public static Launcher start(Consumer<ObjectNode> settingsChange) throws Exception {
		for (String port : new String[]{"standin.port", "directory.port", "oidc.port", "saml.port"}) {
			System.setProperty(port, String.valueOf(freePort()));
		}
		final ObjectNode settings = (ObjectNode) Launcher.readSettings(Path.of("stubs/settings.json"));
		settingsChange.accept(settings);
		return Launcher.start(settings);
	}

	/**
	 * A free port below the range the system takes client ports from, so that no connection takes
	 * it before the server it is meant for binds it.
	 */
	private static int freePort() {
		while (true) {
			final int port = 20000 + RANDOM.nextInt(12000);
			try (ServerSocket socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
				return socket.getLocalPort();
			} catch (IOException e) {
				// taken: try another
			}
		}
	}

	public static final class Browser {
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private final String base;

		public Browser(Launcher launcher) {
			this.base = "http://127.0.0.1:" + launcher.port();
		}

		public HttpResponse<String> get(String url, String... headers) throws Exception {
			return send(HttpRequest.newBuilder(uri(url)).GET(), headers);
		}

		public HttpResponse<String> post(String url, String form, String... headers) throws Exception {
			return send(HttpRequest.newBuilder(uri(url)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)), headers);
		}

		private HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
			if (headers.length > 0) {
				request.headers(headers);
			}
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		private URI uri(String url) {
			return URI.create(url.startsWith("http") ? url : base + url);
		}

		/**
		 * Signs in through the login page's form and answers the form post's response.
		 */
		public HttpResponse<String> login(String user, String password, String... headers) throws Exception {
			return post("/login", "username=" + encode(user) + "&password=" + encode(password) + "&_csrf=" + csrf(), headers);
		}

		/**
		 * The CSRF token of the login page's form.
		 */
		public String csrf() throws Exception {
			final Matcher csrf = CSRF.matcher(get("/login.do").body());
			if (!csrf.find()) {
				throw new IllegalStateException("no login form");
			}
			return csrf.group(1);
		}

		public static String encode(String value) {
			return URLEncoder.encode(value, StandardCharsets.UTF_8);
		}
	}
}
