/*
 * Plain holder for the user ID and user name returned by an online login, with a getter and setter
 * for each.
 */
package com.example.arcgis.bean;

/**
 * 在线登录返回的用户信息
 */
public class OnLineUserData
{
    private String userId;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
