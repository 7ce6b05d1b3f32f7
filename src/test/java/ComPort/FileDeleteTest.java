/*
 * Checks the static file helpers of ComPortClass in a fresh temp directory: Search lists names
 * starting with a prefix, Multipliefiledelete removes them and returns 1, or 0 when nothing
 * matches, and delete returns false for a missing path or non-empty directory.
 */
package ComPort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDeleteTest
{
	@Test
	void searchesAndDeletesByPrefix(@TempDir Path dir) throws Exception
	{
		Files.createFile(dir.resolve("libComPortClassAPI1.so"));
		Files.createFile(dir.resolve("libComPortClassAPI2.so"));
		Files.createFile(dir.resolve("other.so"));

		String[] found = ComPortClass.Search(dir.toString(), "libComPortClassAPI");
		// Sorted because the test does not rely on the order Search returns.
		Arrays.sort(found);
		assertArrayEquals(new String[] {"libComPortClassAPI1.so", "libComPortClassAPI2.so"}, found);

		assertEquals(1, ComPortClass.Multipliefiledelete(dir.toString(), "libComPortClassAPI"));
		// Only the file without the prefix survives.
		assertArrayEquals(new String[] {"other.so"}, dir.toFile().list());
	}

	@Test
	void harmlessMistakesGiveFailure(@TempDir Path dir) throws Exception
	{
		Path inner = Files.createDirectories(dir.resolve("full").resolve("inner"));

		assertEquals(0, ComPortClass.Multipliefiledelete(dir.toString(), "nothing"));
		assertFalse(ComPortClass.delete(dir.resolve("missing").toString()));
		// The parent still holds inner, so deleting it fails; inner itself is empty and goes.
		assertFalse(ComPortClass.delete(inner.getParent().toString()));
		assertTrue(ComPortClass.delete(inner.toString()));
		assertFalse(Files.exists(inner));
	}
}
