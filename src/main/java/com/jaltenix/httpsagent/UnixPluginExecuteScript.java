/*
 * Writes a POSIX shell script, execute.sh, which prepares the environment on a Unix endpoint and
 * then starts the plugin server JVM. generateScript writes the script's parts in a fixed order:
 * the exit-on-error guard, the variable block from getVariables, a cd into the temp directory,
 * optional sourcing of the plugin's setup.sh, the JAVA_HOME choice, banner echoes, the endpoint's
 * own source script, and last the java command built from getJavaExecutable, getClasspath and
 * getJavaArgs. Names written literally, such as ${JAVA_HOME}, are expanded by the shell when the
 * script runs, not by Java. Values placed inside double quotes go through escapeDoubleQuoted, and
 * isSkip drops properties that the one-line assignment format should not carry.
 */
package com.jaltenix.httpsagent;

import com.jaltenix.httpsagent.utils.AgentVersion;
import com.jaltenix.httpsagent.utils.HttpAgentUtils;

import jaltenix.fd.core.endpoint.EndPointInput;
import jaltenix.fd.core.plugin.PluginExecutionInput;
import jaltenix.fd.core.utils.ContextPropertyUtil;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Unix form of PluginExecuteScript; it overrides generateScript and getAdditionalJavaArgs and adds
 * the shell-specific helpers below.
 */
public class UnixPluginExecuteScript extends PluginExecuteScript {
    private static final String CLZ_NAM = UnixPluginExecuteScript.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    @Override
    public File generateScript(final PluginExecutionInput pPluginExecutionInput, final File targetLocation) throws IOException {
        WorkflowExecutionContext executionContext = pPluginExecutionInput.getWorkflowExecutionContext();
        EndPointInput endPoint = pPluginExecutionInput.getEndPoint();

        File endPointInternalDir = new File(executionContext.getInternalDirectory());
        File baseDirectory = new File(endPoint.getBaseDirectory());

        String scriptName = "execute.sh";
        File scriptFile = new File(targetLocation, scriptName);
        String scriptPath = scriptFile.getAbsolutePath();

        // Append is false, so any earlier execute.sh in targetLocation is truncated.
        // Try-with-resources closes both writers even when a write throws.
        try (FileWriter writer = new FileWriter(scriptPath, false);
             BufferedWriter bwriter = new BufferedWriter(writer)) {

            final File endPointPluginDir = HttpAgentUtils.getPluginVersionDirectory(baseDirectory,
                pPluginExecutionInput.getPluginName(), pPluginExecutionInput.getPluginVersion());
            // java.io.File joins the child to the parent, so the leading slash still gives
            // <pluginVersionDir>/bin/setup.sh rather than an absolute path.
            final File endPointSetupFile = new File(endPointPluginDir, "/bin/setup.sh");
            final File tempEndPointSetupFile = new File(endPointInternalDir, "/setup.sh");

            // Exit-on-error is turned on when BASH_VERSINFO is empty (a shell other than bash) or
            // bash is version 4 or later; older bash runs without it. The "x" prefix keeps the
            // test valid when the variable is empty.
            bwriter.write("if [ \"x${BASH_VERSINFO}\" = \"x\" ] || [ \"${BASH_VERSINFO}\" -ge \"4\" ]");
            bwriter.newLine();
            bwriter.write("then");
            bwriter.newLine();
            bwriter.write("  set -e");
            bwriter.newLine();
            bwriter.write("fi");
            bwriter.newLine();
            bwriter.newLine();

            // Plain assignments stay shell variables unless the name is already exported. Only the
            // lines that getVariables writes with export reach child processes such as the JVM.
            bwriter.write(getVariables(pPluginExecutionInput));
            bwriter.newLine();

            // Has to come after the variable block, because FD_TEMP_DIR is only defined there.
            bwriter.write("cd \"$FD_TEMP_DIR\"");
            bwriter.newLine();

            // create local version of setup.sh that removes \r characters
            bwriter.write("if [ -f \"" + endPointSetupFile + "\" ]");
            bwriter.newLine();
            bwriter.write("then");
            bwriter.newLine();
            // Carriage returns are removed so that a setup.sh saved with CRLF endings still
            // parses. The copy is sourced with "." so its assignments and exports stay in this
            // shell. Paths go into double quotes without escaping.
            bwriter.write("  tr -d '\\r' < \"" + endPointSetupFile + "\" > \"" + tempEndPointSetupFile + "\"");
            bwriter.newLine();
            bwriter.write("  chmod 750 \"" + tempEndPointSetupFile + "\"");
            bwriter.newLine();
            bwriter.write("  . \"" + tempEndPointSetupFile + "\"");
            bwriter.newLine();
            bwriter.write("fi");
            bwriter.newLine();
            bwriter.newLine();

            // JALTENIX_FD_JAVA_HOME can come from the environment or from the sourced setup.sh.
            // When it is empty, JAVA_HOME goes back to the JAVA_HOME_ORIG value saved in the
            // variable block, which undoes any JAVA_HOME change made by setup.sh.
            bwriter.write("if [ \"x${JALTENIX_FD_JAVA_HOME}\" = \"x\" ]; then");
            bwriter.newLine();
            bwriter.write("  export JAVA_HOME=${JAVA_HOME_ORIG}");
            bwriter.newLine();

            bwriter.write("else");
            bwriter.newLine();
            bwriter.write("  export JAVA_HOME=${JALTENIX_FD_JAVA_HOME}");
            bwriter.newLine();
            bwriter.write("fi");
            bwriter.newLine();

            bwriter.write("echo \"" + "FlexDeploy version: " + pPluginExecutionInput.getFullVersion() + "  " + pPluginExecutionInput.getBuildDate() + "\"");
            bwriter.newLine();
            // ${FD_PLUGIN} and the other references stay literal here and expand from the variable
            // block at run time.
            bwriter.write("echo \"" + "FlexDeploy plugin operation: ${FD_PLUGIN}.${FD_PLUGIN_OPERATION} - version: ${FD_PLUGIN_VERSION}" + "\"");
            bwriter.newLine();
            bwriter.write("echo \"" + "FlexDeploy server: " + this.getServerType() + "\"");
            bwriter.newLine();
            bwriter.write("echo \"" + "FlexDeploy EndPoint type: " + endPoint.getConnectionType().name() + "\"");
            bwriter.newLine();

            bwriter.write("echo \"" + "FlexDeploy HTTPS Agent version: " + AgentVersion.getVersion() + "\"");
            bwriter.newLine();
            // The endpoint name is escaped because it sits inside double quotes; the host address
            // is written as it is.
            bwriter.write("echo \"" + "FlexDeploy EndPoint name: " + escapeDoubleQuoted(endPoint.getName()) + ", address: " + endPoint.getHostAddress() + "\"");
            bwriter.newLine();
            // No newline is written here; the source-script block or the blank lines after it end
            // this line.
            bwriter.write("echo \"" + "Java Home: ${JAVA_HOME}\"");

            // The endpoint source script comes after the JAVA_HOME choice, so it can still change
            // JAVA_HOME or other variables before java starts. Each line is rewritten with the
            // writer's line separator.
            if (FlexCommonUtils.isNotEmpty(endPoint.getEndpointSourceScript())) {
                bwriter.newLine();
                List<String> scriptLines = FlexFileUtils.read(IOUtils.toInputStream(endPoint.getEndpointSourceScript(), StandardCharsets.UTF_8));
                for (String line : scriptLines) {
                    bwriter.write(line);
                    bwriter.newLine();
                }
            }

            bwriter.newLine();
            bwriter.newLine();
            StringBuilder javaCmd = new StringBuilder();
            javaCmd.append(getJavaExecutable());
            javaCmd.append(" -cp \"");
            javaCmd.append(getClasspath(pPluginExecutionInput));
            javaCmd.append("\" ");

            javaCmd.append(getJavaArgs());

            javaCmd.append(" ");
            javaCmd.append("jaltenix.fd.core.plugin.ExternalPluginServer");
            javaCmd.append(" \"");
            javaCmd.append(pPluginExecutionInput.getPluginTarget());
            javaCmd.append("\" \"");
            javaCmd.append(endPointInternalDir);
            javaCmd.append("\"");

            LOG.logFine("generateScript", "generated java command: {0}", new Object[]{javaCmd.toString()});
            // The java command is the last command in the script, so its exit status is the
            // script's exit status.
            bwriter.append(javaCmd.toString());

            bwriter.newLine();
            bwriter.flush();
        }

        return scriptFile;
    }

    /*
     * Build the variables exports
     */
    private String getVariables(final PluginExecutionInput pPluginExecutionInput) {
        // Builds the assignment block. Instance properties come first and workflow inputs after
        // them, so an input with the same key is assigned later and its value wins in the shell.
        WorkflowExecutionContext context = pPluginExecutionInput.getWorkflowExecutionContext();
        EndPointInput endPoint = pPluginExecutionInput.getEndPoint();
        File baseDirectory = new File(endPoint.getBaseDirectory());

        final ContextPropertyUtil util = new ContextPropertyUtil(context);
        final List<EnvironmentKeyValue> properties = util.getCurrentInstanceProperties(false);
        final List<EnvironmentKeyValue> inputs = util.getInputs();
        properties.addAll(inputs);

        StringBuilder variables = new StringBuilder();
        for (EnvironmentKeyValue keyval : properties) {
            // Secure values are never written into the script file.
            if (keyval.isSecure()) {
                continue;
            }

            if (isSkip(keyval)) {
                continue;
            }

            variables.append(keyval.getKey());
            variables.append("=\"");

            // Escaping keeps a value literal; for example a"$b is written as KEY="a\"\$b".
            variables.append(escapeDoubleQuoted(keyval.getValue()));
            variables.append("\"\n");
        }

        // Override the current value set by the system - use the one set in the environment setting.
        variables.append("JAVA_HOME=\"");
        // The endpoint's configured Java home replaces whatever the host has set, and it is
        // written without escaping.
        variables.append(endPoint.getJavaHome());
        variables.append("\"\n");

        // Save it as the original value.
        variables.append("JAVA_HOME_ORIG=${JAVA_HOME}");
        // Unquoted on purpose: the shell copies the value assigned just above, so generateScript
        // can restore it later.
        variables.append("\n");

        variables.append("FD_BASE_WORKING_DIR=\"");
        variables.append(context.getBaseInstallDirectory());
        variables.append("\"\n");

        variables.append("FD_WORKING_DIR=\"");
        variables.append(context.getBaseWorkingDirectory());
        variables.append("\"\n");

        variables.append("FD_ARTIFACTS_DIR=\"");
        variables.append(context.getArtifactsDirectory());
        variables.append("\"\n");

        variables.append("FD_TEMP_DIR=\"");
        variables.append(context.getTempDirectory());
        variables.append("\"\n");

        variables.append("FD_INTERNAL_DIR=\"");
        variables.append(context.getInternalDirectory());
        variables.append("\"\n");

        variables.append("FD_REPORTS_DIR=\"");
        variables.append(context.getReportsDirectory());
        variables.append("\"\n");

        variables.append("FD_TEST_RESULTS_DIR=\"");
        variables.append(context.getTestResultsDirectory());
        variables.append("\"\n");

        variables.append("FD_OBJECT_RESULTS_DIR=\"");
        variables.append(context.getObjectResultsDirectory());
        variables.append("\"\n");

        variables.append("FD_TRANSFER_DIR=\"");
        variables.append(context.getTransferDirectory());
        variables.append("\"\n");

        variables.append("FD_BACKUPS_DIR=\"");
        variables.append(context.getBackupsDirectory());
        variables.append("\"\n");

        variables.append("FD_ENVIRONMENT_CODE=\"");
        variables.append(context.getEnvironment().getCode());
        variables.append("\"\n");

        variables.append("FD_ENVIRONMENT_NAME=\"");
        variables.append(escapeDoubleQuoted(context.getEnvironment().getName()));
        variables.append("\"\n");

        variables.append("FD_INSTANCE_CODE=\"");
        variables.append(context.getInstance().getCode());
        variables.append("\"\n");

        variables.append("FD_TARGET_GROUP_CODE=\"");
        // The target-group pair repeats the instance code and name under a second set of variable
        // names.
        variables.append(context.getInstance().getCode());
        variables.append("\"\n");

        variables.append("FD_INSTANCE_NAME=\"");
        variables.append(escapeDoubleQuoted(context.getInstance().getName()));
        variables.append("\"\n");

        variables.append("FD_TARGET_GROUP_NAME=\"");
        variables.append(escapeDoubleQuoted(context.getInstance().getName()));
        variables.append("\"\n");

        variables.append("FD_PROJECT_NAME=\"");
        variables.append(escapeDoubleQuoted(context.getProject().getName()));
        variables.append("\"\n");

        variables.append("FD_PLUGIN_INSTALL_DIR=\"");
        variables.append(HttpAgentUtils.getPluginVersionDirectory(baseDirectory,
            pPluginExecutionInput.getPluginName(), pPluginExecutionInput.getPluginVersion()).getAbsolutePath());
        variables.append("\"\n");

        // Only the entries written with export (endpoint name, address, resource types, plugin,
        // plugin name and plugin version) are passed to the JVM. FD_PLUGIN_OPERATION and the
        // directory variables stay local to the shell.
        variables.append("export FD_ENDPOINT_NAME=\"");
        variables.append(escapeDoubleQuoted(endPoint.getName()));
        variables.append("\"\n");

        variables.append("export FD_ENDPOINT_ADDRESS=\"");
        variables.append(endPoint.getHostAddress());
        variables.append("\"\n");

        variables.append("export FD_ENDPOINT_RESOURCE_TYPES=\"");
        variables.append(pPluginExecutionInput.getEndpointResourceTypes());
        variables.append("\"\n");

        variables.append("export FD_PLUGIN=\"");
        variables.append(pPluginExecutionInput.getPluginName());
        variables.append("\"\n");

        variables.append("export FD_PLUGIN_NAME=\"");
        variables.append(pPluginExecutionInput.getPluginName());
        variables.append("\"\n");

        variables.append("FD_PLUGIN_OPERATION=\"");
        variables.append(pPluginExecutionInput.getPluginOperation());
        variables.append("\"\n");

        variables.append("export FD_PLUGIN_VERSION=\"");
        variables.append(pPluginExecutionInput.getPluginVersion());
        variables.append("\"\n");

        return variables.toString();
    }

    /**
     * Backslashes are doubled first, so the backslashes added for ", $ and ` are not doubled
     * again. Null goes through unchanged.
     */
    private static String escapeDoubleQuoted(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    private static boolean isSkip(final EnvironmentKeyValue keyval) {
        // A property is skipped when its value is null, contains "${{" or a newline, or is longer
        // than 1024 characters, or when its key contains INP_CODE_SNIPPET or INP_COMMAND. For
        // example, a value of 1025 characters is skipped and one of 1024 is kept.
        boolean skip = keyval.getValue() != null && keyval.getValue().contains("${{");

        if (keyval.getValue() != null && keyval.getValue().contains("\n")) {
            skip = true;
        }
        if (keyval.getKey().contains("INP_CODE_SNIPPET")) {
            skip = true;
        }

        if (keyval.getKey().contains("INP_COMMAND")) {
            skip = true;
        }
        if (keyval.getValue() != null && keyval.getValue().length() > 1024) {
            skip = true;
        }

        if (keyval.getValue() == null) {
            skip = true;
        }
        return skip;
    }

    private String getClasspath(final PluginExecutionInput pPluginExecutionInput) {
        StringBuilder classpath = new StringBuilder();

        EndPointInput endPoint = pPluginExecutionInput.getEndPoint();
        File baseDirectory = new File(endPoint.getBaseDirectory());

        final File endPointPluginDir = HttpAgentUtils.getPluginVersionDirectory(baseDirectory,
            pPluginExecutionInput.getPluginName(), pPluginExecutionInput.getPluginVersion());
        classpath.append(endPointPluginDir).append("/lib/*:");
        classpath.append("${JALTENIX_FD_PLUGIN_CLASSPATH}");

        return classpath.toString();
    }

    @Override
    protected List<String> getAdditionalJavaArgs() {
        // The egd property points SecureRandom seeding at urandom. The second entry is a variable
        // reference that the shell expands when the script runs.
        return Arrays.asList("-Djava.security.egd=file:/dev/./urandom", "${JALTENIX_FD_PLUGIN_JAVA_ARGS}");
    }

    /**
     * javaHome starts as the literal text ${JAVA_HOME}, which has no trailing separator, so one is
     * always added. On a Unix host this gives ${JAVA_HOME}/bin/java, which the shell resolves at
     * run time. The separator comes from the JVM that generates the script.
     */
    protected String getJavaExecutable() {
        final String methodName = "getJavaExecutable";
        LOG.logFinestEntering(methodName);
        String javaHome = "${JAVA_HOME}";
        if (!javaHome.endsWith(File.separator)) {
            javaHome = javaHome.concat(File.separator);
        }
        javaHome = javaHome.concat("bin" + File.separator + "java");

        LOG.logFinestExiting(methodName, javaHome);
        return javaHome;
    }
}
