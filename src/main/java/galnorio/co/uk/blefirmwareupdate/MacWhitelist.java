package galnorio.co.uk.blefirmwareupdate;

import java.util.List;

/**
 * Static list of whitelisted MAC addresses.
 **/
class MacWhitelist {
    /**
     * Null by default until assigned, so readers must handle null.
     */
    static List<String> LIST;
}
