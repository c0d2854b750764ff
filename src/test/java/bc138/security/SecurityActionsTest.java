/*
 * Runs each privileged file, path and command action through AccessController.doPrivileged and
 * checks what it returns: a Boolean for file changes, a byte array or null for reads, and a string
 * or null for paths and commands. The file steps share one file in a temporary folder and run in
 * order (create, write, append, read, rename, delete), so each assertion depends on the state the
 * step before it left.
 */
package bc138.security;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityActionsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns whatever the action's run gives, so each call site casts or compares the result
     * itself.
     */
    private static Object run(java.security.PrivilegedAction action)
    {
        return AccessController.doPrivileged(action);
    }

    @Test
    public void fileActions() throws Exception
    {
        // Neither level of a/b exists yet, so the first create must build both.
        String dir = new File(tmp.getRoot(), "a/b").getPath();
        String name = dir + "/data.bin";
        String renamed = dir + "/moved.bin";
        byte[] first = "first".getBytes();
        byte[] more = new byte[600];
        java.util.Arrays.fill(more, (byte)'x');

        assertEquals(Boolean.TRUE, run(new LocalPathCreatePrivilegedAction(dir)));
        // A second create on a folder that already exists still reports TRUE.
        assertEquals(Boolean.TRUE, run(new LocalPathCreatePrivilegedAction(dir)));
        assertNull(run(new LocalFileReadPrivilegedAction(name)));
        // a path that can't be read gives no content
        assertNull(run(new LocalFileReadPrivilegedAction(dir)));
        assertEquals(Boolean.FALSE, run(new LocalFileExistPrivilegedAction(name)));

        // Writing a missing file creates it and reports TRUE.
        assertEquals(Boolean.TRUE, run(new LocalFileWritePrivilegedAction(name, first)));
        // write never overwrites
        assertEquals(Boolean.FALSE, run(new LocalFileWritePrivilegedAction(name, more)));
        // append in 256-byte steps, with a tail of 88
        assertEquals(Boolean.TRUE, run(new LocalFileAppendPrivilegedAction(name, more)));
        byte[] all = (byte[])run(new LocalFileReadPrivilegedAction(name));
        // 605 is the 5 bytes of "first" plus the 600 appended, so the refused write left the file
        // as it was.
        assertEquals(605, all.length);
        // The x bytes follow "first" directly, so append adds at the end and keeps what was there.
        assertEquals("firstxx", new String(all, 0, 7));

        assertEquals(Boolean.TRUE, run(new LocalFileRenamePrivilegedAction(name, renamed)));
        assertEquals(Boolean.FALSE, run(new LocalFileExistPrivilegedAction(name)));
        // The source is already gone, so a second rename reports FALSE instead of throwing.
        assertEquals(Boolean.FALSE, run(new LocalFileRenamePrivilegedAction(name, renamed)));
        assertEquals(Boolean.TRUE, run(new LocalFileDeletePrivilegedAction(renamed)));
        assertEquals(Boolean.FALSE, run(new LocalFileExistPrivilegedAction(renamed)));

        // append creates a missing file
        assertEquals(Boolean.TRUE, run(new LocalFileAppendPrivilegedAction(name, first)));
        // The file was deleted before this append, so it now holds only "first".
        assertArrayEquals(first, Files.readAllBytes(new File(name).toPath()));
    }

    /**
     * The timeout turns a command that never ends into a failure rather than a hung build.
     */
    @Test(timeout = 20000)
    public void workingPathAndCommandLine() throws Exception
    {
        assertEquals(new File(".").getCanonicalPath(), run(new LocalWorkingPathPrivilegedAction()));
        // The result keeps echo's trailing newline.
        assertEquals("hello bc138\n", run(new ExecuteCommandLine("echo hello bc138")));
        // A command that can't be run gives null, not an exception.
        assertNull(run(new ExecuteCommandLine("no-such-command-here")));

        // a command that writes much to its error stream still ends
        File script = tmp.newFile("noisy.sh");
        Files.write(script.toPath(), "head -c 1000000 /dev/zero >&2\necho done\n".getBytes());
        // Only the standard output comes back; the million bytes on the error stream are not part
        // of the result.
        assertEquals("done\n", run(new ExecuteCommandLine("sh " + script.getPath())));
    }
}
