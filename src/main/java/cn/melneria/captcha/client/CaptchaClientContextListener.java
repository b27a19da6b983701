/*
 * Builds one CaptchaClient when the web app starts and publishes it as the "captchaClient" servlet
 * context attribute. Settings come from a properties file that is read first into the config
 * field, which every getConfig helper reads. When passAll is false, a memcached socket pool named
 * "passport" is configured and initialized, and a client bound to that pool name is handed to the
 * CaptchaClient. On shutdown the attribute is removed and that pool is shut down.
 */
package cn.melneria.captcha.client;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 验证码客户端Web容器启动监听器。<br>
 * 本地memcached配置在/data/pc-config/passport.properties中
 */
public class CaptchaClientContextListener implements ServletContextListener {

    /**
     * 配置文件
     */
    private static final String CONFIG_FILE = "/data/pc-config/passport.properties";

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * memcached socket池
     */
    private SockIOPool sockIOPool;
    private Properties config;

    /**
     * 容器初始化
     *
     * @param e servletContextEvent
     */
    public void contextInitialized(ServletContextEvent e) {
        // This must run first, because the getConfig helpers read this field.
        config = loadConfig();
        CaptchaClient captchaClient = new CaptchaClient();

        boolean passAll = getConfigBoolean("captcha.client.passAll");
        captchaClient.setPassAll(passAll);
        if (!passAll) {
            // 初始化memcached池
            sockIOPool = SockIOPool.getInstance("passport");

            // set the pool configuration values from the config file
            sockIOPool.setInitConn(getConfigInt("passport.memcached.initConn"));
            sockIOPool.setMinConn(getConfigInt("passport.memcached.minConn"));
            sockIOPool.setMaxConn(getConfigInt("passport.memcached.maxConn"));
            sockIOPool.setMaintSleep(getConfigLong("passport.memcached.maintSleep"));
            sockIOPool.setNagle(getConfigBoolean("passport.memcached.nagle"));
            sockIOPool.setSocketTO(getConfigInt("passport.memcached.socketTO"));
            sockIOPool.setServers(getConfigStringArray("passport.memcached.servers"));
            // initialize() comes after all the setters so the pool starts with these values; the
            // client below finds this pool through the same "passport" name.
            sockIOPool.initialize();
            // 初始化memcached客户端对象
            MemCachedClient cachedClient = new MemCachedClient("passport");
            // Keys are sent without encoding, so CaptchaClient.verify rejects keys containing
            // whitespace or control characters itself.
            cachedClient.setSanitizeKeys(false);
            captchaClient.setMemCacheClient(cachedClient);
        }
        e.getServletContext().setAttribute("captchaClient", captchaClient);
    }

    /**
     * 容器销毁
     *
     * @param e servletContextEvent
     */
    public void contextDestroyed(ServletContextEvent e) {
        e.getServletContext().removeAttribute("captchaClient");
        // The pool is null when passAll was true, since no pool was created.
        if (sockIOPool != null) {
            sockIOPool.shutDown();
        }
    }

    /**
     * 读取配置文件
     *
     * @return Properties
     */
    Properties loadConfig() {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(CONFIG_FILE);
            props.load(is);
        } catch (IOException ex) {
            // A missing or unreadable file is only logged and an empty Properties is returned, so
            // passAll reads as false and the first getConfigInt then throws NumberFormatException
            // on the null value.
            logger.error(ex.getMessage(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        return props;
    }

    private int getConfigInt(String key) {
        return Integer.parseInt(config.getProperty(key));
    }

    private long getConfigLong(String key) {
        return Long.parseLong(config.getProperty(key));
    }

    private boolean getConfigBoolean(String key) {
        // Only the exact text "true" gives true; "TRUE", "yes" or a missing key give false.
        return "true".equals(config.getProperty(key));
    }

    private String[] getConfigStringArray(String key) {
        // Splits on commas without trimming, so "h1:11211,h2:11211" yields two server entries.
        return config.getProperty(key).split(",");
    }
}
