package com.dratetro.fncservice.websocket;

import com.dratetro.fncservice.common.websocket.StringSocketNotification;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.xml.bind.JAXBContext;

/**
 * Test helper: starts the stand-in server (stubs/) and the program the way the README does
 * (WebSocketServer.main in its own JVM, ALLUSERSPROFILE pointing at a fresh folder whose Resources
 * folder holds a known_productlist.json aimed at the stand-in), and talks to /context/fnc as a
 * client does.
 */
public final class Program {
	private static Program shared;
	private static Integer standInPort;
	private static Path standInData;

	public final Path home;
	public final Process process;
	public final int port;

	/** The program started once for the whole test run. */
	public static synchronized Program shared() throws Exception {
		if (shared == null) {
			shared = start();
		}
		return shared;
	}

	public static synchronized int standInPort() throws Exception {
		if (standInPort == null) {
			standInData = Files.createTempDirectory("standin");
			copy(Path.of("stubs/data"), standInData);
			int port = freePort();
			Thread thread = new Thread(() -> {
				try {
					standin.StandInServer.main(new String[] {String.valueOf(port), standInData.toString()});
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();
			standInPort = port;
			waitFor(() -> isListening(port), 20);
		}
		return standInPort;
	}

	/** The stand-in's data folder for this run (a copy of stubs/data that tests may change). */
	public static Path standInData() throws Exception {
		standInPort();
		return standInData;
	}

	/**
	 * Starts a new program process with a home folder of its own; the registry values (lines as the
	 * REG stand-in in stubs/bin prints them) are what its Config settings read.
	 */
	public static Program start(String... registryValues) throws Exception {
		for (int attempt = 1;; attempt++) {
			Path home = Files.createTempDirectory("allusers");
			Files.write(home.resolve("registry.txt"), Arrays.asList(registryValues));
			try {
				return new Program(home);
			} catch (AssertionError e) {
				// another program on this machine took the port between its probe and its bind
				if (attempt == 3) {
					throw e;
				}
			}
		}
	}

	/** Starts a new program process on the given home folder. */
	public Program(Path home) throws Exception {
		this.home = home;
		int stand = standInPort();
		Path resources = home.resolve("Avid/AvidLink/Resources");
		Files.createDirectories(resources);
		for (String name : new String[] {"known_productlist.json", "analytics.json"}) {
			String list = new String(Files.readAllBytes(Path.of("target/classes/resources", name)), StandardCharsets.UTF_8);
			Files.write(resources.resolve(name), list.replace("http://localhost:1800", "http://localhost:" + stand).getBytes(StandardCharsets.UTF_8));
		}
		process = launch(home, "stdout.txt");
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		try {
			port = waitFor(() -> portFromLog(home), 60);
			waitFor(() -> new String(Files.readAllBytes(home.resolve("stdout.txt")), StandardCharsets.UTF_8).contains("WebSocket server started"), 30);
		} catch (AssertionError e) {
			process.destroy();
			throw e;
		}
	}

	/** Runs the packaged program (WebSocketServer.main) in a new JVM with ALLUSERSPROFILE set to home. */
	public static Process launch(Path home, String output) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/fncservice-1.0.0.jar");
		builder.environment().put("ALLUSERSPROFILE", home.toString());
		builder.environment().put("PATH", Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
		builder.environment().put("REG_VALUES", home.resolve("registry.txt").toString());
		builder.environment().put("NET_BOOT_TIME", home.resolve("boot-time.txt").toString());
		builder.redirectErrorStream(true).redirectOutput(home.resolve(output).toFile());
		return builder.start();
	}

	/** The text of the program's log files so far. */
	public static String log(Path home) {
		StringBuilder text = new StringBuilder();
		File[] files = home.resolve("Avid/Support/Logs/AppManagerHelper").toFile().listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				} catch (Exception e) {
					// a file being rotated away
				}
			}
		}
		return text.toString();
	}

	private static Integer portFromLog(Path home) {
		Matcher matcher = Pattern.compile("WebSocket server using port (\\d+)").matcher(log(home));
		return matcher.find() ? Integer.valueOf(matcher.group(1)) : null;
	}

	public FncClient connect() throws Exception {
		return connect("/context/fnc");
	}

	public FncClient connect(String path) throws Exception {
		FncClient client = new FncClient();
		ContainerProvider.getWebSocketContainer().connectToServer(client, ClientEndpointConfig.Builder.create().build(),
				URI.create("ws://localhost:" + port + path));
		// the Tyrus 1.0 client may run onOpen after connectToServer has returned
		waitFor(() -> client.session != null, 10);
		return client;
	}

	public interface Check<T> {
		T get() throws Exception;
	}

	/** Polls until the check gives a non-null value other than false. */
	public static <T> T waitFor(Check<T> check, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			T value = null;
			try {
				value = check.get();
			} catch (Exception e) {
				// not yet
			}
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(200);
		}
	}

	static boolean isListening(int port) {
		try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static int freePort() throws Exception {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
	}

	/** A client of the program's sockets: every text frame it gets is kept, pushes deciphered. */
	public static final class FncClient extends Endpoint {
		private final List<String> received = new ArrayList<String>();
		private volatile Session session;
		private SecretKeySpec key;

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			this.session = session;
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					synchronized (received) {
						received.add(message);
						received.notifyAll();
					}
				}
			});
		}

		public void send(String text) throws Exception {
			session.getBasicRemote().sendText(text);
		}

		public void close() throws Exception {
			session.close();
		}

		/** Sends a request and answers the reply with the same uuid. */
		public StringSocketNotification call(String subject, String data) throws Exception {
			StringSocketNotification request = new StringSocketNotification();
			request.setSubject(subject);
			request.setType("Request");
			request.setUuid(UUID.randomUUID().toString());
			request.setData(data);
			StringWriter text = new StringWriter();
			JAXBContext.newInstance(StringSocketNotification.class).createMarshaller().marshal(request, text);
			send(text.toString());
			String reply = next(message -> message.contains("<uuid>" + request.getUuid() + "</uuid>"), 60);
			return (StringSocketNotification) JAXBContext.newInstance(StringSocketNotification.class).createUnmarshaller()
					.unmarshal(new StringReader(reply));
		}

		/** The data of the reply; fails on an error reply. */
		public String data(String subject, String data) throws Exception {
			StringSocketNotification reply = call(subject, data);
			if (reply.getError() != null) {
				throw new AssertionError(subject + " answered error " + reply.getError().get(0).getErrorDescription());
			}
			return reply.getData();
		}

		/** The first frame so far or to come (pushes deciphered) that the test accepts. */
		public String next(Predicate<String> test, int seconds) throws Exception {
			long end = System.currentTimeMillis() + seconds * 1000L;
			synchronized (received) {
				while (true) {
					for (String message : received) {
						String plain = plain(message);
						if (test.test(plain)) {
							return plain;
						}
					}
					long wait = end - System.currentTimeMillis();
					if (wait <= 0) {
						throw new AssertionError("no such message; got " + received.size() + " frames");
					}
					received.wait(wait);
				}
			}
		}

		/** Frames (pushes deciphered) received so far. */
		public List<String> received() throws Exception {
			List<String> plain = new ArrayList<String>();
			synchronized (received) {
				for (String message : received) {
					plain.add(plain(message));
				}
			}
			return plain;
		}

		private String plain(String message) {
			if (!message.startsWith("<Encrypted>") || key == null) {
				return message;
			}
			try {
				byte[] bytes = Base64.getDecoder().decode(message.substring("<Encrypted>".length()).trim());
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
				return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return message;
			}
		}

		/** Diffie-Hellman with the helper (fnc.product.keyAgreement); pushes are deciphered from then on. */
		public void agreeKey() throws Exception {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			DHPublicKey mine = (DHPublicKey) pair.getPublic();
			String answer = data("fnc.product.keyAgreement", mine.getY() + "," + mine.getParams().getP() + "," + mine.getParams().getG());
			String[] parts = answer.split(",");
			DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(parts[0]), new BigInteger(parts[1]), new BigInteger(parts[2]));
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(pair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(spec), true);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
			synchronized (received) {
				key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
			}
		}
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor(20, TimeUnit.SECONDS);
	}
}
