/*
 * Stand-in for the 49you SDK's login request.
 */
package com.sijiu7.user;

public class LoginInfo {
    private int appid;
    private String appkey;
    private String agent;
    private String oritation;

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setOritation(String oritation) {
        this.oritation = oritation;
    }

    @Override
    public String toString() {
        return "appid " + appid + ", appkey " + appkey + ", agent " + agent + ", " + oritation;
    }
}
