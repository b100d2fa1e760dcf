/*
 * Runs the launcher class Main as a child process and checks what it leaves behind: the exit code,
 * the bytes and date of the downloaded jar, the unpacked runtime, and the folder and arguments the
 * runtime was started with. startServer runs once per class and serves the shared static www
 * folder. Each test writes the files it needs into www, and may add a fake runtime or local jar
 * under its own home, before calling launch. The server's address is read before any test runs, so
 * every launch can point its two download properties at it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the launcher as its users do: a child process under the display, with its home in a temporary
// folder and both download addresses at the stand-in server of stubs/, which serves a temporary folder.
public class MainTest
{
	private static final String java = System.getProperty("java.home") + "/bin/java";
	/**
	 * The exact argument text the launcher must pass to the runtime, compared against the recorded
	 * "$PWD $*" line, so spacing and order matter.
	 */
	private static final String flags = "-Xms1024M -Xmx4048M -XX:+UseG1GC -XX:MaxGCPauseMillis=100 -XX:G1HeapRegionSize=16m -XX:+UseStringDeduplication -jar Xalor.jar";
	/**
	 * A whole number of seconds, so it survives the second-precision Last-Modified header and the
	 * downloaded jar's date can equal it exactly.
	 */
	private static final long modified = 1700000000000L;

	/**
	 * Shared by all tests; each serve call overwrites the same names, so a test sees only what it
	 * wrote last.
	 */
	@TempDir
	static Path www;
	private static Process server;
	private static String address;

	@TempDir
	Path home;

	@BeforeAll
	static void startServer() throws IOException
	{
		// Port 0 lets the server pick a free port; the line read next blocks until the server
		// prints its address, which ends in "/" so launch can append a file name.
		server = new ProcessBuilder(java, "stubs/FileServer.java", "0", www.toString()).redirectErrorStream(true).start();
		address = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}

	private Process launch(String client, String runtime) throws IOException
	{
		// Pointing user.home at the per-test folder keeps the Documents/Xalor and example folders
		// inside it; output goes to out.txt, which closesErrorDialogAndExits1 reads.
		return new ProcessBuilder(java, "-Duser.home=" + home, "-DupdateURL=" + address + client, "-DruntimeURL=" + address + runtime, "-cp", "target/classes", "Main")
				.redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
	}

	private static byte[] serve(String name, int size) throws IOException
	{
		byte[] data = new byte[size];
		// Random bytes let a download be told apart from the all-zero jar that localClient writes.
		new Random().nextBytes(data);
		Files.write(www.resolve(name), data);
		www.resolve(name).toFile().setLastModified(modified);
		return data;
	}

	private static void serveZip(String name, String... entries) throws IOException
	{
		// Each entry's content is its own name, so a test can check where an entry was unpacked by
		// reading the name back.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(www.resolve(name))))
		{
			for (String entry : entries)
			{
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.getBytes());
			}
		}
	}

	// The runtime's java.exe, as a script that records its working folder and arguments in java.exe.ran
	private Path runtime() throws IOException
	{
		Path exe = home.resolve("Documents/Xalor/jdk-17.0.12/bin/java.exe");
		Files.createDirectories(exe.getParent());
		// echo writes a trailing newline, which started waits for before trusting the file.
		Files.writeString(exe, "#!/bin/sh\necho \"$PWD $*\" > \"$0.ran\"\n");
		exe.toFile().setExecutable(true);
		return Path.of(exe + ".ran");
	}

	private Path localClient(int size, long date) throws IOException
	{
		Path jar = home.resolve("example/Xalor.jar");
		Files.createDirectories(jar.getParent());
		Files.write(jar, new byte[size]);
		jar.toFile().setLastModified(date);
		return jar;
	}

	private static String started(Path ran) throws Exception
	{
		// Polls up to 300 times at 100 ms, about 30 seconds; if the file never appears, the
		// readString after the loop throws.
		for (int i = 0; i < 300 && !(Files.exists(ran) && Files.readString(ran).endsWith("\n")); i++)
			Thread.sleep(100);
		return Files.readString(ran).trim();
	}

	private static void exits(int code, Process launcher) throws Exception
	{
		// Checking the timeout first avoids exitValue, which throws while the process still runs.
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		assertEquals(code, launcher.exitValue());
	}

	// Enter closes the error dialog once it shows; then the launcher prints the text and exits 1
	private void closesErrorDialogAndExits1(String text, Process launcher) throws Exception
	{
		Robot robot = new Robot();
		// Presses Enter every 500 ms for up to 60 seconds while the launcher runs; Robot needs a
		// display.
		for (int i = 0; i < 120 && !launcher.waitFor(500, TimeUnit.MILLISECONDS); i++)
		{
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		exits(1, launcher);
		String out = Files.readString(home.resolve("out.txt"));
		assertTrue(out.contains(text), out);
	}

	@Test
	void freshStartDownloadsTheClientAndStartsIt() throws Exception
	{
		byte[] client = serve("client.jar", 300000);
		Path ran = runtime();
		exits(0, launch("client.jar", "runtime.zip"));
		Path jar = home.resolve("example/Xalor.jar");
		assertArrayEquals(client, Files.readAllBytes(jar));
		assertEquals(modified, jar.toFile().lastModified());
		assertEquals(home.resolve("example") + " " + flags, started(ran));
	}

	@Test
	void upToDateClientIsKeptAndStarted() throws Exception
	{
		serve("client.jar", 1000);
		Path jar = localClient(1000, modified);
		Path ran = runtime();
		exits(0, launch("client.jar", "runtime.zip"));
		assertArrayEquals(new byte[1000], Files.readAllBytes(jar));
		assertEquals(home.resolve("example") + " " + flags, started(ran));
	}

	@Test
	void clientOfOtherSizeOrDateIsDownloadedAgain() throws Exception
	{
		Path ran = runtime();
		// Round one serves 1000 bytes against a 999-byte local jar with the same date; round two
		// serves 999 bytes against one dated 1000 ms earlier, so each round differs by size or by
		// date alone.
		for (long date : new long[] { modified, modified - 1000 })
		{
			byte[] client = serve("client.jar", date == modified ? 1000 : 999);
			Path jar = localClient(999, date);
			exits(0, launch("client.jar", "runtime.zip"));
			assertArrayEquals(client, Files.readAllBytes(jar));
		}
		// a Xalor.jar that can't be written: the retry downloads to Xalor1.jar beside it and starts that
		Files.delete(home.resolve("example/Xalor.jar"));
		Files.createDirectory(home.resolve("example/Xalor.jar"));
		// Deleting the old record makes started wait for this run's record, not the previous
		// run's.
		Files.delete(ran);
		exits(0, launch("client.jar", "runtime.zip"));
		assertArrayEquals(Files.readAllBytes(www.resolve("client.jar")), Files.readAllBytes(home.resolve("example/Xalor1.jar")));
		assertEquals(home.resolve("example") + " " + flags.replace("Xalor.jar", "Xalor1.jar"), started(ran));
	}

	@Test
	void runtimeIsInstalledFromItsZip() throws Exception
	{
		serve("client.jar", 1000);
		serveZip("runtime.zip", "jdk-17.0.12/bin/java.exe", "jdk-17.0.12/lib/modules");
		// unpacked on Linux, java.exe has no run bit, so starting it fails
		closesErrorDialogAndExits1("Permission denied", launch("client.jar", "runtime.zip"));
		Path xalor = home.resolve("Documents/Xalor");
		assertEquals("jdk-17.0.12/bin/java.exe", Files.readString(xalor.resolve("jdk-17.0.12/bin/java.exe")));
		assertEquals("jdk-17.0.12/lib/modules", Files.readString(xalor.resolve("jdk-17.0.12/lib/modules")));
		// The downloaded zip must be removed after unpacking.
		assertFalse(Files.exists(xalor.resolve("runtime.zip")));
	}

	@Test
	void runtimeZipEntryOutsideItsFolderIsRefused() throws Exception
	{
		serve("client.jar", 1000);
		serveZip("outside.zip", "../outside");
		closesErrorDialogAndExits1("Zip entry outside target directory", launch("client.jar", "outside.zip"));
		// From Documents/Xalor, "../outside" would land at Documents/outside.
		assertFalse(Files.exists(home.resolve("Documents/outside")));
	}

	@Test
	void clientWithNoDateGivesTheErrorDialogAndExits1() throws Exception
	{
		Path ran = runtime();
		// The server answers 404 for missing.jar, so no Last-Modified header arrives and the
		// runtime must never start.
		closesErrorDialogAndExits1("Can't validate modified date.", launch("missing.jar", "runtime.zip"));
		assertFalse(Files.exists(home.resolve("example/Xalor.jar")));
		assertFalse(Files.exists(ran));
	}
}
