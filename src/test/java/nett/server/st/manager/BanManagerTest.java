/*
 * Loads the ban lists with initData, once from the default configuration and once from a test file
 * whose lists act as allow-lists.
 */
package nett.server.st.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class BanManagerTest {

    @Test
    public void shippedListsBanNamesAndWordsExactly() {
        BanManager ban = new BanManager();
        ban.initData();
        assertTrue(ban.banUser("banned"));
        // User-name matching is case-sensitive.
        assertFalse(ban.banUser("Banned"));
        assertTrue(ban.banWordBad("badword"));
        assertFalse(ban.banIp("10.0.0.1"));
        assertTrue(ban.allowAdminIp("10.0.0.1"));
    }

    @Test
    public void listsTurnIntoAllowListsWhenNotAllowingAll() {
        // Under this file only the listed IP and host pass; every other one is banned or refused.
        BanManager ban = new BanManager("/src/test/resources/ban-allow-list.properties");
        ban.initData();
        assertFalse(ban.banIp("10.0.0.1"));
        assertTrue(ban.banIp("10.0.0.2"));
        assertTrue(ban.allowAdminHost("admin.local"));
        assertFalse(ban.allowAdminHost("other.local"));
    }
}
