/*
 * Stands in for the app's own server: act "base" (config, captcha, register, login, find password).
 * The only act that needs no token.
 */
package stub.server;

import com.google.gson.JsonArray;

import java.net.URI;
import java.security.SecureRandom;
import java.util.UUID;

import cn.jpush.im.android.api.ImStore;

final class BaseAct {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CAPTCHA_LIFE = 10 * 60 * 1000L;

    private BaseAct() {
    }

    static Object handle(Store.Call c) {
        Store s = AppServer.STORE;
        switch (c.method) {
            case "getConfig": {
                JsonArray rows = new JsonArray();
                String prefix = "config." + (c.p("platform").isEmpty() ? "" : c.p("platform") + "_");
                for (String key : AppServer.SETTINGS.stringPropertyNames()) {
                    if (!key.startsWith(prefix)) continue;
                    String value = AppServer.SETTINGS.getProperty(key);
                    if (key.endsWith("_url")) value = URI.create(AppServer.base).resolve(value).toString();
                    rows.add(Store.obj("config_name", key.substring("config.".length()), "config_value", value));
                }
                return rows;
            }
            case "getCaptcha": {
                String mobile = mobile(c);
                String type = c.p("type");
                if (type.equals("1") && s.members.containsKey(mobile)) throw new Store.Fail("该手机号已注册");
                if (type.equals("2") && !s.members.containsKey(mobile)) throw new Store.Fail("该手机号未注册");
                if (!type.equals("1") && !type.equals("2")) throw new Store.Fail("验证码类型错误");
                Store.Captcha captcha = new Store.Captcha();
                captcha.code = String.format("%06d", RANDOM.nextInt(1000000));
                captcha.msgId = UUID.randomUUID().toString().replace("-", "");
                captcha.type = type;
                s.captchas.put(mobile, captcha);
                AppServer.log("captcha for " + mobile + ": " + captcha.code + " (msg_id " + captcha.msgId + ")");
                return captcha.msgId;
            }
            case "memberRegister": {
                String mobile = mobile(c);
                if (s.members.containsKey(mobile)) throw new Store.Fail("该手机号已注册");
                checkCaptcha(c, mobile, "1");
                Store.Member m = new Store.Member();
                m.mobile = mobile;
                m.nickname = mobile;
                m.password = password(c.p("password"));
                m.imPassword = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                String username = c.p("username");
                if (!username.isEmpty() && !MemberAct.usernameTaken(username)) m.username = username;
                s.members.put(mobile, m);
                Store.Group g = new Store.Group();
                g.id = s.id();
                g.owner = mobile;
                g.name = "我的好友";
                g.isDefault = "1";
                g.sort = 1;
                s.groups.put(g.id, g);
                s.captchas.remove(mobile);
                String imPassword = m.imPassword, nickname = m.nickname;
                c.after.add(() -> {
                    ImStore.register(mobile, imPassword);
                    ImStore.setNickname(mobile, nickname);
                });
                return "注册成功";
            }
            case "memberLogin": {
                String account = c.p("mobile");
                Store.Member m = s.members.get(account);
                if (m == null && !account.isEmpty()) {
                    for (Store.Member each : s.members.values()) if (account.equals(each.username)) m = each;
                }
                if (m == null) throw new Store.Fail("账号不存在");
                if (!m.password.equals(c.p("password"))) throw new Store.Fail("账号或密码错误");
                String registrationId = c.p("registration_id");
                if (!registrationId.isEmpty()) {
                    String old = m.registrationId;
                    if (!old.isEmpty() && !old.equals(registrationId)) {
                        // Signed in on another device: the old one is told and its token ends.
                        s.tokens.values().removeIf(m.mobile::equals);
                        Push.send(c, old, "1", m.mobile, "您的账号已在其他设备登录，请重新登录", "", null);
                    }
                    for (Store.Member each : s.members.values()) {
                        if (registrationId.equals(each.registrationId)) each.registrationId = "";
                    }
                    m.registrationId = registrationId;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                s.tokens.put(token, m.mobile);
                return token;
            }
            case "memberFindPass": {
                String mobile = mobile(c);
                Store.Member m = s.member(mobile);
                checkCaptcha(c, mobile, "2");
                m.password = password(c.p("password"));
                s.captchas.remove(mobile);
                s.tokens.values().removeIf(mobile::equals);
                return "密码已重置";
            }
            default:
                throw new Store.Fail("接口不存在：base/" + c.method);
        }
    }

    private static String mobile(Store.Call c) {
        String mobile = c.p("mobile");
        if (!mobile.matches("1[3-9]\\d{9}")) throw new Store.Fail("手机号码格式不正确");
        return mobile;
    }

    static String password(String password) {
        if (password.length() < 6) throw new Store.Fail("请输入6位以上长度密码");
        return password;
    }

    private static void checkCaptcha(Store.Call c, String mobile, String type) {
        Store.Captcha captcha = AppServer.STORE.captchas.get(mobile);
        if (captcha == null || !captcha.type.equals(type) || !captcha.msgId.equals(c.p("msg_id"))) {
            throw new Store.Fail("请先获取验证码");
        }
        if (System.currentTimeMillis() - captcha.time > CAPTCHA_LIFE) throw new Store.Fail("验证码已过期");
        if (!captcha.code.equals(c.p("captcha"))) throw new Store.Fail("验证码错误");
    }
}
