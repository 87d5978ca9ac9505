/*
 * Holds a config-node reply: a State code, an untyped Data_Repeat value and a list of config
 * nodes.
 */
package com.example.arcgis.newBean;

import com.example.arcgis.bean.OnLineConfigNode;

import java.util.List;

public class SpecialDDData {
    public int State;
    public Object Data_Repeat;
    /**
     * The list's elements are OnLineConfigNode objects, not the nested Data class below, so the
     * nested class's fields play no part in what this list holds.
     */
    public List<OnLineConfigNode> Data;

    public static class Data{
        public String  NodeFID;
        public String id;
        public String layertype;
        public String show;
        public String isshowlayer;
        public String explain;
        public String order;
        public String alphas;
        public String key;
        public String istpk;
        public String url;
        public String issearchproperty;
        public String NodeConfigId;
        public String NodeOnlyId;
        public String NodeSort;
        public String NodeLogicSort;
        public String NodeExplain;
        public String NodeType;
        public String NodeList;
        public String NodeLevel;
        public String NodeName;

    }
}
