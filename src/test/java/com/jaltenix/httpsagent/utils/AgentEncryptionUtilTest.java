/*
 * Tests the properties override file. encryptProperties must leave a file it has just seen written
 * unchanged, and encrypt its values once the file is older. A following plugin execution must then
 * apply the overrides to the project and instance properties they name. The test reuses
 * PluginExecutionRESTTest's helpers, so it needs the same built classes and Unix-like host.
 */
package com.jaltenix.httpsagent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenix.httpsagent.rest.v1.PluginExecutionRESTTest;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionStatusPOJO;

import jaltenix.fd.core.plugin.PluginExecutionInput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentEncryptionUtilTest
{
    /**
     * NAME overrides a project property and INST.IP the IP property of instance INST. NOPE matches
     * nothing. input() sets NAME to "old" and IP to "oldinstance".
     */
    private static final String PLAIN = "NAME=new value\nINST.IP=newinstance\nNOPE=unknown\n";

    @TempDir
    File mBase;

    @Test
    void overridesAreEncryptedWhenLeftAloneAndAppliedToExecutions() throws Exception
    {
        // catalina.home is set before the override file is looked up, as the test expects the
        // file's location to follow it.
        System.setProperty("catalina.home", new File(mBase, "tomcat/home").getPath());
        File overrideFile = HttpAgentUtils.getPropertiesOverrideFile();
        overrideFile.getParentFile().mkdirs();
        Files.write(overrideFile.toPath(), PLAIN.getBytes(StandardCharsets.UTF_8));

        AgentEncryptionUtil.encryptProperties();
        // The file was just written, so the first call must leave it as plain text.
        assertEquals(PLAIN, read(overrideFile));

        // Backdating by 100 seconds makes the file count as left alone for the second call.
        overrideFile.setLastModified(System.currentTimeMillis() - 100 * 1000L);
        AgentEncryptionUtil.encryptProperties();
        String encrypted = read(overrideFile);
        // Either spacing around "=" is accepted, and no plain value may remain.
        assertTrue(encrypted.contains("NAME = #ENC#") || encrypted.contains("NAME=#ENC#"), encrypted);
        assertFalse(encrypted.contains("new value") || encrypted.contains("newinstance") || encrypted.contains("unknown"), encrypted);

        PluginExecutionInput input = PluginExecutionRESTTest.input(mBase, "ok");
        PluginExecutionRESTTest.execute(input);
        List<String> logs = new ArrayList<>();
        PluginExecutionStatusPOJO status = PluginExecutionRESTTest.waitForCompletion(input, logs);
        assertFalse(status.isErrorOccurred(), status.getExceptionMessage());
        // The decrypted overrides must replace "old" and "oldinstance" in what TestPlugin prints.
        assertTrue(logs.contains("P NAME=new value"), logs.toString());
        assertTrue(logs.contains("I IP=newinstance"), logs.toString());
    }

    private static String read(File pFile) throws Exception
    {
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }
}
