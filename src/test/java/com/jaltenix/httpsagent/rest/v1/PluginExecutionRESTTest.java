/*
 * Tests the plugin execution resource end to end. initialize creates work/<project>/<workflow>
 * with its folders, deliverFiles unpacks a zip into them, and retrieveFiles zips them back.
 * executeOperation starts TestPlugin in a separate process, getOperationStatus is polled for logs
 * and the result, and abortOperation leaves a signal file. The static helpers input, execute and
 * waitForCompletion are shared with AgentEncryptionUtilTest. Calls must come in order: execute
 * runs initialize before executeOperation, and status is polled until complete, after which one
 * more status call gives 400. The tests expect execute.sh and POSIX permissions, so they assume a
 * Unix-like host.
 */
package com.jaltenix.httpsagent.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenix.httpsagent.TestPlugin;
import com.jaltenix.httpsagent.WindowsPluginExecuteScript;
import com.jaltenix.httpsagent.rest.v1.pojos.PluginExecutionStatusPOJO;
import com.jaltenix.httpsagent.utils.AgentVersion;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.endpoint.EndPointInput;
import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginExecutionRESTTest
{
    /**
     * Static and incremented before use, so the first id is 101. Every input in the JVM, including
     * those made by AgentEncryptionUtilTest, gets its own work folder and execution id.
     */
    private static final AtomicLong sIds = new AtomicLong(100);
    /**
     * One resource instance serves all tests and the helpers called from other test classes.
     */
    private static final PluginExecutionREST REST = new PluginExecutionREST();

    @TempDir
    File mBase;

    @BeforeEach
    void setCatalinaHome()
    {
        // Points catalina.home into this test's temporary directory. Files the agent locates from
        // it, such as the properties override file AgentEncryptionUtilTest writes, then start
        // fresh in each test.
        System.setProperty("catalina.home", new File(mBase, "tomcat/home").getPath());
    }

    /**
     * An execution of TestPlugin in the given mode, with the runtime and the plugin on the plugin
     * classpath through the endpoint source script. Project property NAME, encrypted project
     * property SECRET and instance property INST.IP are set.
     */
    public static PluginExecutionInput input(File pBase, String pMode)
    {
        // The same fresh id fills all three numeric arguments of the context.
        long id = sIds.incrementAndGet();
        // Project id 7 matches the 7L the helpers pass to the resource. Instance code INST is the
        // key used for the instance properties below, so TestPlugin finds them.
        WorkflowExecutionContext context = new WorkflowExecutionContext(id, id, id, new WorkflowExecutionContext.Project(7L, "project"),
            new WorkflowExecutionContext.CodeName("DEV", "Development"), new WorkflowExecutionContext.CodeName("INST", "Instance"));
        context.getInputMap().put("MODE", new PropertyValue(pMode, false));
        context.getProperties().getPropertyMap().put("NAME", new PropertyValue("old", false));
        // SECRET is marked encrypted. The tests expect it masked in the logs and absent from the
        // Windows script.
        context.getProperties().getPropertyMap().put("SECRET", new PropertyValue("hunter2secret", true));
        Map<String, PropertyValue> instanceProperties = new HashMap<>();
        instanceProperties.put("IP", new PropertyValue("oldinstance", false));
        context.getProperties().getInstancePropertyMap().put("INST", instanceProperties);
        EndPointInput endPoint = new EndPointInput("local", "localhost", pBase.getPath(), System.getProperty("java.home"),
            EndPointInput.ConnectionType.HTTPS);
        // Both classpath entries are absolute but resolved from the working directory, so the
        // tests must run from the project root. The quotes keep paths with spaces in one value.
        // This is how the separate process finds TestPlugin and the runtime.
        endPoint.setEndpointSourceScript("JALTENIX_FD_PLUGIN_CLASSPATH=\"" + new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new File("target/test-classes").getAbsolutePath() + "\"");
        // Plugin test version 1.0 matches the plugins/test/1.0 folder used by the setup-script
        // test.
        return new PluginExecutionInput(context, endPoint, "test", "1.0", "run", TestPlugin.class.getName());
    }

    public static Response execute(PluginExecutionInput pInput) throws IOException
    {
        WorkflowExecutionContext context = pInput.getWorkflowExecutionContext();
        // initialize runs first so the work folders exist before the execution starts.
        REST.initialize(context.getProject().getProjectId(), context.getOrginatingWorkflowExecutionId(), pInput.getEndPoint().getBaseDirectory());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The input is sent Java-serialized. Closing the ObjectOutputStream flushes it before the
        // bytes are taken.
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
        {
            oos.writeObject(pInput);
        }
        return REST.executeOperation(7L, context.getOrginatingWorkflowExecutionId(), new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static Response status(PluginExecutionInput pInput)
    {
        return REST.getOperationStatus(7L, pInput.getWorkflowExecutionContext().getOrginatingWorkflowExecutionId(),
            pInput.getWorkflowExecutionContext().getPluginExecutionId(), pInput.getEndPoint().getBaseDirectory());
    }

    /**
     * Polls the status until the execution is complete, gathering the log lines into pLogs.
     */
    public static PluginExecutionStatusPOJO waitForCompletion(PluginExecutionInput pInput, List<String> pLogs) throws InterruptedException
    {
        // At most 300 polls 200 ms apart, about one minute, before failing with the logs gathered
        // so far.
        for (int i = 0; i < 300; i++)
        {
            PluginExecutionStatusPOJO status = (PluginExecutionStatusPOJO) status(pInput).getEntity();
            pLogs.addAll(status.getLogs());
            if (status.isExecutionComplete())
            {
                return status;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("execution did not complete: " + pLogs);
    }

    @Test
    void initializeCreatesTheExecutionFolders()
    {
        // Project 7 and workflow 9 give work/7/9, and each of the ten folders below must exist.
        assertEquals(200, REST.initialize(7L, 9L, mBase.getPath()).getStatus());
        for (String folder : new String[] { "artifacts", "backups", "internal", "object-results", "reports", "scan-results", "temp",
            "test-results", "transfer", "project-sources" })
        {
            assertTrue(new File(mBase, "work/7/9/" + folder).isDirectory(), folder);
        }
    }

    @Test
    void deliverFilesCopiesProjectSourcesOnlyIntoAnEmptyTemp() throws IOException
    {
        REST.initialize(7L, 9L, mBase.getPath());
        // Entry names start with the target folder. Files under project-sources must also be
        // copied into temp while temp is empty.
        assertEquals(200, REST.deliverFiles(7L, 9L, EndPointRESTTest.zip("project-sources/a.txt", "a", "transfer/t.txt", "t"),
            mBase.getPath()).getStatus());
        assertTrue(new File(mBase, "work/7/9/transfer/t.txt").isFile());
        assertTrue(new File(mBase, "work/7/9/temp/a.txt").isFile());

        // temp now holds a.txt, so b.txt must not be copied into it.
        REST.deliverFiles(7L, 9L, EndPointRESTTest.zip("project-sources/b.txt", "b"), mBase.getPath());
        assertFalse(new File(mBase, "work/7/9/temp/b.txt").exists());
    }

    @Test
    void retrieveFilesZipsArtifactsOnlyWhenAsked() throws IOException
    {
        REST.initialize(7L, 9L, mBase.getPath());
        Files.write(new File(mBase, "work/7/9/reports/r.txt").toPath(), "r".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(mBase, "work/7/9/artifacts/a.jar").toPath(), "a".getBytes(StandardCharsets.UTF_8));

        // The zip must include artifacts when asked. An empty folder such as test-results still
        // appears as a directory entry ending in "/".
        List<String> withArtifacts = retrieve(true);
        assertTrue(withArtifacts.contains("reports/r.txt"));
        assertTrue(withArtifacts.contains("artifacts/a.jar"));
        assertTrue(withArtifacts.contains("test-results/"));
        assertFalse(retrieve(false).contains("artifacts/a.jar"));
    }

    private List<String> retrieve(boolean pArtifacts) throws IOException
    {
        Response response = REST.retrieveFiles(7L, 9L, pArtifacts, mBase.getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(bytes);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            for (java.util.zip.ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
            {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void executeRunsThePluginAndStatusReturnsItsLogsAndResultOnce() throws Exception
    {
        PluginExecutionInput input = input(mBase, "ok");
        // executeOperation answers 200 at once; the outcome comes only through polling.
        assertEquals(200, execute(input).getStatus());
        List<String> logs = new ArrayList<>();
        PluginExecutionStatusPOJO status = waitForCompletion(input, logs);

        assertFalse(status.isErrorOccurred());
        assertEquals("42", status.getResult().getOutputs().get("answer"));
        assertTrue(logs.contains("plugin started in mode ok"), logs.toString());
        assertTrue(logs.stream().anyMatch(l -> l.endsWith("HTTPS Agent version: " + AgentVersion.getVersion())), logs.toString());
        assertFalse(AgentVersion.getVersion().contains("$"));
        // On this host the test expects a shell script, execute.sh, in the workflow's internal
        // folder.
        assertTrue(new File(mBase, "work/7/" + input.getWorkflowExecutionContext().getOrginatingWorkflowExecutionId() + "/internal/execute.sh").isFile());
        assertTrue(logs.contains("P SECRET=*****"), logs.toString());
        // Once the completed status has been returned, asking again is a bad request, so the
        // result is handed out only once.
        assertEquals(400, status(input).getStatus());
    }

    @Test
    void aBaseDirectoryWithASpaceRunsThePluginSetupScriptKeptFromOtherUsers() throws Exception
    {
        // The space in the base path checks that generated commands quote their paths.
        File base = new File(mBase, "base dir");
        File setup = new File(base, "plugins/test/1.0/bin/setup.sh");
        setup.getParentFile().mkdirs();
        // The script ends in CRLF, yet the log must hold exactly "setup ran", so the carriage
        // return must not reach the log line.
        Files.write(setup.toPath(), "echo setup ran\r\n".getBytes(StandardCharsets.UTF_8));
        PluginExecutionInput input = input(base, "ok");
        execute(input);
        List<String> logs = new ArrayList<>();
        assertFalse(waitForCompletion(input, logs).isErrorOccurred(), logs.toString());

        assertTrue(logs.contains("setup ran"), logs.toString());
        File copy = new File(base, "work/7/" + input.getWorkflowExecutionContext().getOrginatingWorkflowExecutionId() + "/internal/setup.sh");
        // The setup script is run from a copy in internal that others may not write.
        // getPosixFilePermissions throws UnsupportedOperationException on a non-POSIX file system.
        assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    void aFailingPluginGivesErrorOccurredWithItsMessage() throws Exception
    {
        PluginExecutionInput input = input(mBase, "fail");
        execute(input);
        PluginExecutionStatusPOJO status = waitForCompletion(input, new ArrayList<>());
        assertTrue(status.isErrorOccurred());
        assertFalse(status.isAborted());
        // The plugin's own exception message must reach the status, and the status must not count
        // as aborted.
        assertTrue(status.getExceptionMessage().contains("plugin failed on purpose"), status.getExceptionMessage());
    }

    @Test
    void abortStopsTheRunningPlugin() throws Exception
    {
        PluginExecutionInput input = input(mBase, "sleep");
        execute(input);
        List<String> logs = new ArrayList<>();
        // The loop waits until the plugin has logged its start, so the abort lands during its
        // minute-long sleep. The status must stay incomplete meanwhile.
        while (!logs.contains("plugin started in mode sleep"))
        {
            PluginExecutionStatusPOJO running = (PluginExecutionStatusPOJO) status(input).getEntity();
            assertFalse(running.isExecutionComplete());
            logs.addAll(running.getLogs());
            Thread.sleep(200);
        }
        long workflowId = input.getWorkflowExecutionContext().getOrginatingWorkflowExecutionId();
        assertEquals(200, REST.abortOperation(7L, workflowId, mBase.getPath()).getStatus());
        // Aborting leaves a file at internal/signals/abort for the running process to find.
        assertTrue(new File(mBase, "work/7/" + workflowId + "/internal/signals/abort").isFile());

        PluginExecutionStatusPOJO status = waitForCompletion(input, logs);
        assertTrue(status.isAborted());
    }

    @Test
    void statusOfAnUnknownExecutionIsABadRequest()
    {
        // An execution id never started must give 400.
        assertEquals(400, REST.getOperationStatus(7L, 9L, 999999L, mBase.getPath()).getStatus());
    }

    @Test
    void windowsScriptEscapesBatchCharacters() throws IOException
    {
        PluginExecutionInput input = input(mBase, "ok");
        input.getWorkflowExecutionContext().setBaseInstallDirectory(mBase.getPath());
        input.getWorkflowExecutionContext().getProperties().getPropertyMap().put("NAME", new PropertyValue("50% A&B", false));
        input.getWorkflowExecutionContext().getProperties().getPropertyMap().put("BANG", new PropertyValue("a!b^c", false));
        // The Windows script generator is called directly, so this test runs on any host.
        File script = new WindowsPluginExecuteScript().generateScript(input, mBase);

        String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
        assertEquals("execute.bat", script.getName());
        // Batch escaping doubles % and puts ^ before &, so "50% A&B" becomes "50%% A^&B".
        assertTrue(text.contains("set NAME=50%% A^&B\n"), text);
        // '!' must become '^^!' and '^' must become '^^^^', so a!b^c becomes a^^!b^^^^c.
        assertTrue(text.contains("set BANG=a^^!b^^^^c\n"), text);
        assertFalse(text.contains("hunter2secret"));
        // The runtime must be launched with the quoted target class and the quoted internal
        // directory as its two arguments.
        assertTrue(text.contains("jaltenix.fd.core.plugin.ExternalPluginServer \"" + TestPlugin.class.getName() + "\" \""
            + input.getWorkflowExecutionContext().getInternalDirectory() + "\""), text);
    }
}
