/*
 * Launches a child Java process from a source file, giving it the folder, a free port and any
 * extra arguments, and blocks until the child prints a line starting with "Listening". After that
 * a daemon thread keeps collecting the child's output, which tests search through output().
 * useAsProxy points Configuration's HTTP proxy at the child, and close ends it.
 */
package YOUTUBE;

import CONFIG.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs stubs/YouTubeStandIn.java as a user starts it, on a free port.
 */
public class StandIn implements AutoCloseable {

	public final int port;
	private final Process process;
	/**
	 * A StringBuffer, because the copy thread appends while test threads call output().
	 */
	private final StringBuffer output = new StringBuffer();

	public StandIn(Path folder, String... secondsAndUser) throws Exception {
		// The socket is closed at once so the child can bind the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the same java executable as the tests, or "java" from the PATH when that is
		// unknown.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"stubs/YouTubeStandIn.java", folder.toString(), String.valueOf(port)));
		command.addAll(List.of(secondsAndUser));
		// Error output is merged into standard output, so it shows up in output() too.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Lines printed before "Listening" are kept; if the child exits first, readLine returns
		// null and the constructor ends with an exception.
		for (String line = reader.readLine(); !line.startsWith("Listening"); line = reader.readLine())
			output.append(line).append('\n');
		Thread copy = new Thread(() -> reader.lines().forEach(line -> output.append(line).append('\n')));
		// As a daemon, the copy thread does not keep the JVM alive.
		copy.setDaemon(true);
		copy.start();
	}

	/**
	 * Points Configuration.proxy at the stand-in, as config.xml's proxy lines do.
	 */
	public void useAsProxy(String username, String password) {
		Configuration.proxy_host = "127.0.0.1";
		Configuration.proxy_port = port;
		Configuration.proxy_username = username;
		Configuration.proxy_password = password;
		// setProxy comes last, after the host, port and credentials are in place.
		Configuration.setProxy(Proxy.Type.HTTP);
	}

	public String output() {
		return output.toString();
	}

	@Override
	public void close() throws InterruptedException {
		// Waiting for the process to end frees its port before another test starts a new one.
		process.destroy();
		process.waitFor();
	}
}
