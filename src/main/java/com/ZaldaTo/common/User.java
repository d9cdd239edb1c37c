/*
 * Plain data holder for one user: open id, type, nick and avatars strings, each with a getter and
 * setter that store values as given, with no checks or defaults beyond null.
 */
package com.ZaldaTo.common;

public class User {

    private String openId;
    private String type;
    private String nick;
    private String avatars;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatars() {
        return avatars;
    }

    public void setAvatars(String avatars) {
        this.avatars = avatars;
    }
}
