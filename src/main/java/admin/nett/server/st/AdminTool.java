/*
 * Creates the admin zone and its extension and registers them with the running server. init caches
 * the server's zone and extension managers, which must already exist, then builds the zone only
 * when AdConfig.adminLevel is below 5, naming it from AdConfig.adminZone.
 */
package admin.nett.server.st;

import nett.server.st.AppNettServer;
import nett.server.st.game.entity.GZone;
import nett.server.st.game.entity.Zone;
import nett.server.st.game.entity.ZoneSettings;
import nett.server.st.game.extension.GExtension;
import nett.server.st.manager.ExtensionManager;
import nett.server.st.manager.ZoneManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminTool
{
    private static final Logger log = LoggerFactory.getLogger(AdminTool.class);

    private Zone adminZone;
    private GExtension adminExtension;
    private ZoneManager zoneManager;
    private ExtensionManager extensionManager;

    public void init()
    {
        zoneManager = AppNettServer.getInstance().getZoneManager();
        extensionManager = AppNettServer.getInstance().getExtensionManager();
        // With the default level of 1 the zone is built; a configured level of 5 or more leaves
        // adminZone and adminExtension null.
        if (AdConfig.adminLevel < 5)
        { // Init Admin Zone/Ext for levels 1-4.
            initZoneAndExt();
        }
    }

    /**
     * Init Admin Zone and Extension
     */
    private void initZoneAndExt()
    {
        ZoneSettings zSetting = new ZoneSettings();

        //   Init Admin Zone
        zSetting.name = AdConfig.adminZone;
        zSetting.isCustomLogin = true;
        zSetting.isForceLogout = true;
        zSetting.maxUsers = 100;
        zSetting.maxRooms = 1;
        zSetting.isNotifyCreateRoom = false;
        zSetting.isNotifyRemoveRoom = false;
        zSetting.isNotifyLogin = true;
        zSetting.logLevel = "debug";

        adminZone = new GZone(zSetting);

        //   Init Admin extension
        adminExtension = new AdminExtension();
        // The zone and extension are linked in both directions, here and at setExtension below,
        // before the extension is initialized.
        adminExtension.setZone(adminZone);

        zoneManager.addZone(adminZone);
        extensionManager.addExtension(adminExtension);
        adminZone.setExtension(adminExtension);

        //	initialize
        adminExtension.init();

        log.info("Admin Tool started! Zone: " + zSetting.name);
    }
}
