/*
 * Writes a Windows batch file, execute.bat, that prepares an environment and then starts a Java
 * process to run one plugin operation on an endpoint. generateScript writes the file top to
 * bottom: header, the set lines from getVariables, an optional copy-and-call of the plugin's
 * setup.bat, JAVA_HOME resolution, echo lines, the endpoint's own source script, and finally the
 * java command built from getJavaExecutable, getClasspath and the inherited getJavaArgs. Values
 * placed on set lines pass through escapeBatchValue, which assumes the delayed expansion turned on
 * at the top of the script. getAdditionalJavaArgs overrides the parent's hook to add a run-time
 * variable to the java arguments.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class WindowsPluginExecuteScript
    extends PluginExecuteScript
{
  private static final String CLZ_NAM =
      WindowsPluginExecuteScript.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Creates or overwrites targetLocation\execute.bat and returns that File; the parent directory
   * is created first so the writer can open it.
   */
  @Override
  public File generateScript(PluginExecutionInput pluginExecutionInput,
      File targetLocation) throws IOException
  {
    WorkflowExecutionContext executionContext =
        pluginExecutionInput.getWorkflowExecutionContext();
    EndPointInput endPoint = pluginExecutionInput.getEndPoint();
    File endPointInternalDir =
        new File(executionContext.getInternalDirectory());
    File baseDirectory = new File(endPoint.getBaseDirectory());
    String scriptName = "execute.bat";
    File scriptFile = new File(targetLocation, scriptName);
    String scriptPath = scriptFile.getAbsolutePath();
    FlexFileUtils.ensureDirectory(scriptFile.getParentFile());
    // Passing false truncates any older script; try-with-resources closes both writers even when a
    // write fails.
    try (FileWriter writer = new FileWriter(scriptPath, false);
        BufferedWriter bwriter = new BufferedWriter(writer);)
    {
      File endPointPluginDir = HttpAgentUtils.getPluginVersionDirectory(
          baseDirectory, pluginExecutionInput.getPluginName(),
          pluginExecutionInput.getPluginVersion());
      File endPointSetupFile = new File(endPointPluginDir, "bin/setup.bat");

      // The plugin's setup.bat is copied into the internal directory and the copy is called, so
      // the call runs from that path rather than from the plugin directory.
      String tempEndPointSetupFile = endPointInternalDir + "\\setup.bat";
      bwriter.write("@echo off");
      bwriter.newLine();
      // Needed for every !VAR! reference in the script, such as !FD_TEMP_DIR! and !JAVA_HOME!, and
      // for the ^^! escaping done by escapeBatchValue.
      bwriter.write("setlocal enabledelayedexpansion");
      bwriter.newLine();

      // Each line from getVariables already ends in "\n"; newLine only adds one more separator
      // after the block.
      bwriter.write(getVariables(pluginExecutionInput));
      bwriter.newLine();
      // Must come after the set lines, since FD_TEMP_DIR is defined there; /d also switches drive
      // when the temp directory is on another one.
      bwriter.write("cd /d !FD_TEMP_DIR!");
      bwriter.newLine();
      // A plugin without bin\setup.bat skips the copy and call entirely.
      bwriter.write("if exist \"" + endPointSetupFile + "\" (");
      bwriter.newLine();
      bwriter.write(
          "  copy \"" + endPointSetupFile + "\" \"" + tempEndPointSetupFile
              + "\"");
      bwriter.newLine();
      bwriter.write("  call \"" + tempEndPointSetupFile + "\"");
      bwriter.newLine();
      bwriter.write(")");
      bwriter.newLine();


      // This block must follow the setup.bat call. If setup.bat defines JALTENIX_FD_JAVA_HOME,
      // that value is used. Otherwise any JAVA_HOME that setup.bat set is replaced by the value
      // kept in JAVA_HOME_ORIG.
      bwriter.newLine();
      bwriter.write("if NOT DEFINED JALTENIX_FD_JAVA_HOME (");
      bwriter.newLine();
      bwriter.write("  set JAVA_HOME=!JAVA_HOME_ORIG!");
      bwriter.newLine();
      bwriter.write(") else (");
      bwriter.newLine();
      bwriter.write("  set JAVA_HOME=!JALTENIX_FD_JAVA_HOME!");
      bwriter.newLine();
      bwriter.write(")");
      bwriter.newLine();

      // These echo lines are written unescaped; %FD_PLUGIN% and the other percent references are
      // expanded by the batch interpreter when the line runs.
      bwriter.write("echo FlexDeploy version: "
          + pluginExecutionInput.getFullVersion() + "  "
          + pluginExecutionInput.getBuildDate());
      bwriter.newLine();
      bwriter.write(
          "echo FlexDeploy plugin operation: %FD_PLUGIN%.%FD_PLUGIN_OPERATION% - version: %FD_PLUGIN_VERSION%");
      bwriter.newLine();
      bwriter.write("echo FlexDeploy server: " + getServerType());
      bwriter.newLine();
      bwriter
          .write("echo FlexDeploy EndPoint type: " + endPoint.getConnectionType());
      bwriter.newLine();
      bwriter.write(
          "echo FlexDeploy HTTPS Agent version: " + AgentVersion.getVersion());
      bwriter.newLine();
      bwriter.write("echo FlexDeploy EndPoint name: \"" + endPoint.getName()
          + ", " + endPoint.getHostAddress() + "\"");
      bwriter.newLine();
      // No line break is written here; the one inside the next block or the blank lines after it
      // ends this echo.
      bwriter.write("echo Java Home: %JAVA_HOME%");
      // The endpoint's script is copied line by line, unchanged, after the JAVA_HOME block and
      // before the java command, so anything it sets is visible to the java line but not to the
      // Java Home echo above.
      if (FlexCommonUtils.isNotEmpty(endPoint.getEndpointSourceScript()))
      {
        bwriter.newLine();
        List<String> scriptLines = FlexFileUtils.read(IOUtils.toInputStream(
            endPoint.getEndpointSourceScript(), StandardCharsets.UTF_8));
        for (String line : scriptLines)
        {
          bwriter.write(line);
          bwriter.newLine();
        }
      }
      bwriter.newLine();
      bwriter.newLine();

      // Example result: "!JAVA_HOME!\bin\java" -cp
      // "<pluginDir>\lib\*;%JALTENIX_FD_PLUGIN_CLASSPATH%" <java args>
      // jaltenix.fd.core.plugin.ExternalPluginServer "<target>" "<internalDir>".
      StringBuilder javaCmd = new StringBuilder();
      // getJavaExecutable yields a quoted path that uses !JAVA_HOME!, so the value chosen by the
      // if/else block above is the one used.
      javaCmd.append(getJavaExecutable());
      javaCmd.append(" -cp \"");
      javaCmd.append(getClasspath(pluginExecutionInput));
      javaCmd.append("\" ");
      javaCmd.append(getJavaArgs());
      javaCmd.append(" ");
      javaCmd.append("jaltenix.fd.core.plugin.ExternalPluginServer");
      javaCmd.append(" \"");
      javaCmd.append(pluginExecutionInput.getPluginTarget());
      javaCmd.append("\" \"");
      javaCmd.append(endPointInternalDir);
      javaCmd.append("\"");

      // Logged at fine level only; the full command is also the last line of the script.
      LOG.logFine("generateScript", "generated java command: {0}",
          new Object[]{javaCmd.toString()});
      bwriter.append(javaCmd.toString());
      bwriter.newLine();

      bwriter.flush();
    }
    // Returned only after the try block has closed and flushed the file.
    return scriptFile;
  }

  /**
   * Builds the set lines: first the current instance properties followed by the workflow inputs,
   * filtered, then fixed FD_* and JAVA_HOME lines. A later set of the same name wins at run time,
   * so an input overrides a property with its key, and the fixed lines override both. Secure
   * entries are always left out; others are skipped when the value is null, longer than 1024
   * characters, or contains "${{" or a line break, when the key contains INP_CODE_SNIPPET or
   * INP_COMMAND, or when an input key's value contains a double quote.
   */
  private String getVariables(PluginExecutionInput pluginExecutionInput)
  {

    WorkflowExecutionContext context =
        pluginExecutionInput.getWorkflowExecutionContext();
    EndPointInput endPoint = pluginExecutionInput.getEndPoint();
    File baseDirectory = new File(endPoint.getBaseDirectory());
    ContextPropertyUtil util = new ContextPropertyUtil(context);
    List<EnvironmentKeyValue> properties =
        util.getCurrentInstanceProperties(false);
    List<EnvironmentKeyValue> inputs = util.getInputs();
    properties.addAll(inputs);
    StringBuilder variables = new StringBuilder();
    // Input keys are gathered so the double-quote rule applies only to them; because the check is
    // by key, a property sharing an input's key is also skipped when its value holds a quote.
    List<String> inputKeys = new ArrayList<>();
    if (inputs != null)
    {
      for (EnvironmentKeyValue kv : inputs)
      {
        inputKeys.add(kv.getKey());
      }
    }
    for (EnvironmentKeyValue keyval : properties)
    {
      if (!keyval.isSecure())
      {
        // Check if value contains any parameterization in the value
        boolean skip = false;
        if ((keyval.getValue() != null) && keyval.getValue().contains("${{"))
        {
          skip = true;
        }
        if ((keyval.getValue() != null)
            && keyval.getValue().contains("\n"))
        {
          skip = true;
        }
        if (keyval.getKey().contains("INP_CODE_SNIPPET"))
        {
          skip = true;
        }
        if (keyval.getKey().contains("INP_COMMAND"))
        {
          skip = true;
        }
        if ((keyval.getValue() != null)
            && keyval.getValue().length() > 1024)
        {
          skip = true;
        }
        if (keyval.getValue() == null)
        {
          skip = true;
        }
        if (inputKeys.contains(keyval.getKey())
            && keyval.getValue() != null
            && keyval.getValue().contains("\""))
        {
          skip = true;
        }
        if (!skip)
        {
          variables.append("set ");
          variables.append(keyval.getKey());
          variables.append("=");
          variables.append(escapeBatchValue(keyval.getValue()));
          variables.append("\n");
        }
      }
    }

    // JAVA_HOME_ORIG is copied from !JAVA_HOME! so that generateScript can restore the endpoint's
    // Java home after setup.bat has run.
    variables.append("set JAVA_HOME=");
    variables.append(escapeBatchValue(endPoint.getJavaHome()));
    variables.append("\n");
    variables.append("set JAVA_HOME_ORIG=!JAVA_HOME!");
    variables.append("\n");

    variables.append("set FD_BASE_WORKING_DIR=");
    variables.append(escapeBatchValue(context.getBaseInstallDirectory()));
    variables.append("\n");

    variables.append("set FD_WORKING_DIR=");
    variables.append(escapeBatchValue(context.getBaseWorkingDirectory()));
    variables.append("\n");

    variables.append("set FD_ARTIFACTS_DIR=");
    variables.append(escapeBatchValue(context.getArtifactsDirectory()));
    variables.append("\n");

    variables.append("set FD_TEMP_DIR=");
    variables.append(escapeBatchValue(context.getTempDirectory()));
    variables.append("\n");

    variables.append("set FD_INTERNAL_DIR=");
    variables.append(escapeBatchValue(context.getInternalDirectory()));
    variables.append("\n");

    variables.append("set FD_REPORTS_DIR=");
    variables.append(escapeBatchValue(context.getReportsDirectory()));
    variables.append("\n");

    variables.append("set FD_TEST_RESULTS_DIR=");
    variables.append(escapeBatchValue(context.getTestResultsDirectory()));
    variables.append("\n");

    variables.append("set FD_OBJECT_RESULTS_DIR=");
    variables.append(escapeBatchValue(context.getObjectResultsDirectory()));
    variables.append("\n");

    variables.append("set FD_TRANSFER_DIR=");
    variables.append(escapeBatchValue(context.getTransferDirectory()));
    variables.append("\n");

    variables.append("set FD_BACKUPS_DIR=");
    variables.append(escapeBatchValue(context.getBackupsDirectory()));
    variables.append("\n");

    variables.append("set FD_ENVIRONMENT_CODE=");
    variables.append(escapeBatchValue(context.getEnvironment().getCode()));
    variables.append("\n");

    variables.append("set FD_ENVIRONMENT_NAME=");
    variables.append(escapeBatchValue(context.getEnvironment().getName()));
    variables.append("\n");

    variables.append("set FD_INSTANCE_CODE=");
    variables.append(escapeBatchValue(context.getInstance().getCode()));
    variables.append("\n");

    // Target group code is the instance code.
    variables.append("set FD_TARGET_GROUP_CODE=");
    variables.append(escapeBatchValue(context.getInstance().getCode()));
    variables.append("\n");

    variables.append("set FD_INSTANCE_NAME=");
    variables.append(escapeBatchValue(context.getInstance().getName()));
    variables.append("\n");

    // Target group name is the instance name.
    variables.append("set FD_TARGET_GROUP_NAME=");
    variables.append(escapeBatchValue(context.getInstance().getName()));
    variables.append("\n");

    variables.append("set FD_PROJECT_NAME=");
    variables.append(escapeBatchValue(context.getProject().getName()));
    variables.append("\n");

    variables.append("set FD_PLUGIN_INSTALL_DIR=");
    // Same plugin version directory that generateScript uses for setup.bat and getClasspath uses
    // for the lib jars.
    variables.append(escapeBatchValue(HttpAgentUtils.getPluginVersionDirectory(
        baseDirectory, pluginExecutionInput.getPluginName(),
        pluginExecutionInput.getPluginVersion()).getAbsolutePath()));
    variables.append("\n");

    variables.append("set FD_ENDPOINT_NAME=");
    variables.append(escapeBatchValue(endPoint.getName()));
    variables.append("\n");

    variables.append("set FD_ENDPOINT_ADDRESS=");
    variables.append(escapeBatchValue(endPoint.getHostAddress()));
    variables.append("\n");

    variables.append("set FD_ENDPOINT_RESOURCE_TYPES=");
    variables.append(
        escapeBatchValue(pluginExecutionInput.getEndpointResourceTypes()));
    variables.append("\n");

    // FD_PLUGIN and FD_PLUGIN_NAME both hold the plugin name; FD_PLUGIN is the one echoed in the
    // script's header.
    variables.append("set FD_PLUGIN=");
    variables.append(escapeBatchValue(pluginExecutionInput.getPluginName()));
    variables.append("\n");

    variables.append("set FD_PLUGIN_NAME=");
    variables.append(escapeBatchValue(pluginExecutionInput.getPluginName()));
    variables.append("\n");

    variables.append("set FD_PLUGIN_OPERATION=");
    variables.append(
        escapeBatchValue(pluginExecutionInput.getPluginOperation()));
    variables.append("\n");

    variables.append("set FD_PLUGIN_VERSION=");
    variables.append(escapeBatchValue(pluginExecutionInput.getPluginVersion()));
    variables.append("\n");

    return variables.toString();
  }

  /**
   * Escapes a value for the right side of a batch set line: % is doubled and each of ^ & | < > " (
   * ) gets a ^ in front, so "50% A&B" becomes "50%% A^&B". Delayed expansion reads a line that
   * holds ! a second time, so ! becomes ^^! and, in such a value, ^ becomes ^^^^. A null value is
   * written as the text null, because String.valueOf is used.
   */
  private static String escapeBatchValue(Object value)
  {
    // Example: "a!b" becomes "a^^!b", and "x^y!" becomes "x^^^^y^^!".
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      if (c == '%')
      {
        escaped.append("%%");
      }
      else if (c == '!')
      {
        escaped.append("^^!");
      }
      else if (c == '^' && text.indexOf('!') >= 0)
      {
        escaped.append("^^^^");
      }
      else if ("^&|<>\"()".indexOf(c) >= 0)
      {
        escaped.append('^').append(c);
      }
      else
      {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * The plugin's lib jars come first, followed by whatever JALTENIX_FD_PLUGIN_CLASSPATH holds when
   * the java line runs. In a batch file an undefined variable expands to nothing, leaving a
   * trailing semicolon.
   */
  private String getClasspath(PluginExecutionInput pluginExecutionInput)
  {
    EndPointInput endPoint = pluginExecutionInput.getEndPoint();
    File baseDirectory = new File(endPoint.getBaseDirectory());
    File endPointPluginDir = HttpAgentUtils.getPluginVersionDirectory(
        baseDirectory, pluginExecutionInput.getPluginName(),
        pluginExecutionInput.getPluginVersion());
    StringBuilder classpath = new StringBuilder();
    classpath.append(endPointPluginDir);
    // The Java string holds single backslashes, giving <pluginDir>\lib\*; the Java classpath
    // wildcard picks up each jar in that directory.
    classpath.append("\\lib\\*;");
    classpath.append("%JALTENIX_FD_PLUGIN_CLASSPATH%");

    return classpath.toString();
  }

  @Override
  protected List<String> getAdditionalJavaArgs()
  {
    // Left unexpanded in Java; the batch interpreter substitutes it when the java line runs, and
    // an undefined variable becomes empty text.
    return Arrays.asList("%JALTENIX_FD_PLUGIN_JAVA_ARGS%");
  }

  /**
   * Builds the quoted java path from the run-time JAVA_HOME variable; on a Windows JVM the result
   * is "!JAVA_HOME!\bin\java" with its quotes.
   */
  private String getJavaExecutable()
  {
    String methodName = "getJavaExecutable";
    LOG.logFinestEntering(methodName);
    String javaHome = "\"!JAVA_HOME!";
    // The fixed text ends with !, so the separator is always appended.
    if (!javaHome.endsWith(File.separator))
    {
      javaHome = javaHome.concat(File.separator);
    }
    javaHome = javaHome.concat("bin" + File.separator + "java" + "\"");
    LOG.logFinestExiting(methodName, javaHome);
    return javaHome;
  }

}
