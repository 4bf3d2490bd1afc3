package top.norbetia.ptdx.bean;

/**
 * 最近会话的一项（只在本地使用）：sign 是用户名或群组 ID，info 是对应的 UserInfo 或 GroupInfo；与搜索结果同形。
 */
public class FriendLatelyBean extends FriendSearchBean {
}
