/*
 * Stand-in for the planner's alert server, whose script
 * http://HOST/main/study_plans/study_plan_alerts.php can't be had here.
 * JDK only. It answers the JSON that HandleJSON reads, from a plain-text plan file (plans.txt)
 * that it reads on each request; a plan repeats daily.
 *   mode=today&date=YYYY-MM-DD&username=U: U's alerts placed on that date
 *   mode=all&username=U: each of U's alerts at its next start from now
 * Run: java stubs/AlertServer.java stubs/plans.txt 8080
 * The app keeps its hostnames: point it here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

public class AlertServer {

	public static void main(String[] args) throws IOException {
		start(args[0], Integer.parseInt(args[1]));
		System.out.println("Alert server stand-in on 127.0.0.1:" + args[1] + ", plans from " + args[0]);
	}

	public static HttpServer start(String planFile, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/main/study_plans/study_plan_alerts.php", exchange -> {
			byte[] body = answer(planFile, query(exchange.getRequestURI().getRawQuery()))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	// plan file lines: user|e-mail|exam name|milestone and alert|e-mail|type|start|end|message|submsg|url
	static String answer(String planFile, Map<String, String> q) throws IOException {
		String user = q.getOrDefault("username", "");
		boolean today = "today".equals(q.get("mode"));
		LocalDateTime now = LocalDateTime.now();
		String exam = "", milestone = "1", found = null;
		StringBuilder alerts = new StringBuilder();
		int count = 0;
		for (String line : Files.readAllLines(Paths.get(planFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f.length < 4 || !f[1].equals(user)) continue;
			if (f[0].equals("user")) {
				exam = f[2];
				milestone = f[3];
				found = user;
			} else if (f[0].equals("alert") && f.length >= 8) {
				LocalTime startTime = LocalTime.parse(f[3]);
				LocalDate day = today ? LocalDate.parse(q.get("date"))
						: startTime.isAfter(now.toLocalTime()) ? now.toLocalDate() : now.toLocalDate().plusDays(1);
				LocalDateTime start = day.atTime(startTime), end = day.atTime(LocalTime.parse(f[4]));
				if (end.isBefore(start)) end = end.plusDays(1);
				alerts.append(count++ == 0 ? "" : ",").append("{\"message\":").append(str(f[5]))
						.append(",\"url\":").append(str(f[7])).append(",\"submsg\":").append(str(f[6]))
						.append(",\"type\":").append(str(f[2])).append(time("", start)).append(time("end_", end))
						.append('}');
			}
		}
		String message = found == null ? "No study plan found for " + user
				: count == 0 ? "No study plan alerts for " + user + " yet"
				: count + " study plan alerts for " + user;
		return "{\"status\":{\"message\":" + str(message) + ",\"exam_name\":" + str(exam)
				+ ",\"milestone\":" + str(milestone) + "},\"alerts\":[" + alerts + "]}";
	}

	// month as Calendar counts it, from 0
	static String time(String prefix, LocalDateTime t) {
		return ",\"" + prefix + "year\":" + t.getYear() + ",\"" + prefix + "month\":" + (t.getMonthValue() - 1)
				+ ",\"" + prefix + "day\":" + t.getDayOfMonth() + ",\"" + prefix + "hour\":" + t.getHour()
				+ ",\"" + prefix + "minute\":" + t.getMinute();
	}

	static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
