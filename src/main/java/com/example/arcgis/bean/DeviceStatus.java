/*
 * Holds a device's model, number and integer status through plain getters and setters; the meaning
 * of each status value is left to callers.
 */
package com.example.arcgis.bean;

public class DeviceStatus
{
    private String Model;// 型号
    private String Numbering;// 编号
    private int Status;

    public String getModel()
    {
        return Model;
    }

    public void setModel(String model)
    {
        Model = model;
    }

    public String getNumbering()
    {
        return Numbering;
    }

    public void setNumbering(String numbering)
    {
        Numbering = numbering;
    }

    public int getStatus()
    {
        return Status;
    }

    public void setStatus(int status)
    {
        Status = status;
    }


}
