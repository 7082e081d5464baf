/*
 * Loads the server configuration before DataManager builds its read and write pools, borrows one
 * connection from each and checks that it is valid within one second; try-with-resources closes
 * both.
 */
package nett.server.st.manager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import nett.server.st.ConfigServer;

import org.junit.jupiter.api.Test;

public class DataManagerTest {

    @Test
    public void opensReadAndWritePoolsFromConfig() throws Exception {
        ConfigServer.getInstance();
        DataManager dataManager = DataManager.getInstance();
        try (Connection read = dataManager.readPool.getConnection();
                Connection write = dataManager.writePool.getConnection()) {
            assertTrue(read.isValid(1));
            assertTrue(write.isValid(1));
        }
    }
}
