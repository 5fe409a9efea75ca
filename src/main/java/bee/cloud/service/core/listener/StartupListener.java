/*
 * Loads the application configuration from /application.xml at most once per class loader, using a
 * static flag that skips any later calls after the first one that succeeds.
 */
package bee.cloud.service.core.listener;

import bee.cloud.engine.config.AppConfig;
import bee.tool.Tool;

/**
 * 启动时，用于初始化应用的配置信息
 *
 */
public class StartupListener {

    private static boolean isInit = false;

    private StartupListener() {}

    public static void init() {
        if (isInit) {
            return;
        }
        Tool.Log.info(">>>>>>>>>>>>>>>>>>>>初始化应用配置开始>>>>>>>>>>>>>>>>>>>>>>>>>");
        initConfig();
        // The flag is set only after initConfig returns, so if loading throws, the next call to
        // init tries again.
        isInit = true;
        Tool.Log.info("<<<<<<<<<<<<<<<<<<<<初始化应用配置结束<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    private static void initConfig() {
        AppConfig.instance("/application.xml");
    }

}
