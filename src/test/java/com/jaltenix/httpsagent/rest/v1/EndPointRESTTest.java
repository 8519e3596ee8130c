/*
 * Tests the endpoint REST resource against a new temporary base directory in each test. The tests
 * cover connection checks, installing plugins from zip streams into plugins/<name>/<version>,
 * plugin info and its hash, and purging aged entries under work. A separate test checks the list
 * of supported API versions. Zips are built in memory by the static zip helper, which
 * PluginExecutionRESTTest also uses to build delivery payloads.
 */
package com.jaltenix.httpsagent.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenix.httpsagent.rest.SupportedVersionsREST;
import com.jaltenix.httpsagent.rest.v1.pojos.ErrorResponsePOJO;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginVersionPOJO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndPointRESTTest
{
    /**
     * Milliseconds in an hour. Because of 1000L, products such as pHoursOld * HOUR are computed in
     * long.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so installs and
     * purges never see another test's files.
     */
    @TempDir
    File mBase;

    private final EndPointREST mRest = new EndPointREST();

    /**
     * A zip of the given entries, name then content.
     */
    static ByteArrayInputStream zip(String... pEntries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes))
        {
            // Arguments come in name/content pairs, so zip("1.0/plugin.xml", "<plugin/>") gives
            // one entry. An odd count throws ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < pEntries.length; i += 2)
            {
                zos.putNextEntry(new ZipEntry(pEntries[i]));
                zos.write(pEntries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        // The bytes are read only after try-with-resources has closed the ZipOutputStream, which
        // writes the zip's central directory.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private Response install(String pName, String pVersion, String... pEntries) throws IOException
    {
        // Entry names start with the version folder. The test expects an entry such as
        // 4.0/plugin.xml to land at plugins/demo/4.0/plugin.xml under the base.
        return mRest.installPlugin(pName, pVersion, zip(pEntries), mBase.getPath());
    }

    private PluginVersionPOJO info(String pName, String pVersion)
    {
        // The entity is cast to PluginVersionPOJO, so this helper suits only calls expected to
        // succeed.
        return (PluginVersionPOJO) mRest.getPluginInfo(pName, pVersion, mBase.getPath()).getEntity();
    }

    @Test
    void supportedVersionsAreV1()
    {
        Response response = new SupportedVersionsREST().getSupportedVersions();
        assertEquals(200, response.getStatus());
        assertEquals(Arrays.asList("v1"), response.getEntity());
    }

    @Test
    void testConnectionCreatesBaseDirectoryAndNamesAMissingJava()
    {
        File base = new File(mBase, "agent");
        // The running JVM's java.home serves as a valid Java home. The call must answer 200 and
        // create the missing base directory.
        assertEquals(200, mRest.testConnection(base.getPath(), System.getProperty("java.home")).getStatus());
        assertTrue(base.isDirectory());

        // The temporary directory has no Java executable in it, so the expected answer is 400 with
        // a message naming that.
        Response response = mRest.testConnection(base.getPath(), mBase.getPath());
        assertEquals(400, response.getStatus());
        assertTrue(((ErrorResponsePOJO) response.getEntity()).getErrorMessage().contains("Java executable does not exist"));
    }

    @Test
    void installUnzipsAndKeepsTheTwoNewestVersions() throws IOException
    {
        for (int version = 1; version <= 3; version++)
        {
            assertEquals(200, install("demo", version + ".0", version + ".0/plugin.xml", "<plugin/>").getStatus());
            // Versions 1.0, 2.0 and 3.0 are backdated 9, 8 and 7 hours ((10 - version) hours), so
            // age order matches version order. Installing 4.0 must then leave only 3.0 and 4.0.
            new File(mBase, "plugins/demo/" + version + ".0").setLastModified(System.currentTimeMillis() - (10 - version) * HOUR);
        }
        assertEquals(200, install("demo", "4.0", "4.0/plugin.xml", "<plugin/>").getStatus());

        assertTrue(new File(mBase, "plugins/demo/4.0/plugin.xml").isFile());
        // Sorting makes the comparison independent of the order in which the directory is listed.
        assertEquals(Arrays.asList("3.0", "4.0"), sortedNames(new File(mBase, "plugins/demo")));
    }

    @Test
    void installRejectsANameOutsideThePluginsDirectory() throws IOException
    {
        // x/1.0 sits where "../x" would resolve from the plugins directory. The test checks that
        // neither rejected install removes it.
        File outside = new File(mBase, "x/1.0");
        outside.mkdirs();
        assertEquals(400, install("../x", "1.0", "1.0/plugin.xml", "<plugin/>").getStatus());
        // An empty name with version ".." must also be refused.
        assertEquals(400, install("", "..", "plugin.xml", "<plugin/>").getStatus());
        assertTrue(outside.isDirectory());
        assertEquals(400, mRest.getPluginInfo("../x", "1.0", mBase.getPath()).getStatus());
    }

    @Test
    void pluginInfoMarksMissingPartsAndHashesLib() throws IOException
    {
        // A version never installed reports isInstalled false.
        assertFalse(info("demo", "1.0").isInstalled());

        // With only lib/a.jar present the test expects hash "1"; with only plugin.xml (next
        // install) it expects "2". Each install must therefore replace the version folder rather
        // than merge into it.
        install("demo", "1.0", "1.0/lib/a.jar", "a");
        assertEquals("1", info("demo", "1.0").getHash());

        install("demo", "1.0", "1.0/plugin.xml", "<plugin/>");
        assertEquals("2", info("demo", "1.0").getHash());

        install("demo", "1.0", "1.0/plugin.xml", "<plugin/>", "1.0/lib/a.jar", "a");
        PluginVersionPOJO installed = info("demo", "1.0");
        assertTrue(installed.isInstalled());
        // A complete install gives the same hash on repeated calls.
        assertEquals(installed.getHash(), info("demo", "1.0").getHash());

        // Rewriting a jar under lib with new content must change the hash.
        Files.write(new File(mBase, "plugins/demo/1.0/lib/a.jar").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        assertNotEquals(installed.getHash(), info("demo", "1.0").getHash());
    }

    @Test
    void purgeDeletesOnlyOldEntriesAtMostOnceAnHour() throws IOException
    {
        // work/1/10 is 30 hours old and work/1/11 is 2 hours old. A plain file directly under
        // work, also 30 hours old, must survive the purge.
        File old = entry("1/10", 30);
        File recent = entry("1/11", 2);
        File loose = new File(mBase, "work/loose.txt");
        loose.createNewFile();
        loose.setLastModified(System.currentTimeMillis() - 30 * HOUR);

        // With null as the second argument, the test expects the 30-hour entry removed and the
        // 2-hour one kept.
        assertEquals(200, mRest.purgeEndpoint(mBase.getPath(), null).getStatus());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(loose.exists());

        // A one-hour limit would cover the 2-hour entry, yet it must remain, because this second
        // purge follows right after the first.
        assertEquals(200, mRest.purgeEndpoint(mBase.getPath(), 1).getStatus());
        assertTrue(recent.exists());
    }

    /**
     * mkdirs also creates work and work/1, but only the leaf gets the backdated time.
     */
    private File entry(String pPath, int pHoursOld)
    {
        File entry = new File(mBase, "work/" + pPath);
        entry.mkdirs();
        entry.setLastModified(System.currentTimeMillis() - pHoursOld * HOUR);
        return entry;
    }

    private static Object sortedNames(File pDirectory) throws IOException
    {
        // Files.list keeps the directory open until the stream is closed, hence the
        // try-with-resources.
        try (java.util.stream.Stream<Path> paths = Files.list(pDirectory.toPath()))
        {
            return paths.map(p -> p.getFileName().toString()).sorted().collect(java.util.stream.Collectors.toList());
        }
    }
}
