/*
 * Starts the two local servers in the host JVM and records this process's pid in a folder that
 * every copy shares. It then runs the single test `run` through JUnitCore, which launches a Host
 * inside the Robolectric sandbox, plays each step parsed by `steps` and prints the screen
 * description after every step. Afterwards main prints the failures and, if this copy found both
 * ports free, waits in `waitForOthers` before exiting. The pid files under target/start-pids are
 * the only state the copies share; `waitForOthers` reads them and removes the dead ones.
 */
package com.veldevo.mahjong.host;

import com.veldevo.BsSDK.BsTableGamesAuth3;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app in Robolectric with the stand-in servers on this machine and plays
 * a script of user steps (README, "Start"). Started by exec-maven-plugin (execution "start"); its
 * name matches no test pattern, so `mvn test` leaves it out.
 * System properties: steps (the script, or @file), account (the sign-in stand-in's UID; none is a
 * guest), pace=0 (frames as fast as they run instead of at the wall clock's pace).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.RealViewAnimator.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static final int WEB_API_PORT = server.WebApiServer.DEFAULT_PORT;
	static final int SESSION_PORT = server.SessionServer.DEFAULT_PORT;

	public static void main(String[] args) throws Exception {
		System.setProperty(ValroVel.BsSocket.HOST_PROPERTY, "127.0.0.1");
		// Outside the sandbox, so that the servers run on the wall clock. A port that is taken is
		// served by another copy of this command, which then waits for this one to end.
		boolean own = isFree(WEB_API_PORT) && isFree(SESSION_PORT);
		server.WebApiServer.start(WEB_API_PORT);
		server.SessionServer.start(SESSION_PORT);
		// mahjong.basedir defaults to the working directory; each copy leaves a file named after
		// its pid here, which is how the copies find each other.
		File pids = new File(System.getProperty("mahjong.basedir", "."), "target/start-pids");
		pids.mkdirs();
		File me = new File(pids, String.valueOf(ProcessHandle.current().pid()));
		// The file's modification time orders this copy against the others in waitForOthers;
		// createNewFile leaves an existing file's time unchanged.
		me.createNewFile();
		// Runs the `run` test below in the sandbox and returns only after the whole script has
		// been played.
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures()) {
			// (the sandbox loads its own Host classes)
			boolean step = f.getException().getClass().getName().equals(Host.StepException.class.getName());
			// A StepException's message already says what went wrong, so only that is printed; any
			// other failure prints its full stack trace.
			System.out.println(step ? f.getMessage() : f.getTrace());
		}
		if (own) {
			// Only the copy that found both ports free waits; a copy that found them taken goes
			// straight on to exit.
			waitForOthers(pids, me);
		}
		me.delete();
		// The exit code is 0 only when the test passed, so a script with a failed step exits with
		// 1.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		BsTableGamesAuth3.setAccount(System.getProperty("account", ""));
		Host h = new Host();
		// Any value but "0", including no property at all, keeps frames at wall-clock pace.
		h.realTime = !"0".equals(System.getProperty("pace"));
		h.launch();
		System.out.println("> launch");
		System.out.println(h.describe());
		boolean failed = false;
		for (String step : steps(System.getProperty("steps", ""))) {
			System.out.println("> " + step);
			try {
				h.step(step);
			} catch (Host.StepException e) {
				// A failed step is marked and the loop goes on, so one run reports every step that
				// could not be done.
				System.out.println("  ! " + e.getMessage());
				failed = true;
			}
			System.out.println(h.describe());
		}
		if (failed) {
			// Thrown only after the whole script has run; main then prints just this message, not
			// a trace.
			throw new Host.StepException("some steps could not be done (marked !)");
		}
	}

	/** Steps are separated by ';' (or new lines); '@path' reads them from a file, one a line; '#' starts a comment line. */
	static List<String> steps(String spec) throws IOException {
		String sep = "[;\n]";
		if (spec.trim().isEmpty()) {
			// With no script, two steps run by default: "frames 20" then "shot title".
			spec = "frames 20; shot title";
		} else if (spec.trim().startsWith("@")) {
			spec = new String(Files.readAllBytes(new File(spec.trim().substring(1)).toPath()), StandardCharsets.UTF_8);
			// In a file only line breaks separate steps, so a ';' stays inside its step; \r?\n
			// also accepts CRLF line ends.
			sep = "\r?\n";
		}
		List<String> out = new ArrayList<>();
		for (String s : spec.split(sep)) {
			// Blank entries and '#' lines are dropped after trimming: "frames 20; ;#note; shot
			// title" gives two steps.
			if (!s.trim().isEmpty() && !s.trim().startsWith("#")) {
				out.add(s.trim());
			}
		}
		return out;
	}

	private static boolean isFree(int port) {
		// Binds and closes at once on the loopback address; any IOException, not only a port in
		// use, counts as taken.
		try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The servers here serve the copies started later and still running: they stay until those end. */
	private static void waitForOthers(File pids, File me) throws InterruptedException {
		// `said` is false only on the first pass, so the notice below is printed once.
		for (boolean said = false;; said = true) {
			boolean others = false;
			File[] list = pids.listFiles();
			// listFiles gives null when the folder can't be listed; then no others are seen and
			// the wait ends.
			for (File f : list != null ? list : new File[0]) {
				// A pid with no process, or one whose handle is not available, counts as dead, and
				// its file is removed so later passes skip it.
				boolean alive = ProcessHandle.of(Long.parseLong(f.getName())).map(ProcessHandle::isAlive).orElse(false);
				if (!alive) {
					f.delete();
				} else if (f.lastModified() > me.lastModified() || f.lastModified() == me.lastModified()
						&& f.getName().compareTo(me.getName()) > 0) {
					others = true;
				}
			}
			if (!others) {
				return;
			}
			if (!said) {
				System.out.println("(the stand-in servers of this copy stay up until the other copies end)");
			}
			// Checks again once a second.
			Thread.sleep(1000);
		}
	}
}
