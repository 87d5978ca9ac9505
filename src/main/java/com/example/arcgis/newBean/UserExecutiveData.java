/*
 * Public-field holder pairing an integer state with a list of OnLineUserData records.
 */
package com.example.arcgis.newBean;

import com.example.arcgis.bean.OnLineUserData;

import java.util.List;

/*
登录成功后返回用户信息的实体类
 */
public class UserExecutiveData {
    public int State;
    public  List<OnLineUserData> Data;
}
