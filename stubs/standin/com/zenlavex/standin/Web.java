package com.zenlavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.zenlavex.standin.StandIn.Backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud's HTTP side (irhost.example, hostserver.example, cloud.example): server
 * host lookup, place ids, the per-user backup store, the standard IR library and the update check.
 * The same pages are served over HTTPS on port 443 (the backup pages are only asked for there), with
 * a key for irhost.example whose certificate goes into the trust store the JVM is given
 * (javax.net.ssl.trustStore, made with the JDK's keytool when it is missing).
 * Backup error codes: 2 user or password wrong, 3 no data, 5 no such backup, 14 five backups kept
 * already (the app's backup_max_error).
 */
final class Web {

	static final int MAX_BACKUPS = 5;
	/** country code, city (upper case, as LocationCity sends them), placeId. */
	private static final String[][] PLACES = {
			{"CN", "SHENZHEN", "101"}, {"CN", "BEIJING", "102"}, {"CN", "SHANGHAI", "103"}, {"US", "NEW YORK", "201"},
			{"US", "LOS ANGELES", "202"}, {"GB", "LONDON", "301"}, {"DE", "BERLIN", "401"}, {"JP", "TOKYO", "501"}};

	private final StandIn standIn;
	private final HttpServer server;
	private final HttpsServer tls;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> StandIn.daemon(r, "standin-http", false));
	final Map<String, List<Backup>> backups = new LinkedHashMap<>();
	private int nextBackupId = 1;
	volatile int versionCode = 1;
	volatile String versionName = "1.0", versionUrl = "http://irhost.example/apk/irhost.apk";

	Web(StandIn standIn, InetSocketAddress at) throws IOException {
		this.standIn = standIn;
		server = HttpServer.create(at, 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		tls = HttpsServer.create(new InetSocketAddress(at.getAddress(), 443), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		tls.createContext("/", this::handle);
		tls.setExecutor(pool);
		tls.start();
	}

	void stop() {
		server.stop(0);
		tls.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> p = params(x);
		String body;
		switch (path) {
			case "/getHost", "/getHostList" -> body = "{\"Errorcode\":0,\"ip\":" + q(standIn.cloudIp()) + "}";
			case "/getPlaceId" -> body = placeId(p.getOrDefault("country", ""), p.getOrDefault("city", ""));
			case "/jsp/backup.jsp", "/jsp/getBackupList.jsp", "/jsp/delBackup.jsp", "/jsp/getBackup.jsp" -> body = backup(path, p);
			case "/jsp/StandardIR.jsp" -> body = standardIr(p);
			case "/jsp/version.jsp" -> body = "{\"versionCode\":" + versionCode + ",\"versionName\":" + q(versionName)
					+ ",\"url\":" + q(versionUrl) + "}";
			default -> {
				String[] set = IrCodes.set(path.substring(path.lastIndexOf('/') + 1));
				body = set != null && path.equals(IrCodes.path(set)) ? IrCodes.fileText(set[2]) : null;
			}
		}
		byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		String type = path.startsWith("/irCode/") ? "text/plain" : "application/json";
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		// The app's old HTTP client reuses connections that this server may already have closed.
		x.getResponseHeaders().set("Connection", "close");
		x.sendResponseHeaders(body == null ? 404 : 200, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	private static SSLContext tlsContext() throws IOException {
		String trust = System.getProperty("javax.net.ssl.trustStore");
		String pwd = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
		if (trust == null) {
			throw new IOException("no javax.net.ssl.trustStore for the stand-in's certificate");
		}
		File keys = new File(trust + ".key"), cert = new File(trust + ".crt");
		if (!keys.exists() || !new File(trust).exists()) {
			keys.delete();
			new File(trust).delete();
			keytool("-genkeypair", "-keyalg", "RSA", "-alias", "web", "-dname", "CN=irhost.example",
					"-ext", "SAN=dns:irhost.example", "-validity", "3650", "-keystore", keys.getPath(), "-storepass", pwd);
			keytool("-exportcert", "-alias", "web", "-keystore", keys.getPath(), "-storepass", pwd, "-file", cert.getPath());
			keytool("-importcert", "-noprompt", "-alias", "web", "-file", cert.getPath(), "-keystore", trust,
					"-storetype", "PKCS12", "-storepass", pwd);
		}
		try (FileInputStream in = new FileInputStream(keys)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pwd.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pwd.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static void keytool(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(List.of(args));
		try {
			if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
				throw new IOException("keytool " + args[0] + " failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private static String placeId(String country, String city) {
		for (String[] place : PLACES) {
			if (place[0].equalsIgnoreCase(country.trim()) && place[1].equalsIgnoreCase(city.trim())) {
				return "{\"Errorcode\":0,\"placeId\":" + q(place[2]) + "}";
			}
		}
		return "{\"Errorcode\":2,\"errorMessage\":\"unknown city\"}";
	}

	/** The four backup pages; each needs Name and Password (the md5 the app sends) of a registered user. */
	private synchronized String backup(String path, Map<String, String> p) {
		String name = p.getOrDefault("Name", "");
		if (!standIn.checkUser(name, p.getOrDefault("Password", ""))) {
			return error(2, "user or password wrong");
		}
		List<Backup> list = backups.computeIfAbsent(name, k -> new ArrayList<>());
		if (path.endsWith("/backup.jsp")) {
			String data = p.getOrDefault("Data", "");
			if (data.isEmpty()) {
				return error(3, "no data");
			}
			if (list.size() >= MAX_BACKUPS) {
				return error(14, "at most " + MAX_BACKUPS + " backups");
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			Backup b = new Backup(nextBackupId++, p.getOrDefault("backupname", ""), time, data);
			list.add(b);
			return "{\"Backup\":{\"errorcode\":0,\"id\":" + b.id() + "}}";
		}
		if (path.endsWith("/getBackupList.jsp")) {
			return "{\"Backup\":{\"errorcode\":0,\"backupList\":" + json(list, false) + "}}";
		}
		String id = p.getOrDefault("Id", "").trim();
		Backup found = list.stream().filter(b -> String.valueOf(b.id()).equals(id)).findFirst().orElse(null);
		if (found == null) {
			return error(5, "no such backup");
		}
		if (path.endsWith("/delBackup.jsp")) {
			list.remove(found);
			return "{\"Backup\":{\"errorcode\":0}}";
		}
		return "{\"Backup\":{\"errorcode\":0,\"backupList\":" + json(List.of(found), true) + "}}";
	}

	private static String json(List<Backup> list, boolean withData) {
		StringBuilder sb = new StringBuilder("[");
		for (Backup b : list) {
			sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(b.id()).append(",\"backupname\":").append(q(b.name()))
					.append(",\"time\":").append(q(b.time())).append(withData ? ",\"data\":" + q(b.data()) : "").append('}');
		}
		return sb.append(']').toString();
	}

	private static String error(int code, String message) {
		return "{\"Backup\":{\"errorcode\":" + code + ",\"errorMessage\":" + q(message) + "}}";
	}

	/**
	 * StandardIR.jsp: IrType ("5" air, "6" TV), Brand (empty = all), Order (a command), IR (learned
	 * bytes as hex, may be empty). LoadInfrared URL-encodes each value before the form encoding, so
	 * values are decoded twice. Lists the code sets holding Order, best match with IR first.
	 */
	private static String standardIr(Map<String, String> p) {
		String type = dec(p.get("IrType")), brand = dec(p.get("Brand")), order = dec(p.get("Order")), ir = dec(p.get("IR"));
		byte[] learned = ir.isEmpty() ? null : StandIn.unhex(ir);
		List<String[]> sets = new ArrayList<>();
		Map<String[], Integer> match = new HashMap<>();
		for (String[] set : IrCodes.SETS) {
			if (set[0].equals(type) && (brand.isEmpty() || set[1].equalsIgnoreCase(brand))
					&& (order.isEmpty() || IrCodes.commands(type).contains(order))) {
				sets.add(set);
				match.put(set, learned == null ? 0 : IrCodes.match(learned, IrCodes.code(set[2], order)));
			}
		}
		if (sets.isEmpty()) {
			return "{\"standardIR\":{\"errorcode\":\"1\",\"errorMessage\":\"no code set\"}}";
		}
		sets.sort(Comparator.comparing(match::get).reversed());
		StringBuilder sb = new StringBuilder("{\"standardIR\":{\"errorcode\":\"0\",\"irLists\":[");
		for (String[] set : sets) {
			sb.append(set == sets.get(0) ? "" : ",").append("{\"company\":").append(q(set[1])).append(",\"match\":")
					.append(q(match.get(set) + ".0")).append(",\"order\":").append(q(order)).append(",\"url\":")
					.append(q(IrCodes.url(set))).append('}');
		}
		return sb.append("]}}").toString();
	}

	private static String dec(String s) {
		return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8).trim();
	}

	/** Query and form body parameters, decoded once. */
	private static Map<String, String> params(HttpExchange x) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = s.indexOf('=');
			if (eq > 0) {
				p.put(dec(s.substring(0, eq)), URLDecoder.decode(s.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** A JSON string literal. */
	static String q(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + '"';
	}
}
