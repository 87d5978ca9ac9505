/*
 * Holds the add-device reply: a State code plus one record with model, numbering and status.
 */
package com.example.arcgis.newBean;

/*
添加设备设置后返回相应的实体类
 */
public class EquipmentExecutiveData {
     public  int  State;
     public  Data Data;

    public  class Data{
        public String ModelNumber;
        public String Numbering;
        public int Status;
    }
}
