/*
 * Plain holder of a configuration node's ids, display name and sort value.
 */
package com.example.arcgis.bean;

public class ConfigNodeData
{
    public String NodeFID;
    public String NodeConfigId;

    public String NodeName;
    public int NodeSort;


}
