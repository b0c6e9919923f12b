package galnorio.co.uk.blefirmwareupdate;

import java.util.List;

/**
 * Static list of blacklisted MAC addresses.
 **/
class MacBlacklist {
    /**
     * Null until assigned, so readers must handle null.
     */
    static List<String> LIST = null;
}
