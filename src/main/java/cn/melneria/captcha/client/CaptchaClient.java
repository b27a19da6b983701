/*
 * Checks a user's answer to an image captcha: the captcha id is read from the "captcha" cookie,
 * which is expired in the response. The id is looked up in memcached under "captcha-" plus the id,
 * and the stored text is compared with the answer, ignoring case. The cache entry is deleted
 * before the comparison, so each id can be checked only once. With passAll set, every check is
 * skipped and the cache client is never used.
 */
package cn.melneria.captcha.client;

import com.whalin.MemCached.MemCachedClient;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 验证码客户端，对服务器产生的图形验证码进行校验。<br>
 * 如果需要忽略验证，请设置属性passAll=true<br>
 */
public class CaptchaClient {

    /**
     * 本地memcached server cache
     */
    private MemCachedClient cachedClient;
    /**
     * 是否跳过验证 默认false
     */
    private boolean passAll;

    /**
     * 验证返回结果 状态码
     */
    public static String[] RESULT = {"OK", "Cookie not exist!",
                                     "Key not found in cache!", "Answer is not same!"};

    /**
     * 设置memcache客户端
     */
    public void setMemCacheClient(MemCachedClient cachedClient) {
        this.cachedClient = cachedClient;
    }

    public void setPassAll(boolean passAll) {
        this.passAll = passAll;
    }

    public MemCachedClient getMemCachedClient() {
        return this.cachedClient;
    }

    /**
     * 对验证码进行校验
     *
     * @param request
     *      servlet请求
     * @param response
     *      servlet响应
     * @param answer
     *      用户输入的答案
     * @return int
     *      返回码，0 正确，验证通过；1 没有验证码cookie；2 验证码失效；3 验证码错误<br>
     */
    public int verify(HttpServletRequest request, HttpServletResponse response, String answer) {
        // With passAll on, verify returns before reaching cachedClient, which may then never have
        // been set.
        if (passAll) {
            return 0; // OK, pass this question
        }

        String captcha = getCaptchaAndRemoveCookie(request, response);
        if (captcha == null) {
            return 1; // Captcha cookie not exist !
        }
        String key = "captcha-" + captcha;
        // A key with spaces or control characters is reported as expired (2), the same as a
        // missing entry, and is never sent to memcached.
        if (!isValidCacheKey(key)) {
            return 2; // Key not found in cache !
        }
        String sec = (String) cachedClient.get(key);
        if (sec == null) {
            return 2; // Key not found in cache !
        }
        // The entry is deleted before the comparison, so a wrong answer also uses up the captcha,
        // and a retry with the same id returns 2.
        cachedClient.delete(key);
        // The match ignores case, so a stored "aB3x" matches "AB3X"; a null answer never matches
        // and returns 3.
        if (!sec.equalsIgnoreCase(answer)) {
            return 3; // Answer is not same !
        }
        return 0;
    }

    /**
     * memcached的key不能包含空白或控制字符
     */
    private static boolean isValidCacheKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            // Rejects every char up to and including space (0x00 to 0x20), plus DEL.
            if (ch <= ' ' || ch == 0x7f) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从cookie中获取验证码标识，并删除该cookie
     *
     * @return String 验证码标识，cookie不存在时返回null
     */
    private static String getCaptchaAndRemoveCookie(HttpServletRequest request,
                                                    HttpServletResponse response) {
        Cookie c;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                c = cookies[i];
                if (c.getName().equals("captcha")) {
                    String value = c.getValue();
                    // Derives the parent domain so the expiring cookie replaces one set there:
                    // host "a.pcx.com.cn" becomes "pcx.com.cn", and a host that doesn't match the
                    // pattern is used unchanged.
                    String rootDomain = request.getHeader("host").replaceFirst(
                            ".+?\\.(pc.+?)\\.com\\.cn$",
                            "$1.com.cn");
                    c.setDomain(rootDomain);
                    c.setPath("/");
                    // A max-age of 0 with the same name, domain and path tells the browser to drop
                    // the cookie, so it is removed even when verification later fails.
                    c.setMaxAge(0);
                    response.addCookie(c);
                    return value;
                }
            }
        }
        return null;
    }
}
