package com.jaltenix.httpsagent.constants;

/**
 * <P>
 * Constants for HttpsAgent.
 * </P>
 */
public class HttpsAgentConstants
{
  // ===========================================================================
  // PUBLIC (STATIC) FIELDS
  // ===========================================================================

  /**
   * Plugin Sub-Directory
   */
  public static final String PLUGINS_SUBDIRECTORY = "plugins";

  /**
   * Work Sub-Directory
   */
  public static final String WORK_SUBDIRECTORY = "work";

  /**
   * Configuration Sub-Directory
   */
  public static final String CONFIG_SUBDIRECTORY = "config";

  /**
   * Execution artifacts sub-directory.
   *
   * Directory is where any output files produced by the plugin are placed.
   */
  public static final String EXECUTION_ARTIFACTS_SUBDIRECTORY = "artifacts";

  /**
   * Execution backups sub-directory.
   *
   * Directory is where any files needing to be backed up are placed.
   */
  public static final String EXECUTION_BACKUPS_SUBDIRECTORY = "backups";

  /**
   * Execution internal sub-directory.
   *
   * Directory is where any files needed internally by the plugin are placed.
   */
  public static final String EXECUTION_INTERNAL_SUBDIRECTORY = "internal";

  /**
   * Execution object results sub-directory.
   *
   * Directory is where any files retrieved from a SCM are placed.
   */
  public static final String EXECUTION_OBJECT_RESULTS_SUBDIRECTORY = "object-results";

  /**
   * Execution reports sub-directory.
   *
   * Directory is where any files that are to be output for Reports should be placed.
   */
  public static final String EXECUTION_REPORTS_SUBDIRECTORY = "reports";

  /**
   * Execution scan results sub-directory.
   *
   * Directory is where any files retrieved relating to security scan results are placed.
   */
  public static final String EXECUTION_SCAN_RESULTS_SUBDIRECTORY = "scan-results";

  /**
   * Execution temp sub-directory.
   *
   * Directory is where any files needing to be temporarily placed are placed.
   */
  public static final String EXECUTION_TEMP_SUBDIRECTORY = "temp";

  /**
   * Execution test results sub-directory.
   *
   * Directory is where any files retrieved relating to test results are placed.
   */
  public static final String EXECUTION_TEST_RESULTS_SUBDIRECTORY = "test-results";

  /**
   * Execution transfer sub-directory.
   *
   * Directory is where any files needing to be delivered for file transfer during Workflow are placed.
   */
  public static final String EXECUTION_TRANSFER_SUBDIRECTORY = "transfer";

  /**
   * Project sources sub-directory.
   *
   * Directory to place any of the source files from a project.
   */
  public static final String PROJECT_SOURCES_SUBDIRECTORY = "project-sources";

  public static final String FLEXDEPLOY_PROPERTIES_OVERRIDE_FILE_NAME = "FlexDeployPropertiesOverride.properties";

  /**
   * #ENC# value string.
   */
  public static final String ENCRYPTED_PREFIX = "#ENC#";

  // ===========================================================================
  // CONSTRUCTOR
  // ===========================================================================

  /**
   * Constructor is private to prevent instantiation.
   */
  private HttpsAgentConstants()
  {
    super();
  }
}
