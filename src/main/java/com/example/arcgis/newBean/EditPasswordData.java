/*
 * Holds the password-change reply: a numeric State and a list of Result strings.
 */
package com.example.arcgis.newBean;

import java.util.List;

/*
修改用户密码反馈参数对应的实体类
 */
public class EditPasswordData {
    public int State;
    public Object Data_Repeat;
    public List<Data> Data;

    public static class Data{
         public String Result;
    }
}
