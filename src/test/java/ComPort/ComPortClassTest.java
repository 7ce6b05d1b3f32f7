/*
 * Tests the serial-port wrapper against a socat pair of pseudo-terminals, with the test reading
 * and writing the far end as the device. startDevice runs once before every test: it starts socat,
 * waits for the device link and opens one input and one output stream on it, which all tests
 * share. stopDevice closes both streams and stops socat. Each test connects to port 0, drives one
 * call pair and disconnects, and the two library tests check how the native library is found and
 * loaded.
 */
package ComPort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * socat links two pseudo-terminals in place of a cable: the library opens port 0 through
 * COMPORT_DEVICE_PREFIX (set by Surefire), and the test plays the device on port 1.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ComPortClassTest
{
	/**
	 * socat keeps the pty pair alive for the whole class; destroyed in stopDevice.
	 */
	private static Process socat;
	private static FileInputStream fromPort;
	private static FileOutputStream toPort;
	/**
	 * JUnit builds a new test object per test method by default, so each test gets its own
	 * ComPortClass.
	 */
	private final ComPortClass port = new ComPortClass();

	@BeforeAll
	static void startDevice() throws Exception
	{
		String prefix = System.getenv("COMPORT_DEVICE_PREFIX");
		Path device = Path.of(prefix + "1");
		Files.createDirectories(device.getParent());
		// Stale links from an earlier run are removed so the wait below sees only the links this
		// socat creates.
		Files.deleteIfExists(Path.of(prefix + "0"));
		Files.deleteIfExists(device);
		// raw,echo=0 passes bytes unchanged and stops written bytes from being echoed back to the
		// writer.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + prefix + "0",
				"pty,raw,echo=0,link=" + device).inheritIO().start();
		// Polls up to 100 times at 100 ms, about ten seconds; if the link never appears, opening
		// the streams below throws.
		for (int i = 0; i < 100 && !Files.exists(device); i++) Thread.sleep(100);
		fromPort = new FileInputStream(device.toFile());
		toPort = new FileOutputStream(device.toFile());
	}

	@AfterAll
	static void stopDevice() throws Exception
	{
		fromPort.close();
		toPort.close();
		socat.destroy();
	}

	@Test
	void loadsLibraryFromJarResource()
	{
		String tmp = System.getProperty("java.io.tmpdir");
		// Expects at least one file starting with the library prefix in the JVM temp directory;
		// with no connection open, DisConnectComPort returns 0.
		assertTrue(ComPortClass.Search(tmp, "libComPortClassAPI").length > 0);
		assertEquals(0, port.DisConnectComPort());
	}

	/** A resource stream may report 0 bytes available before it is read; the copy must still load. */
	@Test
	void loadsLibraryWhenResourceReportsNothingAvailable() throws Exception
	{
		URLStreamHandler zeroAvailable = new URLStreamHandler()
		{
			protected URLConnection openConnection(URL u)
			{
				return new URLConnection(u)
				{
					public void connect() {}
					public InputStream getInputStream()
					{
						return new FilterInputStream(ComPortClass.class.getResourceAsStream(ComPortClass.MEGAJNISOFILENAME))
						{
							public int available() { return 0; }
						};
					}
				};
			}
		};
		// A null parent makes this loader define ComPortClass again instead of reusing the loaded
		// one, and findResource sends its resource lookups through zeroAvailable, whose stream
		// reports available() as 0.
		ClassLoader loader = new ClassLoader(null)
		{
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				try (InputStream in = ComPortClass.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
					byte[] b = in.readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			protected URL findResource(String name)
			{
				try {
					return new URL("test", null, -1, name, zeroAvailable);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		// Passing true initializes the copy, running its static setup under the new loader.
		Class<?> copy = Class.forName(ComPortClass.class.getName(), true, loader);
		Object other = copy.getConstructor().newInstance();
		assertEquals(0, copy.getMethod("DisConnectComPort").invoke(other));
	}

	@Test
	void connectsAndDisconnectsByNumber()
	{
		assertEquals(1, port.ConnectComPort(0));
		assertEquals(1, port.DisConnectComPort());
		assertEquals(0, port.DisConnectComPort());
		// No device exists behind the prefix for port 9, so connecting fails with 0.
		assertEquals(0, port.ConnectComPort(9));
	}

	@Test
	void sendsCharacters() throws Exception
	{
		assertEquals(1, port.ConnectComPort(0));
		assertEquals(1, port.WriteComPort('A'));
		assertEquals(1, port.WriteComPort('B'));
		assertEquals('A', fromPort.read());
		assertEquals('B', fromPort.read());
		assertEquals(1, port.DisConnectComPort());
	}

	@Test
	void receivesCharacters() throws Exception
	{
		assertEquals(1, port.ConnectComPort(0));
		toPort.write("xy".getBytes());
		assertEquals('x', port.ReadComPort());
		assertEquals('y', port.ReadComPort());
		// Once both bytes are consumed, a read with nothing waiting gives 0.
		assertEquals(0, port.ReadComPort());
		assertEquals(1, port.DisConnectComPort());
	}

	@Test
	void clearsBuffers() throws Exception
	{
		assertEquals(1, port.ConnectComPort(0));
		toPort.write("old".getBytes());
		// Gives "old" time to reach the receive side before it is cleared, so the next read sees
		// only 'n'.
		Thread.sleep(500);
		assertEquals(1, port.ClearReceiveBuffer());
		assertEquals(1, port.ClearTransmitBuffer());
		toPort.write('n');
		assertEquals('n', port.ReadComPort());
		assertEquals(1, port.DisConnectComPort());
		// After disconnecting, both clear calls report failure with 0.
		assertEquals(0, port.ClearReceiveBuffer());
		assertEquals(0, port.ClearTransmitBuffer());
	}
}
