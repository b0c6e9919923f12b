package galnorio.co.uk.blefirmwareupdate;

/**
 * Package-wide settings. PARALLEL_ALLOWED is not final and can be changed at runtime.
 */
final class Defs {
  /** Are we allowed to check or update more than one device at a time? */
  static boolean PARALLEL_ALLOWED = true;
}
